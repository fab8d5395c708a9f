/*
 * Tests the screens around one status: another user's status detail, the owner's detail with
 * delete, the reply list, recording a voice reply, and playing and publishing that reply. Each
 * test starts logged out, sets up users and statuses with Screens.login and Screens.publish, and
 * checks the effects on the test server's lists as well as on screen. Recordings take
 * AudioFilesTest.feedTone as microphone input. A held record button is simulated with timed touch
 * events or by advancing the main looper. A missing status and a logged-out viewer are checked to
 * start nothing or to have actions disabled.
 */
package com.dalbetix.hushuo.listen;

import static com.dalbetix.hushuo.Screens.click;
import static com.dalbetix.hushuo.Screens.login;
import static com.dalbetix.hushuo.Screens.name;
import static com.dalbetix.hushuo.Screens.publish;
import static com.dalbetix.hushuo.Screens.scrollToEnd;
import static com.dalbetix.hushuo.Screens.startedClass;
import static com.dalbetix.hushuo.Screens.waitForRows;
import static com.dalbetix.hushuo.Screens.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalbetix.hushuo.HushuoServiceClient;
import com.dalbetix.hushuo.R;
import com.dalbetix.hushuo.Screens;
import com.dalbetix.hushuo.common.AudioFilesTest;
import com.dalbetix.hushuo.host.Host;
import com.dalbetix.hushuo.host.HushuoServer;
import com.dalbetix.hushuo.mycenter.MyAudioInfo;
import com.dalbetix.hushuo.mycenter.MyCenterActivityGroup;
import com.dalbetix.hushuo.reply.ReplyList;
import com.dalbetix.hushuo.reply.ReplyPlay;
import com.dalbetix.hushuo.reply.ReplyRecord;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** One status, its replies, a voice reply. */
@RunWith(RobolectricTestRunner.class)
public class StatusTest {
	private HushuoServiceClient client;

	@Before
	public void setUp() throws Exception {
		Host.start();
		client = HushuoServiceClient.getInstance(RuntimeEnvironment.getApplication());
		client.logout();
	}


	/**
	 * Linear search of the server's statuses; returns null once the status is gone, as after a
	 * delete.
	 */
	private static HushuoServer.Status status(int id) {
		for (HushuoServer.Status s : Host.server.statuses)
			if (s.id == id)
				return s;
		return null;
	}

	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void othersAudioInfoShowsLikesOnceAndFavoritesOnce() throws Exception {
		int author = login(name("au"));
		int id = publish("别人的", "甲 乙", null, null);
		login(name("me"));
		Intent intent = new Intent().putExtra("statusId", id);
		OthersAudioInfo info = Robolectric.buildActivity(OthersAudioInfo.class, intent).setup().get();
		// Details load in the background, so this waits until the title is filled before reading
		// any field.
		Host.waitFor(() -> text(info, R.id.txt_oai_titlecontent).length() > 0);
		assertEquals("别人的", text(info, R.id.txt_oai_titlecontent));
		assertEquals("甲 乙", text(info, R.id.txt_oai_labelcontent));
		// Like and reply counts start at zero, and the time field already shows 00:01 before
		// playing.
		assertEquals("我喜欢(0)", text(info, R.id.btn_oai_like));
		assertEquals("扯一下(0)", text(info, R.id.btn_oai_reply));
		assertEquals("00:01", text(info, R.id.txt_oai_currenttime));

		click(info, R.id.btn_oai_like);
		Host.waitFor(() -> text(info, R.id.btn_oai_like).equals("我喜欢(1)"));
		// A second like must not count again: once the server holds a love record, a short pause
		// gives any extra request time to land, and both the label and the server count stay at 1.
		click(info, R.id.btn_oai_like);
		Host.waitFor(() -> Host.server.loves.size() > 0);
		Thread.sleep(300);
		assertEquals("我喜欢(1)", text(info, R.id.btn_oai_like));
		assertEquals(1, status(id).loveCount);
		// Favoriting twice gives the success toast first, then the already-favorited toast.
		click(info, R.id.btn_oai_favorite);
		waitForToast("收藏成功");
		click(info, R.id.btn_oai_favorite);
		waitForToast("已收藏");

		click(info, R.id.btn_oai_play);
		// Playing loads the clip into the seek bar, whose max then passes 900.
		Host.waitFor(() -> ((SeekBar) info.findViewById(R.id.oai_seekBar)).getMax() > 900);
		click(info, R.id.rl_oai_memberinfo);
		Intent author2 = Host.nextStarted();
		assertEquals(OthersInfo.class.getName(), author2.getComponent().getClassName());
		assertEquals(author, author2.getIntExtra("otherUserId", 0));
		click(info, R.id.btn_oai_reply);
		assertEquals(ReplyList.class.getName(), startedClass());

		// A status id that is absent from the server: after the loading dialog closes, the author
		// and reply buttons start nothing.
		OthersAudioInfo gone = Robolectric.buildActivity(OthersAudioInfo.class, new Intent().putExtra("statusId", 999999))
				.setup().get();
		Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		click(gone, R.id.rl_oai_memberinfo);
		click(gone, R.id.btn_oai_reply);
		assertNull(shadowOf(gone).getNextStartedActivity());

		client.logout();
		// The same status viewed while logged out has like, favorite and reply disabled.
		OthersAudioInfo loggedOut = Robolectric.buildActivity(OthersAudioInfo.class, intent).setup().get();
		assertFalse(loggedOut.findViewById(R.id.btn_oai_like).isEnabled());
		assertFalse(loggedOut.findViewById(R.id.btn_oai_favorite).isEnabled());
		assertFalse(loggedOut.findViewById(R.id.btn_oai_reply).isEnabled());
	}

	@Test
	public void myAudioInfoDeletesMyStatus() throws Exception {
		login(name("mine"));
		int id = publish("我的", "", null, null);
		MyAudioInfo info = Robolectric.buildActivity(MyAudioInfo.class, new Intent().putExtra("statusId", id))
				.setup().get();
		Host.waitFor(() -> text(info, R.id.txt_mai_titlecontent).equals("我的"));
		// The owner may like his own status.
		click(info, R.id.btn_mai_like);
		Host.waitFor(() -> text(info, R.id.btn_mai_like).equals("我喜欢(1)"));
		// Delete removes the status from the server and returns to page 0 of the center group.
		click(info, R.id.btn_mai_delete);
		Intent opened = Host.nextStarted();
		assertEquals(MyCenterActivityGroup.class.getName(), opened.getComponent().getClassName());
		assertEquals(0, opened.getIntExtra("page", -1));
		assertEquals(null, status(id));

		// Reopening the deleted id behaves like a missing status.
		MyAudioInfo gone = Robolectric.buildActivity(MyAudioInfo.class, new Intent().putExtra("statusId", id))
				.setup().get();
		Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		click(gone, R.id.btn_mai_reply);
		assertNull(shadowOf(gone).getNextStartedActivity());
	}

	@Test
	public void replyListPagesRepliesAndOpensTheirAuthors() throws Exception {
		login(name("au"));
		int id = publish("主题", "", null, null);
		Intent intent = new Intent().putExtra("statusId", id).putExtra("comments_count", 0);
		ReplyList empty = Robolectric.buildActivity(ReplyList.class, intent).setup().get();
		ListView emptyList = empty.findViewById(R.id.lv_rp_list);
		// Scrolls on each pass until the empty list's single header shows the no-replies text.
		Host.waitFor(() -> {
			scrollToEnd(emptyList);
			return emptyList.getHeaderViewsCount() == 1 && "还没有用户在这边扯淡哦".equals(
					((TextView) emptyList.getAdapter().getView(0, null, emptyList)).getText().toString());
		});
		long now = SystemClock.uptimeMillis();
		// A tap on the header must open nothing; the looper runs for one second so that any click
		// handler would have fired.
		emptyList.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		emptyList.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(empty).getNextStartedActivity());

		int replier = login(name("re"));
		// Eleven replies by a second user, each with the sample mp3, make two pages: 10, then 1.
		for (int i = 0; i < 11; i++)
			client.getStatusesClient().reply("status", id, Screens.mp3());
		ReplyList replies = Robolectric.buildActivity(ReplyList.class, intent.putExtra("comments_count", 11))
				.setup().get();
		// The count in the title comes from the comments_count extra.
		assertEquals("扯一下(11)", text(replies, R.id.txt_rp_title));
		ListView list = replies.findViewById(R.id.lv_rp_list);
		scrollToEnd(list);
		waitForRows(list, 10);
		scrollToEnd(list);
		waitForRows(list, 11);
		assertTrue(replier > 0);
		click(replies, R.id.btn_rp_reply);
		Intent record = Host.nextStarted();
		assertEquals(ReplyRecord.class.getName(), record.getComponent().getClassName());
		assertEquals(id, record.getIntExtra("statusId", 0));
	}

	@Test
	public void aHeldRecordingIsPlayedAndPublishedAsAnMp3Reply() throws Exception {
		login(name("au"));
		int id = publish("求回复", "", null, null);
		login(name("me"));
		AudioFilesTest.feedTone();
		ReplyRecord record = Robolectric.buildActivity(ReplyRecord.class, new Intent().putExtra("statusId", id))
				.setup().get();
		Button button = record.findViewById(R.id.btn_rer_record);
		long now = SystemClock.uptimeMillis();
		// Pressing starts the 30-second countdown at once.
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals("00:30", text(record, R.id.txt_rer_recordtime));
		// Holds for 1.5 s of fed tone, then releases; the release stops recording and opens
		// ReplyPlay for the take.
		Thread.sleep(1500);
		button.dispatchTouchEvent(MotionEvent.obtain(now, now + 1500, MotionEvent.ACTION_UP, 10, 10, 0));
		Intent next = Host.nextStarted();
		assertEquals(ReplyPlay.class.getName(), next.getComponent().getClassName());

		ReplyPlay play = Robolectric.buildActivity(ReplyPlay.class, next).setup().get();
		// The first click plays and sets the seek bar max from the recording; the second click
		// toggles playback again before publishing.
		click(play, R.id.btn_rep_play);
		assertTrue(((SeekBar) play.findViewById(R.id.rep_seekBar)).getMax() > 900);
		click(play, R.id.btn_rep_play);
		// Publishing returns to ReplyList; the newest server status is the reply, linked by
		// replyTo, and its voice URL serves an encoded file of over 1000 bytes.
		click(play, R.id.btn_rep_publish);
		Intent done = Host.nextStarted();
		assertEquals(ReplyList.class.getName(), done.getComponent().getClassName());
		HushuoServer.Status reply = Host.server.statuses.get(Host.server.statuses.size() - 1);
		assertEquals(id, reply.replyTo);
		InputStream in = new URL(reply.voice).openStream();
		byte[] mp3 = in.readAllBytes();
		in.close();
		assertTrue(mp3.length > 1000);

		// The reply list reopened from that intent shows the new reply.
		ReplyList list = Robolectric.buildActivity(ReplyList.class, done).setup().get();
		ListView rows = list.findViewById(R.id.lv_rp_list);
		scrollToEnd(rows);
		waitForRows(rows, 1);
	}

	@Test
	public void aRecordingHeldPastTheCountdownEndsOnce() throws Exception {
		login(name("me"));
		AudioFilesTest.feedTone();
		ReplyRecord record = Robolectric.buildActivity(ReplyRecord.class, new Intent().putExtra("statusId", 1))
				.setup().get();
		Button button = record.findViewById(R.id.btn_rer_record);
		long now = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Advancing 31 s of main-looper time runs the countdown past zero, which ends the
		// recording without a release, opens ReplyPlay and finishes the screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertEquals("00:00", text(record, R.id.txt_rer_recordtime));
		assertEquals(ReplyPlay.class.getName(), startedClass());
		assertTrue(record.isFinishing());
		// The late release must start nothing more, so the recording ends only once.
		button.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
		assertNull(shadowOf(record).getNextStartedActivity());
	}
}
