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
 * ImageView that shows a cached bitmap right away. On a miss it queues a loader on HttpTaskManager
 * and receives the bitmap through update().
 */
public class ImageLoadView extends ImageView implements Observer {

	private Context context;
	private ImageCacheManager cacheManager;
	private String imageUrl;
	private Handler mHandler;

	public ImageLoadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	public ImageLoadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public ImageLoadView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	private void init() {
		cacheManager = ImageCacheManager.getInstance(context);
	}

	/**
	 * @param imageUrl
	 * @param mHandler
	 *            加载完成后用于在UI线程设置图片的handler
	 */
	public void setImageUrl(String imageUrl, Handler mHandler) {
		// A null URL leaves the current image, tag and handler unchanged.
		if (imageUrl == null) {
			return;
		}
		this.imageUrl = imageUrl;
		this.mHandler = mHandler;
		// The tag marks the latest request, and update() ignores results for any older URL.
		setTag(imageUrl);

		Bitmap bitmap = cacheManager.get(imageUrl);
		if (bitmap != null && getTag() != null && getTag().equals(imageUrl)) {
			this.setImageBitmap(bitmap);
		} else {
			HttpTaskManager taskManager = HttpTaskManager.getInstance();
			ImageLoader imageLoader = new ImageLoader(imageUrl, this);
			taskManager.submit(imageLoader);
		}
	}

	/**
	 * 加载缩略图
	 * 
	 * @param imageUrl
	 * @param mHandler
	 */
	public void setImageUrlThumb(String imageUrl, Handler mHandler) {
		if (imageUrl == null) {
			return;
		}
		this.imageUrl = imageUrl;
		this.mHandler = mHandler;
		setTag(imageUrl);

		Bitmap bitmapthumb = cacheManager.getThumb(imageUrl);
		if (bitmapthumb != null && getTag() != null && getTag().equals(imageUrl)) {
			this.setImageBitmap(bitmapthumb);
		} else {
			HttpTaskManager taskManager = HttpTaskManager.getInstance();
			ImageLoaderThumb imageLoaderThumb = new ImageLoaderThumb(imageUrl, this);
			taskManager.submit(imageLoaderThumb);
		}

	}

	@Override
	public void update(Observable observable, Object data) {
		// Observers are removed so each loader delivers once. mHandler must be non-null here
		// because it is dereferenced below.
		// Kept under the loader's own URL, not this.imageUrl, which a reused row may already have
		// changed; a thumbnail under the "_thumb" key that getThumb() reads.
		final String url = ((ImageLoader) observable).getImageUrl();
		final Bitmap bitmap = (Bitmap) data;
		cacheManager.put(observable instanceof ImageLoaderThumb ? url + "_thumb" : url, bitmap);
		observable.deleteObservers();
		mHandler.post(new Runnable() {
			@Override
			public void run() {

				// This runs on the handler's thread. The bitmap is set only if the view still
				// wants this URL, since list rows get reused.
				if (url.equals(getTag())) {
					setImageBitmap(bitmap);
				}
			}
		});
	}

}
