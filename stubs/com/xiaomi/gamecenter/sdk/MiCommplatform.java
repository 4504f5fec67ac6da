// Stand-in for the Mi game SDK (sign-in and billing), which no registry serves.
// Login answers with a local account once Init has an app ID and key; payment answers unpaid
// (payResult) and exit answers that the player confirmed (exitResult). Listeners are called back at
// once, on the caller's thread.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.ArrayList;
import java.util.UUID;

public class MiCommplatform {
	public static int payResult = -18004;
	public static int exitResult = 10001;

	private static final MiCommplatform instance = new MiCommplatform();
	private MiAppInfo appInfo;

	public static MiCommplatform getInstance() {
		return instance;
	}

	public static void Init(Context context, MiAppInfo appInfo, OnInitProcessListener listener) {
		instance.appInfo = appInfo;
		listener.finishInitProcess(new ArrayList<String>(), 0);
		listener.onMiSplashEnd();
	}

	public void onMainActivityCreate(Activity activity) {
	}

	public void onMainActivityDestory() {
	}

	public void miLogin(Activity activity, OnLoginProcessListener listener) {
		if (appInfo == null || TextUtils.isEmpty(appInfo.getAppId()) || TextUtils.isEmpty(appInfo.getAppKey())) {
			listener.finishLoginProcess(-102, null);
			return;
		}
		listener.finishLoginProcess(0, new MiAccountInfo("local", UUID.randomUUID().toString()));
	}

	public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
		listener.finishPayProcess(buyInfo == null ? -18003 : payResult);
	}

	public void miAppExit(Activity activity, OnExitListner listener) {
		listener.onExit(exitResult);
	}
}
