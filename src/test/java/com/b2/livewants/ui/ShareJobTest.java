/*
 * Tests what happens when content is shared into the app. A shared image goes straight to the post
 * screen and becomes a want with that image. Shared page text is routed by how many images the
 * page holds: none shows a dialog whose OK closes the app, one goes straight to posting with the
 * page as the link, and several open an image selector first.
 */
package com.b2.livewants.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.GridView;
import android.widget.ImageView;

import com.b2.livewants.R;
import com.b2.livewants.domain.User;
import com.b2.livewants.domain.Want;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ShareJobTest extends JobTest {

	/**
	 * Signed up on first use and reused, so every share in a test posts as the same user and
	 * wantsOf(mUser) sees all of them.
	 */
	private User mUser;

	private MainScreenActivity share(Intent send) throws Exception {
		if (mUser == null) {
			mUser = signUp("sharer");
		}
		return share(mUser, send);
	}

	@Test
	public void sharedImageIsPostedAsWant() throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(jpeg()));
		// The send intent resolves to StartActivity, so sharing enters the app through its start
		// screen.
		assertEquals(StartActivity.class.getName(),
				ctx.getPackageManager().resolveActivity(send, 0).activityInfo.name);
		final MainScreenActivity a = share(send);
		await(a, PostWantFragment.class);
		assertNotNull(((BitmapDrawable) ((ImageView) in(a, R.id.image)).getDrawable()).getBitmap());
		post(a, "Shared lamp");
		// Posting a shared item finishes the activity instead of returning to the main screen.
		waitFor("posted and closed", a::isFinishing);
		List<Want> l = wantsOf(mUser);
		assertEquals("Shared lamp", l.get(0).getText());
		assertNotNull(l.get(0).getImage());
	}

	@Test
	public void sharedPageGoesThroughImageFinder() throws Exception {
		// no image on the page: the dialog, whose OK closes the app
		final MainScreenActivity none = share(sendText(page("none.html")));
		waitFor("no image dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ctx.getString(R.string.no_image_found_in_url_title).equals(
						shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor("closed", none::isFinishing);

		// one image: straight to posting, the page as the link
		final MainScreenActivity one = share(sendText(page("one.html")));
		await(one, PostWantFragment.class);
		assertEquals(page("one.html"), textIn(one, R.id.link));
		post(one, "Lamp from the shop");
		waitFor("posted and closed", one::isFinishing);
		Want w = wantsOf(mUser).get(0);
		assertEquals(page("one.html"), w.getLink());
		assertNotNull(w.getImage());

		// several: the selector, a tap on a picture opens posting
		final MainScreenActivity two = share(sendText(page("two.html")));
		await(two, ImageSelectorFragment.class);
		GridView g = in(two, R.id.images);
		// The page holds two images, so the selector shows two.
		assertEquals(2, g.getAdapter().getCount());
		// Tapping the second picture (position 1) chooses it and opens posting.
		g.performItemClick(g.getAdapter().getView(1, null, g), 1, 0);
		await(two, PostWantFragment.class);
		assertEquals(page("two.html"), textIn(two, R.id.link));
	}
}
