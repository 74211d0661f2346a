package server;

// Stands in for the app's own REST server (the one BaseServer, LiveWantsServer and data/queries talk to),
// which cannot be had: an in-memory server on com.sun.net.httpserver that answers every request of the
// app's client code in the JSON shapes JsonParser reads.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerReplacement {

	public static final int PORT = 18765;
	public static final String BASE = "http://127.0.0.1:" + PORT;
	private static final String API = "/api/v1/";
	private static final String[] STATUSES = { "Not Started", "In Progress", "Completed" };
	private static final Pattern IMG = Pattern.compile("<img\\b[^>]*?\\ssrc\\s*=\\s*[\"']?([^\"'\\s>]+)",
			Pattern.CASE_INSENSITIVE);

	private static final Object LOCK = new Object();
	private static final String RUNNING = "server.replacement.running";
	private static int sNextId = 1;
	private static JSONArray sCategories;
	private static String sDefaultCategory;
	private static final Map<String, Account> TOKENS = new HashMap<>();
	private static final Map<Integer, Account> USERS = new LinkedHashMap<>();
	private static final Map<Integer, WantList> LISTS = new LinkedHashMap<>();
	private static final Map<Integer, Want> WANTS = new LinkedHashMap<>();
	private static final Map<Integer, Message> MESSAGES = new LinkedHashMap<>();
	private static final Map<Integer, Note> NOTES = new LinkedHashMap<>();
	private static final Map<Integer, byte[][]> PICTURES = new HashMap<>();
	private static final List<String[]> INVITES = new ArrayList<>();

	private static class Account {
		int id;
		String username, password, name = "", email, hometown, birthday, website, bio, gender, fbUid;
		Integer picture;
		final Set<Integer> following = new LinkedHashSet<>();
	}

	private static class WantList {
		int id, owner;
		String name, category;
		long created = System.currentTimeMillis();
	}

	private static class Want {
		int id, owner, list, views;
		String text, link = "", status = STATUSES[0], finishBy = "";
		Double lat, lon;
		Integer picture, rewantFrom;
		boolean deleted;
		long created = System.currentTimeMillis();
		final List<Integer> tags = new ArrayList<>(), rewantedBy = new ArrayList<>();
		final Set<Integer> likes = new LinkedHashSet<>();
		final List<Comment> comments = new ArrayList<>();
	}

	private static class Comment {
		int id, user;
		String text;
		long created = System.currentTimeMillis();
	}

	private static class Message {
		int id, sender;
		String title, text, thread;
		long created = System.currentTimeMillis();
		final List<Integer> receivers = new ArrayList<>();
		final Set<Integer> readBy = new LinkedHashSet<>();
	}

	private static class Note {
		int id, to, from;
		String type, text;
		Integer want, msg;
		boolean read;
		long created = System.currentTimeMillis();
	}

	/** An error answer: the status code and message the client reads. */
	private static class Fail extends RuntimeException {
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("Server replacement listening on " + BASE);
		// The server's threads are daemons: the main thread keeps the process up until it is stopped.
		Thread.currentThread().join();
	}

	/**
	 * Starts the server once a JVM: a system property tells the copies of this class in other
	 * Robolectric sandboxes that it runs. While another process holds the port, it waits for it.
	 */
	public static synchronized void start() {
		if (System.getProperty(RUNNING) != null) {
			return;
		}
		try {
			loadCategories();
			HttpServer s = null;
			for (int tries = 0; s == null; tries++) {
				try {
					s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
				} catch (BindException e) {
					if (tries == 600) {
						throw e;
					}
					Thread.sleep(1000);
				}
			}
			s.createContext("/", ServerReplacement::handle);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "server-replacement");
				t.setDaemon(true);
				return t;
			}));
			s.start();
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
		System.setProperty(RUNNING, BASE);
	}

	private static void loadCategories() throws IOException {
		try (InputStream in = ServerReplacement.class.getResourceAsStream("/categories.json")) {
			sCategories = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			sDefaultCategory = sCategories.getJSONObject(sCategories.length() - 1).getString("id");
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		JSONObject r;
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = params(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			byte[] image = null;
			if (type != null && type.startsWith("multipart/form-data")) {
				Map<String, byte[]> parts = parts(body, type);
				image = parts.remove("image");
				parts.forEach((k, v) -> p.put(k, new String(v, StandardCharsets.UTF_8)));
			} else if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				p.putAll(params(new String(body, StandardCharsets.ISO_8859_1)));
			}
			if (path.startsWith("/images/")) {
				servePicture(ex, path.substring(8).split("/"));
				return;
			}
			if (!path.startsWith(API)) {
				throw new Fail(404, "Unknown request");
			}
			String[] s = path.substring(API.length()).split("/");
			if (s[0].equals("urls")) {
				synchronized (LOCK) {
					auth(p);
				}
				r = ok(findImages(p.get("url")));
			} else {
				synchronized (LOCK) {
					r = route(ex.getRequestMethod(), s, p, image);
				}
			}
		} catch (Fail f) {
			r = obj("status", f.code, "message", f.getMessage());
		} catch (RuntimeException e) {
			e.printStackTrace();
			r = obj("status", 500, "message", String.valueOf(e));
		}
		byte[] out = r.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(r.optInt("status", 500), out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private static JSONObject route(String method, String[] s, Map<String, String> p, byte[] img) {
		boolean post = !method.equals("GET");
		String a = s.length > 1 ? s[1] : "", b = s.length > 2 ? s[2] : "", c = s.length > 3 ? s[3] : "";
		if (s[0].equals("user") && a.equals("login")) {
			return login(p);
		}
		if (s[0].equals("user") && a.equals("register")) {
			return register(p, img);
		}
		Account me = auth(p);
		switch (s[0]) {
		case "categories":
			return ok(sCategories);
		case "user":
			switch (a) {
			case "logout":
				need(me);
				TOKENS.remove(p.get("authToken"));
				return ok(new JSONObject());
			case "search":
				return ok(users(USERS.values().stream().filter(u -> u.fbUid != null && u.fbUid.equals(p.get("fbUid")))
						.collect(Collectors.toList()), me));
			case "follow":
			case "unfollow":
				return ok(follow(need(me), byFb(p.get("fbUid")), a.equals("follow")));
			case "signupusers":
				return ok(users(USERS.values().stream().filter(u -> u != me).sorted(MOST_FOLLOWED).limit(20)
						.collect(Collectors.toList()), me));
			}
			Account u = a.equals("me") ? need(me) : user(a);
			switch (b) {
			case "":
				return post ? saveUser(mine(me, u), p, img) : ok(userJson(u, me));
			case "lists":
				return post ? createList(mine(me, u), p) : paged(filter(LISTS.values(), l -> l.owner == u.id), p,
						l -> listJson(l));
			case "wants":
				return paged(newest(filter(WANTS.values(), w -> !w.deleted && w.owner == u.id)), p, w -> wantJson(w, me));
			case "likes":
				return paged(newest(filter(WANTS.values(), w -> !w.deleted && w.likes.contains(u.id))), p,
						w -> wantJson(w, me));
			case "followers":
				return paged(followers(u), p, x -> userJson(x, me));
			case "following":
				return paged(filter(USERS.values(), x -> u.following.contains(x.id)), p, x -> userJson(x, me));
			case "follow":
			case "unfollow":
				return ok(follow(need(me), u, b.equals("follow")));
			case "friends":
				if (c.equals("suggested")) {
					mine(me, u);
					return ok(users(USERS.values().stream().filter(x -> x != u && !u.following.contains(x.id))
							.sorted(MOST_FOLLOWED)
							.collect(Collectors.toList()), me));
				}
				if (c.equals("invite")) {
					mine(me, u);
					int n = 0;
					for (String e : p.getOrDefault("emails", "").split(",")) {
						if (e.trim().length() > 0) {
							INVITES.add(new String[] { String.valueOf(u.id), e.trim() });
							n++;
						}
					}
					if (n == 0) {
						throw new Fail(400, "No email addresses given");
					}
					return ok(obj("invited", n));
				}
			}
			break;
		case "wants":
			if (s.length == 1) {
				return post ? createWant(need(me), p, img) : searchWants(me, p);
			}
			if (a.equals("discover")) {
				String cat = p.get("categoryId");
				return paged(popular(filter(WANTS.values(), w -> !w.deleted && (cat == null
						|| cat.equals(LISTS.get(w.list).category) || cat.equals(parent(LISTS.get(w.list).category))))),
						p, w -> wantJson(w, me));
			}
			if (a.equals("signup")) {
				return ok(array(popular(filter(WANTS.values(), w -> !w.deleted && (me == null || w.owner != me.id)))
						.stream().limit(20).collect(Collectors.toList()), w -> wantJson(w, me)));
			}
			Want w = want(a);
			switch (b) {
			case "":
				if (method.equals("DELETE")) {
					mine(me, USERS.get(w.owner));
					w.deleted = true;
					return ok(new JSONObject());
				}
				return post ? editWant(mine(me, USERS.get(w.owner)), w, p) : ok(wantDetailJson(w, me));
			case "view":
				w.views++;
				return ok(wantJson(w, me));
			case "like":
				return likeWant(need(me), w, Boolean.parseBoolean(p.get("like")));
			case "rewant":
				return rewant(need(me), w, p);
			case "comments":
				return comment(need(me), w, p);
			}
			break;
		case "lists":
			WantList l = LISTS.get(num(a));
			if (l == null) {
				throw new Fail(404, "Unknown list");
			}
			if (b.equals("") && post) {
				mine(me, USERS.get(l.owner));
				l.name = p.getOrDefault("name", l.name).trim();
				return ok(listJson(l));
			}
			if (b.equals("wants")) {
				return paged(newest(filter(WANTS.values(), x -> !x.deleted && x.list == l.id)), p, x -> wantJson(x, me));
			}
			break;
		case "pmessages":
			need(me);
			if (s.length == 1) {
				return post ? sendMessage(me, p) : paged(newest(filter(MESSAGES.values(),
						m -> m.sender == me.id || m.receivers.contains(me.id))), p, m -> messageJson(m, me));
			}
			Message m = MESSAGES.get(num(a));
			if (m == null) {
				throw new Fail(404, "Unknown message");
			}
			if (b.equals("read")) {
				if (m.receivers.contains(me.id)) {
					m.readBy.add(me.id);
				}
				return ok(messageJson(m, me));
			}
			break;
		case "notifications":
			need(me);
			if (s.length == 1) {
				return paged(newest(filter(NOTES.values(), n -> n.to == me.id)), p, n -> noteJson(n, me));
			}
			Note n = NOTES.get(num(a));
			if (n == null || n.to != me.id) {
				throw new Fail(404, "Unknown notification");
			}
			if (b.equals("read")) {
				n.read = true;
				return ok(noteJson(n, me));
			}
			break;
		}
		throw new Fail(404, "Unknown request");
	}

	// ---- accounts

	private static JSONObject register(Map<String, String> p, byte[] img) {
		String name = p.getOrDefault("username", "").trim(), fb = p.get("fbUid");
		if (name.length() == 0) {
			throw new Fail(400, "Please choose a username");
		}
		if (byName(name) != null) {
			throw new Fail(409, "The username " + name + " is already taken");
		}
		if (p.getOrDefault("password", "").length() == 0) {
			throw new Fail(400, "Please choose a password");
		}
		if (fb != null && fb.length() > 0 && USERS.values().stream().anyMatch(u -> fb.equals(u.fbUid))) {
			throw new Fail(409, "This Facebook account is already registered");
		}
		Account u = new Account();
		u.id = sNextId++;
		u.username = name;
		u.password = p.get("password");
		u.name = p.getOrDefault("name", "");
		u.email = p.get("email");
		u.hometown = p.get("hometown");
		u.fbUid = fb != null && fb.length() > 0 ? fb : null;
		u.picture = picture(img);
		USERS.put(u.id, u);
		WantList l = new WantList();
		l.id = sNextId++;
		l.owner = u.id;
		l.name = "My wants";
		l.category = sDefaultCategory;
		LISTS.put(l.id, l);
		return ok(put(userJson(u, u), "authToken", token(u)));
	}

	private static JSONObject login(Map<String, String> p) {
		Account u;
		if (p.containsKey("fbUid")) {
			u = byFb(p.get("fbUid"));
			if (p.getOrDefault("fbToken", "").length() == 0) {
				throw new Fail(401, "Facebook login failed");
			}
		} else {
			u = byName(p.getOrDefault("username", ""));
			if (u == null || !u.password.equals(p.get("password"))) {
				throw new Fail(401, "Wrong username or password");
			}
		}
		return ok(put(userJson(u, u), "authToken", token(u)));
	}

	private static String token(Account u) {
		String t = UUID.randomUUID().toString();
		TOKENS.put(t, u);
		return t;
	}

	private static JSONObject saveUser(Account u, Map<String, String> p, byte[] img) {
		String name = p.getOrDefault("username", "").trim(), fb = p.get("fbUid");
		if (name.length() > 0 && !name.equalsIgnoreCase(u.username) && byName(name) != null) {
			throw new Fail(409, "The username " + name + " is already taken");
		}
		if (fb != null && fb.length() > 0 && USERS.values().stream().anyMatch(x -> x != u && fb.equals(x.fbUid))) {
			throw new Fail(409, "This Facebook account belongs to another user");
		}
		if (name.length() > 0) {
			u.username = name;
		}
		u.email = p.getOrDefault("email", u.email);
		u.name = p.getOrDefault("name", u.name);
		u.hometown = p.getOrDefault("hometown", u.hometown);
		u.birthday = p.getOrDefault("birthday", u.birthday);
		u.website = p.getOrDefault("website", u.website);
		u.bio = p.getOrDefault("bio", u.bio);
		u.gender = p.getOrDefault("gender", u.gender);
		if (p.getOrDefault("password", "").length() > 0) {
			u.password = p.get("password");
		}
		if (fb != null && fb.length() > 0) {
			u.fbUid = fb;
		}
		if (img != null) {
			u.picture = picture(img);
		}
		return ok(userJson(u, u));
	}

	private static JSONObject follow(Account me, Account u, boolean follow) {
		if (u == me) {
			throw new Fail(400, "You can not follow yourself");
		}
		if (follow && me.following.add(u.id)) {
			note(u.id, me, "Follow", me.username + " is now following you", null, null);
		} else if (!follow) {
			me.following.remove(u.id);
		}
		return userJson(u, me);
	}

	private static JSONObject createList(Account me, Map<String, String> p) {
		String name = p.getOrDefault("name", "").trim(), cat = p.get("categoryId");
		if (name.length() == 0) {
			throw new Fail(400, "Please give the list a name");
		}
		if (category(cat) == null) {
			throw new Fail(400, "Unknown category");
		}
		WantList l = new WantList();
		l.id = sNextId++;
		l.owner = me.id;
		l.name = name;
		l.category = cat;
		LISTS.put(l.id, l);
		return reply(201, listJson(l));
	}

	// ---- wants

	private static JSONObject createWant(Account me, Map<String, String> p, byte[] img) {
		String text = p.getOrDefault("text", "").trim();
		if (text.length() == 0) {
			throw new Fail(400, "Please write what you want");
		}
		Want w = new Want();
		w.list = myList(me, p.get("wantListId")).id;
		for (String t : p.getOrDefault("tags", "").split(",")) {
			if (t.length() > 0) {
				w.tags.add(user(t).id);
			}
		}
		w.id = sNextId++;
		w.owner = me.id;
		w.text = text;
		w.link = p.getOrDefault("link", "");
		w.finishBy = p.getOrDefault("finishBy", "");
		w.status = status(p.get("status"));
		location(w, p);
		w.picture = picture(img);
		WANTS.put(w.id, w);
		for (int t : w.tags) {
			if (t != me.id) {
				note(t, me, "Tag", me.username + " tagged you in a want", w.id, null);
			}
		}
		return reply(201, wantJson(w, me));
	}

	private static JSONObject editWant(Account me, Want w, Map<String, String> p) {
		if (p.getOrDefault("text", "").trim().length() > 0) {
			w.text = p.get("text").trim();
		}
		w.finishBy = p.getOrDefault("finishBy", w.finishBy);
		if (p.containsKey("status")) {
			w.status = status(p.get("status"));
		}
		return ok(wantJson(w, me));
	}

	private static JSONObject likeWant(Account me, Want w, boolean like) {
		if (like && w.likes.add(me.id) && w.owner != me.id) {
			note(w.owner, me, "Like", me.username + " likes your want", w.id, null);
		} else if (!like) {
			w.likes.remove(me.id);
		}
		return ok(wantJson(w, me));
	}

	private static JSONObject rewant(Account me, Want w, Map<String, String> p) {
		Want r = new Want();
		r.list = myList(me, p.get("wantListId")).id;
		r.id = sNextId++;
		r.owner = me.id;
		r.text = w.text;
		r.link = w.link;
		r.finishBy = w.finishBy;
		r.picture = w.picture;
		r.rewantFrom = w.owner;
		location(r, p);
		WANTS.put(r.id, r);
		w.rewantedBy.add(me.id);
		if (w.owner != me.id) {
			note(w.owner, me, "Rewant", me.username + " rewanted your want", w.id, null);
		}
		return reply(201, wantJson(r, me));
	}

	private static JSONObject comment(Account me, Want w, Map<String, String> p) {
		String text = p.getOrDefault("text", "").trim();
		if (text.length() == 0) {
			throw new Fail(400, "Please enter a comment");
		}
		Comment c = new Comment();
		c.id = sNextId++;
		c.user = me.id;
		c.text = text;
		w.comments.add(c);
		if (w.owner != me.id) {
			note(w.owner, me, "Comment", me.username + " commented on your want: " + text, w.id, null);
		}
		return reply(201, commentJson(c, me));
	}

	/** All wants, newest first, narrowed by a text query and by a distance in km from a point. */
	private static JSONObject searchWants(Account me, Map<String, String> p) {
		String q = p.getOrDefault("query", "").trim().toLowerCase(Locale.US);
		Double lat = dbl(p.get("latitude")), lon = dbl(p.get("longitude"));
		Double d = dbl(p.get("distance"));
		double dist = d == null ? 100 : d;
		return paged(newest(filter(WANTS.values(), w -> !w.deleted
				&& (q.length() == 0 || w.text.toLowerCase(Locale.US).contains(q))
				&& (lat == null || lon == null || w.lat != null && km(lat, lon, w.lat, w.lon) <= dist))), p,
				w -> wantJson(w, me));
	}

	private static double km(double lat1, double lon1, double lat2, double lon2) {
		double dl = Math.toRadians(lat2 - lat1), dn = Math.toRadians(lon2 - lon1);
		double h = Math.pow(Math.sin(dl / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dn / 2), 2);
		return 2 * 6371 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	private static void location(Want w, Map<String, String> p) {
		w.lat = dbl(p.get("latitude"));
		w.lon = dbl(p.get("longitude"));
		if (w.lat == null || w.lon == null) {
			w.lat = w.lon = null;
		}
	}

	private static String status(String s) {
		for (String t : STATUSES) {
			if (t.equalsIgnoreCase(s)) {
				return t;
			}
		}
		return STATUSES[0];
	}

	private static List<Want> popular(List<Want> l) {
		l.sort(Comparator.comparing((Want w) -> -w.likes.size()).thenComparing(w -> -w.rewantedBy.size())
				.thenComparing(w -> -w.comments.size()).thenComparing(w -> -w.views).thenComparing(w -> -w.id));
		return l;
	}

	// ---- messages and notifications

	private static JSONObject sendMessage(Account me, Map<String, String> p) {
		Message m = new Message();
		for (String r : p.getOrDefault("receivers", "").split(",")) {
			if (r.length() > 0) {
				m.receivers.add(user(r).id);
			}
		}
		if (m.receivers.isEmpty()) {
			throw new Fail(400, "No receivers selected");
		}
		m.id = sNextId++;
		m.sender = me.id;
		m.title = p.getOrDefault("title", "");
		m.text = p.getOrDefault("text", "");
		m.thread = p.getOrDefault("threadId", "").length() > 0 ? p.get("threadId") : String.valueOf(m.id);
		MESSAGES.put(m.id, m);
		for (int r : m.receivers) {
			if (r != me.id) {
				note(r, me, "PrivateMesage", me.username + " sent you a message: " + m.title, null, m.id);
			}
		}
		return reply(201, messageJson(m, me));
	}

	private static void note(int to, Account from, String type, String text, Integer want, Integer msg) {
		Note n = new Note();
		n.id = sNextId++;
		n.to = to;
		n.from = from.id;
		n.type = type;
		n.text = text;
		n.want = want;
		n.msg = msg;
		NOTES.put(n.id, n);
	}

	// ---- JSON shapes read by JsonParser

	private static JSONObject userJson(Account u, Account viewer) {
		JSONObject o = obj("id", String.valueOf(u.id), "url", BASE + API + "user/" + u.id, "username", u.username,
				"name", u.name, "picture", u.picture == null ? null : BASE + "/images/" + u.picture,
				"fbUid", u.fbUid == null ? "" : u.fbUid, "followersCount", followers(u).size(),
				"followingCount", u.following.size(), "hometown", u.hometown, "birthday", u.birthday,
				"website", u.website, "bio", u.bio, "gender", u.gender);
		if (viewer == u) {
			put(o, "email", u.email);
			put(o, "unreadMessages", filter(MESSAGES.values(), m -> m.receivers.contains(u.id) && !m.readBy.contains(u.id)).size());
			put(o, "notifications", filter(NOTES.values(), n -> n.to == u.id && !n.read).size());
		} else if (viewer != null) {
			put(o, "following", viewer.following.contains(u.id));
		}
		return o;
	}

	private static JSONArray users(List<Account> l, Account viewer) {
		return array(l, u -> userJson(u, viewer));
	}

	private static JSONObject listJson(WantList l) {
		List<Want> pics = newest(filter(WANTS.values(), w -> !w.deleted && w.list == l.id && w.picture != null));
		return obj("id", String.valueOf(l.id), "url", BASE + API + "lists/" + l.id, "name", l.name,
				"created", time(l.created), "category", category(l.category),
				"image", pics.isEmpty() ? null : pictureJson(pics.get(0).picture));
	}

	private static JSONObject pictureJson(Integer id) {
		return id == null ? null : obj("image", BASE + "/images/" + id, "thumbnail", BASE + "/images/" + id + "/thumbnail");
	}

	private static JSONObject wantJson(Want w, Account viewer) {
		return obj("url", BASE + API + "wants/" + w.id, "text", w.text, "link", w.link, "viewsCount", w.views,
				"likesCount", w.likes.size(), "commentsCount", w.comments.size(), "rewantsCount", w.rewantedBy.size(),
				"userLikes", viewer != null && w.likes.contains(viewer.id), "timestamp", time(w.created),
				"finishBy", w.finishBy, "status", w.status,
				"location", w.lat == null ? null : obj("latitude", w.lat, "longitude", w.lon),
				"user", userJson(USERS.get(w.owner), viewer), "list", listJson(LISTS.get(w.list)),
				"picture", pictureJson(w.picture));
	}

	private static JSONObject wantDetailJson(Want w, Account viewer) {
		Function<Collection<Integer>, JSONArray> us = ids -> array(new ArrayList<>(ids), id -> userJson(USERS.get(id), viewer));
		return put(put(put(put(put(wantJson(w, viewer), "comments", array(w.comments, c -> commentJson(c, viewer))),
				"tags", us.apply(w.tags)), "likedBy", us.apply(w.likes)), "rewantedBy", us.apply(w.rewantedBy)),
				"rewantFromUser", w.rewantFrom == null ? null : userJson(USERS.get(w.rewantFrom), viewer));
	}

	private static JSONObject commentJson(Comment c, Account viewer) {
		return obj("url", BASE + API + "comments/" + c.id, "text", c.text, "user", userJson(USERS.get(c.user), viewer),
				"timestamp", time(c.created));
	}

	private static JSONObject messageJson(Message m, Account viewer) {
		return obj("url", BASE + API + "pmessages/" + m.id, "sender", userJson(USERS.get(m.sender), viewer),
				"title", m.title, "text", m.text, "unread", m.receivers.contains(viewer.id) && !m.readBy.contains(viewer.id),
				"timestamp", time(m.created), "threadId", m.thread,
				"receivers", array(m.receivers, id -> userJson(USERS.get(id), viewer)));
	}

	/** The payload is the want (false once it is deleted), the follower, or the message. */
	private static JSONObject noteJson(Note n, Account viewer) {
		Object payload = userJson(USERS.get(n.from), viewer);
		if (n.want != null) {
			Want w = WANTS.get(n.want);
			payload = w.deleted ? Boolean.FALSE : wantJson(w, viewer);
		} else if (n.msg != null) {
			payload = messageJson(MESSAGES.get(n.msg), viewer);
		}
		return obj("url", BASE + API + "notifications/" + n.id, "type", n.type, "sender", userJson(USERS.get(n.from), viewer),
				"text", n.text, "unread", !n.read, "timestamp", time(n.created), "payload", payload);
	}

	private static JSONObject category(String id) {
		for (int i = 0; i < sCategories.length(); i++) {
			JSONObject c = sCategories.optJSONObject(i);
			if (c.optString("id").equals(id)) {
				return c;
			}
		}
		return null;
	}

	private static String parent(String id) {
		JSONObject c = category(id);
		return c == null ? null : c.optString("parentId", null);
	}

	// ---- lookups

	private static Account auth(Map<String, String> p) {
		String t = p.get("authToken");
		if (t == null || t.isEmpty()) {
			return null;
		}
		Account u = TOKENS.get(t);
		if (u == null) {
			throw new Fail(401, "Invalid authToken");
		}
		return u;
	}

	private static Account need(Account me) {
		if (me == null) {
			throw new Fail(401, "Please log in");
		}
		return me;
	}

	private static Account mine(Account me, Account u) {
		if (need(me) != u) {
			throw new Fail(403, "Not allowed");
		}
		return u;
	}

	private static Account user(String id) {
		Account u = USERS.get(num(id));
		if (u == null) {
			throw new Fail(404, "Unknown user");
		}
		return u;
	}

	private static Account byName(String name) {
		return USERS.values().stream().filter(u -> u.username.equalsIgnoreCase(name)).findFirst().orElse(null);
	}

	private static Account byFb(String fbUid) {
		return USERS.values().stream().filter(u -> u.fbUid != null && u.fbUid.equals(fbUid)).findFirst()
				.orElseThrow(() -> new Fail(404, "No user with this Facebook account"));
	}

	private static final Comparator<Account> MOST_FOLLOWED = Comparator.comparing((Account u) -> -followers(u).size());

	private static List<Account> followers(Account u) {
		return filter(USERS.values(), x -> x.following.contains(u.id));
	}

	private static Want want(String id) {
		Want w = WANTS.get(num(id));
		if (w == null) {
			throw new Fail(404, "Unknown want");
		}
		if (w.deleted) {
			throw new Fail(410, "This want has been deleted");
		}
		return w;
	}

	private static WantList myList(Account me, String id) {
		WantList l = id == null ? null : LISTS.get(num(id));
		if (l == null || l.owner != me.id) {
			throw new Fail(400, "Unknown list");
		}
		return l;
	}

	// ---- pictures

	private static Integer picture(byte[] img) {
		if (img == null || img.length == 0) {
			return null;
		}
		int id = sNextId++;
		PICTURES.put(id, new byte[][] { img, thumbnail(img) });
		return id;
	}

	/** Scales the picture down to at most 200 pixels a side; a picture ImageIO can't read is kept as it is. */
	private static byte[] thumbnail(byte[] img) {
		try {
			BufferedImage src = ImageIO.read(new ByteArrayInputStream(img));
			if (src == null) {
				return img;
			}
			double f = Math.min(1.0, 200.0 / Math.max(src.getWidth(), src.getHeight()));
			int w = Math.max(1, (int) (src.getWidth() * f)), h = Math.max(1, (int) (src.getHeight() * f));
			BufferedImage t = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = t.createGraphics();
			g.drawImage(src, 0, 0, w, h, null);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(t, "jpg", out);
			return out.toByteArray();
		} catch (Throwable e) {
			return img;
		}
	}

	private static void servePicture(HttpExchange ex, String[] s) throws IOException {
		byte[][] pic;
		synchronized (LOCK) {
			pic = s[0].matches("\\d+") ? PICTURES.get(Integer.parseInt(s[0])) : null;
		}
		if (pic == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		byte[] b = s.length > 1 && s[1].equals("thumbnail") ? pic[1] : pic[0];
		ex.getResponseHeaders().set("Content-Type", b.length > 3 && b[0] == (byte) 0x89 ? "image/png"
				: b.length > 3 && b[0] == 'G' ? "image/gif" : "image/jpeg");
		ex.sendResponseHeaders(200, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	/** Reads the page at the address and answers the addresses of its images, made absolute. */
	private static JSONArray findImages(String address) {
		if (address == null || address.length() == 0) {
			throw new Fail(400, "No address given");
		}
		String html;
		URL base;
		try {
			URLConnection c = new URL(address).openConnection();
			c.setConnectTimeout(10000);
			c.setReadTimeout(10000);
			try (InputStream in = c.getInputStream()) {
				html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			base = c.getURL();
		} catch (IOException | IllegalArgumentException e) {
			throw new Fail(400, "Could not read " + address);
		}
		Set<String> found = new LinkedHashSet<>();
		Matcher m = IMG.matcher(html);
		while (m.find()) {
			try {
				found.add(new URL(base, m.group(1).replace("&amp;", "&")).toString());
			} catch (MalformedURLException e) {
				// not an address
			}
		}
		return new JSONArray(found);
	}

	// ---- HTTP and JSON helpers

	private static Map<String, String> params(String query) {
		Map<String, String> m = new HashMap<>();
		if (query != null) {
			for (String kv : query.split("&")) {
				int i = kv.indexOf('=');
				if (kv.length() > 0) {
					try {
						m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
								i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
					} catch (IllegalArgumentException e) {
						throw new Fail(400, "Bad parameter " + kv);
					}
				}
			}
		}
		return m;
	}

	/** The parts of a multipart/form-data body by name. */
	private static Map<String, byte[]> parts(byte[] body, String type) {
		Map<String, byte[]> m = new HashMap<>();
		String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
		byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
		while (pos >= 0) {
			int head = pos + delim.length, data = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head);
			int end = data < 0 ? -1 : indexOf(body, delim, data + 4);
			if (end < 0) {
				break;
			}
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(new String(body, head, data - head, StandardCharsets.UTF_8));
			if (name.find()) {
				m.put(name.group(1), Arrays.copyOfRange(body, data + 4, end));
			}
			pos = end + 2;
		}
		return m;
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** One page of a list; without pageNr the whole list, with pageNr and no itemsCount 20 a page. */
	private static <T> JSONObject paged(List<T> l, Map<String, String> p, Function<T, Object> f) {
		int n = Math.max(1, p.containsKey("itemsCount") ? num(p.get("itemsCount")) : p.containsKey("pageNr") ? 20 : l.size());
		int page = Math.max(1, p.containsKey("pageNr") ? num(p.get("pageNr")) : 1);
		long from = (long) (page - 1) * n;
		JSONArray a = new JSONArray();
		for (long i = from; i < Math.min(l.size(), from + n); i++) {
			a.put(f.apply(l.get((int) i)));
		}
		return put(ok(a), "paging", obj("page", page, "numPages", (int) ((l.size() + (long) n - 1) / n), "total", l.size()));
	}

	private static <T> JSONArray array(List<T> l, Function<T, Object> f) {
		JSONArray a = new JSONArray();
		l.forEach(x -> a.put(f.apply(x)));
		return a;
	}

	private static <T> List<T> filter(Collection<T> c, Predicate<T> f) {
		return c.stream().filter(f).collect(Collectors.toList());
	}

	private static <T> List<T> newest(List<T> l) {
		java.util.Collections.reverse(l);
		return l;
	}

	private static JSONObject ok(Object data) {
		return reply(200, data);
	}

	private static JSONObject reply(int status, Object data) {
		return obj("status", status, "message", "OK", "data", data);
	}

	/** A JSON object of name/value pairs; a null value leaves the name out. */
	private static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			put(o, (String) kv[i], kv[i + 1]);
		}
		return o;
	}

	private static JSONObject put(JSONObject o, String name, Object value) {
		try {
			o.put(name, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return o;
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			throw new Fail(400, "Not a number: " + s);
		}
	}

	private static Double dbl(String s) {
		try {
			return s == null || s.length() == 0 ? null : Double.valueOf(s);
		} catch (NumberFormatException e) {
			throw new Fail(400, "Not a number: " + s);
		}
	}

	private static String time(long t) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(t));
	}
}
