/*
 * Static helpers send error, info and verbose text to android.util.Log, and printStack turns an
 * exception's whole trace into one error-level entry.
 */
package com.talbetra;

import android.util.Log;

/**
 * Logs the SDK's messages under one tag.
 */
class Debugger {

	private static final String TAG = "TalbeTra";

	protected static void dbge(String msg) {
		Log.e(TAG, msg);
	}

	protected static void dbgi(String msg) {
		Log.i(TAG, msg);
	}

	protected static void dbgv(String msg) {
		Log.v(TAG, msg);
	}

	protected static void printStack(Exception e) {
		Log.e(TAG, Log.getStackTraceString(e));
	}
}
