/*
 * Gets a profile photo from the gallery picker or the camera, passes it through the system crop
 * activity, then uploads it as the user's face. The host activity must forward each
 * onActivityResult to getGalleryResult, getCameraResult and getCropResult by request code. The
 * crop is asked to write a square image to temp.jpg in the cache dir. getCropResult thumbnails
 * that file and uploads it on the HttpTaskManager pool, stores the returned URL in the logged-in
 * user's row, and shows it in the given ImageLoadView through the handler.
 */
package com.melmezo.travel.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;

import com.melmezo.travel.R;
import com.melmezo.travel.common.image.ImageLoadView;
import com.melmezo.travel.service.TravelService;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.dao.UserDAO;
import com.melmezo.travel.service.entity.UserEntity;
import com.melmezo.travel.service.exception.ServiceException;
import com.melmezo.travel.service.net.HttpTaskManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PhotoObtainManger {
	/**
	 * Request codes passed to startActivityForResult and checked in the result methods; SUCESS
	 * matches Activity.RESULT_OK (-1) and FAILURE matches RESULT_CANCELED (0).
	 */
	public static final int CAMERA_RESULT = 256;
	public static final int GALLERRY = 257;
	public static final int CROP =512;
	public static final int SUCESS =-1;
	public static final int FAILURE = 0;
	/**
	 * Public and mutable, and read each time a crop intent is built, so a change affects later
	 * crops.
	 */
	public static int CROPWIDTH = 240;
	public static int CROPHEIGHT = 240;
	
	/**
	 * Static, so the capture target set in startCameraForPhoto is still known in getCameraResult,
	 * even on another instance. The path is also kept in the activity's preferences, for a result
	 * that arrives after the process was restarted.
	 */
	private static String mPhotoPath;
	/**
	 * Null after a process restart, which is how getCameraResult knows to reload the path from
	 * preferences.
	 */
	private static File mPhotoFile;
	private String uid;  //用户id
	String faceUrl;  //用户头像地址
	
	private static String SDPATH = Environment.getExternalStorageDirectory().toString();	

	
	private  static String photoDir = "/sdcard/DCIM/Camera/" ;	
	static{  
		System.out.println("SPATH ="+SDPATH);
	    System.out.println(Environment.getExternalStorageDirectory().getPath());  
	}
	
	private Handler taskHandler;
	/**
	 * Replaced with the temp.jpg URI on every getCropImageIntent call; stratCropImage's parameter
	 * of the same name shadows it.
	 */
	private Uri cropUri = Uri.parse("file:///mnt/sdcard/temp");
	private Activity context;
	
	/**
	 * Shown in thumbImageAndUpload and dismissed on the handler once the upload finishes or fails.
	 */
	private ProgressDialog progressDialog;
	
	private TravelService service;
	private HttpTaskManager taskManger;
	private CommonPreferenceDAO dao;
	private UserDAO userDao; 
	
	private ImageLoadView view;
	
	/**
	 * Null until startCameraForPhoto or getCameraResult sets it in this process.
	 */
	public static String getCameraPhotoPath() {
		return PhotoObtainManger.mPhotoPath;
	}
	public PhotoObtainManger(Activity context,Handler mHandler, ImageLoadView view) {
		this.context=context;
		taskHandler=mHandler;
		dao = new CommonPreferenceDAO(context);
		taskManger = HttpTaskManager.getInstance();
		service = new TravelService();
		// uid is read once here, so a login change after construction is not seen by the upload.
		uid=dao.getLoginUserId();
		userDao = new UserDAO(context);
		this.view=view;
	}
	public void getPhotoFromGallery() {
		// 利用系统自带的相册程序来获取图片
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		
		// The result comes back with GALLERRY and should be passed to getGalleryResult.
		context.startActivityForResult(intent,GALLERRY);
	}
	
	/**
	 * Ignores both codes and silently drops a missing intent or URI; a picked URI goes straight to
	 * the crop.
	 */
	public void getGalleryResult(int requestCode,int resultCode,Intent data){
		if(data!=null){

			Uri uri = data.getData();
			if(uri!=null){
				stratCropImage(uri);
			}
		}
	}
	
	public void startCameraForPhoto() {
		Intent takePicIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		if (isIntentAvailable(context, MediaStore.ACTION_IMAGE_CAPTURE)) {
			 // The cache dir is joined with no separator, as temp.jpg is below, so that dir string
			 // must end with one.
			 mPhotoPath = ImageUtils.getAvailableCacheDir(context) + getPhotoFileName();
			 mPhotoFile = new File(mPhotoPath);
			 // commit writes synchronously, so the path is saved before the camera activity takes
			 // over.
			 context.getPreferences(Context.MODE_PRIVATE).edit().putString("photoPath", mPhotoPath).commit();
			 // The file is created empty and passed as EXTRA_OUTPUT, so the camera saves there and
			 // getCameraResult reads the file, not the intent; launch happens only when the name
			 // did not exist yet.
			 if(!mPhotoFile.exists()){      
		            try {
		            	mPhotoFile.createNewFile();
		            	
		            	takePicIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
		            	context.startActivityForResult(takePicIntent,	CAMERA_RESULT);
		            } catch (IOException e) {    
		                 
		            }    
		        }   			
		}
	}
	
	/**
	 * Any non-OK result, including cancel, does nothing.
	 */
	public void getCameraResult(int requestCode,int resultCode,Intent data) {
		if (requestCode == CAMERA_RESULT) {
			if (resultCode == SUCESS) {
				if (mPhotoFile == null) {
					mPhotoPath = context.getPreferences(Context.MODE_PRIVATE).getString("photoPath", "");
					mPhotoFile = new File(mPhotoPath);
				}
				stratCropImage(Uri.fromFile(mPhotoFile));
			} 
		}
	}
	
	/**
	 * Always requests CROP, so its result must be routed to getCropResult.
	 */
	public void stratCropImage(Uri cropUri ){
		Intent cropIntent = getCropImageIntent(context, cropUri);	
		context.startActivityForResult(cropIntent, CROP);
	}
	
	/**
	 * The upload reads temp.jpg, which the crop wrote through EXTRA_OUTPUT. The returned bitmap is
	 * only the crop's "data" extra, null when the crop gives back no intent or no extras.
	 */
	public Bitmap getCropResult(int requestCode,int resultCode,Intent data) {
		Bitmap photo = null;
		if (requestCode == CROP) {
			if (resultCode == SUCESS) {
				try {
					Bundle extras = data == null ? null : data.getExtras();
				    photo = extras == null ? null : (Bitmap) extras.get("data");
				    
				    // Uploads the crop's EXTRA_OUTPUT file, not the bitmap above, with a 1200x1200
				    // limit.
				    thumbImageAndUpload(ImageUtils.getAvailableCacheDir(context)+"temp.jpg", 1200, 1200);
				} catch (Exception e) {
					  e.printStackTrace();
				}
			} 
			 if(resultCode==FAILURE){
				 photo=null;
			 }
		}
		
		return photo;
	}

	/**
	 * Up to submit, runs on the caller's thread: thumbnails and saves the image, then shows a
	 * cancelable dialog. The queued task calls the service, updates the user row, and posts every
	 * UI change back through taskHandler. The returned 80x80 thumbnail is a separate decode, and
	 * getCropResult ignores it.
	 */
	private Bitmap thumbImageAndUpload(String imagePath, int width, int height) {

		Bitmap unscaleBitmap = ProcessImageUtil.thumb(imagePath, width,
				height);			
		final String portraitPath = ProcessImageUtil.saveImageToSDCard(unscaleBitmap);
		System.out.println(portraitPath);
		
		progressDialog = ProgressDialog
				.show(context, "提示", "正在上传照片....");
		progressDialog.setCancelable(true);
		taskManger.submit(new Runnable() {

			@Override
			public void run() {
				try {
					
					// faceUrl is a field written here off the UI thread and read by the runnable
					// posted after this assignment.
					faceUrl=service.invokeSetFace(dao.getSessionId(), portraitPath);
					ArrayList<UserEntity>  entitys= userDao.query(null, "id=?", new String[]{uid}, null);
			        // With no local row for uid, the URL is still shown but not stored.
			        if(entitys.size()>0){
			        	UserEntity entity =entitys.get(0);
			        	entity.setFace(faceUrl);
			        	userDao.update(entity, "id=?", new String[]{uid});
			        }
			        
			        taskHandler.post(new Runnable() {
						public void run() {
							view.setImageUrl(faceUrl, taskHandler);
						}
					});
				} catch (ServiceException e) {
					// Only ServiceException gets the toast; the finally block dismisses the dialog
					// whatever the outcome.
					taskHandler.post(new Runnable() {
						public void run() {
							ToastUtil.show(context, R.string.network_bad);
						}
					});

				} finally {
					taskHandler.post(new Runnable() {

						@Override
						public void run() {
							progressDialog.dismiss();
						}
					});
				}
			}
		});

		return ProcessImageUtil.thumb(imagePath, 80, 80);
	}

	

	
	
	private Intent getCropImageIntent(Context context,Uri srcUri){

			
		 // Requests a 1:1 crop scaled to CROPWIDTH x CROPHEIGHT (240x240 by default), saved as
		 // JPEG to temp.jpg, which also becomes the cropUri field.
		 cropUri = Uri.fromFile(new File(ImageUtils.getAvailableCacheDir(context)+"temp.jpg"));

		        //启动裁剪程序  
		        Intent intent = new Intent("com.android.camera.action.CROP");   
		        intent.setDataAndType(srcUri, "image/*");  
		        intent.putExtra("crop", "true");
		        
		        // aspectX aspectY 是宽高的比例  
		        intent.putExtra("aspectX", 1);  
		        intent.putExtra("aspectY", 1); 
		        // outputX outputY 是裁剪图片宽高  
		        intent.putExtra("outputX",CROPWIDTH);  
		        intent.putExtra("outputY",CROPHEIGHT);  
		        intent.putExtra("outputformat", "JPEG");
				intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
				return intent;
	}
	
	/**
	 * whether any activity can handle the given action
	 */
	public static boolean isIntentAvailable(Context context, String action) {

		// MATCH_DEFAULT_ONLY counts only activities accepting CATEGORY_DEFAULT, which
		// startActivity needs for an implicit intent.
		final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    
	}
	
	/**
	 * Literal IMG, then yyyyMMdd, an underscore and HHmmss in the default time zone, plus .jpg;
	 * calls in the same second produce the same name.
	 */
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}

}
