/*
 * Exercises the chat screen end to end with two fresh users against the test server: loading
 * history, sending text and a recorded voice note, and picking up new incoming messages.
 * Screens.as switches which user the shared client acts for, so each send is made by the user
 * chosen just before it. The test also checks that the screen stops NotifyingService while it is
 * open and starts it again when it is destroyed.
 */
package com.dalbetix.hushuo.chat;

import static com.dalbetix.hushuo.Screens.as;
import static com.dalbetix.hushuo.Screens.click;
import static com.dalbetix.hushuo.Screens.login;
import static com.dalbetix.hushuo.Screens.type;
import static com.dalbetix.hushuo.Screens.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbetix.hushuo.HushuoServiceClient;
import com.dalbetix.hushuo.NotifyingService;
import com.dalbetix.hushuo.R;
import com.dalbetix.hushuo.Screens;
import com.dalbetix.hushuo.common.AudioFilesTest;
import com.dalbetix.hushuo.host.Host;
import com.dalbetix.hushuo.host.HushuoServer;
import com.dalbetix.hushuo.util.Util;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	/**
	 * Shared singleton client; the user it sends as changes with login and Screens.as, so the
	 * order of those calls decides who sends each message.
	 */
	private HushuoServiceClient client;

	@Before
	public void setUp() throws Exception {
		Host.start();
		client = HushuoServiceClient.getInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * Maps an adapter row to its child view by subtracting the first visible position; only rows
	 * on screen have a child, so callers scroll first (see setSelection below).
	 */
	private static String text(ListView list, int row) {
		return ((TextView) list.getChildAt(row - list.getFirstVisiblePosition())
				.findViewById(R.id.txt_msi_messagecontent)).getText().toString();
	}

	@Test
	public void chatLoadsHistorySendsTextAndVoiceAndReceives() throws Exception {
		String him = Screens.name("him"), me = Screens.name("me");
		int hisId = login(him);
		int myId = login(me);
		// Seeds one message each way, so the history holds two rows before the screen opens.
		as(him);
		client.getMessageClient().send("早", null, myId);
		as(me);
		client.getMessageClient().send("早上好", null, hisId);
		// With is_notify on, opening the chat must stop NotifyingService, as asserted below.
		new Util(RuntimeEnvironment.getApplication()).saveBoolean("is_notify", true);

		// The chat partner comes from the userId and userName extras, and the title shows
		// userName.
		Intent intent = new Intent().putExtra("userId", hisId).putExtra("userName", him);
		ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
		ChatActivity chat = controller.get();
		assertEquals(NotifyingService.class.getName(),
				shadowOf(chat).getNextStoppedService().getComponent().getClassName());
		assertEquals(him, ((TextView) chat.findViewById(R.id.c_title)).getText().toString());
		ListView list = chat.findViewById(R.id.lv_c_list);
		// Waits for the history load: the partner's message first, then the reply.
		waitForRows(list, 2);
		assertEquals("早", text(list, 0));
		assertEquals("早上好", text(list, 1));

		// This incoming message is sent while the screen is open; it only appears after the
		// pause/resume reload further down, so the row count stays at 3 until then.
		as(him);
		client.getMessageClient().send("在吗", null, myId);
		as(me);
		// Pressing send with the text box empty must not reach the server, so the server's message
		// count stays the same.
		int messages = Host.server.messages.size();
		click(chat, R.id.btn_c_send);
		assertEquals(messages, Host.server.messages.size());
		type(chat, R.id.edt_c_textcontent, "你好吗");
		click(chat, R.id.btn_c_send);
		// Three rows: the two history messages plus the typed one, which is now the server's
		// newest message.
		waitForRows(list, 3);
		assertEquals("你好吗", last().text);

		// Switching to voice input reveals the hold-to-record panel.
		click(chat, R.id.txt_c_voice);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.rl_c_audiosend).getVisibility());
		AudioFilesTest.feedTone();
		View record = chat.findViewById(R.id.btn_c_record);
		// Press, hold about one second while the fed tone is recorded, then release; the up event
		// is stamped 1000 ms after the down to match the sleep.
		long now = SystemClock.uptimeMillis();
		record.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		Thread.sleep(1000);
		record.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 5, 5, 0));
		waitForRows(list, 4);
		// A voice message is stored with empty text and a voice path ending in .mp3.
		assertEquals("", last().text);
		assertTrue(last().voice.endsWith(".mp3"));

		as(him);
		client.getMessageClient().send("很好", null, myId);
		as(me);
		// Pausing and resuming, then running 20 seconds of main-looper time, lets the screen fetch
		// the two incoming messages it has not shown yet, for 6 rows in all.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		waitForRows(list, 6);
		// Scrolls to the last row so that rows 4 and 5 have child views for text().
		list.setSelection(5);
		assertEquals("在吗", text(list, 4));
		assertEquals("很好", text(list, 5));
		// Tearing the screen down must start NotifyingService again.
		controller.pause().stop().destroy();
		assertEquals(NotifyingService.class.getName(),
				shadowOf(chat).getNextStartedService().getComponent().getClassName());
	}

	/**
	 * Newest message on the test server; the list must hold at least one message.
	 */
	private static HushuoServer.Msg last() {
		return Host.server.messages.get(Host.server.messages.size() - 1);
	}
}
