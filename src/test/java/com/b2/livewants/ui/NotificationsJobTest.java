package com.b2.livewants.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.b2.livewants.R;
import com.b2.livewants.domain.Comment;
import com.b2.livewants.domain.PrivateMessage;
import com.b2.livewants.domain.User;
import com.b2.livewants.domain.Want;

import java.util.Arrays;

import org.junit.Test;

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
		waitFor("synced counts", () -> anna.getNotificationsCount() == 6);
		a.toggle();
		waitFor("menu count", () -> "6".equals(menuCount(a, 2)));
		tapRow(menu(a), 2);
		final NotificationsFragment nf = waitShown(a, NotificationsFragment.class);
		waitFor("notifications", () -> nf.getListAdapter().getCount() == 6);
		Class<?>[] opens = { WantDetailFragment.class, WantDetailFragment.class, WantDetailFragment.class,
				WantDetailFragment.class, UserProfileFragment.class, MessageDetailFragment.class };
		String[] shows = { "a tent", "a red bike", "a red bike", "a red bike", "@" + bob.getUsername(), "Hi" };
		for (int i = 0; i < 6; i++) {
			tapRow(nf.getListView(), i);
			final int left = 5 - i;
			waitShown(a, (Class) opens[i]);
			waitFor("read", () -> anna.getNotificationsCount() == left);
			System.out.println("XX " + i + " " + shown(a));
			a.onBackPressed();
			waitShown(a, NotificationsFragment.class);
		}
		assertEquals(0, onServer(anna).getNotificationsCount());
		a.toggle();
		waitFor("menu count", () -> "0".equals(menuCount(a, 2)));
	}
}
