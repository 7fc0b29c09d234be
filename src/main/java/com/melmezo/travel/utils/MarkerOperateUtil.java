/*
 * Clusters map markers that lie close together on screen. Each later marker within the threshold
 * of an earlier one is folded into that earlier marker, and the photo counts of the folded tracks
 * are summed for each surviving marker.
 */
package com.melmezo.travel.utils;

import android.graphics.Point;

import com.amap.api.maps.Projection;
import com.amap.api.maps.model.MarkerOptions;
import com.melmezo.travel.service.entity.TrackEntity;

import java.util.ArrayList;
import java.util.HashMap;

public class MarkerOperateUtil {

	public static final int THRESHOLD = 100;
	// 计算像素距离
	private static int  getDistance(Point point1,Point point2){
		// Returns the squared pixel distance, so a THRESHOLD of 100 means closer than 10 pixels:
		// (0,0) and (6,7) give 85 and merge, while (6,8) gives exactly 100 and does not.
		return (point1.x-point2.x)*(point1.x-point2.x)+(point1.y-point2.y)*(point1.y-point2.y);
	}
	public static void    mergeAllMarkers(ArrayList<MarkerOptions> orginalMarker,
			HashMap<MarkerOptions, ArrayList<MarkerOptions>> mergeMap,
			HashMap<MarkerOptions, Integer> numMarker,Projection proj,ArrayList<TrackEntity> list){
		ArrayList<Point> pointList=new ArrayList<Point>();
		// Merged markers are removed from the caller's orginalMarker, and their tracks from list,
		// which keeps both lists index for index.
		for(int i=0;i<orginalMarker.size();i++){
			Point point=proj.toScreenLocation(orginalMarker.get(i).getPosition());
			pointList.add(point);
		}
		for(int i = 0;i<pointList.size();i++){
			ArrayList<MarkerOptions> temp=new ArrayList<MarkerOptions>();;
			for(int j = i+1;j<pointList.size();j++){
				int distance=getDistance(pointList.get(i), pointList.get(j));
				if(distance<THRESHOLD){
					pointList.remove(j);
					temp.add(orginalMarker.get(j));
					if(numMarker.get(orginalMarker.get(i))==null){
						numMarker.put(orginalMarker.get(i), 0);
					}
					numMarker.put(orginalMarker.get(i), numMarker.get(orginalMarker.get(i))+list.get(j).getPhotoList().size());
					mergeMap.put(orginalMarker.get(i), temp);
					orginalMarker.remove(j);
					list.remove(j);
					// j is stepped back because the removal shifts the next marker into slot j.
					j--;
				}					
			}
		}
	}
}
