/*
 * Checks the LetterWords activity under Robolectric, with ShadowLetterWords recording its native
 * calls. It covers launch, the rating prompt, the JSON-driven alert view and its dismiss replies,
 * the help and how-to-play screens, the ad banner, the store and share intents, quitting, and
 * analytics events. Most tests launch, call LetterWords' static entry points, then idle the main
 * looper so posted UI work runs before they assert. Alert replies are read from the last recorded
 * alertViewDidDismiss call and compared as parsed JSON.
 */
package org.cocos2dx.letterwords;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLetterWords.class)
public class LetterWordsTest {
	/**
	 * An alert with no cancel_button and a single other button whose index is 1.
	 */
	private static final String NO_CANCEL = "{\"uuid\":\"n\",\"other_buttons\":[{\"index\":1,\"string\":{\"content\":\"A\"}}]}";

	@Before
	public void reset() {
		ShadowLetterWords.calls.clear();
	}

	private static LetterWords launch() {
		return Robolectric.buildActivity(LetterWords.class).setup().get();
	}

	private static void idle() {
		// Moving the clock by one second also runs posts that were delayed, not only pending ones.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static ViewGroup buttons(LetterWords activity) {
		return activity.findViewById(R.id.btn_layout);
	}

	private static void assertDismissedWith(String reply) {
		String prefix = "alertViewDidDismiss ";
		// Only the newest recorded call is checked, so the dismiss must be the last native call
		// made.
		String call = ShadowLetterWords.calls.get(ShadowLetterWords.calls.size() - 1);
		assertTrue(call.startsWith(prefix));
		assertEquals(JSON.parseObject(reply), JSON.parseObject(call.substring(prefix.length())));
	}

	@Test
	public void launchBuildsTheFrameAndStartsTheService() {
		LetterWords activity = launch();
		// A first launch must leave the banner invisible, the alert view attached but not showing,
		// a receiver for the webservice action, the service started, and the launch count at 1.
		assertEquals(View.INVISIBLE, activity.adView.getVisibility());
		assertNotNull(activity.findViewById(R.id.alertView));
		assertFalse(LetterWords.isShowingAlertView());
		assertTrue(shadowOf(activity.getApplication())
				.hasReceiverForIntent(new Intent("org.cocos2dx.letterwords.webservice")));
		assertEquals(LetterWordsService.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());
		assertEquals(1, activity.getSharedPreferences("rate", 0).getInt("count", 0));
	}

	@Test
	public void seventhLaunchAsksForARating() {
		// Starting from 5, the first launch brings the count to 6 and shows no dialog; the second
		// brings it to 7 and must ask for a rating.
		RuntimeEnvironment.getApplication().getSharedPreferences("rate", 0).edit().putInt("count", 5).commit();
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		LetterWords activity = launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.invertrateme), shadowOf(dialog).getMessage());
		// Accepting must open the app's market page, aimed at the store package in the assertion.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=org.cocos2dx.letterwords", market.getDataString());
		assertEquals("com.android.vending", market.getPackage());
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void alertShowsStyledTextAndRepliesToAPress() {
		LetterWords activity = launch();
		LetterWords.showAlertView("{\"uuid\":\"u\",\"title\":[{\"content\":\"Hi\",\"color\":\"#FF0000\",\"shape\":1,"
				+ "\"size\":40}],\"message\":[{\"content\":\"Go \"},{\"content\":\"on\"}],"
				+ "\"cancel_button\":{\"index\":0,\"string\":{\"content\":\"Close\"}},\"other_buttons\":["
				+ "{\"index\":1,\"string\":{\"content\":\"A\"}},{\"index\":2,\"string\":{\"content\":\"B\"}}]}");
		Spanned title = (Spanned) ((TextView) activity.findViewById(R.id.title)).getText();
		assertEquals("Hi", title.toString());
		assertEquals(Color.RED, title.getSpans(0, 2, ForegroundColorSpan.class)[0].getForegroundColor());
		assertEquals(Typeface.BOLD, title.getSpans(0, 2, StyleSpan.class)[0].getStyle());
		assertEquals(60, title.getSpans(0, 2, AbsoluteSizeSpan.class)[0].getSize());
		// Message segments are joined in order: "Go " plus "on" gives "Go on".
		assertEquals("Go on", ((TextView) activity.findViewById(R.id.message)).getText().toString());
		assertEquals("Close", ((TextView) activity.findViewById(R.id.cancel)).getText().toString());

		// Child 1 is the button with index 2, and the reply must carry that index, not its
		// position. The alert still shows until the looper runs, so the dismissal is posted.
		buttons(activity).getChildAt(1).performClick();
		assertTrue(LetterWords.isShowingAlertView());
		idle();
		assertFalse(LetterWords.isShowingAlertView());
		assertDismissedWith("{\"uuid\":\"u\",\"pressed_button_index\":2,\"cancel_button_index\":0}");
	}

	@Test
	public void alertWithoutCancelShowsRepliesAndDismisses() {
		LetterWords activity = launch();
		LetterWords.showAlertView(NO_CANCEL);
		// With no cancel button, its view is GONE and the reply leaves out cancel_button_index.
		assertEquals(View.GONE, activity.findViewById(R.id.cancel).getVisibility());
		buttons(activity).getChildAt(0).performClick();
		assertDismissedWith("{\"uuid\":\"n\",\"pressed_button_index\":1}");

		idle();
		// After a full dismissal the alert can be shown again, and dismissAlertView must close it
		// once the looper runs.
		LetterWords.showAlertView(NO_CANCEL);
		assertTrue(LetterWords.isShowingAlertView());
		LetterWords.dismissAlertView();
		idle();
		assertFalse(LetterWords.isShowingAlertView());
	}

	@Test
	public void sampleAlertButtonsUseTheAssetFontAndTheirOwnIndex() {
		LetterWords activity = launch();
		LetterWords.showAlertView(AlertProtocol.generTestJson());
		assertEquals(3, buttons(activity).getChildCount());
		for (int i = 0; i < 3; i++) {
			Spanned text = (Spanned) ((TextView) buttons(activity).getChildAt(i)).getText();
			// Each of the three sample buttons must carry exactly one CustomTypefaceSpan over its
			// text.
			assertEquals(1, text.getSpans(0, text.length(), CustomTypefaceSpan.class).length);
		}
		buttons(activity).getChildAt(2).performClick();
		// The third child replies with index 3 and the sample's cancel index 0.
		assertDismissedWith("{\"uuid\":\"uuid-uuid\",\"pressed_button_index\":3,\"cancel_button_index\":0}");
	}

	@Test
	public void helpViewShowsOnceAndDismisses() {
		LetterWords activity = launch();
		ViewGroup frame = activity.findViewById(android.R.id.content);
		LetterWords.showHelpView();
		// A second show must not stack a second help view.
		LetterWords.showHelpView();
		assertEquals(1, countHelpViews((ViewGroup) frame.getChildAt(0)));
		LetterWords.dismissHelpView();
		assertEquals(0, countHelpViews((ViewGroup) frame.getChildAt(0)));
	}

	/**
	 * Counts the children of the activity's content view that hold a how_top view.
	 */
	private static int countHelpViews(ViewGroup frame) {
		int count = 0;
		for (int i = 0; i < frame.getChildCount(); i++) {
			if (frame.getChildAt(i).findViewById(R.id.how_top) != null) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void howToPlayShowsBothTextsAndDismisses() {
		HowToPlayActivity activity = Robolectric.buildActivity(HowToPlayActivity.class).setup().get();
		// Both texts must equal their strings after HTML parsing, so the markup is gone.
		assertEquals(Html.fromHtml(activity.getString(R.string.how_to_play)).toString(),
				((TextView) activity.findViewById(R.id.how_top)).getText().toString());
		assertEquals(Html.fromHtml(activity.getString(R.string.how_to_play_bottom)).toString(),
				((TextView) activity.findViewById(R.id.how_bottom)).getText().toString());
		HowToPlayActivity.dismiss();
		assertTrue(activity.isFinishing());
		// A second dismiss after finishing must not throw.
		HowToPlayActivity.dismiss();
	}

	@Test
	public void bannerFollowsTheGameUnlessPaid() {
		LetterWords activity = launch();
		LetterWords.setShowAdViewState(true);
		idle();
		assertEquals(View.VISIBLE, activity.adView.getVisibility());
		LetterWords.setShowAdViewState(false);
		idle();
		assertEquals(View.INVISIBLE, activity.adView.getVisibility());

		// Installing a package named like the paid edition makes isPaid true; from then on the
		// banner must stay invisible even when the game asks for it.
		PackageInfo paid = new PackageInfo();
		paid.packageName = "org.cocos2dx.letterwords.paid";
		shadowOf(activity.getPackageManager()).installPackage(paid);
		assertTrue(activity.app.isPaid());
		LetterWords.setShowAdViewState(true);
		idle();
		assertEquals(View.INVISIBLE, activity.adView.getVisibility());
	}

	@Test
	public void updateToProOpensThePaidStorePageOrSaysNoMarket() {
		LetterWords activity = launch();
		LetterWords.updateToPro();
		assertEquals("market://details?id=org.cocos2dx.letterwords.paid",
				shadowOf(activity).getNextStartedActivity().getDataString());
		// With activity checks on, an intent that no activity handles fails, so updateToPro must
		// fall back to the no_market toast.
		shadowOf(activity.getApplication()).checkActivities(true);
		LetterWords.updateToPro();
		assertEquals(activity.getString(R.string.no_market), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareOpensAChooser() {
		LetterWords activity = launch();
		LetterWords.share();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps a SEND intent whose text must mention LetterWords.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("LetterWords"));
	}

	@Test
	public void quitAsksThenFinishesAndStopsTheService() {
		LetterWords activity = launch();
		LetterWords.hereWeDone();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.flinishapp), shadowOf(dialog).getMessage());
		// The negative button must keep the activity running.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(activity.isFinishing());

		LetterWords.hereWeDone();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
		// After the quit is accepted, a later hereWeDone must leave a stop request for
		// LetterWordsService.
		LetterWords.hereWeDone();
		assertEquals(LetterWordsService.class.getName(),
				shadowOf(activity).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void trackedEventsReachAnalytics() {
		launch();
		LetterWords.tracEvent("win;hard");
		LetterWords.tracEvent("quit");
		String log = ShadowLog.getLogsForTag("MobclickAgent").stream().map(item -> item.msg)
				.reduce("", (all, msg) -> all + msg + "\n");
		// The log expects launch to produce onError, then onResume. The stub logs eventId;label,
		// so "win;hard" must split into id win and label hard, and "quit" must arrive with an
		// empty label.
		assertEquals("onError\nonResume\nonEvent win;hard\nonEvent quit;\n", log);
	}
}
