/*
 * Wraps each travel API endpoint in one method that builds a request, sends it and hands the
 * answer body to a parser. Requests are made in one of three ways: GET on a URL filled in by
 * String.format, form POST of name-value pairs through post, or a prebuilt request (a multipart
 * entity or a BasePostRequest subclass). All of them go through execute(HttpUriRequest), which
 * reads the whole body, throws ServiceException on a non-200 status or an IOException, and returns
 * the bytes as a stream. The class has no fields, so one instance can serve any number of calls.
 */
package com.melmezo.travel.service;

import com.melmezo.travel.common.ApiConstant;
import com.melmezo.travel.service.entity.AppEntity;
import com.melmezo.travel.service.entity.CommentEntity;
import com.melmezo.travel.service.entity.LoginEntity;
import com.melmezo.travel.service.entity.MsgEntity;
import com.melmezo.travel.service.entity.NotifyEntity;
import com.melmezo.travel.service.entity.PlaceEntity;
import com.melmezo.travel.service.entity.RecordEntity;
import com.melmezo.travel.service.entity.TrackEntity;
import com.melmezo.travel.service.entity.TrackPhotoEntity;
import com.melmezo.travel.service.entity.TravelEntity;
import com.melmezo.travel.service.entity.UserEntity;
import com.melmezo.travel.service.entity.VersionEntity;
import com.melmezo.travel.service.entity.ZansUserEntity;
import com.melmezo.travel.service.exception.ServiceException;
import com.melmezo.travel.service.net.BaseHttpGetConnector;
import com.melmezo.travel.service.parser.AppParser;
import com.melmezo.travel.service.parser.CommentParser;
import com.melmezo.travel.service.parser.LoginParser;
import com.melmezo.travel.service.parser.MsgParser;
import com.melmezo.travel.service.parser.NotifyParser;
import com.melmezo.travel.service.parser.PlaceParser;
import com.melmezo.travel.service.parser.RecordParser;
import com.melmezo.travel.service.parser.ResultParser;
import com.melmezo.travel.service.parser.TrackParser;
import com.melmezo.travel.service.parser.TrackPhotoParser;
import com.melmezo.travel.service.parser.TravelParser;
import com.melmezo.travel.service.parser.UserParser;
import com.melmezo.travel.service.parser.VersionParser;
import com.melmezo.travel.service.parser.ZanParser;
import com.melmezo.travel.service.parser.ZansParser;
import com.melmezo.travel.service.request.AddRecordRequest;
import com.melmezo.travel.service.request.BasePostRequest;
import com.melmezo.travel.service.request.EditRecordRequest;
import com.melmezo.travel.service.request.FansRequest;
import com.melmezo.travel.service.request.FollowsRequest;
import com.melmezo.travel.service.request.MsgRequest;
import com.melmezo.travel.service.request.MyTravelRequest;
import com.melmezo.travel.service.request.NotifyRequest;
import com.melmezo.travel.service.request.TrackRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * The app's calls to the travel API. Each call blocks, so callers run it off the main thread.
 * An error answer (ret != 1) or a failed connection throws ServiceException.
 */
public class TravelService {

	public LoginEntity invokeLogin(String email, String password) throws ServiceException {
		// email and password are URL-encoded because they go straight into a GET query string; a
		// password holding & or + would otherwise split the query or turn into a space.
		String url = String.format(ApiConstant.TRAVEL517_API_LOGIN, encode(email), encode(password));
		return new LoginParser().executeToObject(get(url));
	}

	/** Registers an account; gives it logged in, like invokeLogin. */
	public LoginEntity invokeReg(String email, String password, String name) throws ServiceException {
		// The fields go as a UTF-8 form body, so post encodes them and no encode call is needed
		// here.
		return new LoginParser().executeToObject(post(ApiConstant.TRAVEL517_API_REG, "email", email, "password",
				password, "name", name));
	}

	public UserEntity invokeUserInfo(String sessionId, String uid) throws ServiceException {
		return new UserParser().executeToEntity(post(ApiConstant.TRAVEL517_API_USERINFO, "sessionId", sessionId,
				"uid", uid));
	}

	public String invokeSetFace(String sessionId, String facePath) throws ServiceException {
		// The face picture is sent as multipart: sessionId as a text part and the file under face.
		// StringBody can throw UnsupportedEncodingException, which becomes a ServiceException with
		// code -1, the same code execute uses for I/O failures.
		MultipartEntity entity = new MultipartEntity();
		try {
			entity.addPart("sessionId", new StringBody(sessionId));
		} catch (UnsupportedEncodingException e) {
			throw new ServiceException(-1, e.toString());
		}
		// The file is not checked here; a missing path shows up only when the entity is written
		// during execute, as an IOException mapped to code -1.
		entity.addPart("face", new FileBody(new File(facePath)));
		HttpPost httpPost = new HttpPost(ApiConstant.TRAVEL517_API_SETFACE);
		httpPost.setEntity(entity);
		// Only the face field of the parsed result is returned; the rest of the answer is dropped.
		return new ResultParser().executeToObject(execute(httpPost)).optString("face");
	}

	public String invokeDefaultBg() throws ServiceException {
		return new ResultParser().executeToObject(get(ApiConstant.TRAVEL517_API_DEFAULTBG)).optString("bg");
	}

	public VersionEntity invokeCheckUpdate() throws ServiceException {
		return new VersionParser().executeToObject(get(ApiConstant.TRAVEL517_API_CHECKUPDATE));
	}

	public ArrayList<AppEntity> invokeRecommendApp() throws ServiceException {
		return new AppParser().executeToObject(get(ApiConstant.TRAVEL517_API_RECOMMENDAPP));
	}

	/** Public travels, newest first. */
	public ArrayList<TravelEntity> invokeTravels(int count, int page) throws ServiceException {
		// The two overloads differ only in their URL template: this one fills in count and page,
		// and the next puts uid before them.
		return new TravelParser().executeToObject(get(String.format(ApiConstant.TRAVEL517_API_TRAVELS_RECOMMEND,
				count, page)));
	}

	/** The travels of user uid. */
	public ArrayList<TravelEntity> invokeTravels(String uid, int count, int page) throws ServiceException {
		return new TravelParser().executeToObject(get(String.format(ApiConstant.TRAVEL517_API_TRAVELS_OTHER, uid,
				count, page)));
	}

	/** The logged-in user's travels, of every authority. */
	public ArrayList<TravelEntity> invokeMyTravels(String sessionId, int count, int page) throws ServiceException {
		// Unlike the public lists, this goes through MyTravelRequest, a BasePostRequest, so it is
		// sent by execute(BasePostRequest).
		return new TravelParser().executeToObject(execute(new MyTravelRequest(sessionId, count, page)));
	}

	public TravelEntity invokeTravel(String travelId) throws ServiceException {
		// This returns a single travel, so it uses executeToEntity instead of the list-returning
		// executeToObject of the other travel calls.
		return new TravelParser().executeToEntity(get(String.format(ApiConstant.TRAVEL517_API_TRAVEL_DETAIL,
				travelId)));
	}

	/** Gives the new travel's id. */
	public String invokeAddTravel(String sessionId, String title, String from, String status) throws ServiceException {
		return new ResultParser().executeToObject(post(ApiConstant.TRAVEL517_API_ADD, "sessionId", sessionId,
				"title", title, "from", from, "status", status)).optString("travelId");
	}

	public void invokeEditTravel(String sessionId, String travelId, String title, String cover, String status)
			throws ServiceException {
		// The answer is parsed only so that an error answer throws; its content is discarded.
		// invokeDelTravel and invokeDelRecord work the same way.
		new ResultParser().executeToObject(post(ApiConstant.TRAVEL517_API_EDIT, "sessionId", sessionId, "travelId",
				travelId, "title", title, "cover", cover, "status", status));
	}

	public void invokeDelTravel(String sessionId, String travelId) throws ServiceException {
		new ResultParser().executeToObject(post(ApiConstant.TRAVEL517_API_DEL, "sessionId", sessionId, "travelId",
				travelId));
	}

	/** Travels with a record at place pid. */
	public ArrayList<TravelEntity> invokePlaceTravels(String pid, int count, int page) throws ServiceException {
		return new TravelParser().executeToObject(get(String.format(
				ApiConstant.TRAVEL517_API_PLACETRAVELS_DOMESTIC, pid, count, page)));
	}

	/** Travels abroad. */
	public ArrayList<TravelEntity> invokePlaceTravels(int count, int page) throws ServiceException {
		return new TravelParser().executeToObject(get(String.format(ApiConstant.TRAVEL517_API_PLACETRAVELS_ABROAD,
				count, page)));
	}

	/** type 0: places in China, 1: abroad. */
	public ArrayList<PlaceEntity> invokePlaces(int type) throws ServiceException {
		// type goes into the URL as a number; values other than 0 and 1 are passed on without a
		// check.
		return new PlaceParser().executeToObject(get(String.format(ApiConstant.TRAVEL517_API_PLACES, type)));
	}

	/** The number of photos taken at place pid. */
	public int invokePlacePhotoCount(String pid) throws ServiceException {
		// The two trailing format slots get 1 each, and only the count field of the answer is
		// read.
		return new ResultParser().executeToObject(get(String.format(ApiConstant.TRAVEL517_API_PLACEPHOTOS, pid, 1,
				1))).optInt("count");
	}

	/** The records of a travel, by row. */
	public ArrayList<RecordEntity> invokeRecords(String sessionId, String travelId, String page)
			throws ServiceException {
		// page is a String here, unlike the int paging of the list calls, and is posted as it is.
		return new RecordParser().executeToObject(post(ApiConstant.TRAVEL517_API_RECORDS, "sessionId", sessionId,
				"travelId", travelId, "page", page));
	}

	/** Uploads a record with its files; gives the record as the server stored it. */
	public RecordEntity invokeAddRecord(String sessionId, RecordEntity entity) throws ServiceException {
		// The request object builds the body from the entity and its files; the answer is parsed
		// as one record.
		return new RecordParser().executeToEntity(execute(new AddRecordRequest(sessionId, entity)));
	}

	public RecordEntity invokeEditRecord(String sessionId, RecordEntity entity) throws ServiceException {
		return new RecordParser().executeToEntity(execute(new EditRecordRequest(sessionId, entity)));
	}

	public void invokeDelRecord(String sessionId, String recordId) throws ServiceException {
		new ResultParser().executeToObject(post(ApiConstant.TRAVEL517_API_DELRECORDS, "sessionId", sessionId,
				"recordId", recordId));
	}

	/**
	 * Likes, or takes back the like of, a record (recordId "" for the travel itself). Gives 1 when
	 * liked, 2 when the like was removed.
	 */
	public int invokeZan(String sessionId, String travelId, String recordId) throws ServiceException {
		return new ZanParser().executeToObject(post(ApiConstant.TRAVEL517_API_ZAN, "sessionId", sessionId,
				"travelId", travelId, "recordId", recordId));
	}

	public ArrayList<ZansUserEntity> invokeZans(String sessionId, String travelId, String recordId)
			throws ServiceException {
		return new ZansParser().executeToObject(post(ApiConstant.TRAVEL517_API_ZANS, "sessionId", sessionId,
				"travelId", travelId, "recordId", recordId));
	}

	/**
	 * No sessionId is sent, so comments are fetched without identifying the user.
	 */
	public ArrayList<CommentEntity> invokeComments(String travelId, String recordId) throws ServiceException {
		return new CommentParser().executeToObject(post(ApiConstant.TRAVEL517_API_COMMENTS, "travelId", travelId,
				"recordId", recordId));
	}

	/** Gives true once the logged-in user follows uid. */
	public boolean invokeFollow(String sessionId, String uid) throws ServiceException {
		// The result is true or the call throws: the parsed answer only serves to raise
		// ServiceException on an error, so false is never returned.
		new ResultParser().executeToObject(post(ApiConstant.TRAVEL517_API_FOLLOW, "sessionId", sessionId, "uid", uid));
		return true;
	}

	/** Gives true once the logged-in user no longer follows uid. */
	public boolean invokeUnFollow(String sessionId, String uid) throws ServiceException {
		new ResultParser().executeToObject(post(ApiConstant.TRAVEL517_API_UNFOLLOW, "sessionId", sessionId, "uid",
				uid));
		return true;
	}

	/** Whom uid follows. */
	public ArrayList<UserEntity> invokeFollows(String sessionId, String uid, int count, int page)
			throws ServiceException {
		return new UserParser().executeToObject(execute(new FollowsRequest(sessionId, uid, count, page)));
	}

	/** Who follow uid. */
	public ArrayList<UserEntity> invokeFans(String sessionId, String uid, int count, int page) throws ServiceException {
		// invokeFollows and invokeFans use separate request classes but the same UserParser, so
		// both give UserEntity lists.
		return new UserParser().executeToObject(execute(new FansRequest(sessionId, uid, count, page)));
	}

	/** kw comes URL-encoded. */
	public ArrayList<UserEntity> invokeSearch(String kw) throws ServiceException {
		return new UserParser().executeToObject(get(String.format(ApiConstant.TRAVEL517_API_SEARCH, kw)));
	}

	/** The users bound to the given accounts (comma-separated uids) of site: sina, xn, qq or db. */
	public ArrayList<UserEntity> invokeSiteFriend(String sessionId, String site, String uids)
			throws ServiceException {
		return new UserParser().executeToObject(post(ApiConstant.TRAVEL517_API_SITEFRIEND, "sessionId", sessionId,
				"site", site, "uids", uids));
	}

	/** The logged-in user's notices, newest first. */
	public ArrayList<NotifyEntity> invokeNotify(String sessionId, int count, int page) throws ServiceException {
		return new NotifyParser().executeToObject(execute(new NotifyRequest(sessionId, count, page)));
	}

	/** The conversations of the logged-in user, newest first: each one's last message. */
	public ArrayList<MsgEntity> invokeMsgs(String sessionId, int count, int page) throws ServiceException {
		return new MsgParser().executeToObject(execute(new MsgRequest(sessionId, count, page)));
	}

	/** The footprints of user uid, each with its photos. */
	public ArrayList<TrackEntity> invokeTrack(String uid, int count, int page) throws ServiceException {
		// No sessionId is handed to TrackRequest, so footprints are fetched by uid alone.
		return new TrackParser().executeToObject(execute(new TrackRequest(uid, count, page)));
	}

	public TrackEntity invokeAddTrack(String sessionId, String address, String title, String lat, String lng,
			String bTime, String evaluate) throws ServiceException {
		// The coordinates and the time go as strings in the form body, with no parsing or checks
		// here.
		return new TrackParser().executeToEntity(post(ApiConstant.TRAVEL517_API_ADDTRACK, "sessionId", sessionId,
				"address", address, "title", title, "lat", lat, "lng", lng, "bTime", bTime, "evaluate", evaluate));
	}

	/** Uploads a footprint photo; trackId "" lets the server pick the footprint by place. */
	public TrackPhotoEntity invokeAddTrackPhoto(String sessionId, String trackId, String picPath, String lat,
			String lng, String bTime) throws ServiceException {
		// Each text part is a StringBody, whose constructor can throw
		// UnsupportedEncodingException. One catch covers all five, and the file part is added
		// after it because FileBody throws no such exception.
		MultipartEntity entity = new MultipartEntity();
		try {
			entity.addPart("sessionId", new StringBody(sessionId));
			entity.addPart("trackId", new StringBody(trackId));
			entity.addPart("lat", new StringBody(lat));
			entity.addPart("lng", new StringBody(lng));
			entity.addPart("bTime", new StringBody(bTime));
		} catch (UnsupportedEncodingException e) {
			throw new ServiceException(-1, e.toString());
		}
		entity.addPart("pic", new FileBody(new File(picPath)));
		HttpPost httpPost = new HttpPost(ApiConstant.TRAVEL517_API_ADDTRACKPHOTO);
		httpPost.setEntity(entity);
		return new TrackPhotoParser().executeToObject(execute(httpPost));
	}

	/**
	 * Falls back to the raw value only if UTF-8 is unsupported, which the Java platform rules out
	 * because every implementation must support it.
	 */
	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	private InputStream get(String url) throws ServiceException {
		return execute(new HttpGet(url));
	}

	/** A form post of the given name, value pairs (UTF-8). */
	private InputStream post(String url, String... params) throws ServiceException {
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		// Arguments are read as name, value pairs, and a trailing name with no value is dropped.
		// For ("a", "1", "b") the loop runs once with i = 0, then i = 2 stops it because 3 < 3 is
		// false, so only a=1 is sent.
		for (int i = 0; i + 1 < params.length; i += 2)
			paramList.add(new BasicNameValuePair(params[i], params[i + 1]));
		HttpPost httpPost = new HttpPost(url);
		// UTF-8 is set on the form entity so that non-ASCII titles and names are percent-encoded
		// as UTF-8 bytes.
		httpPost.setEntity(new UrlEncodedFormEntity(paramList, Charset.forName(HTTP.UTF_8)));
		return execute(httpPost);
	}

	private InputStream execute(BasePostRequest request) throws ServiceException {
		try {
			// executeToEntity here builds the HttpUriRequest; an encoding failure while building
			// it becomes a ServiceException with code -1.
			return execute(request.executeToEntity());
		} catch (UnsupportedEncodingException e) {
			throw new ServiceException(-1, e.getMessage());
		}
	}

	/** Sends the request on the shared client and gives the whole answer body. */
	private InputStream execute(HttpUriRequest request) throws ServiceException {
		try {
			// The client comes from BaseHttpGetConnector, as in ShareUils, so both use the same
			// HTTP setup.
			HttpResponse response = BaseHttpGetConnector.getHttpClient().execute(request);
			// The whole body is read before the status check, so the entity is consumed on the
			// error path too; the bytes are then served from memory.
			byte[] data = EntityUtils.toByteArray(response.getEntity());
			int status = response.getStatusLine().getStatusCode();
			// A non-200 status throws with the HTTP code as the error code, for example 404 with
			// its reason phrase, which keeps it apart from -1 for I/O failures.
			if (status != HttpStatus.SC_OK)
				throw new ServiceException(status, response.getStatusLine().getReasonPhrase());
			return new ByteArrayInputStream(data);
		} catch (IOException e) {
			// IOException includes the client's protocol errors, so any transport failure arrives
			// as code -1 with the exception text.
			throw new ServiceException(-1, e.toString());
		}
	}
}
