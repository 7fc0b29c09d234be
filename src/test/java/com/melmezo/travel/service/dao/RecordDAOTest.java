/*
 * Exercises RecordDAO against the database behind TravelProvider. setUp registers the provider and
 * inserts one local travel for user 7; newRecord builds records for that travel, each timed one
 * hour after the start of its day. The tests add records, then call updateTravel, the relate
 * methods or delete. They check the travel's counts, cover and start time, the day-header rows,
 * row order and record states.
 */
package com.melmezo.travel.service.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melmezo.travel.service.entity.RecordEntity;
import com.melmezo.travel.service.entity.TravelEntity;
import com.melmezo.travel.utils.StringUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class RecordDAOTest {
	private Context context;
	private RecordDAO recordDAO;
	private TravelDAO travelDAO;
	private String travelId;

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(TravelProvider.class, BaseDAO.AUTHORITY);
		context = RuntimeEnvironment.getApplication();
		recordDAO = new RecordDAO(context);
		travelDAO = new TravelDAO(context);
		TravelEntity travel = new TravelEntity();
		// A local id from the DAO, as a travel created on the device would have.
		travel.setId(travelDAO.getNewLocalId());
		travel.setUserId("7");
		travel.setTitle("Spring");
		travel.setState(1);
		travelDAO.insert(travel);
		travelId = travel.getId();
	}

	private RecordEntity newRecord(int recordType, String day, String pic) {
		RecordEntity record = new RecordEntity();
		record.setRecordType(recordType);
		record.setTravelId(travelId);
		record.setUserId("7");
		record.setDay(day);
		// One hour after the start of the day keeps the time inside that day; the long sum is
		// formed before + "" turns it into a string.
		record.setTime(StringUtils.convertYYMMDDtoSeconds(day) + 3600 + "");
		record.setPic(pic);
		return record;
	}

	private TravelEntity travel() {
		// Re-reads the travel on each call, so assertions see what updateTravel or the record
		// methods last wrote.
		return travelDAO.getOne(null, "id = ?", new String[] { travelId });
	}

	@Test
	public void insertedRecordsAreCountedOnTheTravel() {
		RecordEntity first = newRecord(6, "2013-05-01", "/sd/a.jpg");
		recordDAO.insertRecord(first);
		// Record type 6 is used for photos and 7 for text, as the counts of 2 and 1 below show.
		recordDAO.insertRecord(newRecord(7, "2013-05-01", ""));
		RecordEntity last = newRecord(6, "2013-05-03", "/sd/b.jpg");
		recordDAO.insertRecord(last);
		// Recomputes the travel's summary fields from its records.
		recordDAO.updateTravel(travelId);

		TravelEntity travel = travel();
		assertEquals("2", travel.getPhotoCount());
		assertEquals("1", travel.getTextCount());
		// Three days span 05-01 to 05-03 inclusive, although no record falls on 05-02.
		assertEquals("3", travel.getDayCount());
		assertEquals("/sd/a.jpg", travel.getCover());
		// The start time is midnight of the earliest day, without the hour that newRecord adds.
		assertEquals(StringUtils.convertYYMMDDtoSeconds("2013-05-01") + "", travel.getoTime());
		assertTrue(first.getId().startsWith("local_"));
		// insertRecord stores the id of the last record it inserted in the preferences.
		assertEquals(last.getId(), new CommonPreferenceDAO(context).getLastInsertRecordId());
		// two day headers and three records, in day order
		ArrayList<RecordEntity> rows = recordDAO.query(null, "travelId = ? order by row asc",
				new String[] { travelId }, null);
		// Rows 0 to 2 are the 05-01 header and its two records; row 3 is the 05-03 header and row
		// 4 its record.
		assertEquals(5, rows.size());
		assertEquals("day", rows.get(0).getType());
		assertEquals("2013-05-03", rows.get(3).getDay());
		assertEquals("day", rows.get(3).getType());
	}

	@Test
	public void photosRelatedToAPlaceMoveUnderIt() {
		RecordEntity photo = newRecord(6, "2013-05-01", "/sd/a.jpg");
		recordDAO.insertRecord(photo);
		RecordEntity place = newRecord(2, "2013-05-01", "");
		place.setPlaceId("p1");
		place.setPlaceName("Museum");
		// insertPlace adds the place record, type 2, on the same day as the photo.
		recordDAO.insertPlace(place);

		ArrayList<RecordEntity> photos = new ArrayList<RecordEntity>();
		photos.add(photo);
		// Gives the listed photos the place's id and name and moves them to rows after the place.
		recordDAO.relatePhotos(photos, place);

		RecordEntity moved = recordDAO.getOne(null, "id = ?", new String[] { photo.getId() });
		assertEquals("p1", moved.getPlaceId());
		assertEquals("Museum", moved.getPlaceName());
		RecordEntity placeRow = recordDAO.getOne(null, "id = ?", new String[] { place.getId() });
		assertTrue(moved.getRow() > placeRow.getRow());
		// The moved photo still counts as 1 photo, and only one day is in use.
		assertEquals("1", travel().getPhotoCount());
		assertEquals("1", travel().getDayCount());

		// taken back out of the place before any sync, it is still a new record
		assertTrue(recordDAO.unrelatePhoto(photo.getId()));
		assertEquals(1, recordDAO.getOne(null, "id = ?", new String[] { photo.getId() }).getState());
	}

	@Test
	public void syncedRecordsRepairedAreEditedAndDeletedOnesStayDeleted() {
		recordDAO.insertRecord(newRecord(6, "2013-05-01", "/sd/a.jpg"));
		// synced records below the 2013-05-01 header: one with a day of its own, one deleted
		RecordEntity moved = newRecord(6, "2013-05-09", "/sd/b.jpg");
		// Stored with insert rather than insertRecord and given a server-style id, a row and state
		// 0, as a synced record would be.
		moved.setId("42");
		// Row 5 puts it under the 05-01 header although its own day is 05-09.
		moved.setRow(5);
		moved.setState(0);
		recordDAO.insert(moved);
		RecordEntity deleted = newRecord(6, "2013-05-01", "/sd/c.jpg");
		deleted.setId("43");
		deleted.setRow(9);
		deleted.setState(0);
		recordDAO.insert(deleted);
		// Deleting a synced record keeps its row with state 3 instead of removing it.
		recordDAO.delete(deleted);

		// updateTravel sets the record to the day of the header above it and marks it edited,
		// state 2.
		recordDAO.updateTravel(travelId);
		moved = recordDAO.getOne(null, "id = ?", new String[] { "42" });
		assertEquals("2013-05-01", moved.getDay());
		assertEquals(2, moved.getState());

		// Inserting another record on the same day must not bring back the deleted one: it stays
		// at state 3.
		recordDAO.insertRecordById(newRecord(7, "2013-05-01", ""), 7);
		assertEquals(3, recordDAO.getOne(null, "id = ?", new String[] { "43" }).getState());
	}

	@Test
	public void deletedRecordsLeaveTheCounts() {
		RecordEntity a = newRecord(6, "2013-05-01", "/sd/a.jpg");
		RecordEntity b = newRecord(6, "2013-05-01", "/sd/b.jpg");
		recordDAO.insertRecord(a);
		recordDAO.insertRecord(b);
		// a synced record, as the server gave it back
		RecordEntity synced = newRecord(6, "2013-05-01", "/sd/c.jpg");
		synced.setId("42");
		synced.setRow(9);
		synced.setState(0);
		recordDAO.insert(synced);

		// The local record is removed outright, while the synced one stays with state 3.
		recordDAO.delete(a);
		recordDAO.delete(synced);
		recordDAO.updateTravel(travelId);

		assertNull(recordDAO.getOne(null, "id = ?", new String[] { a.getId() }));
		assertEquals(3, recordDAO.getOne(null, "id = ?", new String[] { "42" }).getState());
		// Only b is counted: a is gone and the state-3 record is left out.
		assertEquals("1", travel().getPhotoCount());
		// the deleted cover is replaced by a remaining photo
		assertEquals("/sd/b.jpg", travel().getCover());
	}

	@Test
	public void newLocalIdsAreLocalAndDistinct() {
		// Ids asked of RecordDAO and TravelDAO one after the other must not collide.
		String first = recordDAO.getNewLocalId();
		String second = travelDAO.getNewLocalId();
		assertTrue(first.startsWith("local_"));
		assertTrue(second.startsWith("local_"));
		assertNotEquals(first, second);
	}
}
