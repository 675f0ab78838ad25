/*
 * Checks the service's WebSocket link against a loopback GameServer. Each test starts the server
 * on port 9988, sets up the LetterWords activity and creates the service. It then drives
 * LetterWords' static socket calls and watches two things: the server's recorded sub-protocols and
 * frames, and the native-call log that ShadowLetterWords keeps. Waiting is done by polling with
 * the main looper idled, because socket events arrive on other threads.
 */
package org.cocos2dx.letterwords;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLetterWords.class)
public class LetterWordsServiceTest {
	private static final String LOGIN = "{\"type\":\"user_login\",\"user\":{\"user_id\":\"u1\"}}";
	/**
	 * A push from user u2, nicknamed Bob, whose last played word is CAT; the notification text is
	 * expected to name both.
	 */
	private static final String UPDATE = "{\"type\":\"update_match\",\"push_id\":\"p1\",\"msg_id\":\"m1\","
			+ "\"user\":{\"user_id\":\"u1\"},\"match\":{\"players\":["
			+ "{\"user_id\":\"u1\",\"user_data\":{\"nickname\":\"Me\"}},"
			+ "{\"user_id\":\"u2\",\"user_data\":{\"nickname\":\"Bob\"}}],"
			+ "\"match_data\":{\"last_player\":\"u2\",\"played_words\":{\"u2\":[{\"word\":\"CAT\"}]}}}}";

	private GameServer server;
	private ActivityController<LetterWords> controller;
	private LetterWordsService service;

	@Before
	public void launch() throws Exception {
		// The call log is static and shared by all tests, so it is emptied first.
		ShadowLetterWords.calls.clear();
		server = new GameServer(9988);
		server.startAndWait();
		controller = Robolectric.buildActivity(LetterWords.class).setup();
		service = Robolectric.buildService(LetterWordsService.class).create().get();
	}

	@After
	public void stopServer() throws Exception {
		server.stop(1000);
		// Waits until the service sees the disconnect before the next test binds port 9988 again.
		await(() -> !service.connected);
		Thread.sleep(100);
	}

	private static void await(BooleanSupplier condition) {
		// Up to 250 rounds of 20 ms, about five seconds; the final assert checks once more so that
		// a timeout fails the test.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue(condition.getAsBoolean());
	}

	private static void awaitCall(String call) {
		await(() -> ShadowLetterWords.calls.contains(call));
	}

	private void open() {
		LetterWords.openWebSocket();
		awaitCall("didOpen");
	}

	@Test
	public void openConnectsOnceWithTheSubProtocol() {
		open();
		// A second open on a live socket must still report didOpen, yet the server must have seen
		// only one handshake, offering brain_burst.
		ShadowLetterWords.calls.clear();
		LetterWords.openWebSocket();
		awaitCall("didOpen");
		assertEquals(List.of("brain_burst"), server.protocols);
	}

	@Test
	public void failedOpenReportsCloseAndRetries() throws Exception {
		// With no server, opening must end in didClose. Once a server is back, moving the main
		// looper's clock three seconds must bring a reconnect and didOpen.
		server.stop(1000);
		LetterWords.openWebSocket();
		awaitCall("didClose");
		server = new GameServer(9988);
		server.startAndWait();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		awaitCall("didOpen");
	}

	@Test
	public void sendDeflatesTheReencodedMessage() {
		open();
		LetterWords.sendMessage("{}".getBytes());
		LetterWords.sendMessage("{\"w\":\"\\u00E4\\u00B8\\u00AD\"}".getBytes());
		// The last broadcast the app sent must be addressed to its own package.
		List<Intent> broadcasts = shadowOf(service.getApplication()).getBroadcastIntents();
		assertEquals(service.getPackageName(), broadcasts.get(broadcasts.size() - 1).getPackage());
		// The server inflates each frame, so what arrives must be deflated. Only the second
		// message is expected, in the re-encoded form in the assertion; the "{}" send must have
		// left no frame by then.
		await(() -> !server.received.isEmpty());
		assertEquals(List.of("{\"w\":\"\\u4E2D\"}"), server.received);
	}

	@Test
	public void receivedMessageReachesTheGame() throws Exception {
		open();
		server.push(LOGIN);
		awaitCall("didRecvMessage " + LOGIN);
	}

	@Test
	public void pushWhileStoppedNotifiesAndConfirms() throws Exception {
		open();
		server.push(LOGIN);
		awaitCall("didRecvMessage " + LOGIN);
		// Stopping the activity must tell the game it went to the background; after that, a push
		// is answered without the game.
		controller.pause().stop();
		assertTrue(ShadowLetterWords.calls.contains("applicationDidEnterBackground"));
		server.push(UPDATE);
		// The single reply must carry the push's ids, type and user. It is compared as parsed
		// JSON, so key order does not matter.
		await(() -> server.received.size() == 1);
		assertEquals(JSON.parseObject("{\"push_id\":\"p1\",\"msg_id\":\"m1\",\"type\":\"update_match\","
				+ "\"user\":{\"user_id\":\"u1\"}}"), JSON.parseObject(server.received.get(0)));
		NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> notifications = shadowOf(manager).getAllNotifications();
		assertEquals(1, notifications.size());
		// The ticker must name the other player and the word: Bob and CAT from UPDATE.
		assertEquals(service.getString(R.string.update_match, "Bob", "CAT"), notifications.get(0).tickerText);

		// Back in the foreground, both pushes must reach the game in order, with LOGIN after
		// UPDATE.
		controller.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
		server.push(UPDATE);
		server.push(LOGIN);
		await(() -> ShadowLetterWords.calls.lastIndexOf("didRecvMessage " + LOGIN) > 0
				&& ShadowLetterWords.calls.lastIndexOf("didRecvMessage " + LOGIN)
				> ShadowLetterWords.calls.lastIndexOf("didRecvMessage " + UPDATE));
		// A send from the game is now the server's second frame, and no new notification may have
		// been posted.
		LetterWords.sendMessage(LOGIN.getBytes());
		await(() -> server.received.size() == 2);
		assertEquals(LOGIN, server.received.get(1));
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
	}

	@Test
	public void lostConnectionReportsClose() throws Exception {
		open();
		// Losing the server after a good open must reach the game as didClose.
		server.stop(1000);
		awaitCall("didClose");
	}
}
