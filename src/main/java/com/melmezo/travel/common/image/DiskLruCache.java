package com.melmezo.travel.common.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bitmaps kept as files in one folder, one file per key (named by the key's MD5). When the files
 * pass maxSize bytes, the least recently used ones are deleted. Entries survive a restart.
 */
public class DiskLruCache {

	private static final String CACHE_FILENAME_PREFIX = "cache_";
	private final File cacheDir;
	private final long maxSize;
	private long size = 0;
	// 文件名 -> 文件大小，按访问顺序排列
	private final LinkedHashMap<String, Long> entries = new LinkedHashMap<String, Long>(32, 0.75f, true);

	private DiskLruCache(File cacheDir, long maxSize) {
		this.cacheDir = cacheDir;
		this.maxSize = maxSize;
		File[] files = cacheDir.listFiles();
		if (files != null) {
			// 按修改时间排序，最早的最先被删除
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					long d = f1.lastModified() - f2.lastModified();
					return d < 0 ? -1 : (d > 0 ? 1 : 0);
				}
			});
			for (File file : files) {
				if (file.getName().startsWith(CACHE_FILENAME_PREFIX)) {
					entries.put(file.getName(), file.length());
					size += file.length();
				}
			}
		}
	}

	/**
	 * Opens (creating if needed) the cache in cacheDir, limited to maxByteSize bytes.
	 */
	public static DiskLruCache openCache(Context context, File cacheDir, int maxByteSize) {
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		return new DiskLruCache(cacheDir, maxByteSize);
	}

	/**
	 * 获取磁盘缓存目录：有SD卡时用外部缓存目录，否则用应用内部缓存目录
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		File dir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dir = context.getExternalCacheDir();
		}
		if (dir == null) {
			dir = context.getCacheDir();
		}
		return new File(dir, uniqueName);
	}

	public synchronized void put(String key, Bitmap bitmap) {
		File file = new File(getPath(key));
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(bitmap.hasAlpha() ? CompressFormat.PNG : CompressFormat.JPEG, 80, out);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		Long old = entries.put(file.getName(), file.length());
		size += file.length() - (old == null ? 0 : old);
		trimToSize();
	}

	/**
	 * The bitmap stored for key, or null.
	 */
	public synchronized Bitmap get(String key) {
		File file = new File(getPath(key));
		if (!file.exists()) {
			Long old = entries.remove(file.getName());
			if (old != null) {
				size -= old;
			}
			return null;
		}
		entries.get(file.getName());
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	public synchronized boolean containsKey(String key) {
		return new File(getPath(key)).exists();
	}

	/**
	 * 获取key对应的缓存文件路径（文件不一定存在）
	 */
	public String getPath(String key) {
		return new File(cacheDir, CACHE_FILENAME_PREFIX + md5(key)).getAbsolutePath();
	}

	private void trimToSize() {
		Iterator<Map.Entry<String, Long>> it = entries.entrySet().iterator();
		while (size > maxSize && it.hasNext()) {
			Map.Entry<String, Long> entry = it.next();
			new File(cacheDir, entry.getKey()).delete();
			size -= entry.getValue();
			it.remove();
		}
	}

	private static String md5(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return String.valueOf(key.hashCode());
		} catch (IOException e) {
			return String.valueOf(key.hashCode());
		}
	}
}
