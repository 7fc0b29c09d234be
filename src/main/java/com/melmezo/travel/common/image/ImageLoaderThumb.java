package com.melmezo.travel.common.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Observer;

/**
 * Like ImageLoader, but delivers the image scaled down (by powers of two) to about 200x200.
 */
public class ImageLoaderThumb extends ImageLoader {

	private static final int THUMB_SIZE = 200;

	public ImageLoaderThumb(String imageUrl, Observer observer) {
		super(imageUrl, observer);
	}

	@Override
	protected Bitmap decode(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		byte[] data = out.toByteArray();

		// 先只读取宽高，再按比例缩小解码
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= THUMB_SIZE && options.outHeight / (sampleSize * 2) >= THUMB_SIZE) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
}
