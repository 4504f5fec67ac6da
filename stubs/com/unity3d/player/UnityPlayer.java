// Stand-in for the Unity engine's player view, which is not rebuilt here: it logs under the tag
// "Unity" what the hosting activity hands it, so that the game shell can run without the engine.
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
	private static final String TAG = "Unity";

	public UnityPlayer(Activity activity) {
		super(activity);
		Log.i(TAG, "created, unity extra: " + activity.getIntent().getStringExtra("unity"));
	}

	public void start() { Log.i(TAG, "start"); }
	public void resume() { Log.i(TAG, "resume"); }
	public void pause() { Log.i(TAG, "pause"); }
	public void stop() { Log.i(TAG, "stop"); }
	public void destroy() { Log.i(TAG, "destroy"); }
	public void lowMemory() { Log.i(TAG, "lowMemory"); }
	public void configurationChanged(Configuration newConfig) { Log.i(TAG, "configurationChanged: " + newConfig); }
	public void windowFocusChanged(boolean hasFocus) { Log.i(TAG, "windowFocusChanged: " + hasFocus); }

	public boolean injectEvent(InputEvent event) {
		Log.i(TAG, "injectEvent: " + event);
		return true;
	}

	/**
	 * Only logs here, whereas Unity's UnitySendMessage calls the named method on the named
	 * GameObject in the running scene.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i(TAG, "UnitySendMessage " + gameObject + "." + method + ": " + message);
	}
}
