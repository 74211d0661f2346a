/*
 * Tests the Find Friends screen's two tabs: users suggested by the server on the first, Facebook
 * friends on the second. Rows are read by building each adapter view and joining its name and
 * button text, as in "Jonas Keller:Follow", so one check covers both who is listed and what the
 * button offers. Follows are checked against the server's following list, and invites against the
 * last Graph request. The filter is the first child of the tab's view and is typed into to narrow
 * the list.
 */
package com.b2.livewants.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.b2.livewants.R;
import com.b2.livewants.data.LiveWantsServer;
import com.b2.livewants.domain.User;
import com.facebook.Request;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class FindFriendsJobTest extends SocialTestBase {

	private static View row(ListView list, int i) {
		// Builds a new row view from the adapter on each call instead of reading laid-out
		// children, so it needs no layout pass and shows the adapter's current data.
		return list.getAdapter().getView(i, null, list);
	}

	/** The names and button texts of the list's rows as shown. */
	private static List<String> rows(ListView list) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = row(list, i);
			l.add(((TextView) v.findViewById(R.id.name)).getText() + ":" + ((TextView) v.findViewById(R.id.button)).getText());
		}
		return l;
	}

	private List<String> followedOnServer() throws Exception {
		List<String> ids = new ArrayList<String>();
		for (User u : LiveWantsServer.getInstance(ctx).getFollowingUsers()) {
			ids.add(u.getId());
		}
		return ids;
	}

	@Test
	public void facebookFriendsAreFollowedUnfollowedInvitedFilteredAndOpened() throws Exception {
		User jonas = fbUser("100004000000002", "Jonas Keller");
		User mia = fbUser("100004000000003", "Mia Hoffmann");
		freeFacebookId(ANNA_FB);
		final MainScreenActivity a = openMainScreen(signUp("finder"));
		// Following Mia beforehand makes her row start as Unfollow.
		LiveWantsServer.getInstance(ctx).followUser(mia);
		openFromMenu(a, "Find Friends", FindFriendsFragment.class);
		TabHost tabs = (TabHost) a.findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(1);
		final ListView list = (ListView) tabs.getCurrentView().findViewById(android.R.id.list);
		waitFor("Facebook friends", () -> list.getAdapter().getCount() == 4);
		// Four friends in name order: Follow for members not followed, Unfollow for Mia, and
		// Invite for the two without an account.
		assertEquals("[Jonas Keller:Follow, Lukas Wagner:Invite, Mia Hoffmann:Unfollow, Sophie Braun:Invite]",
				rows(list).toString());

		click(row(list, 0).findViewById(R.id.button));
		waitFor("followed", () -> rows(list).get(0).equals("Jonas Keller:Unfollow"));
		assertTrue(followedOnServer().contains(jonas.getId()));
		// The same button toggles, so a second tap on Jonas undoes the follow on the server.
		click(row(list, 0).findViewById(R.id.button));
		waitFor("unfollowed", () -> rows(list).get(0).equals("Jonas Keller:Follow"));
		assertFalse(followedOnServer().contains(jonas.getId()));

		click(row(list, 1).findViewById(R.id.button));
		waitFor("invited", () -> rows(list).get(1).equals("Lukas Wagner:Invited"));
		// The invite goes out as a Graph post to the friend's feed path.
		assertEquals("100004000000004/feed", Request.POSTS.get(Request.POSTS.size() - 1).getGraphPath());

		((EditText) ((ViewGroup) tabs.getCurrentView()).getChildAt(0)).setText("jon");
		// "jon" matches "Jonas Keller" despite the capital letter, so the filter ignores case.
		waitFor("filtered", () -> rows(list).toString().equals("[Jonas Keller:Follow]"));
		list.performItemClick(row(list, 0), 0, 0);
		waitFor("profile", () -> shown(a) instanceof UserProfileFragment && text(a, R.id.name).equals("Jonas Keller"));
	}

	@Test
	public void suggestedUsersComeFromTheServerAndAFilterMatchingNothingEmptiesTheList() throws Exception {
		User vera = signUp("verasommer");
		final MainScreenActivity a = openMainScreen(signUp("seeker"));
		openFromMenu(a, "Find Friends", FindFriendsFragment.class);
		TabHost tabs = (TabHost) a.findViewById(android.R.id.tabhost);
		final ListView list = (ListView) tabs.getCurrentView().findViewById(android.R.id.list);
		waitFor("suggestions", () -> rows(list).contains("verasommer:Follow"));
		// The searching user is never suggested to themselves.
		assertFalse(rows(list).contains("seeker:Follow"));

		EditText filter = (EditText) ((ViewGroup) tabs.getCurrentView()).getChildAt(0);
		filter.setText("no such name");
		// A filter that matches no one leaves zero rows, not the unfiltered list.
		waitFor("nothing matches", () -> list.getAdapter().getCount() == 0);
		// "SOMMER" matches inside "verasommer", so matching is not limited to the start of the
		// name and ignores case.
		filter.setText("SOMMER");
		waitFor("filtered", () -> rows(list).toString().equals("[verasommer:Follow]"));
		click(row(list, 0).findViewById(R.id.button));
		waitFor("followed", () -> rows(list).get(0).equals("verasommer:Unfollow"));
		assertTrue(followedOnServer().contains(vera.getId()));
		list.performItemClick(row(list, 0), 0, 0);
		waitFor("profile", () -> shown(a) instanceof UserProfileFragment && text(a, R.id.name).equals("verasommer"));
	}

	@Test
	public void filterTypedBeforeTheFacebookFriendsArriveFiltersWithoutError() throws Exception {
		final MainScreenActivity a = openMainScreen(signUp("finder"));
		openFromMenu(a, "Find Friends", FindFriendsFragment.class);
		TabHost tabs = (TabHost) a.findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(1);
		// Robolectric filters at once and prints what performFiltering() throws.
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		// Stderr is swapped so that anything printed during filtering is captured; the finally
		// block restores it even if setText throws.
		System.setErr(new PrintStream(err, true));
		try {
			((EditText) ((ViewGroup) tabs.getCurrentView()).getChildAt(0)).setText("jon");
		} finally {
			System.setErr(stderr);
		}
		// No captured output means that filtering the still-empty Facebook list threw nothing.
		assertEquals("", err.toString());
	}
}
