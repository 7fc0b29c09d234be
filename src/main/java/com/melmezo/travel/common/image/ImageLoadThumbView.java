package com.melmezo.travel.common.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.melmezo.travel.service.net.HttpTaskManager;

import java.util.Observable;
import java.util.Observer;

/**
 * ImageView for grids: shows the thumbnail of an image URL or local path. Thumbnails are cached
 * under the URL with the "_thumb" suffix (see ImageCacheManager.getThumb). On a miss it queues an
 * ImageLoaderThumb and receives the thumbnail through update().
 */
public class ImageLoadThumbView extends ImageView implements Observer {

	private ImageCacheManager cacheManager;
	private Handler mHandler;

	public ImageLoadThumbView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ImageLoadThumbView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ImageLoadThumbView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		cacheManager = ImageCacheManager.getInstance(context);
	}

	/**
	 * @param imageUrl
	 * @param mHandler
	 *            加载完成后用于在UI线程设置图片的handler
	 */
	public void setImageUrl(String imageUrl, Handler mHandler) {
		if (imageUrl == null) {
			return;
		}
		this.mHandler = mHandler;
		// The tag marks the latest request, and update() ignores results for any older URL.
		setTag(imageUrl);

		Bitmap bitmap = cacheManager.getThumb(imageUrl);
		if (bitmap != null) {
			setImageBitmap(bitmap);
		} else {
			HttpTaskManager.getInstance().submit(new ImageLoaderThumb(imageUrl, this));
		}
	}

	/**
	 * A resource image replaces any pending URL, so a late thumbnail does not overwrite it.
	 */
	@Override
	public void setImageResource(int resId) {
		setTag(null);
		super.setImageResource(resId);
	}

	@Override
	public void update(Observable observable, Object data) {
		final String url = ((ImageLoader) observable).getImageUrl();
		final Bitmap bitmap = (Bitmap) data;
		observable.deleteObservers();
		cacheManager.put(url + "_thumb", bitmap);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// 列表项可能已被复用，只在仍需要该URL时设置
				if (url.equals(getTag())) {
					setImageBitmap(bitmap);
				}
			}
		});
	}
}
