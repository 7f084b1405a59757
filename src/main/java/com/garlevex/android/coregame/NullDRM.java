package com.garlevex.android.coregame;

import android.app.Activity;
import android.os.Handler;

/**
 * The default DRM system. There is no licence server behind it, so every check is refused:
 * the game never counts as licensed. Retries and purchases are still offered. Like a real check,
 * the answer comes later, posted to the UI thread.
 */
public class NullDRM implements DRMSystem {
	DRMSystemCallback mCallback;
	Handler mHandler;
	
	public void Init(Activity activity, DRMSystemCallback callback) {
		mCallback = callback;
		mHandler = new Handler(activity.getMainLooper());
	}
	
	public void DoCheck() {
		mHandler.post(new Runnable() {
			public void run() {
				mCallback.OnDRMCheckFailure("This copy of the game is not licensed.");
			}
		});
	}
	
	public boolean AllowRetries() {
		return true;
	}
	
	public boolean AllowPurchases() {
		return true;
	}
	
	public String GetExitButtonText() {
		return "Exit";
	}
}
