package com.melmezo.travel.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

public class ProcessImageUtil {

	/**
	 * Decodes the image file scaled down to fit within width x height, keeping its proportions.
	 * Smaller images come back at their own size. Returns null when the file can't be decoded.
	 */
	public static Bitmap thumb(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize(options.outWidth, options.outHeight, width, height);
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}
		int[] size = fitSize(bitmap.getWidth(), bitmap.getHeight(), width, height);
		if (size[0] == bitmap.getWidth() && size[1] == bitmap.getHeight()) {
			return bitmap;
		}
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, size[0], size[1], true);
		if (scaled != bitmap) {
			bitmap.recycle();
		}
		return scaled;
	}

	/**
	 * Scales the middle of the bitmap to exactly width x height: the longer side is cut evenly on
	 * both ends to the target's proportions first.
	 */
	public static Bitmap cutThumb(Bitmap bitmap, int width, int height) {
		int srcWidth = bitmap.getWidth();
		int srcHeight = bitmap.getHeight();
		int cropWidth = srcWidth;
		int cropHeight = srcHeight;
		if ((long) srcWidth * height > (long) srcHeight * width) {
			cropWidth = srcHeight * width / height;
		} else {
			cropHeight = srcWidth * height / width;
		}
		Bitmap cropped = Bitmap.createBitmap(bitmap, (srcWidth - cropWidth) / 2, (srcHeight - cropHeight) / 2,
				cropWidth, cropHeight);
		return Bitmap.createScaledBitmap(cropped, width, height, true);
	}

	/**
	 * Writes the bitmap as a JPEG into the app's folder on the SD card and returns the file's path,
	 * or null without a card or on a write failure.
	 */
	public static String saveImageToSDCard(Bitmap bitmap) {
		String dir = ImageUtils.getAvailableCacheDir();
		if (bitmap == null || dir == null) {
			return null;
		}
		File file = new File(dir, "img_" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return file.getAbsolutePath();
	}

	/**
	 * The largest power of two to decode with that still leaves the image at least as large as its
	 * fitted size. For example, 4000x3000 into 1200x1200 gives 2 (2000x1500).
	 */
	static int sampleSize(int srcWidth, int srcHeight, int width, int height) {
		float ratio = Math.max((float) srcWidth / width, (float) srcHeight / height);
		int sample = 1;
		while (sample * 2 <= ratio) {
			sample *= 2;
		}
		return sample;
	}

	/**
	 * The size of src scaled down to fit within width x height, proportions kept. For example,
	 * 2000x1500 into 1200x1200 gives 1200x900; 60x40 stays 60x40.
	 */
	static int[] fitSize(int srcWidth, int srcHeight, int width, int height) {
		if (srcWidth <= width && srcHeight <= height) {
			return new int[] { srcWidth, srcHeight };
		}
		float scale = Math.min((float) width / srcWidth, (float) height / srcHeight);
		return new int[] { Math.max(1, Math.round(srcWidth * scale)), Math.max(1, Math.round(srcHeight * scale)) };
	}
}
