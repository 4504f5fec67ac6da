/*
 * Initializes the game-center SDK through MiCommplatform.Init with an app ID and key when the
 * process's Application object is created, which Android does before any activity starts. The init
 * callback only writes a log line whatever result it receives, and the splash-end callback does
 * nothing.
 */
package com.galberio.foodgame.mi;

import android.app.Application;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnInitProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;

import java.util.List;

public class FoodGameApplication extends Application {
    private static final String TAG = "FoodGame";

    public void onCreate() {
        super.onCreate();
        MiAppInfo appInfo = new MiAppInfo();
        appInfo.setAppId("YOUR_MI_APP_ID");
        appInfo.setAppKey("YOUR_MI_APP_KEY");
        MiCommplatform.Init(this, appInfo, new OnInitProcessListener() {

            public void finishInitProcess(List<String> missions, int result) {
                Log.i(TAG, "init in application success");
            }

            @Override
            public void onMiSplashEnd() {
            }
        });
    }
}
