package com.melmezo.travel.common.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melmezo.travel.service.net.BaseHttpGetConnector;
import com.melmezo.travel.service.net.HttpGetConnector;

import java.io.InputStream;
import java.util.Observable;
import java.util.Observer;

/**
 * Downloads one image on an HttpTaskManager thread and hands the decoded bitmap to its observer
 * through update(), on that same thread. Nothing is delivered when the download or decoding fails.
 */
public class ImageLoader extends Observable implements Runnable {

	private String imageUrl;

	public ImageLoader(String imageUrl, Observer observer) {
		this.imageUrl = imageUrl;
		addObserver(observer);
	}

	public String getImageUrl() {
		return imageUrl;
	}

	@Override
	public void run() {
		Bitmap bitmap = null;
		try {
			BaseHttpGetConnector httpConnector = new HttpGetConnector(new ImageRequest(imageUrl));
			InputStream in = httpConnector.getGetResponse();
			if (in != null) {
				bitmap = decode(in);
			}
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (bitmap != null) {
			setChanged();
			notifyObservers(bitmap);
		}
	}

	protected Bitmap decode(InputStream in) throws Exception {
		return BitmapFactory.decodeStream(in);
	}
}
