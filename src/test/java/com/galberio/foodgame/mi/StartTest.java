/*
 * Tests the app's startup under Robolectric. The application class must have logged its platform
 * init before any activity exists. The manifest's launcher activity, started with a command-line
 * extra, must then come up full screen with the player as its content and report a login to Unity.
 * Assertions read captured messages through the log helper, which UnityPlayerActivityTest also
 * uses.
 */
package com.galberio.foodgame.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The start: the application from the manifest, then its launcher activity with a unity extra. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * Returns the messages logged under one tag, in capture order; a tag with no entries gives an
	 * empty list.
	 */
	static List<String> log(String tag) {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void startsPlatformThenGameScreenThenLogsIn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof FoodGameApplication);
		// The exact list means startup logs nothing else under this tag.
		assertEquals(List.of("init in application success"), log("FoodGame"));

		// The class comes from the manifest's launch intent, so the test follows whichever
		// activity is declared there; asSubclass throws if it is not a UnityPlayerActivity.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		launch.putExtra("unity", "-screen-fullscreen 1");
		Class<? extends UnityPlayerActivity> launcher =
				Class.forName(launch.getComponent().getClassName()).asSubclass(UnityPlayerActivity.class);
		UnityPlayerActivity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertSame(activity.mUnityPlayer, content.getChildAt(0));
		List<String> unity = log("Unity");
		assertEquals("created, unity extra: -screen-fullscreen 1", unity.get(0));
		// This message changes every run, so only its form is checked: one token without spaces.
		// With the stub's login, the fixed uid is local and the session ID is random.
		assertTrue(unity.get(1).matches("UnitySendMessage ChannelReceiver\\.OnGetAccountLoginData: \\S+"));
		assertEquals("UnitySendMessage ChannelReceiver.OnGetAccountLoginExtraData: local", unity.get(2));
	}
}
