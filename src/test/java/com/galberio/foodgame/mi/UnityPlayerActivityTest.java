/*
 * Drives UnityPlayerActivity through Robolectric against the stubbed Mi SDK and Unity player, and
 * checks what reaches the player log, toasts, broadcasts and files. Platform answers are static
 * fields on MiCommplatform that tests change, so they are reset after each test. launch() clears
 * the log after setup, so each test sees only its own calls. Screenshot tests write a small PNG
 * into the cache and have the activity copy it to the camera album. They then check the decoded
 * size, the single media-scan broadcast and the toast.
 */
package com.galberio.foodgame.mi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Process;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnInitProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
	/**
	 * Order matters: the permission request and the results passed back are compared with this
	 * array element by element.
	 */
	private static final String[] CAPTURE_PERMISSIONS = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void resetPlatformAnswers() {
		// Static fields can outlive a test, so without this reset a changed pay or exit answer
		// would leak into later tests. The values match the stub's initializers.
		MiCommplatform.payResult = -18004;
		MiCommplatform.exitResult = 10001;
	}

	private UnityPlayerActivity launch() {
		UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		// Drops the creation and login messages from setup, so assertions count only what the test
		// triggers.
		ShadowLog.clear();
		return activity;
	}

	@Test
	public void lifecycleAndInputReachThePlayer() {
		ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).create();
		// Cleared after create, so the expected list starts at start.
		ShadowLog.clear();
		UnityPlayerActivity activity = controller.start().resume().visible().pause().resume().get();
		// Three memory callbacks yield only two lowMemory entries in the expected list, so one of
		// them does not reach the player.
		activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
		activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
		activity.onLowMemory();
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		controller.windowFocusChanged(false);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		// This constructor builds an ACTION_MULTIPLE event, the third kind of key event checked.
		activity.dispatchKeyEvent(new KeyEvent(0, "ab", 0, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		MotionEvent scroll = MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, 1, 0);
		// Marking the scroll as coming from a mouse makes it a pointer event for generic-motion
		// dispatch.
		scroll.setSource(InputDevice.SOURCE_MOUSE);
		activity.dispatchGenericMotionEvent(scroll);
		controller.pause().stop().destroy();

		// Entries are prefixes because the configuration and event strings carry details that
		// vary. The visible step logs nothing.
		String[] expected = { "start", "resume", "pause", "resume", "lowMemory", "lowMemory", "configurationChanged: ",
				"windowFocusChanged: false", "injectEvent: KeyEvent { action=ACTION_DOWN", "injectEvent: KeyEvent { action=ACTION_UP",
				"injectEvent: KeyEvent { action=ACTION_MULTIPLE", "injectEvent: MotionEvent { action=ACTION_DOWN",
				"injectEvent: MotionEvent { action=ACTION_SCROLL", "pause", "stop", "destroy" };
		List<String> log = StartTest.log("Unity");
		// The whole log is the failure message, so a wrong count shows every call the player saw.
		assertEquals(log.toString(), expected.length, log.size());
		for (int i = 0; i < expected.length; i++) {
			assertTrue(log.get(i), log.get(i).startsWith(expected[i]));
		}
	}

	@Test
	public void loginRefusedWithoutAppIdToastsAndTellsUnityNothing() {
		// An empty MiAppInfo leaves app ID and key null, so the stub's login answers -102 when the
		// activity starts.
		MiCommplatform.Init(app, new MiAppInfo(), new OnInitProcessListener() {
			public void finishInitProcess(List<String> missions, int result) {
			}

			public void onMiSplashEnd() {
			}
		});
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		// The login-failure toast is the only feedback; no ChannelReceiver message is sent.
		assertEquals("登录失败, 请确认小米帐号信息无误", ShadowToast.getTextOfLatestToast());
		assertFalse(StartTest.log("Unity").toString().contains("ChannelReceiver"));
	}

	@Test
	public void purchaseResultsReachUnity() {
		UnityPlayerActivity activity = launch();
		String order = "{\"orderId\":\"o-1\",\"productCode\":\"coins\",\"productNum\":2}";
		// Traced results in order: the default -18004 gives 6001, 0 gives 9000, -18006 gives
		// 40000, and -18003 and 12345 both give -1.
		activity.BuyProduct(1, order);
		for (int code : new int[] { 0, -18006, -18003, 12345 }) {
			MiCommplatform.payResult = code;
			activity.BuyProduct(1, order);
		}
		// With the default restored, the two malformed orders (not JSON, and no productNum) each
		// log a parse failure and still report -1.
		MiCommplatform.payResult = -18004;
		activity.BuyProduct(1, "not json");
		activity.BuyProduct(1, "{\"orderId\":\"o-2\",\"productCode\":\"coins\"}");

		List<String> expected = new ArrayList<>();
		for (String result : new String[] { "6001", "9000", "40000", "-1", "-1", "-1", "-1" }) {
			expected.add("UnitySendMessage GameManager.OnGetPaymentResult: " + result);
		}
		assertEquals(expected, StartTest.log("Unity"));
		assertEquals(2, Collections.frequency(StartTest.log("FoodGame"), "parse product info failed"));
	}

	@Test
	public void exitEndsTheProcessOnlyWhenConfirmed() {
		UnityPlayerActivity activity = launch();
		// 10002 must leave the process alive; only 10001, the stub default, kills it, as
		// ShadowProcess records.
		MiCommplatform.exitResult = 10002;
		activity.ExitGame();
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		MiCommplatform.exitResult = 10001;
		activity.ExitGame();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	/**
	 * Writes a 4x3 PNG into the cache and returns its path; the album checks expect this size
	 * back.
	 */
	private String image() throws IOException {
		File file = new File(app.getCacheDir(), "shot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}

	private File album(String name) {
		// The camera folder under external storage, where the activity is expected to save shots.
		return new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
	}

	private List<Intent> scans() {
		List<Intent> scans = new ArrayList<>();
		// Keeps only media-scan broadcasts, so other broadcasts do not affect the expected count
		// of one.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())) {
				scans.add(intent);
			}
		}
		return scans;
	}

	private void assertSavedToAlbum(String name) {
		Bitmap saved = BitmapFactory.decodeFile(album(name).getPath());
		assertEquals(4, saved.getWidth());
		assertEquals(3, saved.getHeight());
		List<Intent> scans = scans();
		// Exactly one scan, for the saved file's path, proves the gallery is told once per save.
		assertEquals(1, scans.size());
		assertEquals(album(name).getPath(), scans.get(0).getData().getPath());
		assertEquals("截图已保存到相册", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void screenshotIsSavedToAlbumWithPermissions() throws IOException {
		shadowOf(app).grantPermissions(CAPTURE_PERMISSIONS);
		launch().CaptureAndSaveToAlbum(image(), "saved.png");
		assertSavedToAlbum("saved.png");
	}

	@Test
	public void screenshotAsksForPermissionsThenSavesOrToasts() throws IOException {
		UnityPlayerActivity activity = launch();
		activity.CaptureAndSaveToAlbum(image(), "asked.png");
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(1, request.requestCode);
		assertArrayEquals(CAPTURE_PERMISSIONS, request.requestedPermissions);

		// Request code 1 with both permissions denied must toast and write nothing.
		activity.onRequestPermissionsResult(1, CAPTURE_PERMISSIONS, new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
		assertEquals("未开启读取/存储相册权限，无法保存截图", ShadowToast.getTextOfLatestToast());
		assertFalse(album("asked.png").exists());

		shadowOf(app).grantPermissions(CAPTURE_PERMISSIONS);
		// A later grant for the same request saves the file that was asked for earlier. The
		// activity therefore keeps the pending source and name across the prompt.
		activity.onRequestPermissionsResult(1, CAPTURE_PERMISSIONS, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		assertSavedToAlbum("asked.png");
	}

	@Test
	public void unreadableScreenshotToastsAndWritesNothing() throws IOException {
		shadowOf(app).grantPermissions(CAPTURE_PERMISSIONS);
		UnityPlayerActivity activity = launch();
		File text = new File(app.getCacheDir(), "note.txt");
		Files.write(text.toPath(), "not an image".getBytes());
		// A non-image file and a missing file both fail. Each shows its own toast, and neither one
		// writes or scans.
		activity.CaptureAndSaveToAlbum(text.getPath(), "failed.png");
		activity.CaptureAndSaveToAlbum(text.getPath() + ".missing", "failed.png");
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("截图保存失败，请使用手机自带的截图功能", ShadowToast.getTextOfLatestToast());
		assertFalse(album("failed.png").exists());
		assertTrue(scans().isEmpty());
	}
}
