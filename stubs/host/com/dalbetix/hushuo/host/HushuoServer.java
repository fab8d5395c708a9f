/*
 * Server stand-in: a small working replacement, on 127.0.0.1, for the server the app's clients
 * call (../shared/server-api.md). It keeps users, statuses, replies, favorites, loves, follows,
 * messages and uploaded files in memory and computes every answer from what was stored.
 */
package com.dalbetix.hushuo.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HushuoServer {
	public static class User {
		public int id;
		public String nickname, email, password, image = "", voice = "";
	}

	public static class Status {
		public int id, userId, duration, playcount, loveCount, replyTo;
		public String text, tags = "", voice = "", createdAt;
		public double lng, lat;
	}

	public static class Msg {
		public int id, from, to;
		public String text = "", voice = "", createdAt;
	}

	/** A request's parameters, from the query and the body; uploaded files by parameter name. */
	static class Req {
		Map<String, String> params = new HashMap<String, String>();
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		Map<String, String> fileNames = new HashMap<String, String>();
		User user;
		boolean badAuth;

		String get(String key) throws Http, JSONException {
			String value = params.get(key);
			if (value == null)
				throw new Http(400, "missing " + key);
			return value;
		}

		int getInt(String key, int def) {
			String value = params.get(key);
			return value == null || value.isEmpty() ? def : Integer.parseInt(value);
		}
	}

	static class Http extends Exception {
		final int status;

		Http(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	public final List<User> users = new ArrayList<User>();
	public final List<Status> statuses = new ArrayList<Status>();
	public final List<Msg> messages = new ArrayList<Msg>();
	/** user id -> favorite status ids, in the order favored */
	public final Map<Integer, List<Integer>> favorites = new HashMap<Integer, List<Integer>>();
	public final Set<String> loves = new LinkedHashSet<String>();
	/** "a:b" when a follows b */
	public final Set<String> follows = new LinkedHashSet<String>();
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private int nextId = 1, nextFile = 1;
	private HttpServer server;
	private String base;

	public synchronized String start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", this::handle);
			server.start();
			base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		}
		return base;
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized User user(String nickname) {
		for (User u : users)
			if (u.nickname.equals(nickname))
				return u;
		return null;
	}

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		byte[] body;
		String path = ex.getRequestURI().getPath().substring(1);
		try {
			if (path.startsWith("files/")) {
				byte[] file;
				synchronized (this) {
					file = files.get(path.substring(6));
				}
				if (file == null)
					throw new Http(404, "no file");
				body = file;
			} else {
				Req req = parse(ex);
				Object answer;
				synchronized (this) {
					answer = answer(path, req);
				}
				body = answer.toString().getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			}
		} catch (Http e) {
			status = e.status;
			body = e.getMessage().getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			status = 400;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private Req parse(HttpExchange ex) throws IOException {
		Req req = new Req();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null)
			parseForm(query, req.params);
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data"))
			parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), req);
		else if (body.length > 0)
			parseForm(new String(body, StandardCharsets.UTF_8), req.params);
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("Basic ")) {
			String pair = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
			int colon = pair.indexOf(':');
			synchronized (this) {
				req.user = login(pair.substring(0, colon), pair.substring(colon + 1));
			}
			req.badAuth = req.user == null;
		}
		return req;
	}

	private static void parseForm(String form, Map<String, String> params) throws IOException {
		for (String pair : form.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
	}

	/** Splits the body on the boundary; byte-for-byte through ISO-8859-1. */
	private static void parseMultipart(byte[] body, String boundary, Req req) {
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split("--" + boundary)) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0)
				continue;
			String head = part.substring(0, split);
			String content = part.substring(split + 4, part.length() - 2);
			String name = between(head, "name=\"");
			String fileName = between(head, "filename=\"");
			byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			if (fileName != null) {
				req.files.put(name, bytes);
				req.fileNames.put(name, fileName);
			} else
				req.params.put(name, new String(bytes, StandardCharsets.UTF_8));
		}
	}

	private static String between(String head, String start) {
		int i = head.indexOf(start);
		return i < 0 ? null : head.substring(i + start.length(), head.indexOf('"', i + start.length()));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private User login(String name, String password) {
		for (User u : users)
			if ((u.nickname.equals(name) || u.email.equals(name)) && u.password.equals(password))
				return u;
		return null;
	}

	private User caller(Req req) throws Http, JSONException {
		if (req.user == null)
			throw new Http(401, "login needed");
		return req.user;
	}

	private Object answer(String path, Req req) throws Http, JSONException {
		switch (path) {
		case "account/create_account.json":
			return createAccount(req);
		case "account/verify_credentials_new.json":
			return req.user == null ? new JSONObject().put("type", "ERROR").put("mess", "用户名或密码错误")
					: new JSONObject().put("type", "SUCCESS").put("obj", userJson(req.user, false));
		case "account/verify_credentials.json":
			return userJson(caller(req), false);
		case "account/update_profile_image.json":
			caller(req).image = store(req, "image");
			return userJson(req.user, false);
		case "account/update_profile_voice.json":
			caller(req).voice = store(req, "audio");
			return userJson(req.user, false);
		case "account/set_status_to_profile_voice.json": {
			Status s = status(req.getInt("post_id", 0));
			if (s.userId != caller(req).id)
				throw new Http(403, "not your status");
			req.user.voice = s.voice;
			return userJson(req.user, false);
		}
		case "users/show.json":
			return userJson(userById(req.getInt("user_id", 0)), false);
		case "users/search.json": {
			List<Object> found = new ArrayList<Object>();
			for (User u : users)
				if (u.nickname.contains(req.get("q")))
					found.add(userJson(u, true));
			return page(found, req);
		}
		case "statuses/update.json":
			return statusJson(addStatus(req, caller(req), 0));
		case "statuses/reply.json":
			return statusJson(addStatus(req, caller(req), status(req.getInt("in_reply_to_status_id", 0)).id));
		case "statuses/public_timeline.json":
			return statusList(topLevel(null), req);
		case "statuses/hot_timeline.json": {
			List<Status> hot = topLevel(null);
			hot.sort(Comparator.comparingInt((Status s) -> -s.playcount));
			return statusList(hot.subList(0, Math.min(20, hot.size())), req);
		}
		case "statuses/friend_timeline.json": {
			User me = caller(req);
			List<Status> list = new ArrayList<Status>();
			for (Status s : topLevel(null))
				if (s.userId == me.id || follows.contains(me.id + ":" + s.userId))
					list.add(s);
			return statusList(list, req);
		}
		case "statuses/user_timeline.json":
			return statusList(topLevel(userById(req.getInt("user_id", 0)).id), req);
		case "statuses/lbs_timeline.json":
			return near(req);
		case "statuses/friends.json":
		case "statuses/followers.json": {
			int who = req.params.containsKey("user_id") ? userById(req.getInt("user_id", 0)).id : caller(req).id;
			boolean friends = path.endsWith("friends.json");
			List<Object> list = new ArrayList<Object>();
			for (String f : follows) {
				int a = Integer.parseInt(f.split(":")[0]), b = Integer.parseInt(f.split(":")[1]);
				if (friends ? a == who : b == who)
					list.add(userJson(userById(friends ? b : a), true));
			}
			Collections.reverse(list);
			return page(list, req);
		}
		case "statuses/search.json": {
			String q = req.get("q");
			List<Status> list = new ArrayList<Status>();
			for (Status s : topLevel(null))
				if (s.text.contains(q) || s.tags.contains(q))
					list.add(s);
			return statusList(list, req);
		}
		case "statuses/comments.json": {
			int id = status(req.getInt("id", 0)).id;
			List<Status> list = new ArrayList<Status>();
			for (Status s : newest(statuses))
				if (s.replyTo == id)
					list.add(s);
			return statusList(list, req);
		}
		case "statuses/show.json":
			return statusJson(status(req.getInt("id", 0)));
		case "statuses/destroy.json": {
			Status s = status(req.getInt("id", 0));
			boolean own = s.userId == caller(req).id;
			if (own)
				statuses.remove(s);
			return new JSONObject().put("success", own);
		}
		case "statuses/playcount.json":
			status(req.getInt("subjectid", 0)).playcount++;
			return new JSONObject().put("success", true);
		case "tags.json": {
			Map<String, Integer> counts = tagCounts();
			List<String> names = new ArrayList<String>(counts.keySet());
			names.sort(Comparator.comparingInt((String t) -> -counts.get(t)));
			List<Object> list = new ArrayList<Object>();
			for (String t : names)
				list.add(new JSONObject().put("Tag", t).put("SubjectCount", counts.get(t)));
			return page(list, req);
		}
		case "tags/tags_timeline.json": {
			String tag = req.get("tag");
			List<Status> list = new ArrayList<Status>();
			for (Status s : topLevel(null))
				if (tagsOf(s).contains(tag))
					list.add(s);
			return statusList(list, req);
		}
		case "favorites.json": {
			List<Status> list = new ArrayList<Status>();
			for (int id : favoritesOf(caller(req).id))
				list.add(0, status(id));
			return statusList(list, req);
		}
		case "favorites/create.json": {
			List<Integer> mine = favoritesOf(caller(req).id);
			int id = status(req.getInt("id", 0)).id;
			boolean added = !mine.contains(id);
			if (added)
				mine.add(id);
			return new JSONObject().put("success", added);
		}
		case "favorites/destroy.json":
			return new JSONObject().put("success",
					favoritesOf(caller(req).id).remove(Integer.valueOf(req.getInt("id", 0))));
		case "favorites/love.json": {
			Status s = status(req.getInt("id", 0));
			boolean added = loves.add(caller(req).id + ":" + s.id);
			if (added)
				s.loveCount++;
			return new JSONObject().put("success", added);
		}
		case "friendships/create.json":
		case "friendships/destroy.json": {
			User other = userById(req.getInt("user_id", 0));
			String pair = caller(req).id + ":" + other.id;
			if (path.endsWith("create.json"))
				follows.add(pair);
			else
				follows.remove(pair);
			return userJson(other, false);
		}
		case "friendships/exists.json":
			return new JSONObject().put("exists",
					follows.contains(req.getInt("user_a", 0) + ":" + req.getInt("user_b", 0)));
		case "messages/send.json": {
			Msg m = new Msg();
			m.from = caller(req).id;
			m.to = userById(req.getInt("to", 0)).id;
			m.id = nextId++;
			m.text = req.params.containsKey("text") ? req.params.get("text") : "";
			m.voice = req.files.containsKey("audio") ? store(req, "audio") : "";
			m.createdAt = now();
			messages.add(m);
			return messageJson(m);
		}
		case "messages.json":
			return conversations(caller(req), req);
		case "messages/chat_messages.json": {
			int me = caller(req).id, other = req.getInt("from", 0), since = req.getInt("since_id", 0);
			List<Object> list = new ArrayList<Object>();
			for (Msg m : newest(messages))
				if (m.id > since && (m.from == me && m.to == other || m.from == other && m.to == me))
					list.add(messageJson(m));
			return page(list, req);
		}
		case "messages/check_newmessage.json": {
			int me = caller(req).id, since = req.getInt("since_id", 0), count = 0, max = since;
			for (Msg m : messages)
				if (m.to == me && m.id > since) {
					count++;
					max = Math.max(max, m.id);
				}
			return new JSONObject().put("message_count", count).put("message_max", max);
		}
		case "messages/check_newreplies.json":
			return newReplies(caller(req), req.getInt("current_id", 0));
		case "messages/check_newfriends.json": {
			int me = caller(req).id, count = 0;
			for (String f : follows)
				if (f.endsWith(":" + me))
					count++;
			return new JSONObject().put("count", count);
		}
		default:
			throw new Http(404, "unknown call " + path);
		}
	}

	private JSONObject createAccount(Req req) throws Http, JSONException {
		String nickname = req.get("nickname"), email = req.get("email");
		for (User u : users) {
			if (u.nickname.equals(nickname))
				return new JSONObject().put("type", "ERROR").put("mess", "该昵称已被使用");
			if (u.email.equals(email))
				return new JSONObject().put("type", "ERROR").put("mess", "该邮箱已被注册");
		}
		User u = new User();
		u.id = nextId++;
		u.nickname = nickname;
		u.email = email;
		u.password = req.get("password");
		users.add(u);
		return new JSONObject().put("type", "SUCCESS").put("obj", userJson(u, false));
	}

	private Status addStatus(Req req, User author, int replyTo) throws Http, JSONException {
		Status s = new Status();
		s.userId = author.id;
		s.text = req.get("status");
		s.voice = store(req, "audio");
		s.replyTo = replyTo;
		s.duration = req.getInt("duration", 0);
		s.tags = req.params.containsKey("tags") ? req.params.get("tags") : "";
		if (req.params.containsKey("long") && req.params.containsKey("lat")) {
			s.lng = Double.parseDouble(req.params.get("long"));
			s.lat = Double.parseDouble(req.params.get("lat"));
		}
		s.id = nextId++;
		s.createdAt = now();
		statuses.add(s);
		return s;
	}

	/** Keeps an uploaded file and answers the URL it is served at. */
	private String store(Req req, String param) throws Http, JSONException {
		byte[] bytes = req.files.get(param);
		if (bytes == null)
			throw new Http(400, "missing " + param);
		String name = (nextFile++) + "_" + req.fileNames.get(param);
		files.put(name, bytes);
		return base + "files/" + name;
	}

	private JSONArray near(Req req) throws Http, JSONException {
		double lng = Double.parseDouble(req.get("lng")), lat = Double.parseDouble(req.get("lat"));
		int limit = req.getInt("distance", Integer.MAX_VALUE);
		List<Status> list = new ArrayList<Status>();
		Map<Status, Long> distances = new HashMap<Status, Long>();
		for (Status s : topLevel(null)) {
			if (s.lng == 0 && s.lat == 0)
				continue;
			long d = Math.round(distance(lng, lat, s.lng, s.lat));
			if (d <= limit) {
				list.add(s);
				distances.put(s, d);
			}
		}
		list.sort(Comparator.comparingLong(distances::get));
		List<Object> json = new ArrayList<Object>();
		for (Status s : list)
			json.add(statusJson(s).put("distance", distances.get(s)));
		return page(json, req);
	}

	/** Great-circle distance in metres. */
	static double distance(double lng1, double lat1, double lng2, double lat2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private JSONArray conversations(User me, Req req) throws Http, JSONException {
		Map<Integer, List<Msg>> byPerson = new LinkedHashMap<Integer, List<Msg>>();
		for (Msg m : newest(messages)) {
			if (m.from != me.id && m.to != me.id)
				continue;
			int other = m.from == me.id ? m.to : m.from;
			if (!byPerson.containsKey(other))
				byPerson.put(other, new ArrayList<Msg>());
			byPerson.get(other).add(m);
		}
		List<Object> list = new ArrayList<Object>();
		for (Map.Entry<Integer, List<Msg>> e : byPerson.entrySet()) {
			JSONObject entry = userJson(userById(e.getKey()), false);
			entry.put("message", messageJson(e.getValue().get(0)));
			entry.put("message_count", e.getValue().size());
			list.add(entry);
		}
		return page(list, req);
	}

	private JSONArray newReplies(User me, int since) throws JSONException {
		JSONArray answer = new JSONArray();
		List<Status> replies = newest(statuses);
		Set<Integer> seen = new LinkedHashSet<Integer>();
		for (Status r : replies) {
			if (r.replyTo == 0 || r.id <= since || !seen.add(r.replyTo))
				continue;
			Status subject = find(r.replyTo);
			if (subject != null && subject.userId == me.id)
				answer.put(new JSONObject().put("replyid", r.id).put("subjectid", subject.id)
						.put("count", commentsCount(subject)));
		}
		return answer;
	}

	private List<Integer> favoritesOf(int userId) {
		if (!favorites.containsKey(userId))
			favorites.put(userId, new ArrayList<Integer>());
		return favorites.get(userId);
	}

	private Map<String, Integer> tagCounts() {
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		for (Status s : topLevel(null))
			for (String t : tagsOf(s))
				counts.put(t, counts.containsKey(t) ? counts.get(t) + 1 : 1);
		return counts;
	}

	private static Set<String> tagsOf(Status s) {
		Set<String> tags = new LinkedHashSet<String>();
		for (String t : s.tags.trim().split("\\s+"))
			if (!t.isEmpty())
				tags.add(t);
		return tags;
	}

	/** Statuses that are not replies, of one user or all, newest first. */
	private List<Status> topLevel(Integer userId) {
		List<Status> list = new ArrayList<Status>();
		for (Status s : newest(statuses))
			if (s.replyTo == 0 && (userId == null || s.userId == userId))
				list.add(s);
		return list;
	}

	private static <T> List<T> newest(List<T> items) {
		List<T> list = new ArrayList<T>(items);
		Collections.reverse(list);
		return list;
	}

	private JSONArray statusList(List<Status> list, Req req) throws JSONException {
		List<Object> json = new ArrayList<Object>();
		for (Status s : list)
			json.add(statusJson(s));
		return page(json, req);
	}

	private static JSONArray page(List<Object> list, Req req) {
		int count = req.getInt("count", 20), page = req.getInt("page", 1);
		JSONArray array = new JSONArray();
		for (int i = (page - 1) * count; i < Math.min(list.size(), page * count); i++)
			array.put(list.get(i));
		return array;
	}

	private Status find(int id) {
		for (Status s : statuses)
			if (s.id == id)
				return s;
		return null;
	}

	private Status status(int id) throws Http, JSONException {
		Status s = find(id);
		if (s == null)
			throw new Http(404, "no status " + id);
		return s;
	}

	private User userById(int id) throws Http, JSONException {
		for (User u : users)
			if (u.id == id)
				return u;
		throw new Http(404, "no user " + id);
	}

	private int commentsCount(Status subject) {
		int count = 0;
		for (Status s : statuses)
			if (s.replyTo == subject.id)
				count++;
		return count;
	}

	private JSONObject userJson(User u, boolean withStatus) throws JSONException {
		int friends = 0, followers = 0, favourites = favoritesOf(u.id).size();
		for (String f : follows) {
			if (f.startsWith(u.id + ":"))
				friends++;
			if (f.endsWith(":" + u.id))
				followers++;
		}
		List<Status> own = topLevel(u.id);
		JSONObject json = new JSONObject().put("id", u.id).put("screen_name", u.nickname).put("name", u.nickname)
				.put("profile_image_url", u.image).put("voice_url", u.voice).put("statuses_count", own.size())
				.put("favourites_count", favourites).put("friends_count", friends).put("followers_count", followers);
		if (withStatus && !own.isEmpty())
			json.put("status", statusJson(own.get(0)));
		return json;
	}

	private JSONObject statusJson(Status s) throws JSONException {
		JSONObject json = new JSONObject().put("id", s.id).put("text", s.text).put("tags", s.tags)
				.put("voice_url", s.voice).put("duration", s.duration).put("created_at", s.createdAt)
				.put("comments_count", commentsCount(s)).put("playcount", s.playcount)
				.put("love_count", s.loveCount).put("user_id", s.userId);
		for (User u : users)
			if (u.id == s.userId)
				json.put("user", userJson(u, false));
		if (s.replyTo != 0)
			json.put("in_reply_to_status_id", s.replyTo);
		return json;
	}

	private JSONObject messageJson(Msg m) throws JSONException {
		JSONObject from = null;
		for (User u : users)
			if (u.id == m.from)
				from = userJson(u, false);
		return new JSONObject().put("id", m.id).put("text", m.text).put("voice_url", m.voice)
				.put("created_at", m.createdAt).put("from_user_id", m.from).put("to_user_id", m.to)
				.put("from", from).put("from_user", from);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
