/*
 * Runs LiveWantsServer end to end against the server replacement that AppTest starts: sign-up,
 * login and logout, lists and categories, the whole life of a want, and following. Accounts come
 * from signUp with unique names. as() switches the user the client acts for by setting, storing it
 * and clearing cached user data. assertFails checks the status code, and optionally the message,
 * of a ServerStatusException; pictures are small generated JPEGs whose uploaded bytes are
 * downloaded again and compared.
 */
package com.b2.livewants.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.b2.livewants.AppTest;
import com.b2.livewants.domain.Category;
import com.b2.livewants.domain.Comment;
import com.b2.livewants.domain.User;
import com.b2.livewants.domain.Want;
import com.b2.livewants.domain.WantList;
import com.b2.livewants.utils.Helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The app's client (LiveWantsServer) against the server replacement. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWantsServerTest extends AppTest {

	private LiveWantsServer server;

	@Before
	public void noDeviceLocation() {
		// Runs after AppTest's own @Before, so singletons are reset and ctx is set by then.
		server = LiveWantsServer.getInstance(ctx);
		noDeviceLocation(ctx);
	}

	/** The settings with "use location" off. */
	static void noDeviceLocation(Context ctx) {
		// commit writes synchronously, so the setting is in place before the test's first call.
		ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("preference_use_location", false).commit();
	}

	/** The user goes on in the app, as after logging in. */
	static void as(User u) {
		LiveWantsServer.getInstance(RuntimeEnvironment.getApplication()).setUser(u);
		DataStore.getInstance(RuntimeEnvironment.getApplication()).saveUser(u);
		DataCache.getInstance().deleteUserData();
	}

	static void assertFails(int code, String message, Callable<?> call) throws Exception {
		try {
			// fail throws AssertionError, which is not a ServerStatusException, so a call that
			// succeeds escapes the catch and fails the test.
			call.call();
			fail("expected status " + code);
		} catch (ServerStatusException e) {
			assertEquals(code, e.getCode());
			// A null message checks only the status code.
			if (message != null) {
				assertEquals(message, e.getMessage());
			}
		}
	}

	private File picture() throws Exception {
		Bitmap b = Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		File f = Helper.createTempJpegFile(ctx);
		FileOutputStream out = new FileOutputStream(f);
		// The later byte comparison uses this file's bytes, so any valid JPEG will do.
		assertTrue(b.compress(Bitmap.CompressFormat.JPEG, 90, out));
		out.close();
		return f;
	}

	private static byte[] download(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		try {
			// Reads the whole response body into memory.
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	@Test
	public void signUpLogInLogOutAndBadToken() throws Exception {
		User u = new User();
		String name = "sam" + System.nanoTime();
		u.setUsername(name);
		u.setName("Sam Lee");
		u.setEmail(name + "@example.com");
		u.setHometown("Kiel");
		File pic = picture();
		// register fills in and returns the very object it was given, and makes it the client's
		// current user.
		assertSame(u, server.register(u, "secret1", pic));
		assertTrue(u.isLoggenIn());
		assertSame(u, server.getUser());
		// The stored picture must come back byte for byte as uploaded.
		assertArrayEquals(Files.readAllBytes(pic.toPath()), download(u.getPictureUrl()));

		User again = new User();
		again.setUsername(name);
		again.setName("Other");
		again.setEmail("x@example.com");
		again.setHometown("");
		// A taken username gives 409.
		assertFails(409, null, () -> server.register(again, "secret2", null));
		assertFails(401, "Wrong username or password", () -> server.login(name, "wrong"));
		// A failed login leaves the current user in place.
		assertSame(u, server.getUser());

		User in = server.login(name, "secret1");
		assertSame(in, server.getUser());
		assertEquals(u.getId(), in.getId());
		// Each login issues a new token.
		assertNotEquals(u.getToken(), in.getToken());
		assertEquals("Kiel", in.getHometown());
		assertEquals(name + "@example.com", in.getEmail());

		server.logout();
		// Logout drops the user from DataCache.
		assertNull(DataCache.getInstance().getUser(in.getId()));
		// the token of the ended session is refused
		server.setUser(in);
		assertFails(401, "Invalid authToken", () -> server.updateUser());
	}

	@Test
	public void listsAndCategories() throws Exception {
		User a = signUp("lena");
		// If no category is named "Shoes", shoes stays null and the next line throws
		// NullPointerException rather than failing an assertion.
		Category shoes = null;
		for (Category c : server.getCategories()) {
			if (c.getName().equals("Shoes")) {
				shoes = c;
			}
		}
		assertEquals("Fashion", shoes.getParent().getName());

		List<WantList> mine = server.getMyWantLists();
		assertEquals(1, mine.size());
		// A new account starts with one list whose category sits under "Other".
		assertEquals("Other", mine.get(0).getCategory().getParent().getName());

		WantList wl = new WantList();
		wl.setName("Sneakers & more");
		wl.setCategory(shoes);
		assertSame(wl, server.saveOrCreateWantList(wl));
		assertTrue(wl.getId().length() > 0);
		assertEquals(2, server.getMyWantLists().size());
		wl.setName("Sneakers & boots");
		// wl now has an id, so this save updates it and the count stays 2.
		assertSame(wl, server.saveOrCreateWantList(wl)); // saved, not created again
		assertEquals(2, server.getMyWantLists().size());

		as(signUp("ole"));
		List<WantList> seen = server.getUserWantLists(a);
		assertEquals(2, seen.size());
		// The order of lists isn't fixed, so the list is picked by id.
		WantList made = seen.get(0).getId().equals(wl.getId()) ? seen.get(0) : seen.get(1);
		assertEquals("Sneakers & boots", made.getName());
		// Same instances: category and owner come back as the objects already known to the client,
		// not new copies.
		assertSame(shoes, made.getCategory());
		assertSame(a, made.getUser());
	}

	@Test
	public void wantWithPictureEditedViewedLikedRewantedCommentedDeleted() throws Exception {
		User a = signUp("mara");
		final Want w = new Want();
		w.setText("Red bike");
		w.setWantList(server.getMyWantLists().get(0));
		w.setHasLocation(false);
		w.setFinishBy(Helper.parseDate("2030-06-01"));
		// The query characters must survive the round trip unchanged.
		w.setLink("http://shop.example/bike?id=3&size=m");
		File pic = picture();
		assertSame(w, server.saveOrCreateWant(w, pic));
		// A want's id is its URL.
		assertTrue(w.getId().startsWith("http"));
		assertArrayEquals(Files.readAllBytes(pic.toPath()), download(w.getImage().getImageUrl()));
		// The thumbnail is only checked for being non-empty, not compared with the upload.
		assertTrue(download(w.getImage().getThumbnailUrl()).length > 0);

		w.setText("Red bike, size M");
		w.setStatus(Want.Status.IN);
		w.setFinishBy(Helper.parseDate("2030-07-01"));
		server.saveOrCreateWant(w, null);

		User b = signUp("nils");
		as(b);
		Want seen = new Want();
		seen.setUrl(w.getUrl());
		// getWant fills in the object it is given, found by its URL.
		server.getWant(seen);
		assertEquals("Red bike, size M", seen.getText());
		assertEquals(Want.Status.IN, seen.getStatus());
		assertEquals("2030-07-01", Helper.formatDate(seen.getFinishBy()));
		assertEquals("http://shop.example/bike?id=3&size=m", seen.getLink());
		assertEquals(a, seen.getUser());
		assertFalse(seen.hasLocation());

		// The view counter starts at 0, so one view gives 1.
		assertEquals(1, server.incrementWantViews(seen).getViewsCount());
		server.likeWant(seen, true);
		assertTrue(seen.isLike());
		assertEquals(1, seen.getLikesCount());
		assertTrue(seen.getLikedBy().contains(b));
		// Unliking brings the count back to 0.
		server.likeWant(seen, false);
		assertEquals(0, seen.getLikesCount());
		// The rewant is a new want in b's first list, owned by b, with the original text.
		Want rw = server.rewant(seen, server.getMyWantLists().get(0));
		assertEquals(b, rw.getUser());
		assertEquals("Red bike, size M", rw.getText());
		assertTrue(seen.getRewantedBy().contains(b));
		Comment c = new Comment();
		c.setText("Nice one!");
		// saveComment sets the comment's author to the current user.
		server.saveComment(seen, c);
		assertEquals(b, c.getUser());
		assertEquals(1, seen.getCommentsCount());

		as(a);
		// Read again as the owner: one view, no likes after the unlike, one rewant and b's
		// comment.
		server.getWant(w);
		assertEquals(1, w.getViewsCount());
		assertEquals(0, w.getLikesCount());
		assertEquals(1, w.getRewantsCount());
		assertEquals(List.of(b), w.getRewantedBy());
		assertEquals("Nice one!", w.getComments().get(0).getText());
		// The rewant names a as the user it came from.
		assertEquals(a, server.getWant(rw).getRewantFromUser());

		server.deleteWant(w);
		// Deleting removes the want from DataCache, and the server answers 410 for it afterwards.
		assertNull(DataCache.getInstance().getWant(w.getId()));
		assertFails(410, null, () -> server.getWant(w));
	}

	@Test
	public void followAndUnfollowCounts() throws Exception {
		User a = signUp("ida");
		User b = signUp("tom");
		// b, signed up last, is the current user and follows a; b's own following count updates
		// right away.
		server.followUser(a);
		assertTrue(a.isFollowing());
		assertEquals(1, b.getFollowingCount());
		assertEquals(a, server.getFollowingUsers().get(0));

		as(a);
		// a's follower count is only seen after updateUser reloads a.
		server.updateUser();
		assertEquals(1, a.getFollowersCount());
		assertEquals(b, server.getFollowers().get(0));

		as(b);
		server.unfollowUser(a);
		assertFalse(a.isFollowing());
		assertEquals(0, b.getFollowingCount());
		// After the unfollow a has no followers, and a reload confirms b follows no one.
		assertTrue(server.getFollowers(a).isEmpty());
		server.updateUser();
		assertEquals(0, b.getFollowingCount());
	}
}
