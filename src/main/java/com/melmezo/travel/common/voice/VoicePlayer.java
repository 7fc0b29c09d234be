/*
 * Plays one voice clip at a time through a lazily created singleton that toggles: play starts
 * playback when idle and stops it when playing. The callback is told the duration on start and is
 * told on stop. A path starting with /Public is handled as remote: a downloaded copy plays if one
 * exists. Otherwise the full URL is prepared on a worker thread while the file downloads in the
 * background. Other paths play directly as local files.
 */
package com.melmezo.travel.common.voice;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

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

	public void play(String voicePath,VoicePlayCallback callback) {
		// The path is static and is overwritten on every call, and the callback is replaced as
		// well.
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
			// Releasing here leaves mStartPlaying unchanged, so a play that follows while a clip
			// was running takes the stop branch and reports the stop to the new callback.
			uniqueInstance.release();
			voicePath=null;
		}
		return uniqueInstance;
	}

	private void startPlaying() {
		mStartPlaying = true;
		mPlayer = new MediaPlayer();
		boolean remote = false;
		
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
						// The thread keeps its own player: a stop on the caller's thread may release
						// and clear mPlayer meanwhile.
						final MediaPlayer player = mPlayer;
						// The Handler is bound to the calling thread, so the result of the worker
						// thread runs back on that thread.
						final Handler handler = new Handler();
						remote = true;
						new Thread(new Runnable(){
							public void run() {
								boolean started = false;
								try{
									player .setDataSource(voiceUrl);
									player.prepare();
									player.start();
									started = true;
									}catch(IllegalArgumentException e){
										e.printStackTrace();
									}catch(IllegalStateException e){
										e.printStackTrace();
									}catch(IOException e){
										e.printStackTrace();
									}catch (Exception e) {
										e.printStackTrace();
									}
								// Back on the caller's thread, unless stopped meanwhile: the duration
								// once prepared, or the stop of a clip that failed.
								final boolean prepared = started;
								handler.post(new Runnable() {
									public void run() {
										if (mPlayer != player) {
											return;
										}
										if (prepared) {
											callback.onVoiceStartCallback(player.getDuration());
										} else {
											stopPlaying();
										}
									}
								});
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
			// For a remote clip this listener is set before the worker thread has prepared the
			// player.
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					stopPlaying();
				}
			});
			// 获取音频时长 (a remote clip's once the thread above has prepared it)
			if (!remote) {
				// A local clip is already prepared here, so its duration is reported at once.
				callback.onVoiceStartCallback(mPlayer.getDuration());
			}
		} catch (IOException e) {
			
			// A failed local setDataSource or prepare ends in stopPlaying, so the caller still
			// gets a stop callback.
			stopPlaying();
		}
	}

	private void stopPlaying() {
		callback.onVoiceStopCallback();
		mStartPlaying = false;
		release();
	}

	
	private void release() {
		if (mPlayer != null) {
			try {
				mPlayer.stop();
			} catch (IllegalStateException e) {
				// a player not yet prepared cannot stop; release it all the same
			}
			mPlayer.release();
			// Clearing the field is also what makes the posted check of a remote thread see that
			// its player was stopped.
			mPlayer = null;
		}
	}

}
