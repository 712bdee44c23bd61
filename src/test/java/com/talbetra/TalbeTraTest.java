/*
 * Robolectric tests drive TalbeTra and TalbeTraPopup against the RecallServer process that StandIn
 * starts once per class. They check the pool through a RecallDBM of their own and check usage logs
 * through the lines the server printed. Each test records how many lines had been printed, acts,
 * and then uses printedSince to count only the new lines for one action, so entries from earlier
 * tests are left out. Background tasks run inline, so the SDK's database and network work is done
 * by the time each call returns.
 */
package com.talbetra;

import static com.talbetra.PopupScreen.adImage;
import static com.talbetra.PopupScreen.answer;
import static com.talbetra.PopupScreen.answerField;
import static com.talbetra.PopupScreen.goButton;
import static com.talbetra.PopupScreen.separator;
import static com.talbetra.PopupScreen.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class TalbeTraTest {

	private Activity mApp;
	private RecallDBM mDb;
	/**
	 * Controller of the popup the showRecall helper last opened, kept so a test can recreate it.
	 */
	private ActivityController<TalbeTraPopup> mPopup;

	@BeforeClass
	public static void startStandIn() throws Exception {
		StandIn.start();
	}

	@Before
	public void setUp() {
		// background work runs as it is started, so each call returns with its work done
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		mApp = Robolectric.buildActivity(Activity.class).setup().get();
		// Each test opens its own handle on the SDK's database and closes it in tearDown.
		mDb = new RecallDBM(mApp);
		mDb.open();
	}

	@After
	public void tearDown() {
		mDb.close();
	}

	@Test
	public void startLogsAndSyncsTheAppStartAndFillsThePool() throws Exception {
		// as in a new app process
		Field appStart = TalbeTra.class.getDeclaredField("sIncAppCounter");
		// The flag is static, so it outlives single tests. Setting it to true makes this
		// constructor act as the first in the process, whatever ran before.
		appStart.setAccessible(true);
		appStart.setBoolean(null, true);
		int printed = StandIn.printed().size();

		new TalbeTra(mApp, "test-app", 3);

		// One app-start entry reached the server, so no log rows remain, and the pool holds the
		// three recalls asked for. The first one served is the coffee recall.
		assertEquals(1, printedSince(printed, "start app"));
		assertEquals(0, mDb.getLogRowCount());
		assertEquals(3, mDb.getAvailableDrRowCount());
		assertEquals("Type the word: coffee", mDb.fetchRecall().getTitle());
	}

	@Test
	public void countTellsThePooledRecallsAndTopsThePoolUp() {
		TalbeTra sdk = new TalbeTra(mApp, "test-app", 2);
		assertEquals(2, sdk.count());
		// Deleting one recall leaves 1, and count brings the pool back to 2 before it answers.
		mDb.deleteDr(mDb.fetchRecall().getRecallRowId());
		assertEquals(2, sdk.count());
	}

	@Test
	public void anExpiredRecallIsNeitherCountedNorShown() {
		TalbeTra sdk = new TalbeTra(mApp, "test-app", 0);
		// With a pool size of 0 this is the only recall, and it expired 60 s ago.
		pool("http://www.ad.example/", -60);
		assertEquals(0, sdk.count());
		assertEquals(TalbeTra.RESPONSE_NO_MESSAGES, response(showRecall(sdk, 3)));
	}

	@Test
	public void showRecallStartsThePopupForAResult() {
		new TalbeTra(mApp, "test-app", 1).showRecall(7, 5);
		ShadowActivity.IntentForResult started = shadowOf(mApp).getNextStartedActivityForResult();
		assertEquals(TalbeTraPopup.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(7, started.requestCode);
		assertEquals(5, started.intent.getIntExtra("maxRetries", 0));

		// started without them, the popup answers at once and leaves the pool as it is
		TalbeTraPopup bare = Robolectric.buildActivity(TalbeTraPopup.class, new Intent(mApp, TalbeTraPopup.class)).setup().get();
		assertEquals(TalbeTra.RESPONSE_NO_MESSAGES, response(bare));
		assertEquals(1, mDb.getAvailableDrRowCount());
	}

	@Test
	public void thePopupShowsAPooledRecallAndTakesItOutOfThePool() {
		TalbeTraPopup popup = showRecall(new TalbeTra(mApp, "test-app", 1), 3);
		assertEquals("Type the word: coffee", title(popup));
		assertNotNull(((BitmapDrawable) adImage(popup).getDrawable()).getBitmap());
		assertEquals("", answerField(popup).getText().toString());
		assertEquals("Go", goButton(popup).getText().toString());
		assertEquals(0, mDb.getAvailableDrRowCount());

		// taken down unanswered, as on a configuration change, it shows the next one
		pool("http://www.ad.example/", 3600);
		mPopup.recreate();
		assertEquals("Type the word: test", title(mPopup.get()));
		back(mPopup.get());
	}

	@Test
	public void aFittingAnswerGivesOkAndIsLoggedAsVerify() throws Exception {
		TalbeTraPopup popup = showRecall(new TalbeTra(mApp, "test-app", 1), 3);
		int printed = StandIn.printed().size();
		// "Coffe" differs in case and lacks one letter, yet still fits the stored code 6-ofe.
		answer(popup, "Coffe");
		assertEquals(TalbeTra.RESPONSE_OK, response(popup));
		// The entry carries the answer exactly as typed, beside the stored code.
		assertEquals(1, printedSince(printed, "verify\",\"recall_id\":\"r1\",\"correct\":\"6-ofe\",\"answer\":\"Coffe\",\"verify\": true"));
	}

	@Test
	public void wrongAnswersShowTheNextRecallUntilRetriesOrRecallsRunOut() throws Exception {
		TalbeTra sdk = new TalbeTra(mApp, "test-app", 3);
		int printed = StandIn.printed().size();
		// maxRetries 1: the first wrong answer brings up the next pooled recall, garden, and the
		// second wrong answer ends the popup with RESPONSE_MAX_RETRIES.
		TalbeTraPopup popup = showRecall(sdk, 1);
		answer(popup, "garden");
		assertFalse(popup.isFinishing());
		assertEquals("Type the word: garden", title(popup));
		answer(popup, "rocket");
		assertEquals(TalbeTra.RESPONSE_MAX_RETRIES, response(popup));
		assertEquals(2, printedSince(printed, "verify"));

		// the last recall, answered wrong, has none to follow
		assertEquals(1, mDb.getAvailableDrRowCount());
		// Even with retries to spare, a wrong answer ends the popup when no recall is left to
		// follow.
		popup = showRecall(sdk, 3);
		answer(popup, "garden");
		assertEquals(TalbeTra.RESPONSE_MAX_RETRIES, response(popup));
	}

	@Test
	public void anEmptyPoolGivesNoMessagesAndLogsNotEnough() throws Exception {
		int printed = StandIn.printed().size();
		// A pool size of 0 leaves nothing to show, so the popup answers at once.
		assertEquals(TalbeTra.RESPONSE_NO_MESSAGES, response(showRecall(new TalbeTra(mApp, "test-app", 0), 3)));
		assertEquals(1, printedSince(printed, "not enough"));
	}

	@Test
	public void backCancelsAndIsLogged() throws Exception {
		TalbeTraPopup popup = showRecall(new TalbeTra(mApp, "test-app", 1), 3);
		int printed = StandIn.printed().size();
		back(popup);
		assertEquals(TalbeTra.RESPONSE_CANCELED, response(popup));
		assertEquals(1, printedSince(printed, "canceled\",\"recall_id\":\"r1"));
	}

	@Test
	public void aClickOnTheAdOpensItsLinkAndOnTheSeparatorTheVendorsSite() throws Exception {
		TalbeTraPopup popup = showRecall(new TalbeTra(mApp, "test-app", 1), 3);
		int printed = StandIn.printed().size();
		// 79 dp lies just inside the 80 dp that a click on the ad covers.
		tapAd(popup, 79);
		Intent ad = shadowOf(popup).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, ad.getAction());
		assertEquals("http://www.coffee-ad.example/", ad.getDataString());
		separator(popup).performClick();
		assertEquals("http://www.vendor-site.example", shadowOf(popup).getNextStartedActivity().getDataString());
		back(popup);
		// The ad-click entry is counted once the popup has closed.
		assertEquals(1, printedSince(printed, "ad click\",\"recall_id\":\"r1"));
	}

	@Test
	public void anAdClickOpensNothingBeyond80dpOrForALinkThatIsNotHttp() {
		TalbeTra sdk = new TalbeTra(mApp, "test-app", 0);
		// The https recall is shown first. A tap inside 80 dp on it opens nothing, and the wrong
		// answer brings up the http recall, where a tap at 81 dp opens nothing.
		pool("https://www.ad.example/", 3600);
		pool("http://www.ad.example/", 3600);
		TalbeTraPopup popup = showRecall(sdk, 3);
		tapAd(popup, 10);
		assertNull(shadowOf(popup).getNextStartedActivity());
		answer(popup, "wrong");
		tapAd(popup, 81);
		assertNull(shadowOf(popup).getNextStartedActivity());
		back(popup);
	}

	@Test
	public void aFailedLogSyncKeepsTheLogForTheNextOne() throws Exception {
		TalbeTra sdk = new TalbeTra(mApp, "test-app", 0);
		// With the server down, the "not enough" entry can't be sent and stays as one log row.
		// After the restart, the next sync sends it along with the new entry, so two are printed
		// and no row is left.
		StandIn.stop();
		try {
			assertEquals(TalbeTra.RESPONSE_NO_MESSAGES, response(showRecall(sdk, 3)));
			assertEquals(1, mDb.getLogRowCount());
		} finally {
			// Restarted in finally so later tests still find the server.
			StandIn.start();
		}
		int printed = StandIn.printed().size();
		assertEquals(TalbeTra.RESPONSE_NO_MESSAGES, response(showRecall(sdk, 3)));
		assertEquals(0, mDb.getLogRowCount());
		assertEquals(2, printedSince(printed, "not enough"));
	}

	// Opens the popup from the intent that showRecall sent, as Android would
	private TalbeTraPopup showRecall(TalbeTra sdk, int maxRetries) {
		sdk.showRecall(1, maxRetries);
		mPopup = Robolectric.buildActivity(TalbeTraPopup.class, shadowOf(mApp).getNextStartedActivity()).setup();
		return mPopup.get();
	}

	private static int response(TalbeTraPopup popup) {
		// Asserting finishing first means a popup that is still open fails the test instead of
		// giving a default code.
		assertTrue(popup.isFinishing());
		return shadowOf(popup).getResultCode();
	}

	private static void back(TalbeTraPopup popup) {
		// A lone ACTION_DOWN of the back key is enough for the popup to cancel.
		popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	// A tap on the ad image, dp from its left edge
	private static void tapAd(TalbeTraPopup popup, int dp) {
		View image = adImage(popup);
		// Touch coordinates are in pixels, so dp is scaled by the display density; y is a fixed 10
		// px.
		float x = dp * popup.getResources().getDisplayMetrics().density;
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
		// A view posts its click from ACTION_UP to the main looper, so the looper must run before
		// any started activity shows up.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void pool(String adUrl, int expiresIn) {
		// Pools a recall directly with id t1, title "Type the word: test" and an 8x8 bitmap.
		// expire is in epoch seconds, so a negative expiresIn gives a recall that has already
		// expired.
		Recall r = new Recall();
		r.setRecallId("t1");
		r.setTitle("Type the word: test");
		r.setAnswer("4-tst");
		r.setAdUrl(adUrl);
		r.setAdImageUrl("http://core.mobile.adserver.example/ad.png");
		r.setAdImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		r.setExpire((int) (System.currentTimeMillis() / 1000) + expiresIn);
		mDb.addDr(r);
	}

	// How many log entries of this action the stand-in printed since the given line
	private static int printedSince(int from, String action) throws Exception {
		List<String> lines = StandIn.printed();
		// The action string is matched as a prefix after "action":", so "verify" counts any verify
		// entry, and a longer string such as verify","recall_id":"r1 also pins the fields after
		// it.
		return (int) lines.subList(from, lines.size()).stream().filter(l -> l.contains("\"action\":\"" + action)).count();
	}
}
