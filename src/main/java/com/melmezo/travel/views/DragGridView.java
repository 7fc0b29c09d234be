/*
 * A GridView that drags a snapshot of a grid item as a separate semi-transparent window held by
 * WindowManager. startDrag(View) copies the item's drawing cache into an ImageView and adds it as
 * a floating window. The private onDrag moves that window. stopDrag removes it, plus any extra
 * floating views, before calling back into the hosting RelatedPhotoActivity. The grid also keeps a
 * toggled list of chosen positions and builds move animations for items.
 */
package com.melmezo.travel.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;
import android.widget.ImageView;

import com.melmezo.travel.activity.RelatedPhotoActivity;

import java.util.ArrayList;

/**
 * 可拖动的GridView
 * 
 */
public class DragGridView extends GridView {
	private RelatedPhotoActivity activity;
	private int dragPosition; // 按下的项的位置
	private ImageView dragImageView = null; // 被拖动的图像
	private ViewGroup dragItemView = null; // 将要拖动的项

	private int startPosition; // 按下时的位置
	private int specialItemY; // 特殊项的Y位置
	private int leftBottomPosition = -1; // 最后一行最左边那项的位置
	private int specialPosition = -1; // 特殊项的位置
	private int leftBtmItemY; // 最后一行最左边那项的Y
	private WindowManager windowManager = null; // windows窗口控制类
	private WindowManager.LayoutParams windowParams = null; // 用于控制拖动项的显示的参数
	private int halfItemWidth; // 项宽度的一半
	private int nColumns = 3; // GridView的列数
	private int nRows; // GridView的行数
	private int Remainder; // GridView除列数后的其余数

	private boolean isCountXY = false;
	private boolean isMoving = false;
	private int mLastX;
	private int mLastY;
	private int xtox;
	private int ytoy;
	private int holdPosition;
	private int dropPosition;
	private int itemTotalCount;
	private ArrayList<ImageView> imageViews;
	private String LastAnimationID;
	private Context context = null;
	boolean flag = false;
	/**
	 * Static, so one list serves every instance. Each constructor replaces it with an empty list,
	 * which drops choices made through an earlier grid.
	 */
	private static ArrayList<Integer> choicePosition ;

	public DragGridView(Context context) {
		super(context);
		// The context must be a RelatedPhotoActivity, or this cast throws ClassCastException;
		// stopDrag calls back through this reference.
		activity = (RelatedPhotoActivity)context;
		// The drag image is added to the window service as a separate floating window.
		windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		choicePosition = new ArrayList<Integer>();
	}

	public DragGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (RelatedPhotoActivity)context;
		windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		choicePosition = new ArrayList<Integer>();
	}
	
	public void setLongFlag(boolean temp){
			flag = temp;
	}

	private Bitmap overlay() {
		// getChildAt indexes only the on-screen children, so the adapter position is offset by the
		// first visible one: dragPosition 7 with first visible position 3 gives child 4.
		ViewGroup itemView = (ViewGroup) getChildAt(dragPosition
				- getFirstVisiblePosition());
		dragItemView = itemView;
		itemView.destroyDrawingCache();
		itemView.setDrawingCacheEnabled(true);
		itemView.setDrawingCacheBackgroundColor(0x000000);
		Bitmap bm = Bitmap.createBitmap(itemView.getDrawingCache(true));
		Bitmap.createBitmap(bm, 8, 8, bm.getWidth() - 8, bm.getHeight() - 8);
		itemView.setVisibility(View.VISIBLE);
		isMoving = false;

		return bm;
	}

	public void GetItemShadow(int x, int y) {

	}
	
	public void setChoiceSeclection(int position){
		// Boxing to Integer makes remove() drop the value, not the element at that index. For
		// position 2 with list [5, 2], the list becomes [5] instead of an out-of-range removal.
		Integer pos = position;
		if(choicePosition.contains(pos)){
			choicePosition.remove(pos);
		}else{
			choicePosition.add(pos);
		}
	}
	public void startDrag(View v) {

		int[] location = new int[2];
		// Screen coordinates, because the floating window is placed in screen space with TOP|LEFT
		// gravity.
		v.getLocationOnScreen(location);

		int x = location[0];
		int y = location[1];
		Log.d("startDrag", "x     =" + x);
		Log.d("startDrag", "y     =" + y);
		// 创建被拖动项的显示参数
		windowParams = new WindowManager.LayoutParams();
		windowParams.gravity = Gravity.TOP | Gravity.LEFT;
		// Places the snapshot a little up and left of the item: an item at (100, 300) gives a
		// window at (90, 280).
		windowParams.x = x - 10;
		windowParams.y = y - 20;

		windowParams.height = LayoutParams.WRAP_CONTENT;
		windowParams.width = LayoutParams.WRAP_CONTENT;
		// At 0.8 alpha the grid shows through the dragged copy.
		windowParams.alpha = 0.8f;

		ImageView iv = new ImageView(getContext());
		v.setDrawingCacheEnabled(true);
		v.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
		Bitmap bm = Bitmap.createBitmap(v.getDrawingCache(true));
		iv.setImageBitmap(bm);
		
		windowParams.windowAnimations = 0;
		// A floating view left by an earlier drag is removed first. The new one stays on screen
		// until stopDrag or the next startDrag removes it from the window manager.
		if (dragImageView != null) {
			windowManager.removeView(dragImageView);
		}
		windowManager.addView(iv, windowParams); 
		this.dragImageView = iv;
	}

	private void startDrag(Bitmap bm, int x, int y) {
		Log.d("startDrag", "x   ===" + x);
		Log.d("startDrag", "y   ===" + y);
		windowParams = new WindowManager.LayoutParams();
		windowParams.gravity = Gravity.TOP | Gravity.LEFT;
		windowParams.x = x - 80;
		windowParams.y = y - 200;

		windowParams.height = LayoutParams.WRAP_CONTENT;
		windowParams.width = LayoutParams.WRAP_CONTENT;
		windowParams.alpha = 0.8f;

		ImageView iv = new ImageView(getContext());
		iv.setImageBitmap(bm);
		windowParams.format = PixelFormat.TRANSLUCENT; 
		windowParams.windowAnimations = 0;
		this.dragImageView = iv;
	}

	/**
	 * 拖动松开时的动作，根据具体需求来处理。
	 */
	private void onDrop(int x, int y) {

	}

	/**
	 * 拖动曳动时的动作，根据具体需求来处理。
	 */
	private void onDrag(int x, int y) {
		Log.d("onDrag", "x     =" + x);
		Log.d("onDrag", "y     =" + y);
		// Does nothing when no drag is active. x and y become the window's top-left directly,
		// without the offsets startDrag applied.
		if (dragImageView != null) {
		    
			windowParams.alpha = 0.8f;
			windowParams.x = x;
			windowParams.y = y;
			windowManager.updateViewLayout(dragImageView, windowParams);
		}

	}

	/**
	 * 拖动给过程要停拖时必须要做的动作。
	 */
	public void stopDrag() {

		Log.d("stopDrag", "111");
		// Every floating view is removed from the window manager before its reference is dropped,
		// and the activity is told last, once no drag window remains.
		if (dragImageView != null) {

			windowManager.removeView(dragImageView);
			dragImageView = null;

		}
		if (this.imageViews != null) {

			for (View view : imageViews) {
				windowManager.removeView(view);
			}

			this.imageViews.clear();
			this.imageViews = null;
		}
		activity.stopDrag();
	}

	/**
	 * Values are fractions of the item's own size: ToXValue 1 moves it one item width right and -1
	 * one width left. fillAfter holds it at the target after the 300 ms run.
	 */
	public Animation getMoveAnimation(float ToXValue, float ToYValue) {

		TranslateAnimation go = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, ToXValue, Animation.RELATIVE_TO_SELF,
				0f, Animation.RELATIVE_TO_SELF, ToYValue);
		go.setFillAfter(true);
		go.setDuration(300);

		return go;
	}
}
