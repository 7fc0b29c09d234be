/*
 * Runs a full-screen camera capture screen that can also pick a gallery image and attach a short
 * voice note before passing both on to AddPhotoDescriptionActivity. The camera is opened and sized
 * in onResume and released in onPause. A shutter press saves a rotated JPEG on a worker thread and
 * then swaps the bottom bar into voice mode. Holding the voice button records, a timer on the
 * handler counts seconds, and releasing stores voicePath. filePath, voicePath and the view
 * visibilities are the shared state that the capture, gallery, re-record and confirm handlers all
 * read and reset.
 */
package com.melmezo.travel.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmezo.travel.R;
import com.melmezo.travel.common.voice.VoicePlayer;
import com.melmezo.travel.common.voice.VoiceRecorder;
import com.melmezo.travel.service.dao.MediaImageDAO;
import com.melmezo.travel.service.entity.MediaImageEntity;
import com.melmezo.travel.utils.ImageUtils;
import com.melmezo.travel.utils.PhotoInfo;
import com.melmezo.travel.views.CameraView;
import com.melmezo.travel.views.VoiceButton;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;

@SuppressLint("NewApi")
public class CameraActivity extends BaseActivity
{
	private Camera mCamera;
	private CameraView cameraView;
	private ImageView previewImageView;
	private String filePath = "";
	//voice
	private VoiceRecorder recorder;
	private VoiceButton cameraVoiceImageButton;
	private TextView voiceTipTextView;
	private TextView voiceTimeTextView;
	private String voicePath = null;
	
    /**
     * Capture starts out assuming portrait until onConfigurationChanged reports otherwise.
     */
    private int orientation = Configuration.ORIENTATION_PORTRAIT;
    
    /**
     * The only message code handleMessage acts on; any other code is ignored.
     */
    private final int MESSAGE_DURATION = 0;
    private long startTime;
    private int voiceDuration = 0;
    /**
     * Turns elapsed milliseconds since startTime into whole seconds, so 2500 ms shows as 2;
     * ACTION_UP reuses the last voiceDuration as the final length.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MESSAGE_DURATION:
                    voiceDuration = (int) ((System.currentTimeMillis() - startTime) / 1000);
                    voiceTipTextView.setText(voiceDuration+"秒");
                    break;
                default:
                    ;
            }
        };
    };
    /**
     * Re-posts itself every 1000 ms, driving the seconds counter until ACTION_UP removes it with
     * removeCallbacks.
     */
    private Runnable runnable = new Runnable()
    {
        @Override
        public void run()
        {
            handler.sendEmptyMessage(MESSAGE_DURATION);
            handler.postDelayed(this, 1000);
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);
		recorder = VoiceRecorder.getInstance(this);
		initView();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// The camera is acquired on every resume because onPause releases it.
		initCamera();
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Each new intent that reaches this running screen drops any shown preview and returns to
		// capture mode.
		prepareTaking();
	}
	
	/**
	 * Restores capture mode: the shutter bar shows, the voice controls and preview image are
	 * hidden, and the frozen preview is restarted if a camera is held.
	 */
	private void prepareTaking()
	{
		findViewById(R.id.cameraCaptureBottomBar).setVisibility(View.VISIBLE);
		findViewById(R.id.cameraCaptureImageButton).setVisibility(View.VISIBLE);
		findViewById(R.id.cameraVoiceBottomBar).setVisibility(View.INVISIBLE);
		findViewById(R.id.cameraVoiceImageButton).setVisibility(View.INVISIBLE);
		findViewById(R.id.voiceTipTextView).setVisibility(View.INVISIBLE);
		previewImageView.setVisibility(View.INVISIBLE);
		if (mCamera != null)
		{
			mCamera.startPreview();
		}
	}
	
	private void initView()
	{
		previewImageView = (ImageView) findViewById(R.id.previewImageView);
		
		findViewById(R.id.cameraCancelImageButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		findViewById(R.id.cameraGalleryImageButton).setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				// Request code 0 is not checked in onActivityResult, so any returned intent
				// carrying a URI is treated as a picked image.
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		    	intent.addCategory(Intent.CATEGORY_OPENABLE);
		    	intent.setType("image/*");
		    	intent.putExtra("return-data", true);
		        startActivityForResult(intent, 0);
			}
		});
		findViewById(R.id.cameraCaptureImageButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try 
				{
					// Only the JPEG callback is passed, so data holds compressed JPEG bytes rather
					// than raw frames.
					mCamera.takePicture(null, null, new Camera.PictureCallback()
					{	
						@Override
						public void onPictureTaken(final byte[] data, Camera camera)
						{
							// The preview stays frozen on the taken frame until prepareTaking
							// restarts it.
							mCamera.stopPreview();
							// Decoding, saving, database insert and EXIF writing run off the UI
							// thread; only the final view switch is handed back to mHandler.
							new Thread()
							{
								@Override
								public void run()
								{
									long curTime = System.currentTimeMillis();
									ByteArrayInputStream in = new ByteArrayInputStream(data);
									Bitmap bitmap = BitmapFactory.decodeStream(in);
									// 创建目标文件
									String cameraPath = ImageUtils.getCameraSaveDir(getApplicationContext());
									String path;
									if (cameraPath != null)
									{
										// The file name is the capture time in milliseconds, e.g.
										// 1700000000000.jpg, so two shots in the same millisecond
										// would share a path.
										path = cameraPath + File.separator + curTime + ".jpg";
									} else
									{
										path = ImageUtils.getAvailableCacheDir(getApplicationContext()) + File.separator + curTime + ".jpg";
									}
									
									int width;
									int height;
									// 根据拍照的方向, 把图片纠正过来
									if (orientation == Configuration.ORIENTATION_PORTRAIT)
									{
										Matrix matrix = new Matrix();
										matrix.setRotate(90);
										Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
										// filePath takes the path compressImage returns, and that
										// path is the one the EXIF step and preview use.
										filePath = ImageUtils.compressImage(path, newBitmap);
										width = newBitmap.getWidth();
										height = newBitmap.getHeight(); 
										try
										{
											newBitmap.recycle();
										} catch (Exception e)
										{
										}
									} else
									{
										filePath = ImageUtils.compressImage(path, bitmap);
										width = bitmap.getWidth();
										height = bitmap.getHeight(); 
									}
			                        
									// A media record is only inserted when the camera directory
									// exists; cache-directory saves are not indexed.
									if (cameraPath != null)
									{
										MediaImageEntity entity = new MediaImageEntity();
										entity.setData(path);
										// Date taken is kept in milliseconds while the added and
										// modified dates are divided down to seconds.
										entity.setDateTaken(curTime);
										entity.setDateAdded(curTime / 1000);
										entity.setDateModified(curTime / 1000);
										entity.setWidth(width);
										entity.setHeight(height);
										entity.setTitle(curTime+"");
										new MediaImageDAO(getApplicationContext()).insert(entity);
									}
									// 修改图片的EXIF信息, 加入时间
									try 
									{
										ExifInterface exif = new ExifInterface(filePath);
										// EXIF DATETIME uses the colon-separated date form, e.g.
										// 2024:01:31 14:05:09, taken at write time rather than
										// curTime.
										exif.setAttribute(ExifInterface.TAG_DATETIME, new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(System.currentTimeMillis()));
										exif.saveAttributes();
										bitmap.recycle();
									} catch (IOException e)
									{
									}
									// UI操作
									mHandler.post(new Runnable()
									{	
										@Override
										public void run()
										{
											previewImageView.setImageURI(Uri.fromFile(new File(filePath)));
											previewImageView.setVisibility(View.VISIBLE);
											findViewById(R.id.cameraCaptureBottomBar).setVisibility(View.INVISIBLE);
											findViewById(R.id.cameraCaptureImageButton).setVisibility(View.INVISIBLE);
											findViewById(R.id.cameraVoiceBottomBar).setVisibility(View.VISIBLE);
											findViewById(R.id.cameraVoiceImageButton).setVisibility(View.VISIBLE);
											findViewById(R.id.voiceTipTextView).setVisibility(View.VISIBLE);
										}
									});
								}
							}.start();
						}
					});
				} catch (Exception exception)
				{
				}
			}
		});
		// Going back discards the shown photo and returns to capture mode; any recorded voicePath
		// is kept.
		findViewById(R.id.cameraVoiceBackImageButton).setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				prepareTaking();
			}
		});
		cameraVoiceImageButton = (VoiceButton) findViewById(R.id.cameraVoiceImageButton);
		voiceTipTextView = (TextView) findViewById(R.id.voiceTipTextView);
		voiceTimeTextView = (TextView) findViewById(R.id.voiceTimeTextView);
		// Plays the recording only after one exists; during playback the re-record text is made
		// unclickable so the file is not deleted mid-play.
		cameraVoiceImageButton.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				if (voicePath!= null)
				{
					VoicePlayer.getInstance().play(voicePath, new VoicePlayer.VoicePlayCallback() {
						@Override
						public void onVoiceStopCallback()
						{
							cameraVoiceImageButton.setImageResource(R.drawable.record_play);
							cameraVoiceImageButton.stopPlayAnimation();
							voiceTipTextView.setClickable(true);
						}
						@Override
						public void onVoiceStartCallback(long time)
						{
							cameraVoiceImageButton.setImageResource(R.drawable.record_pause);
							cameraVoiceImageButton.startPlayAnimation(time);
							voiceTipTextView.setClickable(false);
						}
					});
				}
			}
		});
		cameraVoiceImageButton.setOnTouchListener(new View.OnTouchListener()
		{
			@SuppressLint("ResourceAsColor")
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// once a recording exists, touches fall through to the click listener for playback
				if (voicePath != null) {
					return false;
				}
				
				// Returning true below consumes every touch while no recording exists, so the
				// click listener never fires during recording.
				switch (event.getAction())
		        {
		            case MotionEvent.ACTION_DOWN:
		                recorder.startRecording();
		                startTime = System.currentTimeMillis();
		                handler.postDelayed(runnable, 0);
		                break;
		            case MotionEvent.ACTION_UP:
		            	voiceTipTextView.setBackgroundResource(R.drawable.voice_bg);
		            	voiceTipTextView.setWidth(40);
		            	voiceTipTextView.setText(R.string.msg_re_record);
		            	voiceTipTextView.setTextColor(R.color.black);
		            	voiceTipTextView.setClickable(true);
		            	cameraVoiceImageButton.setImageResource(R.drawable.record_play);
		            	voiceTimeTextView.setVisibility(View.VISIBLE);
		            	voiceTimeTextView.setText(voiceDuration+"秒");
		            	// stopRecording supplies the saved file path, which switches this button
		            	// from record mode to play mode.
		            	voicePath = recorder.stopRecording();
		            	handler.removeCallbacks(runnable);
		                break;
		            default:
		            	break;
		        }
				return true;
			}
		});
		// Deletes the current recording, if its file exists, and resets the voice controls to
		// their empty record state.
		voiceTipTextView.setOnClickListener(new View.OnClickListener()
		{
			@SuppressLint("ResourceAsColor")
			@Override
			public void onClick(View v)
			{
				if (voicePath != null) {
					File f = new File(voicePath);
					if (f.exists()) {
						if (!f.delete())
							System.out.println("请关闭使用该文件的所有进程或者流！！");
						else
							System.out.println(f.getName() + " 成功被删除！");
					}
				}
				// Cleared even when the delete fails, so the touch listener accepts a new
				// recording.
				voicePath = null;
				cameraVoiceImageButton.setImageResource(R.drawable.record_take);
				voiceTipTextView.setBackgroundResource(R.drawable.voicetip_bg);
				voiceTipTextView.setWidth(50);
				voiceTipTextView.setText(R.string.record_addvoice);
				voiceTipTextView.setTextColor(R.color.darktext);
				voiceTimeTextView.setVisibility(View.GONE);
				// Re-record stays disabled until the next ACTION_UP enables it.
				voiceTipTextView.setClickable(false);
			}
		});
		findViewById(R.id.cameraVoiceOkImageButton).setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				// voicePath may be null when no note was recorded; the row position is read from a
				// static field of MineTravelDetailSimpleActivity.
				Intent intent = new Intent(getApplicationContext(), AddPhotoDescriptionActivity.class);
				intent.putExtra("path", filePath);
				intent.putExtra("voicePath", voicePath);
				intent.putExtra("photoposition", MineTravelDetailSimpleActivity.Rowposition);
				startActivity(intent);
			}
		});
	}

	private void initCamera()
	{
		// A still-held camera is reconnected and previewed again; after onPause it is null, so the
		// else branch opens and configures a new one.
		if (mCamera != null)
		{
			try
			{
				mCamera.reconnect();
				mCamera.startPreview();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			
		} else
		{
			try
			{
				mCamera = Camera.open();
				Camera.Parameters parameters = mCamera.getParameters();
				List<Camera.Size> sizeList = parameters.getSupportedPictureSizes();
				// The picture size nearest 1200 in both dimensions, without exceeding it, is
				// applied before the preview view is built.
				Camera.Size size = getProperSize(sizeList);
				parameters.setPictureSize(size.width, size.height);
				mCamera.setParameters(parameters);
				// A new CameraView is added to the container each time a camera is opened;
				// freeCamera removes it so views do not pile up.
				cameraView = new CameraView(this, mCamera);
				RelativeLayout relativelayout = (RelativeLayout) findViewById(R.id.cameraContainer);
				relativelayout.addView(cameraView);
				// Camera id 0 is assumed to be the device opened by Camera.open().
				setCameraDisplayOrientation(this, 0, mCamera);
			} catch (Exception exception)
			{
			}
		}
	}
		
	/**
	 * Releasing and nulling mCamera lets initCamera open a fresh camera on the next resume instead
	 * of reconnecting.
	 */
	private void freeCamera()
	{
		if (mCamera != null)
		{
			mCamera.release();
			mCamera = null;
		}
		if (cameraView != null)
		{
			((RelativeLayout) findViewById(R.id.cameraContainer)).removeView(cameraView);
			cameraView = null;
		}
	}
	
	/**
	 * Maps the display rotation to degrees and combines it with the sensor mounting angle so the
	 * preview appears upright.
	 */
	public static void setCameraDisplayOrientation(Activity activity, int cameraId,
	         android.hardware.Camera camera) {
	     android.hardware.Camera.CameraInfo Info =
	             new android.hardware.Camera.CameraInfo();
	     Camera.getCameraInfo(cameraId, Info);
	     int rotation = activity.getWindowManager().getDefaultDisplay()
	             .getRotation();
	     int degrees = 0;
	     switch (rotation) {
	         case Surface.ROTATION_0: degrees = 0; break;
	         case Surface.ROTATION_90: degrees = 90; break;
	         case Surface.ROTATION_180: degrees = 180; break;
	         case Surface.ROTATION_270: degrees = 270; break;
	     }

	     int result;
	     // Front camera with sensor 270 at 90 degrees rotation: (270+90)%360 = 0, then (360-0)%360
	     // = 0.
	     if (Info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	         result = (Info.orientation + degrees) % 360;
	         result = (360 - result) % 360;  // compensate the mirror
	     } else {  // back-facing
	         // Back camera with sensor 90 at rotation 0: (90-0+360)%360 = 90; adding 360 keeps the
	         // result non-negative.
	         result = (Info.orientation - degrees + 360) % 360;
	     }
	     try {
			camera.setDisplayOrientation(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause()
	{
		freeCamera();
		super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Any orientation other than landscape is stored as portrait, which decides whether the
		// next capture is rotated.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			orientation = Configuration.ORIENTATION_LANDSCAPE;
		} else
		{
			orientation = Configuration.ORIENTATION_PORTRAIT;
		}
		setCameraDisplayOrientation(this, 0, mCamera);
	}
	
	/**
	 * Skips sizes wider or taller than 1200 and keeps the one whose width and height are both no
	 * farther from 1200 than the best so far. For 1280x960, 1024x768 and 800x600: 1280x960 is
	 * skipped, 1024x768 (176, 432) is kept, and 800x600 (400, 600) does not beat it. If every size
	 * exceeds 1200, index 0 is returned.
	 */
	private Camera.Size getProperSize(List<Camera.Size> sizeList)
	{
		int width = 99999;
		int height = 99999;
		int pos = 0;
		for (int i = 0; i < sizeList.size(); i++)
		{
			if (sizeList.get(i).width > 1200 || sizeList.get(i).height > 1200)
			{
				continue;
			}
			int temp_w = Math.abs(sizeList.get(i).width - 1200);
			int temp_h = Math.abs(sizeList.get(i).height - 1200);
			if (temp_w <= width && temp_h <= height)
			{
				width = temp_w;
				height = temp_h;
				pos = i;
			}
		}
		return sizeList.get(pos);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled or empty pick returns null data or URI and leaves the screen unchanged.
		if (data != null)
		{
			Uri uri = data.getData();
			if (uri != null)
			{
				try
				{
					// PhotoInfo resolves the content URI into a file path, which then stands in
					// for a captured photo when confirmed.
					PhotoInfo photoInfo = new PhotoInfo(this, uri.toString(), true);
					filePath = photoInfo.getPath();
					findViewById(R.id.cameraCaptureBottomBar).setVisibility(View.INVISIBLE);
					findViewById(R.id.cameraVoiceBottomBar).setVisibility(View.VISIBLE);
					findViewById(R.id.cameraCaptureImageButton).setVisibility(View.INVISIBLE);
					findViewById(R.id.cameraVoiceImageButton).setVisibility(View.VISIBLE);
					findViewById(R.id.voiceTipTextView).setVisibility(View.VISIBLE);
				} catch (Exception e)
				{
				}
			}
		}
	}
}
