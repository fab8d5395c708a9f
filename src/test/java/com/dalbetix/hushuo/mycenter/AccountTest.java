/*
 * Drives the account screens under Robolectric against the in-process Host server: registration,
 * login, the profile screen, avatar upload, the locate and notify switches, NotifyingService
 * notifications and the boot screen. Before each test, setUp starts Host and logs the shared
 * client out, so a test begins signed out and signs users in through Screens.login when it needs
 * them. Results are read from three places: the activity started next (startedClass or
 * Host.nextStarted), the values kept by Util, and the server's own records in Host.server. Account
 * names come from Screens.name with a short prefix per test.
 */
package com.dalbetix.hushuo.mycenter;

import static com.dalbetix.hushuo.Screens.click;
import static com.dalbetix.hushuo.Screens.name;
import static com.dalbetix.hushuo.Screens.startedClass;
import static com.dalbetix.hushuo.Screens.type;
import static com.dalbetix.hushuo.Screens.user;
import static com.dalbetix.hushuo.Screens.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.dalbetix.hushuo.HushuoServiceClient;
import com.dalbetix.hushuo.NotifyingService;
import com.dalbetix.hushuo.R;
import com.dalbetix.hushuo.Screens;
import com.dalbetix.hushuo.host.Host;
import com.dalbetix.hushuo.location.boot;
import com.dalbetix.hushuo.reply.ReplyList;
import com.dalbetix.hushuo.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Register, log in, my profile, avatar, the two switches, NotifyingService, boot. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Client from getInstance with the application context; tests call it directly to log out,
	 * check isLoged and post statuses, favorites, follows and messages as the current user.
	 */
	private HushuoServiceClient client;
	/**
	 * Reads and writes the app's saved values (account id, login pair, switch states, position),
	 * so tests can check what a screen stored and seed what it reads.
	 */
	private Util util;

	@Before
	public void setUp() throws Exception {
		// The in-process server has to be running before any client call, so it is started ahead
		// of everything else.
		Host.start();
		client = HushuoServiceClient.getInstance(RuntimeEnvironment.getApplication());
		// Starting every test logged out keeps the login checks and the login-required paths
		// independent of test order.
		client.logout();
		util = new Util(RuntimeEnvironment.getApplication());
	}


	@Test
	public void registerChecksEachFieldThenMakesTheAccount() {
		Register register = Robolectric.buildActivity(Register.class).setup().get();
		String name = name("reg");
		// Server user count before the invalid attempts; it is compared after the loop to show
		// that none of them created an account.
		int users = Host.server.users.size();
		// Each row is name, email, password, confirmation, then the toast expected. Each row
		// breaks exactly one rule while its other fields are valid: a three-character name, an
		// email with no dot after the @, a five-character password, and two different passwords.
		// This way the toast shows which single check fired.
		String[][] mistakes = { { "abc", "a@b.cn", "secret1", "secret1", "用户名请输入4-20个字符" },
				{ name, "a@b", "secret1", "secret1", "邮箱地址格式不正确" },
				{ name, "a@b.cn", "12345", "12345", "密码请输入6—20个字符" },
				{ name, "a@b.cn", "secret1", "secret2", "密码不一致" } };
		// The same activity is reused; fill overwrites all four fields every time, so no value
		// carries over from the previous row.
		for (String[] m : mistakes) {
			fill(register, m);
			click(register, R.id.btn_reg_register);
			waitForToast(m[4]);
		}
		assertEquals(users, Host.server.users.size());
		// The email is built from the name, so every registration uses its own address. A
		// successful register opens MyInfo and saves the id, the name and the login pair, checked
		// below.
		fill(register, new String[] { name, name + "@b.cn", "secret1", "secret1" });
		click(register, R.id.btn_reg_register);
		assertEquals(MyInfo.class.getName(), startedClass());
		assertEquals(user(name).id, util.getInt("account_id"));
		assertEquals(name, util.getString("account_name"));
		assertEquals(name, util.getString("login_account"));
		assertEquals("secret1", util.getString("login_password"));
		assertTrue(client.isLoged());

		// A fresh Register with the same name but a different email isolates the duplicate-name
		// check from any duplicate-email check.
		Register again = Robolectric.buildActivity(Register.class).setup().get();
		fill(again, new String[] { name, "x" + name + "@b.cn", "secret1", "secret1" });
		click(again, R.id.btn_reg_register);
		waitForToast("该昵称已被使用");
	}

	/**
	 * Types the four fields in form order; fields[4], the expected toast in the mistakes table, is
	 * not used here.
	 */
	private static void fill(Activity register, String[] fields) {
		type(register, R.id.edt_reg_inputname, fields[0]);
		type(register, R.id.edt_reg_inputmail, fields[1]);
		type(register, R.id.edt_reg_inputpassword, fields[2]);
		type(register, R.id.edt_reg_confirmpassword, fields[3]);
	}

	@Test
	public void loginFillsTheSavedPairAndKeepsOnlyARightOne() throws Exception {
		String name = name("log");
		// Logging in once stores the login pair; after logout the Login screen is expected to
		// prefill the name from it, checked next.
		int id = Screens.login(name);
		client.logout();
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		assertEquals(name, ((TextView) login.findViewById(R.id.edt_login_loginname)).getText().toString());
		// A wrong password must show the error toast and leave the client logged out.
		type(login, R.id.edt_login_loginpassword, "wrong1");
		click(login, R.id.btn_login_login);
		waitForToast("用户名或密码错误");
		assertFalse(client.isLoged());

		// Clearing account_id first means the later equality proves that the successful login
		// wrote the id, not that an old value remained.
		util.saveInt("account_id", 0);
		// The password Screens.login users are relied on to have.
		type(login, R.id.edt_login_loginpassword, "secret1");
		click(login, R.id.btn_login_login);
		assertEquals(MyInfo.class.getName(), startedClass());
		assertEquals(id, util.getInt("account_id"));
		assertTrue(client.isLoged());

		// The same Login instance is reused after logging in, to check its about and register
		// links.
		click(login, R.id.txt_login_aboutus);
		assertEquals(AboutUs.class.getName(), startedClass());
		click(login, R.id.btn_login_register);
		assertEquals(Register.class.getName(), startedClass());
		// AboutUs's back button must finish the activity, checked through isFinishing.
		AboutUs about = Robolectric.buildActivity(AboutUs.class).setup().get();
		click(about, R.id.btn_au_back);
		assertTrue(about.isFinishing());
	}

	@Test
	public void myInfoShowsTheServersCountsAndLogsOut() throws Exception {
		String him = name("him");
		int hisId = Screens.login(him);
		String name = name("me");
		Screens.login(name);
		// One status with an empty voice file, one favorite of it, and one follow of him. The
		// profile should then show 1 audio, 1 favorite, 1 follow and 0 fans.
		int status = client.getStatusesClient().update("a", null, null, null, voice(), 1).getInt("id");
		client.getFavoritesClient().create(status);
		client.getFriendshipClient().create(hisId);
		MyInfo info = Robolectric.buildActivity(MyInfo.class).setup().get();
		TextView fans = info.findViewById(R.id.txt_mi_myfansnum);
		// The counts arrive asynchronously; waiting for the fans field to be filled assumes the
		// other counts are set in the same pass.
		Host.waitFor(() -> fans.getText().length() > 0);
		assertEquals(name, text(info, R.id.txt_mi_name));
		assertEquals("1", text(info, R.id.txt_mi_myaudionum));
		assertEquals("1", text(info, R.id.txt_mi_myfavoritesnum));
		assertEquals("1", text(info, R.id.txt_mi_myconcernnum));
		assertEquals("0", text(info, R.id.txt_mi_myfansnum));

		// Rows in the order of MyCenterActivityGroup's page numbers: audio 0, favorites 1, fans 2,
		// follows 3, messages 4. The loop checks that each click passes its index as the page
		// extra.
		int[] rows = { R.id.ll_mi_myaudio, R.id.ll_mi_myfavorites, R.id.ll_mi_myfans, R.id.ll_mi_myconcern,
				R.id.btn_mi_mymessage };
		for (int page = 0; page < rows.length; page++) {
			click(info, rows[page]);
			Intent intent = Host.nextStarted();
			assertEquals(MyCenterActivityGroup.class.getName(), intent.getComponent().getClassName());
			assertEquals(page, intent.getIntExtra("page", -1));
		}
		click(info, R.id.btn_mi_addfriend);
		assertEquals(AddFriend.class.getName(), startedClass());

		// Logout must open Login, drop the session and blank the saved account name to an empty
		// string, not null.
		click(info, R.id.btn_mi_logout);
		assertEquals(Login.class.getName(), startedClass());
		assertFalse(client.isLoged());
		assertEquals("", util.getString("login_account"));

		// Built while logged out, MyInfo shows a three-item dialog; item 1 must lead to Register.
		MyInfo loggedOut = Robolectric.buildActivity(MyInfo.class).setup().get();
		assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(Register.class.getName(), shadowOf(loggedOut).getNextStartedActivity().getComponent()
				.getClassName());
	}

	/**
	 * Creates or truncates /sdcard/hushuo/v.mp3 to zero bytes and returns its path for status and
	 * reply uploads. FileOutputStream does not create parent directories, so this relies on
	 * /sdcard/hushuo already existing.
	 */
	static String voice() throws Exception {
		File file = new File("/sdcard/hushuo/v.mp3");
		new FileOutputStream(file).close();
		return file.getPath();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void avatarFromGalleryOrCameraIsUploadedAs80x80() throws Exception {
		String name = name("pic");
		Screens.login(name);
		File picked = new File("/sdcard/picked.png");
		FileOutputStream out = new FileOutputStream(picked);
		// A 200x120 PNG, deliberately not square, so an 80x80 result shows the avatar is resized
		// to a fixed size rather than uploaded as is.
		Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		MyInfo info = Robolectric.buildActivity(MyInfo.class).setup().get();
		// Waiting for the name shows the profile has loaded before the change-head dialog is used.
		Host.waitFor(() -> text(info, R.id.txt_mi_name).length() > 0);

		click(info, R.id.btn_mi_changehead);
		// Dialog item 0 is the gallery route: it must launch ACTION_GET_CONTENT, and the result
		// carries the picked file as a Uri.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// The upload finishes asynchronously, so poll until the server records an image URL for
		// the user.
		Host.waitFor(() -> !user(name).image.isEmpty());
		assertAvatar(user(name).image);

		// The first URL is kept so the camera upload can be detected by the URL changing.
		String first = user(name).image;
		click(info, R.id.btn_mi_changehead);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent camera = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
		// The camera route returns a 40x30 bitmap in the data extra; it too must end up 80x80, so
		// smaller input is scaled up as well.
		shadowOf(info).receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		Host.waitFor(() -> !user(name).image.equals(first));
		assertAvatar(user(name).image);
	}

	/**
	 * Fetches the avatar from the URL the server saved and requires it to decode to 80x80. If
	 * decoding fails, decodeStream returns null and the size check throws.
	 */
	private static void assertAvatar(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		Bitmap served = BitmapFactory.decodeStream(in);
		in.close();
		assertEquals(80, served.getWidth());
		assertEquals(80, served.getHeight());
	}

	@Test
	public void locationSwitchSavesThePositionAndriodReports() throws Exception {
		Screens.login(name("loc"));
		// Seeds a GPS fix at longitude 116.4, latitude 39.9; turning the switch on must save both
		// as strings in that exact form.
		lastKnownLocation(LocationManager.GPS_PROVIDER, 116.4, 39.9);
		MyInfo info = Robolectric.buildActivity(MyInfo.class).setup().get();
		click(info, R.id.btn_mi_locate);
		assertTrue(util.getBoolean("is_locate"));
		assertEquals("116.4", util.getString("longitude"));
		assertEquals("39.9", util.getString("latitude"));
		click(info, R.id.btn_mi_locate);
		// Turning it off only clears the flag; the saved coordinates are not checked afterward.
		assertFalse(util.getBoolean("is_locate"));
	}

	@Test
	public void notifySwitchStartsAndStopsTheService() throws Exception {
		Screens.login(name("ntf"));
		MyInfo info = Robolectric.buildActivity(MyInfo.class).setup().get();
		// Each press toggles is_notify and starts or stops NotifyingService to match, seen through
		// the shadow's started and stopped service queues.
		click(info, R.id.btn_mi_isnotify);
		assertTrue(util.getBoolean("is_notify"));
		assertEquals(NotifyingService.class.getName(),
				shadowOf(info).getNextStartedService().getComponent().getClassName());
		click(info, R.id.btn_mi_isnotify);
		assertFalse(util.getBoolean("is_notify"));
		assertEquals(NotifyingService.class.getName(),
				shadowOf(info).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void notifyingServicePostsMessagesRepliesAndFollowers() throws Exception {
		String other = name("oth"), me = name("rcv");
		Screens.login(other);
		int myId = Screens.login(me);
		// A status of mine, so the other user's reply later has a target.
		int mine = client.getStatusesClient().update("mine", null, null, null, voice(), 1).getInt("id");
		// The service is only created; its notifications below come from advancing the main looper
		// inside poll.
		ServiceController<NotifyingService> service = Robolectric.buildService(NotifyingService.class).create();
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Screens.as switches the client to the other user, so the message is sent to me by him.
		Screens.as(other);
		int message = client.getMessageClient().send("hi", null, myId).getInt("id");
		Intent opened = poll(nm, me);
		assertEquals(MyCenterActivityGroup.class.getName(), opened.getComponent().getClassName());
		// A message notification opens page 4, the messages page, and the service records the
		// message id under lastMessageId.
		assertEquals(4, opened.getIntExtra("page", -1));
		assertEquals(message, util.getInt("lastMessageId"));

		Screens.as(other);
		int reply = client.getStatusesClient().reply("re", mine, voice()).getInt("id");
		opened = poll(nm, me);
		assertEquals(ReplyList.class.getName(), opened.getComponent().getClassName());
		assertEquals(mine, opened.getIntExtra("statusId", -1));
		// A reply notification opens ReplyList for my status, with comments_count 1 after this
		// single reply.
		assertEquals(1, opened.getIntExtra("comments_count", -1));
		assertEquals(reply, util.getInt("lastReplyId"));

		Screens.as(other);
		client.getFriendshipClient().create(myId);
		opened = poll(nm, me);
		// A new follower opens page 2, the fans page.
		assertEquals(2, opened.getIntExtra("page", -1));
		service.destroy();
	}

	/** As the given user, lets 20 s pass and answers the intent of the notification posted. */
	private static Intent poll(NotificationManager nm, String me) throws Exception {
		// Switches the client back to the receiver before the service's next check.
		Screens.as(me);
		// Clearing earlier notifications lets the size check below count only the one posted in
		// this round.
		nm.cancelAll();
		// Advancing the main looper 20 seconds lets the service's timed check fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		// The check's server call completes asynchronously, so wait until a notification appears.
		Host.waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
		// A short sleep and a further idle let any extra posts land, so the single-notification
		// assertion would catch a duplicate.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		List<Notification> shown = shadowOf(nm).getAllNotifications();
		assertEquals(1, shown.size());
		// Returns the intent wrapped in the notification's PendingIntent, read back through its
		// shadow.
		return shadowOf(shown.get(0).contentIntent).getSavedIntent();
	}

	/**
	 * Sets the last known fix that LocationManager returns for the provider. Arguments are
	 * longitude first, then latitude.
	 */
	private static void lastKnownLocation(String provider, double longitude, double latitude) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(provider);
		here.setLongitude(longitude);
		here.setLatitude(latitude);
		shadowOf(manager).setLastKnownLocation(provider, here);
	}

	@Test
	public void bootStartsStopsAndAsks() {
		// The boot screen is seeded through the network provider, with longitude 121.5.
		lastKnownLocation(LocationManager.NETWORK_PROVIDER, 121.5, 31.2);
		boot screen = Robolectric.buildActivity(boot.class).setup().get();
		Button start = screen.findViewById(R.id.StartBtn);
		// The start button toggles between two labels; pressing locate while started must save the
		// longitude and show it in the text view.
		start.performClick();
		assertEquals("停止", start.getText().toString());
		click(screen, R.id.locBtn);
		assertEquals("121.5", util.getString("longitude"));
		assertTrue(((TextView) screen.findViewById(R.id.textview)).getText().toString().contains("121.5"));
		start.performClick();
		assertEquals("开始", start.getText().toString());
		// After stopping, longitude is cleared and locate pressed again; it staying null shows a
		// stopped screen no longer saves a position.
		util.saveString("longitude", null);
		click(screen, R.id.locBtn);
		assertNull(util.getString("longitude"));
	}
}
