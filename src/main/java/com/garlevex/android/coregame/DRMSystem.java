package com.garlevex.android.coregame;

import android.app.Activity;

/**
 * A licence check. Its outcome comes back through the DRMSystemCallback handed to Init.
 */
public interface DRMSystem {
	
	public interface DRMSystemCallback {
		public void OnDRMStartBusy(String text);
		public void OnDRMStopBusy();
		public void OnDRMCheckSuccess();
		public void OnDRMCheckFailure(String text);
		public void OnDRMCheckError(String text);
	}
	
	public void Init(Activity activity, DRMSystemCallback callback);
	public void DoCheck();
	public boolean AllowRetries();
	public boolean AllowPurchases();
	public String GetExitButtonText();
}
