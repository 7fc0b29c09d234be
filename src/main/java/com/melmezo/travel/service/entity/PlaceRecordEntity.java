/*
 * Wraps a copy of a RecordEntity with two extra fields, a day-start flag and a photo count. Both
 * stay at false and 0 until a caller sets them.
 */
package com.melmezo.travel.service.entity;

/**
 * A place record of a travel, with the photo count of its block and whether it opens a new day.
 */
public class PlaceRecordEntity extends RecordEntity {
	private static final long serialVersionUID = 1L;

	/**
	 * Stays false after construction; only setNewDay changes it.
	 */
	private boolean newDay = false;
	private int photoNum = 0;

	/**
	 * Copies every field that RecordEntity declares, one setter per field. All copied values are
	 * Strings, ints or a boolean, so later changes to the source do not show in the copy. A field
	 * added to RecordEntity must also be copied here, or it keeps its default in the copy.
	 */
	public PlaceRecordEntity(RecordEntity record) {
		setId(record.getId());
		setLocalId(record.getLocalId());
		setTravelId(record.getTravelId());
		setUserId(record.getUserId());
		setPlaceId(record.getPlaceId());
		setPlaceName(record.getPlaceName());
		setDay(record.getDay());
		setTime(record.getTime());
		setInfo(record.getInfo());
		setPic(record.getPic());
		setVoice(record.getVoice());
		setDuration(record.getDuration());
		setVideo(record.getVideo());
		setVideoDuration(record.getVideoDuration());
		setName(record.getName());
		setcTime(record.getcTime());
		setWidth(record.getWidth());
		setHeight(record.getHeight());
		setLat(record.getLat());
		setLng(record.getLng());
		setType(record.getType());
		setRow(record.getRow());
		setLayout(record.getLayout());
		setPos(record.getPos());
		setEvaluate(record.getEvaluate());
		setCommentCount(record.getCommentCount());
		setRecommendCount(record.getRecommendCount());
		setStatus(record.getStatus());
		setZaned(record.getZaned());
		setCommented(record.getCommented());
		setState(record.getState());
		setChecked(record.getChecked());
	}

	public boolean isNewDay() {
		return newDay;
	}

	public void setNewDay(boolean newDay) {
		this.newDay = newDay;
	}

	public int getPhotoNum() {
		return photoNum;
	}

	public void setPhotoNum(int photoNum) {
		this.photoNum = photoNum;
	}
}
