/*
 * A host activity creates the SDK in onCreate, and askForRecall prints the pool count and asks for
 * a recall. Robolectric does not launch that activity, so run takes the recorded intent and builds
 * the popup from it. It types the answers, then passes the popup's result code and intent back to
 * the host's onActivityResult. Background tasks run inline, so every SDK call has finished its
 * work before the next line runs.
 */
package com.talbetra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Example of the host app's part: its activity starts TalbeTra, shows a recall and prints the response
 * that onActivityResult receives. Robolectric plays Android: it opens the popup from the intent that the
 * SDK sent, types the answers given in -Danswers (comma separated) one after another, pressing Go after
 * each, and hands the popup's result back. Start the stand-in first (README), then for instance:
 *   mvn -B test -Dtest=Example -Danswers=coffee
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	public static class AppActivity extends Activity {

		private static final int RECALL_REQUEST = 1;

		private TalbeTra mTalbeTra;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Going by TalbeTraTest, the third argument is how many recalls the SDK keeps pooled,
			// so this asks for five.
			mTalbeTra = new TalbeTra(this, "example-app", 5);
		}

		void askForRecall() {
			System.out.println("pool count: " + mTalbeTra.count());
			mTalbeTra.showRecall(RECALL_REQUEST);
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			if (requestCode == RECALL_REQUEST)
				System.out.println("response: " + resultCode);
		}
	}

	@Test
	public void run() {
		// the SDK's background work runs as it is started
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
		app.askForRecall();

		// Robolectric only records the intent that showRecall started, so the test must build the
		// popup from it.
		Intent sent = shadowOf(app).getNextStartedActivity();
		TalbeTraPopup popup = Robolectric.buildActivity(TalbeTraPopup.class, sent).setup().get();
		// With no -Danswers, "".split(",") gives one empty string, so Go is still pressed once
		// with an empty field.
		for (String answer : System.getProperty("answers", "").split(",")) {
			// The popup finishes on a fitting answer or once retries run out, and any answers left
			// over are ignored.
			if (popup.isFinishing())
				break;
			System.out.println("title: " + PopupScreen.title(popup));
			System.out.println("typed: " + answer);
			PopupScreen.answer(popup, answer);
		}
		// receiveResult matches the request code to the sent intent and delivers this result to
		// onActivityResult.
		shadowOf(app).receiveResult(sent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
	}
}
