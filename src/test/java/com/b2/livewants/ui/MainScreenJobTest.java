/*
 * Drives MainScreenActivity end to end under Robolectric against the server reached through
 * LiveWantsServer. Each test creates users and wants with the inherited helpers, restarts the app,
 * opens the main screen for one user and then acts on its views. Results are checked on screen,
 * through the fragment on top of fragment_content, list rows, menu counts and toasts, and on the
 * server through LiveWantsServer queries. The server client holds a current user, so a test calls
 * setUser or login on it before acting as a different user.
 */
package com.b2.livewants.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.b2.livewants.R;
import com.b2.livewants.data.DataStore;
import com.b2.livewants.data.LiveWantsServer;
import com.b2.livewants.data.ServerStatusException;
import com.b2.livewants.domain.PrivateMessage;
import com.b2.livewants.domain.User;
import com.b2.livewants.domain.Want;
import com.b2.livewants.ui.util.InstructionHelper;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Sign-up tutorial, home feed, menu, log out, background sync. */
public class MainScreenJobTest extends ActivityFlowTest {

	/**
	 * The feed id names the PullToRefreshListView wrapper, not the list itself; getRefreshableView
	 * returns the inner ListView, whose rows and header count the tests read.
	 */
	private static ListView feed(MainScreenActivity m) {
		return ((PullToRefreshListView) m.findViewById(R.id.feed_list)).getRefreshableView();
	}

	/**
	 * Sliding menu list; its adapter items are MenuItem objects, whose texts
	 * menuListsItemsWithCountsAndOpensProfile reads in order.
	 */
	private static ListView menu(MainScreenActivity m) {
		return (ListView) m.findViewById(R.id.menu_list);
	}

	/**
	 * Server client for the application context, used to read results back from the server after
	 * actions on screen.
	 */
	private static LiveWantsServer server() {
		return LiveWantsServer.getInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void signUpTutorialRewantsAndFollowsThenGoesHome() throws Exception {
		// ida's want gives the tutorial content; jan is the user who walks through it.
		postWant(signUp("ida"), "A trip to Iceland");
		User u = signUp("jan");
		restartApp();
		// Clearing the tutorial flag and saving jan locally is what makes the main screen open in
		// the sign-up tutorial and not on the home feed.
		u.setHasFinishedTutorial(false);
		DataStore.getInstance(ctx).saveUser(u);
		final MainScreenActivity m = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
		GridView grid = (GridView) top(m, R.id.fragment_content).findViewById(R.id.gridview);
		TextView next = (TextView) m.findViewById(R.id.action_text);
		View tile = firstRow(grid);
		String chosen = textIn(tile, R.id.text);
		// The action button stays disabled until a tile is picked, so a tile must be chosen before
		// next is pressed.
		assertFalse(next.isEnabled());
		clickRow(grid, tile);
		click(next);
		waitFor("friend selection", () -> shown(m, R.id.fragment_content) instanceof SignupFriendSelectFragment);
		// The tutorial already counts as finished once the friend step is reached, before Finish
		// is pressed.
		assertTrue(DataStore.getInstance(ctx).getUser().hasFinishedTutorial());
		View friend = firstRow((ListView) top(m, R.id.fragment_content).findViewById(android.R.id.list));
		final TextView follow = (TextView) friend.findViewById(R.id.button);
		String name = textIn(friend, R.id.name);
		click(follow);
		// The test waits for the button label to become Unfollow, because the follow is not done
		// at the moment of the click.
		waitFor("followed", () -> "Unfollow".equals(follow.getText().toString()));
		assertEquals("Finish", next.getText().toString());
		click(next);
		assertTrue(shown(m, R.id.fragment_content) instanceof HomeFeedFragment);
		// The tile picked in the first step must now be the first want in jan's first list, and
		// the followed user's name must be among those he follows on the server.
		assertEquals(chosen, wantsOf(server().getMyWantLists().get(0)).get(0).getText());
		List<String> following = new ArrayList<String>();
		for (User f : server().getFollowingUsers()) {
			following.add(f.getName());
		}
		assertTrue(following.contains(name));
	}

	@Test
	public void homeFeedLikesAndRewantsIntoChosenList() throws Exception {
		Want w = postWant(signUp("kai"), "A sailing course");
		User u = signUp("lena");
		restartApp();
		MainScreenActivity m = openMainScreen(u);
		final ListView feed = feed(m);
		// The row is looked up again inside the wait condition, so a row view rebuilt after the
		// like is still found.
		row(feed, "A sailing course").findViewById(R.id.likes_image).performClick();
		waitFor("like counted", () -> "1".equals(textIn(row(feed, "A sailing course"), R.id.likes_count)));
		assertEquals(1, onServer(w, u).getLikesCount());
		// Rewant shows a list picker on top of fragment_content; choosing My wants returns to the
		// home feed.
		click(row(feed, "A sailing course").findViewById(R.id.rewant_image));
		ListView lists = (ListView) top(m, R.id.fragment_content).findViewById(android.R.id.list);
		clickRow(lists, row(lists, "My wants"));
		assertTrue(shown(m, R.id.fragment_content) instanceof HomeFeedFragment);
		// The return to the feed can come before the rewant is saved, so the test waits until
		// lena's first list is not empty.
		waitFor("rewant on server", () -> !wantsOf(server().getMyWantLists().get(0)).isEmpty());
		assertEquals("A sailing course", wantsOf(server().getMyWantLists().get(0)).get(0).getText());
		assertEquals(1, onServer(w, u).getRewantsCount());
	}

	@Test
	public void homeFeedPagesThroughLoadingRowAndRefreshesOnPull() throws Exception {
		User owner = signUp("max");
		// i runs from 0 to 40 inclusive, so 41 wants. With 20 rows a page and the last posted
		// first, page one holds 40 down to 21, page two 20 down to 1, and page three only want 0.
		for (int i = 0; i <= 40; i++) {
			postWant(owner, "Page want " + i);
		}
		User u = signUp("nele");
		restartApp();
		MainScreenActivity m = openMainScreen(u);
		ListView feed = feed(m);
		// Page want 40 must be on page one; Page want 20 only appears once the selection reaches
		// the loading row.
		row(feed, "Page want 40");
		feed.setSelection(feed.getHeaderViewsCount() + 19); // the last row of page one, above the loading row
		row(feed, "Page want 20");
		// a third page is still to come when the list is pulled
		postWant(owner, "A fresh want");
		// Sets u as the server client's user again after posting as owner, before the pull reloads
		// the feed.
		LiveWantsServer.getInstance(ctx).setUser(u);
		pull((PullToRefreshListView) m.findViewById(R.id.feed_list));
		// The fresh want is found only if the pull reloads the feed from its top.
		row(feed, "A fresh want");
	}

	/** Drags the list down from its top and lets go. */
	private static void pull(PullToRefreshListView v) {
		ListView lv = v.getRefreshableView();
		// Row 0 puts the list at its top, where a downward drag counts as a pull.
		lv.setSelection(0);
		// A measure and layout at the list's current size make the new selection take effect
		// before the touch events arrive.
		lv.measure(View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(lv.getHeight(), View.MeasureSpec.EXACTLY));
		lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom());
		// All events share one timestamp. The finger goes down at y 50, moves in steps of 40 from
		// 60 to 980 (24 moves) and lifts at 1000, a drag of 950 pixels.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
		for (int y = 60; y < 1000; y += 40) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1000, 0));
	}

	@Test
	public void feedRowOpensDetailAndCommentButtonOpensComments() throws Exception {
		postWant(signUp("olga"), "A new guitar");
		User u = signUp("paul");
		restartApp();
		MainScreenActivity m = openMainScreen(u);
		ListView feed = feed(m);
		// The comments image opens CommentFragment; back returns to the feed, and tapping the row
		// itself then opens WantDetailFragment.
		click(row(feed, "A new guitar").findViewById(R.id.comments_image));
		assertTrue(shown(m, R.id.fragment_content) instanceof CommentFragment);
		m.onBackPressed();
		clickRow(feed, row(feed, "A new guitar"));
		assertTrue(shown(m, R.id.fragment_content) instanceof WantDetailFragment);
	}

	@Test
	public void instructionOverlayOnFirstHomeVisitAfterSignUpClosesOnTap() throws Exception {
		User u = signUp("quirin");
		postWant(u, "My first want");
		restartApp();
		// Marking the user as newly registered after the restart is what makes this first home
		// visit start the overlay.
		InstructionHelper.getInstance(ctx).setNewRegistered();
		openMainScreen(u);
		// The overlay is a separate activity, so it is found as the next started activity on the
		// application shadow and not as a fragment.
		waitFor("overlay", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(HomeFeedInstructionActivity.class.getName(), i.getComponent().getClassName());
		// The overlay is built from the captured intent, and one tap on its parent layout finishes
		// it.
		HomeFeedInstructionActivity o = Robolectric.buildActivity(HomeFeedInstructionActivity.class, i).setup().get();
		click(o.findViewById(R.id.parent_layout));
		assertTrue(o.isFinishing());
		// A second visit must start no overlay, since the newly registered mark is used up by the
		// first visit.
		MainScreenActivity again = openMainScreen(u);
		row(feed(again), "My first want");
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void menuListsItemsWithCountsAndOpensProfile() throws Exception {
		User u = signUp("rita");
		LiveWantsServer s = LiveWantsServer.getInstance(ctx);
		// sven follows rita and sends her one message, then rita logs in so the returned user
		// carries her new counts.
		s.setUser(signUp("sven"));
		s.followUser(u);
		s.sendMessage(new PrivateMessage(null, null, Arrays.asList(u), "Hi", "Hello Rita"));
		User me = s.login(u.getUsername(), "secret1");
		restartApp();
		MainScreenActivity m = openMainScreen(me);
		ListView menu = menu(m);
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			items.add(((com.b2.livewants.domain.MenuItem) menu.getAdapter().getItem(i)).getText());
		}
		// The menu order is fixed, with Logout last.
		assertEquals(Arrays.asList("Home", "Discover", "Notifications", "Messages", "Find Friends", "Settings", "Logout"), items);
		// Expected after one follow and one message: 2 on Notifications, 1 on Messages, and an
		// empty count text, not 0, on Home.
		assertEquals("2", textIn(row(menu, "Notifications"), R.id.count));
		assertEquals("1", textIn(row(menu, "Messages"), R.id.count));
		assertEquals("", textIn(row(menu, "Home"), R.id.count));
		// The home action toggles the sliding menu: the first tap opens it and the second closes
		// it.
		click(m.findViewById(R.id.action_home));
		assertTrue(m.getSlidingMenu().isBehindShowing());
		click(m.findViewById(R.id.action_home));
		assertFalse(m.getSlidingMenu().isBehindShowing());
		// The profile header in the menu opens UserProfileFragment; a menu row then brings up
		// DiscoverFragment in its place.
		click(m.findViewById(R.id.profile_layout));
		assertTrue(shown(m, R.id.fragment_content) instanceof UserProfileFragment);
		clickRow(menu, row(menu, "Discover"));
		assertTrue(shown(m, R.id.fragment_content) instanceof DiscoverFragment);
	}

	@Test
	public void homeChosenOnTheHomeFeedStaysUnderTheNextScreen() throws Exception {
		MainScreenActivity m = openMainScreen(signUp("xenia"));
		// Choosing Home while already on the home feed must keep the feed under the next screen:
		// after profile and back, the activity stays open and shows HomeFeedFragment.
		clickRow(menu(m), row(menu(m), "Home"));
		click(m.findViewById(R.id.profile_layout));
		assertTrue(shown(m, R.id.fragment_content) instanceof UserProfileFragment);
		m.onBackPressed();
		assertFalse(m.isFinishing());
		assertTrue(shown(m, R.id.fragment_content) instanceof HomeFeedFragment);
	}

	@Test
	public void logoutEndsSessionAndReturnsToStart() throws Exception {
		User u = signUp("tom");
		// The token is kept so the session can be tried again after logout.
		String token = u.getToken();
		restartApp();
		final MainScreenActivity m = openMainScreen(u);
		clickRow(menu(m), row(menu(m), "Logout"));
		waitFor("start screen", () -> m.isFinishing());
		// The start screen must be shown with its sign-up button visible, and the local user must
		// be logged out.
		StartActivity a = next(m, StartActivity.class);
		assertFalse(a.isFinishing());
		assertTrue(a.findViewById(R.id.signup).isShown());
		assertFalse(DataStore.getInstance(ctx).getUser().isLoggenIn());
		// A user with only the old id and token must be refused with 401, which shows that logout
		// ended the session on the server as well as on the device.
		User old = new User();
		old.setId(u.getId());
		old.setToken(token);
		server().setUser(old);
		try {
			server().updateUser();
			fail("session still valid");
		} catch (ServerStatusException e) {
			assertEquals(401, e.getCode());
		}
	}

	@Test
	public void invalidAuthTokenLogsOut() throws Exception {
		User u = signUp("uwe");
		// With a token the server does not know, opening the main screen must log out: the
		// activity finishes, shows the toast text below, clears the local login and leads to
		// StartActivity.
		u.setToken("stale");
		restartApp();
		final MainScreenActivity m = openMainScreen(u);
		waitFor("logged out", () -> m.isFinishing());
		assertEquals("Authorization failed.\nPlease log back in...", ShadowToast.getTextOfLatestToast());
		assertFalse(DataStore.getInstance(ctx).getUser().isLoggenIn());
		next(m, StartActivity.class);
	}

	@Test
	public void syncRefreshesUserAndMenuCounts() throws Exception {
		User u = signUp("vera");
		LiveWantsServer s = LiveWantsServer.getInstance(ctx);
		// willi follows vera before she opens the app, so her follower count of 1 can only arrive
		// through a sync after opening.
		s.setUser(signUp("willi"));
		s.followUser(u);
		restartApp();
		MainScreenActivity m = openMainScreen(u);
		waitFor("user synced", () -> DataStore.getInstance(ctx).getUser().getFollowersCount() == 1);
		// Opening the menu shows the synced Notifications count of 1 for the one follow.
		click(m.findViewById(R.id.action_home));
		assertEquals("1", textIn(row(menu(m), "Notifications"), R.id.count));
	}
}
