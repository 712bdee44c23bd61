package com.talbetra;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class TalbeTraTest {

	private Activity mApp;
	private RecallDBM mDb;

	@BeforeClass
	public static void startStandIn() throws Exception {
		StandIn.start();
	}

	@Before
	public void setUp() {
		// background work runs as it is started, so each call returns with its work done
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		mApp = Robolectric.buildActivity(Activity.class).setup().get();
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
		appStart.setAccessible(true);
		appStart.setBoolean(null, true);
		int printed = StandIn.printed().size();

		new TalbeTra(mApp, "test-app", 3);

		assertEquals(1, printedSince(printed, "start app"));
		assertEquals(0, mDb.getLogRowCount());
		assertEquals(3, mDb.getAvailableDrRowCount());
		assertEquals("Type the word: coffee", mDb.fetchRecall().getTitle());
	}

	@Test
	public void countTellsThePooledRecallsAndTopsThePoolUp() {
		TalbeTra sdk = new TalbeTra(mApp, "test-app", 2);
		assertEquals(2, sdk.count());
		mDb.deleteDr(mDb.fetchRecall().getRecallRowId());
		assertEquals(2, sdk.count());
	}

	// How many log entries of this action the stand-in printed since the given line
	private static int printedSince(int from, String action) throws Exception {
		List<String> lines = StandIn.printed();
		return (int) lines.subList(from, lines.size()).stream().filter(l -> l.contains("\"action\":\"" + action)).count();
	}
}
