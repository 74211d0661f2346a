/*
 * Drives the discover screen through its category spinner and tile grid, using wants seeded over
 * HTTP into lists of chosen categories. One test pages through a category and then opens a tile.
 * The other shows that Around Me fails with a toast until the device has a location, and
 * afterwards filters wants by distance.
 */
package com.b2.livewants.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.b2.livewants.R;
import com.b2.livewants.domain.User;
import com.b2.livewants.domain.Want;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DiscoverJobTest extends JobTest {

	private String newList(User u, String name, String category) throws Exception {
		return call(u, "POST", "api/v1/user/me/lists?name=" + name + "&categoryId=" + category)
				.getJSONObject("data").getString("id");
	}

	/** Chooses the spinner entry named name, once the categories are there. */
	private static void choose(final Spinner s, final String name) throws Exception {
		waitFor("categories", () -> s.getAdapter() != null);
		for (int i = 0; i < s.getAdapter().getCount(); i++) {
			if (s.getAdapter().getItem(i).toString().equals(name)) {
				// There is no break, so if several entries share the name the last one is
				// selected; a name not found leaves the selection unchanged.
				s.setSelection(i);
			}
		}
	}

	private static GridView grid(MainScreenActivity a) {
		ViewGroup content = (ViewGroup) a.findViewById(R.id.fragment_content);
		// Relies on the grid being the first child of the first child of the fragment container; a
		// different layout there breaks the cast.
		return (GridView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	private static List<String> texts(GridView g) {
		List<String> l = new ArrayList<String>();
		ListAdapter ad = g.getAdapter();
		// Stops at the first disabled position as well as at the end, so only the enabled want
		// tiles before it are read.
		for (int i = 0; ad != null && i < ad.getCount() && ad.isEnabled(i); i++) {
			l.add(((Want) ad.getItem(i)).getText());
		}
		return l;
	}

	@Test
	public void showsCategoryPageByPageAndOpensTile() throws Exception {
		User owner = signUp("Olga"), me = signUp("Vic");
		String events = newList(owner, "Concerts", "51");
		// 21 concerts, more than one page, in category 51, which the spinner shows as Experiences;
		// the sofa's category 21 shows as Home.
		for (int i = 0; i < 21; i++) {
			seedWantIn(owner, events, "Concert " + i);
		}
		String sofa = seedWantIn(owner, newList(owner, "Flat", "21"), "A green sofa");
		final MainScreenActivity a = openMainScreen(me);
		await(a, HomeFeedFragment.class);
		click(a.findViewById(R.id.action_image));
		await(a, DiscoverFragment.class);
		Spinner s = (Spinner) a.findViewById(R.id.action_spinner);
		waitFor("categories", () -> s.getAdapter() != null);
		assertEquals("Popular", s.getAdapter().getItem(0).toString());
		assertEquals("Around Me", s.getAdapter().getItem(1).toString());
		// Popular and Around Me come before the categories, giving 8 entries in all.
		assertEquals(8, s.getAdapter().getCount());
		waitFor("popular wants", () -> texts(grid(a)).contains("A green sofa"));

		choose(s, "Experiences");
		final GridView g = grid(a);
		waitFor("first page", () -> texts(g).contains("Concert 20"));
		// The first page shows an odd number of concerts, fewer than all 21, because the grid
		// holds one item back until the last page.
		assertTrue(texts(g).size() < 21 && texts(g).size() % 2 == 1);
		// The view is requested just past the last loaded want; the wait below then checks that
		// the next page has loaded.
		g.getAdapter().getView(texts(g).size(), null, g);
		waitFor("next page", () -> texts(g).contains("Concert 0"));
		assertFalse(texts(g).contains("A green sofa"));

		choose(s, "Home");
		waitFor("Home", () -> texts(g).contains("A green sofa"));
		assertTrue(shows(a, "A green sofa"));
		g.performItemClick(null, texts(g).indexOf("A green sofa"), 0);
		await(a, WantDetailFragment.class);
		waitFor("detail", () -> textIn(a, R.id.name).equals("Olga"));
		assertEquals("A green sofa", textIn(a, R.id.text));
		// Opening the detail counts a view on the server, which may land after the screen appears,
		// so the test waits for it.
		waitFor("view counted", () -> fresh(sofa).getViewsCount() > 0);
	}

	@Test
	public void aroundMeNeedsDeviceLocation() throws Exception {
		User owner = signUp("Olga"), me = signUp("Vic");
		seedWant(owner, "A boat in Hamburg", "&latitude=53.54&longitude=9.98");
		seedWant(owner, "A boat in Lisbon", "&latitude=38.72&longitude=-9.14");
		final MainScreenActivity a = openMainScreen(me);
		await(a, HomeFeedFragment.class);
		ListView menu = (ListView) a.findViewById(R.id.menu_list);
		// Menu position 1 is another way into discover, besides the action image.
		menu.performItemClick(null, 1, 1);
		await(a, DiscoverFragment.class);
		Spinner s = (Spinner) a.findViewById(R.id.action_spinner);
		choose(s, "Around Me");
		// No device location has been set yet, so Around Me ends in this toast.
		waitFor("no location", () -> "Could not get location. Please try again.".equals(ShadowToast.getTextOfLatestToast()));

		deviceIn("Hamburg", 53.55, 9.99);
		// Lisbon is shown under Other first, so its absence under Around Me comes from distance.
		// Going to Other and back runs Around Me again, now with the Hamburg location.
		choose(s, "Other");
		final GridView g = grid(a);
		waitFor("Other", () -> texts(g).contains("A boat in Lisbon"));
		choose(s, "Around Me");
		waitFor("near wants", () -> texts(g).contains("A boat in Hamburg"));
		assertFalse(texts(g).contains("A boat in Lisbon"));
	}
}
