/*
 * Holds one record of a travel: its text, media references, place, position, layout numbers and
 * counters. String fields start as empty strings and ints at 0, except id, which starts null until
 * set. The record's kind is kept as the string type, and getRecordType and setRecordType map it to
 * and from an index in TYPES.
 */
package com.melmezo.travel.service.entity;

public class RecordEntity extends BaseEntity {
	private static final long serialVersionUID = 1L;

	/**
	 * Unlike the other String fields this one starts null, so code that reads it before setId must
	 * allow for null.
	 */
	private String id;
	private String localId = "";
	private String travelId = "";
	private String userId = "";
	private String placeId = "";
	private String placeName = "";
	private String day = "";
	private String time = "";
	private String info = "";
	private String pic = "";
	private String voice = "";
	private int duration;
	private String video = "";
	private int videoDuration;
	private String name = "";
	private String cTime = "";
	private int width;
	private int height;
	private String lat = "";
	private String lng = "";
	/**
	 * Compared with the TYPES entries by exact, case-sensitive equals. Any value not listed there
	 * gives record type 0, including the default empty string.
	 */
	private String type = "";
	private int row;
	private int layout;
	private int pos;
	private int evaluate;
	private int commentCount;
	private int recommendCount;
	private int status;
	private int zaned;
	private int commented;
	private int state;
	/**
	 * RecordParser.toRecord never sets this, nor localId or state, so on parsed records all three
	 * keep their defaults.
	 */
	private boolean checked = false;

	// Record types by number, as used by getRecordType/setRecordType: 1 day, 2 to 5 the place
	// headers, 6 and up the content records.
	private static final String[] TYPES = { "", "day", "place", "restaurant", "hotel", "tip", "photo", "text", "voice", "video" };

	/**
	 * Scans TYPES from index 1 and returns the first match, so the empty entry at index 0 is never
	 * matched. A null type also gives 0, since equals is called on the TYPES entry and not on
	 * type. Example: type "hotel" returns 4, while "Photo" returns 0 because the match is
	 * case-sensitive.
	 */
	public int getRecordType() {
		for (int i = 1; i < TYPES.length; i++) {
			if (TYPES[i].equals(type))
				return i;
		}
		// Reached for an empty, null, unknown or differently cased type.
		return 0;
	}

	/**
	 * Takes an index into TYPES, so only 0 to 9 are valid; any other value throws
	 * ArrayIndexOutOfBoundsException and leaves type unchanged. Example: setRecordType(7) sets
	 * type to "text" and getRecordType then gives 7. setRecordType(0) sets type to the empty
	 * string.
	 */
	public void setRecordType(int recordType) {
		this.type = TYPES[recordType];
	}

	public boolean getChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLocalId() {
		return localId;
	}

	public void setLocalId(String localId) {
		this.localId = localId;
	}

	public String getTravelId() {
		return travelId;
	}

	public void setTravelId(String travelId) {
		this.travelId = travelId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPlaceId() {
		return placeId;
	}

	public void setPlaceId(String placeId) {
		this.placeId = placeId;
	}

	public String getPlaceName() {
		return placeName;
	}

	public void setPlaceName(String placeName) {
		this.placeName = placeName;
	}

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getVoice() {
		return voice;
	}

	public void setVoice(String voice) {
		this.voice = voice;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getVideo() {
		return video;
	}

	public void setVideo(String video) {
		this.video = video;
	}

	public int getVideoDuration() {
		return videoDuration;
	}

	public void setVideoDuration(int videoDuration) {
		this.videoDuration = videoDuration;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getcTime() {
		return cTime;
	}

	public void setcTime(String cTime) {
		this.cTime = cTime;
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

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLng() {
		return lng;
	}

	public void setLng(String lng) {
		this.lng = lng;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getLayout() {
		return layout;
	}

	public void setLayout(int layout) {
		this.layout = layout;
	}

	public int getPos() {
		return pos;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}

	public int getEvaluate() {
		return evaluate;
	}

	public void setEvaluate(int evaluate) {
		this.evaluate = evaluate;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public int getRecommendCount() {
		return recommendCount;
	}

	public void setRecommendCount(int recommendCount) {
		this.recommendCount = recommendCount;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getZaned() {
		return zaned;
	}

	public void setZaned(int zaned) {
		this.zaned = zaned;
	}

	public int getCommented() {
		return commented;
	}

	public void setCommented(int commented) {
		this.commented = commented;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
