/*
 * Seeds the server replacement with a new account holding two wants in its first list, then clears
 * the client's user so StartActivity opens logged out. The main looper runs until the list shows
 * rows; the visible view tree is then dumped as text and drawn into a bitmap.
 */
package com.b2.livewants;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.b2.livewants.data.LiveWantsServer;
import com.b2.livewants.domain.User;
import com.b2.livewants.domain.Want;
import com.b2.livewants.ui.StartActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Launches StartActivity as its host does, with the server replacement running, prints the texts
 * the screen shows and writes a picture of it to target/start-screen.png
 * (mvn -B test -Dtest=StartApp).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		User u = signUp("anna");
		LiveWantsServer server = LiveWantsServer.getInstance(ctx);
		for (String text : new String[] { "A bike for the summer", "Learn to play the piano" }) {
			Want w = new Want();
			w.setText(text);
			// get(0) needs the new account to have at least one list; LiveWantsServerTest expects
			// exactly one right after sign-up.
			w.setWantList(server.getMyWantLists().get(0));
			server.saveOrCreateWant(w, null);
		}
		// The wants were saved while signed in; clearing the user only afterwards makes the start
		// screen show them to a visitor.
		server.setUser(null);
		final StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
		// A ListView has children only once its adapter has data and layout has run, so any child
		// means wants reached the screen.
		waitFor("wants on the start screen", () -> ((ListView) a.findViewById(android.R.id.list)).getChildCount() > 0);
		View root = a.getWindow().getDecorView();
		print(root);
		// The bitmap takes the decor view's laid-out size; with native graphics mode, draw fills
		// it with rendered pixels.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File f = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + f.getAbsolutePath() + " (user " + u.getUsername() + ")");
	}

	private static void print(View v) {
		// An invisible or gone view is skipped together with its whole subtree.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out, so only labels that show something are printed, in view-tree
		// order.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
