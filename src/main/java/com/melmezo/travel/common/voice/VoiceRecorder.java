package com.melmezo.travel.common.voice;

import android.content.Context;
import android.media.MediaRecorder;

import com.melmezo.travel.utils.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 录音
 * 
 *
 */
public class VoiceRecorder {
	private static final String LOG_TAG = "VoiceRecorder";
	private static String voicePath = null;
	private MediaRecorder mRecorder = null;

	boolean mStartRecording = false;

	private static VoiceRecorder uniqueInstance = null;

	public static Context context = null;

	private VoiceRecorder() {
	}

	// 单例
	public static VoiceRecorder getInstance(Context context) {
		if (uniqueInstance == null) {
			uniqueInstance = new VoiceRecorder();
			VoiceRecorder.context = context;
		} else {
			uniqueInstance.release();
			voicePath=null;
		}
		return uniqueInstance;
	}

	


	/**
	 * After a prepare failure the recorder is released and voicePath cleared, so stopRecording
	 * gives null: nothing was recorded.
	 */
	public void startRecording() {
		mStartRecording = true;
		voicePath = getNewRecordFile().getAbsolutePath();
		mRecorder = new MediaRecorder();
		// 设置麦克风
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mRecorder.setOutputFile(voicePath);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		try {
			mRecorder.prepare();
			mRecorder.start();
		} catch (IOException e) {
			release();
			voicePath = null;
		}
	}

	/**
	 * The path is returned at once. This recording's recorder is stopped about 500 ms later on
	 * another thread, so the file may still be open when the caller gets the path.
	 */
	public  String  stopRecording() {
		mStartRecording = false;
		// A recording started within the 500 ms has a recorder of its own, which stays.
		final MediaRecorder recorder = mRecorder;
		new Thread(new Runnable(){
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (recorder != null) {
					release(recorder);
				}
			};
		}).start();
		return   voicePath;
	}

	 /**
	  * An exception from stop (a recording too short, or one that failed) is ignored; the recorder
	  * is released and cleared all the same.
	  */
	 public  void release() {
		if (mRecorder != null) {
			release(mRecorder);
			mRecorder = null;
		}
	}

	private static void release(MediaRecorder recorder) {
		try{
			recorder.stop();
		}catch (Exception e) {
		}
		recorder.release();
	}

	private File getNewRecordFile() {
		Date date = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");

		String filename = "voice_" + format.format(date) + ".mp4";

		File fileFolder = new File(ImageUtils.getAvailableCacheDir(context));
		File recordFile = new File(fileFolder, filename);
		return recordFile;
	}

}
