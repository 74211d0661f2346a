/*
 * Covers the Facebook paths of the start and main screens: logging in with a Facebook id, signing
 * up from a form that Facebook fills in, connecting Facebook while posting a want, and refusing an
 * id that another account holds. Each test first settles who owns ANNA_FB on the server, either
 * giving it to a user with fbUser or freeing it with freeFacebookId. It then checks that the user
 * stored in DataStore, the server and the next activity agree.
 */
package com.b2.livewants.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.b2.livewants.R;
import com.b2.livewants.data.DataStore;
import com.b2.livewants.data.FacebookClient;
import com.b2.livewants.data.LiveWantsServer;
import com.b2.livewants.domain.User;
import com.b2.livewants.domain.Want;
import com.facebook.Request;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FacebookJobTest extends SocialTestBase {

	/** Taps the start screen's login or sign-up button; returns the screen it opens. */
	private View startScreen(final StartActivity a, int button) throws Exception {
		// Both the login and the sign-up screen have a password field, so its appearance shows the
		// tap has opened the next screen; the returned view is that of the fragment in
		// R.id.fragment.
		waitFor("start screen", () -> a.findViewById(button) != null);
		click(a.findViewById(button));
		waitFor("next screen", () -> a.findViewById(R.id.password) != null);
		return a.getSupportFragmentManager().findFragmentById(R.id.fragment).getView();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * The user kept on the device, as opposed to the server's copy read through updateUser or
	 * findFbUser.
	 */
	private User stored() {
		return DataStore.getInstance(ctx).getUser();
	}

	@Test
	public void logsInWithFacebookAsTheAccountRegisteredWithThatFacebookId() throws Exception {
		User anna = fbUser(ANNA_FB, "Anna Berger");
		final StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
		click(startScreen(a, R.id.login).findViewById(R.id.login_fb));
		// Login counts as done once StartActivity finishes after starting the main screen.
		waitFor("main screen", () -> a.isFinishing());
		assertEquals(MainScreenActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(anna.getUsername(), stored().getUsername());
		// The server session belongs to Anna as well, not just the stored user.
		assertEquals(anna.getUsername(), LiveWantsServer.getInstance(ctx).updateUser().getUsername());
	}

	@Test
	public void facebookLoginWithoutAnAccountShowsTheServersMessageAndStoresNothing() throws Exception {
		freeFacebookId(ANNA_FB);
		final StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
		click(startScreen(a, R.id.login).findViewById(R.id.login_fb));
		waitFor("message", () -> "No user with this Facebook account".equals(ShadowToast.getTextOfLatestToast()));
		// Neither logged in locally nor moved on: the start screen stays open and no activity is
		// started.
		assertFalse(stored().isLoggenIn());
		assertFalse(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void signUpFormFilledFromFacebookRegistersWithTheFacebookId() throws Exception {
		freeFacebookId(ANNA_FB);
		final StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
		final View form = startScreen(a, R.id.signup);
		click(form.findViewById(R.id.fb));
		// Name, email and hometown come from the Facebook profile; username and password still
		// have to be typed.
		waitFor("form filled", () -> text(form, R.id.name).equals("Anna Berger"));
		assertEquals("anna.berger@example.com", text(form, R.id.email));
		assertEquals("Hamburg, Germany", text(form, R.id.hometown));
		// The last six digits of the clock make the username differ between runs against the same
		// server.
		String username = "anna" + System.nanoTime() % 1000000;
		((EditText) form.findViewById(R.id.username)).setText(username);
		((EditText) form.findViewById(R.id.password)).setText("secret1");
		click(form.findViewById(R.id.signup));
		waitFor("main screen", () -> a.isFinishing());
		assertEquals(MainScreenActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// The new account carries the Facebook id both on the device and on the server.
		assertEquals(ANNA_FB, stored().getFbUid());
		assertEquals(username, LiveWantsServer.getInstance(ctx).findFbUser(ANNA_FB).getUsername());
	}

	@Test
	public void facebookToggleConnectsTheAccountAndPostsTheNewWantToTheWall() throws Exception {
		freeFacebookId(ANNA_FB);
		User me = signUp("poster");
		final MainScreenActivity a = openMainScreen(me);
		postWantScreen(a, "A red bicycle");
		final ToggleButton fb = (ToggleButton) a.findViewById(R.id.facebook);
		fb.performClick();
		// Connected means the toggle is on and the stored user holds ANNA_FB; the server then
		// finds this account by that id.
		waitFor("Facebook connected", () -> fb.isChecked() && ANNA_FB.equals(stored().getFbUid()));
		LiveWantsServer server = LiveWantsServer.getInstance(ctx);
		assertEquals(me.getId(), server.findFbUser(ANNA_FB).getId());
		// the first tap asks Facebook for the permission to post, the second posts
		click(a.findViewById(R.id.action_text));
		click(a.findViewById(R.id.action_text));
		waitFor("posted", () -> shown(a) instanceof HomeFeedFragment);
		// Request.POSTS is read as the Graph requests sent; the last one posted the want's picture
		// to me/photos, with the want text as its name.
		Request post = Request.POSTS.get(Request.POSTS.size() - 1);
		assertEquals("me/photos", post.getGraphPath());
		assertEquals("A red bicycle", post.getParameters().getString("name"));
		assertNotNull(post.getParameters().getByteArray("source"));
		// The first want the server returns is the one just posted, by this user.
		Want w = server.getWants().get(0);
		assertEquals("A red bicycle", w.getText());
		assertEquals(me.getId(), w.getUser().getId());
	}

	@Test
	public void connectingAFacebookIdAnotherAccountHoldsLeavesTheAccountUnconnected() throws Exception {
		fbUser(ANNA_FB, "Anna Berger");
		final MainScreenActivity a = openMainScreen(signUp("taken"));
		postWantScreen(a, "A blue kite");
		final ToggleButton fb = (ToggleButton) a.findViewById(R.id.facebook);
		fb.performClick();
		// fbUser gave ANNA_FB to another account, so connecting fails with this toast. The toggle,
		// the stored user, the Facebook client and the server user all stay unconnected.
		waitFor("message", () -> "This Facebook account belongs to another user".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(fb.isChecked());
		assertFalse(stored().hasFacebook());
		assertFalse(FacebookClient.getInstance(ctx).isAuthorized());
		assertFalse(LiveWantsServer.getInstance(ctx).updateUser().hasFacebook());
	}
}
