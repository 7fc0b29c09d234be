/*
 * Builds a photo record with path, pixel size, EXIF capture time and GPS position, a selection
 * flag and a rotation, starting from either a path or URI string or an existing record. Strings
 * that ImageUtils.isLocalURI accepts are first resolved to a file path through the media store's
 * DATA column. The constructor flag picks between two outcomes: keep the source file and read only
 * its bounds, or decode a downsampled copy into the thumbnail cache and point path at that copy.
 * When no capture time is known, the file's modification time in seconds is used instead.
 */
package com.melmezo.travel.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;

public class PhotoInfo {
	private String path = null;		//照片地址
	private int width = 0;			//照片宽
	private int height = 0;					//照片高
	/**
	 * Decimal degrees from the EXIF GPS tags; 0 when a tag is absent.
	 */
	private double lat = 0;					
	private double lng = 0;
	/**
	 * Seconds, not milliseconds; 0 means unknown and triggers the lastModified fallback in both
	 * constructors.
	 */
	private long time = 0;					//创建时间
	
	/**
	 * Limits used by getThumbPro and getThumb: an image below both is kept at full size, a larger
	 * one is shrunk.
	 */
	private float MAX_WIDTH = 1200;
	private float MAX_HEIGHT = 1200;
	private boolean checked = false;
	/**
	 * Degrees passed to Matrix.setRotate in the copy constructor; nothing here reads it from EXIF,
	 * so it comes from setOrientation or the copied record.
	 */
	private int orientation = 0;
	
	private Context context;
	
	public PhotoInfo() {
		
	}
	
	/**
	 * Copies every field except checked from oldinfo, rotates the image when orientation is
	 * nonzero, then rereads the size; EXIF is not read again here.
	 */
	public PhotoInfo(Context ctx, PhotoInfo oldinfo, boolean isOrgRotateImage) {
		this.context = ctx;
		this.path = oldinfo.getPath();
		this.width = oldinfo.getWidth();
		this.height = oldinfo.getHeight();
		this.lat = oldinfo.getLat();
		this.lng = oldinfo.getLng();
		this.time = oldinfo.getTime();
		this.orientation = oldinfo.getOrientation();
		
		// Resolved before rotating so that decodeFile and the size readers below get a file path
		// rather than a URI.
		Uri uri = Uri.parse(path);
		String scheme = uri.toString();
		if (ImageUtils.isLocalURI(scheme)) {
			this.path = uriToPath(this.context, uri);
		}

		try {
			// Now we actually do the rotation
			if (orientation != 0 && path != null) {
				Bitmap bmp = BitmapFactory.decodeFile(path);
				Matrix mat = new Matrix();
				mat.setRotate(orientation);
				// filter=true smooths the resampling; for orientation 90 a 4000x3000 bitmap comes
				// out 3000x4000.
				bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mat, true);
				ImageUtils.compressImage(path, bmp);
				this.width = bmp.getWidth();
				this.height = bmp.getHeight();
				// Its own try keeps a recycle failure from reaching the outer catch.
				try {
					bmp.recycle();
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// These calls overwrite the width and height set during rotation; when isOrgRotateImage is
		// true, getThumbPro also repoints path at the new cache file.
		try {
			if (isOrgRotateImage) {
				getThumbPro();
			} else {
				getWidthHeightInfo();
			}
			if (0 == time) {
				// Here path is the field, so after getThumbPro this is the cache copy's time.
				File file = new File(path);
				// lastModified is in milliseconds, so 1700000000123 becomes 1700000000 seconds.
				time = file.lastModified()/1000;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * An empty or null path leaves every field at its default; otherwise EXIF is read first, so a
	 * found date suppresses the lastModified fallback.
	 */
	public PhotoInfo(Context ctx, String path, boolean isOrgRotateImage) {
		this.context = ctx;
		if(!TextUtils.isEmpty(path)){
			Uri uri = Uri.parse(path);
			String scheme = uri.toString();
			if (ImageUtils.isLocalURI(scheme)) {
				path = uriToPath(this.context, uri);
			}
			this.path = path;
			
			try {
				getExif();
				if (isOrgRotateImage) {
					getThumbPro();
				} else {
					getWidthHeightInfo();
				}
				if (0 == time) {
					// Uses the local path, which is the source file, not the cache copy that
					// getThumbPro may have stored in this.path.
					File file = new File(path);
					time = file.lastModified()/1000;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}
		
	}
	
	
	public String getPath() {
		return path;
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	public int getWidth() {
		return width;
	}
	
	public void setWidth(int width) {
		this.width = width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public void setHeight(int height) {
		this.height = height;
	}
	
	public double getLat() {
		return lat;
	}
	
	public void setLat(double lat) {
		this.lat = lat;
	}
	
	public double getLng() {
		return lng;
	}
	
	public void setLng(double lng) {
		this.lng = lng;
	}
	
	public long getTime() {
		return time;
	}
	
	public void setTime(long time) {
		this.time = time;
	}
	
	public boolean getChecked() {
		return checked;
	}
	
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	
	public int getOrientation() {
		return orientation;
	}
	
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}
	
	/**
	 * All three fields are assigned only after every parse succeeds; any exception leaves time,
	 * lat and lng as they were. A missing date reaches the parser as the string "null" through
	 * String.valueOf.
	 */
	private void getExif() {
		try {
			ExifInterface exif = new ExifInterface(this.path);			
			String Datetime = exif.getAttribute(ExifInterface.TAG_DATETIME);
			String GPSLatitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
			String GPSLongitude = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
			
			long passedtime = StringUtils.convertYYMMDDHHMMSStoSeconds(String.valueOf(Datetime));
			double passedlat = getLatlngFromStr(GPSLatitude);			
			double passedlng = getLatlngFromStr(GPSLongitude);			
			
			time = passedtime;
			lat = passedlat;
			lng = passedlng;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void getWidthHeightInfo() {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// With inJustDecodeBounds only outWidth and outHeight are filled, so no pixels are
		// allocated and bmp is null; an unreadable file gives -1 for both.
		opts.inJustDecodeBounds = true;
		Bitmap bmp = BitmapFactory.decodeFile(path, opts);
		
       	width = opts.outWidth;
       	height = opts.outHeight;
	}
	
	//压缩程度高并且压缩速度快
	private void getThumbPro() {
		// Decodes bounds first, then decodes again with a sample size, hands the bitmap to
		// ImageUtils.compressImage under a millisecond-named file in the thumbnail cache, and
		// finally repoints path at that file.
		String tp = ImageUtils.getAvailableCacheThumbDir(context) + File.separator + System.currentTimeMillis() + ".jpg";;
        BitmapFactory.Options head = new BitmapFactory.Options();
        head.inJustDecodeBounds = true;
       	BitmapFactory.decodeFile(path, head);
       	
       	int w = head.outWidth;
       	int h = head.outHeight;
       	// Example: 1300x1000 takes the else branch, but its ratio is 1.08 and truncates to 1, so
       	// it decodes at full size. For 4000x3000, wr 0.3 is below hr 0.4, so the width ratio 3.33
       	// truncates to inSampleSize 3.
       	if ((w < this.MAX_WIDTH) && (h < this.MAX_HEIGHT)) {
       		width = w;
       		height = h;
       	} else {
       		float wr = MAX_WIDTH / w;
       		float hr = MAX_HEIGHT / h;
       		float newratio = (wr < hr) ? w / this.MAX_WIDTH : h / this.MAX_HEIGHT;
       		head.inSampleSize = (int) newratio;
       	}
       	head.inJustDecodeBounds = false;
       	
       	Bitmap bmp = BitmapFactory.decodeFile(path, head);
    	// Read from the decoded bitmap, so the size reflects the sampling the decoder actually
    	// applied.
    	width = bmp.getWidth();
       	height = bmp.getHeight();
       	
       	ImageUtils.compressImage(tp, bmp);    
       	bmp.recycle();
    	
       	// From here on path names the cache copy, not the source image.
       	this.path = tp;	
      
	}
	
	/**
	 * Decodes the full image and scales it by the smaller of the two limit ratios; for example,
	 * 4000x3000 scales by 0.3 to 1200x900. path is switched to the new cache name before anything
	 * is written.
	 */
	private void getThumb() {
		String tp = null;
        BitmapFactory.Options head = new BitmapFactory.Options();
       	Bitmap bmp = BitmapFactory.decodeFile(path, head);

		tp = ImageUtils.getAvailableCacheDir(context) + File.separator + "thumb_" + System.currentTimeMillis() + ".jpg";
		this.path = tp;

       	int w = bmp.getWidth();
       	int h = bmp.getHeight();
       	
       	Bitmap resizeBmp = null;
       	if ((w < this.MAX_WIDTH) && (h < this.MAX_HEIGHT)) {
       		width = w;
       		height = h;
       		
       		// A small image is reused as-is, so resizeBmp and bmp are the same object and the
       		// single recycle at the end covers both.
       		resizeBmp = bmp;
       		
       		ImageUtils.compressImage(tp, resizeBmp);
       	} else {
       		float wr = MAX_WIDTH / w;
       		float hr = MAX_HEIGHT / h;
       		float newratio = (wr < hr) ? MAX_WIDTH / w : MAX_HEIGHT / h;

	       	Matrix matrix = new Matrix();
	       	matrix.postScale(newratio, newratio); //长和宽放大缩小的比例
	       	resizeBmp = Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, true);
	       	
	       	ImageUtils.compressImage(tp, resizeBmp);
	       	
	       	width = resizeBmp.getWidth();
	       	height = resizeBmp.getHeight();
        	resizeBmp.recycle();
       	}
       	
       	bmp.recycle();
	}
	
	//经纬度字符串转浮点数
	private static double getLatlngFromStr(String exifLatlng) {
		// Takes either one plain number or comma-separated degree, minute and second rationals:
		// "31/1,12/1,3000/100" gives 31 + 12/60 + 30/3600 ≈ 31.2083. Empty or null input gives 0.
		double ret = 0;
		String[] temp = null;
		
		if (!TextUtils.isEmpty(exifLatlng)) {
			temp = exifLatlng.split(",");
			if (temp.length <= 1) {
				ret = Double.parseDouble(temp[0]);			 
			} else {
				String[] hour = temp[0].split("/");
				double dhour = 0;
				if (hour.length > 1) {
					dhour = Double.parseDouble(hour[0]) / Double.parseDouble(hour[1]);
				} else {
					dhour = Double.parseDouble(hour[0]);
				}
				
				String[] min = temp[1].split("/");
				double dmin = 0;
				if (min.length > 1) {
					dmin = Double.parseDouble(min[0]) / Double.parseDouble(min[1]);
				} else {
					dmin = Double.parseDouble(min[0]);
				}
				
				// Needs a third part; input with only two throws, and getExif's catch then leaves
				// lat and lng unchanged.
				String[] sec = temp[2].split("/");
				double dsec = 0;
				if (sec.length > 1) {
					dsec = Double.parseDouble(sec[0]) / Double.parseDouble(sec[1]);
				} else {
					dsec = Double.parseDouble(sec[0]);
				}
				ret = dhour + dmin / 60f + dsec / 3600f;
			}		 
		}	
		return ret;
	}
	
	/**
	 * Reads the DATA column of the first row the resolver returns for the URI, closing the cursor
	 * before returning.
	 */
	private static String uriToPath(Context context, Uri mUri) {
		 String imagePath;
	     String[] proj = {MediaStore.Images.Media.DATA};
	     Cursor cursor = context.getContentResolver().query(mUri, proj, null, null, null);
	     int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	     cursor.moveToFirst();
	     imagePath = cursor.getString(column_index);
	     cursor.close();		
	     return imagePath;
	}
}
