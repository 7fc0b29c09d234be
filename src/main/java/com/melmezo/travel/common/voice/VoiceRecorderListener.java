/*
 * Callbacks for a recording's start and for its three possible endings: completion, cancellation,
 * or failure carrying a ServiceException.
 */
package com.melmezo.travel.common.voice;

import com.melmezo.travel.service.exception.ServiceException;

/**
 * 录音对话框的回调
 */
public interface VoiceRecorderListener {

	public void onStart();

	/**
	 * @param voicePath
	 *            录音文件路径
	 * @param timeCount
	 *            录音时长（秒）
	 */
	public void onComplete(String voicePath, int timeCount);

	public void onCancel();

	public void onFailure(ServiceException e);
}
