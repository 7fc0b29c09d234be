// Replacement for the app's travel API server: the /Mobile/* calls, kept in memory (spec: /work/notes/api.md).
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import snsstub.SignInService;

/**
 * Each public call is a method named as its path, taking the request and answering {"ret":1, ...}. A failure is
 * thrown as {@link Fail} and answered {"ret":ret,"msg":msg}.
 */
class Api {
	static final String FILE_HOST = "http://www.travel.example";
	static final String APK_PATH = "/public/app/Travel517.apk";
	static final String[] RECORD_FIELDS = { "type", "row", "layout", "pos", "time", "day", "info", "lat", "lng",
			"placeId", "placeName", "duration", "videoDuration", "name", "width", "height", "evaluate" };
	static final Set<String> NUMBERS = new HashSet<String>(java.util.Arrays.asList("row", "layout", "pos",
			"duration", "videoDuration", "width", "height", "evaluate"));

	static class Req {
		final Map<String, String> params = new HashMap<String, String>();
		final Map<String, Upload> files = new HashMap<String, Upload>();

		String get(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}

		boolean has(String name) {
			return params.containsKey(name);
		}

		int getInt(String name, int def) {
			try {
				return Integer.parseInt(get(name).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
	}

	static class Upload {
		String filename;
		byte[] data;
	}

	static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int ret;

		Fail(int ret, String msg) {
			super(msg);
			this.ret = ret;
		}
	}

	static class User {
		String id, name = "", email = "", password = "", phone = "", face = "", bg = "";
		String sinaUserId = "", qqUserId = "", xnUserId = "", dbUserId = "";
	}

	static class Travel {
		String id, userId, title = "", cover = "", from = "", status = "", track = "";
		long cTime, oTime, dTime;
		int readCount;
	}

	static class Record {
		String id, travelId, userId, pic = "", voice = "", video = "";
		final Map<String, String> fields = new HashMap<String, String>();
		long cTime;
	}

	static class Comment {
		String id, travelId, recordId, userId, content, replyId;
		long cTime;
	}

	static class Zan {
		String travelId, recordId, userId;
		long cTime;
	}

	static class Notify {
		String id, toUserId, userId, action, title, info, pic, travelId, recordId, commentId, status = "0";
		long cTime;
	}

	static class Msg {
		String id, fromUserId, toUserId, content, voice;
		int duration;
		boolean read;
		long cTime;
	}

	static class Track {
		String id, userId, title = "", address = "", evaluate = "", lat = "", lng = "", bTime = "";
	}

	static class TrackPhoto {
		String id, trackId, pic, lat, lng, bTime;
	}

	private int nextId = 1;
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<String, Travel> travels = new LinkedHashMap<String, Travel>();
	private final Map<String, Record> records = new LinkedHashMap<String, Record>();
	private final List<Comment> comments = new ArrayList<Comment>();
	private final List<Zan> zans = new ArrayList<Zan>();
	private final List<String[]> follows = new ArrayList<String[]>();
	private final List<Notify> notifies = new ArrayList<Notify>();
	private final List<Msg> msgs = new ArrayList<Msg>();
	private final Map<String, Track> tracks = new LinkedHashMap<String, Track>();
	private final Map<String, TrackPhoto> trackPhotos = new LinkedHashMap<String, TrackPhoto>();
	private final JSONArray places;
	private final JSONArray apps;
	private final JSONObject version;
	private final String defaultBg;

	Api() {
		try {
			JSONObject data = new JSONObject(readData());
			places = data.getJSONArray("places");
			apps = data.getJSONArray("apps");
			version = data.getJSONObject("version");
			for (int i = 0; i < places.length(); i++) {
				JSONObject place = places.getJSONObject(i);
				place.put("cover", image("/Public/place/" + place.getString("id") + ".jpg", 640, 400,
						place.getString("color")));
				place.remove("color");
			}
			for (int i = 0; i < apps.length(); i++) {
				JSONObject app = apps.getJSONObject(i);
				app.put("icon", FILE_HOST + image("/Public/app/" + app.getString("id") + ".jpg", 96, 96,
						app.getString("color")));
				app.remove("color");
			}
			defaultBg = FILE_HOST + image("/Public/bg/default.jpg", 720, 400, data.getString("bgColor"));
			files.put(APK_PATH, apk(version.getString("version")));
		} catch (JSONException e) {
			throw new IllegalStateException("bad data.json", e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** data.json beside this class: as a resource, else from the source folder or -Dstubserver.data. */
	private static String readData() throws IOException {
		InputStream in = Api.class.getResourceAsStream("data.json");
		if (in == null) {
			String path = System.getProperty("stubserver.data", "stubs/server/stubserver/data.json");
			in = new FileInputStream(new File(path));
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), "UTF-8");
		} finally {
			in.close();
		}
	}

	synchronized JSONObject call(String name, Req r) {
		Method method;
		try {
			method = Api.class.getDeclaredMethod(name, Req.class);
		} catch (NoSuchMethodException e) {
			return null;
		}
		if (method.getReturnType() != JSONObject.class) {
			return null;
		}
		try {
			return (JSONObject) method.invoke(this, r);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof Fail) {
				return obj("ret", ((Fail) cause).ret, "msg", cause.getMessage());
			}
			cause.printStackTrace();
			return obj("ret", 0, "msg", String.valueOf(cause));
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	synchronized byte[] file(String path) {
		return files.get(path);
	}

	/** The image at url scaled: t "c" crops to exactly w x h, otherwise it fits inside w x h, never enlarged. */
	synchronized byte[] thumb(String url, int w, int h, String t) throws IOException {
		byte[] data = files.get(url.startsWith("./") ? url.substring(1) : url);
		if (data == null) {
			return null;
		}
		BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
		if (src == null || w <= 0 || h <= 0) {
			return data;
		}
		int sw = src.getWidth(), sh = src.getHeight();
		int dw, dh, cx = 0, cy = 0, cw = sw, ch = sh;
		if ("c".equals(t)) {
			dw = w;
			dh = h;
			if ((long) sw * h > (long) sh * w) {
				cw = Math.max(1, sh * w / h);
				cx = (sw - cw) / 2;
			} else {
				ch = Math.max(1, sw * h / w);
				cy = (sh - ch) / 2;
			}
		} else {
			double scale = Math.min(1.0, Math.min((double) w / sw, (double) h / sh));
			dw = Math.max(1, (int) Math.round(sw * scale));
			dh = Math.max(1, (int) Math.round(sh * scale));
		}
		BufferedImage out = new BufferedImage(dw, dh, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, dw, dh, cx, cy, cx + cw, cy + ch, Color.WHITE, null);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(out, "jpg", bytes);
		return bytes.toByteArray();
	}

	// ---------- account ----------

	JSONObject reg(Req r) {
		String email = r.get("email").trim();
		if (email.length() == 0 || r.get("password").length() == 0) {
			throw new Fail(0, "email and password needed");
		}
		if (userByEmail(email) != null) {
			throw new Fail(0, "email exists");
		}
		User u = new User();
		u.id = newId();
		u.email = email;
		u.password = r.get("password");
		u.name = r.get("name").length() > 0 ? r.get("name") : email.split("@")[0];
		u.phone = r.get("phone");
		users.put(u.id, u);
		return login(u);
	}

	JSONObject checkemail(Req r) {
		if (userByEmail(r.get("email").trim()) != null) {
			throw new Fail(0, "email exists");
		}
		return ok();
	}

	JSONObject login(Req r) {
		User u = userByEmail(r.get("email").trim());
		if (u == null || !u.password.equals(r.get("password"))) {
			throw new Fail(0, "wrong email or password");
		}
		return login(u);
	}

	JSONObject logout(Req r) {
		sessions.remove(r.get("sessionId"));
		return ok();
	}

	JSONObject connect(Req r) {
		for (User u : users.values()) {
			String bound = snsId(u, r.get("site"));
			if (bound.length() > 0 && bound.equals(r.get("uid"))) {
				return login(u);
			}
		}
		// An account bound to nobody: a new user, named as on its service.
		String site = r.get("site");
		SignInService.Account account = SignInService.byUid("xn".equals(site) ? SignInService.RENREN
				: "db".equals(site) ? SignInService.DOUBAN : site, r.get("uid"));
		if (account == null) {
			throw new Fail(0, "unknown account");
		}
		User u = new User();
		u.id = newId();
		u.name = account.name;
		bind(u, site, account.uid);
		users.put(u.id, u);
		return login(u);
	}

	JSONObject setBind(Req r) {
		User me = me(r);
		bind(me, r.get("site"), r.get("uid"));
		return ok("user", userJson(me, me));
	}

	private static void bind(User u, String site, String uid) {
		if ("sina".equals(site)) {
			u.sinaUserId = uid;
		} else if ("xn".equals(site)) {
			u.xnUserId = uid;
		} else if ("qq".equals(site)) {
			u.qqUserId = uid;
		} else if ("db".equals(site)) {
			u.dbUserId = uid;
		} else {
			throw new Fail(0, "unknown site");
		}
	}

	JSONObject userinfo(Req r) {
		User viewer = viewer(r);
		String uid = r.get("uid").length() > 0 ? r.get("uid") : (viewer == null ? "" : viewer.id);
		return ok("user", userJson(user(uid), viewer));
	}

	JSONObject setuserinfo(Req r) {
		User me = me(r);
		if (r.has("email") && !r.get("email").equals(me.email)) {
			if (userByEmail(r.get("email")) != null) {
				throw new Fail(0, "email exists");
			}
			me.email = r.get("email");
		}
		if (r.has("name")) {
			me.name = r.get("name");
		}
		if (r.has("password") && r.get("password").length() > 0) {
			me.password = r.get("password");
		}
		if (r.has("phone")) {
			me.phone = r.get("phone");
		}
		return ok("user", userJson(me, me));
	}

	JSONObject setface(Req r) {
		User me = me(r);
		me.face = FILE_HOST + store(upload(r, "face"), "face", "jpg");
		return ok("face", me.face, "user", userJson(me, me));
	}

	JSONObject setbg(Req r) {
		User me = me(r);
		me.bg = FILE_HOST + store(upload(r, "bg"), "bg", "jpg");
		return ok("bg", me.bg);
	}

	JSONObject defaultbg(Req r) {
		User viewer = viewer(r);
		return ok("bg", viewer != null && viewer.bg.length() > 0 ? viewer.bg : defaultBg);
	}

	// ---------- travels ----------

	JSONObject add(Req r) {
		User me = me(r);
		Travel t = new Travel();
		t.id = newId();
		t.userId = me.id;
		t.title = r.get("title");
		t.from = r.get("from");
		t.cTime = t.oTime = now();
		setStatus(t, r.get("status"));
		travels.put(t.id, t);
		return ok("travelId", t.id, "travel", travelJson(t));
	}

	JSONObject edit(Req r) {
		Travel t = ownTravel(me(r), r.get("travelId"));
		if (r.has("title")) {
			t.title = r.get("title");
		}
		if (r.has("cover")) {
			t.cover = r.get("cover");
		}
		if (r.has("status")) {
			setStatus(t, r.get("status"));
		}
		t.oTime = now();
		return ok("travel", travelJson(t));
	}

	JSONObject del(Req r) {
		Travel t = ownTravel(me(r), r.get("travelId"));
		travels.remove(t.id);
		for (Record rec : recordsOf(t.id)) {
			records.remove(rec.id);
		}
		for (Comment c : new ArrayList<Comment>(comments)) {
			if (c.travelId.equals(t.id)) {
				comments.remove(c);
			}
		}
		for (Zan z : new ArrayList<Zan>(zans)) {
			if (z.travelId.equals(t.id)) {
				zans.remove(z);
			}
		}
		return ok();
	}

	JSONObject publish(Req r) {
		User me = me(r);
		Travel t = ownTravel(me, r.get("travelId"));
		setStatus(t, "2");
		t.oTime = now();
		for (String[] f : follows) {
			if (f[1].equals(me.id)) {
				notify(f[0], me, "publishTravel", t, null, null);
			}
		}
		return ok("travel", travelJson(t));
	}

	JSONObject travel(Req r) {
		Travel t = travel(r.get("travelId"));
		t.readCount++;
		return ok("travel", travelJson(t));
	}

	JSONObject travels(Req r) {
		User viewer = viewer(r);
		List<Travel> list = new ArrayList<Travel>();
		for (Travel t : travels.values()) {
			if (r.get("uid").length() == 0 ? isPublic(t) : t.userId.equals(r.get("uid")) && visible(t, viewer)) {
				list.add(t);
			}
		}
		return ok("travels", travelsJson(list, r));
	}

	JSONObject my(Req r) {
		User me = me(r);
		List<Travel> list = new ArrayList<Travel>();
		for (Travel t : travels.values()) {
			if (t.userId.equals(me.id)) {
				list.add(t);
			}
		}
		return ok("travels", travelsJson(list, r));
	}

	JSONObject updateTrack(Req r) {
		Travel t = ownTravel(me(r), r.get("travelId"));
		Upload up = r.files.get("track");
		if (up == null) {
			up = new Upload();
			up.filename = "track.txt";
			up.data = utf8(r.get("track"));
		}
		t.track = store(up, "track", "txt");
		t.oTime = now();
		return ok("track", t.track, "travel", travelJson(t));
	}

	JSONObject places(Req r) throws JSONException {
		JSONArray list = new JSONArray();
		for (int i = 0; i < places.length(); i++) {
			JSONObject place = places.getJSONObject(i);
			if (!r.has("type") || place.getString("type").equals(r.get("type"))) {
				list.put(placeJson(place));
			}
		}
		return ok("places", list);
	}

	JSONObject placetravels(Req r) throws JSONException {
		Set<String> placeIds = new HashSet<String>();
		if (r.get("pid").length() > 0) {
			placeIds.add(r.get("pid"));
		} else {
			for (int i = 0; i < places.length(); i++) {
				if ("1".equals(places.getJSONObject(i).getString("type"))) {
					placeIds.add(places.getJSONObject(i).getString("id"));
				}
			}
		}
		List<Travel> list = new ArrayList<Travel>();
		for (Travel t : travels.values()) {
			if (isPublic(t)) {
				for (Record rec : recordsOf(t.id)) {
					if (placeIds.contains(rec.fields.get("placeId"))) {
						list.add(t);
						break;
					}
				}
			}
		}
		return ok("travels", travelsJson(list, r));
	}

	JSONObject placephotos(Req r) {
		List<Record> list = new ArrayList<Record>();
		for (Record rec : records.values()) {
			if (rec.pic.length() > 0 && r.get("pid").equals(rec.fields.get("placeId"))
					&& isPublic(travels.get(rec.travelId))) {
				list.add(rec);
			}
		}
		return photos(list, r);
	}

	JSONObject wallphotos(Req r) {
		User viewer = viewer(r);
		List<Record> list = new ArrayList<Record>();
		for (Record rec : records.values()) {
			if (rec.pic.length() > 0 && rec.userId.equals(r.get("uid"))
					&& visible(travels.get(rec.travelId), viewer)) {
				list.add(rec);
			}
		}
		return photos(list, r);
	}

	JSONObject photo(Req r) {
		return ok("photo", photoJson(record(r.get("photoId")), viewer(r)));
	}

	// ---------- records ----------

	JSONObject addRecord(Req r) {
		User me = me(r);
		Travel t = ownTravel(me, r.get("travelId"));
		Record rec = new Record();
		rec.id = newId();
		rec.travelId = t.id;
		rec.userId = me.id;
		rec.cTime = now();
		setRecord(rec, r);
		records.put(rec.id, rec);
		t.oTime = now();
		return ok("record", recordJson(rec, me));
	}

	JSONObject editRecord(Req r) {
		User me = me(r);
		Record rec = ownRecord(me, r.get("recordId"));
		setRecord(rec, r);
		travels.get(rec.travelId).oTime = now();
		return ok("record", recordJson(rec, me));
	}

	JSONObject updateSound(Req r) {
		User me = me(r);
		Record rec = ownRecord(me, r.get("recordId"));
		rec.voice = store(upload(r, "voice"), "voice", "amr");
		rec.fields.put("duration", r.get("duration"));
		return ok("record", recordJson(rec, me));
	}

	JSONObject delRecord(Req r) {
		Record rec = ownRecord(me(r), r.get("recordId"));
		records.remove(rec.id);
		for (Comment c : new ArrayList<Comment>(comments)) {
			if (c.recordId.equals(rec.id)) {
				comments.remove(c);
			}
		}
		for (Zan z : new ArrayList<Zan>(zans)) {
			if (z.recordId.equals(rec.id)) {
				zans.remove(z);
			}
		}
		return ok();
	}

	JSONObject records(Req r) {
		User viewer = viewer(r);
		Travel t = travel(r.get("travelId"));
		List<Record> list = recordsOf(t.id);
		Collections.sort(list, new Comparator<Record>() {
			@Override
			public int compare(Record a, Record b) {
				int c = toInt(a.fields.get("row")) - toInt(b.fields.get("row"));
				return c != 0 ? c : toInt(a.fields.get("pos")) - toInt(b.fields.get("pos"));
			}
		});
		JSONArray array = new JSONArray();
		for (Record rec : page(list, r)) {
			array.put(recordJson(rec, viewer));
		}
		return ok("records", array);
	}

	// ---------- likes and comments ----------

	JSONObject zan(Req r) {
		String recordId = r.get("recordId");
		Record rec = recordId.length() > 0 ? record(recordId) : null;
		return toggleZan(me(r), travel(rec != null ? rec.travelId : r.get("travelId")), rec);
	}

	JSONObject photozan(Req r) {
		Record rec = record(r.get("photoId"));
		return toggleZan(me(r), travel(rec.travelId), rec);
	}

	JSONObject zans(Req r) {
		String recordId = r.get("recordId");
		String travelId = recordId.length() > 0 ? record(recordId).travelId : r.get("travelId");
		JSONArray array = new JSONArray();
		for (Zan z : zans) {
			if (z.travelId.equals(travelId) && z.recordId.equals(recordId)) {
				User u = users.get(z.userId);
				array.put(obj("userId", u.id, "userName", u.name, "userFace", u.face, "cTime", z.cTime + "",
						"travelId", z.travelId, "recordId", z.recordId));
			}
		}
		return ok("zans", array);
	}

	JSONObject comment(Req r) {
		String recordId = r.get("recordId");
		Record rec = recordId.length() > 0 ? record(recordId) : null;
		return addComment(me(r), travel(rec != null ? rec.travelId : r.get("travelId")), rec, r);
	}

	JSONObject photocomment(Req r) {
		Record rec = record(r.get("photoId"));
		return addComment(me(r), travel(rec.travelId), rec, r);
	}

	JSONObject comments(Req r) {
		String recordId = r.get("recordId");
		String travelId = recordId.length() > 0 ? record(recordId).travelId : r.get("travelId");
		List<Comment> list = new ArrayList<Comment>();
		for (Comment c : comments) {
			if (c.travelId.equals(travelId) && c.recordId.equals(recordId)) {
				list.add(c);
			}
		}
		JSONArray array = new JSONArray();
		for (Comment c : page(list, r)) {
			array.put(commentJson(c));
		}
		return ok("comments", array);
	}

	JSONObject delcomment(Req r) {
		User me = me(r);
		for (Comment c : comments) {
			if (c.id.equals(r.get("commentId"))) {
				if (!c.userId.equals(me.id) && !travels.get(c.travelId).userId.equals(me.id)) {
					throw new Fail(0, "not your comment");
				}
				comments.remove(c);
				return ok();
			}
		}
		throw new Fail(0, "no such comment");
	}

	JSONObject delphotocomment(Req r) {
		return delcomment(r);
	}

	// ---------- friends ----------

	JSONObject follow(Req r) {
		User me = me(r);
		User other = user(r.get("uid"));
		if (other == me) {
			throw new Fail(0, "cannot follow yourself");
		}
		if (!isFollowing(me.id, other.id)) {
			follows.add(new String[] { me.id, other.id });
			notify(other.id, me, "addFriend", null, null, null);
		}
		return ok();
	}

	JSONObject unfollow(Req r) {
		User me = me(r);
		for (String[] f : new ArrayList<String[]>(follows)) {
			if (f[0].equals(me.id) && f[1].equals(r.get("uid"))) {
				follows.remove(f);
			}
		}
		return ok();
	}

	JSONObject follows(Req r) {
		return followList(r, 0);
	}

	JSONObject fans(Req r) {
		return followList(r, 1);
	}

	JSONObject search(Req r) {
		return findUsers(r, false);
	}

	JSONObject suggest(Req r) {
		return findUsers(r, true);
	}

	JSONObject sitefriend(Req r) {
		User me = me(r);
		Set<String> ids = new HashSet<String>(java.util.Arrays.asList(r.get("uids").split(",")));
		List<User> list = new ArrayList<User>();
		for (User u : users.values()) {
			String bound = snsId(u, r.get("site"));
			if (bound.length() > 0 && ids.contains(bound)) {
				list.add(u);
			}
		}
		return ok("users", usersJson(list, me, r));
	}

	JSONObject cellfriend(Req r) {
		User me = me(r);
		Set<String> phones = new HashSet<String>();
		for (String phone : r.get("phones").split(",")) {
			if (digits(phone).length() > 0) {
				phones.add(digits(phone));
			}
		}
		List<User> list = new ArrayList<User>();
		for (User u : users.values()) {
			if (u != me && phones.contains(digits(u.phone))) {
				list.add(u);
			}
		}
		return ok("users", usersJson(list, me, r));
	}

	// ---------- messages and notices ----------

	JSONObject addMsg(Req r) {
		User me = me(r);
		String to = r.get("toUserId");
		if (to.length() == 0) {
			to = r.get("anOtherUid");
		}
		User other = user(to);
		Msg m = new Msg();
		m.id = newId();
		m.fromUserId = me.id;
		m.toUserId = other.id;
		m.content = r.get("content");
		m.voice = r.files.containsKey("voice") ? store(r.files.get("voice"), "msg", "amr") : "";
		m.duration = r.getInt("duration", 0);
		m.cTime = now();
		msgs.add(m);
		return ok("message", msgJson(m));
	}

	JSONObject msg(Req r) {
		User me = me(r);
		String conversation = r.get("conversationId");
		if (r.get("anOtherUid").length() > 0) {
			conversation = conversationId(me.id, r.get("anOtherUid"));
		}
		List<Msg> list = new ArrayList<Msg>();
		if (conversation.length() > 0) {
			for (Msg m : msgs) {
				if (conversationId(m.fromUserId, m.toUserId).equals(conversation)
						&& (m.fromUserId.equals(me.id) || m.toUserId.equals(me.id))) {
					list.add(m);
				}
			}
			list = page(list, r);
			for (Msg m : list) {
				if (m.toUserId.equals(me.id)) {
					m.read = true;
				}
			}
		} else {
			// The conversations, newest first: each one's last message with the other user's name and face, and
			// status "0" while a message to me in it is unread.
			Map<String, Msg> last = new LinkedHashMap<String, Msg>();
			Set<String> unread = new HashSet<String>();
			for (int i = msgs.size() - 1; i >= 0; i--) {
				Msg m = msgs.get(i);
				if (m.fromUserId.equals(me.id) || m.toUserId.equals(me.id)) {
					String id = conversationId(m.fromUserId, m.toUserId);
					if (!last.containsKey(id)) {
						last.put(id, m);
					}
					if (m.toUserId.equals(me.id) && !m.read) {
						unread.add(id);
					}
				}
			}
			JSONArray array = new JSONArray();
			for (Msg m : page(new ArrayList<Msg>(last.values()), r)) {
				String id = conversationId(m.fromUserId, m.toUserId);
				array.put(msgJson(m, users.get(m.fromUserId.equals(me.id) ? m.toUserId : m.fromUserId),
						unread.contains(id) ? "0" : "1"));
			}
			return ok("msgs", array);
		}
		JSONArray array = new JSONArray();
		for (Msg m : list) {
			array.put(msgJson(m));
		}
		return ok("msgs", array);
	}

	JSONObject checkMsg(Req r) {
		User me = me(r);
		int msgCount = 0, notifyCount = 0;
		for (Msg m : msgs) {
			if (m.toUserId.equals(me.id) && !m.read) {
				msgCount++;
			}
		}
		for (Notify n : notifies) {
			if (n.toUserId.equals(me.id) && "0".equals(n.status)) {
				notifyCount++;
			}
		}
		return ok("count", msgCount + notifyCount, "msgCount", msgCount, "notifyCount", notifyCount);
	}

	JSONObject notify(Req r) {
		User me = me(r);
		List<Notify> list = new ArrayList<Notify>();
		for (int i = notifies.size() - 1; i >= 0; i--) {
			if (notifies.get(i).toUserId.equals(me.id)) {
				list.add(notifies.get(i));
			}
		}
		JSONArray array = new JSONArray();
		for (Notify n : page(list, r)) {
			User u = users.get(n.userId);
			array.put(obj("id", n.id, "userId", u.id, "userName", u.name, "userFace", u.face, "action", n.action,
					"title", n.title, "info", n.info, "pic", n.pic, "status", n.status, "cTime", n.cTime + "",
					"travelId", n.travelId, "recordId", n.recordId, "commentId", n.commentId));
			n.status = "1";
		}
		return ok("notifies", array);
	}

	// ---------- tracks ----------

	JSONObject track(Req r) {
		List<Track> list = new ArrayList<Track>();
		for (Track t : tracks.values()) {
			if (t.userId.equals(r.get("uid"))) {
				list.add(t);
			}
		}
		Collections.sort(list, new Comparator<Track>() {
			@Override
			public int compare(Track a, Track b) {
				long c = toLong(a.bTime) - toLong(b.bTime);
				return c != 0 ? (c < 0 ? -1 : 1) : toInt(a.id) - toInt(b.id);
			}
		});
		JSONArray array = new JSONArray();
		for (Track t : page(list, r)) {
			array.put(trackJson(t));
		}
		return ok("tracks", array);
	}

	JSONObject addtrack(Req r) {
		User me = me(r);
		Track t = new Track();
		t.id = newId();
		t.userId = me.id;
		tracks.put(t.id, t);
		setTrack(t, r);
		return ok("track", trackJson(t));
	}

	JSONObject edittrack(Req r) {
		Track t = ownTrack(me(r), r.get("trackId"));
		setTrack(t, r);
		return ok("track", trackJson(t));
	}

	JSONObject deltrack(Req r) {
		Track t = ownTrack(me(r), r.get("trackId"));
		tracks.remove(t.id);
		for (TrackPhoto p : new ArrayList<TrackPhoto>(trackPhotos.values())) {
			if (p.trackId.equals(t.id)) {
				trackPhotos.remove(p.id);
			}
		}
		return ok();
	}

	JSONObject addtrackphoto(Req r) {
		User me = me(r);
		Upload pic = upload(r, "pic");
		Track track = null;
		if (r.get("trackId").length() > 0) {
			track = ownTrack(me, r.get("trackId"));
		} else {
			double lat = toDouble(r.get("lat")), lng = toDouble(r.get("lng"));
			for (Track t : tracks.values()) {
				if (t.userId.equals(me.id) && Math.abs(toDouble(t.lat) - lat) < 0.01
						&& Math.abs(toDouble(t.lng) - lng) < 0.01) {
					track = t;
					break;
				}
			}
			if (track == null) {
				track = new Track();
				track.id = newId();
				track.userId = me.id;
				track.lat = r.get("lat");
				track.lng = r.get("lng");
				track.bTime = r.get("bTime");
				tracks.put(track.id, track);
			}
		}
		TrackPhoto p = new TrackPhoto();
		p.id = newId();
		p.trackId = track.id;
		p.pic = store(pic, "trackphoto", "jpg");
		p.lat = r.get("lat");
		p.lng = r.get("lng");
		p.bTime = r.get("bTime");
		trackPhotos.put(p.id, p);
		return ok("photo", trackPhotoJson(p));
	}

	JSONObject deltrackphoto(Req r) {
		User me = me(r);
		TrackPhoto p = trackPhotos.get(r.get("photoId"));
		if (p == null) {
			throw new Fail(0, "no such photo");
		}
		ownTrack(me, p.trackId);
		trackPhotos.remove(p.id);
		return ok();
	}

	// ---------- other ----------

	JSONObject checkupdate(Req r) throws JSONException {
		return ok("version", obj("version", version.getString("version"), "url", version.getString("url"), "size",
				files.get(APK_PATH).length, "info", version.getString("info")));
	}

	JSONObject recommendapp(Req r) {
		return ok("apps", apps);
	}

	// ---------- helpers ----------

	private JSONObject login(User u) {
		String sessionId = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sessionId, u.id);
		return ok("sessionId", sessionId, "user", userJson(u, u));
	}

	private User me(Req r) {
		User u = viewer(r);
		if (u == null) {
			throw new Fail(-1, "not logged in");
		}
		return u;
	}

	private User viewer(Req r) {
		String id = sessions.get(r.get("sessionId"));
		return id == null ? null : users.get(id);
	}

	private User user(String id) {
		User u = users.get(id);
		if (u == null) {
			throw new Fail(0, "no such user");
		}
		return u;
	}

	private User userByEmail(String email) {
		for (User u : users.values()) {
			if (email.length() > 0 && u.email.equalsIgnoreCase(email)) {
				return u;
			}
		}
		return null;
	}

	private Travel travel(String id) {
		Travel t = travels.get(id);
		if (t == null) {
			throw new Fail(0, "no such travel");
		}
		return t;
	}

	private Travel ownTravel(User me, String id) {
		Travel t = travel(id);
		if (!t.userId.equals(me.id)) {
			throw new Fail(0, "not your travel");
		}
		return t;
	}

	private Record record(String id) {
		Record rec = records.get(id);
		if (rec == null) {
			throw new Fail(0, "no such record");
		}
		return rec;
	}

	private Record ownRecord(User me, String id) {
		Record rec = record(id);
		if (!rec.userId.equals(me.id)) {
			throw new Fail(0, "not your record");
		}
		return rec;
	}

	private Track ownTrack(User me, String id) {
		Track t = tracks.get(id);
		if (t == null || !t.userId.equals(me.id)) {
			throw new Fail(0, "no such track");
		}
		return t;
	}

	private List<Record> recordsOf(String travelId) {
		List<Record> list = new ArrayList<Record>();
		for (Record rec : records.values()) {
			if (rec.travelId.equals(travelId)) {
				list.add(rec);
			}
		}
		return list;
	}

	/** A travel is recommended from the time it is made public: dTime. */
	private static void setStatus(Travel t, String status) {
		if ("2".equals(status) && !isPublic(t)) {
			t.dTime = now();
		}
		t.status = status;
	}

	private static boolean isPublic(Travel t) {
		return t != null && "2".equals(t.status);
	}

	private static boolean visible(Travel t, User viewer) {
		return t != null && (isPublic(t) || viewer != null && viewer.id.equals(t.userId));
	}

	private boolean isFollowing(String from, String to) {
		for (String[] f : follows) {
			if (f[0].equals(from) && f[1].equals(to)) {
				return true;
			}
		}
		return false;
	}

	private static String snsId(User u, String site) {
		return "sina".equals(site) ? u.sinaUserId : "xn".equals(site) ? u.xnUserId : "qq".equals(site) ? u.qqUserId
				: "db".equals(site) ? u.dbUserId : "";
	}

	private void setRecord(Record rec, Req r) {
		for (String field : RECORD_FIELDS) {
			if (r.has(field)) {
				rec.fields.put(field, r.get(field));
			}
		}
		if (r.files.containsKey("pic")) {
			rec.pic = store(r.files.get("pic"), "pic", "jpg");
		}
		if (r.files.containsKey("voice")) {
			rec.voice = store(r.files.get("voice"), "voice", "amr");
		}
		if (r.files.containsKey("video")) {
			rec.video = store(r.files.get("video"), "video", "mp4");
		}
	}

	private void setTrack(Track t, Req r) {
		if (r.has("title")) {
			t.title = r.get("title");
		}
		if (r.has("address")) {
			t.address = r.get("address");
		}
		if (r.has("evaluate")) {
			t.evaluate = r.get("evaluate");
		}
		if (r.has("lat")) {
			t.lat = r.get("lat");
		}
		if (r.has("lng")) {
			t.lng = r.get("lng");
		}
		if (r.has("bTime")) {
			t.bTime = r.get("bTime");
		}
	}

	private JSONObject toggleZan(User me, Travel t, Record rec) {
		String recordId = rec == null ? "" : rec.id;
		for (Zan z : zans) {
			if (z.travelId.equals(t.id) && z.recordId.equals(recordId) && z.userId.equals(me.id)) {
				zans.remove(z);
				return obj("ret", 2, "msg", "unzan");
			}
		}
		Zan z = new Zan();
		z.travelId = t.id;
		z.recordId = recordId;
		z.userId = me.id;
		z.cTime = now();
		zans.add(z);
		notify(rec != null ? rec.userId : t.userId, me, rec != null ? "zanRecord" : "zanTravel", t, rec, null);
		return ok("msg", "zan");
	}

	private JSONObject addComment(User me, Travel t, Record rec, Req r) {
		Comment c = new Comment();
		c.id = newId();
		c.travelId = t.id;
		c.recordId = rec == null ? "" : rec.id;
		c.userId = me.id;
		c.content = r.get("content");
		c.replyId = r.get("commentId");
		c.cTime = now();
		comments.add(c);
		String owner = rec != null ? rec.userId : t.userId;
		notify(owner, me, rec != null ? "replyRecord" : "replyTravel", t, rec, c);
		if (c.replyId.length() > 0) {
			for (Comment answered : comments) {
				if (answered.id.equals(c.replyId) && !answered.userId.equals(owner)) {
					notify(answered.userId, me, rec != null ? "huifuRecord" : "huifuTravel", t, rec, c);
				}
			}
		}
		return ok("comment", commentJson(c));
	}

	private void notify(String toUserId, User actor, String action, Travel t, Record rec, Comment c) {
		if (toUserId.equals(actor.id)) {
			return;
		}
		Notify n = new Notify();
		n.id = newId();
		n.toUserId = toUserId;
		n.userId = actor.id;
		n.action = action;
		n.title = t != null ? t.title : actor.name;
		n.info = c != null ? c.content : "";
		n.pic = rec != null ? rec.pic : t != null ? cover(t) : "";
		n.travelId = t != null ? t.id : "";
		n.recordId = rec != null ? rec.id : "";
		n.commentId = c != null ? c.id : "";
		n.cTime = now();
		notifies.add(n);
	}

	private JSONObject followList(Req r, int side) {
		User viewer = viewer(r);
		List<User> list = new ArrayList<User>();
		for (int i = follows.size() - 1; i >= 0; i--) {
			String[] f = follows.get(i);
			if (f[side].equals(r.get("uid"))) {
				list.add(users.get(f[1 - side]));
			}
		}
		return ok("users", usersJson(list, viewer, r));
	}

	private JSONObject findUsers(Req r, boolean prefix) {
		User viewer = viewer(r);
		String kw = r.get("kw").trim().toLowerCase();
		List<User> list = new ArrayList<User>();
		if (kw.length() > 0) {
			for (User u : users.values()) {
				String name = u.name.toLowerCase();
				if (u != viewer && (prefix ? name.startsWith(kw) : name.contains(kw))) {
					list.add(u);
				}
			}
		}
		return ok("users", usersJson(list, viewer, r));
	}

	private JSONObject photos(List<Record> list, Req r) {
		User viewer = viewer(r);
		Collections.reverse(list);
		JSONArray array = new JSONArray();
		for (Record rec : page(list, r)) {
			array.put(photoJson(rec, viewer));
		}
		return ok("count", list.size(), "photos", array);
	}

	private String cover(Travel t) {
		if (t.cover.length() > 0) {
			return t.cover;
		}
		for (Record rec : recordsOf(t.id)) {
			if (rec.pic.length() > 0) {
				return rec.pic;
			}
		}
		return "";
	}

	private JSONObject userJson(User u, User viewer) {
		int travelCount = 0, photoCount = 0, trackCount = 0, fanCount = 0, followCount = 0;
		for (Travel t : travels.values()) {
			if (t.userId.equals(u.id) && visible(t, viewer)) {
				travelCount++;
			}
		}
		for (Record rec : records.values()) {
			if (rec.userId.equals(u.id) && rec.pic.length() > 0 && visible(travels.get(rec.travelId), viewer)) {
				photoCount++;
			}
		}
		for (Track t : tracks.values()) {
			if (t.userId.equals(u.id)) {
				trackCount++;
			}
		}
		for (String[] f : follows) {
			if (f[1].equals(u.id)) {
				fanCount++;
			}
			if (f[0].equals(u.id)) {
				followCount++;
			}
		}
		return obj("id", u.id, "name", u.name, "face", u.face, "email", u.email, "sinaUserId", u.sinaUserId,
				"qqUserId", u.qqUserId, "xnUserId", u.xnUserId, "dbUserId", u.dbUserId, "follow",
				viewer != null && isFollowing(viewer.id, u.id), "travelCount", travelCount, "photoCount", photoCount,
				"trackCount", trackCount, "fanCount", fanCount, "followCount", followCount);
	}

	private JSONArray usersJson(List<User> list, User viewer, Req r) {
		JSONArray array = new JSONArray();
		for (User u : page(list, r)) {
			array.put(userJson(u, viewer));
		}
		return array;
	}

	private JSONObject travelJson(Travel t) {
		User u = users.get(t.userId);
		Set<String> days = new HashSet<String>();
		int photoCount = 0, textCount = 0, commentCount = 0, recommendCount = 0;
		for (Record rec : recordsOf(t.id)) {
			if (rec.fields.get("day") != null && rec.fields.get("day").length() > 0) {
				days.add(rec.fields.get("day"));
			}
			if (rec.pic.length() > 0) {
				photoCount++;
			}
			if (rec.fields.get("info") != null && rec.fields.get("info").length() > 0) {
				textCount++;
			}
		}
		for (Comment c : comments) {
			if (c.travelId.equals(t.id) && c.recordId.length() == 0) {
				commentCount++;
			}
		}
		for (Zan z : zans) {
			if (z.travelId.equals(t.id) && z.recordId.length() == 0) {
				recommendCount++;
			}
		}
		return obj("id", t.id, "userId", t.userId, "userName", u.name, "userFace", u.face, "title", t.title, "cover",
				cover(t), "cTime", t.cTime + "", "oTime", t.oTime + "", "dTime", t.dTime + "", "dayCount", days.size(), "photoCount",
				photoCount, "textCount", textCount, "readCount", t.readCount, "commentCount", commentCount,
				"recommendCount", recommendCount, "track", t.track, "status", t.status);
	}

	private JSONArray travelsJson(List<Travel> list, Req r) {
		Collections.sort(list, new Comparator<Travel>() {
			@Override
			public int compare(Travel a, Travel b) {
				return a.oTime != b.oTime ? (a.oTime > b.oTime ? -1 : 1) : toInt(b.id) - toInt(a.id);
			}
		});
		JSONArray array = new JSONArray();
		for (Travel t : page(list, r)) {
			array.put(travelJson(t));
		}
		return array;
	}

	private JSONObject recordJson(Record rec, User viewer) {
		JSONObject o = obj("id", rec.id, "travelId", rec.travelId, "userId", rec.userId, "pic", rec.pic, "voice",
				rec.voice, "video", rec.video, "cTime", rec.cTime + "", "status", 0);
		try {
			for (String field : RECORD_FIELDS) {
				String value = rec.fields.containsKey(field) ? rec.fields.get(field) : "";
				if (NUMBERS.contains(field)) {
					o.put(field, toInt(value));
				} else {
					o.put(field, value);
				}
			}
			int commentCount = 0, recommendCount = 0, zaned = 0, commented = 0;
			for (Comment c : comments) {
				if (c.recordId.equals(rec.id)) {
					commentCount++;
					if (viewer != null && c.userId.equals(viewer.id)) {
						commented = 1;
					}
				}
			}
			for (Zan z : zans) {
				if (z.recordId.equals(rec.id)) {
					recommendCount++;
					if (viewer != null && z.userId.equals(viewer.id)) {
						zaned = 1;
					}
				}
			}
			o.put("commentCount", commentCount);
			o.put("recommendCount", recommendCount);
			o.put("zaned", zaned);
			o.put("commented", commented);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	private JSONObject photoJson(Record rec, User viewer) {
		JSONObject full = recordJson(rec, viewer);
		User u = users.get(rec.userId);
		return obj("id", rec.id, "travelId", rec.travelId, "recordId", rec.id, "imagePath", rec.pic, "userId", u.id,
				"userName", u.name, "userFace", u.face, "info", full.optString("info"), "cTime", rec.cTime + "",
				"placeId", full.optString("placeId"), "placeName", full.optString("placeName"), "recommendCount",
				full.optInt("recommendCount"), "commentCount", full.optInt("commentCount"), "zaned",
				full.optInt("zaned"));
	}

	private JSONObject commentJson(Comment c) {
		User u = users.get(c.userId);
		return obj("id", c.id, "travelId", c.travelId, "recordId", c.recordId, "userId", u.id, "userName", u.name,
				"userFace", u.face, "content", c.content, "cTime", c.cTime + "", "replyId", c.replyId);
	}

	private JSONObject msgJson(Msg m) {
		return msgJson(m, users.get(m.fromUserId), "");
	}

	/** A message with the name and face of user u, and a status. */
	private JSONObject msgJson(Msg m, User u, String status) {
		return obj("id", m.id, "conversationId", conversationId(m.fromUserId, m.toUserId), "fromUserId",
				m.fromUserId, "toUserId", m.toUserId, "userName", u.name, "userFace", u.face, "content", m.content,
				"voice", m.voice, "duration", m.duration, "cTime", m.cTime + "", "status", status);
	}

	private JSONObject trackJson(Track t) {
		JSONArray photos = new JSONArray();
		for (TrackPhoto p : trackPhotos.values()) {
			if (p.trackId.equals(t.id)) {
				photos.put(trackPhotoJson(p));
			}
		}
		return obj("id", t.id, "userId", t.userId, "title", t.title, "address", t.address, "evaluate", t.evaluate,
				"lat", t.lat, "lng", t.lng, "bTime", t.bTime, "photos", photos);
	}

	private static JSONObject trackPhotoJson(TrackPhoto p) {
		return obj("id", p.id, "trackId", p.trackId, "pic", p.pic, "lat", p.lat, "lng", p.lng, "bTime", p.bTime);
	}

	private JSONObject placeJson(JSONObject place) throws JSONException {
		String id = place.getString("id");
		int photoCount = 0;
		Set<String> travelIds = new HashSet<String>();
		for (Record rec : records.values()) {
			if (id.equals(rec.fields.get("placeId")) && isPublic(travels.get(rec.travelId))) {
				travelIds.add(rec.travelId);
				if (rec.pic.length() > 0) {
					photoCount++;
				}
			}
		}
		JSONObject o = new JSONObject(place.toString());
		o.put("photoCount", photoCount);
		o.put("travelCount", travelIds.size());
		return o;
	}

	private static String conversationId(String a, String b) {
		return toInt(a) <= toInt(b) ? a + "_" + b : b + "_" + a;
	}

	private Upload upload(Req r, String name) {
		Upload up = r.files.get(name);
		if (up == null) {
			throw new Fail(0, "file part \"" + name + "\" missing");
		}
		return up;
	}

	/** Keeps the bytes at /Public/kind/id.ext and answers that path. */
	private String store(Upload up, String kind, String defaultExt) {
		String ext = defaultExt;
		int dot = up.filename == null ? -1 : up.filename.lastIndexOf('.');
		if (dot >= 0 && dot < up.filename.length() - 1) {
			ext = up.filename.substring(dot + 1).toLowerCase();
		}
		String path = "/Public/" + kind + "/" + newId() + "." + ext;
		files.put(path, up.data);
		return path;
	}

	/** A plain picture for reference data (place covers, app icons, default background), stored at path. */
	private String image(String path, int w, int h, String color) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		Color c = Color.decode(color);
		g.setColor(c);
		g.fillRect(0, 0, w, h);
		g.setColor(c.darker());
		g.fillRect(0, h * 2 / 3, w, h / 3);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		files.put(path, out.toByteArray());
		return path;
	}

	/** The apk offered by checkupdate: a zip naming the version. */
	private static byte[] apk(String version) throws IOException {
		// The package built here holds only assets/version.txt, with no AndroidManifest.xml and no
		// signature, so Android cannot install it and it only carries the version string; a real
		// APK is installed by the platform only when it has a manifest and is signed.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry("assets/version.txt"));
		zip.write(utf8(version));
		zip.closeEntry();
		zip.close();
		return out.toByteArray();
	}

	private <T> List<T> page(List<T> list, Req r) {
		int count = r.getInt("count", 0);
		if (count <= 0) {
			return list;
		}
		int from = (Math.max(1, r.getInt("page", 1)) - 1) * count;
		if (from >= list.size()) {
			return new ArrayList<T>();
		}
		return new ArrayList<T>(list.subList(from, Math.min(list.size(), from + count)));
	}

	private String newId() {
		return String.valueOf(nextId++);
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static String digits(String s) {
		return s == null ? "" : s.replaceAll("[^0-9]", "");
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static long toLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static double toDouble(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static byte[] utf8(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject ok(Object... keysAndValues) {
		Object[] all = new Object[keysAndValues.length + 2];
		all[0] = "ret";
		all[1] = 1;
		System.arraycopy(keysAndValues, 0, all, 2, keysAndValues.length);
		return obj(all);
	}

	private static JSONObject obj(Object... keysAndValues) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < keysAndValues.length; i += 2) {
				o.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return o;
	}
}
