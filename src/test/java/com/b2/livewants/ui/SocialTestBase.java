package com.b2.livewants.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.b2.livewants.AppTest;
import com.b2.livewants.R;
import com.b2.livewants.data.LiveWantsServer;
import com.b2.livewants.domain.User;
import com.facebook.Session;

import java.io.File;

import org.robolectric.shadows.ShadowDialog;

/** Steps shared by the find friends, Facebook and settings tests. */
public abstract class SocialTestBase extends AppTest {

	/** The id of the Facebook stand-in's account. */
	static final String ANNA_FB = "100004000000001";

	/**
	 * Clicks the first menu row whose text contains item, so an item that is part of an earlier
	 * row's text picks that row instead; then waits until the shown screen is of that class.
	 */
	static void openFromMenu(final MainScreenActivity a, String item, final Class<?> screen) throws Exception {
		shadowOf((ListView) a.findViewById(R.id.menu_list)).clickFirstItemContainingText(item);
		waitFor(item, () -> screen.isInstance(shown(a)));
	}

	/** The account with that Facebook id, registered on the server if none has it yet. */
	User fbUser(String fbUid, String name) throws Exception {
		LiveWantsServer s = LiveWantsServer.getInstance(ctx);
		User u = s.findFbUser(fbUid);
		if (u == null) {
			u = new User();
			// The first four letters plus up to six digits of nanoTime, e.g. "owne123456"; a name
			// under four characters throws here.
			u.setUsername(name.substring(0, 4).toLowerCase() + System.nanoTime() % 1000000);
			u.setName(name);
			u.setEmail(u.getUsername() + "@example.com");
			u.setHometown("Berlin");
			u.setFbUid(fbUid);
			u = s.registerFbUser(u, "secret1", "fb-token");
		}
		return u;
	}

	/** Moves the Facebook id to another value on the account holding it, so no account has it. */
	void freeFacebookId(String fbUid) throws Exception {
		LiveWantsServer s = LiveWantsServer.getInstance(ctx);
		if (s.findFbUser(fbUid) != null) {
			User holder = s.loginFb(fbUid, "fb-token");
			Session.setActiveSession(new Session(ctx));
			Session.getActiveSession().openForRead(new Session.OpenRequest(null));
			// nanoTime keeps each moved value apart from earlier moves, so the moved id never
			// matches fbUid again.
			holder.setFbUid("moved" + System.nanoTime());
			s.saveUser(holder, null, null);
			Session.setActiveSession(null);
		}
		// Leaves the server with no user set, whether or not an account held the id.
		s.setUser(null);
	}

	/** Types a want on home, picks a picture from the gallery and waits for the post want screen. */
	void postWantScreen(final MainScreenActivity a, String text) throws Exception {
		((EditText) a.findViewById(R.id.create_want_text)).setText(text);
		click(a.findViewById(R.id.create_want_button));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.gallery));
		File picture = writePicture(File.createTempFile("picked", ".jpg"));
		// The result must carry the intent the gallery click started, or Robolectric cannot match
		// it to its request.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture)));
		// The list name must be filled as well, or the post want screen is not done loading.
		waitFor("post want screen", () -> shown(a) instanceof PostWantFragment && text(a, R.id.list_name).length() > 0);
	}
}
