/*
 * Tests posting a want from the home feed's create field or from a share intent. The picture comes
 * from the gallery, the camera or an image found on a web page. List, date, tagged friend, link
 * and location are filled in on PostWantFragment, and the checks that refuse an incomplete post
 * are covered too. Picture requests are answered through the activity shadow, dialogs are reached
 * with ShadowDialog, and each post is checked by reading the user's wants back, mostly with fresh
 * on the want's URL.
 */
package com.b2.livewants.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.b2.livewants.R;
import com.b2.livewants.data.DataCache;
import com.b2.livewants.domain.Category;
import com.b2.livewants.domain.User;
import com.b2.livewants.domain.Want;
import com.b2.livewants.domain.WantList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class PostWantJobTest extends JobTest {

	/** Picks a source in the image source dialog and answers the request it starts. */
	private ShadowActivity.IntentForResult pick(MainScreenActivity a, int source) {
		// The source dialog must be the latest dialog shown. Clicking a source starts an activity
		// for result, and that request is returned so the caller can answer it.
		click(ShadowDialog.getLatestDialog().findViewById(source));
		return shadowOf(a).getNextStartedActivityForResult();
	}

	private void fromGallery(MainScreenActivity a) throws Exception {
		ShadowActivity.IntentForResult req = pick(a, R.id.gallery);
		// Answers the gallery request with RESULT_OK and a file URI pointing to a JPEG.
		shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg())));
	}

	@Test
	public void postsWantFromHomeWithGalleryPicture() throws Exception {
		User u = signUp("poster");
		final MainScreenActivity a = openMainScreen(u);
		await(a, HomeFeedFragment.class);
		((EditText) a.findViewById(R.id.create_want_text)).setText("A red bike");
		// The text typed on the feed carries over to the post form. The default list My wants is
		// filled in later, which is why the test waits for it.
		click(a.findViewById(R.id.create_want_button));
		fromGallery(a);
		await(a, PostWantFragment.class);
		waitFor("list", () -> textIn(a, R.id.list_name).equals("My wants"));
		assertEquals("A red bike", textIn(a, R.id.text));
		click(a.findViewById(R.id.action_text));
		await(a, HomeFeedFragment.class);
		waitFor("in feed", () -> shows(a, "A red bike"));
		// The new want must be the first of u's wants and carry an image.
		Want w = wantsOf(u).get(0);
		assertEquals("A red bike", w.getText());
		assertNotNull(w.getImage());
	}

	@Test
	public void postsWantWithNewListDateFriendLinkAndLocation() throws Exception {
		User friend = signUp("Mia");
		User u = signUp("poster");
		// Follows friend through the REST API so that Mia can be tagged.
		call(u, "POST", "api/v1/user/" + friend.getId() + "/follow");
		// The device is placed in Hamburg and the location setting is left as it is, so the form
		// must show Hamburg, HH with add_location checked.
		deviceIn("Hamburg", 53.55, 9.99);
		final MainScreenActivity a = openMainScreen(u);
		await(a, HomeFeedFragment.class);
		EditText t = (EditText) a.findViewById(R.id.create_want_text);
		t.setText("A trip to Oslo");
		// Pressing GO on the keyboard opens the image source dialog, as the create button does.
		t.onEditorAction(EditorInfo.IME_ACTION_GO);
		click(ShadowDialog.getLatestDialog().findViewById(R.id.camera));
		takePicture(a);
		await(a, PostWantFragment.class);
		assertEquals("Hamburg, HH", textIn(a, R.id.location));
		assertTrue(((CompoundButton) in(a, R.id.add_location)).isChecked());

		// a new list with a category
		click(in(a, R.id.list_name));
		await(a, WantListsFragment.class);
		// Create new List opens a dialog. Spinner position 1 must be the category Clothes, as the
		// final check shows.
		clickItem(in(a, android.R.id.list), "Create new List");
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.name)).setText("Trips 2031");
		((Spinner) d.findViewById(R.id.category)).setSelection(1);
		click(d.findViewById(R.id.save));
		waitFor("list saved", () -> !d.isShowing());
		ListView lists = in(a, android.R.id.list);
		// Three rows appear once the list is saved, and position 1 must be the new list.
		waitFor("new list", () -> lists.getAdapter().getCount() == 3);
		lists.performItemClick(null, 1, 1);
		await(a, PostWantFragment.class);
		assertEquals("Trips 2031", textIn(a, R.id.list_name));

		click(in(a, R.id.set_complete_by));
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The chosen date shows as May 17 2031 and must be saved so that formatDate gives
		// 2031-05-17.
		date.updateDate(2031, Calendar.MAY, 17);
		click(date.getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor("date", () -> textIn(a, R.id.complete_by).equals("May 17 2031"));

		click(in(a, R.id.tag_friends));
		Dialog friends = ShadowDialog.getLatestDialog();
		// Ticking Mia and confirming must show With Mia.
		clickItem((ListView) friends.findViewById(R.id.list), friend.getUsername());
		click(((android.app.AlertDialog) friends).getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor("tagged", () -> textIn(a, R.id.friends).equals("With Mia"));

		click(in(a, R.id.add_link));
		Dialog link = ShadowDialog.getLatestDialog();
		((EditText) link.findViewById(R.id.url)).setText("http://127.0.0.1/oslo");
		click(link.findViewById(R.id.ok));
		assertEquals("http://127.0.0.1/oslo", textIn(a, R.id.link));

		click(a.findViewById(R.id.action_text));
		await(a, HomeFeedFragment.class);
		// fresh reloads u's first want by its URL, so every field is read as the server saved it.
		Want w = fresh(wantsOf(u).get(0).getUrl());
		assertEquals("A trip to Oslo", w.getText());
		assertNotNull(w.getImage());
		assertEquals("Trips 2031", w.getWantList().getName());
		assertEquals("Clothes", w.getWantList().getCategory().getName());
		assertEquals("2031-05-17", com.b2.livewants.utils.Helper.formatDate(w.getFinishBy()));
		assertEquals("Mia", w.getTaggedUsers().get(0).getName());
		assertEquals("http://127.0.0.1/oslo", w.getLink());
		// Latitude 53.55 comes from deviceIn and is compared within 0.001.
		assertEquals(53.55, w.getLatitude(), 0.001);
	}

	@Test
	public void picksPictureFromWebPage() throws Exception {
		User u = signUp("poster");
		final MainScreenActivity a = openMainScreen(u);
		await(a, HomeFeedFragment.class);
		click(a.findViewById(R.id.create_want_button));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.link));
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.url)).setText("www.shop");
		click(d.findViewById(R.id.ok));
		assertEquals("URL is not valid", ShadowToast.getTextOfLatestToast());
		((EditText) d.findViewById(R.id.url)).setText(page("two.html"));
		click(d.findViewById(R.id.ok));
		await(a, ImageSelectorFragment.class);
		GridView g = in(a, R.id.images);
		// Picking image 0 found on two.html returns to the form with the page URL as the link.
		g.performItemClick(g.getAdapter().getView(0, null, g), 0, 0);
		await(a, PostWantFragment.class);
		assertEquals(page("two.html"), textIn(a, R.id.link));
		waitFor("picture", () -> ((ImageView) in(a, R.id.image)).getDrawable() instanceof BitmapDrawable);
		// another page's picture, picked on the post screen: the link shown is the link saved
		click(in(a, R.id.image));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.link));
		Dialog one = ShadowDialog.getLatestDialog();
		((EditText) one.findViewById(R.id.url)).setText(page("one.html"));
		click(one.findViewById(R.id.ok));
		// After the second pick the link is the picture's own URL, ending in pic.jpg, and not
		// one.html. The saved want must carry exactly the link shown.
		waitFor("picked", () -> textIn(a, R.id.link).endsWith("pic.jpg"));
		String shown = textIn(a, R.id.link);
		post(a, "A lamp");
		await(a, HomeFeedFragment.class);
		assertEquals(shown, fresh(wantsOf(u).get(0).getUrl()).getLink());
	}

	@Test
	public void refusesShortTextMissingPictureOrList() throws Exception {
		User u = signUp("poster");
		// An empty cached list set leaves the form with no list chosen.
		DataCache.getInstance().setUserLists(new ArrayList<WantList>());
		// Sharing the text Ab opens the form prefilled with it, and two characters are too short
		// to post.
		final MainScreenActivity a = share(u, sendText("Ab"));
		await(a, PostWantFragment.class);
		assertEquals("Ab", textIn(a, R.id.text));
		click(a.findViewById(R.id.action_text));
		assertEquals("Almost there! Want text required", ShadowToast.getTextOfLatestToast());
		((EditText) in(a, R.id.text)).setText("A blue chair");
		click(a.findViewById(R.id.action_text));
		assertEquals("No image set", ShadowToast.getTextOfLatestToast());
		click(in(a, R.id.image));
		fromGallery(a);
		waitFor("picture", () -> ((ImageView) in(a, R.id.image)).getDrawable() instanceof BitmapDrawable);
		click(a.findViewById(R.id.action_text));
		assertEquals("No List selected", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		// After three refusals the activity is still open and nothing has been posted.
		assertTrue(wantsOf(u).isEmpty());

		// a new list saved before its categories have come
		click(in(a, R.id.list_name));
		await(a, WantListsFragment.class);
		ListView lists = in(a, android.R.id.list);
		waitFor("lists", () -> lists.getAdapter() != null);
		// Categories are cleared and AsyncTask work is swallowed, so the save runs before any
		// categories can load and must be refused with No category selected.
		DataCache.getInstance().setCategories((HashMap<String, Category>) null);
		ShadowPausedAsyncTask.overrideExecutor(task -> {});
		clickItem(lists, "Create new List");
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.name)).setText("Chairs");
		click(d.findViewById(R.id.save));
		// Restores the normal AsyncTask executor so that tasks run again for the rest of the run.
		ShadowPausedAsyncTask.reset();
		assertEquals("No category selected", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavesLocationOutWhenSettingIsOff() throws Exception {
		deviceIn("Hamburg", 53.55, 9.99);
		// Turning preference_use_location off keeps the Hamburg location out of the post, even
		// though the device has one.
		ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
				.putBoolean("preference_use_location", false).commit();
		User u = signUp("poster");
		// An image share intent opens the form straight away with that picture.
		final MainScreenActivity a = share(u, new Intent(Intent.ACTION_SEND).setType("image/png")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(jpeg())));
		await(a, PostWantFragment.class);
		assertEquals("", textIn(a, R.id.location));
		assertFalse(((CompoundButton) in(a, R.id.add_location)).isChecked());
		post(a, "A quiet place");
		// When started from a share, the activity finishes once the want is posted.
		waitFor("posted", a::isFinishing);
		assertFalse(fresh(wantsOf(u).get(0).getUrl()).hasLocation());
	}
}
