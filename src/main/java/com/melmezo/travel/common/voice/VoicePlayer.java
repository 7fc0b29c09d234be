package com.melmezo.travel.common.voice;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.melmezo.travel.utils.FileDownLoader;

import java.io.IOException;

/**
 * 录音播放
 * 
 *
 */
public class VoicePlayer {
	private static final String LOG_TAG = "VoicePlayer";
	private static String voicePath = null;
	private MediaPlayer mPlayer = null;
	private VoicePlayCallback callback;
	public interface VoicePlayCallback{
		public void  onVoiceStartCallback(long duration);
		public void  onVoiceStopCallback();
	}

	boolean mStartPlaying = false;

	private static VoicePlayer uniqueInstance = null;

	private VoicePlayer() {
	}

	/**
	 * This toggles playback: if playback is marked as running, it stops, and the new path is
	 * stored but not played.
	 */
	public void play(String voicePath,VoicePlayCallback callback) {
		VoicePlayer.voicePath=voicePath;
		this.callback=callback;
		if(mStartPlaying){
			stopPlaying();
		}else{
			startPlaying();
		}
	}

	// 单例
	public static VoicePlayer getInstance() {
		if (uniqueInstance == null) {
			uniqueInstance = new VoicePlayer();
		} else {
			uniqueInstance.release();
			voicePath=null;
		}
		return uniqueInstance;
	}

	private void startPlaying() {
		mStartPlaying = true;
		mPlayer = new MediaPlayer();
		
		try {
			//如果是网络文件先下载，播放本地文件，优化用户体验
			if(voicePath.startsWith("/Public")){
				final FileDownLoader downloader=new FileDownLoader();
				if(FileDownLoader.checkIsDownLoaded(voicePath)){
					  //已经下载本地文件，不需要联网，直接播放
					  String localpath=downloader.converPartUrl2LocalPath(voicePath);
					  mPlayer.setDataSource(localpath);
					  mPlayer.prepare();
					  mPlayer.start();
				}else{
					     //先播放，同时下载到本地
					    mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						final String voiceUrl=	downloader.converPartUrl2AllUrl(voicePath,1);
						new Thread(new Runnable(){
							public void run() {
								try{
									mPlayer .setDataSource(voiceUrl);
									mPlayer.prepare();
									mPlayer.start();
									}catch(IllegalArgumentException e){
										e.printStackTrace();
									}catch(IllegalStateException e){
										e.printStackTrace();
									}catch(IOException e){
										e.printStackTrace();
									}catch (Exception e) {
										e.printStackTrace();
									}
							} ;
						}).start();
						//后台下载文件到本地
						downloader.downLoadFileOnBackgruand(voicePath,1);
					}
						
			}else{
			  mPlayer.setDataSource(voicePath);
			  mPlayer.prepare();
			  mPlayer.start();
			}
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					stopPlaying();
				}
			});
			// 获取音频时长
			long durationm=mPlayer.getDuration();
			callback.onVoiceStartCallback(durationm);
		} catch (IOException e) {
			
			// Only an IOException reaches here. stopPlaying also notifies the callback.
			stopPlaying();
		}
	}

	private void stopPlaying() {
		// The callback runs before the player is released. It is the one passed to the latest
		// play().
		callback.onVoiceStopCallback();
		mStartPlaying = false;
		release();
	}

	
	private void release() {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}

}
