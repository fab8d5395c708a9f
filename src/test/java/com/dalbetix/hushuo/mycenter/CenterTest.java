/*
 * Exercises the my-center list screens and AddFriend against the Host server. Each test signs
 * users in with Screens.login and seeds statuses, favorites, follows or messages through the
 * client. It then builds the screen, waits for its ListView rows with waitForRows and checks row
 * text, long-press menu actions and the intent a row click starts. Two helpers read a field from a
 * row and pick a long-press menu item by its label. setUp begins from a logged-out client, and
 * Screens.as switches the acting user when one test needs several.
 */
package com.dalbetix.hushuo.mycenter;

import static com.dalbetix.hushuo.Screens.as;
import static com.dalbetix.hushuo.Screens.click;
import static com.dalbetix.hushuo.Screens.login;
import static com.dalbetix.hushuo.Screens.name;
import static com.dalbetix.hushuo.Screens.publish;
import static com.dalbetix.hushuo.Screens.type;
import static com.dalbetix.hushuo.Screens.waitForRows;
import static com.dalbetix.hushuo.Screens.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbetix.hushuo.HushuoServiceClient;
import com.dalbetix.hushuo.R;
import com.dalbetix.hushuo.host.Host;
import com.dalbetix.hushuo.listen.OthersInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** My center's lists and add friend. */
@RunWith(RobolectricTestRunner.class)
public class CenterTest {
	/**
	 * Client used to seed data as whichever user Screens.login or Screens.as made current.
	 */
	private HushuoServiceClient client;

	@Before
	public void setUp() throws Exception {
		Host.start();
		client = HushuoServiceClient.getInstance(RuntimeEnvironment.getApplication());
		client.logout();
	}


	/**
	 * getChildAt indexes laid-out child views, so the rows must already exist (waitForRows) or
	 * this fails with a null pointer.
	 */
	static String row(ListView list, int row, int id) {
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	/** Long-presses a row and picks an item of the context menu it shows. */
	static void longPress(ListView list, int row, String item) {
		// The long press is expected to open an AlertDialog of options. Items are matched by their
		// exact displayed text, and an unknown label fails the test with an AssertionError.
		list.getChildAt(row).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getCount(); i++)
			if (items.getAdapter().getItem(i).toString().equals(item)) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		throw new AssertionError("no menu item " + item);
	}

	@Test
	public void myAudioLongPressSetsProfileVoiceOrDeletes() throws Exception {
		String name = name("my");
		login(name);
		// Published first, so it is the older status; the list shows newest first, which is why
		// row 0 holds the second status.
		int first = publish("第一", "", null, null);
		publish("第二", "", null, null);
		MyAudio screen = Robolectric.buildActivity(MyAudio.class).setup().get();
		ListView list = screen.findViewById(R.id.lv_al_item);
		waitForRows(list, 2);
		assertEquals("第二", row(list, 0, R.id.txt_ai_audioname));
		// Row 1 is the first status; making it the profile voice must copy that status's voice
		// onto the user record.
		longPress(list, 1, "设为个人介绍");
		waitForToast("设置成功");
		assertEquals(Host.server.statuses.stream().filter(s -> s.id == first).findFirst().get().voice,
				Host.server.user(name).voice);
		// Deleting row 0, the second status, must leave exactly one status owned by this user on
		// the server.
		longPress(list, 0, "删除");
		waitForToast("已删除");
		waitForRows(list, 1);
		assertEquals(1, Host.server.statuses.stream().filter(s -> s.userId == Host.server.user(name).id).count());
	}

	@Test
	public void myFavoritesLongPressRemovesAFavorite() throws Exception {
		login(name("fav"));
		int a = publish("甲", "", null, null), b = publish("乙", "", null, null);
		client.getFavoritesClient().create(a);
		client.getFavoritesClient().create(b);
		MyFavorites screen = Robolectric.buildActivity(MyFavorites.class).setup().get();
		ListView list = screen.findViewById(R.id.lv_al_item);
		waitForRows(list, 2);
		// Newest favorite first: b is at row 0 and is removed, leaving a, which a row click must
		// open by statusId.
		assertEquals("乙", row(list, 0, R.id.txt_ai_audioname));
		longPress(list, 0, "删除");
		waitForRows(list, 1);
		assertEquals(1, client.getFavoritesClient().favorites(null, null).length());
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(a, Host.nextStarted().getIntExtra("statusId", 0));
	}

	@Test
	public void fansAndFollowsListUsersWithTheirNewestStatus() throws Exception {
		String fan = name("fan");
		int fanId = login(fan);
		publish("粉丝的话", "", null, null);
		String me = name("me");
		int meId = login(me);
		int star = login(name("star"));
		as(fan);
		client.getFriendshipClient().create(meId);
		as(me);
		client.getFriendshipClient().create(fanId);
		client.getFriendshipClient().create(star);

		MyFans fans = Robolectric.buildActivity(MyFans.class).setup().get();
		ListView fanList = fans.findViewById(R.id.lv_al_item);
		waitForRows(fanList, 1);
		assertEquals(fan, row(fanList, 0, R.id.txt_mi_membername));
		// A fan row shows the fan's name and newest status text.
		assertEquals("粉丝的话", row(fanList, 0, R.id.txt_mi_lasthushuo));
		fanList.performItemClick(fanList.getChildAt(0), 0, 0);
		Intent opened = Host.nextStarted();
		assertEquals(OthersInfo.class.getName(), opened.getComponent().getClassName());
		assertEquals(fanId, opened.getIntExtra("otherUserId", 0));

		MyConcern follows = Robolectric.buildActivity(MyConcern.class).setup().get();
		ListView followList = follows.findViewById(R.id.lv_al_item);
		waitForRows(followList, 2);
		// Row 1 of the follows list is the fan, followed before star, so the follows are listed
		// newest first.
		followList.performItemClick(followList.getChildAt(1), 1, 0);
		assertEquals(fanId, Host.nextStarted().getIntExtra("otherUserId", 0));
	}

	@Test
	public void myMessagesShowOneRowPerPerson() throws Exception {
		String him = name("him");
		int hisId = login(him);
		int herId = login(name("her"));
		// The last login leaves me as the sender of all three messages.
		int me = login(name("me"));
		client.getMessageClient().send("你好", null, hisId);
		client.getMessageClient().send("在吗", null, hisId);
		client.getMessageClient().send("嗨", null, herId);
		MyMessage screen = Robolectric.buildActivity(MyMessage.class).setup().get();
		ListView list = screen.findViewById(R.id.lv_mm_item);
		// Three messages to two people collapse into two rows. Row 1 is him, with the later of his
		// two texts and a count of 2.
		waitForRows(list, 2);
		assertEquals("在吗", row(list, 1, R.id.txt_lmsi_messagecontent));
		assertEquals("2", row(list, 1, R.id.txt_lmsi_num));
		assertEquals(him, row(list, 1, R.id.txt_lmsi_membername));
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent chat = Host.nextStarted();
		// A row click opens the chat with that person's id and name as extras.
		assertEquals(hisId, chat.getIntExtra("userId", 0));
		assertEquals(him, chat.getStringExtra("userName"));
		assertTrue(me > 0);
	}

	@Test
	public void addFriendFindsUsersByPartOfTheName() throws Exception {
		// Both users' names contain the searched part, so a search for it should list exactly two
		// rows.
		String part = name("找");
		int found = login("a" + part + "b");
		login(part + "c");
		AddFriend screen = Robolectric.buildActivity(AddFriend.class).setup().get();
		ListView list = screen.findViewById(R.id.lv_af_item);
		click(screen, R.id.btn_af_search);
		// An empty search adds no rows.
		assertEquals(0, list.getCount());
		type(screen, R.id.edt_af_search, "无" + part);
		click(screen, R.id.btn_af_search);
		// A query matching nobody shows a toast that quotes the query.
		waitForToast("哎哟，未找到与  无" + part + " 相关的朋友，可以再找找。");
		type(screen, R.id.edt_af_search, part);
		click(screen, R.id.btn_af_search);
		waitForRows(list, 2);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent opened = Host.nextStarted();
		assertEquals(OthersInfo.class.getName(), opened.getComponent().getClassName());
		// Row 0 is the user created first.
		assertEquals(found, opened.getIntExtra("otherUserId", 0));
		client.logout();
		// After logout, a row click must show the login-required toast instead.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("您还没有登录，请登录。", ShadowToast.getTextOfLatestToast());
	}
}
