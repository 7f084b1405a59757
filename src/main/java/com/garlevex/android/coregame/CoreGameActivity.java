/*
 * Hosts the game: on creation it takes the shared GameBase from CoreGameApp and starts it with
 * this activity, then forwards menu, dialog, activity-result and lifecycle callbacks to that game
 * object. mGame is set in onCreate, so every later callback relies on it. Key events are swallowed
 * while GameView.freezeInput is set.
 */
package com.garlevex.android.coregame;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

public class CoreGameActivity extends Activity {
	/**
	 * Game object owned by the application and fetched in onCreate; this activity does not create
	 * it.
	 */
	GameBase mGame;
	
	CoreGameApp GetGameApplication() {
		return ((CoreGameApp)getApplication());
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGame = GetGameApplication().GetGame();
		mGame.StartGame(this);
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	
        mGame.OnCreateOptionsMenu(menu);
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The game gets the first chance at the item, and only an item it declines reaches the
    	// default handling.
    	boolean result = mGame.OnOptionsItemSelected(item);
    	
        if (!result) {
        	result = super.onOptionsItemSelected(item);
        } else {
        	result = true;
        }
    	
    	return result;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mGame.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected Dialog onCreateDialog(int id){
		return mGame.OnCreateDialog(id);
	}
	
    @Override
	public void onDestroy() {
    	Log.d("minisquadron","on destroy");
		super.onDestroy();
		mGame.OnDestroy();
		// Ends the whole process after the game's own cleanup, so no static state such as
		// GameBase.TheGame carries over into a later launch.
		System.exit(0);
	}
    
    @Override
    protected void onPause() {
    	Log.d("minisquadron", "onPause");
    	// The game is paused before the platform pause and, in onResume, resumed after the
    	// platform resume, so it only runs while the activity is fully active.
    	mGame.OnPause();
    	super.onPause();
    }
    
    @Override
    protected void onResume() {
    	Log.d(GameBase.TAG,"onResume");
    	super.onResume();
    	mGame.OnResume();
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onStop() {
		Log.d("minisquadron", "onStop");
		mGame.OnStop();
		super.onStop();
	}
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A key event counts as consumed only while GameView.freezeInput is set. Otherwise it is
        // left to default handling.
        return GameView.freezeInput || super.onKeyUp(keyCode, event);
    } 
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return GameView.freezeInput || super.onKeyDown(keyCode, event);
    }
}
