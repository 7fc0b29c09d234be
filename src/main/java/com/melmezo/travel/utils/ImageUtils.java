/*
 * Builds thumbnail-server URLs for stored image paths, picks and creates cache, camera and
 * photo-save folders on external storage, and gathers the device's images either by walking those
 * folders or by querying the media content provider. Both gathering routes turn each image into a
 * PhotoInfo carrying its path and a time in seconds. Folder helpers return null, or fall back to
 * the app's internal cache, when external storage is not mounted, and callers have to handle both
 * outcomes. The deletion helpers remove a single file or a whole folder tree depth-first.
 */
package com.melmezo.travel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.dao.MediaImageDAO;
import com.melmezo.travel.service.entity.MediaImageEntity;
import com.melmezo.travel.service.exception.ServiceException;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * 
 * @描述: 图片处理工具类
 */
public class ImageUtils {

	public static final int MINITHUMB = -2; // 极小缩约图
	public static final int THUMB = -1; // 小缩约图
	public static final int ORIGIN = 1; // 原图
	public static final int w_80 = 80;
	public static final int w_480x800 = 480;
	
	public static final String LOCAL_URI = "content://media/external/images/media";
	
	/**
	 * 判断是否为本地URI
	 * @param imgUrl
	 * @return
	 */
	public static boolean isLocalURI(String imgUrl) {
		// A null imgUrl throws NullPointerException here, because startsWith is called on it
		// directly.
		return imgUrl.startsWith(LOCAL_URI);
	}

	/**
	 * 通过原图URL 获取缩略图URL
	 * 
	 * @return
	 */
	public static String converImageUrl(int w, int h, String t, String imgUrl) {
		if (TextUtils.isEmpty(imgUrl)) {
			return "";
		}
		String targeturl = imgUrl;
		// Only paths starting with /Public are rewritten. With t "c" the caller's size is kept: w
		// 100, h 100 and "/Public/a.jpg" give ...?w=100&h=100&t=c&url=/Public/a.jpg. Any other t
		// ignores w and h and asks for 720 by 2000 with t "f". All other URLs come back unchanged.
		if (imgUrl.startsWith("/Public")) {
			if ("c".equals(t)) {
				targeturl = String
						.format("http://file.travel.example/Public/Thumb/?w=%s&h=%s&t=%s&url=%s",
								w, h, t, targeturl);
			} else {
				targeturl = String
						.format("http://file.travel.example/Public/Thumb/?w=%s&h=%s&t=%s&url=%s",
								720, 2000, "f", targeturl);
			}

		} else if (imgUrl.startsWith("./Public")) {
			// Every ./Public is replaced by /Public and the method calls itself once more, so
			// "./Public/a.jpg" ends in the same /Public form as above.
			String urlTwo = imgUrl.replace("./Public", "/Public");
			targeturl = converImageUrl(w, h, t, urlTwo);
		}
		return targeturl;
	}

	/**
	 * 通过原图URL 获取缩略图URL
	 * 
	 * @return
	 */
	public static String converImageUrl(String imgUrl, String t) {
		if (TextUtils.isEmpty(imgUrl)) {
			return "";
		}
		String targeturl = imgUrl;
		if (imgUrl.startsWith("/Public")) {
			// t picks a preset size: "s" asks for 100 by 100 with t "c", "m" for 300 by 1000 with
			// t "f", and anything else for 720 by 2000 with t "f". On this branch t must not be
			// null, since t.equals is called on it.
			if (t.equals("s")) {
				targeturl = String
						.format("http://file.travel.example/Public/Thumb/?w=%s&h=%s&t=%s&url=%s",
								100, 100, "c", targeturl);
			} else if (t.equals("m")) {
				targeturl = String
						.format("http://file.travel.example/Public/Thumb/?w=%s&h=%s&t=%s&url=%s",
								300, 1000, "f", targeturl);
			} else {
				targeturl = String
						.format("http://file.travel.example/Public/Thumb/?w=%s&h=%s&t=%s&url=%s",
								720, 2000, "f", targeturl);
			}

		} else if (imgUrl.startsWith("./Public")) {
			String urlTwo = imgUrl.replace("./Public", "/Public");
			targeturl = converImageUrl(urlTwo, t);
		}
		return targeturl;
	}

	/**
	 * Unlike the no-argument overload, this never returns null. Without mounted storage it falls
	 * back to the app's internal cache dir, which has no trailing slash, while the external path
	 * ends in one.
	 */
	public static String getAvailableCacheDir(Context context) {
		if (isExternalStorageAvailable()) {
			String data = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/travel517/";
			File file = new File(data);
			if (!file.isDirectory() || !file.exists()) {
				file.mkdirs();
			}
			return data;
		} else {
			return context.getCacheDir().getAbsolutePath();
		}
	}
	
	public static String getAvailableCacheThumbDir(Context context) {
		String data = getAvailableCacheDir(context) + File.separator
				+ ".thumb";
		File file = new File(data);
		if (!file.isDirectory() || !file.exists()) {
			file.mkdirs();
		}
		return data;
	}
	
	/**
	 * Returns null when storage is not mounted. getAvailableImages passes that null on to
	 * getImageCacheAllFiles, whose catch then yields an empty list.
	 */
	public static String getCameraCacheDir(Context context) {
		if (isExternalStorageAvailable()) {
			String data = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/";
			File file = new File(data);
			if (!file.isDirectory() || !file.exists()) {
				file.mkdirs();
			}
			return data;
		} else {
			return null;
		}
	}
	//拍照默认保存路径是否使用存储卡
	public static String getCameraSaveDir(Context context) {
		CommonPreferenceDAO commonPreferenceDAO = new CommonPreferenceDAO(context);
		boolean localSave = commonPreferenceDAO.isLocalSave();
		// A path comes back only when the stored isLocalSave preference is true and storage is
		// mounted; the DCIM subfolder is created if needed. Otherwise the result is null.
		if (localSave && isExternalStorageAvailable()) {
			String data = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/\u65c5\u884c\u8bb0/";
			File file = new File(data);
			if (!file.isDirectory() || !file.exists()) {
				file.mkdirs();
			}
			return data;
		} else {
			return null;
		}
	}

    /**
     * Returns null when external storage is not mounted. FileDownLoader then reports nothing as
     * downloaded and creates no file.
     */
    public static String getAvailableCacheDir() {
		if (isExternalStorageAvailable()) {
			String data = Environment.getExternalStorageDirectory().getAbsolutePath() + "/travel517/";
			File file = new File(data);
			// The isDirectory check alone is enough here, because it is false both when the folder
			// is missing and when a plain file has that name.
			if (!file.isDirectory()) {
				file.mkdirs();
			}
			return data;
		} else {
			return null;
		}
	}

	/**
	 * Makes up to three attempts to write the bitmap to source as JPEG at quality 90, creating the
	 * file first if it is absent. Each failure is printed and counted, and the third raises
	 * ServiceException(65). On success source is returned unchanged.
	 */
	public static String compressImage(String source, Bitmap bitmap) throws ServiceException {
	    int count = 0;
	    while (count != 3) {
            try {
                File file = new File(source);
                if (!file.exists()) {
                    file.createNewFile();
                }
                FileOutputStream out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
                out.close();
                break;
            }  catch (Exception e) {
                e.printStackTrace();
                count++;
                if (count == 3) {
                    throw new ServiceException(65);
                }
            }
	    }

        return source;
    }

	/**
	 * Walks folderPath recursively. It descends into subfolders except those whose names end in
	 * thumbnails or disk_cache or start with .thumb, and keeps the files that isImageFile accepts.
	 * An exception, such as a null path or listFiles returning null, ends this level's loop and
	 * returns what was found so far; subfolders each catch their own.
	 */
	private static ArrayList<String> getImageCacheAllFiles(String folderPath) {
		ArrayList<String> imgArr = new ArrayList<String>();
		try {
			File file = new File(folderPath);
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()
						&& !files[i].getName().endsWith("thumbnails")
						&& !files[i].getName().endsWith("disk_cache")
						&& !files[i].getName().startsWith(".thumb")) {  
					imgArr.addAll(getImageCacheAllFiles(files[i]
							.getAbsolutePath()));  
				} else if (isImageFile(files[i].getName())) {
					imgArr.add(files[i].getAbsolutePath());
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return imgArr;
	}

	public static ArrayList<PhotoInfo> getAvailableImages(Context context) {
		String messageCacheDir = ImageUtils.getAvailableCacheDir(context);
		ArrayList<String> tempImgArr = ImageUtils.getImageCacheAllFiles(messageCacheDir);
		String camerDir = ImageUtils.getCameraCacheDir(context);
		ArrayList<String> camerList = ImageUtils.getImageCacheAllFiles(camerDir);
		// Camera images come first in the result, followed by the app cache images.
		camerList.addAll(tempImgArr);
		ArrayList<PhotoInfo> mLocalImageList = new ArrayList<PhotoInfo>();
		for (String img : camerList) {
			PhotoInfo info = new PhotoInfo();
			// lastModified is in milliseconds, so it is divided to seconds and then cast to int.
			info.setTime((int) (new File(img).lastModified() / 1000));
			info.setPath(img);
			mLocalImageList.add(info);
		}
		return mLocalImageList;
	}

	/**
	 * Dispatches on what the path is: a missing path gives false, a file goes to deleteFile and a
	 * folder goes to deleteDirectory.
	 */
	public static boolean DeleteFolder(String FolderPath) {
		boolean flag = false;
		File file = new File(FolderPath);
		if (!file.exists()) { 
			return flag;
		} else {
			if (file.isFile()) { 
				return deleteFile(FolderPath);
			} else { 
				return deleteDirectory(FolderPath);
			}
		}
	}
	/** 
	 * 删除单个文件 
	 * @param filePath 被删除文件的路径 
	 * @return 文件删除成功返回true，否则返回false 
	 */ 
	private static boolean deleteFile(String filePath) {
		boolean flag = false;
		File file = new File(filePath);
		// The flag reports that the path was an existing file; the return value of delete() is not
		// consulted.
		if (file.isFile() && file.exists()) {
		file.delete();
		flag = true;
		}
		return flag;
	}
	
	private static boolean deleteDirectory(String FolderPath) {
		boolean flag = false;
		if (!FolderPath.endsWith(File.separator)) {
			FolderPath = FolderPath + File.separator;
		}
		File fileFolder = new File(FolderPath);
		if(!fileFolder.exists() || !fileFolder.isDirectory()) {
			return flag;
		}
		flag = true;
		File[] files = fileFolder.listFiles();
		// Children are removed depth-first, and the loop stops at the first failure, leaving the
		// remaining children in place. The folder itself is deleted only after every child is
		// gone, because File.delete cannot remove a non-empty folder. An empty folder skips the
		// loop and is deleted directly.
		for(int i = 0 ; i < files.length ; i++) {
			if(files[i].isFile()) { 
				flag = deleteFile(files[i].getAbsolutePath()); 
				if (!flag) {
					break;
				}
			} else { 
				flag = deleteDirectory(files[i].getAbsolutePath()); 
				if (!flag) {
					break;
				}
			} 
		}
		if(!flag) {
			return false;
		}
		if(!fileFolder.delete()) {
			return false;
		}
		return true;
	}

	private static boolean isImageFile(String path) {
		// The extension is everything after the last dot, compared without regard to case:
		// "IMG_01.PNG" gives PNG and passes. A name with no dot is compared whole, because
		// lastIndexOf gives -1 and substring then starts at 0.
		String img = path.substring(path.lastIndexOf(".") + 1, path.length());
		if (img.equalsIgnoreCase("jpg") || img.equalsIgnoreCase("png")
				|| img.equalsIgnoreCase("bmp")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判断MediaStorage媒介是否加载
	 * @return
	 */
	public static boolean isExternalStorageAvailable() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
	
	public static ArrayList<PhotoInfo> queryMediaContentProvider(Context context){
		// Keeps images that are both wider and taller than 400 pixels, or whose size is recorded
		// as 0 or null, and drops any stored under a /travel517/ folder, the app's own cache. Rows
		// come back with the newest taken first.
		String selection = "(width>400 or width=0 or width is null) and (height>400 or height=0 or height is null) and _data not like \"%/travel517/%\"";

		ArrayList<MediaImageEntity> localImageList = new MediaImageDAO(context).query(null, selection, null, "datetaken DESC");
		ArrayList<PhotoInfo> mLocalImageList = new ArrayList<PhotoInfo>();
		for (MediaImageEntity entity : localImageList) {
			PhotoInfo photoInfo = new PhotoInfo();
			long time;
			// The time is chosen in order: dateTaken divided by 1000, else dateAdded as is, else
			// the file's lastModified divided by 1000. For example, a dateTaken of 5000 gives 5.
			// Only the millisecond values are scaled, so every branch ends in seconds.
			if (entity.getDateTaken() > 0) {
				time = entity.getDateTaken() / 1000;
			} else if (entity.getDateAdded() > 0) {
				time = entity.getDateAdded();
			} else {
				time = (int) (new File(entity.getData()).lastModified() / 1000);
			}
			photoInfo.setOrientation(entity.getOrientation());
			photoInfo.setTime(time);
			photoInfo.setPath(entity.getData());
			photoInfo.setLat(entity.getLatitude());
			photoInfo.setLng(entity.getLongitude());
			mLocalImageList.add(photoInfo);
		}
		return mLocalImageList;
	}
}
