/*
 * Turns track entities into AMap marker options. Each marker sits at the track's lat/lng and
 * carries the track id in its snippet. Its icon is either the default pin at hue 240 or a bitmap
 * drawn from an inflated layout showing the first photo and the photo count. The same loop widens
 * a caller-supplied LatLngBounds builder so that it covers every marker point. Photo URLs that are
 * local files or URIs are decoded here; any other URL goes to ImageLoadView with the given
 * handler.
 */
package com.melmezo.travel.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.melmezo.travel.R;
import com.melmezo.travel.common.image.ImageLoadView;
import com.melmezo.travel.service.entity.TrackEntity;
import com.melmezo.travel.service.entity.TrackPhotoEntity;

import java.util.ArrayList;
import java.util.List;

public class TrackToMakerOptions {

	/**
	 * Last local path decoded by getView or resolved by uriToPath; overwritten for each marker.
	 */
	private String uploadImagePath;
	private Context context;
	private Handler handler;
	public TrackToMakerOptions(Context context,Handler handler) {
		this.context=context;
		this.handler=handler;
	}
	/**
	 * Gives a marker for each track, and adds its point to bounds; an empty list gives null. A
	 * non-numeric or null lat or lng throws from parseDouble.
	 */
	public final List<MarkerOptions> getMarkerFromTrack(List<TrackEntity> updateTracks,LatLngBounds.Builder bounds ){

		int makerCount=updateTracks.size();
		System.out.println("makerCount"+makerCount);
		if(makerCount!=0){
			
			List<MarkerOptions> markerOptions = new ArrayList<MarkerOptions>();
			MarkerOptions mark;
			TrackEntity entry;
			for(int i=0;i<makerCount;i++){
				System.out.println(i);
				mark=new MarkerOptions();
				entry=updateTracks.get(i);
				
				
				LatLng point = new LatLng(Double.parseDouble(entry.getLat()),Double.parseDouble(entry.getLng()));
				System.out.println(point);
				mark.position(point);
				if(entry.getTitle()!=null){
					mark.title(entry.getTitle());
				}
				
				ArrayList<TrackPhotoEntity> list =entry.getPhotoList();
				if(list==null){
					// Hue 240 is the blue default pin, used both when the photo list is null and
					// when it is empty.
					mark.icon(BitmapDescriptorFactory.defaultMarker(240.0F));
				}else{
					if(list.size()==0){
						mark.icon(BitmapDescriptorFactory.defaultMarker(240.0F));
					}else{
						
						TrackPhotoEntity photoEntity=entry.getPhotoList().get(0);
						// Only the first photo is shown, requested at 200x200 with mode "c"; the
						// label shows the list size, e.g. "5" for five photos.
						String imagePath =ImageUtils.converImageUrl(200, 200, "c", photoEntity.getPic());
						View view=getView(entry.getPhotoList().size()+"",imagePath);
						Bitmap bitmap=invertViewToBitmap(view);
						BitmapDescriptor bitmapDirscriptor =BitmapDescriptorFactory.fromBitmap(bitmap);
						mark.icon(bitmapDirscriptor);
					}
				}
				// The snippet holds the track id, which is how a marker maps back to its track.
				mark.snippet(entry.getId());
				bounds.include(point);
				markerOptions.add(mark);
				

			}
			
		    return markerOptions;
		}
		return null;
	}
	
	public View getView(String txt,String url){
			
		
		Log.e("SD_PATH", Environment.getExternalStorageDirectory().toString());
		
		LayoutInflater inflater= (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		View view= inflater.inflate(R.layout.track_map_marker_number,null);
		TextView num=(TextView)view.findViewById(R.id.marker_num);
		ImageLoadView imageView= (ImageLoadView)view.findViewById(R.id.marker_view);
		num.setText(txt);

		
		System.out.println("---------------------------------------------------");
		Log.e("image   url", url);
		System.out.println("url = "+url);
		
	
		if(url.startsWith("file:///")){
			uploadImagePath =Uri.parse(url).getPath();
			imageView.setImageBitmap(BitmapFactory.decodeFile(uploadImagePath));
		}
		
		if(ImageUtils.isLocalURI(url)){
			System.out.println("---------------------------------------------------------------> "+url);
			// Media-store URIs are resolved to a file path and shrunk to 100x100 before display.
			imageView.setImageBitmap(ProcessImageUtil.thumb(uriToPath(Uri.parse(url)), 100,100));
		}else{
			imageView.setImageUrl(url,handler);
		}
		return view;
	}
	
	
	
	/**
	 * The view is never attached to a window, so it is measured with UNSPECIFIED specs, laid out
	 * at its wanted size, and then drawn into its drawing cache. The returned bitmap is that
	 * cache.
	 */
	public Bitmap invertViewToBitmap(View v)  
    {  
        int w = View.MeasureSpec.makeMeasureSpec(0,  
                View.MeasureSpec.UNSPECIFIED);  
        int h = View.MeasureSpec.makeMeasureSpec(0,  
                View.MeasureSpec.UNSPECIFIED);  
        v.measure(w, h);  
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());  
        v.buildDrawingCache();  
        Bitmap bmp = v.getDrawingCache();  
        return bmp;  
    }  
	
	
	/**
	 * Same DATA-column lookup as in PhotoInfo, but it also stores the result in uploadImagePath.
	 */
	private String uriToPath(Uri mUri) {
		 String imagePath;
	     String[] proj = {MediaStore.Images.Media.DATA};
	     Cursor cursor = context.getContentResolver().query(mUri, proj, null, null, null);
	     int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	     cursor.moveToFirst();
	     imagePath = cursor.getString(column_index);
	 
	     cursor.close();		
	     uploadImagePath=imagePath;
	     Log.w("imagePath ===", imagePath);
	     return imagePath;
	}

	
	
}
