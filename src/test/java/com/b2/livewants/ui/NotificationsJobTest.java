package com.b2.livewants.ui;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.b2.livewants.R;
import com.b2.livewants.domain.Comment;
import com.b2.livewants.domain.Notification;
import com.b2.livewants.domain.PrivateMessage;
import com.b2.livewants.domain.User;
import com.b2.livewants.domain.Want;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class NotificationsJobTest extends SocialTest {

	@Test
	public void othersActionsShowAsNotificationsThatOpenTheirTarget() throws Exception {
		final User anna = signUp("anna"), bob = signUp("bob");
		final Want bike = as(anna, () -> post("a red bike"));
		as(bob, () -> {
			server().sendMessage(new PrivateMessage(null, null, Arrays.asList(anna), "Hi", "Hello Anna"));
			server().followUser(anna);
			server().likeWant(bike, true);
			server().rewant(server().getWant(bike), server().getMyWantLists().get(0));
			Comment c = new Comment();
			c.setText("nice");
			server().saveComment(bike, c);
			return post("a tent", anna);
		});
		final MainScreenActivity a = openMainScreen(anna);
		// bob's six actions each give anna one notification: message, follow, like, rewant,
		// comment and the tag in "a tent".
		waitFor("synced counts", () -> anna.getNotificationsCount() == 6);
		final NotificationsFragment nf = openNotifications(a, 6);
		// newest first: tag, comment, rewant, like, follow, message
		Class<?>[] opens = { WantDetailFragment.class, WantDetailFragment.class, WantDetailFragment.class,
				WantDetailFragment.class, UserProfileFragment.class, MessageDetailFragment.class };
		int[] views = { R.id.text, R.id.text, R.id.text, R.id.text, R.id.username, R.id.title };
		String[] shows = { "a tent", "a red bike", "a red bike", "a red bike", "@" + bob.getUsername(), "Hi" };
		for (int i = 0; i < 6; i++) {
			tapRow(nf.getListView(), i);
			// Opening a notification reads it, so the count drops by one each time. After the
			// first tap 5 remain.
			final int left = 5 - i;
			await(a, opens[i].asSubclass(Fragment.class));
			waitFor("read", () -> anna.getNotificationsCount() == left);
			assertEquals(shows[i], ((TextView) a.findViewById(R.id.fragment_content).findViewById(views[i])).getText().toString());
			a.onBackPressed();
			await(a, NotificationsFragment.class);
		}
		assertEquals(0, onServer(anna).getNotificationsCount());
		a.toggle();
		// Index 2 is Notifications in the menu, and it reads "0" once all are read.
		waitFor("menu count", () -> "0".equals(menuCount(a, 2)));
	}

	@Test
	public void notificationOfADeletedWantToastsAndIsRead() throws Exception {
		final User anna = signUp("anna"), bob = signUp("bob");
		final Want bike = as(anna, () -> post("a red bike"));
		as(bob, () -> server().likeWant(bike, true));
		as(anna, () -> {
			// Deleted after the like, so the notification points at a want that is gone.
			server().deleteWant(bike);
			return null;
		});
		final MainScreenActivity a = openMainScreen(anna);
		waitFor("synced counts", () -> anna.getNotificationsCount() == 1);
		tapRow(openNotifications(a, 1).getListView(), 0);
		waitFor("read", () -> anna.getNotificationsCount() == 0);
		assertEquals("Bummer, this Want does not exist anymore", ShadowToast.getTextOfLatestToast());
		// Nothing opens; the list stays on screen.
		assertEquals(NotificationsFragment.class, shown(a).getClass());
		assertEquals(0, onServer(anna).getNotificationsCount());
	}

	/** A send to this address would fail: nothing may be sent for what is read already. */
	@Test
	public void readingWhatIsReadSendsNothingAndLowersNoCount() throws Exception {
		User anna = signUp("anna");
		// The counts are set by hand, so any lowering would show.
		anna.setNotificationsCount(2);
		anna.setUnreadMessagesCount(3);
		Notification n = new Notification();
		// Loopback port 1, where a request is not expected to get through.
		n.setUrl("http://127.0.0.1:1/api/v1/notifications/1");
		PrivateMessage m = new PrivateMessage("http://127.0.0.1:1/api/v1/pmessages/1", null, null, "Hi", "Read");
		server().setNotificationRead(n);
		server().setMessageRead(m);
		assertEquals(2, anna.getNotificationsCount());
		assertEquals(3, anna.getUnreadMessagesCount());
	}

	private static NotificationsFragment openNotifications(MainScreenActivity a, final int count) throws Exception {
		a.toggle();
		waitFor("menu count", () -> String.valueOf(count).equals(menuCount(a, 2)));
		openFromMenu(a, "Notifications", NotificationsFragment.class);
		final NotificationsFragment nf = await(a, NotificationsFragment.class);
		// The adapter is null until the notifications have loaded.
		waitFor("notifications", () -> nf.getListAdapter() != null && nf.getListAdapter().getCount() == count);
		return nf;
	}
}
