/*
 * Public entry point of the SDK. Constructing it stores the app id, a user id and the screen
 * resolution in static fields, then starts a background log sync and a background record fetch.
 * showRecall launches TalbeTraPopup for a result, and the host receives one of the RESPONSE_ codes
 * in onActivityResult; count starts another fetch and reports how many records are cached. Because
 * the identity fields are static, the most recently constructed instance decides what every
 * request sends.
 */
package com.talbetra;

import android.app.Activity;
import android.content.Intent;


/**
 * The main class exposed to developers implementing the SDK.
 */
public class TalbeTra {
	
	public static final String VERSION = "dr-android-sdk-0.2.4";
	
	// Results to expect in onActivityResult if using it!
	public static final int RESPONSE_CANCELED = -2;
	/**
	 * These values overlap Activity.RESULT_OK (-1) and RESULT_CANCELED (0), so results should be
	 * compared against these constants rather than the Activity ones.
	 */
	public static final int RESPONSE_MAX_RETRIES = -1;
	public static final int RESPONSE_NO_MESSAGES = 0;
	public static final int RESPONSE_OK = 1;
	
	
	// Can be called if the developer does not want to pass the minimum count parameter
	// (Default: = 10)
	public static final int MINIMUM_COUNT = 10;
	/**
	 * The popup ends with MAX_RETRIES only when wrong answers exceed this number: with 3, the
	 * first three wrong answers each load a new record and the fourth ends it, four attempts in
	 * all.
	 */
	public static final int MAX_RETRIES = 3;
	
	// Url to fetch/send data 
	protected static final String DOUBLE_RECALL_SERVER = "http://core.vendor-api.example/";
	
	// Whether the next log sync should record an app start
	private static boolean sIncAppCounter = true;
	// Minimum amount of messages to keep in the message/record pool
	private static int sMinimumCount;
	
	private Activity mParent;
	
	private RecallManager mRecallManager;
	
	// app user record is requested with.
	// Includes Users unique ID and the users resolution
	protected static String sUserId;
	protected static String sResolution;
	protected static String sAppId;
	
		
	public TalbeTra(Activity parent, String appId) {
		init(parent, appId, "", MINIMUM_COUNT);
	}
	
	public TalbeTra(Activity parent, String appId, int minimumCount) {
		init(parent, appId, "", minimumCount);
	}	
	
	public TalbeTra(Activity parent, String appId, String secret) {
		init(parent, appId, secret, MINIMUM_COUNT);	
	}
	
	public TalbeTra(Activity parent, String appId, String secret, int minimumCount) {
		init(parent, appId, secret, minimumCount);	
	}	
	
	/* 
	 * - - - - - - - - - -  - - - - - - - - - - - - - - - - - - - - - - - -
	 * - - - - - - - - - -    Functional methods   - - - - - - - - - - - -
	 * - - - - - - - - - -  - - - - - - - - - - - - - - - - - - - - - - - -
	 */
	
	/**
	 * Initializes a new instance of TalbeTra
	 * 
	 * @param parent
	 * 					A parent activity the popup can be called from
	 * @param appId
	 * 					Your apps API id
	 * @param secret 
	 * 					Currently unused
	 * @param minimumCount
	 * 					Defines the minimum required number of pending records for the application.
	 */
	private void init(Activity parent, String appId, String secret, int minimumCount) 
	{
		try {
			
			// Static, so a later instance with a different count changes it for every instance.
			sMinimumCount = minimumCount;
			
			mParent = parent;
			
			sAppId = appId;
			
			// Attempt to create a unique id for the user
			sUserId = HelperFunctions.getUserId(parent);
			
			// The default display's size in pixels, stored as for example "720x1280".
			int width = parent.getWindowManager().getDefaultDisplay().getWidth();
			int height = parent.getWindowManager().getDefaultDisplay().getHeight();
			sResolution = width + "x" + height;
			
			mRecallManager = new RecallManager(mParent);
			
			// start (and push) the log sync on background.
			LogSyncService logSync = new LogSyncService(mParent, sIncAppCounter);
			// sIncAppCounter is turned off after the first sync starts, so later instances in the
			// same process do not log another app start.
			logSync.execute();
			sIncAppCounter = false;
			
			// fetch records in the background
			RecallFetchService messageFetcher = new RecallFetchService(mParent);
			// The minimum count is passed as the task's argument.
			messageFetcher.execute(sMinimumCount);
			
		} catch(Exception e) {
			// Failures are only logged, so the constructor always returns even if some fields were
			// not set.
			Debugger.dbge(e.toString());
		}
	}
	
	/**
	 * 显示Init过的RecallPopup
	 * 
	 * Opens the Recall pop-up.
	 * 
	 * @param requestCode
	 * 				Identifier which is returned on actionResult callback.
	 */
	public void showRecall(int requestCode) {
		showRecall(requestCode, MAX_RETRIES);
	}
	
	/**
	 * Opens Recall pop-up with maximum number of retries..
	 * 
	 * @param requestCode
	 * 				Identifier which is returned on actionResult callback
	 */
	public void showRecall(int requestCode, int maxRetries) {
		try {
			
			//生成一个弹窗Intent，然后启动
			Intent i = new Intent(mParent, TalbeTraPopup.class);
			// Read back as "maxRetries" in TalbeTraPopup.parseArguments.
			i.putExtra("maxRetries", maxRetries);
			mParent.startActivityForResult(i, requestCode);
			
		} catch(Exception e) {
			Debugger.dbge(e.toString());
		}
	}
	
	/**
	 * Returns record count of the record pool
	 * 
	 * @return Amount of pending cached records.
	 */
	public int count() {
		
		try {
			// A fresh fetch starts on every call, but the count returned below is read
			// immediately, before that fetch may have added anything.
			RecallFetchService messageFetcher = new RecallFetchService(mParent);
			messageFetcher.execute(sMinimumCount);
		} catch(Exception e) {
			Debugger.dbge(e.toString());
		}
		
		return mRecallManager.getAvailableCount();		
	}
	
	public static int getMinimumCount() {
		return sMinimumCount;
	}
	
	@Override
	protected void finalize() throws Throwable 
	{
		// The record manager is closed here, when the instance is garbage collected.
		if(mRecallManager != null)
			mRecallManager.close();
		super.finalize();
	} 
}
