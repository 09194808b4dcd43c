/*
 * Finishes the activity given to Init whenever a broadcast arrives, unless it is already
 * finishing; after Deinit clears the reference, a broadcast does nothing.
 */
package com.brinono.iab;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IABActivityReceiver extends BroadcastReceiver {

	private Activity mActivity;

	public void Init(Activity activity) {
		mActivity = activity;
	}

	public void Deinit() {
		if (mActivity != null) {
			mActivity = null;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(IABActivity.TAG, "IABActivityReceiver::onReceive()");
		if (mActivity != null && !mActivity.isFinishing()) {
			mActivity.finish();
		}
	}
}
