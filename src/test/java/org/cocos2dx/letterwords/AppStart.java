/*
 * Runs a full cold start under Robolectric against a loopback GameServer, prints what came up, and
 * asserts that the service connected.
 */
package org.cocos2dx.letterwords;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app here: the game-server stand-in on loopback, the launcher activity from the
 * manifest, the service it asks for, and the connection the game opens first. Not part of the
 * test suite: run it with `mvn test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		GameServer server = new GameServer(9988);
		server.startAndWait();
		Application app = RuntimeEnvironment.getApplication();
		// The launcher intent comes from the manifest, so the test starts whichever activity the
		// manifest names, not a fixed class.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// Takes the service start the activity requested during setup; building the service from
		// that intent runs its onCreate.
		Intent serviceIntent = shadowOf(activity).getNextStartedService();
		LetterWordsService service = (LetterWordsService) Robolectric.buildService(
				Class.forName(serviceIntent.getComponent().getClassName()).asSubclass(Service.class), serviceIntent)
				.create().get();
		// The cast assumes the launcher activity is LetterWords, since adView is read from it.
		System.out.println(activity.getClass().getSimpleName() + " started in " + app.getClass().getSimpleName()
				+ "; banner " + (((LetterWords) activity).adView.getVisibility() == View.VISIBLE ? "shown" : "hidden")
				+ "; alert view " + (activity.findViewById(R.id.alertView) != null ? "attached" : "missing"));

		LetterWords.openWebSocket();
		// Polls up to 100 times at 50 ms, about five seconds, and idles the main looper each round
		// so work posted there can run.
		for (int i = 0; i < 100 && !service.connected; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		System.out.println(service.getClass().getSimpleName() + (service.connected ? " connected" : " not connected")
				+ " to the game server with " + server.protocols);
		// The report is printed before this assertion, so the output shows the state even when the
		// test fails.
		assertTrue(service.connected);
		server.stop(1000);
	}
}
