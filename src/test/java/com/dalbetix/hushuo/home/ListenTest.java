/*
 * Tests the audio list screens against the test server: the followed timeline, hot, nearby,
 * search, tag categories and a single tag's list, plus what a row's buttons open. Every test
 * starts logged out and builds its data with Screens.login and Screens.publish, which publish as
 * the user who logged in most recently. Lists load in pages as scrollToEnd reaches the bottom. The
 * helper methods map an item index to a visible child view, allowing for header views and for
 * scrolling. Activities started from the screens are read back through Host.nextStarted or
 * Screens.startedClass.
 */
package com.dalbetix.hushuo.home;

import static com.dalbetix.hushuo.Screens.click;
import static com.dalbetix.hushuo.Screens.login;
import static com.dalbetix.hushuo.Screens.name;
import static com.dalbetix.hushuo.Screens.publish;
import static com.dalbetix.hushuo.Screens.scrollToEnd;
import static com.dalbetix.hushuo.Screens.startedClass;
import static com.dalbetix.hushuo.Screens.type;
import static com.dalbetix.hushuo.Screens.waitForRows;
import static com.dalbetix.hushuo.Screens.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbetix.hushuo.HushuoServiceClient;
import com.dalbetix.hushuo.R;
import com.dalbetix.hushuo.common.AudioItemAdapter;
import com.dalbetix.hushuo.host.Host;
import com.dalbetix.hushuo.listen.OthersAudioInfo;
import com.dalbetix.hushuo.listen.OthersInfo;
import com.dalbetix.hushuo.mycenter.MyAudioInfo;
import com.dalbetix.hushuo.mycenter.MyInfo;
import com.dalbetix.hushuo.reply.ReplyList;
import com.dalbetix.hushuo.square.HotAudio;
import com.dalbetix.hushuo.square.HushuoSearch;
import com.dalbetix.hushuo.square.NearAudio;
import com.dalbetix.hushuo.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The audio lists. */
@RunWith(RobolectricTestRunner.class)
public class ListenTest {
	private HushuoServiceClient client;

	@Before
	public void setUp() throws Exception {
		Host.start();
		client = HushuoServiceClient.getInstance(RuntimeEnvironment.getApplication());
		client.logout();
	}


	@Test
	public void concernAudioPagesTheFriendsTimeline() throws Exception {
		// Eleven statuses by the followed author plus one of the viewer's own make twelve timeline
		// items, more than one page.
		int author = login(name("au"));
		for (int i = 0; i < 11; i++)
			publish("第" + i, null, null, null);
		login(name("me"));
		client.getFriendshipClient().create(author);
		publish("mine", null, null, null);
		ConcernAudio screen = Robolectric.buildActivity(ConcernAudio.class).setup().get();
		ListView list = screen.findViewById(R.id.lv_al_item);
		scrollToEnd(list);
		// The first page holds 10 rows; scrolling to the end again loads the remaining 2.
		waitForRows(list, 10);
		scrollToEnd(list);
		waitForRows(list, 12);

		// Once logged out, the timeline screen shows a dialog whose list has three entries instead
		// of a timeline.
		client.logout();
		Robolectric.buildActivity(ConcernAudio.class).setup();
		assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
	}

	private static String rowText(ListView list, int row) {
		// Data row plus header count gives the adapter position, and subtracting the first visible
		// position gives the child index; this works only for rows on screen.
		View view = list.getChildAt(row + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
		return ((TextView) view.findViewById(R.id.txt_ai_audioname)).getText().toString();
	}

	private static String distance(ListView list, int row) {
		View view = list.getChildAt(row + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
		return ((TextView) view.findViewById(R.id.txt_nai_distance)).getText().toString();
	}

	private static void clickRow(ListView list, int row) {
		// Item clicks take the adapter position, which counts headers, and pass the row's child
		// view.
		int position = row + list.getHeaderViewsCount();
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
	}

	@Test
	public void hotAudioListsTheMostPlayedFirstAndOpensDetails() throws Exception {
		int author = login(name("hot"));
		// 30 plays against the viewer's 29 put this status first.
		int top = publish("最热", null, null, null);
		for (int i = 0; i < 30; i++)
			client.getStatusesClient().addPlayCount(top);
		login(name("me"));
		int mine = publish("我的热门", null, null, null);
		for (int i = 0; i < 29; i++)
			client.getStatusesClient().addPlayCount(mine);
		HotAudio hot = Robolectric.buildActivity(HotAudio.class).setup().get();
		ListView list = hot.findViewById(R.id.lv_al_item);
		Host.waitFor(() -> list.getChildCount() >= 2);
		assertEquals("最热", rowText(list, 0));
		assertEquals("我的热门", rowText(list, 1));
		// Another user's status opens OthersAudioInfo, and the viewer's own status opens
		// MyAudioInfo.
		clickRow(list, 0);
		assertEquals(OthersAudioInfo.class.getName(), startedClass());
		clickRow(list, 1);
		assertEquals(MyAudioInfo.class.getName(), startedClass());
		client.logout();
		// Once logged out, a row click shows the login toast instead of opening details.
		clickRow(list, 0);
		assertEquals("您还没有登录，请登录。", ShadowToast.getTextOfLatestToast());
		assertTrue(author > 0);
	}

	@Test
	public void nearAudioNeedsTheSwitchAndListsTheNearestFirst() throws Exception {
		login(name("near"));
		Util util = new Util(RuntimeEnvironment.getApplication());
		NearAudio off = Robolectric.buildActivity(NearAudio.class).setup().get();
		// Without is_locate, the list header reports that location is off.
		assertEquals("您未开启定位服务，可到“我的胡说”中开启", header(off));

		util.saveBoolean("is_locate", true);
		util.saveString("longitude", "100.0");
		util.saveString("latitude", "10.0");
		// Drops every status with a position from the shared server, so the next list is empty and
		// shows its nothing-nearby header.
		Host.server.statuses.removeIf(s -> s.lng != 0 || s.lat != 0);
		NearAudio none = Robolectric.buildActivity(NearAudio.class).setup().get();
		ListView noneList = none.findViewById(R.id.lv_al_item);
		scrollToEnd(noneList);
		Host.waitFor(() -> "附近没有胡说".equals(header(none)));

		// Half a degree east at latitude 10 is about 111.3 km × 0.5 × cos 10° ≈ 54.8 km, which
		// fits the 5\d{4} metres pattern (50000 to 59999); the same point gives 0 metres, and the
		// status with no position is left out, so only 2 rows load.
		publish("远处", null, 100.5, 10.0);
		publish("这里", null, 100.0, 10.0);
		publish("没有位置", null, null, null);
		NearAudio near = Robolectric.buildActivity(NearAudio.class).setup().get();
		ListView list = near.findViewById(R.id.lv_al_item);
		scrollToEnd(list);
		waitForRows(list, 2);
		assertEquals("这里", rowText(list, 0));
		assertEquals("远处", rowText(list, 1));
		assertEquals("0米", distance(list, 0));
		assertTrue(distance(list, 1), distance(list, 1).matches("5\\d{4}米"));
	}

	private static String header(NearAudio screen) {
		ListView list = screen.findViewById(R.id.lv_al_item);
		// Null when the list has no header; otherwise the header's text, read through the
		// adapter's first view.
		return list.getHeaderViewsCount() == 0 ? null
				: ((TextView) list.getAdapter().getView(0, null, list)).getText().toString();
	}

	@Test
	public void searchFindsByTextAndSaysWhenNothingMatches() throws Exception {
		login(name("srch"));
		String word = name("词");
		// One status matches by text and one by tag, so both fields are searched.
		publish("有" + word + "一", null, null, null);
		publish("二", word, null, null);
		HushuoSearch search = Robolectric.buildActivity(HushuoSearch.class).setup().get();
		ListView list = search.findViewById(R.id.lv_hs_item);
		click(search, R.id.btn_hs_search);
		// An empty query starts no search, so the loading text stays hidden.
		assertEquals(View.GONE, search.findViewById(R.id.txt_hs_load).getVisibility());
		type(search, R.id.edt_hs_search, "无此" + word);
		click(search, R.id.btn_hs_search);
		// The toast quotes the query back.
		waitForToast("哎哟，未找到与  无此" + word + " 相关的胡说，可以再找找。");
		type(search, R.id.edt_hs_search, word);
		click(search, R.id.btn_hs_search);
		waitForRows(list, 2);
		// The tag match, published last, is listed first.
		assertEquals("二", rowText(list, 0));
	}

	@Test
	public void categoriesOpenTheTagsList() throws Exception {
		login(name("cat"));
		// The tag is long enough to be cut to six characters in the tag list's title below.
		String tag = name("标签长长的");
		publish("甲", tag + " 其他", null, null);
		publish("乙", tag, null, null);
		AudioCategories categories = Robolectric.buildActivity(AudioCategories.class).setup().get();
		ListView list = categories.findViewById(R.id.lv_ac_categories);
		// A one-element array lets the lambda record the row index it finds.
		int[] row = { -1 };
		// Each pass looks for the tag in the loaded rows and, if it is not there, scrolls to load
		// another page.
		Host.waitFor(() -> {
			for (int i = 0; i < list.getCount(); i++)
				if (tag.equals(((java.util.Map<?, ?>) list.getItemAtPosition(i)).get("itemText")))
					row[0] = i;
			if (row[0] < 0)
				scrollToEnd(list);
			return row[0] >= 0;
		});
		// Both statuses count: one tagged with the tag alone and one with it plus another tag.
		assertEquals("(2)", ((java.util.Map<?, ?>) list.getItemAtPosition(row[0])).get("subjectCount"));
		list.performItemClick(null, row[0], 0);
		Intent intent = Host.nextStarted();
		AudioListOfCategory tagList = Robolectric.buildActivity(AudioListOfCategory.class, intent).setup().get();
		// The title keeps the tag's first six characters, then "..." and the count.
		assertEquals(tag.substring(0, 6) + "...(2)",
				((TextView) tagList.findViewById(R.id.txt_aoc_title)).getText().toString());
		ListView audios = tagList.findViewById(R.id.lv_aoc_list);
		scrollToEnd(audios);
		waitForRows(audios, 2);
		assertEquals("乙", rowText(audios, 0));

		// Reuses the intent with a tag nobody has used; the list answers with a toast.
		intent.putExtra("tag", name("无"));
		AudioListOfCategory empty = Robolectric.buildActivity(AudioListOfCategory.class, intent).setup().get();
		scrollToEnd(empty.findViewById(R.id.lv_aoc_list));
		waitForToast("哎呦，还没有人发布这个音频呢！");
	}

	/** A row's play, comments and head buttons, in the tag's list. */
	@Test
	public void aRowPlaysItsVoiceAndCountsThePlay() throws Exception {
		String tag = name("播");
		int other = login(name("oth"));
		int his = publish("他的", tag, null, null);
		int me = login(name("me"));
		int mine = publish("我的", tag, null, null);
		Intent intent = new Intent().putExtra("tag", tag).putExtra("subjectCount", "(2)");
		AudioListOfCategory screen = Robolectric.buildActivity(AudioListOfCategory.class, intent).setup().get();
		ListView list = screen.findViewById(R.id.lv_aoc_list);
		scrollToEnd(list);
		waitForRows(list, 2);
		// Playing child 0 raises the play count of the viewer's status, so child 0 is the viewer's
		// and child 1 is the other user's.
		View mineRow = list.getChildAt(0), hisRow = list.getChildAt(1);
		mineRow.findViewById(R.id.btn_ai_play).performClick();
		AudioItemAdapter adapter = (AudioItemAdapter) list.getAdapter();
		// Playing starts the adapter's player and reports one play to the server.
		Host.waitFor(() -> adapter.getMplayer().getPlayer().isPlaying());
		Host.waitFor(() -> Host.server.statuses.stream().anyMatch(s -> s.id == mine && s.playcount == 1));
		assertEquals(View.VISIBLE, mineRow.findViewById(R.id.rl_ai_seekbar).getVisibility());
		// Starting another row hides the first row's seek bar, so only the playing row shows one.
		hisRow.findViewById(R.id.btn_ai_play).performClick();
		Host.waitFor(() -> Host.server.statuses.stream().anyMatch(s -> s.id == his && s.playcount == 1));
		assertEquals(View.GONE, mineRow.findViewById(R.id.rl_ai_seekbar).getVisibility());
		assertEquals(View.VISIBLE, hisRow.findViewById(R.id.rl_ai_seekbar).getVisibility());

		// The comment count opens ReplyList for that status; the head opens the author's profile,
		// or MyInfo for the viewer's own status.
		hisRow.findViewById(R.id.txt_ai_comments_count).performClick();
		Intent replies = Host.nextStarted();
		assertEquals(ReplyList.class.getName(), replies.getComponent().getClassName());
		assertEquals(his, replies.getIntExtra("statusId", 0));
		hisRow.findViewById(R.id.im_ai_head).performClick();
		Intent profile = Host.nextStarted();
		assertEquals(OthersInfo.class.getName(), profile.getComponent().getClassName());
		assertEquals(other, profile.getIntExtra("otherUserId", 0));
		mineRow.findViewById(R.id.im_ai_head).performClick();
		assertEquals(MyInfo.class.getName(), startedClass());
		assertTrue(me > 0);
	}
}
