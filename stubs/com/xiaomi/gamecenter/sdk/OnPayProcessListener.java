// Stand-in for the Mi game SDK (sign-in and billing), which no registry serves.
package com.xiaomi.gamecenter.sdk;

public interface OnPayProcessListener {
	void finishPayProcess(int code);
}
