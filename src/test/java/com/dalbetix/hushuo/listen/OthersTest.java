/*
 * Tests another user's profile screen, and the group that shows his statuses, follows and fans, as
 * seen by a second logged-in user. Users and follow links are created with Screens.login,
 * Screens.as and the shared client's friendship calls, then read back from the screens and from
 * the server. Buttons that leave the screen are checked through the intent Host.nextStarted
 * returns: chat, the group at a page index, or home.
 */
package com.dalbetix.hushuo.listen;

import static com.dalbetix.hushuo.Screens.as;
import static com.dalbetix.hushuo.Screens.click;
import static com.dalbetix.hushuo.Screens.current;
import static com.dalbetix.hushuo.Screens.login;
import static com.dalbetix.hushuo.Screens.publish;
import static com.dalbetix.hushuo.Screens.startedClass;
import static com.dalbetix.hushuo.Screens.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbetix.hushuo.HushuoServiceClient;
import com.dalbetix.hushuo.R;
import com.dalbetix.hushuo.Screens;
import com.dalbetix.hushuo.chat.ChatActivity;
import com.dalbetix.hushuo.home.ListenActivityGroup;
import com.dalbetix.hushuo.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Another user's profile and his lists. */
@RunWith(RobolectricTestRunner.class)
public class OthersTest {
	private HushuoServiceClient client;

	@Before
	public void setUp() throws Exception {
		Host.start();
		client = HushuoServiceClient.getInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * Reads the text of the view with this id, which must be a TextView.
	 */
	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void othersInfoShowsHisCountsAndTogglesFollowing() throws Exception {
		String him = Screens.name("his");
		int hisId = login(him);
		publish("他说", "", null, null);
		int myId = login(Screens.name("me"));
		OthersInfo info = Robolectric.buildActivity(OthersInfo.class, new Intent().putExtra("otherUserId", hisId))
				.setup().get();
		Button follow = info.findViewById(R.id.btn_oi_changehead);
		// The follow label is read only after the screen's friendship check thread has ended.
		Host.waitFor(() -> info.isFriendThread.getState() == Thread.State.TERMINATED);
		Host.waitFor(() -> true);
		assertEquals("关注TA", follow.getText().toString());
		assertEquals(him, text(info, R.id.txt_oi_name));
		// One status published and no fans yet.
		assertEquals("1", text(info, R.id.txt_oi_taaudionum));
		assertEquals("0", text(info, R.id.txt_oi_tafansnum));
		// Each click flips following on the server and swaps the label, so two clicks restore the
		// starting state.
		follow.performClick();
		Host.waitFor(() -> follow.getText().toString().equals("取消关注"));
		assertTrue(client.getFriendshipClient().exists(myId, hisId));
		follow.performClick();
		Host.waitFor(() -> follow.getText().toString().equals("关注TA"));
		assertFalse(client.getFriendshipClient().exists(myId, hisId));

		click(info, R.id.btn_oi_sendhim);
		Intent chat = Host.nextStarted();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(him, chat.getStringExtra("userName"));
		// The three count rows open HisActivityGroup at pages 0, 1 and 2 in this order, each for
		// the same user.
		int[] rows = { R.id.ll_oi_taaudio, R.id.ll_oi_taconcern, R.id.ll_oi_tafans };
		for (int page = 0; page < rows.length; page++) {
			click(info, rows[page]);
			Intent group = Host.nextStarted();
			assertEquals(HisActivityGroup.class.getName(), group.getComponent().getClassName());
			assertEquals(page, group.getIntExtra("page", -1));
			assertEquals(hisId, group.getIntExtra("userId", 0));
		}
	}

	@Test
	public void hisGroupShowsHisAudioFollowsAndFans() throws Exception {
		String him = Screens.name("his"), fan = Screens.name("fan");
		int hisId = login(him);
		publish("他的一", "", null, null);
		publish("他的二", "", null, null);
		int fanId = login(fan);
		// The fan follows him and he follows the fan back, so his follows list and his fans list
		// each hold that one user.
		client.getFriendshipClient().create(hisId);
		as(him);
		client.getFriendshipClient().create(fanId);
		// Page 0 opens on his audio list, which shows his two statuses.
		Intent intent = new Intent().putExtra("page", 0).putExtra("userId", hisId).putExtra("userName", him);
		HisActivityGroup group = Robolectric.buildActivity(HisActivityGroup.class, intent).setup().get();
		assertTrue(current(group) instanceof HisAudio);
		waitForRows((ListView) current(group).findViewById(R.id.lv_al_item), 2);
		GridView bar = group.findViewById(R.id.gv_hg_bottombar);
		// Grid item 1 is his follows list, titled with the taconcern string; its only member is
		// the fan.
		bar.performItemClick(null, 1, 1);
		assertEquals(group.getString(R.string.taconcern), text(group, R.id.hg_title));
		ListView follows = current(group).findViewById(R.id.lv_al_item);
		waitForRows(follows, 1);
		assertEquals(fan, ((TextView) follows.getChildAt(0).findViewById(R.id.txt_mi_membername)).getText().toString());
		// Item 2 is his fans; item 3 is not a page but opens a chat with him.
		bar.performItemClick(null, 2, 2);
		assertTrue(current(group) instanceof HisFans);
		waitForRows((ListView) current(group).findViewById(R.id.lv_al_item), 1);
		bar.performItemClick(null, 3, 3);
		Intent chat = Host.nextStarted();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(hisId, chat.getIntExtra("userId", 0));
		// The home button leaves the group for the main home screen.
		click(group, R.id.btn_hg_home);
		assertEquals(ListenActivityGroup.class.getName(), startedClass());
	}
}
