package com.garlevex.android.coregame;

import android.app.Application;

/**
 * Holds the one game object, so every CoreGameActivity instance shares it.
 */
public class CoreGameApp extends Application {
	GameBase mGame;
	
	public GameBase GetGame() {
		return mGame;
	}
	
	public void SetGame(GameBase game) {
		mGame = game;
		mGame.OnApplicationInit(this);
	}
}
