/*
 * Covers the logged-out start of the app: the start screen's want list with likes and rewants
 * buffered until login, log in and sign up with their input checks in order, the terms link, a
 * rotation, a stored user skipping the start screen, and buffered actions sent once a user logs
 * in. Each test builds StartActivity fresh, most after restartApp, then follows the hand-off to
 * MainScreenActivity through next(). Server state is read back afterwards to show what was or was
 * not sent.
 */
package com.b2.livewants.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.b2.livewants.R;
import com.b2.livewants.data.ActionBuffer;
import com.b2.livewants.data.DataStore;
import com.b2.livewants.data.LiveWantsServer;
import com.b2.livewants.domain.User;
import com.b2.livewants.domain.Want;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start screen, log in, sign up, terms, returning user, buffered actions. */
public class StartFlowJobTest extends ActivityFlowTest {

	private StartActivity start() {
		// setup() runs the whole create, start and resume sequence, so the screen is ready to use.
		return Robolectric.buildActivity(StartActivity.class).setup().get();
	}

	private static String error(View form) {
		TextView t = (TextView) form.findViewById(R.id.error);
		// Null when the error view is hidden, so a check can tell "no error" from an error with
		// some text.
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
	}

	@Test
	public void startScreenShowsFiveWantsAndBuffersLikeAndRewant() throws Exception {
		User owner = signUp("owner");
		// Six wants are posted but the start screen shows only five, as checked below.
		for (int i = 0; i < 5; i++) {
			postWant(owner, "Want " + i);
		}
		Want w = postWant(owner, "A red bike");
		restartApp();
		StartActivity a = start();
		ListView lv = (ListView) a.findViewById(android.R.id.list);
		// Without a login the like is buffered; the row still shows the count 1 locally.
		row(lv, "A red bike").findViewById(R.id.likes_image).performClick();
		assertEquals("Like will be valid as soon as you have logged in", ShadowToast.getTextOfLatestToast());
		assertEquals("1", ((TextView) row(lv, "A red bike").findViewById(R.id.likes_count)).getText().toString());
		click(row(lv, "A red bike").findViewById(R.id.rewant_image));
		assertEquals("Rewant will be valid as soon as you have logged in", ShadowToast.getTextOfLatestToast());
		assertEquals(5, lv.getAdapter().getCount());
		assertTrue(ActionBuffer.getInstance(ctx).hasWorkToDo());
		Want s = onServer(w, owner);
		// The server counts stay 0, so the like and rewant exist only in the action buffer.
		assertEquals(0, s.getLikesCount());
		assertEquals(0, s.getRewantsCount());
	}

	@Test
	public void logInStoresUserAndOpensMainScreen() throws Exception {
		User u = signUp("bea");
		restartApp();
		final StartActivity a = start();
		click(a.findViewById(R.id.login));
		View form = top(a, R.id.fragment);
		type(form, R.id.username, u.getUsername());
		type(form, R.id.password, "secret1");
		click(form.findViewById(R.id.login));
		waitFor("main screen", () -> a.isFinishing());
		MainScreenActivity m = next(a, MainScreenActivity.class);
		assertEquals(u.getName(), text(m, R.id.profile_name));
		User stored = DataStore.getInstance(ctx).getUser();
		assertEquals(u.getUsername(), stored.getUsername());
		// Giving the stored user to the client and reading back the same id shows that the stored
		// credentials work.
		LiveWantsServer.getInstance(ctx).setUser(stored);
		assertEquals(u.getId(), LiveWantsServer.getInstance(ctx).updateUser().getId());
	}

	@Test
	public void logInChecksInputAndShowsServerMessage() throws Exception {
		User u = signUp("cleo");
		restartApp();
		final StartActivity a = start();
		click(a.findViewById(R.id.login));
		View form = top(a, R.id.fragment);
		// A bad username is reported before the password is checked.
		type(form, R.id.username, "a!");
		type(form, R.id.password, "secret1");
		click(form.findViewById(R.id.login));
		assertEquals(a.getString(R.string.username_format_error), error(form));
		type(form, R.id.username, u.getUsername());
		// A password of one space counts as missing.
		type(form, R.id.password, " ");
		click(form.findViewById(R.id.login));
		assertEquals("Please provide a password", error(form));
		// No dialog means no request was started for either bad input.
		assertNull("nothing sent", ShadowDialog.getLatestDialog());
		type(form, R.id.password, "wrong1");
		click(form.findViewById(R.id.login));
		waitFor("server message", () -> "Wrong username or password".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(a.isFinishing());
		// A rejected login keeps the stored user logged out.
		assertFalse(DataStore.getInstance(ctx).getUser().isLoggenIn());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void signUpWithCameraPictureOpensTutorial() throws Exception {
		final StartActivity a = start();
		click(a.findViewById(R.id.signup));
		View form = top(a, R.id.fragment);
		final ImageView picture = (ImageView) form.findViewById(R.id.picture);
		// Compared by identity, so any new drawable counts as the picked picture.
		final Object placeholder = picture.getDrawable();
		click(picture);
		click(ShadowDialog.getLatestDialog().findViewById(R.id.camera));
		takePicture(a);
		waitFor("picture shown", () -> picture.getDrawable() != placeholder);
		// The nanoTime suffix keeps the username unique across runs against the same server.
		String name = "dora" + System.nanoTime() % 100000;
		type(form, R.id.username, name);
		type(form, R.id.name, "Dora");
		type(form, R.id.email, name + "@example.com");
		type(form, R.id.password, "secret1");
		click(form.findViewById(R.id.signup));
		waitFor("main screen", () -> a.isFinishing());
		MainScreenActivity m = next(a, MainScreenActivity.class);
		// A new account opens the want-selection tutorial instead of the home feed.
		assertTrue(m.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof SignupWantSelectFragment);
		User stored = DataStore.getInstance(ctx).getUser();
		assertFalse(stored.hasFinishedTutorial());
		User onServer = LiveWantsServer.getInstance(ctx).updateUser();
		assertEquals(name, onServer.getUsername());
		// The uploaded picture's address lies under the server's images path.
		assertTrue(onServer.getPictureUrl(), onServer.getPictureUrl().startsWith(a.getString(R.string.server_url) + "/images/"));
	}

	@Test
	public void signUpValidatesInOrder() throws Exception {
		StartActivity a = start();
		click(a.findViewById(R.id.signup));
		View form = top(a, R.id.fragment);
		click(form.findViewById(R.id.signup));
		assertEquals(a.getString(R.string.username_format_error), error(form));
		type(form, R.id.username, "eve_1");
		click(form.findViewById(R.id.signup));
		assertEquals("Name is a mandatory field.", error(form));
		type(form, R.id.name, "Eve");
		type(form, R.id.email, "eve@");
		click(form.findViewById(R.id.signup));
		assertEquals(a.getString(R.string.email_format_error), error(form));
		type(form, R.id.email, "eve@example.com");
		// Five characters, one short of the six required.
		type(form, R.id.password, "12345");
		click(form.findViewById(R.id.signup));
		assertEquals("Password has to be at least 6 characters long.", error(form));
		assertNull("nothing sent", ShadowDialog.getLatestDialog());
	}

	@Test
	public void termsLinkOpensTerms() throws Exception {
		StartActivity a = start();
		click(a.findViewById(R.id.signup));
		click(top(a, R.id.fragment).findViewById(R.id.terms_signup));
		assertTrue(top(a, R.id.fragment).findViewById(R.id.termsWebView).isShown());
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof TermsFragment);
	}

	@Test
	public void startScreenOutlivesARotationAsOneScreen() throws Exception {
		ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class).setup();
		c.recreate();
		// One back stack entry after recreate means the start fragment was restored, not added a
		// second time.
		assertEquals(1, c.get().getSupportFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void storedUserOpensMainScreenAtOnce() throws Exception {
		User u = signUp("emil");
		// With the tutorial marked finished, the stored user goes to the home feed instead of the
		// tutorial.
		u.setHasFinishedTutorial(true);
		DataStore.getInstance(ctx).saveUser(u);
		restartApp();
		StartActivity a = start();
		// The start activity finishes at once and never inflates its form container.
		assertTrue(a.isFinishing());
		assertNull(a.findViewById(R.id.fragment));
		MainScreenActivity m = next(a, MainScreenActivity.class);
		assertEquals(u.getName(), text(m, R.id.profile_name));
		ListView menu = (ListView) m.findViewById(R.id.menu_list);
		// The logged-in side menu has seven rows.
		assertEquals(7, menu.getAdapter().getCount());
		assertTrue(m.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof HomeFeedFragment);
	}

	@Test
	public void bufferedActionsArePostedAfterLogin() throws Exception {
		User owner = signUp("fritz");
		Want w = postWant(owner, "A kayak");
		User u = signUp("gina");
		restartApp();
		Want shown = onServer(w, null); // as the start screen shows it, liked and rewanted there
		// Both actions go into the buffer while no user is logged in.
		ActionBuffer.getInstance(ctx).like(shown, true);
		ActionBuffer.getInstance(ctx).rewant(shown);
		openMainScreen(u);
		// Logging in sends the buffer; it counts as done when no work is left.
		waitFor("buffer posted", () -> !ActionBuffer.getInstance(ctx).hasWorkToDo());
		Want s = onServer(w, u);
		assertEquals(1, s.getLikesCount());
		assertTrue(s.isLike());
		assertEquals(1, s.getRewantsCount());
		// The rewant lands in gina's first list, where the kayak now appears.
		List<Want> first = wantsOf(LiveWantsServer.getInstance(ctx).getUserWantLists(u).get(0));
		assertEquals("A kayak", first.get(0).getText());
	}
}
