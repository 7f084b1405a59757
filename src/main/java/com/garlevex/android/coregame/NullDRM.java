package com.garlevex.android.coregame;

import android.app.Activity;

/**
 * The default DRM system. There is no licence server behind it, so every check is refused:
 * the game never counts as licensed. Retries and purchases are still offered.
 */
public class NullDRM implements DRMSystem {
	DRMSystemCallback mCallback;
	
	public void Init(Activity activity, DRMSystemCallback callback) {
		mCallback = callback;
	}
	
	public void DoCheck() {
		mCallback.OnDRMCheckFailure("This copy of the game is not licensed.");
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
