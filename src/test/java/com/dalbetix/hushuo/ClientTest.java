/*
 * JUnit tests, run under Robolectric, of the clients reached through HushuoServiceClient, talking
 * to the server that Host.start brings up. Before each test the shared client is logged out, so
 * each test begins without a token and registers its own users under fresh names. The static
 * helpers register users and write files under /sdcard/hushuo, and Screens reuses register. The
 * tests cover login and duplicate names, refusal without a login, upload and download of voices,
 * once-only favourites and loves, following, paging with since_id, and calls no screen makes.
 */
package com.dalbetix.hushuo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalbetix.hushuo.host.Host;
import com.dalbetix.net.WeiboException;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The six clients against the server stand-in: the rules and error paths the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class ClientTest {
	private HushuoServiceClient client;

	@Before
	public void setUp() throws Exception {
		Host.start();
		client = HushuoServiceClient.getInstance(RuntimeEnvironment.getApplication());
		// The client is shared across tests, so a login left by an earlier test would otherwise
		// carry over.
		client.logout();
	}

	/** Registers a new user (logged in as it afterwards) and answers its id. */
	static int register(HushuoServiceClient client, String name) throws Exception {
		// The name serves as nickname and, with a fixed domain, as e-mail. Every user has password
		// secret1, which Screens relies on.
		JSONObject answer = client.getAccountClient().create(name, name + "@example.com", "secret1", null, null);
		return answer.getJSONObject("obj").getInt("id");
	}

	static File file(String name, byte[] bytes) throws Exception {
		File file = new File("/sdcard/hushuo", name);
		Files.write(file.toPath(), bytes);
		return file;
	}

	@Test
	public void loginKeepsTheTokenOnlyOnSuccess() throws Exception {
		String name = Screens.name("user");
		register(client, name);
		// A wrong password comes back as a JSON error rather than an exception, and the client
		// stays logged out.
		JSONObject wrong = client.getAccountClient().verify_credentials(name, "wrong");
		assertEquals("ERROR", wrong.getString("type"));
		assertFalse(wrong.getString("mess").isEmpty());
		assertFalse(client.isLoged());
		// Logging in with the e-mail works as well as with the name.
		JSONObject right = client.getAccountClient().verify_credentials(name + "@example.com", "secret1");
		assertEquals(name, right.getJSONObject("obj").getString("screen_name"));
		assertTrue(client.isLoged());

		// A second registration with a taken name is refused even with another e-mail.
		JSONObject taken = client.getAccountClient().create(name, "other@example.com", "secret1", null, null);
		assertEquals("ERROR", taken.getString("type"));
		assertFalse(taken.getString("mess").isEmpty());
	}

	@Test
	public void callsThatNeedALoginAreRefusedWithout() throws Exception {
		try {
			client.getFavoritesClient().favorites(1, 20);
			fail();
		} catch (WeiboException e) {
			// Without a token the server answers 401, which reaches the caller as WeiboException's
			// status.
			assertEquals(401, e.getStatusCode());
		}
	}

	@Test
	public void uploadedVoiceIsServedBack() throws Exception {
		register(client, Screens.name("user"));
		// The bytes include 0xff, 0, CR LF and dashes, so the comparison fails if the multipart
		// upload or the download alters binary content.
		byte[] bytes = { 1, 2, 3, (byte) 0xff, 0, 13, 10, 45, 45 };
		JSONObject status = client.getStatusesClient().update("你好", "a b", null, null,
				file("up.mp3", bytes).getPath(), 3);
		InputStream in = new URL(status.getString("voice_url")).openStream();
		assertArrayEquals(bytes, in.readAllBytes());
		in.close();
		assertEquals("你好", client.getStatusesClient().show(status.getInt("id")).getString("text"));
	}

	@Test
	public void favoritesAndLovesCountOnce() throws Exception {
		register(client, Screens.name("user"));
		// The second create, destroy and love on the same status each report success false, so
		// love_count stays 1.
		int id = client.getStatusesClient().update("s", null, null, null, file("f.mp3", new byte[] { 1 }).getPath(), 1)
				.getInt("id");
		assertTrue(client.getFavoritesClient().create(id).getBoolean("success"));
		assertFalse(client.getFavoritesClient().create(id).getBoolean("success"));
		assertEquals(1, client.getFavoritesClient().favorites(null, null).length());
		assertTrue(client.getFavoritesClient().destroy(id).getBoolean("success"));
		assertFalse(client.getFavoritesClient().destroy(id).getBoolean("success"));
		assertTrue(client.getFavoritesClient().love(id).getBoolean("success"));
		assertFalse(client.getFavoritesClient().love(id).getBoolean("success"));
		assertEquals(1, client.getStatusesClient().show(id).getInt("love_count"));
	}

	@Test
	public void followExistsUnfollow() throws Exception {
		int him = register(client, Screens.name("user"));
		int me = register(client, Screens.name("user"));
		FriendshipsClient friendships = client.getFriendshipClient();
		assertFalse(friendships.exists(me, him));
		friendships.create(him);
		assertTrue(friendships.exists(me, him));
		assertFalse(friendships.exists(him, me));
		assertEquals(him, client.getStatusesClient().friends(null, null, null).getJSONObject(0).getInt("id"));
		friendships.destroy(him);
		assertFalse(friendships.exists(me, him));
	}

	@Test
	public void pagesAndSinceId() throws Exception {
		int him = register(client, Screens.name("user"));
		register(client, Screens.name("user"));
		MessageClient messages = client.getMessageClient();
		int first = messages.send("一", null, him).getInt("id");
		messages.send("二", null, him);
		messages.send("三", null, him);
		// Three messages to him. Page 1 with size 2 starts with the newest, 三, and page 2 starts
		// with the oldest, 一.
		JSONArray page1 = messages.chat_messages(him, 1, 2, null), page2 = messages.chat_messages(him, 2, 2, null);
		assertEquals("三", page1.getJSONObject(0).getString("text"));
		assertEquals(2, page1.length());
		assertEquals("一", page2.getJSONObject(0).getString("text"));
		// Passing since_id = first leaves only the two messages newer than it.
		assertEquals(2, messages.chat_messages(him, null, null, first).length());
		assertEquals(3, messages.messages(null, null, null).getJSONObject(0).getInt("message_count"));
	}

	/** The calls no screen makes. */
	@Test
	public void callsNoScreenMakes() throws Exception {
		String name = Screens.name("user");
		register(client, name);
		client.getStatusesClient().update("公共", "t33", null, null, file("p.mp3", new byte[] { 7 }).getPath(), 2);
		assertEquals("公共", client.getStatusesClient().public_timeline(1, 20).getJSONObject(0).getString("text"));
		JSONArray tags = client.getTagsClient().suggestions();
		boolean found = false;
		for (int i = 0; i < tags.length(); i++)
			found |= tags.getJSONObject(i).getString("Tag").equals("t33");
		assertTrue(found);
		// verify_credentials_old returns the user object directly. With a wrong password it throws
		// and leaves the client logged out.
		assertEquals(name, client.getAccountClient().verify_credentials_old(name, "secret1").getString("name"));
		JSONObject user = client.getAccountClient().update_profile_voice(file("v.mp3", new byte[] { 9 }).getPath());
		assertTrue(user.getString("voice_url").contains("/files/"));
		try {
			client.getAccountClient().verify_credentials_old(name, "wrong");
			fail();
		} catch (WeiboException e) {
			assertFalse(client.isLoged());
		}
	}
}
