package com.b2.livewants.ui;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.b2.livewants.AppTest;
import com.b2.livewants.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartActivityTest extends AppTest {

	@Test
	public void showsStartScreenWithoutStoredUser() throws Exception {
		signUp("anna");
		final StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
		waitFor("start wants", () -> a.findViewById(R.id.fragment) != null);
	}
}
