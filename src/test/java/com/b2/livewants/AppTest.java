package com.b2.livewants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.b2.livewants.data.DataStore;
import com.b2.livewants.data.LiveWantsServer;
import com.b2.livewants.domain.User;
import com.b2.livewants.ui.MainScreenActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Base of the tests: the server replacement runs, the app's singletons start anew for each test
 * (Robolectric gives each test a new application), and async work is waited for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	private static final AtomicInteger sCounter = new AtomicInteger();
	/**
	 * Names are relative to com.b2.livewants. If one of these classes is renamed or moved,
	 * Class.forName throws and every test fails in setup.
	 */
	private static final String[] SINGLETONS = { "data.DataStore", "data.LiveWantsServer",
			"data.DataCache", "data.ActionBuffer", "data.DataSynchronizer", "data.FacebookClient",
			"data.LocationService", "ui.util.InstructionHelper", "ui.MainScreenActivity",
			"ui.loader.DataLoaderAsyncTask", "utils.AppSettings", "utils.Settings", "utils.Helper" };

	protected Context ctx;

	@Before
	public void startServerAndResetApp() throws Exception {
		server.ServerReplacement.start();
		for (String name : SINGLETONS) {
			for (Field f : Class.forName("com.b2.livewants." + name).getDeclaredFields()) {
				int m = f.getModifiers();
				// Only non-final static object fields are cleared. Setting a final field this way
				// throws, and a primitive field cannot take null.
				if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		// Clears the Facebook session and the POSTS list, so no test sees another test's login or
		// posts.
		com.facebook.Session.setActiveSession(null);
		com.facebook.Request.POSTS.clear();
		ctx = RuntimeEnvironment.getApplication();
		// A device with a camera, whose media scanner is handed the camera's output file.
		Shadows.shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		// Registered under the MediaStore authority so the app's provider call reaches
		// MediaScanner.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
	}

	/** The camera takes a picture for the activity that asked for one. */
	protected static void takePicture(Activity a) throws Exception {
		// Fails unless the next activity started for a result is the image capture.
		IntentForResult shot = Shadows.shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		// Writes into the path the app last handed to the provider. Before any such call the file
		// is null and writing throws.
		writePicture(MediaScanner.sFile);
		Shadows.shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, null);
	}

	/** A small real JPEG picture in the file. */
	protected static File writePicture(File f) throws Exception {
		// A small solid bitmap compressed as a real JPEG, so code that decodes it gets a valid
		// image.
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	public static class MediaScanner extends ContentProvider {
		static File sFile;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Remembers the app's path for takePicture to write into.
			sFile = new File(arg);
			Bundle b = new Bundle();
			// Always answers with the same media URI, whatever file was passed.
			b.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return b;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		@Override
		public String getType(Uri u) {
			return null;
		}

		@Override
		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		@Override
		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/** Runs the main looper until the condition holds, while background tasks go on. */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Gives up after 20,000 ms, that is 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Runs queued main-thread work so that results posted by background tasks get
			// delivered.
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// The condition is checked before the deadline, so a condition that holds on the last
			// round still passes.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			// Gives background threads time between rounds.
			Thread.sleep(20);
		}
	}

	/** A new account on the server, made through the app's own client. */
	protected User signUp(String name) throws Exception {
		// Name, then counter, then up to five digits of nanoTime, e.g. "anna" + 3 + 41872 gives
		// "anna341872". This keeps usernames unique across tests and runs.
		String username = name + sCounter.incrementAndGet() + System.nanoTime() % 100000;
		User u = new User();
		u.setUsername(username);
		u.setName(name);
		u.setEmail(username + "@example.com");
		u.setHometown("Hamburg");
		return LiveWantsServer.getInstance(ctx).register(u, "secret1", null);
	}

	/** Stores the user as the app does after logging in, then opens the main screen. */
	protected MainScreenActivity openMainScreen(User u) throws Exception {
		u.setHasFinishedTutorial(true);
		// Saved and set on the client before the activity is built, so the activity starts with
		// this user.
		DataStore.getInstance(ctx).saveUser(u);
		LiveWantsServer.getInstance(ctx).setUser(u);
		MainScreenActivity a = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
		// Runs the work that setup posted to the main looper.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/** The fragment the main screen shows. */
	protected static Fragment shown(MainScreenActivity a) {
		// Null while nothing is in the content container.
		return a.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
	}

	/** Waits until a fragment of class c is on screen and resumed, and answers it. */
	protected static <F extends Fragment> F await(final MainScreenActivity a, final Class<F> c) throws Exception {
		// Looks the fragment up afresh each round because the shown fragment may be replaced
		// meanwhile.
		waitFor(c.getSimpleName(), () -> c.isInstance(shown(a)) && shown(a).isResumed());
		return c.cast(shown(a));
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static void click(View v) {
		assertTrue(v.performClick());
	}
}
