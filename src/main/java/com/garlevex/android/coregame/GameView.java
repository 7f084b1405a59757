package com.garlevex.android.coregame;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * The GL view the engine draws into. It hands touch, key, trackball and generic motion events to
 * its InputHandler, except while freezeInput is set.
 */
public class GameView extends GLSurfaceView {
	/** Holds input back until the engine's intro completes (GameBase.OnNativeIntroComplete). */
	public static boolean freezeInput = true;
	
	public GameRenderer mRenderer;
	InputHandler mInputHandler;
	
	GameView(Activity activity) {
		super(activity);
	}
	
	/**
	 * auto_choose_config keeps GLSurfaceView's own config chooser, otherwise an RGB565 config with a
	 * 16 bit depth buffer is asked for. preserve_context keeps the GL context while paused.
	 */
	public static GameView newInstance(Activity activity, GameBase game, boolean auto_choose_config, boolean preserve_context, int gl_version) {
		GameView view = new GameView(activity);
		view.setEGLContextClientVersion(gl_version);
		if (!auto_choose_config) {
			view.setEGLConfigChooser(5, 6, 5, 0, 16, 0);
		}
		view.setPreserveEGLContextOnPause(preserve_context);
		view.mRenderer = new GameRenderer(game);
		view.setRenderer(view.mRenderer);
		return view;
	}
	
	public void SetInputHandler(InputHandler handler) {
		mInputHandler = handler;
	}
	
	public void OnDestroy() {
		mRenderer.NativeExit();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return !freezeInput && mInputHandler.onTouchEvent(event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return !freezeInput && mInputHandler.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return !freezeInput && mInputHandler.onKeyUp(keyCode, event);
	}
	
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		return !freezeInput && mInputHandler.onTrackballEvent(event);
	}
	
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		return !freezeInput && mInputHandler.onGenericMotionEvent(event);
	}
}
