/*
 * Checks the settings screen. The Use location check box, kept in the settings preferences file,
 * decides whether new wants and rewants carry the device location, and it is checked both ways.
 * Contact us starts an email only once text is entered, and About, Help and Terms each open a web
 * view on their own page. Every check starts from a fresh user's main screen.
 */
package com.b2.livewants.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.b2.livewants.R;
import com.b2.livewants.data.LiveWantsServer;
import com.b2.livewants.domain.Want;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SettingsJobTest extends SocialTestBase {

	/** Taps the "Use location" row and returns whether its check box shows checked then. */
	private boolean tapUseLocation(MainScreenActivity a) throws Exception {
		openFromMenu(a, "Settings", SettingsFragment.class);
		ListView list = (ListView) a.findViewById(android.R.id.list);
		shadowOf(list).clickFirstItemContainingText("Use location");
		return ((CheckBox) list.getAdapter().getView(0, null, list).findViewById(android.R.id.checkbox)).isChecked();
	}

	private boolean useLocationInFile() {
		// The default true applies when the key is missing, so a false here means the file holds
		// false.
		return ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("preference_use_location", true);
	}

	@Test
	public void useLocationCheckBoxTurnsLocationOffForNewWantsAndRewantsAndBackOn() throws Exception {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(53.55);
		here.setLongitude(9.99);
		// The simulated fix gives the app a known latitude to compare against once location is on
		// again.
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		final MainScreenActivity a = openMainScreen(signUp("settler"));
		// Location starts on, so the first tap turns it off.
		assertFalse(tapUseLocation(a));
		assertFalse(useLocationInFile());

		openFromMenu(a, "Home", HomeFeedFragment.class);
		postWantScreen(a, "A green kayak");
		// With location off, the post screen's location toggle starts unchecked.
		assertFalse(((ToggleButton) a.findViewById(R.id.add_location)).isChecked());
		click(a.findViewById(R.id.action_text));
		waitFor("posted", () -> shown(a) instanceof HomeFeedFragment);
		LiveWantsServer server = LiveWantsServer.getInstance(ctx);
		Want posted = server.getWants().get(0);
		assertEquals("A green kayak", posted.getText());
		assertFalse(posted.hasLocation());
		// A rewant made while the setting is off also gets no location.
		assertFalse(server.rewant(posted, server.getMyWantLists().get(0)).hasLocation());

		assertTrue(tapUseLocation(a));
		assertTrue(useLocationInFile());
		Want rewant = server.rewant(posted, server.getMyWantLists().get(0));
		assertTrue(rewant.hasLocation());
		// The rewant carries the simulated latitude, so the location comes from the device fix.
		assertEquals(53.55, rewant.getLatitude(), 1e-9);
	}

	@Test
	public void contactUsWritesAnEmailAndAboutHelpAndTermsOpenTheirPages() throws Exception {
		final MainScreenActivity a = openMainScreen(signUp("reader"));
		openFromMenu(a, "Settings", SettingsFragment.class);
		shadowOf((ListView) a.findViewById(android.R.id.list)).clickFirstItemContainingText("Contact us");
		waitFor("contact us", () -> shown(a) instanceof ContactUsFragment);
		click(a.findViewById(R.id.emailButton));
		// Without text only a toast appears and no activity starts.
		assertEquals("Please enter some text.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
		((EditText) a.findViewById(R.id.editText)).setText("Where is my list?");
		click(a.findViewById(R.id.emailButton));
		// The started intent is a chooser; the email itself travels inside it under EXTRA_INTENT.
		Intent email = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertArrayEquals(new String[] { "support@contact.example" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Where is my list?"));

		// Each row holds the settings label, the id of the page's web view and the address it must
		// load.
		Object[][] pages = { { "About", R.id.aboutWebView, "http://www.wishfeed.example/about" },
				{ "Help", R.id.helpWebView, "http://www.wishfeed.example/faq" },
				{ "Terms of Service", R.id.termsWebView, "http://www.wishboard.example/terms" } };
		for (final Object[] page : pages) {
			// Each pass starts by going back from the previous screen, Contact us on the first
			// pass, to settings.
			a.onBackPressed();
			waitFor("settings again", () -> shown(a) instanceof SettingsFragment);
			ListView list = (ListView) a.findViewById(android.R.id.list);
			// The settings list has five rows on every return.
			assertEquals(5, list.getAdapter().getCount());
			shadowOf(list).clickFirstItemContainingText((String) page[0]);
			waitFor((String) page[0], () -> a.findViewById((Integer) page[1]) != null);
			assertEquals(page[2], shadowOf((WebView) a.findViewById((Integer) page[1])).getLastLoadedUrl());
		}
	}
}
