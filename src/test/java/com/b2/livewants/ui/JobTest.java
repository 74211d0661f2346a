package com.b2.livewants.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.b2.livewants.AppTest;
import com.b2.livewants.R;
import com.b2.livewants.data.DataStore;
import com.b2.livewants.data.LiveWantsServer;
import com.b2.livewants.data.LocationService;
import com.b2.livewants.data.queries.GetUserWantsQuery;
import com.b2.livewants.domain.User;
import com.b2.livewants.domain.Want;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Helpers shared by the job tests of sharing, posting, want detail, comments and discover. */
public abstract class JobTest extends AppTest {

	/** The device knows where it is, and the geocoder names the city. */
	protected void deviceIn(String city, double lat, double lon) throws Exception {
		Location loc = new Location(LocationManager.NETWORK_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		// Both providers get the same fix, so the app finds this place whether it reads a last
		// known location or waits for an update, and from either provider.
		for (String p : Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
			shadowOf(lm).setProviderEnabled(p, true);
			shadowOf(lm).setLastKnownLocation(p, loc);
			shadowOf(lm).simulateLocation(p, loc);
		}
		Address adr = new Address(Locale.US);
		adr.setLocality(city);
		adr.setAdminArea("HH");
		// The geocoder is a private field of the LocationService instance, so reflection reaches
		// it and its shadow is told to answer every lookup with this one address.
		Field f = LocationService.class.getDeclaredField("mGeoCoder");
		f.setAccessible(true);
		shadowOf((Geocoder) f.get(LocationService.getInstance(ctx))).setFromLocation(Arrays.asList(adr));
	}

	/** Shares into the app as logged-in user u: StartActivity hands the share on to the main screen. */
	protected MainScreenActivity share(User u, Intent send) throws Exception {
		// Without the finished-tutorial flag the main screen starts the sign-up tutorial instead
		// of taking the share.
		u.setHasFinishedTutorial(true);
		DataStore.getInstance(ctx).saveUser(u);
		StartActivity s = Robolectric.buildActivity(StartActivity.class, send).setup().get();
		// StartActivity must close on a share; the intent it started is what opens the main screen
		// here.
		assertTrue(s.isFinishing());
		return Robolectric.buildActivity(MainScreenActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
	}

	protected static Intent sendText(String s) {
		return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, s);
	}

	/** Types the text on the post screen, once the user's lists are loaded, and taps "Want". */
	protected static void post(final MainScreenActivity a, String text) throws Exception {
		await(a, PostWantFragment.class);
		// The list name is filled only once the user's lists have loaded, so typing waits for it.
		waitFor("lists", () -> textIn(a, R.id.list_name).length() > 0);
		((EditText) in(a, R.id.text)).setText(text);
		click(a.findViewById(R.id.action_text));
	}

	/** A view of the fragment on screen. */
	@SuppressWarnings("unchecked")
	protected static <V extends View> V in(MainScreenActivity a, int id) {
		// Searching only under the fragment container skips views with the same id elsewhere in
		// the activity.
		return (V) a.findViewById(R.id.fragment_content).findViewById(id);
	}

	protected static String textIn(MainScreenActivity a, int id) {
		return ((TextView) in(a, id)).getText().toString();
	}

	/** True when a shown TextView under v reads s. */
	protected static boolean shows(View v, String s) {
		// A matching TextView counts only if it is on screen, so a hidden match answers false.
		if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) {
			return v.isShown();
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				if (shows(g.getChildAt(i), s)) {
					return true;
				}
			}
		}
		return false;
	}

	protected static boolean shows(MainScreenActivity a, String s) {
		return shows(a.getWindow().getDecorView(), s);
	}

	/** A small real JPEG file, as a camera or gallery leaves it. */
	protected File jpeg() throws Exception {
		return writePicture(File.createTempFile("pic", ".jpg", ctx.getCacheDir()));
	}

	private static HttpServer sPages;

	/**
	 * The address of a test page on loopback: "none.html" has no image, "one.html" one, "two.html"
	 * two; "pic.jpg" and "pic2.jpg" are pictures.
	 */
	protected static synchronized String page(String name) throws Exception {
		// One server for the whole run, bound to loopback on a free port (port 0), started once;
		// synchronized keeps two callers from starting two.
		if (sPages == null) {
			sPages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			sPages.createContext("/", ex -> {
				String p = ex.getRequestURI().getPath();
				ByteArrayOutputStream pic = new ByteArrayOutputStream();
				ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", pic);
				// Any path ending in ".jpg" gets the picture. "pic.jpg" is relative and
				// "/pic2.jpg" absolute, so "two.html" shows both kinds of image address.
				byte[] b = p.endsWith(".jpg") ? pic.toByteArray() : ("<html><body><p>Shop</p>"
						+ (p.equals("/none.html") ? "" : "<img src=\"pic.jpg\">")
						+ (p.equals("/two.html") ? "<img src=\"/pic2.jpg\">" : "") + "</body></html>").getBytes("utf-8");
				ex.getResponseHeaders().set("Content-Type", p.endsWith(".jpg") ? "image/jpeg" : "text/html");
				// The length is the exact byte count, so the body is sent in one piece rather than
				// chunked.
				ex.sendResponseHeaders(200, b.length);
				ex.getResponseBody().write(b);
				ex.close();
			});
			sPages.start();
		}
		return "http://127.0.0.1:" + sPages.getAddress().getPort() + "/" + name;
	}

	/** Clicks the row of l whose item reads text, once it is there. */
	protected static void clickItem(final ListView l, final String text) throws Exception {
		waitFor(text, () -> position(l, text) >= 0);
		int i = position(l, text);
		// The row is built fresh from the adapter, without a recycled view. Its position is passed
		// as the id too.
		l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
	}

	private static int position(ListView l, String text) {
		// A list with no adapter yet has no rows, so the answer is -1 and waitFor keeps waiting.
		for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++) {
			Object o = l.getAdapter().getItem(i);
			// Wants are matched by their url, other items by their toString().
			if (o != null && text.equals(o instanceof Want ? ((Want) o).getUrl() : o.toString())) {
				return i;
			}
		}
		return -1;
	}

	/** Taps the want at url in the home feed. */
	protected static void openFromFeed(MainScreenActivity a, String url) throws Exception {
		await(a, HomeFeedFragment.class);
		clickItem(((PullToRefreshListView) in(a, R.id.feed_list)).getRefreshableView(), url);
	}

	/** The wants of u as the server lists them, through the app's query. */
	protected List<Want> wantsOf(User u) throws Exception {
		final GetUserWantsQuery q = new GetUserWantsQuery(ctx, u);
		q.execute();
		waitFor("wants of " + u.getUsername(), () -> !q.isLoading());
		// Only the first page is read. More pages would mean the list is cut short, so the test
		// stops here.
		assertFalse("wants of " + u.getUsername() + " not loaded", q.hasMorePages());
		return q.getList();
	}

	/** The want at url with its details, read anew from the server. */
	protected Want fresh(String url) throws Exception {
		Want w = new Want();
		w.setUrl(url);
		return LiveWantsServer.getInstance(ctx).getWant(w);
	}

	/** Creates a want on the server for u in u's first list, with more parameters if given; answers its url. */
	protected String seedWant(User u, String text, String... more) throws Exception {
		JSONObject lists = call(u, "GET", "api/v1/user/" + u.getId() + "/lists");
		return seedWantIn(u, lists.getJSONArray("data").getJSONObject(0).getString("id"), text, more);
	}

	protected String seedWantIn(User u, String list, String text, String... more) throws Exception {
		// Each entry of more is appended as written, so it must start with "&" and be URL-encoded
		// already, e.g. "&foo=bar".
		return call(u, "POST", "api/v1/wants?text=" + URLEncoder.encode(text, "utf-8") + "&wantListId=" + list
				+ "&finishBy=2030-01-01&status=Not+Started" + String.join("", more))
				.getJSONObject("data").getString("url");
	}

	/** A request to the server as user u would send it, for setting the scene. */
	protected JSONObject call(User u, String method, String path) throws Exception {
		// Paths starting with "http" are used as given, others are taken relative to the app's
		// server_url.
		String url = (path.startsWith("http") ? "" : ctx.getString(R.string.server_url) + "/") + path;
		// The token joins with "&" when the url already has a query, e.g.
		// "...wants?text=x&authToken=...", and with "?" otherwise.
		HttpURLConnection c = (HttpURLConnection) new URL(url + (url.contains("?") ? "&" : "?")
				+ "authToken=" + u.getToken()).openConnection();
		c.setRequestMethod(method);
		// For an error status getInputStream throws instead of giving a body, so a failed setup
		// call fails the test.
		return new JSONObject(new String(c.getInputStream().readAllBytes(), "utf-8"));
	}
}
