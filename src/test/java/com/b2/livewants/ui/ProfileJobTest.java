/*
 * Drives the profile screens end to end under Robolectric against the app's server client. The
 * tests cover another user's profile reached from one's own followers, with its tabs and the
 * follow and unfollow buttons; one's own picture replaced from the camera, the gallery and a local
 * web page; a profile opened by Facebook id across a saved state; and a follow tapped in a list
 * row that is then reused. Other users act through as(), which swaps the client's user and clears
 * cached data, so every such setup happens before the main screen opens. Screens load
 * asynchronously, so each step waits with await or waitFor before reading views.
 */
package com.b2.livewants.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.b2.livewants.R;
import com.b2.livewants.data.DataCache;
import com.b2.livewants.domain.User;
import com.b2.livewants.domain.Want;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Relies on SocialTest for as(), post(), onServer(), tapRow() and tab(), and on its base for sign
 * up, clicks and waiting.
 */
public class ProfileJobTest extends SocialTest {

	@Test
	public void anotherUsersProfileFromOwnFollowers() throws Exception {
		final User anna = signUp("anna"), bob = signUp("bob");
		// The want is posted as anna so that bob can like it; it later becomes the only row of
		// bob's Likes tab.
		final Want bike = as(anna, () -> post("a red bike"));
		// Bob's follow makes anna's follower count 1, and his own post gives his Wants tab its
		// single row.
		as(bob, () -> {
			server().followUser(anna);
			server().likeWant(bike, true);
			return post("a kayak");
		});
		final MainScreenActivity a = openMainScreen(anna);
		// The follower count reaches the local user through a sync after opening, so the About tab
		// is only read once the user object shows 1.
		waitFor("synced counts", () -> anna.getFollowersCount() == 1);
		click(a.findViewById(R.id.profile_layout));
		await(a, UserProfileFragment.class);
		View about = tab(a, "About");
		assertEquals("1", ((TextView) about.findViewById(R.id.followers)).getText().toString());
		// On one's own profile the action image is visible; pickPicture taps it to open the
		// editor.
		assertEquals(View.VISIBLE, a.findViewById(R.id.action_image).getVisibility());
		click(about.findViewById(R.id.followers));
		await(a, UserListFragment.class);
		final AdapterView<?> users = (AdapterView<?>) a.findViewById(android.R.id.list);
		waitFor("followers", () -> users.getAdapter().getCount() == 1);
		tapRow(users, 0);
		// The username view appears only once bob's profile has replaced the list, so the lambda
		// checks for null before it compares the handle.
		waitFor("bob", () -> a.findViewById(R.id.username) != null && text(a, R.id.username).equals("@" + bob.getUsername()));
		// Anna does not follow bob yet, so the follow button is the one shown.
		assertEquals(View.VISIBLE, a.findViewById(R.id.follow).getVisibility());
		final AdapterView<?> wants = (AdapterView<?>) tab(a, "Wants");
		waitFor("wants", () -> wants.getAdapter().getCount() == 1);
		assertEquals("a kayak", ((Want) wants.getAdapter().getItem(0)).getText());
		final AdapterView<?> likes = (AdapterView<?>) tab(a, "Likes");
		waitFor("likes", () -> likes.getAdapter().getCount() == 1);
		assertEquals("a red bike", ((Want) likes.getAdapter().getItem(0)).getText());
		click(a.findViewById(R.id.follow));
		waitFor("following", () -> a.findViewById(R.id.unfollow).getVisibility() == View.VISIBLE);
		// onServer reads bob afresh from the server through a copy, so the count is not the one
		// cached on screen.
		assertEquals(1, onServer(bob).getFollowersCount());
		click(a.findViewById(R.id.unfollow));
		waitFor("not following", () -> a.findViewById(R.id.follow).getVisibility() == View.VISIBLE);
		assertEquals(0, onServer(bob).getFollowersCount());
		// Following a third time leaves anna following exactly one user, which the own-profile
		// checks at the end rely on.
		click(a.findViewById(R.id.follow));
		waitFor("following again", () -> a.findViewById(R.id.unfollow).getVisibility() == View.VISIBLE);
		final AdapterView<?> lists = (AdapterView<?>) tab(a, "Lists");
		// Bob has one list, the one his kayak went into through post(), which uses the first list.
		waitFor("lists", () -> lists.getAdapter().getCount() == 1);
		tapRow(lists, 0);
		await(a, WantListFragment.class);
		final AdapterView<?> listWants = (AdapterView<?>) a.findViewById(android.R.id.list);
		waitFor("list wants", () -> listWants.getAdapter().getCount() == 1);
		assertEquals("a kayak", ((Want) listWants.getAdapter().getItem(0)).getText());
		assertEquals("My wants", text(a, R.id.action_title));
		// Three backs leave the list's wants, bob's profile and the followers list, landing on
		// anna's profile.
		for (int back = 0; back < 3; back++) {
			a.onBackPressed();
		}
		waitFor("own profile", () -> text(a, R.id.username).equals("@" + anna.getUsername()));
		// After follow, unfollow and follow, the About tab and the server both count one followed
		// user.
		assertEquals("1", ((TextView) tab(a, "About").findViewById(R.id.following)).getText().toString());
		assertEquals(1, onServer(anna).getFollowingCount());
	}

	@Test
	public void ownPictureFromCameraGalleryAndWeb() throws Exception {
		final User anna = signUp("anna");
		// Port 0 lets the system choose a free port; the root path serves a page with one img tag
		// and every other path serves a 60-pixel-wide PNG.
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", x -> {
			boolean page = x.getRequestURI().getPath().equals("/");
			// The widths differ per source (40 camera, 50 gallery, 60 web), so savePicture can
			// tell from the bitmap width which pick is shown.
			byte[] b = page ? "<p><img src=\"/p.png\"></p>".getBytes() : picture(Bitmap.CompressFormat.PNG, 60);
			x.getResponseHeaders().set("Content-Type", page ? "text/html" : "image/png");
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		web.start();
		final MainScreenActivity a = openMainScreen(anna);
		click(a.findViewById(R.id.profile_layout));
		await(a, UserProfileFragment.class);
		pickPicture(a, R.id.camera);
		takePicture(a);
		// The camera result is expected at width 40.
		String first = savePicture(a, anna, 40);
		// gallery: the picked image comes back as an address
		File png = new File(ctx.getCacheDir(), "picked.png");
		// A 50-pixel-wide PNG in the cache directory plays the file the gallery returns.
		Files.write(png.toPath(), picture(Bitmap.CompressFormat.PNG, 50));
		pickPicture(a, R.id.gallery);
		// The result is delivered against the intent the editor started, as the gallery would
		// answer it.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(png)));
		String second = savePicture(a, anna, 50);
		// web: a page with one picture
		pickPicture(a, R.id.link);
		Dialog url = ShadowDialog.getLatestDialog();
		((TextView) url.findViewById(R.id.url)).setText("http://127.0.0.1:" + web.getAddress().getPort() + "/");
		click(url.findViewById(R.id.ok));
		String third = savePicture(a, anna, 60);
		final ImageView menu = (ImageView) a.findViewById(R.id.profile_image);
		// Width 60 in the menu header shows that the last saved picture also reached the side
		// menu, not only the editor.
		waitFor("menu picture", () -> menu.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) menu.getDrawable()).getBitmap().getWidth() == 60);
		web.stop(0);
		// Three distinct addresses mean each save uploaded a new picture rather than keeping the
		// old one.
		assertEquals(3, new HashSet<String>(Arrays.asList(first, second, third)).size());
		assertEquals(third, onServer(anna).getPictureUrl());
	}

	@Test
	public void profileOpenedByFacebookIdIsLoadedFromTheServer() throws Exception {
		final User anna = signUp("anna"), jonas = fbUser("100004000000002", "Jonas Keller");
		// With the user gone from the cache, the profile has to be looked up on the server by its
		// Facebook id.
		DataCache.getInstance().removeUser(jonas.getId());
		final MainScreenActivity a = openMainScreen(anna);
		a.showFragment(UserProfileFragment.create("100004000000002"));
		// Runs the pending transaction so that shown(a) returns the new profile fragment before
		// its state is saved.
		a.getSupportFragmentManager().executePendingTransactions();
		// the screen is saved, as on a rotation, while the lookup still runs
		Fragment.SavedState saved = a.getSupportFragmentManager().saveFragmentInstanceState(shown(a));
		waitFor("jonas", () -> a.findViewById(R.id.name) != null && text(a, R.id.name).equals(jonas.getName()));
		assertEquals("@" + jonas.getUsername(), text(a, R.id.username));
		assertEquals(View.VISIBLE, a.findViewById(R.id.follow).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.message).getVisibility());
		// Leaves the profile so that the restored fragment below is a fresh one, not the one still
		// loaded.
		a.popTopFragment();
		await(a, HomeFeedFragment.class);
		final UserProfileFragment again = new UserProfileFragment();
		// The restored fragment gets only the saved state, so it must find the user again from
		// what that state holds.
		again.setInitialSavedState(saved);
		a.showFragment(again);
		waitFor("jonas again", () -> shown(a) == again && text(a, R.id.name).equals(jonas.getName()));
	}

	@Test
	public void followTappedInARowThatIsThenReusedForAnotherUser() throws Exception {
		final User anna = signUp("anna"), bob = signUp("bob"), carl = signUp("carl");
		// Both follow anna, so her followers list has two rows and row 1 can take over row 0's
		// view.
		for (User u : Arrays.asList(bob, carl)) {
			as(u, () -> {
				server().followUser(anna);
				return null;
			});
		}
		final MainScreenActivity a = openMainScreen(anna);
		UserListFragment fr = new UserListFragment();
		// The list is shown directly with anna's followers, not reached through her profile.
		fr.setUser(anna, User.RelationType.FOLLOWERS);
		a.showFragment(fr);
		await(a, UserListFragment.class);
		final AdapterView<?> users = (AdapterView<?>) a.findViewById(android.R.id.list);
		waitFor("followers", () -> users.getAdapter().getCount() == 2);
		// The row is built without a recycled view, so b is this row's own button.
		View row = users.getAdapter().getView(0, null, users);
		Button b = (Button) row.findViewById(R.id.button);
		click(b);
		// The list reuses the row for the other follower while the request runs.
		users.getAdapter().getView(1, row, users);
		// After rebinding to the other follower the button is enabled again, so the pending state
		// of the first user's request does not carry over.
		assertTrue(b.isEnabled());
		// The tasks run one after another: once this marker has run, the follow task has posted its end.
		final boolean[] done = { false };
		// AsyncTask.SERIAL_EXECUTOR runs tasks in submission order, so this marker runs only after
		// the follow task queued before it.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done[0] = true);
		waitFor("follow request", () -> done[0]);
		waitFor("its end", () -> true);
		// The follow still reached the first follower's item even though its row now shows someone
		// else.
		assertTrue(((User) users.getAdapter().getItem(0)).isFollowing());
		// The reused row shows the other follower, who is not followed, so the finished request
		// must not have written into it.
		assertEquals("Follow", b.getText().toString());
	}

	/** Opens the editor, taps the portrait and a picture source. */
	private static void pickPicture(final MainScreenActivity a, int source) throws Exception {
		// The action image opens the edit fragment in the profile container, which the next line
		// waits for.
		click(a.findViewById(R.id.action_image));
		waitFor("editor", () -> a.getSupportFragmentManager().findFragmentById(R.id.user_profile_fragment) instanceof UserProfileEditFragment);
		click(a.findViewById(R.id.portrait));
		// source is the id of the camera, gallery or link choice in the dialog the portrait opens.
		click(ShadowDialog.getLatestDialog().findViewById(source));
	}

	/** Waits for the picked picture (told by its width) in the portrait, saves, and gives the new picture address. */
	private static String savePicture(MainScreenActivity a, final User me, final int width) throws Exception {
		// Read before saving so the wait below can tell the new address from the old one.
		final String before = me.getPictureUrl();
		final ImageView portrait = (ImageView) a.findViewById(R.id.portrait);
		waitFor("picture shown", () -> portrait.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) portrait.getDrawable()).getBitmap().getWidth() == width);
		click(tab(a, "Profile").findViewById(R.id.save));
		// Waits on the test's own user object, which must therefore be the one the app updates
		// after saving.
		waitFor("saved", () -> me.getPictureUrl() != null && !me.getPictureUrl().equals(before));
		return me.getPictureUrl();
	}

	private static byte[] picture(Bitmap.CompressFormat format, int width) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A width by 30 blank bitmap; PNG is lossless, so the quality value 90 has no effect on
		// it.
		Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888).compress(format, 90, out);
		return out.toByteArray();
	}
}
