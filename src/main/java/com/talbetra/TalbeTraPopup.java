/*
 * Activity that shows one cached record at a time and asks the user to type its highlighted words;
 * TalbeTra.showRecall starts it and it finishes with one of TalbeTra's RESPONSE_ codes. onCreate
 * reads the retry limit, builds the layout through CustomLayoutManager and loads the first record;
 * each wrong answer loads another until the limit is exceeded. Every record shown is logged and
 * then deleted from the store, and each response goes through sendResponse, which also starts a
 * log upload. The static isShowing flag makes a second popup finish at once while one is open.
 */
package com.talbetra;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * Popup activity asking the user to type in the highlighted words.
 */
public class TalbeTraPopup extends Activity {
	
	// Guards against more than one popup being shown at a time
	private static boolean isShowing = false;
	
	// Whether this popup set isShowing and is still to clear it
	private boolean mHoldsShowing = false;

	// Custom layout shown onCreate
	private CustomLayoutManager mPopupView;
	
	// DB connectivity
	private RecallManager mRecallManager;
	
	// Variables used as the match target on the current popup event
	
	private Recall mRecall;
	
	// Max tries allowed for this popup
	private int mRetries = TalbeTra.MAX_RETRIES;
	
	// How many times the pupup has been shown
	private int mShown = 0;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{	
		
		//保证只有一个activity，isShowing
		if(isShowing) {
			// A duplicate still calls super.onCreate, which Activity requires, and leaves
			// mHoldsShowing false so its onDestroy does not clear the open popup's flag.
			super.onCreate(savedInstanceState);
			finish();
			return;
		}
		
		// Set before parseArguments, because sendResponse, which it may call, clears both.
		isShowing = mHoldsShowing = true;	
		
		// Without extras this sends NO_MESSAGES and finishes, which the isFinishing check below
		// then detects.
		parseArguments();	
		
		// without arguments the response has been sent already
		if(isFinishing()) {
			super.onCreate(savedInstanceState);
			return;
		}
		
		// manager for the layout
		mPopupView = new CustomLayoutManager(this);
		
		// Both the layout manager and the record store must exist before setNewRecall, which fills
		// the layout from the store.
		mRecallManager = new RecallManager(this);
		
		// lock to portrait once a record is shown
		if(setNewRecall())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				
		// Set the theme
		setTheme(android.R.style.Theme_Black_NoTitleBar);
		// setTheme runs before super.onCreate so the theme applies when the window is set up.
		super.onCreate(savedInstanceState);
		
		// manager's view resides in this activity's contentview, so add button / Listener
		setContentView(mPopupView.getView());
		setEventListeners();
	}
	
	@Override
	protected void onStart() 
	{
		// Always show the soft keyboard for the answer field
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE); 
		super.onStart();
	}	
	
	/**
	 * Attempts to get a new Recall record to be presented in the popup.
	 * If the retries for this popup have been used, this sends the NO_MESSAGE or
	 * MAX_RETRIES callbacks in according situations.
	 */
	//设置从db取出来的东西
	private boolean setNewRecall()
	{
		try 
		{
			// fetches 1 new recall
			if((mRecall = mRecallManager.getNewRecall()) != null)
			{
				// The record is deleted right after being logged, so it is never shown again even
				// if left unanswered; mRecall keeps it for checking the answer.
				mPopupView.setRecall(mRecall, mRecallManager);
				mRecallManager.getLogger().appendShowDrLogEntry(mRecall);
				mRecallManager.deleteRecall(mRecall);
				return true;
			}
			else	
			{
				// Null response means that no records were available
				if(mShown > 0)
					sendResponse(TalbeTra.RESPONSE_MAX_RETRIES);
				else 
				{
					// mShown above zero means a wrong answer already happened, so running out then
					// counts as MAX_RETRIES; running out before any record was shown logs a
					// not-enough entry and reports NO_MESSAGES.
					mRecallManager.getLogger().appendNotEnoughLogEntry();
					sendResponse(TalbeTra.RESPONSE_NO_MESSAGES);
				}
				return false;
			}
		}
		catch(Exception e)
		{ 
			Debugger.dbge(e.toString());
			// Finishing without setResult leaves the default result of 0, the same value as
			// RESPONSE_NO_MESSAGES; onDestroy clears isShowing.
			finish();
		}
		return false;

	}
	
	/**
	 * Parse arguments - max tries
	 */
	//设置最大尝试次数
	private void parseArguments() 
	{
		Bundle extras = getIntent().getExtras();
		// Bundle.getInt returns 0 when the key is absent, and then the first wrong answer ends the
		// popup.
		if(extras != null)
			mRetries = extras.getInt("maxRetries");
		else 
			sendResponse(TalbeTra.RESPONSE_NO_MESSAGES);
	}	
	
	/** 
	 * Sets view's event listeners.
	 */
	private void setEventListeners() 
	{
		try 
		{
			mPopupView.getSubmitButton().setOnClickListener(new View.OnClickListener() 
			{	
				@Override
				public void onClick(View view) 
				{
					handleSubmitClick();
				}
			});
		} catch(Exception e) {
			finish();
		}
	}
	
	//对于back键的处理
	//这个返回true表示不去调用默认handle
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// A repeat count of 0 means a held back key acts only once.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
		{
			//取消作答，记录到log
			mRecallManager.getLogger().appendCanceledDrLogEntry(mRecall);
			//用RESPONSE-CANCELED来表示，并back
			sendResponse(TalbeTra.RESPONSE_CANCELED);
			// Returning true keeps the default back handling from finishing the activity a second
			// time.
			return true;
		}
		//pass down to default handle
		return super.onKeyDown(keyCode, event);
	}
	
	/** 
	 * Handle submit button click events
	 */
	
	private void handleSubmitClick()
	{
		// Do not continue if the current message is null, or is being fetched
		if(mRecall == null)
			return;
		
		// verify the given answer
		boolean answer_valid = checkAnswer(mPopupView.getAnswer());
		
		//检查答案，更新一些相关的值
		if(answer_valid)
		{
			sendResponse(TalbeTra.RESPONSE_OK);
		}
		// Give another try, if we haven't exceeded the max tries count
		else if(++mShown > mRetries)
		{
			// mShown counts wrong answers; with mRetries 3, the fourth wrong answer makes it 4 and
			// ends the popup here.
			sendResponse(TalbeTra.RESPONSE_MAX_RETRIES);
		}
		else
			// More retries can be done
		{
			// When no record is left, setNewRecall has already sent MAX_RETRIES and finished.
			setNewRecall();
		}
	}
	
	/**
	 * Closes popup view and sends the parent the result code (if set),
	 */
	private void sendResponse(int response)
	{
		// sync the log in the background
		new LogSyncService(this).execute();
		setResult(response);
		// Clearing mHoldsShowing here makes onDestroy leave isShowing alone, as a newer popup may
		// already hold it.
		isShowing = mHoldsShowing = false;
		finish();
	}
	
	@Override
	protected void onDestroy()
	{	
		super.onDestroy();
		
		// Null when onCreate finished early, either as a duplicate or for missing arguments.
		if(mRecallManager != null)
			mRecallManager.close();
		
		// taken down without a response, let the next popup show
		if(mHoldsShowing)
			isShowing = false;
	}

	
	private boolean checkAnswer(String answer) 
	{
		// mRecall.getAnswer() supplies the "<length>-<letters>" target that wordFits expects.
		boolean result = HelperFunctions.wordFits(mRecall.getAnswer(), answer);

		
		// Every attempt is logged with the typed text and its result before the caller acts on it.
		mRecallManager.getLogger().appendVerifyLogEntry(mRecall, answer, result);
		
		//验证答案的方法！
		return result;
	}

}
