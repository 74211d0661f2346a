/*
 * Runs the app's list queries against LiveWantsServer. Each test first creates users, wants,
 * messages and likes through the server singleton, then reads them back through a query. The page
 * helper drives a query the way the list adapters do: it sets a listener, executes, waits until
 * the listener has stored either a result or an error, and returns the query's whole list.
 * Repeated calls on one query object therefore load and return successive pages. Every posted want
 * text carries a per-test tag, so text searches match only this test's wants, and texts strips the
 * tag off again for comparing.
 */
package com.b2.livewants.data;

import static com.b2.livewants.data.LiveWantsServerTest.as;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.b2.livewants.AppTest;
import com.b2.livewants.data.queries.AbstractListServerQuery;
import com.b2.livewants.data.queries.DiscoverWantsQuery;
import com.b2.livewants.data.queries.DiscoverWantsQuery.DiscoverType;
import com.b2.livewants.data.queries.GetLikedWantsQuery;
import com.b2.livewants.data.queries.GetNotificationsQuery;
import com.b2.livewants.data.queries.GetPrivateMessageQuery;
import com.b2.livewants.data.queries.GetRelatedUsersQuery;
import com.b2.livewants.data.queries.GetUserWantsQuery;
import com.b2.livewants.data.queries.GetWantListWantsQuery;
import com.b2.livewants.data.queries.GetWantListsQuery;
import com.b2.livewants.data.queries.GetWantsQuery;
import com.b2.livewants.data.queries.PagedResult;
import com.b2.livewants.domain.Category;
import com.b2.livewants.domain.Comment;
import com.b2.livewants.domain.Notification;
import com.b2.livewants.domain.Notification.MessageType;
import com.b2.livewants.domain.PrivateMessage;
import com.b2.livewants.domain.User;
import com.b2.livewants.domain.Want;
import com.b2.livewants.domain.WantList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The app's data/queries, run as the app runs them, against the server replacement. */
public class QueriesTest extends AppTest {

	/**
	 * Obtained before each test; all seeding goes through it, so the queries see the same data.
	 */
	private LiveWantsServer server;
	private String tag;

	@Before
	public void noDeviceLocation() {
		server = LiveWantsServer.getInstance(ctx);
		LiveWantsServerTest.noDeviceLocation(ctx);
		// Unique per run from System.nanoTime, so a search for it ignores wants that earlier tests
		// left on the server.
		tag = "q" + System.nanoTime();
	}

	/** Loads the next page as the adapters do and waits for it. */
	@SuppressWarnings("unchecked")
	private <T> List<T> page(AbstractListServerQuery<T> q) throws Exception {
		// A one-element array because the anonymous listener can only write to effectively final
		// locals; it ends up holding the PagedResult or the Exception, whichever callback fires.
		final Object[] r = new Object[1];
		q.setOnResultLisener(new AbstractListServerQuery.OnResultListener<T>() {
			public void onResult(AbstractListServerQuery<T> query, PagedResult<T> result) {
				r[0] = result;
			}

			public void onError(Exception e) {
				r[0] = e;
			}
		});
		q.execute();
		waitFor("a page", () -> r[0] != null);
		// The query's error is rethrown, so the test fails with the real exception rather than on
		// an empty list.
		if (r[0] instanceof Exception) {
			throw (Exception) r[0];
		}
		// Answers the query's accumulated list, not just the new page, so a second call on the
		// same query returns the items of every page loaded so far (2, then 4, then 5 in
		// pagesAndTheOddCountStash).
		return q.getList();
	}

	private Want post(String text, WantList list, double lat, double lon) throws Exception {
		Want w = new Want();
		w.setText(text + " " + tag);
		// A null list means the current user's first list on the server.
		w.setWantList(list != null ? list : server.getMyWantLists().get(0));
		// A latitude of 0 counts as no location; tests pass 0, 0 for wants that should have none.
		w.setHasLocation(lat != 0);
		w.setLatitude(lat);
		w.setLongitude(lon);
		return server.saveOrCreateWant(w, null);
	}

	private PrivateMessage send(User to, String title, String text, String threadId) throws Exception {
		// Sent from the current server user to one recipient; a null threadId starts a new thread,
		// while the thread id of an earlier message makes this a reply in that thread.
		PrivateMessage m = new PrivateMessage(null, server.getUser(), Arrays.asList(to), title, text);
		m.setThreadId(threadId);
		return server.sendMessage(m);
	}

	private static List<String> texts(List<Want> l) {
		List<String> s = new ArrayList<String>();
		for (Want w : l) {
			// Keeps only the first word, dropping the tag that post appended, so "Laptop q123"
			// becomes "Laptop".
			s.add(w.getText().split(" ")[0]);
		}
		return s;
	}

	@Test
	public void messagesThreadedUnreadFirstAndRead() throws Exception {
		User a = signUp("eva");
		User b = signUp("jan");
		as(a);
		PrivateMessage lunch = send(b, "Lunch?", "At noon?", null);
		Thread.sleep(1100); // the server's times are in seconds
		as(b);
		send(a, "Re: Lunch?", "Sure", lunch.getThreadId());
		Thread.sleep(1100);
		as(a);
		send(b, "Books", "Got the book", null);

		as(b);
		List<PrivateMessage> threads = page(new GetPrivateMessageQuery(ctx));
		// b sees two threads, with the newest activity first: Books, sent last, comes before
		// Lunch?, and the reply Sure is nested under Lunch? rather than listed as a thread of its
		// own.
		assertEquals(2, threads.size());
		assertEquals("Books", threads.get(0).getTitle());
		assertEquals("Lunch?", threads.get(1).getTitle());
		assertEquals("Sure", threads.get(1).getReplies().get(0).getText());
		server.updateUser();
		assertEquals(2, b.getUnreadMessagesCount());

		server.setMessageRead(threads.get(0));
		// Marking the message read lowers the local count at once; updateUser then shows that the
		// server kept the change.
		assertEquals(1, b.getUnreadMessagesCount());
		server.updateUser();
		assertEquals(1, b.getUnreadMessagesCount());
		threads = page(new GetPrivateMessageQuery(ctx));
		// With Books read, Lunch? moves to the front, so unread threads sort ahead of read ones;
		// Books, now second, is no longer unread.
		assertEquals("Lunch?", threads.get(0).getTitle());
		assertFalse(threads.get(1).isThreadUnread());
	}

	@Test
	public void notificationsMadeByOthersAndRead() throws Exception {
		User a = signUp("kim");
		Want w = post("Lamp", null, 0, 0);
		User b = signUp("lou");
		as(b);
		server.followUser(a);
		server.likeWant(w, true);
		server.getWant(w);
		Comment c = new Comment();
		c.setText("Where from?");
		server.saveComment(w, c);
		send(a, "Hello", "Hi Kim", null);

		as(a);
		List<Notification> l = page(new GetNotificationsQuery(ctx));
		// b's follow, like, comment and message give a four notifications, newest first: the
		// message leads and the follow comes last.
		assertEquals(4, l.size());
		assertEquals(MessageType.PRIVATE_MESSAGE, l.get(0).getType());
		assertEquals("Hello", l.get(0).getMessagePayload().getTitle());
		assertEquals(MessageType.COMMENT, l.get(1).getType());
		assertEquals(MessageType.LIKE, l.get(2).getType());
		assertEquals(w.getUrl(), l.get(2).getWantPayload().getUrl());
		assertEquals(MessageType.FOLLOW, l.get(3).getType());
		assertEquals(b, l.get(3).getUserPayload());
		server.updateUser();
		assertEquals(4, a.getNotificationsCount());

		// Marks the like notification read: the count drops from 4 to 3 locally and stays 3 after
		// updateUser.
		server.setNotificationRead(l.get(2));
		assertEquals(3, a.getNotificationsCount());
		server.updateUser();
		assertEquals(3, a.getNotificationsCount());

		// After the want is deleted, its like notification stays in the list and stays read, but
		// it no longer carries the want.
		server.deleteWant(w);
		l = page(new GetNotificationsQuery(ctx));
		assertEquals(4, l.size());
		assertFalse(l.get(2).isUnread());
		assertNull(l.get(2).getWantPayload());
	}

	@Test
	public void searchByTextAndDistanceAndDiscover() throws Exception {
		signUp("pia");
		WantList mine = server.getMyWantLists().get(0);
		WantList gadgets = new WantList();
		gadgets.setName("Gadgets");
		// Category "32" must be "3" or a child of it, since the CATEGORY discovery for "3" below
		// finds the gadgets want.
		gadgets.setCategory(server.getCategoriesMap().get("32"));
		server.saveOrCreateWantList(gadgets);
		Want hamburg = post("Laptop", gadgets, 53.55, 9.99);
		Want munich = post("Case", mine, 48.14, 11.58);
		post("Map", mine, 0, 0);
		as(signUp("rex"));
		server.likeWant(munich, true);

		// Without a position, all three tagged wants match, newest first: Map, Case, Laptop.
		assertEquals(Arrays.asList("Map", "Case", "Laptop"), texts(page(new GetWantsQuery(ctx, tag, 0, 0))));
		// From a point near Hamburg the default distance keeps only the Laptop. Munich lies
		// roughly 600 km away, and the Map has no location.
		assertEquals(Arrays.asList("Laptop"), texts(page(new GetWantsQuery(ctx, tag, 53.5, 10.0))));
		GetWantsQuery far = new GetWantsQuery(ctx, tag, 53.5, 10.0);
		far.setDistance(700);
		// A distance of 700 takes in Munich, about 600 km off, but never the Map, which has no
		// location.
		assertEquals(Arrays.asList("Case", "Laptop"), texts(page(far)));

		DiscoverWantsQuery popular = new DiscoverWantsQuery(ctx, DiscoverType.POPULAR, null);
		popular.disablePaging();
		List<Want> all = page(popular);
		// munich has rex's like and hamburg has none, so an order by likes, highest first, puts
		// munich first.
		assertTrue(all.indexOf(munich) < all.indexOf(hamburg));
		for (int i = 1; i < all.size(); i++) {
			assertTrue(all.get(i - 1).getLikesCount() >= all.get(i).getLikesCount());
		}

		Category tech = server.getCategoriesMap().get("3");
		List<Want> inTech = page(new DiscoverWantsQuery(ctx, DiscoverType.CATEGORY, tech, null));
		assertTrue(inTech.contains(hamburg));
		assertFalse(inTech.contains(munich));
		for (Want w : inTech) {
			Category c = w.getWantList().getCategory();
			assertTrue(c == tech || c.getParent() == tech);
		}
	}

	@Test
	public void pagesAndTheOddCountStash() throws Exception {
		signUp("max");
		// Posted from E to A, so the newest-first order is A, B, C, D, E.
		for (String t : new String[] { "E", "D", "C", "B", "A" }) {
			post(t, null, 0, 0);
		}
		GetWantsQuery plain = new GetWantsQuery(ctx, tag, 0, 0);
		plain.setResultsPerPage(2);
		assertEquals(2, page(plain).size());
		assertTrue(plain.hasMorePages());
		// Two per page: the first call gives 2, the second adds two for 4, and the third adds the
		// last for 5.
		assertEquals(4, page(plain).size());
		assertEquals(Arrays.asList("A", "B", "C", "D", "E"), texts(page(plain)));
		assertFalse(plain.hasMorePages());
		assertEquals(5, plain.getTotalCount());

		// the tile grid wants an odd count until the last page: one item waits for the next page
		GetWantsQuery odd = new GetWantsQuery(ctx, tag, 0, 0);
		odd.setResultsPerPage(2);
		odd.setNeedsOddResultCount(true);
		// The first page is A, B. An odd count is required and more pages follow, so B is held
		// back and only A shows.
		assertEquals(Arrays.asList("A"), texts(page(odd)));
		odd.reset(); // a refresh starts over without the item held for the dropped list
		assertEquals(Arrays.asList("A"), texts(page(odd)));
		// The held B returns with the page C, D, and D is held back this time, giving A, B, C.
		assertEquals(Arrays.asList("A", "B", "C"), texts(page(odd)));
		// On the last page nothing is held back, so D and E both appear.
		assertEquals(Arrays.asList("A", "B", "C", "D", "E"), texts(page(odd)));
	}

	@Test
	public void profileListsWantsLikesAndFollowers() throws Exception {
		User a = signUp("uma");
		Want w = post("Kite", null, 0, 0);
		User b = signUp("vic");
		as(b);
		server.followUser(a);
		server.likeWant(w, true);

		// Read as b, a has exactly one list, the default one that holds the Kite.
		List<WantList> lists = page(new GetWantListsQuery(ctx, a));
		assertEquals(1, lists.size());
		assertEquals(Arrays.asList("Kite"), texts(page(new GetWantListWantsQuery(ctx, lists.get(0).getId()))));
		assertEquals(Arrays.asList("Kite"), texts(page(new GetUserWantsQuery(ctx, a))));
		assertEquals(Arrays.asList("Kite"), texts(page(new GetLikedWantsQuery(ctx, b) {
		})));
		// With false and a, the query returns a's followers, which is b; with true alone, it
		// returns whom the current user b follows, which is a.
		assertEquals(Arrays.asList(b), page(new GetRelatedUsersQuery(ctx, false, a)));
		assertEquals(Arrays.asList(a), page(new GetRelatedUsersQuery(ctx, true)));
	}
}
