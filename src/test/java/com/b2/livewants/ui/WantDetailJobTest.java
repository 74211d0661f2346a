/*
 * Drives the want detail screen end to end. Each test sets up users, wants, likes, comments and
 * rewants through the API, opens the main screen as one user, opens a want from the feed and waits
 * for WantDetailFragment. It then clicks through views and dialogs and checks both what the screen
 * shows and the want as read back afterwards. The tests cover the counts and people shown, the way
 * to profiles, lists and the linked page, editing and deleting by the owner, repeated loads, and a
 * want deleted while a second detail screen lies on top.
 */
package com.b2.livewants.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioButton;

import com.b2.livewants.R;
import com.b2.livewants.domain.User;
import com.b2.livewants.domain.Want;
import com.b2.livewants.utils.Helper;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class WantDetailJobTest extends JobTest {

	/**
	 * Id of the first list the API gives for the user, passed as wantListId so that a rewant goes
	 * into a list the rewanting user owns.
	 */
	private String firstList(User u) throws Exception {
		return call(u, "GET", "api/v1/user/" + u.getId() + "/lists").getJSONArray("data").getJSONObject(0).getString("id");
	}

	/**
	 * A view that is not found counts as hidden; isShown also needs every ancestor to be visible,
	 * so a view inside a hidden group counts as hidden too.
	 */
	private static boolean visible(MainScreenActivity a, int id) {
		View v = in(a, id);
		return v != null && v.isShown();
	}

	@Test
	public void showsDetailsCountsViewLikesAndRewants() throws Exception {
		// Tom is tagged, Lea likes and comments, and Tom rewants, while Vic only looks, so every
		// count starts at 1 and each people group has one entry.
		User owner = signUp("Olga"), tom = signUp("Tom"), lea = signUp("Lea"), me = signUp("Vic");
		String url = seedWant(owner, "A piano", "&tags=" + tom.getId());
		call(lea, "POST", url + "/like?like=true");
		call(lea, "POST", url + "/comments?text=Lovely");
		call(tom, "POST", url + "/rewant?wantListId=" + firstList(tom));
		final MainScreenActivity a = openMainScreen(me);
		openFromFeed(a, url);
		await(a, WantDetailFragment.class);
		// Only the rewanted-by group is awaited; the other assertions count on the rest of the
		// details having loaded with it.
		waitFor("details", () -> visible(a, R.id.rewanted_by_group));
		assertTrue(visible(a, R.id.tagged_with_group) && visible(a, R.id.liked_by_group));
		assertTrue(shows(a, "Lovely") && shows(a, "A piano") && shows(a, "Olga"));
		assertEquals("1", textIn(a, R.id.likes));
		assertEquals("1", textIn(a, R.id.comments));
		assertEquals("1", textIn(a, R.id.rewants));

		// Vic's like makes two likes, Lea's and his.
		in(a, R.id.like).performClick();
		waitFor("liked", () -> textIn(a, R.id.likes).equals("2"));
		click(in(a, R.id.rewant));
		await(a, WantListsFragment.class);
		clickItem(in(a, android.R.id.list), "My wants");
		await(a, WantDetailFragment.class);
		// The latest dialog after returning to the detail screen is taken as the rewant's progress
		// dialog; the want is read back only once it has closed.
		final Dialog progress = ShadowDialog.getLatestDialog();
		waitFor("rewanted", () -> !progress.isShowing());

		// Two likes (Lea, Vic) and two rewants (Tom, Vic); opening the detail screen counted at
		// least one view.
		Want w = fresh(url);
		assertEquals(2, w.getLikesCount());
		assertEquals(2, w.getRewantsCount());
		assertTrue(w.getViewsCount() > 0);
		// The rewant is Vic's only want, so it comes first, with the original's text and in the
		// list he picked.
		List<Want> mine = wantsOf(me);
		assertEquals("A piano", mine.get(0).getText());
		assertEquals("My wants", mine.get(0).getWantList().getName());
	}

	@Test
	public void opensRewantedFromOwnerListAndLink() throws Exception {
		User owner = signUp("Olga"), me = signUp("Vic");
		// The page address is URL-encoded so that it stays a single query value.
		String url = seedWant(owner, "A kite", "&link=" + URLEncoder.encode(page("one.html"), "utf-8"));
		// The rewant is opened, not the original, so the screen names Olga as the user it was
		// rewanted from.
		String rewant = call(me, "POST", url + "/rewant?wantListId=" + firstList(me)).getJSONObject("data").getString("url");
		final MainScreenActivity a = openMainScreen(me);
		openFromFeed(a, rewant);
		await(a, WantDetailFragment.class);
		waitFor("rewanted from", () -> visible(a, R.id.rewanted_from_container));
		assertEquals("Olga", textIn(a, R.id.rewanted_from_name));
		click(in(a, R.id.rewanted_from_container));
		await(a, UserProfileFragment.class);
		waitFor("Olga's profile", () -> textIn(a, R.id.name).equals("Olga"));

		// Each back press returns to the same detail screen, so every following step starts from
		// it.
		a.onBackPressed();
		await(a, WantDetailFragment.class);
		// The portrait belongs to the rewant's owner, Vic himself.
		click(in(a, R.id.portrait));
		await(a, UserProfileFragment.class);
		waitFor("my profile", () -> textIn(a, R.id.name).equals("Vic"));

		a.onBackPressed();
		await(a, WantDetailFragment.class);
		// The list holding the rewant shows it under the copied text "A kite".
		click(in(a, R.id.want_list_container));
		await(a, WantListFragment.class);
		waitFor("the list's wants", () -> shows(a, "A kite"));

		a.onBackPressed();
		await(a, WantDetailFragment.class);
		click(in(a, R.id.link));
		await(a, WantLinkFragment.class);
		// The link screen must have loaded exactly the address stored with the want.
		assertEquals(page("one.html"), shadowOf((WebView) in(a, R.id.linkWebView)).getLastLoadedUrl());
	}

	/**
	 * Opens the status chooser from the edit dialog, checks only the button whose label equals
	 * status and unchecks the rest, then confirms; the label must match the shown text exactly.
	 */
	private static void pickStatus(Dialog edit, String status) {
		click(edit.findViewById(R.id.status));
		Dialog radio = ShadowDialog.getLatestDialog();
		ViewGroup g = radio.findViewById(R.id.radio);
		for (int i = 0; i < g.getChildCount(); i++) {
			RadioButton b = (RadioButton) g.getChildAt(i);
			b.setChecked(b.getText().toString().equals(status));
		}
		click(radio.findViewById(R.id.ok));
	}

	@Test
	public void ownerEditsStatusAndDateThenDeletes() throws Exception {
		User me = signUp("Olga");
		String url = seedWant(me, "Learn to sail");
		final MainScreenActivity a = openMainScreen(me);
		openFromFeed(a, url);
		await(a, WantDetailFragment.class);
		waitFor("edit button", () -> a.findViewById(R.id.action_image).isShown());
		click(a.findViewById(R.id.action_image));
		final Dialog edit = ShadowDialog.getLatestDialog();
		pickStatus(edit, "Completed");
		click(edit.findViewById(R.id.time));
		// The time field is expected to open a DatePickerDialog, which the cast relies on.
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar months start at 0, so Calendar.JUNE with 2032 and 1 is read back below as
		// 2032-06-01.
		date.updateDate(2032, Calendar.JUNE, 1);
		click(date.getButton(DialogInterface.BUTTON_POSITIVE));
		// The date dialog must be gone before the edit dialog is confirmed.
		waitFor("date set", () -> !date.isShowing());
		click(edit.findViewById(R.id.ok));
		waitFor("saved", () -> !edit.isShowing() && visible(a, R.id.completion_text));
		Want w = fresh(url);
		assertEquals(Want.Status.COMPLETED, w.getStatus());
		assertEquals("2032-06-01", Helper.formatDate(w.getFinishBy()));
		// The completed want shows a background on its completion status.
		assertNotNull(in(a, R.id.completion_status).getBackground());

		click(a.findViewById(R.id.action_image));
		final Dialog reopen = ShadowDialog.getLatestDialog();
		pickStatus(reopen, "In Progress");
		click(reopen.findViewById(R.id.ok));
		waitFor("reopened", () -> !reopen.isShowing() && !visible(a, R.id.completion_text));
		assertNull(in(a, R.id.completion_status).getBackground()); // no checkmark left over

		// Delete asks again in a second dialog; once it is confirmed, the app goes back to the
		// home feed and the want is no longer among the user's wants.
		click(a.findViewById(R.id.action_image));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.delete));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.ok));
		await(a, HomeFeedFragment.class);
		waitFor("gone from the feed", () -> !shows(a, "Learn to sail"));
		assertTrue(wantsOf(me).isEmpty());
	}

	@Test
	public void refreshesShowEachCommentOnceAndCountOneView() throws Exception {
		User me = signUp("Olga"), lea = signUp("Lea");
		String url = seedWant(me, "A canoe");
		call(lea, "POST", url + "/comments?text=Lovely");
		final MainScreenActivity a = openMainScreen(me);
		openFromFeed(a, url);
		await(a, WantDetailFragment.class);
		waitFor("details", () -> shows(a, "Lovely") && a.findViewById(R.id.action_image).isShown());
		click(a.findViewById(R.id.action_image));
		ShadowDialog.getLatestDialog().dismiss();
		in(a, R.id.like).performClick();
		waitFor("liked after the view counts", () -> textIn(a, R.id.likes).equals("1"));
		assertEquals(1, ((ViewGroup) in(a, R.id.comments_layout)).getChildCount());
		assertEquals(1, fresh(url).getViewsCount());
	}

	@Test
	public void wantDeletedWhileBehindIsLoadedAgainAndLeft() throws Exception {
		User me = signUp("Olga");
		String url = seedWant(me, "Learn to knit");
		final MainScreenActivity a = openMainScreen(me);
		openFromFeed(a, url);
		await(a, WantDetailFragment.class);
		click(in(a, R.id.want_list_container));
		await(a, WantListFragment.class);
		// List items are picked by the want's url.
		clickItem(in(a, android.R.id.list), url);
		await(a, WantDetailFragment.class);
		waitFor("edit button", () -> a.findViewById(R.id.action_image).isShown());
		click(a.findViewById(R.id.action_image));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.delete));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.ok));
		await(a, WantListFragment.class);
		a.onBackPressed();
		waitFor("deleted", () -> "This Want has been deleted.".equals(ShadowToast.getTextOfLatestToast()));
		await(a, HomeFeedFragment.class);
	}
}
