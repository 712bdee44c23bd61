/*
 * Builds the popup's whole view tree in code, once, in the constructor, and keeps references to
 * the title, ad image, answer field, submit button and separator so later calls can fill and wire
 * them. The popup activity places getView() as its content, takes the submit button to attach its
 * own listener, calls setRecall for each record it shows, and reads the typed text back with
 * getAnswer. Sizes are given in dp and converted with the display density read in the constructor.
 * The ad image's touch and click listeners share mTouchPoint to decide whether a tap opens the ad.
 */
package com.talbetra;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Class used to generate and handle layouts / UI.
 */
class CustomLayoutManager {

	// A click on the ad image opens the ad only when the touch lands within this many dp
	// of the image's left edge.
	private static final int ICON_BORDER_DP = 80;
	/**
	 * Page that a tap on the separator image opens in a browser; it is the same for every record
	 * shown.
	 */
	private static final String DR_LINK = "http://www.vendor-site.example";
	
	private TalbeTraPopup mParent;
	private TextView mTitleText;
	private ImageView mRecallImage;
	private EditText mAnswerText;
	private Button mSubmitButton;
    /**
     * Pixels per dp, read once in the constructor; dpToPx and pxToDp both depend on it.
     */
    private float mScale;
	/**
	 * Press position in dp, recorded on ACTION_DOWN by the ad image's touch listener and read and
	 * then cleared by its click listener; null means no press has been recorded since the last
	 * click.
	 */
	private PointF mTouchPoint;
	private View mView;
	private ImageView mSeparatorImage;

	protected CustomLayoutManager(TalbeTraPopup parent)  {
		mParent = parent;
		//dp is Density-independent Pixel
		mScale = mParent.getResources().getDisplayMetrics().density;
		// Built only after mScale is set, because every size in the layout passes through dpToPx.
		mView = generateView();
	}
	
	protected View getView() {
		return mView;
	}
	
	/**
	 * Generates and arrange all the required elements for the TalbeTraPopup (popup window).
	 * @return
	 * 			View (UI) for the popup
	 */
	
	private View generateView()
	{
		//主界面global container
		FrameLayout mainContainer = new FrameLayout(mParent);
		// A FrameLayout stacks its children, so the background added first sits behind the
		// vertical column added after it.
		mainContainer.setLayoutParams(new FrameLayout.LayoutParams(
		LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		//全屏的背景
		ImageView bgImage = new ImageView(mParent);
		bgImage.setImageDrawable(HelperFunctions.getDrawable(mParent, "background.png"));
		bgImage.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, 
				LayoutParams.MATCH_PARENT));
		// FIT_XY stretches the background to fill the screen without keeping its aspect ratio; if
		// getDrawable returned null the background is simply empty.
		bgImage.setScaleType(ImageView.ScaleType.FIT_XY);

		mainContainer.addView(bgImage);

		//设置vertical
		LinearLayout vertical= new LinearLayout(mParent);
		vertical.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// At density 2.0, dpToPx(15) gives (int)(30 + 0.5) = 30 px of padding on each side.
		vertical.setPadding(dpToPx(15), dpToPx(15), dpToPx(15), dpToPx(15));
		vertical.setOrientation(LinearLayout.VERTICAL);
		mainContainer.addView(vertical);
		
		//设置顶部title
		mTitleText = new TextView(mParent);
		mTitleText.setTextColor(Color.rgb(234, 234, 234));
		mTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		mTitleText.setGravity(Gravity.CENTER_HORIZONTAL);
		mTitleText.setPadding(0, 0, 0, dpToPx(10));
		mTitleText.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, 
				LayoutParams.WRAP_CONTENT));
		mTitleText.setText("Type-in higlighted words");
		vertical.addView(mTitleText);
		
		//the separator line
		mSeparatorImage = new ImageView(mParent);
		mSeparatorImage.setImageDrawable(HelperFunctions.getDrawable(mParent, "separator.png"));
		mSeparatorImage.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, 
				LayoutParams.WRAP_CONTENT));
		vertical.addView(mSeparatorImage);
		
		mRecallImage = new ImageView(mParent);
		// Full width and 130 dp tall; the bitmap itself is set per record in setRecall.
		mRecallImage.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, 
				dpToPx(130)));
		vertical.addView(mRecallImage);
		
		//设置水平线性布局 horizontal linerlayout:[Edittext][Submitbutton]
		//EditText and button in one row!
		LinearLayout horizontal= new LinearLayout(mParent);
		horizontal.setOrientation(LinearLayout.HORIZONTAL);
		horizontal.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		horizontal.setGravity(Gravity.CENTER_VERTICAL);
		vertical.addView(horizontal);
		
		//答案输入框，填入horizontal中
		mAnswerText = new EditText(mParent);
		mAnswerText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		mAnswerText.requestFocus();
		// Weight 1 gives the answer field all the row width left over after the button and its 20
		// dp margin.
		mAnswerText.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f));
		horizontal.addView(mAnswerText);
		
		mSubmitButton = new Button(mParent);
		mSubmitButton.setText("Go");
		// The button width reuses ICON_BORDER_DP, so it is 80 dp wide, the same number as the ad
		// tap border.
		mSubmitButton.setWidth(dpToPx(ICON_BORDER_DP));
		
		LinearLayout.LayoutParams goButtonParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		goButtonParams.setMargins(dpToPx(20), 0, 0, 0);
		
		//button添加到同一个现行布局中
		horizontal.addView(mSubmitButton, goButtonParams);
		
		//完事，返回到总container, mainContainer
		return mainContainer;
	}
	
	/**
	 *  Converter functions for a dp unit.
	 **/
	private int dpToPx(int dp)
	{
		// Adding 0.5 before the cast rounds to the nearest pixel: at density 1.5, dpToPx(15) =
		// (int)(22.5 + 0.5) = 23.
		return (int)(mScale * dp + 0.5f);
	}
	
	private int pxToDp(float px)
	{
		// Converts back to dp, truncating toward zero: at density 2.0 a touch at x = 161 px gives
		// (int)(160.5 / 2) = 80 dp.
		return (int)((px - 0.5f) / mScale);
	}

	protected Button getSubmitButton() {
		return mSubmitButton;
	}

	//获取答案，给verify
	protected String getAnswer()
	{
		// Returns the raw text, with spaces and case kept; wordFits strips spaces and lowercases
		// it.
		return mAnswerText.getText().toString();
	}
	
	
	//shows the title, the ad image and an empty answer field for the given record.
	protected void setRecall(final Recall recall, final RecallManager rm)
	{
		// Called once for every record shown; the listeners below are set again each time, so they
		// capture this record and its URL.
		mTitleText.setText(recall.getTitle());
		mRecallImage.setImageBitmap(recall.getAdImage());
		
		//answertext初始为空
		mAnswerText.setText("");
		
		//处理url，如果illegal，则不启动.
		final String ad_url = recall.getAdUrl();
		
		// Returning false from onTouch lets the event go on to normal click handling, so the click
		// listener still fires after the position is stored.
		mRecallImage.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				//touchPoint？关键时刻还是用dp，因为如果用px，不同手机就不一样了。
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					// Stored in dp so the ICON_BORDER_DP comparison covers the same physical width
					// at every screen density.
					mTouchPoint = new PointF(pxToDp(event.getX()), pxToDp(event.getY()));
				}
				return false;
			}
		});
		
		mRecallImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(mTouchPoint == null || mTouchPoint.x < ICON_BORDER_DP)
				{
					// Show AD if it is valid url
					if(ad_url.startsWith("http://"))
					{
						// Hide the keyboard while presenting the ad
						mParent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
						
						// Add click to log
						rm.getLogger().appendAdClickLogEntry(recall);
						
						// Start a browser activity
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad_url));
						// The click is logged through the RecallManager passed into setRecall
						// before the browser is started.
						mParent.startActivity(browserIntent);
					}
				}
				// Cleared after every click, so a later click without a fresh ACTION_DOWN falls
				// into the null case and opens the ad.
				mTouchPoint = null;		
			}
		});
		
		//设置Image的onclick，跳转到官网
		mSeparatorImage.setOnClickListener(new View.OnClickListener() {
			// Unlike the ad image, the separator has no position check and writes no log entry.
			@Override
			public void onClick(View v) {
				// Hide the keyboard while presenting the site
				mParent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				// Start a browser activity
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(DR_LINK));
				mParent.startActivity(browserIntent);
			}
		});
	}
}
