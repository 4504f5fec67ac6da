// Stand-in for the Mi game SDK (sign-in and billing), which no registry serves.
package com.xiaomi.gamecenter.sdk;

import java.util.List;

public interface OnInitProcessListener {
	void finishInitProcess(List<String> missions, int result);

	void onMiSplashEnd();
}
