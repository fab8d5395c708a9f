/*
 * Host stand-in: Robolectric shadow that lets ActivityGroup embed screens on SDK 35, where
 * LocalActivityManager.startActivity otherwise fails inside SdkSandboxActivityAuthority.
 */
package com.dalbetix.hushuo.host;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
		isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		// Always false, whatever the intent, unlike Android, which checks the intent for an SDK
		// sandbox activity start.
		return false;
	}
}
