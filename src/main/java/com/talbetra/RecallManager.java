/*
 * Wraps one RecallDBM connection, opened during construction, to fetch, count and delete recall
 * rows, and keeps the last fetched Recall for later reads; the logger shares that connection, and
 * close releases it.
 */
package com.talbetra;

import android.content.Context;

class RecallManager {
	private RecallDBM mDbConnection;
	private Recall mRecall;
	private RecallLogger mLogger;
	private Context mParentContext;

	
	private void init() {
		mDbConnection = new RecallDBM(mParentContext);
		mDbConnection.open();
		mRecall = new Recall();
		mLogger = new RecallLogger(mDbConnection);
	}

	protected RecallManager(Context parentContext) {
		mParentContext = parentContext;
		init();
	}

	protected RecallManager(Context parentContext, String requestId) {
		mParentContext = parentContext;
		init();
	}

	protected Recall getNewRecall() {
		// Replaces the cached recall, so getRecall returns this row afterwards; before any fetch
		// it returns the empty Recall made in init.
		mRecall = mDbConnection.fetchRecall();
		return mRecall;
	}

	protected Recall getRecall() {
		return mRecall;
	}

	protected int deleteRecall(Recall r) {
		return mDbConnection.deleteDr(r.getDrRecallRowId());
	}
	
	protected int getAvailableCount() {
		return mDbConnection.getAvailableDrRowCount();
	}

	protected void close() {
		if (mDbConnection != null) {
			mDbConnection.close();
		}
	}
	
	protected RecallLogger getLogger() {
		return mLogger;
	}
}
