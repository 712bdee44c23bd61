/*
 * Helpers find the popup's title, separator, ad image, answer field and Go button by where they
 * sit in the view tree, so tests can read and use them as a user would. Any change to the order in
 * which the popup adds its views breaks them.
 */
package com.talbetra;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of TalbeTraPopup, found where CustomLayoutManager puts them, as a user reads and uses them.
 */
final class PopupScreen {

	private static ViewGroup column(TalbeTraPopup popup) {
		ViewGroup content = popup.findViewById(android.R.id.content);
		// The content frame's first child is the popup's root, and that root's second child is the
		// column holding the title, separator, image and the answer row.
		return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
	}

	static String title(TalbeTraPopup popup) {
		return ((TextView) column(popup).getChildAt(0)).getText().toString();
	}

	static View separator(TalbeTraPopup popup) {
		return column(popup).getChildAt(1);
	}

	static ImageView adImage(TalbeTraPopup popup) {
		return (ImageView) column(popup).getChildAt(2);
	}

	static EditText answerField(TalbeTraPopup popup) {
		// Child 3 of the column is a row with the answer field first and the Go button second.
		return (EditText) ((ViewGroup) column(popup).getChildAt(3)).getChildAt(0);
	}

	static Button goButton(TalbeTraPopup popup) {
		return (Button) ((ViewGroup) column(popup).getChildAt(3)).getChildAt(1);
	}

	// Types the answer and presses Go
	static void answer(TalbeTraPopup popup, String answer) {
		answerField(popup).setText(answer);
		// performClick runs the Go listener at once, so the popup has reacted by the time this
		// returns.
		goButton(popup).performClick();
	}
}
