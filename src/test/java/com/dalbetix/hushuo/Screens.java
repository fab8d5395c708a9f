package com.dalbetix.hushuo;

import android.app.Activity;
import android.app.ActivityGroup;
import android.widget.EditText;

import com.dalbetix.hushuo.host.Host;
import com.dalbetix.hushuo.host.HushuoServer;
import com.dalbetix.hushuo.util.Util;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** What the screen tests share: a logged-in user as the app keeps one, typing, toasts. */
public class Screens {
	/** Registers a user through the client and saves the login as Register does; answers its id. */
	public static int login(String name) throws Exception {
		Host.start();
		HushuoServiceClient client = HushuoServiceClient.getInstance(RuntimeEnvironment.getApplication());
		int id = ClientTest.register(client, name);
		Util util = new Util(RuntimeEnvironment.getApplication());
		util.saveInt("account_id", id);
		util.saveString("account_name", name);
		util.saveString("login_account", name);
		util.saveString("login_password", "secret1");
		return id;
	}

	public static HushuoServer.User user(String name) {
		return Host.server.user(name);
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** Waits for the toast the app's thread ends with. */
	public static void waitForToast(String text) {
		Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	public static String startedClass() {
		return Host.nextStarted().getComponent().getClassName();
	}

	public static Activity current(ActivityGroup group) {
		return group.getLocalActivityManager().getCurrentActivity();
	}
}
