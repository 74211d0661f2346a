/*
 * Tests JsonParser on users, categories, wants and notifications built from JSON text. The texts
 * use single quotes, and json() turns them into double quotes to keep them readable. user() and
 * want() write the shared fields and splice in a caller's fragment, so each test changes only the
 * part it checks. Parsing also fills DataCache, which assertSame checks against the returned
 * objects.
 */
package com.b2.livewants.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.b2.livewants.AppTest;
import com.b2.livewants.domain.Category;
import com.b2.livewants.domain.Notification;
import com.b2.livewants.domain.User;
import com.b2.livewants.domain.Want;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class JsonParserTest extends AppTest {

	/**
	 * Two categories where the second names the first through parentId; getCategories resolves
	 * that id into a parent reference.
	 */
	private static final String CATS = "[{'id':'1','name':'Fashion','icon':'f'},{'id':'11','name':'Shoes','icon':'s','parentId':'1'}]";

	private static JSONObject json(String s) throws Exception {
		// Every single quote is replaced, so a test text can't contain an apostrophe.
		return new JSONObject(s.replace('\'', '"'));
	}

	private static String user(String id, String counts) {
		// counts is pasted raw after a comma, so it must be one or more fields with no leading or
		// trailing comma.
		return "{'id':'" + id + "','url':'u/" + id + "','username':'n" + id + "','name':'N','fbUid':''," + counts + "}";
	}

	private static String want(String url, String extra) {
		// extra goes just before the closing brace, so it must be empty or start with a comma; the
		// nested list's category carries only id "11", to be looked up in the parsed category map.
		return "{'url':'" + url + "','text':'A bike','link':'','viewsCount':3,'likesCount':2,'commentsCount':1,"
				+ "'rewantsCount':0,'userLikes':true,'timestamp':'2013-02-03T04:05:06Z','finishBy':'2013-03-01',"
				+ "'status':'in progress','user':" + user("9", "'followersCount':0,'followingCount':0")
				+ ",'list':{'id':'5','url':'l/5','name':'Shoes','created':'2013-01-01T00:00:00Z','category':{'id':'11'}}"
				+ extra + "}";
	}

	@Test
	public void readsBothUserShapes() throws Exception {
		// New shape: followersCount and followingCount plus token, unread counts, birthday and
		// email.
		User n = JsonParser.getUser(json(user("1", "'followersCount':3,'followingCount':2,'following':true,"
				+ "'authToken':'t1','unreadMessages':4,'notifications':5,'birthday':'1990-05-04','email':'a@b.c'")));
		assertTrue(n.usesNewServer());
		assertTrue(n.isFollowing());
		assertEquals(3, n.getFollowersCount());
		assertEquals(2, n.getFollowingCount());
		assertEquals("t1", n.getToken());
		assertEquals(4, n.getUnreadMessagesCount());
		assertEquals(5, n.getNotificationsCount());
		assertEquals("1990-05-04", com.b2.livewants.utils.Helper.formatDate(n.getBirthday()));
		assertEquals("a@b.c", n.getEmail());

		// Old shape: "followers" and "following" are plain counts; such a user reports
		// usesNewServer false, no follow flag and no email.
		User o = JsonParser.getUser(json(user("2", "'followers':7,'following':6")));
		assertFalse(o.usesNewServer());
		assertFalse(o.isFollowing());
		assertEquals(7, o.getFollowersCount());
		assertEquals(6, o.getFollowingCount());
		assertNull(o.getEmail());

		// a cached user is handed back as is, unless a fresh one is asked for (as login does)
		JSONObject again = json(user("2", "'followers':8,'following':6"));
		// Same id "2": the cached object comes back and the new count 8 is ignored.
		assertSame(o, JsonParser.getUser(again));
		// Passing true reads the fresh count 8 and makes this object the cached one.
		User fresh = JsonParser.getUser(again, true);
		assertEquals(8, fresh.getFollowersCount());
		assertSame(fresh, DataCache.getInstance().getUser("2"));
	}

	@Test
	public void readsWantsWithAndWithoutLocationAndCategoriesWithParents() throws Exception {
		HashMap<String, Category> cats = JsonParser.getCategories(new JSONArray(CATS.replace('\'', '"')));
		assertEquals("Fashion", cats.get("11").getParent().getName());
		assertNull(cats.get("1").getParent());

		// The location and picture fields are optional and appear only in this want.
		Want w = JsonParser.getWantFromJson(json(want("w/1", ",'location':{'latitude':53.5,'longitude':10.0},"
				+ "'picture':{'image':'i/1','thumbnail':'i/1/t'}")), cats);
		assertTrue(w.hasLocation());
		assertEquals(53.5, w.getLatitude(), 0);
		assertEquals(10.0, w.getLongitude(), 0);
		assertEquals("i/1/t", w.getImage().getThumbnailUrl());
		// The status text "in progress" maps to Status.IN.
		assertEquals(Want.Status.IN, w.getStatus());
		assertEquals("2013-03-01", com.b2.livewants.utils.Helper.formatDate(w.getFinishBy()));
		assertTrue(w.isLike());
		// The list's category, given only by id, is the very Category object from the map.
		assertSame(cats.get("11"), w.getWantList().getCategory());
		assertSame(w, DataCache.getInstance().getWant("w/1"));

		// An empty extra leaves out location and picture, so neither is set.
		Want plain = JsonParser.getWantFromJson(json(want("w/2", "")), cats);
		assertFalse(plain.hasLocation());
		assertNull(plain.getImage());
	}

	@Test
	public void readsNotificationPayloadsByType() throws Exception {
		HashMap<String, Category> cats = JsonParser.getCategories(new JSONArray(CATS.replace('\'', '"')));
		// head ends with a comma so each case can add its own type and payload.
		String head = "{'url':'n/1','sender':" + user("3", "'followersCount':0,'followingCount':0")
				+ ",'text':'t','unread':true,'timestamp':'2013-02-03T04:05:06Z',";

		// For a Like the payload is read as a want.
		Notification like = JsonParser.getNotification(json(head + "'type':'Like','payload':" + want("w/3", "") + "}"), cats);
		assertEquals(Notification.MessageType.LIKE, like.getType());
		assertEquals("w/3", like.getWantPayload().getUrl());
		assertTrue(like.isUnread());

		// the want was deleted: the payload is false and the notification stays without a want
		Notification gone = JsonParser.getNotification(json(head + "'type':'Comment','payload':false}"), cats);
		assertEquals(Notification.MessageType.COMMENT, gone.getType());
		assertNull(gone.getWantPayload());

		// For a Follow the payload is read as a user.
		Notification follow = JsonParser.getNotification(json(head + "'type':'Follow','payload':"
				+ user("4", "'followersCount':1,'followingCount':0") + "}"), cats);
		assertEquals("4", follow.getUserPayload().getId());

		// For a private message the payload is a message with its own sender, title, thread id and
		// receivers.
		Notification pm = JsonParser.getNotification(json(head + "'type':'PrivateMesage','payload':{'url':'m/1','sender':"
				+ user("3", "'followersCount':0,'followingCount':0") + ",'title':'Hi','text':'x','unread':true,"
				+ "'timestamp':'2013-02-03T04:05:06Z','threadId':'1','receivers':[]}}"), cats);
		assertEquals(Notification.MessageType.PRIVATE_MESSAGE, pm.getType());
		assertEquals("Hi", pm.getMessagePayload().getTitle());
		assertEquals("1", pm.getMessagePayload().getThreadId());
	}
}
