/*
 * Records and saves video through the system camera app. start launches the capture screen with a
 * target file in the app cache directory and with limits on quality, duration and size. save
 * copies a returned video from a content URI into a new cache file. getThumb has VideoUtil build a
 * thumbnail for a video in that same directory.
 */
package com.melmezo.travel.common.video;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.provider.MediaStore;

import com.melmezo.travel.utils.ImageUtils;
import com.melmezo.travel.utils.VideoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 录像
 * 
 *
 */
public class VideoRecorder {

	public VideoRecorder() {

	}

	/**
	 * 调用内建录制程序，开始拍摄
	 * 
	 * @param context
	 * @return 是否已启动拍摄
	 */
	public static Boolean start(Activity context) {
		Intent mIntent = new Intent( "android.media.action.VIDEO_CAPTURE");
		mIntent.putExtra("output",getNewRecordFile(context).getAbsolutePath());
		//视频质量
		mIntent.putExtra( MediaStore.EXTRA_VIDEO_QUALITY ,0.3);
		//时长限制
		mIntent.putExtra("android.intent.extra.durationLimit", 70000);
		//限制10M
		mIntent.putExtra("android.intent.extra.sizeLimit", 10000000);
		// The result comes back to the activity's onActivityResult with request code 2, and the
		// method returns true without checking that any app took the intent.
		context.startActivityForResult(mIntent,
				2);
		return true;
	}

	/**
	 * 保存临时文件
	 * 
	 * @param uri
	 * @param context
	 * @return 视频路径
	 */
	public static String save(Uri uri, Activity context) {
		// The copy moves 1 KB at a time, and any failure to open or read the URI makes the method
		// return null instead of a path.
		File tmpFile = getNewRecordFile(context);
		 String videoPath=null;
		try {
			AssetFileDescriptor videoAsset = context.getContentResolver()
					.openAssetFileDescriptor(uri, "r");
			FileInputStream fis = videoAsset.createInputStream();

			FileOutputStream fos = new FileOutputStream(tmpFile);

			byte[] buf = new byte[1024];
			int len;
			while ((len = fis.read(buf)) > 0) {
				fos.write(buf, 0, len);
			}
			fis.close();
			fos.close();
		} catch (Exception e) {
			return videoPath;
		}
		 videoPath=tmpFile.getAbsolutePath();
		 return videoPath;
	}

	public static File getNewRecordFile(Activity context) {
		Date date = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");

		// The timestamp goes down to whole seconds, so names are video_ followed by 14 digits, and
		// two calls in the same second give the same file.
		String filename = "video_" + format.format(date) + ".mp4";

		File fileFolder = new File(ImageUtils.getAvailableCacheDir(context));
		File recordFile = new File(fileFolder, filename);
		return recordFile;
	}
	
	
	public static String getThumb(String videoPath,Activity context){
		String photoPath=VideoUtil.getVideoThumbnail(videoPath, ImageUtils.getAvailableCacheDir(context));
		return photoPath;
	}

}
