/*
 * Stand-in for an analytics service (stubs/: not rebuilt here). It records nothing.
 */
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {
	/**
	 * Empty in this stub, unlike the real agent, which starts session timing here.
	 */
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
