/*
 * Holds back per-row image work while a ListView scrolls. The constructor installs its own scroll
 * listener. A touch scroll or fling calls lock, which clears mAllowLoad and firstLoad. An idle
 * state calls load, which sets the window to the visible rows plus one on each side and wakes
 * waiting threads. Each loadImage or loadImageProcess call starts a new thread that waits while
 * loading is barred. That thread runs only if firstLoad is still set or its position falls inside
 * the window.
 */
package com.melmezo.travel.common.image;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.melmezo.travel.service.net.BaseHttpGetConnector;
import com.melmezo.travel.service.net.HttpGetConnector;
import com.melmezo.travel.service.request.BaseGetRequest;

import java.io.InputStream;

public class SyncImageLoader {
	
	private static final String TAG = "SyncImageLoader";
	private Object lock = new Object();
	private ImageCacheManager cacheManager;
	/**
	 * volatile so worker threads see the flag changes made by the scroll listener without taking
	 * the lock.
	 */
	private volatile boolean mAllowLoad = true;
	/**
	 * While this is set, the window check is skipped; lock clears it and restore sets it again.
	 */
	private boolean firstLoad = true;
	private int mStartLoadLimit = 0;
	private int mStopLoadLimit = 0;
	private int postion;
	/**
	 * Handler() binds to the constructing thread's Looper and throws if that thread has none; all
	 * posted callbacks and view changes run on that thread.
	 */
	final Handler handler = new Handler();
	private ListView mListView;

	private RelativeLayout addPhotoListLeft;
	/**
	 * Shared by download threads and posted runnables; a runnable reads it when it runs, not when
	 * it is posted, so it shows the latest value.
	 */
	private int pro = 0;


	public SyncImageLoader(Context context, ListView listView) {
		cacheManager = ImageCacheManager.getInstance(context);
		mListView = listView;
		mListView.setOnScrollListener(onScrollListener);
	}

	public void setLoadLimit(int startLoadLimit, int stopLoadLimit) {
		// An inverted window is ignored and the previous one is kept, so (5, 3) changes nothing.
		if (startLoadLimit > stopLoadLimit) {
			return;
		}
		mStartLoadLimit = startLoadLimit;
		mStopLoadLimit = stopLoadLimit;
	}

	public void restore() {
		// Does not notify, so threads already waiting stay blocked until unlock is called.
		mAllowLoad = true;
		firstLoad = true;
		
	}

	public void lock() {
		mAllowLoad = false;
		firstLoad = false;

	}

	public void unlock() {
		// mAllowLoad is set under the lock, before notifyAll, so that a worker either sees loading
		// allowed or is already waiting when notifyAll comes.
		synchronized (lock) {
			mAllowLoad = true;
			lock.notifyAll();
		}
	}
	
	public void load() {
		int start = mListView.getFirstVisiblePosition();
		int end = mListView.getLastVisiblePosition();

		// Visible rows 10 to 15 give a window of 9 to 16; at the top of the list the start is -1,
		// which no position reaches.
		setLoadLimit(start - 1, end + 1);
		unlock();
	}
	
	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				load();
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				lock();
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				lock();
				break;
			}
		}

		@SuppressLint("NewApi")
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};
	public void loadImage(final Integer position, final OnImageLoadListener listener, RelativeLayout addPhotoListLeft) {
		this.addPhotoListLeft = addPhotoListLeft;
		postion = position;
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (lock) {
					if (!mAllowLoad) {
						try {
							// Waits at most once; after waking, the branch below decides what to
							// do by re-reading mAllowLoad and firstLoad.
							lock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// break mallowload leaves this if statement, so the thread ends without a
				// callback.
				mallowload: if (mAllowLoad && firstLoad) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onImageLoad(position, mStartLoadLimit);
						}
					});
				} else {
					// With a window of 9 to 16, position 20 is skipped and nothing is posted.
					if (!(position <= mStopLoadLimit && position >= mStartLoadLimit)) {
						break mallowload;
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onImageLoad(position, mStartLoadLimit);
						}
					});
				}
			}
		}).start();

	}

	public void loadImageProcess(final Integer position, final String imageUrl, final OnImageLoadListener listener, final ProgressBar progressBar, 
			final RelativeLayout relativeLayout) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (lock) {
					if (!mAllowLoad) {
						try {
							lock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				mallowload: if (mAllowLoad && firstLoad) {

					loadImageProcess(imageUrl, position, listener,progressBar, relativeLayout);
				} else {
					if (!(position <= mStopLoadLimit && position >= mStartLoadLimit)) {
						break mallowload;
					}

					loadImageProcess(imageUrl, position, listener,progressBar, relativeLayout);
				}
			}
		}).start();

	}

	/**
	 * 下载图片
	 */
	private void loadImageProcess(final String mImageUrl, final Integer position, final OnImageLoadListener mListener, final ProgressBar progressBar, final RelativeLayout relativeLayout) {
		try {
			Bitmap newBitmap = cacheManager.get(mImageUrl);
			if (newBitmap != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						progressBar.setVisibility(View.GONE);
						relativeLayout.setVisibility(View.GONE);
					}
				});

			} else {
				BaseGetRequest request = new ImageRequest(mImageUrl);
				BaseHttpGetConnector httpConnector = new HttpGetConnector(request);

				InputStream mInputStream = httpConnector.getGetResponse();

				long sum = 0;
				int len = 0;
				byte[] buf = new byte[1024];
				long tempLen = 0;
				// 按已读字节数更新进度条（以80KB为满）
				while ((len = mInputStream.read(buf)) != -1) {
					sum += len;
					tempLen = 100 * sum;
					// Percent of 80 KB: 40960 bytes read gives 100 * 40960 / 81920 = 50, and
					// anything past 80 KB goes above 100.
					pro = (int) (tempLen / (80 * 1024));
					handler.post(new Runnable() {
						@Override
						public void run() {
							progressBar.setProgress(pro);
						}
					});

				}

				// The first stream was read to its end for progress, so getGetResponse is called
				// again and that stream is decoded.
				mInputStream = httpConnector.getGetResponse();
				Bitmap bitmap = BitmapFactory.decodeStream(mInputStream);

				// Only a decoded bitmap is cached, but the overlay is hidden and the progress
				// reset either way.
				if (bitmap != null) {
					cacheManager.put(mImageUrl, bitmap);
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						progressBar.setVisibility(View.GONE);
						relativeLayout.setVisibility(View.GONE);
						pro =0;
						progressBar.setProgress(pro);
					}
				});
			}
		} catch (OutOfMemoryError e) {
		} catch (final Exception e) {
			// An OutOfMemoryError is caught above with no callback, which leaves the progress bar
			// shown; any other exception reports the position through onError on the handler
			// thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					mListener.onError(position);
				}
			});
			e.printStackTrace();
		}
	}

	/**
	 * Same cache-then-download path without progress: a fetched bitmap is only put in the cache,
	 * and the posted runnables do nothing.
	 */
	private void loadImage(final String mImageUrl, final Integer position, final OnImageLoadListener mListener) {
		try {
			Bitmap newBitmap = cacheManager.get(mImageUrl);
			if (newBitmap != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {

					}
				});

			} else {
				BaseGetRequest request = new ImageRequest(mImageUrl);
				BaseHttpGetConnector httpConnector = new HttpGetConnector(request);
				InputStream mInputStream = httpConnector.getGetResponse();

				Bitmap bitmap = BitmapFactory.decodeStream(mInputStream);

				if (bitmap != null) {
					cacheManager.put(mImageUrl, bitmap);
				}

				handler.post(new Runnable() {
					@Override
					public void run() {

					}
				});
			}
		} catch (OutOfMemoryError e) {
		} catch (final Exception e) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					mListener.onError(position);
				}
			});
			e.printStackTrace();
		}
	}

	/**
	 * onImageLoad gets the row position and the window start read at callback time; onError gets
	 * the row whose download threw.
	 */
	public interface OnImageLoadListener {
		public void onError(Integer position);

		public void onImageLoad(Integer position, int curPosition);
	}
}
