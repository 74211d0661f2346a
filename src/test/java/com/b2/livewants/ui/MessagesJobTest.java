package com.b2.livewants.ui;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.b2.livewants.R;
import com.b2.livewants.data.queries.GetPrivateMessageQuery;
import com.b2.livewants.domain.PrivateMessage;
import com.b2.livewants.domain.User;

import java.util.Arrays;

import org.junit.Test;

public class MessagesJobTest extends SocialTest {

	@Test
	public void unreadThreadOpensReadAndTakesAReply() throws Exception {
		final User anna = signUp("anna"), bob = signUp("bob");
		as(bob, () -> server().sendMessage(new PrivateMessage(null, null, Arrays.asList(anna), "Lunch?", "At noon")));
		as(anna, () -> server().sendMessage(new PrivateMessage(null, null, Arrays.asList(bob), "Later", "A newer one")));
		final MainScreenActivity a = openMainScreen(anna);
		waitFor("synced counts", () -> anna.getUnreadMessagesCount() == 1);
		a.toggle();
		waitFor("menu count", () -> "1".equals(menuCount(a, 3)));
		tapRow(menu(a), 3);
		waitShown(a, MessageListFragment.class);
		final ListView threads = (ListView) a.findViewById(android.R.id.list);
		waitFor("threads", () -> threads.getAdapter().getCount() == 2);
		assertEquals("Lunch?", ((PrivateMessage) threads.getAdapter().getItem(0)).getTitle());
		tapRow(threads, 0);
		waitShown(a, MessageDetailFragment.class);
		waitFor("read", () -> anna.getUnreadMessagesCount() == 0);
		assertEquals(0, onServer(anna).getUnreadMessagesCount());
		final ListView thread = (ListView) a.findViewById(android.R.id.list);
		waitFor("rows", () -> thread.getChildCount() == 1);
		click(thread.getChildAt(0).findViewById(R.id.reply));
		MessageSendFragment send = waitShown(a, MessageSendFragment.class);
		assertEquals("Re: Lunch?", text(a, R.id.title));
		assertEquals(bob.getName(), text(a, R.id.receivers));
		((TextView) a.findViewById(R.id.message)).setText("See you");
		click(a.findViewById(R.id.action_image));
		waitShown(a, MessageDetailFragment.class);
		PrivateMessage lunch = load(new GetPrivateMessageQuery(a)).get(0);
		assertEquals("Lunch?", lunch.getTitle());
		assertEquals("See you", lunch.getReplies().get(0).getText());
		assertEquals(Arrays.asList(bob), lunch.getReplies().get(0).getReceivers());
	}
}
