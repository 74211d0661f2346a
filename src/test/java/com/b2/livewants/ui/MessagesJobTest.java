/*
 * Tests the private message screens of MainScreenActivity: the thread list, a thread's detail, and
 * the send form with its friend picker. Setup sends messages through the server client as a chosen
 * user with the inherited as helper. The test then opens the app as the receiver and reaches the
 * screen through the menu, a profile or a direct showFragment call. Outcomes are read from the
 * screen, from toasts and dialogs through Robolectric shadows, and from the server through
 * onServer and GetPrivateMessageQuery.
 */
package com.b2.livewants.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.b2.livewants.R;
import com.b2.livewants.data.queries.GetPrivateMessageQuery;
import com.b2.livewants.domain.PrivateMessage;
import com.b2.livewants.domain.User;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MessagesJobTest extends SocialTest {

	@Test
	public void unreadThreadComesFirstIsReadWhenOpenedAndTakesAReply() throws Exception {
		final User anna = signUp("anna"), bob = signUp("bob");
		as(bob, () -> server().sendMessage(new PrivateMessage(null, null, Arrays.asList(anna), "Lunch?", "At noon")));
		Thread.sleep(1100); // the server's times are in seconds
		as(anna, () -> server().sendMessage(new PrivateMessage(null, null, Arrays.asList(bob), "Later", "A newer one")));
		final MainScreenActivity a = openMainScreen(anna);
		// Only bob's message is unread for anna; the one she sent herself does not count.
		waitFor("synced counts", () -> anna.getUnreadMessagesCount() == 1);
		// toggle opens the sliding menu. Index 3 is Messages, fourth in the order Home, Discover,
		// Notifications, Messages.
		a.toggle();
		waitFor("menu count", () -> "1".equals(menuCount(a, 3)));
		openFromMenu(a, "Messages", MessageListFragment.class);
		final ListView threads = (ListView) a.findViewById(android.R.id.list);
		waitFor("threads", () -> threads.getAdapter().getCount() == 2);
		// Later is the newer thread, yet Lunch? is unread for anna and must come first.
		assertEquals("Lunch?", ((PrivateMessage) threads.getAdapter().getItem(0)).getTitle());
		assertEquals("Later", ((PrivateMessage) threads.getAdapter().getItem(1)).getTitle());
		// Opening the thread must mark it read both on the local user and on the server.
		tapRow(threads, 0);
		await(a, MessageDetailFragment.class);
		waitFor("read", () -> anna.getUnreadMessagesCount() == 0);
		assertEquals(0, onServer(anna).getUnreadMessagesCount());
		final ListView thread = (ListView) a.findViewById(android.R.id.list);
		// The thread shows bob's single message, and its reply button opens the send form with the
		// title prefixed by Re: and bob as receiver.
		waitFor("message shown", () -> thread.getChildCount() == 1);
		assertEquals("At noon", ((TextView) thread.getChildAt(0).findViewById(R.id.message)).getText().toString());
		click(thread.getChildAt(0).findViewById(R.id.reply));
		await(a, MessageSendFragment.class);
		assertEquals("Re: Lunch?", text(a, R.id.title));
		assertEquals(bob.getName(), text(a, R.id.receivers));
		((TextView) a.findViewById(R.id.message)).setText("See you");
		// Sending returns to the thread detail. The reply is then read back with
		// GetPrivateMessageQuery and found by title, because thread order is not checked here.
		click(a.findViewById(R.id.action_image));
		await(a, MessageDetailFragment.class);
		PrivateMessage lunch = null;
		// Keeps the last thread whose title is Lunch?.
		for (PrivateMessage m : load(new GetPrivateMessageQuery(a))) {
			lunch = m.getTitle().equals("Lunch?") ? m : lunch;
		}
		assertEquals("See you", lunch.getReplies().get(0).getText());
		assertEquals(Arrays.asList(bob), lunch.getReplies().get(0).getReceivers());
	}

	@Test
	public void newMessageFromAProfileToFriendsPicked() throws Exception {
		final User anna = signUp("anna"), bob = signUp("bob"), carl = signUp("carl");
		// anna follows bob and carl, so both appear in her following list and in the receiver
		// picker.
		as(anna, () -> {
			server().followUser(bob);
			server().followUser(carl);
			return null;
		});
		final MainScreenActivity a = openMainScreen(anna);
		click(a.findViewById(R.id.profile_layout));
		await(a, UserProfileFragment.class);
		// The About tab's following entry lists both users; row 0 must open bob's profile, which
		// is recognised by its @username.
		click(tab(a, "About").findViewById(R.id.following));
		await(a, UserListFragment.class);
		final AdapterView<?> users = (AdapterView<?>) a.findViewById(android.R.id.list);
		waitFor("following", () -> users.getAdapter().getCount() == 2);
		tapRow(users, 0);
		waitFor("bob", () -> a.findViewById(R.id.username) != null && text(a, R.id.username).equals("@" + bob.getUsername()));
		// Message on bob's profile opens the send form with bob already set as receiver.
		click(a.findViewById(R.id.message));
		await(a, MessageSendFragment.class);
		assertEquals(bob.getName(), text(a, R.id.receivers));
		click(a.findViewById(R.id.receivers));
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		final ListView friends = (ListView) picker.findViewById(R.id.list);
		waitFor("friends", () -> friends.getAdapter().getCount() == 2);
		// Row 1 is carl. bob stays ticked, so after the positive button both names show, joined by
		// a comma and a space.
		tapRow(friends, 1);
		click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor("picked", () -> text(a, R.id.receivers).equals(bob.getName() + ", " + carl.getName()));
		((TextView) a.findViewById(R.id.title)).setText("Party");
		((TextView) a.findViewById(R.id.message)).setText("Friday at eight");
		// Sending returns to the profile, and each receiver has one unread message on the server.
		click(a.findViewById(R.id.action_image));
		await(a, UserProfileFragment.class);
		assertEquals(1, onServer(bob).getUnreadMessagesCount());
		assertEquals(1, onServer(carl).getUnreadMessagesCount());
	}

	@Test
	public void aMessageNeedsReceiversTitleAndText() throws Exception {
		final User anna = signUp("anna"), bob = signUp("bob");
		as(anna, () -> {
			server().followUser(bob);
			return null;
		});
		final MainScreenActivity a = openMainScreen(anna);
		// The form is opened directly with bob as receiver. Sending is checked for the title
		// first, then the message, then the receivers, and each failure is shown as a toast.
		a.showFragment(MessageSendFragment.create(bob));
		await(a, MessageSendFragment.class);
		click(a.findViewById(R.id.action_image));
		assertEquals("No title", ShadowToast.getTextOfLatestToast());
		((TextView) a.findViewById(R.id.title)).setText("Party");
		click(a.findViewById(R.id.action_image));
		assertEquals("No message", ShadowToast.getTextOfLatestToast());
		((TextView) a.findViewById(R.id.message)).setText("Friday");
		click(a.findViewById(R.id.receivers));
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		final ListView friends = (ListView) picker.findViewById(R.id.list);
		waitFor("friends", () -> friends.getAdapter().getCount() == 1);
		// bob is the only friend and is already ticked, so tapping his row unticks him; the
		// receivers text falls back to its hint and sending is refused.
		tapRow(friends, 0);
		click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor("none picked", () -> text(a, R.id.receivers).equals("Tab to set receivers"));
		click(a.findViewById(R.id.action_image));
		assertEquals("No receivers selected", ShadowToast.getTextOfLatestToast());
		// The form stays on top, and nothing reaches bob on the server.
		assertEquals(MessageSendFragment.class, shown(a).getClass());
		assertEquals(0, onServer(bob).getUnreadMessagesCount());
	}

	@Test
	public void threadRowsShowTheirOwnSendersPictureAndAnOpenThreadOutlivesARotation() throws Exception {
		final User anna = signUp("anna"), bob = signUp("bob"), carl = signUp("carl");
		// Only carl gets a picture; bob keeps the default contact picture.
		as(carl, () -> server().saveUser(carl, null, writePicture(File.createTempFile("pic", ".jpg", ctx.getCacheDir()))));
		for (User u : Arrays.asList(bob, carl)) {
			as(u, () -> server().sendMessage(new PrivateMessage(null, null, Arrays.asList(anna), u.getName(), "Hi")));
		}
		// The main screen is opened for anna first. A second activity is then built with a
		// controller that is kept so the activity can be recreated later.
		openMainScreen(anna);
		ActivityController<MainScreenActivity> c = Robolectric.buildActivity(MainScreenActivity.class).setup();
		final MainScreenActivity a = c.get();
		openFromMenu(a, "Messages", MessageListFragment.class);
		final ListView threads = (ListView) a.findViewById(android.R.id.list);
		waitFor("threads", () -> threads.getAdapter().getCount() == 2);
		// Thread order is not fixed, so carls is the index of carl's thread and 1 - carls is the
		// index of bob's.
		int carls = ((PrivateMessage) threads.getAdapter().getItem(0)).getTitle().equals(carl.getName()) ? 0 : 1;
		// carl's row view is built from the adapter and then reused for bob's row. After reuse,
		// the portrait must show the default resource again and not carl's picture.
		View row = threads.getAdapter().getView(carls, null, threads);
		final ImageView portrait = (ImageView) row.findViewById(R.id.portrait);
		waitFor("carl's picture", () -> shadowOf(portrait.getDrawable()).getCreatedFromResId() != R.drawable.ic_contact_picture);
		threads.getAdapter().getView(1 - carls, row, threads);
		assertEquals(R.drawable.ic_contact_picture, shadowOf(portrait.getDrawable()).getCreatedFromResId());
		tapRow(threads, 0);
		await(a, MessageDetailFragment.class);
		// Recreating the activity while a thread is open must not fail, and the new activity shows
		// HomeFeedFragment.
		c.recreate();
		await(c.get(), HomeFeedFragment.class);
	}
}
