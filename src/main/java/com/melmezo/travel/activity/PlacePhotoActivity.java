package com.melmezo.travel.activity;

import com.melmezo.travel.common.ApiConstant;

/**
 * The photos taken at the place given by the extra "placeId".
 */
public class PlacePhotoActivity extends UserPhotoActivity {

	@Override
	protected String getPhotoUrl(int page) {
		return String.format(ApiConstant.TRAVEL517_API_PLACEPHOTOS, getIntent().getStringExtra("placeId"), COUNT, page);
	}
}
