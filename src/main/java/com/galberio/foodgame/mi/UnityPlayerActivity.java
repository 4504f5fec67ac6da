/*
 * Hosts the Unity player in a full-screen activity and bridges it to the game-center SDK.
 * Lifecycle, memory, configuration, focus and input events are forwarded to mUnityPlayer, so
 * onCreate must have run before any of them. Login starts as soon as the activity is created, and
 * its session and user ID go to the Unity object "ChannelReceiver". Purchases map SDK result codes
 * to strings sent to "GameManager". Screenshot saving stores its arguments in fields, because the
 * work may wait for the permission callback before it copies the image into DCIM/Camera.
 */
package com.galberio.foodgame.mi;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class UnityPlayerActivity extends Activity {
	protected UnityPlayer mUnityPlayer;

	private static final String TAG = "FoodGame";
	/**
	 * Static handle to the most recently created activity, set first thing in onCreate and never
	 * cleared in onDestroy.
	 */
	public static UnityPlayerActivity Instance;

    /**
     * Request code passed to EasyPermissions and matched again in onRequestPermissionsResult.
     */
    private static int REQUEST_CAPTURE_PERMISSION = 1;
    private static String[] CAPTURE_PERMISSIONS = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };
	
	// Setup activity layout
	@Override protected void onCreate (Bundle savedInstanceState)
	{
		Instance = this;
		// Window features must be requested before any content view is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState); 
		MiCommplatform.getInstance().onMainActivityCreate(this);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The hook returns its input unchanged here, and the result is written back to the "unity"
		// extra before the UnityPlayer is constructed, so an overriding subclass can change it.
		String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
		getIntent().putExtra("unity", cmdLine);
		
		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();
		
		// Every new instance of this activity starts a fresh SDK login.
		DoSdkLogin();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only onCreate reads the intent, so an intent delivered later is stored but does not
		// change the command line already used.
		this.setIntent(intent);
	}

	@Override protected void onDestroy ()
	{
		// The player is torn down first, and the SDK is told after super.onDestroy has run.
		mUnityPlayer.destroy();
		super.onDestroy();
		MiCommplatform.getInstance().onMainActivityDestory();
	}

	@Override protected void onPause()
	{
		super.onPause();
		mUnityPlayer.pause();
	}

	@Override protected void onResume()
	{
		super.onResume();
		mUnityPlayer.resume();
	}

	@Override protected void onStart()
	{
		super.onStart();
		mUnityPlayer.start();
	}

	@Override protected void onStop()
	{
		super.onStop();
		mUnityPlayer.stop();
	}

	@Override public void onLowMemory()
	{
		super.onLowMemory();
		mUnityPlayer.lowMemory();
	}

	@Override public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
		// Only the critical running level is passed on as low memory; every other trim level is
		// ignored.
		if (level == TRIM_MEMORY_RUNNING_CRITICAL)
		{
			mUnityPlayer.lowMemory();
		}
	}

	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}

	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}

	@Override public boolean dispatchKeyEvent(KeyEvent event)
	{
		// ACTION_MULTIPLE events go straight to Unity; all other key events take normal dispatch,
		// which reaches onKeyDown and onKeyUp below and is injected there.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
			return mUnityPlayer.injectEvent(event);
		return super.dispatchKeyEvent(event);
	}

	@Override public boolean onKeyUp(int keyCode, KeyEvent event)       { return mUnityPlayer.injectEvent(event); }
	@Override public boolean onKeyDown(int keyCode, KeyEvent event)     { return mUnityPlayer.injectEvent(event); }
	@Override public boolean onTouchEvent(MotionEvent event)            { return mUnityPlayer.injectEvent(event); }

	@Override public boolean onGenericMotionEvent(MotionEvent event)    { return mUnityPlayer.injectEvent(event); }
	
	public void ChangeIcon(String iconName)
	{
	}

	protected String updateUnityCommandLineArguments (String cmdLine)
	{
		return cmdLine;
	}

	public void DoSdkLogin()
	{
		MiCommplatform.getInstance().miLogin(this, new OnLoginProcessListener() {

			@Override
			public void finishLoginProcess(int code, MiAccountInfo accountInfo) {
				Log.i(TAG, "login result: " + code);
				// On 0, the session ID and then the user ID are sent as two separate messages in
				// that order; on -102, a toast is shown; any other code is only logged.
				switch (code) {
				case 0:
					String session = accountInfo.getSessionId();
					String userId = accountInfo.getUid();

					Log.i(TAG, "login auth success, userId = " + userId);
					
					UnityPlayer.UnitySendMessage("ChannelReceiver", "OnGetAccountLoginData", session);
					UnityPlayer.UnitySendMessage("ChannelReceiver", "OnGetAccountLoginExtraData", userId);
					
					break;
				case -102:
					// 登录失败
					OnLoginFailed();
					
					break;
				default:
					break;
				}
			}
		});
	}

	private void OnLoginFailed() {
		Toast.makeText(getApplicationContext(), "登录失败, 请确认小米帐号信息无误", Toast.LENGTH_SHORT).show();
	}

	public void ExitGame()
	{
		MiCommplatform.getInstance().miAppExit(this, new OnExitListner() {
			
			@Override
			public void onExit(int code) {
				// Only exit code 10001 kills the process; any other code leaves the app running.
				if (code == 10001) {
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
		});
	}
	
	/**
	 * payment is only logged; the order comes entirely from the JSON string.
	 */
	public void BuyProduct(int payment, String productInfoJsonStr)
	{
		Log.i(TAG, "payment: " + payment + "; product info: " + productInfoJsonStr);

		MiBuyInfo productInfo = ConstructProductInfo(productInfoJsonStr);
		MiCommplatform.getInstance().miUniPay(this, productInfo, new OnPayProcessListener() {
		    public void finishPayProcess(int code) {
				Log.i(TAG, "on buy result: " + code);
				// 0 sends "9000", -18004 sends "6001", -18006 sends "40000", and -18003 or any
				// unlisted code sends "-1". For example, a -18004 result delivers "6001" to
				// GameManager.OnGetPaymentResult.
				switch (code) {
				case 0:
					ReturnIapResult(true, "9000");
					break;
				case -18004:
					ReturnIapResult(false, "6001");
					break;
				case -18003:
					ReturnIapResult(false, "-1");
					break;
				case -18006:
					ReturnIapResult(false, "40000");
					break;
				default:
					ReturnIapResult(false, "-1");
					break;
				}
		    }
		});
	}

	/**
	 * Reads the keys orderId, productCode and productNum;
	 * {"orderId":"A1","productCode":"p","productNum":2} yields a count of 2. A missing key or a
	 * non-integer productNum throws JSONException, which is logged, and null is returned.
	 */
	private MiBuyInfo ConstructProductInfo(String productInfoJsonStr) {
		try {
			MiBuyInfo buyInfo = new MiBuyInfo();
			JSONObject jObject = new JSONObject(productInfoJsonStr);
			buyInfo.setCpOrderId(jObject.getString("orderId"));
			buyInfo.setProductCode(jObject.getString("productCode"));
			buyInfo.setCount(jObject.getInt("productNum"));
			return buyInfo;
		} catch (JSONException ex) {
			Log.i(TAG, "parse product info failed");
		}
		
		return null;
	}

	private void ReturnIapResult(boolean success, String resultCode)
	{
		// Unity receives only resultCode; the success flag is not part of the message.
		UnityPlayer.UnitySendMessage("GameManager", "OnGetPaymentResult", resultCode);
	}

	/**
	 * Shared between CaptureAndSaveToAlbum and DoCaptureAndSaveToAlbum, because the save can be
	 * deferred until the permission result arrives; a second call before then overwrites both
	 * values.
	 */
	String capturePath = "";
	String captureFileName = "";
	public void CaptureAndSaveToAlbum(String pictureFullName, String pictureName)
	{
		capturePath = pictureFullName;
		captureFileName = pictureName;

		// With both storage permissions granted the save runs at once; otherwise the system dialog
		// is shown and the work resumes in onRequestPermissionsResult.
		if (EasyPermissions.hasPermissions(this,CAPTURE_PERMISSIONS)) {
			DoCaptureAndSaveToAlbum();

		}else{
			EasyPermissions.requestPermissions(this, "需要读写存储设备的权限", REQUEST_CAPTURE_PERMISSION, CAPTURE_PERMISSIONS);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		super.onRequestPermissionsResult(requestCode,permissions,grantResults);

		if(requestCode == REQUEST_CAPTURE_PERMISSION) {
			// Permission state is checked again through EasyPermissions rather than by reading
			// grantResults.
			if(EasyPermissions.hasPermissions(this, CAPTURE_PERMISSIONS)) {
				DoCaptureAndSaveToAlbum();
			}
			else
			{
				Toast.makeText(getApplicationContext(), "未开启读取/存储相册权限，无法保存截图", Toast.LENGTH_SHORT).show();
			}
		}
	}

	void DoCaptureAndSaveToAlbum()
	{
		final Context appContext = getApplicationContext();
		// The work runs on the UI thread so the toasts can be shown, which means the decoding and
		// file writing run there too.
		runOnUiThread(new Runnable() {
			public void run() {
				Bitmap b;

				Log.i(TAG, "path = " + capturePath  + "   fileName = " + captureFileName);
				try {
					// decodeFile returns null for a missing or undecodable file; that case and a
					// thrown exception both end with the same failure toast.
					b = BitmapFactory.decodeFile(capturePath);
				}
				catch(Exception ex)
				{
					Toast.makeText(appContext, "截图保存失败，请使用手机自带的截图功能", Toast.LENGTH_SHORT).show();
					return;
				}
				if(b == null) {
					Toast.makeText(appContext, "截图保存失败，请使用手机自带的截图功能", Toast.LENGTH_SHORT).show();
					return;
				}

				// The file name comes from captureFileName; when the file already exists,
				// FileOutputStream truncates it and the new image replaces it.
				String targetPath = Environment.getExternalStorageDirectory() + "/DCIM/Camera";
				// 保存文件
				File f = new File(targetPath, captureFileName);
				//如果文件夹不存在则创建文件夹
				File dir = new File(targetPath);
				if (!dir.exists()) {
					// mkdirs creates the missing parent levels too; if the file still cannot be
					// opened, the null-stream check below reports it.
					dir.mkdirs();
				}

				// A failed createNewFile is only logged; whether saving goes on depends on opening
				// the stream below.
				if (!f.exists()) {
					try {
						f.createNewFile();
					} catch (IOException e) {
						Log.i(TAG, "file create exception   " + e.toString());
					}
				}

				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(f);
				} catch (FileNotFoundException e) {
					Log.i(TAG, e.toString());
				}

				if(fos == null)
				{
					Log.i(TAG, "fos is null!    " + f.getAbsolutePath());
					// Once decoding succeeds, the bitmap is recycled on both the failure path and
					// the success path.
					b.recycle();
					Toast.makeText(appContext, "截图保存失败，请使用手机自带的截图功能", Toast.LENGTH_SHORT).show();
					return;
				}

				// PNG is lossless, so the quality value of 100 has no effect on the output.
				b.compress(Bitmap.CompressFormat.PNG, 100, fos);
				try {
					fos.flush();
				} catch (IOException e) {
					Log.w(TAG, e.toString());
				}
				try {
					fos.close();
				} catch (IOException e) {
					Log.i(TAG, e.toString());
				}
				b.recycle();

				//保证sdcard下图片能看到
				appContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory()+"/DCIM/Camera/"+captureFileName)));
				Toast.makeText(appContext, "截图已保存到相册", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
