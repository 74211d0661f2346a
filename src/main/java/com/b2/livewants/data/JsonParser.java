/*
 * Turns server JSON responses into domain objects: wants, want lists, categories, users, comments,
 * private messages, notifications and paging data. JSON errors are rethrown as DataFormatException
 * carrying the JSON text that failed. Nested objects are built by delegation: a want pulls in its
 * user, list and picture, and a notification pulls in a want, user or message according to its
 * type. Users and wants go through DataCache, so a known id yields the shared cached instance.
 * Category references are resolved against the map returned by getCategories, so that map must be
 * built first.
 */
package com.b2.livewants.data;

import android.util.Log;

import com.b2.livewants.data.queries.PagedResult;
import com.b2.livewants.domain.Category;
import com.b2.livewants.domain.Comment;
import com.b2.livewants.domain.Image;
import com.b2.livewants.domain.Notification;
import com.b2.livewants.domain.PrivateMessage;
import com.b2.livewants.domain.User;
import com.b2.livewants.domain.Want;
import com.b2.livewants.domain.WantList;
import com.b2.livewants.utils.Helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

	private static final String TAG = JsonParser.class.getSimpleName();

	/**
	 * Returns null when the key is absent, so optional fields such as email or threadId can be
	 * read without a has() check at each call site.
	 */
	public static String getStringOrNull(JSONObject json, String name)
			throws DataFormatException {
		String s = null;

		if (json.has(name)) {
			try {
				s = json.getString(name);
			} catch (JSONException e) {
				throw new DataFormatException("Could not get " + name
						+ " from JSON", json.toString(), e);
			}

		}

		return s;
	}

	/**
	 * Reads the "data" envelope of a response as an object; getDataArrayFromJson below does the
	 * same when "data" is an array.
	 */
	public static JSONObject getDataFromJson(JSONObject response)
			throws DataFormatException {
		try {
			return response.getJSONObject("data");
		} catch (JSONException e) {
			throw new DataFormatException("Could not get data from JSON",
					response.toString(), e);
		}
	}

	public static JSONArray getDataArrayFromJson(JSONObject response)
			throws DataFormatException {
		try {
			return response.getJSONArray("data");
		} catch (JSONException e) {
			throw new DataFormatException(
					"Could not get data array from JSON", response.toString(),
					e);
		}
	}

	public static WantList getWantlistFromJson(JSONObject obj,
			HashMap<String, Category> cats, User u) throws DataFormatException {
		return fillWantlist(obj, new WantList(), cats, u);
	}

	/**
	 * Builds one WantList per array element in order, all owned by the same user; an empty array
	 * gives an empty list.
	 */
	public static List<WantList> getWantlistsFromJson(JSONArray arr,
			HashMap<String, Category> cats, User u) throws DataFormatException {
		List<WantList> l = new ArrayList<WantList>();
		for (int i = 0; i < arr.length(); i++) {
			try {
				l.add(getWantlistFromJson(arr.getJSONObject(i), cats, u));
			} catch (JSONException e) {
				throw new DataFormatException("Could not parse Users",
						arr.toString(), e);
			}
		}

		return l;
	}

	/**
	 * Fills an existing WantList in place so a want's list object can be refreshed without
	 * replacing it. Any missing required key aborts with DataFormatException, possibly after some
	 * setters have already run.
	 */
	public static WantList fillWantlist(JSONObject obj, WantList wl,
			HashMap<String, Category> cats, User u) throws DataFormatException {
		try {
			// Only the category id is read from the nested object; the Category itself comes from
			// the map, and an id the map lacks sets a null category.
			wl.setCategory(cats.get(obj.getJSONObject("category").getString(
					"id")));
			wl.setId(obj.getString("id"));
			wl.setCreated(Helper.parseDateTime(obj.getString("created")));
			wl.setName(obj.getString("name"));
			wl.setUrl(obj.getString("url"));
			// The owner is passed in rather than parsed, because the list JSON is nested inside a
			// want or user response that already supplied it.
			wl.setUser(u);
			if (obj.has("image")) {
				wl.setImage(getImage(obj.getJSONObject("image")));
			}

			return wl;
		} catch (JSONException e) {
			throw new DataFormatException("Could not parse WantList",
					obj.toString(), e);
		}
	}

	/**
	 * Builds an id-to-Category map. A parent is looked up in the map as it stands at that moment,
	 * so it is linked only if it appeared earlier in the array; otherwise the parent is set to
	 * null.
	 */
	public static HashMap<String, Category> getCategories(JSONArray arr)
			throws DataFormatException {
		try {
			HashMap<String, Category> c = new HashMap<String, Category>();

			for (int i = 0; i < arr.length(); i++) {
				JSONObject cobj = arr.getJSONObject(i);
				Category cat = fillCategory(cobj, new Category());
				// The category goes into the map before its parent link is resolved, so later
				// children can find it even if its own parent lookup fails.
				c.put(cat.getId(), cat);
				if (cobj.has("parentId")) {
					cat.setParent(c.get(cobj.getString("parentId")));
				}
			}
			return c;
		} catch (JSONException e) {
			throw new DataFormatException(
					"Could not get Categories from JSON array", arr.toString(),
					e);
		}
	}

	public static Category fillCategory(JSONObject obj, Category cat)
			throws DataFormatException {
		try {
			cat.setId(obj.getString("id"));
			cat.setIcon(obj.getString("icon"));
			cat.setName(obj.getString("name"));
			return cat;
		} catch (JSONException e) {
			throw new DataFormatException("Could not parse Category",
					obj.toString(), e);
		}
	}

	/**
	 * Unwraps the "data" envelope of a single-want response before parsing.
	 */
	public static Want getWantFromResponseJson(JSONObject json,
			HashMap<String, Category> cats) throws DataFormatException {
		try {
			return getWantFromJson(json.getJSONObject("data"), cats);
		} catch (JSONException e) {
			throw new DataFormatException("Could not parse Want",
					json.toString(), e);
		}
	}

	/**
	 * The want's "url" is its cache key. On a cache hit the cached Want is returned as is and the
	 * rest of this JSON is ignored, so fields such as counts are not refreshed here; use fillWant
	 * for that.
	 */
	public static Want getWantFromJson(JSONObject lo,
			HashMap<String, Category> cats) throws DataFormatException {
		try {
			String id = lo.getString("url");
			Want w = DataCache.getInstance().getWant(id);
			if (w == null) {
				w = fillWant(lo, new Want(), cats);
			}
			return w;
		} catch (JSONException e) {
			throw new DataFormatException("Could not parse Want",
					lo.toString(), e);
		}
	}

	/**
	 * Parses each element through the cache-aware getWantFromJson, so the list can mix cached and
	 * freshly built instances.
	 */
	public static List<Want> getWantsFromJson(JSONArray arr,
			HashMap<String, Category> cats) throws DataFormatException {
		List<Want> l = new ArrayList<Want>();
		for (int i = 0; i < arr.length(); i++) {
			try {
				l.add(getWantFromJson(arr.getJSONObject(i), cats));
			} catch (JSONException e) {
				throw new DataFormatException("Could not parse Users",
						arr.toString(), e);
			}
		}

		return l;
	}

	/**
	 * Overwrites every core field of the given Want, then stores it in DataCache, so later
	 * getWantFromJson calls with the same url return this object.
	 */
	public static Want fillWant(JSONObject lo, Want l,
			HashMap<String, Category> cats) throws DataFormatException {
		try {
			l.setText(lo.getString("text"));
			l.setUrl(lo.getString("url"));
			l.setLink(lo.getString("link"));
			l.setViewsCount(lo.getInt("viewsCount"));
			l.setLikesCount(lo.getInt("likesCount"));
			l.setCommentsCount(lo.getInt("commentsCount"));
			l.setRewantsCount(lo.getInt("rewantsCount"));
			l.setLike(lo.getBoolean("userLikes"));
			l.setTimestamp(Helper.parseDateTime(lo.getString("timestamp")));
			l.setFinishBy(Helper.parseDate(lo.getString("finishBy")));
			l.setStatus(Want.Status.parse(lo.getString("status")));
			// A want without "location" is marked as having none; the previous latitude and
			// longitude are left untouched but should be ignored.
			if (lo.has("location")) {
				JSONObject loco = lo.getJSONObject("location");
				l.setLatitude(loco.getDouble("latitude"));
				l.setLongitude(loco.getDouble("longitude"));
				l.setHasLocation(true);
			} else {
				l.setHasLocation(false);
			}

			JSONObject uo = lo.getJSONObject("user");
			// Goes through the user cache, so the want shares its User instance with other objects
			// that reference the same id.
			User u = getUser(uo);
			l.setUser(u);
			JSONObject listo = lo.getJSONObject("list");
			// An existing list is refilled in place so objects already holding it see the new
			// values; only a want without one gets a new WantList.
			WantList wl = l.getWantList();
			if (wl != null) {
				fillWantlist(listo, wl, cats, u);
			} else {
				l.setWantList(getWantlistFromJson(listo, cats, u));
			}
			if (lo.has("picture")) {
				l.setImage(getImage(lo.getJSONObject("picture")));
			}

			DataCache.getInstance().addWant(l);

			return l;
		} catch (JSONException e) {
			throw new DataFormatException("Could not parse Want",
					lo.toString(), e);
		}
	}

	/**
	 * Runs the full fillWant first, then adds the detail-only arrays. "comments", "tags",
	 * "likedBy" and "rewantedBy" are all required here; "rewantFromUser" is optional.
	 */
	public static Want fillWantDetail(JSONObject lo, Want w,
			HashMap<String, Category> cats) throws DataFormatException {
		Want want = fillWant(lo, w, cats);
		try {
			List<Comment> comments = new ArrayList<Comment>();
			// The list is attached before it is filled, so a failure partway through leaves the
			// want with the comments parsed so far.
			want.setComments(comments);
			JSONArray comarr = lo.getJSONArray("comments");
			for (int i = 0; i < comarr.length(); i++) {
				JSONObject comob = comarr.getJSONObject(i);
				comments.add(getComment(comob));
			}

			JSONArray tags = lo.getJSONArray("tags");
			want.setTaggedUsers(getUsers(tags));
			JSONArray likedby = lo.getJSONArray("likedBy");
			want.setLikedBy(getUsers(likedby));
			JSONArray rewanted = lo.getJSONArray("rewantedBy");
			want.setRewantedBy(getUsers(rewanted));
			if (lo.has("rewantFromUser")) {
				User u = getUser(lo.getJSONObject("rewantFromUser"));
				want.setRewantFromUser(u);
			}

			return want;
		} catch (JSONException e) {
			throw new DataFormatException("Could not parse Want details",
					lo.toString(), e);
		}
	}

	/**
	 * Both "image" and "thumbnail" are required; a picture with only one of them fails the whole
	 * enclosing parse.
	 */
	public static Image getImage(JSONObject json) throws DataFormatException {
		try {
			Image im = new Image();
			im.setImageUrl(json.getString("image"));
			im.setThumbnailUrl(json.getString("thumbnail"));
			return im;
		} catch (JSONException e) {
			throw new DataFormatException("Could not parse Image",
					json.toString(), e);
		}
	}

	public static Comment getComment(JSONObject json) throws DataFormatException {
		return fillComment(json, new Comment());
	}

	public static Comment fillComment(JSONObject json, Comment c)
			throws DataFormatException {
		try {
			c.setText(json.getString("text"));
			c.setUrl(json.getString("url"));
			c.setUser(getUser(json.getJSONObject("user")));
			c.setTimestamp(Helper.parseDateTime(json.getString("timestamp")));
			return c;
		} catch (JSONException e) {
			throw new DataFormatException("Could not parse Comment",
					json.toString(), e);
		}
	}

	/**
	 * Stops at the first bad element; no partial list is returned.
	 */
	public static List<User> getUsers(JSONArray arr) throws DataFormatException {
		List<User> l = new ArrayList<User>();
		for (int i = 0; i < arr.length(); i++) {
			try {
				l.add(getUser(arr.getJSONObject(i)));
			} catch (JSONException e) {
				throw new DataFormatException("Could not parse Users",
						arr.toString(), e);
			}
		}

		return l;
	}

	public static User getUser(JSONObject userJson) throws DataFormatException {
		return getUser(userJson, false);
	}

	/**
	 * With tossCachedUser true a fresh User is always parsed and stored, replacing the cached one
	 * for that id; with false the cached instance wins and the JSON is used only on a cache miss.
	 */
	public static User getUser(JSONObject userJson, boolean tossCachedUser)
			throws DataFormatException {
		try {
			String id = userJson.getString("id");

			User u = DataCache.getInstance().getUser(id);

			if (u == null || tossCachedUser) {
				u = new User();

				fillUserData(userJson, u);

				// Adding after filling means the cache only ever receives a fully parsed user; a
				// parse failure leaves the old entry in place.
				DataCache.getInstance().addUser(u);
			}

			return u;
		} catch (JSONException e) {
			throw new DataFormatException("Could not parse User",
					userJson.toString(), e);
		}
	}

	/**
	 * Accepts two user shapes. When "followersCount" is present, counts come from
	 * "followersCount"/"followingCount", "following" is an optional boolean and usesNewServer is
	 * set true. Otherwise the counts come from "followers"/"following" as integers and
	 * usesNewServer is false.
	 */
	public static User fillUserData(JSONObject json, User u)
			throws DataFormatException {
		try {
			u.setId(json.getString("id"));
			u.setUrl(json.getString("url"));
			u.setUsername(json.getString("username"));
			u.setName(json.getString("name"));
			u.setEmail(getStringOrNull(json, "email"));
			u.setPictureUrl(getStringOrNull(json, "picture"));
			u.setFbUid(json.getString("fbUid"));
			if (json.has("followersCount")) {
				u.setFollowersCount(json.getInt("followersCount"));
				u.setFollowingCount(json.getInt("followingCount"));
				if (json.has("following")) {
					u.setFollowing(json.getBoolean("following"));
				}
				u.setUsesNewServer(true);
			} else {
				// In this shape "following" is the following count, so it is read with getInt; a
				// boolean there would fail the parse.
				u.setFollowersCount(json.getInt("followers"));
				u.setFollowingCount(json.getInt("following"));
				u.setUsesNewServer(false);
			}
			if (json.has("authToken")) {
				u.setToken(json.getString("authToken"));
			}
			if (json.has("hometown")) {
				u.setHometown(json.getString("hometown"));
			}
			if (json.has("unreadMessages")) {
				u.setUnreadMessagesCount(json.getInt("unreadMessages"));
			}
			if (json.has("notifications")) {
				u.setNotificationsCount(json.getInt("notifications"));
			}
			if (json.has("birthday")) {
				u.setBirthday(Helper.parseDate(json.getString("birthday")));
			}
			if (json.has("website")) {
				u.setWebsite(json.getString("website"));
			}
			if (json.has("bio")) {
				u.setBio(json.getString("bio"));
			}
			if (json.has("gender")) {
				u.setGender(json.getString("gender"));
			}
			return u;
		} catch (JSONException e) {
			throw new DataFormatException("Could not parse User",
					json.toString(), e);
		}
	}

	/**
	 * Wraps fillMessageData with a new PrivateMessage.
	 */
	public static PrivateMessage getMessage(JSONObject data)
			throws DataFormatException {
		return fillMessageData(new PrivateMessage(), data);
	}

	public static List<PrivateMessage> getMessages(JSONArray arr)
			throws DataFormatException {
		List<PrivateMessage> l = new ArrayList<PrivateMessage>();

		for (int i = 0; i < arr.length(); i++) {
			try {
				l.add(getMessage(arr.getJSONObject(i)));
			} catch (JSONException e) {
				throw new DataFormatException(
						"Could not get Message data from JSON array",
						arr.toString(), e);
			}
		}

		return l;
	}

	/**
	 * The message "url" doubles as its id. Sender and each receiver go through the user cache;
	 * "receivers" is required, and an empty array gives an empty receiver list.
	 */
	public static PrivateMessage fillMessageData(PrivateMessage msg,
			JSONObject data) throws DataFormatException {
		try {
			msg.setId(data.getString("url"));
			msg.setSender(getUser(data.getJSONObject("sender")));
			msg.setTitle(data.getString("title"));
			msg.setText(data.getString("text"));
			msg.setUnread(data.getBoolean("unread"));
			msg.setTimestamp(Helper.parseDateTime(data.getString("timestamp")));
			msg.setThreadId(getStringOrNull(data, "threadId"));
			JSONArray receivers = data.getJSONArray("receivers");
			List<User> recList = new ArrayList<User>();
			for (int i = 0; i < receivers.length(); i++) {
				recList.add(getUser(receivers.getJSONObject(i)));
			}
			msg.setReceivers(recList);

			return msg;
		} catch (JSONException e) {
			throw new DataFormatException("Could not parse PrivateMessage",
					data.toString(), e);
		}
	}

	public static List<Notification> getNotifications(JSONArray arr,
			HashMap<String, Category> categories) throws DataFormatException {
		List<Notification> l = new ArrayList<Notification>();
		for (int i = 0; i < arr.length(); i++) {
			try {
				l.add(getNotification(arr.getJSONObject(i), categories));
			} catch (JSONException e) {
				throw new DataFormatException(
						"Could not get Notification data from JSON array",
						arr.toString(), e);
			}
		}

		return l;
	}

	/**
	 * Parses the common notification fields, then reads "payload" according to the parsed type.
	 * Types outside the handled cases leave every payload unset.
	 */
	public static Notification getNotification(JSONObject obj,
			HashMap<String, Category> categories) throws DataFormatException {
		try {
			Notification not = new Notification();
			not.setUrl(obj.getString("url"));
			not.setType(Notification.MessageType.parse(obj.getString("type")));
			not.setSender(getUser(obj.getJSONObject("sender")));
			not.setText(obj.getString("text"));
			not.setUnread(obj.getBoolean("unread"));
			not.setTimestamp(Helper.parseDateTime(obj.getString("timestamp")));
			switch (not.getType()) {
			case COMMENT:
			case LIKE:
			case REWANT:
			case TAG:
				// get() still throws if "payload" is missing; only a present but non-object value,
				// such as a JSON null for a deleted want, is tolerated and just logged.
				Object payload = obj.get("payload");
				if (payload instanceof JSONObject) {
					not.setWantPayload(getWantFromJson(
							(JSONObject) payload, categories));
				} else {
					Log.w(TAG, "Want does not exist anymore");
				}
				break;
			// Follow and private-message payloads must be objects; anything else aborts the
			// notification with DataFormatException.
			case FOLLOW:
				not.setUserPayload(getUser(obj.getJSONObject("payload")));
				break;
			case PRIVATE_MESSAGE:
				not.setMessagePayload(getMessage(obj.getJSONObject("payload")));
				break;
			default: // Nothing to do
			}
			return not;
		} catch (JSONException e) {
			throw new DataFormatException("Could not parse Notification",
					obj.toString(), e);
		}
	}

	/**
	 * Reads the "paging" block next to the data. For example paging
	 * {"page":2,"numPages":5,"total":93} gives a PagedResult with page 2, 5 pages and 93 items,
	 * wrapping the already parsed list.
	 */
	public static <T> PagedResult<T> getPagingData(JSONObject ret, List<T> l)
			throws DataFormatException {
		try {
			JSONObject pag = ret.getJSONObject("paging");
			int page = pag.getInt("page");
			int maxPages = pag.getInt("numPages");
			int max = pag.getInt("total");
			return new PagedResult<T>(page, maxPages, max, l);
		} catch (JSONException e) {
			throw new DataFormatException("Could not get paged data",
					ret.toString(), e);
		}
	}
}
