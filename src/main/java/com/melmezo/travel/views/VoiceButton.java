/*
 * Draws a green arc over the image that grows while a sound plays. startPlayAnimation resets the
 * angles and starts a thread that adds SWEEP_INC to mSweep every 20 ms. Meanwhile onDraw
 * invalidates itself on each frame, so the arc is redrawn continuously. The thread resets the
 * state when the sweep passes 360 degrees, when the given time runs out, or when stopPlayAnimation
 * or play clears isPlaying.
 */
package com.melmezo.travel.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class VoiceButton extends ImageView {  
    
    private Paint mPaints;  
    private RectF mBigOval;  
    private float SWEEP_INC = 2; 
    private float START_INC = 15;  
    private float mSweep;  
    private float mStart;
    private final long ITEMTIME = 20;
    private boolean isPlaying = false;
 
 
    public VoiceButton(Context context, AttributeSet attrs) {
		super(context, attrs);
        mPaints = new Paint();  
        mPaints = new Paint(mPaints);
        mPaints.setStyle(Paint.Style.STROKE);
        mPaints.setStrokeWidth(6);
        mPaints.setAntiAlias(true);
        mPaints.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaints.setARGB(255, 0, 200, 0);
	}		 
 	    	 
    private void drawArcs(Canvas canvas, RectF oval, boolean useCenter, Paint paint) {  
        canvas.drawArc(oval, mStart, mSweep, useCenter, paint);  
    }  
  
    @Override  
    protected void onDraw(Canvas canvas) {  
        super.onDraw(canvas);          
  
        // A square inset 5 px, sized from the width alone.
        mBigOval = new RectF(5, 5, this.getWidth()-5, this.getWidth()-5);  
        drawArcs(canvas, mBigOval, false, mPaints);  
        invalidate();  
    }
   
    public void play(long millitime){
    	// Toggles, so a call made while playing stops the animation.
    	isPlaying = !isPlaying;
    	if(isPlaying)
    		startPlayAnimation(millitime);
    	else
    		stopPlayAnimation();
    }
 
    
    public void stopPlayAnimation() {
    	isPlaying = false;
    	mStart = 0;
        mSweep = 0;
    }
    
    
    public void startPlayAnimation(final long millitime) {
    	isPlaying = true;
    	// One step per 20 ms tick. For 2000 ms that is 100 ticks of 4 degrees each, so the sweep
    	// passes 360 on tick 91. Below 20 ms the tick count is 0, and the float division gives
    	// infinity, which ends the thread on its first step.
    	SWEEP_INC = 400.0F/(millitime/ITEMTIME);
		mStart = 0;
        mSweep = 0;
		new Thread(new Runnable() {
    		public void run() {
    			long countTime = 0;
    			while (true) {
    				mSweep += SWEEP_INC;
    				if (mSweep > 360) {
    					isPlaying = false;
    					mStart = 0;
    					mSweep = 0;
    					break;
    				}
    				try {
						Thread.sleep(ITEMTIME);
						countTime += ITEMTIME;
						if(countTime > millitime || !isPlaying){
							isPlaying = false;
							mStart = 0;
	    					mSweep = 0;
	    					break;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
    			}
    			isPlaying = false;
    			mStart = 0;
    			mSweep = 0;
    		}
		}).start();
    }
    
}
