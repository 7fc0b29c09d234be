/*
 * Keeps decoded bitmaps in two layers: an in-memory LruCache weighed in bytes and a DiskLruCache
 * of up to 100 MB in a disk_cache subdirectory, both keyed by URL or path strings. One shared
 * instance is built by the first getInstance call, and the context of any later call is ignored.
 * get and getThumb look in memory, then on disk, then decode a local file with downsampling and
 * fill both layers. Thumbnails live under the key plus "_thumb". put writes on a HttpTaskManager
 * worker, while remove and clear touch only memory.
 */
package com.melmezo.travel.common.image;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.melmezo.travel.service.net.HttpTaskManager;

import java.io.File;

public class ImageCacheManager {

	private static ImageCacheManager imageManager;
	private Context context;
	// 内存缓存
	private LruCache<String, Bitmap> memoryCaches;
	// 磁盘缓存
	private DiskLruCache diskCaches;
	// 默认的磁盘缓存大小
	private static final int DISK_CACHE_SIZE = 1024 * 1024 * 100;
	// 磁盘缓存子目录
	private static final String DISK_CACHE_SUBDIR = "disk_cache";

	private ImageCacheManager() {

	}

	private ImageCacheManager(Context context) {
		if (null == memoryCaches) {
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			int memClass = activityManager.getMemoryClass();
			// One third of the app's memory class in bytes: a memory class of 48 gives 50331648 /
			// 3 = 16777216 bytes.
			final int cacheSize = 1024 * 1024 * memClass * 1 / 3;
			Log.i("msg", "cacheSize  = " + cacheSize);
			memoryCaches = new LruCache<String, Bitmap>(cacheSize) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// 重写此方法来衡量每张图片的大小，默认返回图片数量。
					return bitmap.getRowBytes() * bitmap.getHeight();
				}
			};
			// 获取磁盘缓存目录
			File cacheDir = DiskLruCache.getDiskCacheDir(context,
					DISK_CACHE_SUBDIR);
			diskCaches = DiskLruCache.openCache(context, cacheDir,
					DISK_CACHE_SIZE);
		}
	}

	public synchronized static ImageCacheManager getInstance(Context context) {
		if (null == imageManager) {
			imageManager = new ImageCacheManager(context);
		}
		return imageManager;
	}

	public void put(final String imageUrl, final Bitmap bitmap) {
		// Runs later on a worker, so a get right after put may still miss; an existing disk entry
		// is not rewritten, but the memory entry is always replaced.
		HttpTaskManager.getInstance().submit(new Runnable() {
			@Override
			public void run() {
				memoryCaches.put(imageUrl, bitmap);
				if (!containsDiskLruKey(imageUrl)) {
					diskCaches.put(imageUrl, bitmap);
				}

			}
		});
	}

	/*
	 * 获取图片: 先从内存池中获取,如果有直接返回，否则在缓存池中获取并放入内存池，否则从本地文件解码，成功后存入缓存池和内存池
	 */
	public Bitmap get(String imageUrl) {
		Bitmap bitmap = memoryCaches.get(imageUrl);
		if (null == bitmap) {
			Bitmap bmp = null;

			try {
				// Any disk read error is swallowed and treated as a miss.
				bmp = diskCaches.get(imageUrl);
			} catch (Exception e) {
			}

			if (bmp != null) {
				memoryCaches.put(imageUrl, bmp);
				bitmap = bmp;
			} else {
				// 获取图片宽高
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				// Bounds-only decode fills the sizes without pixel memory; for a missing or
				// unreadable file they are -1, so no scaling is applied and the final decode
				// returns null.
				BitmapFactory.decodeFile(imageUrl, options);
				int w = options.outWidth;
				int h = options.outHeight;

				// 根据比例进行缩小
				if (w > 1200 || h > 1200) {
					float zoom;
					// With int division, a 2400x1800 image gives 0 and 0 here, so zoom = 1800 /
					// 1200 = 1 and inSampleSize is 2.
					if (1200 / w < 1200 / h) {
						zoom = w / 1200;
					} else {
						zoom = h / 1200;
					}
					options.inSampleSize = ((int) Math.ceil(zoom)) * 2;
				}
				options.inJustDecodeBounds = false;
				bmp = BitmapFactory.decodeFile(imageUrl, options);
				if (bmp != null) {
					diskCaches.put(imageUrl, bmp);
					memoryCaches.put(imageUrl, bmp);
					bitmap = bmp;
				} else {
					bitmap = null;
				}

			}
		}

		return bitmap;
	}

	/**
	 * 获取内存中缩略图，不存在则创建
	 * 
	 * @param httpimageUrl
	 * @return
	 */
	public Bitmap getThumb(String httpimageUrl) {
		Bitmap bitmap = memoryCaches.get(httpimageUrl + "_thumb");
		if (null == bitmap) {
			Bitmap bmp = diskCaches.get(httpimageUrl + "_thumb");

			if (bmp != null) {
				memoryCaches.put(httpimageUrl + "_thumb", bmp);
				bitmap = bmp;
			} else {
				String imageUrl = httpimageUrl;
				// An http URL is mapped to the disk-cache file for that URL, so the thumbnail is
				// decoded from the full image stored there; any other string is used as a file
				// path.
				if (imageUrl.startsWith("http://")) {
					imageUrl = getPath(httpimageUrl);
				}
				int reqWidth = 200;
				int reqHeight = 200;

				// First decode with inJustDecodeBounds=true to check dimensions
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(imageUrl, options);

				int w = options.outWidth;
				int h = options.outHeight;

				// 选择合适的缩放比例
				if (w > reqWidth && h > reqHeight) {
					float zoom;
					// Only images larger than 200 on both sides are scaled: 800x600 gives 0 and 0
					// here, so zoom = 600 / 200 = 3.
					if (reqWidth / w > reqHeight / h) {
						zoom = w / reqWidth;
					} else {
						zoom = h / reqHeight;
					}
					options.inSampleSize = (int) Math.ceil(zoom);
				}
				options.inJustDecodeBounds = false;
				bmp = BitmapFactory.decodeFile(imageUrl, options);
				if (bmp != null) {
					diskCaches.put(httpimageUrl + "_thumb", bmp);
					memoryCaches.put(httpimageUrl + "_thumb", bmp);

					bitmap = bmp;
				} else {
					bitmap = null;
				}

			}
		}
		return bitmap;
	}

	/**
	 * 获取图片缓存地址
	 * 
	 * @param imageUrl
	 * @return
	 */
	public String getPath(String imageUrl) {
		return diskCaches.getPath(imageUrl);
	}

	/**
	 * 移除imageUrl对应的图片
	 * 
	 * @param imageUrl
	 */
	public void remove(String imageUrl) {
		// Only the memory entry is dropped; the disk copy stays, so the next get reloads it from
		// disk.
		memoryCaches.remove(imageUrl);
	}

	/**
	 * 清空内存缓存
	 */
	public void clear() {
		memoryCaches.evictAll();
	}

	/**
	 * 判断磁盘缓存中是否包含key对应的图片
	 * 
	 * @param key
	 * @return
	 */
	public boolean containsDiskLruKey(String key) {
		return diskCaches.containsKey(key);
	}
}
