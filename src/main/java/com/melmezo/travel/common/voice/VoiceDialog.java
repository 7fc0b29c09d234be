/*
 * Shows a dialog that records a voice clip while the record button is held down, shows the elapsed
 * seconds as it goes, and then lets the user play the clip, record again, confirm or cancel. The
 * voicePath field drives every handler: while it is null, touches start and stop recording. Once
 * it holds a path, touches fall through to the click listener, which plays the clip. Confirm hands
 * the path and last shown duration to the listener, and cancel calls onCancel.
 */
package com.melmezo.travel.common.voice;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.melmezo.travel.R;
import com.melmezo.travel.views.VoiceButton;

import java.io.File;
import java.util.Timer;

public class VoiceDialog extends Dialog {
	private static final  String LOG_TAG = "AddVoiceActivity";
	public Context context;
	public static String EXTRAS_PHOTOPATH = "photoPath";
	public View view;
	private VoiceRecorderListener voiceRecorderListener;
	private VoiceButton  record_take;
	private Timer timer;
	private  String voicePath=null;
	private int voiceDuration=0;
	private TextView voiceDurationTextView;
	private long startTime;
	private final int MESSAGE_DURATION=0;
//录音时长更新	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_DURATION:
				// The value is truncated to whole seconds and is only updated on each tick. For
				// example, a press held 3.7 s gets ticks at 0, 1, 2 and 3 s, so the reported
				// duration is 3.
				voiceDuration=(int)((System.currentTimeMillis()-startTime)/1000);
				voiceDurationTextView.setText( new StringBuilder().append(voiceDuration).append("秒").toString());
				break;
			}
		}
	};
//更新录音时长	
	private Runnable  runnable=new Runnable() {
		@Override
		public void run() {
			handler.sendEmptyMessage(MESSAGE_DURATION);
			// The runnable posts itself again every 1000 ms until ACTION_UP removes it.
			handler.postDelayed(this, 1000);
		}
	};
	public VoiceDialog(Context context,VoiceRecorderListener voiceRecorderListener) {
		super(context, R.style.photoDialog);
		this.context=context;
		// The context must be an Activity, or this cast throws.
		setOwnerActivity((Activity)context);
		view = LayoutInflater.from(context).inflate(R.layout.addvoice, null);
		setContentView(view);
		this.voiceRecorderListener=voiceRecorderListener;
		record_take=(VoiceButton) findViewById(R.id.record_take);
		voiceDurationTextView=(TextView) findViewById(R.id.voiceDurationTextView);
		timer =new Timer();
		setRecordOnTouchListener();
	}
	
	private void setRecordOnTouchListener() {
		// getInstance releases any recorder the shared instance still holds before this dialog
		// uses it.
		final VoiceRecorder recorder = VoiceRecorder.getInstance(context);
		record_take=(VoiceButton) findViewById(R.id.record_take);
		final Button record_retry=(Button) findViewById(R.id.record_retry);
		final Button voice_ok=(Button) findViewById(R.id.voice_ok);
		final Button voice_cancel=(Button) findViewById(R.id.voice_cancel);
		record_take.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				//已经录音完毕不处理录音事件了
				if(voicePath!=null){
				   return false;
				}
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					record_take.setImageResource(R.drawable.voice_taking);
					recorder.startRecording();
					 startTime= System.currentTimeMillis();
					 // A delay of 0 makes the first tick show 0 at once.
					 handler.postDelayed(runnable,0);
					break;
				case MotionEvent.ACTION_UP:
					record_take.setImageResource(R.drawable.voice_play);
					// stopRecording gives null if preparing the recorder failed, so voicePath
					// stays null and the next press records again.
					voicePath=recorder.stopRecording();
					handler.removeCallbacks(runnable);
					findViewById(R.id.record_retry).setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}
				// Consuming events while recording keeps a press and release from also counting as
				// a click.
				return true;
			}
		});
		record_take.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if(voicePath!=null){
					// getInstance releases any current player but keeps its playing flag, so a
					// second click while a clip plays goes to stopPlaying and stops it.
					VoicePlayer.getInstance().play(
							voicePath,new VoicePlayer.VoicePlayCallback(){
								@Override
								public void onVoiceStopCallback() {
									record_take.setImageResource(R.drawable.voice_play);
									record_take.stopPlayAnimation();
								}
								@Override
								public void onVoiceStartCallback(long duration) {
								   record_take.setImageResource(R.drawable.voice_pause);
								   record_take.startPlayAnimation(duration);
								}
						});
					 
				}
			
			}
		});
		record_retry.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Retry becomes visible after ACTION_UP, with voicePath null when nothing was
				// recorded. Clearing voicePath afterwards makes the button record again.
				File f= voicePath == null ? null : new File(voicePath);
				if(f != null && f.exists()){
					if(!f.delete()){
					    System.out.println("请关闭使用该文件的所有进程或者流！！");
					}else{
						System.out.println(new StringBuilder().append(f.getName()).append(" 成功被删除！").toString());
					}
				}
				voicePath=null;
				record_take.setImageResource(R.drawable.voice);
				voiceDurationTextView.setText(R.string.record_voicetip);
				findViewById(R.id.record_retry).setVisibility(View.GONE);

			}
		});
		voice_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(voicePath==null){
					Toast.makeText(context, "还没有录音", Toast.LENGTH_SHORT).show();
				}else{
					// The dialog is dismissed before the listener gets the path and duration.
					VoiceDialog.this.dismiss();
					voiceRecorderListener.onComplete(voicePath, voiceDuration);
				}
			}
		});
		voice_cancel.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				VoiceDialog.this.dismiss();
				voiceRecorderListener.onCancel();
			}
		});
	}
}
