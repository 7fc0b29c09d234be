/*
 * Stores travel-log records through a ContentResolver on URI_RECORD and keeps them in a per-travel
 * order given by an integer row, with day markers followed by place entries and media. Inserts and
 * moves first open a gap by shifting later rows with updateRow, then write the record into the
 * freed row; relatePhoto and unrelatePhoto move media into or out of a place section the same way.
 * New rows get state 1, edits of other rows set state 2, and delete either removes a state-1 row
 * or marks it 3; the day and max-row lookups skip state 3. autoFixTravel and updateTravel then
 * re-derive each record's day and place and the travel's counts through TravelDAO. Most writers
 * also save the last written id in CommonPreferenceDAO.
 */
package com.melmezo.travel.service.dao;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.melmezo.travel.service.entity.BaseEntity;
import com.melmezo.travel.service.entity.RecordEntity;
import com.melmezo.travel.service.entity.TravelEntity;
import com.melmezo.travel.utils.StringUtils;

import java.util.ArrayList;

/**
 * URI_RECORD and getNewLocalId are not declared here and are reached through BaseDAO; every read
 * and write below goes through that one URI.
 */
public class RecordDAO extends BaseDAO{
	/**
	 * Used for every ContentResolver call and to build TravelDAO and CommonPreferenceDAO
	 * instances, so it must be set before any method runs.
	 */
	private Context context = null;
	
	final static private String TAG = "RecordDAO";
	/**
	 * Each string is both a column name in the table and a ContentValues key, and is spliced into
	 * selection text, so changing one changes the schema and every query built from it.
	 */
	private String id = "id";
	private String localId = "localId";
	private String travelId = "travelId";
	private String userId = "userId";
	private String placeId = "placeId";
	private String placeName = "placeName";
	private String day = "day";
	private String time = "time";
	private String info = "info";
	private String pic = "pic";
	private String voice = "voice";
	private String duration = "duration";
	private String video = "video";
	private String videoDuration = "videoDuration";
	private String name = "name";
	private String cTime = "cTime";
	private String width = "width";
	private String height = "height";
	private String lat = "lat";
	private String lng = "lng";
	private String type = "type";
	private String row = "row";
	private String layout = "layout";
	private String pos = "pos";
	private String evaluate = "evaluate";
	private String commentCount = "commentCount";
	private String recommendCount = "recommendCount";
	private String status = "status";
	private String zaned = "zaned";
	private String commented = "commented";
	private String state = "state";
	
	/**
	 * Static, so one value is shared by all RecordDAO instances; in this class it is only written
	 * by setPosition.
	 */
	private static int position = 0;
	private CommonPreferenceDAO preferenceDAO;
	
	public RecordDAO(Context context){
		this.context = context;
		preferenceDAO = new CommonPreferenceDAO(context);
	}

	@Override
	public String createTableString() {
		StringBuffer stringBuffer = new StringBuffer();
		
        stringBuffer.append("CREATE TABLE IF NOT EXISTS ");
        stringBuffer.append("TABLE_RECORD");
        stringBuffer.append("(");
        stringBuffer.append("_id integer primary key AUTOINCREMENT,");
        // id is the only UNIQUE column and insert looks rows up by it; row has no constraint, so
        // updateRow can leave two records on the same row between steps without a failure.
        stringBuffer.append(id).append(" text UNIQUE,");
        stringBuffer.append(localId).append(" text,");
        stringBuffer.append(travelId).append(" text,");
        stringBuffer.append(userId).append(" text,");
        stringBuffer.append(placeId).append(" text,");
        stringBuffer.append(placeName).append(" text,");
        stringBuffer.append(day).append(" text,");
        stringBuffer.append(time).append(" text,");
        stringBuffer.append(info).append(" text,");
        stringBuffer.append(pic).append(" text,");
        stringBuffer.append(voice).append(" text,");
        stringBuffer.append(duration).append(" integer,");        
        stringBuffer.append(video).append(" text,");
        stringBuffer.append(videoDuration).append(" integer,");
        stringBuffer.append(name).append(" text,");
        stringBuffer.append(cTime).append(" text,");
        stringBuffer.append(width).append(" integer,");
        stringBuffer.append(height).append(" integer,");
        stringBuffer.append(lat).append(" text,");
        stringBuffer.append(lng).append(" text,");
        stringBuffer.append(type).append(" text,"); 
        stringBuffer.append(row).append(" integer,");
        stringBuffer.append(layout).append(" integer,");
        stringBuffer.append(pos).append(" integer,");
        stringBuffer.append(evaluate).append(" integer,");
        stringBuffer.append(commentCount).append(" integer,");
        stringBuffer.append(recommendCount).append(" integer,");
        stringBuffer.append(status).append(" integer,");
        stringBuffer.append(zaned).append(" integer,");
        stringBuffer.append(commented).append(" integer,");
        stringBuffer.append(state).append(" integer");
        stringBuffer.append(");");
        // Index on travelId, the column that nearly every selection in this class filters on
        // first.
        stringBuffer.append("create index on ");
        stringBuffer.append("TABLE_RECORD");
        stringBuffer.append("(travelId);");

		return stringBuffer.toString();
	}

	@Override
	public String dropTable() {
		StringBuffer stringBuffer = new StringBuffer();
		
        stringBuffer.append("DROP TABLE IF EXISTS ");
        stringBuffer.append("TABLE_RECORD");

		return stringBuffer.toString();
	}

	@Override
	public  <T extends BaseEntity> void insert(T entity) {
		// The entity must be a RecordEntity; any other BaseEntity fails on this cast.
		RecordEntity recordEntity = (RecordEntity) entity;
		ContentResolver contentResolver = context.getContentResolver();
		ContentValues cv = new ContentValues();
		cv.put(id, recordEntity.getId());
		cv.put(localId, recordEntity.getLocalId());
		cv.put(travelId, recordEntity.getTravelId());
		cv.put(userId, recordEntity.getUserId());
		cv.put(placeId, recordEntity.getPlaceId());
		cv.put(placeName, recordEntity.getPlaceName());
		cv.put(day, recordEntity.getDay());
		cv.put(time, recordEntity.getTime());
		cv.put(info, recordEntity.getInfo());
		cv.put(pic, recordEntity.getPic());
		cv.put(voice, recordEntity.getVoice());
		cv.put(duration, recordEntity.getDuration());
		cv.put(video, recordEntity.getVideo());
		cv.put(videoDuration, recordEntity.getVideoDuration());
		cv.put(name, recordEntity.getName());
		cv.put(cTime, recordEntity.getcTime());
		cv.put(width, recordEntity.getWidth());
		cv.put(height, recordEntity.getHeight());
		cv.put(lat, recordEntity.getLat());
		cv.put(lng, recordEntity.getLng());
		cv.put(type, recordEntity.getType());
		cv.put(row, recordEntity.getRow());
		cv.put(layout, recordEntity.getLayout());
		cv.put(pos, recordEntity.getPos());
		cv.put(evaluate, recordEntity.getEvaluate());
		cv.put(commentCount, recordEntity.getCommentCount());
		cv.put(recommendCount, recordEntity.getRecommendCount());
		cv.put(status, recordEntity.getStatus());
		cv.put(zaned, recordEntity.getZaned());
		cv.put(commented, recordEntity.getCommented());
		cv.put(state, recordEntity.getState());
		
		// Works as an upsert keyed on id; when the id is null nothing is written at all.
		if(recordEntity.getId() != null){
			String selections = id + " = ?";
			String[] selectionArgs = { recordEntity.getId()};
			Cursor cursor  = contentResolver.query(URI_RECORD, null, selections, selectionArgs, null);
			// No row with this id yet, so a fresh row is inserted with all columns.
			if(cursor.getCount() == 0){
				contentResolver.insert(URI_RECORD, cv);
			}else{
				cursor.moveToFirst();
				int curState = cursor.getInt(cursor.getColumnIndex(state));
				// An existing row in state 1 or 2 is left as it is. Example: stored state 2 and
				// any incoming entity gives no write; stored state 0 is overwritten with every
				// column of the entity.
				if(!(curState == 1 || curState == 2)){
					contentResolver.update(URI_RECORD, cv, selections, selectionArgs);
				}
			}
			// Closed on both branches, after the state has been read.
			cursor.close();
		}
	}

	@Override
	public <T extends BaseEntity> void insert(
			ArrayList<T> baseEntities) {
		// Each element goes through the single insert, so the null-id and state 1 or 2 skip rules
		// apply per element.
		for (T entity : baseEntities) {
			insert(entity);
		}
	}
	
	@Override
	public void delete(String selections, String[] selectionArgs){
		ContentResolver contentResolver = context.getContentResolver();
		contentResolver.delete(URI_RECORD, selections, selectionArgs);
	}
	
	public void delete(RecordEntity record){
		// A state-1 row is removed outright; any other row is kept and marked state 3 by writing
		// the whole entity back by id.
		if(record.getState() == 1){
			delete(id + " = ?", new String[] { record.getId() });
		}else{
			record.setState(3);
			update(record, id + " = ?", new String[] { record.getId() });
		}
		
		// For record type 6, the travel's cover is replaced when it equals this record's pic.
		if(record.getRecordType() == 6)
		{
			TravelDAO travelDAO = new TravelDAO(context);
			TravelEntity travelEntity = travelDAO.getOne(null, "id = ?", new String[]{record.getTravelId()});
			if(travelEntity != null)
			{
				if(travelEntity.getCover().equals(record.getPic()))
				{
					String cover = "";
					// Picks a photo of the same travel not in state 3; the deleted record is
					// already gone or marked 3 at this point, so it cannot be chosen again. No
					// order is given, so it is whichever match the provider returns first.
					String selections = travelId + " = ? and " + type + " = 'photo' and " + state + " <> ?";
					String[] selectionArgs = {record.getTravelId(), "3"};
					RecordEntity recordEntity = getOne(null, selections, selectionArgs);
					if(recordEntity != null)
					{
						cover = recordEntity.getPic();
						travelEntity.setCover(cover);
					}
					else
					{
						// With no photo left, the cover becomes an empty string.
						cover = "";
						travelEntity.setCover(cover);
					}
					
					travelDAO.update(travelEntity, "id = ?", new String[]{record.getTravelId()});
				}
			}
		}
	}
	
	@Override
	public ArrayList<RecordEntity> query(String[] projection, String selections,
			String[] selectionArgs, String sortOrder) {
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = null;
		RecordEntity recordEntity = null;
		ArrayList<RecordEntity> recordEntities = new ArrayList<RecordEntity>();
		// The sortOrder argument is not forwarded; callers get ordering and limits by appending
		// ORDER BY and LIMIT text to selections.
		cursor = contentResolver.query(URI_RECORD, projection, selections, selectionArgs, null);
		if (cursor != null) {
			// A null or empty cursor yields an empty list, never null.
			if (cursor.getCount() < 1) {
				cursor.close();
			} else {
				int count = cursor.getCount();
				if (count > 0) {
					cursor.moveToFirst();
				}
				do {
					recordEntity = new RecordEntity();
					// Every column is read by name, so projection must be null or include all of
					// these columns.
					recordEntity.setId(cursor.getString(cursor.getColumnIndex(id)));	
					recordEntity.setLocalId(cursor.getString(cursor.getColumnIndex(localId)));
					recordEntity.setTravelId(cursor.getString(cursor.getColumnIndex(travelId)));
					recordEntity.setUserId(cursor.getString(cursor.getColumnIndex(userId)));
					recordEntity.setPlaceId(cursor.getString(cursor.getColumnIndex(placeId)));
					recordEntity.setPlaceName(cursor.getString(cursor.getColumnIndex(placeName)));
					recordEntity.setDay(cursor.getString(cursor.getColumnIndex(day)));
					recordEntity.setTime(cursor.getString(cursor.getColumnIndex(time)));
					recordEntity.setInfo(cursor.getString(cursor.getColumnIndex(info)));
					recordEntity.setPic(cursor.getString(cursor.getColumnIndex(pic)));
					recordEntity.setVoice(cursor.getString(cursor.getColumnIndex(voice)));
					recordEntity.setDuration(cursor.getInt(cursor.getColumnIndex(duration)));
					recordEntity.setVideo(cursor.getString(cursor.getColumnIndex(video)));
					recordEntity.setVideoDuration(cursor.getInt(cursor.getColumnIndex(videoDuration)));
					recordEntity.setName(cursor.getString(cursor.getColumnIndex(name)));
					recordEntity.setcTime(cursor.getString(cursor.getColumnIndex(cTime)));
					recordEntity.setWidth(cursor.getInt(cursor.getColumnIndex(width)));
					recordEntity.setHeight(cursor.getInt(cursor.getColumnIndex(height)));
					recordEntity.setLat(cursor.getString(cursor.getColumnIndex(lat)));
					recordEntity.setLng(cursor.getString(cursor.getColumnIndex(lng)));
					recordEntity.setType(cursor.getString(cursor.getColumnIndex(type)));
					recordEntity.setRow(cursor.getInt(cursor.getColumnIndex(row)));
					recordEntity.setLayout(cursor.getInt(cursor.getColumnIndex(layout)));
					recordEntity.setPos(cursor.getInt(cursor.getColumnIndex(pos)));
					recordEntity.setEvaluate(cursor.getInt(cursor.getColumnIndex(evaluate)));
					recordEntity.setCommentCount(cursor.getInt(cursor.getColumnIndex(commentCount)));
					recordEntity.setRecommendCount(cursor.getInt(cursor.getColumnIndex(recommendCount)));
					recordEntity.setStatus(cursor.getInt(cursor.getColumnIndex(status)));
					recordEntity.setZaned(cursor.getInt(cursor.getColumnIndex(zaned)));
					recordEntity.setCommented(cursor.getInt(cursor.getColumnIndex(commented)));
					recordEntity.setState(cursor.getInt(cursor.getColumnIndex(state)));
					recordEntities.add(recordEntity);
				} while (cursor.moveToNext());
				cursor.close();
			}
		}
		return recordEntities;
	}
	
	public void update(ContentValues values, String selections,
			String[] selectionArgs) {
		// Partial update: only the keys present in values are written to the matching rows.
		ContentResolver contentResolver = context.getContentResolver();
		contentResolver.update(URI_RECORD, values, selections,
				selectionArgs);
	}
	
	@Override
	public <T extends BaseEntity> void update(T entity, String selections,
			String[] selectionArgs) {
		// Writes every column, id included, to all rows matching the selection, not only to the
		// row of this entity.
		RecordEntity recordEntity = (RecordEntity) entity;
		ContentResolver contentResolver = context.getContentResolver();
		ContentValues cv = new ContentValues();
			cv.put(id, recordEntity.getId());
			cv.put(localId, recordEntity.getLocalId());
			cv.put(travelId, recordEntity.getTravelId());
			cv.put(userId, recordEntity.getUserId());
			cv.put(placeId, recordEntity.getPlaceId());
			cv.put(placeName, recordEntity.getPlaceName());
			cv.put(day, recordEntity.getDay());
			cv.put(time, recordEntity.getTime());
			cv.put(info, recordEntity.getInfo());
			cv.put(pic, recordEntity.getPic());
			cv.put(voice, recordEntity.getVoice());
			cv.put(duration, recordEntity.getDuration());
			cv.put(video, recordEntity.getVideo());
			cv.put(videoDuration, recordEntity.getVideoDuration());
			cv.put(name, recordEntity.getName());
			cv.put(cTime, recordEntity.getcTime());
			cv.put(width, recordEntity.getWidth());
			cv.put(height, recordEntity.getHeight());
			cv.put(lat, recordEntity.getLat());
			cv.put(lng, recordEntity.getLng());
			cv.put(type, recordEntity.getType());
			cv.put(row, recordEntity.getRow());
			cv.put(layout, recordEntity.getLayout());
			cv.put(pos, recordEntity.getPos());
			cv.put(evaluate, recordEntity.getEvaluate());
			cv.put(commentCount, recordEntity.getCommentCount());
			cv.put(recommendCount, recordEntity.getRecommendCount());
			cv.put(status, recordEntity.getStatus());
			cv.put(zaned, recordEntity.getZaned());
			cv.put(commented, recordEntity.getCommented());
			cv.put(state, recordEntity.getState());
			contentResolver.update(URI_RECORD, cv, selections,
					selectionArgs);
	}
	
	/**
	 * Sets the static position shared across instances.
	 */
	public void setPosition(int Position){position = Position;}

/**
 * 添加数据
 * @param record
 * @param position
 * @return
 */
@SuppressLint("NewApi")
	public boolean insertRecordById(RecordEntity record , int position) {
		// Inserts directly after a given row. Example: position 4 shifts rows 5 and up to 6 and
		// up, then the record takes row 5.
		int row = 0;
		String selections = "";
		String[] selectionArgs = {};

		String travel_id = record.getTravelId();
		
		// 将当前的位置以后的记录往后移一格
		selections = travelId + " = ? and " + this.row + " >= ?";
		selectionArgs = new String[] { travel_id, Integer.toString(position+1)};
		// The gap must be opened before the insert, or the new record would share row 5 with the
		// record already there.
		updateRow(selections, selectionArgs, 1);
		
		row = position+1;
		
		// 设置id
		String newId = getNewLocalId();
		// A fresh local id replaces any id the record had, and state 1 marks it as new; unlike
		// insertRecord, the travel cover is not touched.
		record.setId(newId);
		record.setRow(row);
		record.setState(1);
		Log.e(TAG , record.getDay() + " " + record.getType() +" " + record.getTime() + " " + record.getRow());
		// 插入新数据
		insert(record);
			
		// Saves the new id as the last inserted record id.
		CommonPreferenceDAO commonPreferenceDAO = new CommonPreferenceDAO(context);
		if(null != commonPreferenceDAO)
		{
			commonPreferenceDAO.setLastInsertRecordId(record.getId());
			commonPreferenceDAO = null;
		}
		
		return true;
	}

	
	/**
	 * 添加数据
	 * @param record
	 * @return
	 */
	@SuppressLint("NewApi")
	public boolean insertRecord(RecordEntity record) {
		// Places a new record by its day and time: in its own day after the latest earlier media,
		// or under a new day marker when its day has none.
		int row = 0;
		String selections = "";
		String[] selectionArgs = {};

		String travel_id = record.getTravelId();
		String day = record.getDay();
		
		RecordEntity recordEntity = null;
		// Finds the lowest-row day marker whose day is equal to or later than the record's day.
		// Day is a text column, so the comparison is a string comparison.
		selections = travelId + " = ? and " + this.type + "='day' and " + this.day + " >= ? and state <> ? order by " + this.row + " asc limit 1";
		selectionArgs = new String[] {travel_id, day, "3"};
		recordEntity = getOne(null , selections , selectionArgs);
		if(null != recordEntity)
		{
			int lastrow = recordEntity.getRow();
			// The record's day already has a marker, so the record goes inside that day.
			if(recordEntity.getDay().equals(day))
			{
				// Finds the highest-row photo, text, voice or video of that day whose time is
				// earlier than the record's; time is text, so this is also a string comparison.
				selections = travelId + " = ? and " + this.day + " = ? and " + this.type + " in('photo','text','voice','video') and " + time + " < ? and " + state + " <> ? order by " + this.row + " desc limit 1";
				selectionArgs = new String[] {travel_id, recordEntity.getDay()+"", record.getTime(), "3"};
				recordEntity = getOne(null , selections , selectionArgs);
				if(null != recordEntity)
				{
					// Example: the day marker at row 5 and the last earlier media at row 8 give
					// row 9; otherwise the record takes row 6, straight after the marker.
					row = recordEntity.getRow()+1;
				}
				else
				{
					row = lastrow + 1;
				}
				selections = travelId + " = ? and " + this.row + " >= ?";
				selectionArgs = new String[] { travel_id, Integer.toString(row)};
				// Rows from the target row upward move down one to free it.
				updateRow(selections, selectionArgs, 1);
			}
			else
			{
				// The found marker is for a later day. Example: a marker at row 5 shifts rows 5
				// and up by 2, the new day marker takes row 5 and the record takes row 6.
				selections = travelId + " = ? and " + this.row + " >= ?";
				selectionArgs = new String[] { travel_id, Integer.toString(lastrow)};
				updateRow(selections, selectionArgs, 2);
				insertDay(travel_id, record.getUserId(), day, lastrow);
				row = lastrow + 1;
			}
		}
		else
		{
			// No marker for this or any later day, so both go at the end. Example: max row 10
			// gives the marker row 11 and the record row 12; an empty travel gives rows 1 and 2.
			int lastrow = getMaxRow(travel_id);
			insertDay(travel_id, record.getUserId(), day, lastrow+1);
			row = lastrow + 2;
		}
		

		
		// 设置id
		String newId = getNewLocalId();
		record.setId(newId);
		record.setRow(row);
		record.setState(1);
		Log.e(TAG , record.getDay() + " " + record.getType() +" " + record.getTime() + " " + record.getRow());
		// 插入新数据
		insert(record);
		
		// The first photo becomes the travel's cover only while the cover is empty.
		if(record.getRecordType() == 6)
		{
			TravelDAO travelDAO = new TravelDAO(context);
			TravelEntity travelEntity = travelDAO.getOne(null, "id = ?", new String[]{travel_id});
			
			if(travelEntity != null)
			{
				if(travelEntity.getCover().isEmpty())
				{
					travelEntity.setCover(record.getPic());
					travelDAO.update(travelEntity, "id = ?", new String[]{travel_id});
				}
			}
		}
			
		// Saves the new id as the last inserted record id.
		CommonPreferenceDAO commonPreferenceDAO = new CommonPreferenceDAO(context);
		if(null != commonPreferenceDAO)
		{
			commonPreferenceDAO.setLastInsertRecordId(record.getId());
			commonPreferenceDAO = null;
		}
		
		return true;
	}	
		
	
	/**
	 * 更新数据
	 * @param record
	 * @return
	 */
	@SuppressLint("NewApi")
	public boolean updateRecord(RecordEntity record) {
		// Moves an existing record with the same placement rules as insertRecord, but keeps its id
		// and writes it with update instead of insert.
		int row = 0;
		String selections = "";
		String[] selectionArgs = {};

		String travel_id = record.getTravelId();
		String day = record.getDay();
		
		RecordEntity recordEntity = null;
		selections = travelId + " = ? and " + this.type + "='day' and " + this.day + " >= ? and state <> ? order by " + this.row + " asc limit 1";
		selectionArgs = new String[] {travel_id, day, "3"};
		recordEntity = getOne(null , selections , selectionArgs);
		if(null != recordEntity)
		{
			int lastrow = recordEntity.getRow();
			if(recordEntity.getDay().equals(day))
			{
				selections = travelId + " = ? and " + this.day + " = ? and " + this.type + " in('photo','text','voice','video') and " + time + " < ? and " + state + " <> ? order by " + this.row + " desc limit 1";
				selectionArgs = new String[] {travel_id, recordEntity.getDay()+"", record.getTime(), "3"};
				recordEntity = getOne(null , selections , selectionArgs);
				if(null != recordEntity)
				{
					row = recordEntity.getRow()+1;
				}
				else
				{
					row = lastrow + 1;
				}
				selections = travelId + " = ? and " + this.row + " >= ?";
				selectionArgs = new String[] { travel_id, Integer.toString(row)};
				updateRow(selections, selectionArgs, 1);
			}
			else
			{
				selections = travelId + " = ? and " + this.row + " >= ?";
				selectionArgs = new String[] { travel_id, Integer.toString(lastrow)};
				updateRow(selections, selectionArgs, 2);
				insertDay(travel_id, record.getUserId(), day, lastrow);
				row = lastrow + 1;
			}
		}
		else
		{
			int lastrow = getMaxRow(travel_id);
			insertDay(travel_id, record.getUserId(), day, lastrow+1);
			row = lastrow + 2;
		}

		// Only the row is set here; the record's earlier row number is not reused by the shift
		// above.
		record.setRow(row);

			Log.e(TAG , record.getDay() + " " + record.getType() +" " + record.getTime() + " " + record.getRow());
			// A state-1 record stays 1; any other becomes 2.
			if (record.getState() != 1) {
				record.setState(2);
			}
			update(record, id + " = ?", new String[] { record.getId() });

			// 更新游记信息
		updateTravel(record.getTravelId());

		CommonPreferenceDAO commonPreferenceDAO = new CommonPreferenceDAO(
				context);
		if (null != commonPreferenceDAO) {
			commonPreferenceDAO.setLastInsertRecordId(record.getId());
			commonPreferenceDAO = null;
		}

		return true;
	}
	
	
	/**
	 * 更新数据
	 * @param record
	 * @param position
	 * @return
	 */
	public boolean updateRecordByRow(RecordEntity record , int position) {
		// Moves an existing record directly after a given row, the update counterpart of
		// insertRecordById. Example: position 4 shifts rows 5 and up, and the record takes row 5.
		int row = 0;
		String selections = "";
		String[] selectionArgs = {};

		String travel_id = record.getTravelId();
		
		// 将当前的位置以后的记录往后移一格
		selections = travelId + " = ? and " + this.row + " >= ?";
		selectionArgs = new String[] { travel_id, Integer.toString(position+1)};
		updateRow(selections, selectionArgs, 1);
		
		row = position+1;
		
		record.setRow(row);
		// A state-1 record stays 1; any other becomes 2.
		if(record.getState() != 1)
			record.setState(2);
		Log.e(TAG , record.getDay() + " " + record.getType() +" " + record.getTime() + " " + record.getRow());
		update(record, id + " = ?", new String[] { record.getId() });
		
		// 更新游记信息
		updateTravel(record.getTravelId());

		CommonPreferenceDAO commonPreferenceDAO = new CommonPreferenceDAO(context);
		if(null != commonPreferenceDAO)
		{
			commonPreferenceDAO.setLastInsertRecordId(record.getId());
			commonPreferenceDAO = null;
		}
		
		return true;
	}	
		

	/**
	 * 添加数据
	 * @param record
	 * @return
	 */
	@SuppressLint("NewApi")
	public boolean insertRecordOld(RecordEntity record , boolean insertPointed) {
		// Same day handling as insertRecord, but inside an existing day the record goes before the
		// next boundary row rather than by time.
		int row = 0;
		String selections = "";
		String[] selectionArgs = {};

		String travel_id = record.getTravelId();
		String day = record.getDay();
		
		ArrayList<RecordEntity> recordEntities = null;
		selections = travelId + " = ? and " + this.type + "='day' and " + this.day + " >= ? and state <> ? order by " + this.row + " asc limit 1";
		selectionArgs = new String[] {travel_id, day, "3"};
		recordEntities = query(null , selections , selectionArgs , null);
		if(recordEntities.size() > 0)
		{
			int lastrow = recordEntities.get(0).getRow();
			if(recordEntities.get(0).getDay().equals(day))
			{
				// With insertPointed the boundary is only the next day marker, so the record ends
				// its day; otherwise the next day, place, restaurant, hotel or tip row also
				// counts, so it ends the first section after the marker.
				if(insertPointed)
					selections = travelId + " = ? and " + this.type + " = 'day' and " + this.row + " > ? and state <> ? order by " + this.row + " asc limit 1";
				else
					selections = travelId + " = ? and " + this.type + " in('day','place','restaurant','hotel','tip') and " + this.row + " > ? and state <> ? order by " + this.row + " asc limit 1";
				selectionArgs = new String[] {travel_id, String.valueOf(recordEntities.get(0).getRow()) , "3"};
				recordEntities = query(null , selections , selectionArgs , null);
				if(recordEntities.size() > 0)
				{
					selections = travelId + " = ? and " + this.row + " >= ?";
					selectionArgs = new String[] { travel_id, Integer.toString(recordEntities.get(0).getRow())};
					updateRow(selections, selectionArgs, 1);
					// The record takes the boundary's old row, and the boundary and everything
					// after it move down one. Example: boundary at row 9 moves to 10, record at 9.
					row = recordEntities.get(0).getRow(); 
				}
				else
				{
					// No boundary after the marker, so the record is appended after the current
					// maximum row.
					int maxrow = getMaxRow(travel_id);
					row = maxrow + 1;
				}
			}
			else
			{
				selections = travelId + " = ? and " + this.row + " >= ?";
				selectionArgs = new String[] { travel_id, Integer.toString(lastrow)};
				updateRow(selections, selectionArgs, 2);
				// The new marker and the record take rows lastrow and lastrow+1 freed by the shift
				// of 2.
				insertDay(travel_id, record.getUserId(), day, lastrow);
				row = lastrow + 1;
			}
		}
		else
		{
			int lastrow = getMaxRow(travel_id);
			insertDay(travel_id, record.getUserId(), day, lastrow+1);
			row = lastrow + 2;
		}
		
		// 设置id
		String newId = getNewLocalId();
		record.setId(newId);
		record.setRow(row);
		record.setState(1);
		Log.e(TAG , record.getDay() + " " + record.getType() +" " + record.getTime() + " " + record.getRow());
		// 插入新数据
		insert(record);
		
		if(record.getRecordType() == 6)
		{
			TravelDAO travelDAO = new TravelDAO(context);
			TravelEntity travelEntity = travelDAO.getOne(null, "id = ?", new String[]{travel_id});
			
			if(travelEntity != null)
			{
				if(travelEntity.getCover().isEmpty())
				{
					travelEntity.setCover(record.getPic());
					travelDAO.update(travelEntity, "id = ?", new String[]{travel_id});
				}
			}
		}
			
		CommonPreferenceDAO commonPreferenceDAO = new CommonPreferenceDAO(context);
		if(null != commonPreferenceDAO)
		{
			commonPreferenceDAO.setLastInsertRecordId(record.getId());
			commonPreferenceDAO = null;
		}
		
		return true;
	}

	/**
	 * 插入新日期
	 * @param travel_id
	 * @param user_id
	 * @param day
	 * @param row
	 * @return
	 */
	private boolean insertDay(String travel_id, String user_id, String day, int row)
	{
		// Builds a day marker with layout and pos 0 and state 1. It does not shift anything, so
		// callers must free the target row first.
		RecordEntity recordEntity = new RecordEntity();
		recordEntity.setTravelId(travel_id);
		recordEntity.setUserId(user_id);
		recordEntity.setType("day");
		recordEntity.setDay(day);
		recordEntity.setRow(row);
		recordEntity.setLayout(0);
		recordEntity.setPos(0);
		// time holds the value StringUtils.convertYYMMDDtoSeconds returns for the day, written as
		// text.
		recordEntity.setTime(String.valueOf(StringUtils.convertYYMMDDtoSeconds(day)));
		recordEntity.setState(1);
		
		// Goes through insert with a fresh local id, so the null-id skip there never applies.
		recordEntity.setId(getNewLocalId());
		insert(recordEntity);
		return true;
	}
	
	/**
	 * 获取最大row
	 * @param travel_id
	 * @return
	 */
	private int getMaxRow(String travel_id)
	{
		// Returns the highest row among records not in state 3, or 0 when the travel has none.
		String selections = travelId + " = ? and " + state + " <> ?  order by " + this.row + " desc limit 1";
		String[] selectionArgs = {travel_id, "3"};
		ArrayList<RecordEntity> recordEntities = query(null , selections , selectionArgs , null);
		int row = 0;
		if(recordEntities.size() > 0)
			row = recordEntities.get(0).getRow();
		return row;
	}
	
	/**
	 * 更新游记数据行
	 * @param selections
	 * @param selectionArgs
	 * @param step
	 */
	private boolean updateRow(String selections, String[] selectionArgs , int step){
		// Adds step to the row of each matching record; step may be negative, as relatePhotosOld
		// uses -1 to close a gap. Matching rows are read first and then written one by one.
		ContentResolver contentResolver = context.getContentResolver();
		ArrayList<RecordEntity> recordEntity = query(null , selections , selectionArgs , null);
		for (RecordEntity record : recordEntity) {
			ContentValues cv = new ContentValues();
			cv.put(this.row, record.getRow() + step);
			// Every shifted record not in state 1 or 3 becomes 2, so renumbering counts as an edit
			// and a deleted record stays deleted. Records are updated one by one by id.
			if(record.getState() != 1 && record.getState() != 3)
				cv.put(state, 2);
			contentResolver.update(URI_RECORD, cv, id + " = ?", new String[]{record.getId()});
		}
		recordEntity = null;
		return true;
	}
	
	@Override
	public RecordEntity getOne(String[] selectColumns, String selections,
			String[] selectionArgs) {
		// Returns the first element of the query, or null when nothing matches; ordering comes
		// only from text inside selections.
		ArrayList<RecordEntity> record = query(selectColumns,
				selections, selectionArgs, null);
		if (record.size() == 0) {
			return null;
		} else {
			return record.get(0);
		}
	}
	
	/****************************** 计划 ******************************/
	public boolean insertPlace(RecordEntity record) {
		// Places a place entry at the end of its day: just before the next day marker, or after
		// the maximum row when no later marker exists; new days get a marker first as in
		// insertRecord.
		int row = 0;
		String selections = "";
		String[] selectionArgs = {};

		String travel_id = record.getTravelId();
		String day = record.getDay();
		
		RecordEntity recordEntity = null;
		selections = travelId + " = ? and " + this.type + "='day' and " + this.day + " >= ? and state <> ? order by " + this.row + " asc limit 1";
		selectionArgs = new String[] {travel_id, day, "3"};
		recordEntity = getOne(null , selections , selectionArgs);
		if(null != recordEntity)
		{
			int lastrow = recordEntity.getRow();
			if(recordEntity.getDay().equals(day))
			{
				selections = travelId + " = ? and " + this.type + " = 'day' and " + this.row + " > ? and state <> ? order by " + this.row + " asc limit 1";
				selectionArgs = new String[] {travel_id, String.valueOf(recordEntity.getRow()), "3"};
				recordEntity = getOne(null , selections , selectionArgs);
				if(null != recordEntity)
				{
					selections = travelId + " = ? and " + this.row + " >= ?";
					selectionArgs = new String[] { travel_id, Integer.toString(recordEntity.getRow())};
					updateRow(selections, selectionArgs, 1);
					// Example: next marker at row 12 moves to 13 and the place takes row 12.
					row = recordEntity.getRow(); 
				}
				else
				{
					int maxrow = getMaxRow(travel_id);
					row = maxrow + 1;
				}
			}
			else
			{
				selections = travelId + " = ? and " + this.row + " >= ?";
				selectionArgs = new String[] { travel_id, Integer.toString(lastrow)};
				updateRow(selections, selectionArgs, 2);
				insertDay(travel_id, record.getUserId(), day, lastrow);
				row = lastrow + 1;
			}
		}
		else
		{
			int lastrow = getMaxRow(travel_id);
			insertDay(travel_id, record.getUserId(), day, lastrow+1);
			row = lastrow + 2;
		}
		
		// An existing id is kept; only a missing or empty one is replaced.
		if(TextUtils.isEmpty(record.getId())){
			record.setId(getNewLocalId());
		}
		
		record.setRow(row);
		record.setState(1);
		Log.e(TAG , record.getDay() + " " + record.getType() +" " + record.getTime() + " " + record.getRow());
			
		// 插入新数据
		insert(record);
		
		// Recounts the travel, which also re-derives day and place on the records after the new
		// place.
		updateTravel(travel_id);
	
		CommonPreferenceDAO commonPreferenceDAO = new CommonPreferenceDAO(context);
		if(null != commonPreferenceDAO)
		{
			commonPreferenceDAO.setLastInsertRecordId(record.getId());
			commonPreferenceDAO = null;
		}
		
		return true;
	}
	
	
	/****************************** 关联操作 ******************************/

	public void relatePhotos(ArrayList<RecordEntity> records , RecordEntity placeRecord){
		// Moves each record into the place's section one at a time, then autoFixTravel re-derives
		// day and place on all records.
		for(RecordEntity record : records){
			relatePhoto(record.getId() , placeRecord.getId());
		}
		autoFixTravel(placeRecord.getTravelId());
	}
	
	
	/**
	 * Moves records into the section that starts at placeRecord and ends at the next day or
	 * place-like row.
	 */
	public void relatePhotosOld(ArrayList<RecordEntity> records , RecordEntity placeRecord){
		// 获取游记Id
		String travelId = placeRecord.getTravelId();
	
		// 获取“地点”或日期后一条记录
		String selection = this.travelId + " = ? and " + type + " in ('day','place','restaurant','hotel','tip') and " + row + "> ? order by " + row + " asc limit 1";
		String[] selectionArgs = {travelId ,placeRecord.getRow()+""};
		RecordEntity recordEntity = getOne(null, selection, selectionArgs);

		int record_row = placeRecord.getRow();
		
		// 如果是最后一条，创建新Row值最大
		int next_row = 0;
		if(recordEntity == null){
			// When the place is the last section, the end is one past the maximum row.
			next_row = getMaxRow(travelId) + 1;
		}else{
			next_row = recordEntity.getRow();
		}
				
		for(RecordEntity record : records){
			int new_row = -1;
			// Records already strictly inside the section are left unchanged.
			if(!(record.getRow() > record_row && record.getRow() < next_row)){
				if(record.getRow() > next_row){
					// Record below the section. Example: place at 5, next boundary at 8, record at
					// 11: rows 8 to 10 move down one, the record takes 8, and next_row becomes 9
					// so the next moved record lands after it.
					updateRow("travelId = ? and row >= ? and row < ?", new String[]{travelId , next_row+"" , record.getRow()+""}, 1);
					new_row = next_row++;
				}else{
					// Record above the section. Example: record at 2, boundary at 8: rows 3 to 7
					// move up one, the record takes 7, and record_row drops by one since the place
					// moved up too.
					updateRow("travelId = ? and row < ? and row > ?", new String[]{travelId , next_row+"" , record.getRow()+""}, -1);
					new_row = next_row-1;
					record_row--;
				}

				record.setPlaceId(placeRecord.getPlaceId());
				record.setPlaceName(placeRecord.getPlaceName());
				record.setDay(placeRecord.getDay());
				record.setRow(new_row);
				if(record.getState() != 1)
					record.setState(2);
				update(record, id + " = ?", new String[] {record.getId()} );
			}
		}
	}
	
	/**
	 * 照片关联景点
	 * @param record_id
	 * @param place_id
	 */
	public void relatePhoto(String record_id , String place_id){
		// Both lookups are by id; either missing returns without any change.
		RecordEntity recordEntity = getOne(null , id + " = ?" , new String[] {record_id});
		RecordEntity placeEntity = getOne(null , id + " = ?" , new String[] {place_id});
		
		if(recordEntity == null || placeEntity == null) return;
		
		// 获取游记Id
		String travelId = placeEntity.getTravelId();
	
		int prevRow = placeEntity.getRow();
		// 获取“地点”或日期后一条记录
		String selection = this.travelId + " = ? and " + type + " in ('day','place','restaurant','hotel','tip') and " + row + "> ? order by " + row + " asc limit 1";
		String[] selectionArgs = {travelId ,placeEntity.getRow()+""};
		RecordEntity nextEntity = getOne(null, selection, selectionArgs);

		int nextRow = 0;
		if(nextEntity == null){
			// With no later boundary the section ends at the maximum row, so a record sitting on
			// that row itself counts as outside and is moved.
			nextRow = getMaxRow(travelId);
		}else{
			nextRow = nextEntity.getRow();
		}
		
		int recordRow = recordEntity.getRow();
		
		// Records strictly between the place and the next boundary are already in the section and
		// stay put.
		if(!(recordRow > prevRow && recordRow < nextRow)){
			// Finds the highest-row media of the same day and place name whose time is earlier
			// than the record's time.
			selection = this.travelId + " = ? and " + this.day + " = ? and " + placeName + " = ? and " + type + " in('photo','text','voice','video') and " + time + " < ? and " + state + " <> ? order by " + row + " desc limit 1";
			selectionArgs = new String[] {travelId, String.valueOf(placeEntity.getDay()), placeEntity.getPlaceName(), recordEntity.getTime(), "3"};
			nextEntity = getOne(null , selection , selectionArgs);
			if(null != nextEntity)
			{
				// Example: that media at row 7 gives row 8; with none, the record goes straight
				// after the place row.
				recordRow = nextEntity.getRow() + 1;
			}
			else
			{
				recordRow = placeEntity.getRow() + 1;
			}
			// Frees the target row. The record's own former row is not closed up here;
			// relatePhotos runs autoFixTravel afterwards.
			updateRow(this.travelId + " = ? and " + row + " >= ?", new String[]{travelId , recordRow+""}, 1);
			
			recordEntity.setDay(placeEntity.getDay());
			recordEntity.setPlaceId(placeEntity.getPlaceId());
			recordEntity.setPlaceName(placeEntity.getPlaceName());
			recordEntity.setRow(recordRow);
			if(recordEntity.getState() != 1)
				recordEntity.setState(2);
			update(recordEntity, id + " = ?", new String[] {recordEntity.getId()} );
		}
	}
	
	public boolean unrelatePhoto(String recordId)
	{
		boolean unrelate = false;
		// Returns true only when the record was moved out of a place section.
		RecordEntity recordEntity = getOne(null , id + " = ?" , new String[] {recordId});
		if(recordEntity != null)
		{
			String travelId = recordEntity.getTravelId();
			// Nearest place, restaurant, hotel or tip row above the record; these two lookups do
			// not filter out state 3.
			RecordEntity placeEntity = getOne(null, 
					this.travelId + " = ? and " + type + " in ('place','restaurant','hotel','tip') and " + row + " < ? order by " + row + " desc limit 1", 
					new String[]{travelId ,String.valueOf(recordEntity.getRow())});

			RecordEntity dayEntity = getOne(null, 
					this.travelId + " = ? and " + type + " == 'day' and " + row + " < ? order by " + row + " desc limit 1", 
					new String[]{travelId ,String.valueOf(recordEntity.getRow())});
			if(placeEntity != null && dayEntity != null)
			{
				int placeRow = placeEntity.getRow();
				int dayRow = dayEntity.getRow();
				// A place below the nearest day marker means the record sits inside that place
				// section of the day.
				if(placeRow >= dayRow)
				{
					unrelate = true;
					// Example: day at 3, place at 5, record at 8: rows 4 to 7 move to 5 to 8, and
					// the record takes row 4 right after the day marker, so no gap remains.
					updateRow(this.travelId + " = ? and " + row + " > ? and " + row + " < ? ", new String[]{travelId , String.valueOf(dayEntity.getRow()), String.valueOf(recordEntity.getRow())}, 1);
					
					// Place id "0" and an empty name are the same values autoFixTravel uses for
					// records not under any place.
					recordEntity.setPlaceId("0");
					recordEntity.setPlaceName("");
					recordEntity.setRow(dayEntity.getRow() + 1);
					if(recordEntity.getState() != 1)
						recordEntity.setState(2);
					update(recordEntity, id + " = ?", new String[] {recordEntity.getId()} );
				}
			}
		}
		
		return unrelate;
	}
	
	/**
	 * Does nothing when no travel has this id.
	 */
	public void updateTravel(String travel_id)
	{
		TravelDAO travelDAO = new TravelDAO(context);
	
		TravelEntity travelEntity = travelDAO.getOne(null, "id = ?", new String[]{travel_id});
		
		if(travelEntity != null)
		{
			// Must run before the query below so that the counts and days read the already
			// corrected and de-duplicated records.
			autoFixTravel(travel_id);
			String selections = travelId + " = ? and " + state + " <> ? order by " + row + " asc";
			String[] selectionArgs = {travel_id, "3"};			
			ArrayList<RecordEntity> recordEntities = query(null , selections , selectionArgs , null);
			int photoCount = 0;
			int textCount = 0;
			String firstDay="";
			String lastDay="";
			for(RecordEntity recordEntity : recordEntities)
			{
				// The first and last record-type-1 days in row order give the travel's day range.
				if(recordEntity.getRecordType() == 1)
				{
					if(firstDay.equals(""))
						firstDay = recordEntity.getDay();
					lastDay = recordEntity.getDay();
				}
				
				if(recordEntity.getRecordType() == 6)
				{
					photoCount++;
				}
				
					
				if(recordEntity.getRecordType() == 7)
				{
					textCount++;
				}
			}
			
			travelEntity.setPhotoCount(photoCount+"");
			travelEntity.setTextCount(textCount+"");
			
			if(!TextUtils.isEmpty(firstDay))
			{
				// Example: dayDiff of 2 gives day count 3; a negative difference is stored as 1.
				int betDays = StringUtils.dayDiff(firstDay , lastDay);
				if(betDays >= 0)
					travelEntity.setDayCount((betDays+1)+"");
				else
					travelEntity.setDayCount("1");
				// oTime is set from the first day through StringUtils.convertYYMMDDtoSeconds.
				travelEntity.setoTime(StringUtils.convertYYMMDDtoSeconds(firstDay) + "");
			}
			travelDAO.update(travelEntity, "id = ?", new String[]{travel_id});
		}

	}
	
	public void autoFixTravel(String travel_id)
	{
		// Walks the travel's records in row order and rewrites day, place id and place name from
		// the nearest markers above each record.
		String selections = travelId + " = ? and " + state + " <> ? order by " + row + " asc";
		String[] selectionArgs = {travel_id, "3"};			
		ArrayList<RecordEntity> recordEntities = query(null , selections , selectionArgs , null);
		
		String curDay = "";
		boolean emptyDay = true;
		RecordEntity emptyDayRecord = null;
		String curPlaceId = "0";
		String curPlaceName = "";
		for(RecordEntity recordEntity : recordEntities){
			if(recordEntity.getRecordType() == 1){
				// A record-type-1 row whose day is not later than the current one is deleted
				// through delete(RecordEntity), so day markers stay strictly increasing.
				if(recordEntity.getDay().compareTo(curDay) <= 0){
					delete(recordEntity);
					continue;
				}else{
					// The previous day marker is deleted when no other record followed it before
					// this one.
					if(emptyDay && emptyDayRecord != null)
						delete(emptyDayRecord);
					emptyDayRecord = recordEntity;
					curDay = recordEntity.getDay();
					emptyDay = true;
					curPlaceId = "0";
					curPlaceName = "";
					continue;
				}
			}else{
				// Any non-day record, place-like ones included, keeps the current day from
				// counting as empty.
				emptyDay = false;
			}
			
			// Record types 2 to 5 set the place that the following records inherit until the next
			// one or the next day.
			if(recordEntity.getRecordType() >= 2 && recordEntity.getRecordType() <= 5){
				curPlaceId = recordEntity.getPlaceId();
				curPlaceName = recordEntity.getPlaceName();
				continue;
			}
			
			// Only records whose day or place differ are written, and those not in state 1 become
			// state 2.
			if(recordEntity.getDay().equals(curDay) && recordEntity.getPlaceId().equals(curPlaceId) && recordEntity.getPlaceName().equals(curPlaceName)){
				continue;
			}else{
				recordEntity.setDay(curDay);
				recordEntity.setPlaceId(curPlaceId);
				recordEntity.setPlaceName(curPlaceName);
				if(recordEntity.getState() != 1)
					recordEntity.setState(2);
				update(recordEntity, id + " = ?", new String[] {recordEntity.getId()});
			}
		}
		
		// The last day marker is deleted too when nothing followed it.
		if(emptyDay && emptyDayRecord != null)
			delete(emptyDayRecord);
	}
}
