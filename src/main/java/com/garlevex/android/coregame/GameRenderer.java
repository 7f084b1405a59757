/*
 * Bridges the native game engine and the Java side: as the GL surface renderer it initialises,
 * resizes and steps the native engine on the render thread, and the remaining methods are called
 * back from native code for audio, save data, networking, keyboard, web pages, leaderboards and
 * exit. Most callbacks delegate to the static GameBase.TheGame or to mGame. Work that touches
 * views, activities or the music player in async mode is posted to the UI thread with
 * runOnUiThread, so it runs later and the native caller does not wait for it. GLSurfaceView calls
 * onSurfaceCreated before onSurfaceChanged and onDrawFrame, so NativeInit runs before the first
 * resize or update.
 */
package com.garlevex.android.coregame;

import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;

import java.net.InetAddress;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements GLSurfaceView.Renderer
{
	/**
	 * Game this renderer serves; the UI-facing callbacks use it, while the audio and save-data
	 * calls go through GameBase statics instead.
	 */
	GameBase mGame;

	GameRenderer(GameBase game) {
		mGame = game;
		Log.w("renderer","About to init");

  	  // Calls into the native library as soon as the renderer is built, so an unlinked library
  	  // fails here with UnsatisfiedLinkError rather than on the first frame.
  	  Log.w("Renderer", "Test Native:" + TestNative());
	}
	
	/** Native test function. */
	private static native String TestNative();
	
	public static native float GetFrameTime();
	private native void NativeInit(String resources_dir, int api_level);
	private native void NativeResize(int width, int height);
	private native void NativeUpdate();
	public native void NativeExit();
	public native void NativeSuspend();
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Build.VERSION.SDK holds the API level as a string, so it is parsed; a non-numeric value
		// would throw NumberFormatException.
		int sdk_version = Integer.parseInt(Build.VERSION.SDK);
		Log.w("Renderer", "Surface created. api level " + sdk_version);
		// The path is passed wrapped in literal double quotes: a PRODUCT_NAME of Game gives
		// "resources/Game/Game.gml" with the quote characters as part of the string.
		NativeInit("\"resources/" + mGame.PRODUCT_NAME + "/" + mGame.PRODUCT_NAME + ".gml\"", sdk_version);
		Log.w("renderer","Done NativeInit");
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Log.w("renderer", "Surface changed to size:" + width + " x " + height);
		NativeResize(width, height);
	}
	
	@Override
	public void onDrawFrame(GL10 gl) {
		// Reports the wait state every frame before stepping the engine; if that native entry
		// point is not linked, the error is logged and the frame still runs NativeUpdate.
		try {
			GameBase.SetAppWaiting(GameBase.WaitForActivity);
		}
		catch (UnsatisfiedLinkError e) {
			Log.d("onDrawFrame", "errrrrrrrrrrrrrrrrooor"+e);
		}
		NativeUpdate();
	}
	
	
	/** This stuff is used to communicate between the managed and native layers **/
	
	/** Loads an audio file */
	public int LoadAudioFile(String file_name) {
		return(GameBase.TheGame.mSoundPlayer.LoadAudioFile(file_name));
	}
	
	/**
	 * The native side passes a bare name and .mp3 is appended here, so shot becomes shot.mp3,
	 * while the one-argument overload passes the name unchanged.
	 */
	public void LoadAudioFile(final String file_name, final int sample_id) {
		GameBase.TheGame.mSoundPlayer.LoadAudioFile(file_name + ".mp3", sample_id);
	}
	
	public int PlayAudioSample(final int sample_id, final int looping, final float pitch_scale) {
		return(GameBase.TheGame.mSoundPlayer.PlayAudioSample(sample_id, looping));
	}
	
	public void StopAudioSample(final int sample_id, final int stream_id) {
		GameBase.TheGame.mSoundPlayer.StopAudioSample(sample_id, stream_id);
	}
	
	/**
	 * Static twins of the instance audio methods, callable from native code without a renderer
	 * object; they route to the same sound player.
	 */
	public static int StaticLoadAudioFile(String file_name) {
		return(GameBase.TheGame.mSoundPlayer.LoadAudioFile(file_name));
	}
	
	public static void StaticLoadAudioFile(String file_name, final int sample_id) {
		GameBase.TheGame.mSoundPlayer.LoadAudioFile(file_name + ".mp3", sample_id);
	}
	
	public static int StaticPlayAudioSample(final int sample_id, final int looping, final float pitch_scale) {
		return(GameBase.TheGame.mSoundPlayer.PlayAudioSample(sample_id, looping));
	}
	
	public static void StaticStopAudioSample(final int sample_id, final int stream_id) {
		GameBase.TheGame.mSoundPlayer.StopAudioSample(sample_id, stream_id);
	}
	
	
	public void SetStreamPitchScale(final int stream_id, final float pitch_scale) {
		GameBase.TheGame.mSoundPlayer.SetStreamPitchScale(stream_id, pitch_scale);
	}
	
	public void SetStreamVolume(final int stream_id, final float volume) {
		GameBase.TheGame.mSoundPlayer.SetStreamVolume(stream_id, volume);
	}
	
	/* Loads up music streams. */
	public void LoadMusic(final String file_name) {
		// When async music is enabled the load is posted to the UI thread and this returns before
		// it runs; otherwise it loads synchronously on the calling render thread.
		final boolean use_async_music = GameBase.TheGame.mSettings.mAsyncMusicPlaying;
		if(use_async_music) {
			GameBase.TheGame.mGameActivity.runOnUiThread(new Runnable() {
				@Override
			      public void run() {
					GameBase.TheGame.mSoundPlayer.LoadMusic(file_name);
			      }
			});
		}
		else {
			GameBase.TheGame.mSoundPlayer.LoadMusic(file_name);
		}
	}
	
	/* Plays music streams. */
	void PlayMusic(final int num_loops) {		
		final boolean use_async_music = GameBase.TheGame.mSettings.mAsyncMusicPlaying;
		if(use_async_music) {
			GameBase.TheGame.mGameActivity.runOnUiThread(new Runnable() {
				@Override
			      public void run() {
					GameBase.TheGame.mSoundPlayer.PlayMusic(num_loops);
			      }
			});
		}
		else {
			GameBase.TheGame.mSoundPlayer.PlayMusic(num_loops);
		}
	}
	
	/* Stops music streams. */
	void StopMusic() {
		// Unlike LoadMusic and PlayMusic, stopping is always posted to the UI thread whatever the
		// async setting.
		GameBase.TheGame.mGameActivity.runOnUiThread(new Runnable() {
		     public void run() {
		    	  GameBase.TheGame.mSoundPlayer.StopMusic();
		     }
		});
	}
	
	/* Set volume level. */
	public void SetMusicVolume(final float volume) {
		GameBase.TheGame.mSoundPlayer.SetMusicVolume(volume);
	}
	
	public void SetSFXVolume(final float volume) {
		GameBase.TheGame.mSoundPlayer.SetSFXVolume(volume);
	}
	
	/* Used by native layer to save and load game data */
	boolean OpenGameDataFileForWrite(String file_name) {
		return(GameBase.OpenGameDataFileForWrite(file_name));
	}
	
	boolean OpenGameDataFileForRead(String file_name) {
		return(GameBase.OpenGameDataFileForRead(file_name));
	}
	
	int GameDataFileRead(byte[] buffer, int num_bytes) {
		return(GameBase.GameDataFileRead(buffer, num_bytes));
	}
	
	void GameDataFileWrite(byte[] buffer, int num_bytes) {
		GameBase.GameDataFileWrite(buffer, num_bytes);
	}
	
	void CloseReadGameDataFile() {
		GameBase.CloseReadGameDataFile();
	}
	
	void CloseWriteGameDataFile() {
		GameBase.CloseWriteGameDataFile();
	}
	
	void BeginNetworkDiscovery() {
		GameBase.TheGame.BeginNetworkDiscovery();
	}
	
	void EndNetworkDiscovery() {
		GameBase.TheGame.EndNetworkDiscovery();
	}
	
	void BeginNetworkDiscoveryBroadcast() {
		GameBase.TheGame.BeginNetworkDiscoveryBroadcast();
	}
	
	void EndNetworkDiscoveryBroadcast() {
		GameBase.TheGame.EndNetworkDiscoveryBroadcast();
	}
	
	public void ShowKeyboard() {
		GameBase.ShowKeyboard();
	}
	
	public void HideKeyboard() {
		GameBase.HideKeyboard();
	}
	
	void ShowWebPage(String url_name) {
		Uri uri = Uri.parse(url_name);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		mGame.mGameActivity.startActivity(intent);		
	}
	
	
	void ShowStoreWebPage(String url_name) {
		// With mStoreButtonOverride set the game handles the press itself; otherwise the store
		// address is mStoreURLPrefix followed by url_name, so prefix P and name N open the URI PN
		// in a viewing activity.
		if(mGame.mSettings.mStoreButtonOverride) {
			mGame.OnStoreButtonPressed();
		}
		else {
			Log.d(GameBase.TAG, "showing store webpage: " + (mGame.mSettings.mStoreURLPrefix + url_name));
			Uri uri = Uri.parse(mGame.mSettings.mStoreURLPrefix + url_name);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			mGame.mGameActivity.startActivity(intent);	
		}
	}
	
	void ShowInfoPage() {
		mGame.OnInfoButtonPressed();
	}
	
	void ShowMenuInstructions() {
		mGame.menuInstructions();
	}
	
	void ShowGameplayInstructions() {
		mGame.gameplayInstructions();
		
	}
	
	void HideInstructions() {
		mGame.hideInstructions();
	}
	
	void PublishOnFacebook(String story) {
	}
	
	void OpenFeintLaunchDashboard() {
		// The leaderboard and achievement calls are posted to the UI thread, and mGamePortal is
		// checked for null only when the task runs there; with no portal the request is dropped
		// silently.
		mGame.mGameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(mGame.mGamePortal != null) {
					mGame.mGamePortal.LaunchDashboard();
				}
			}
			
		});
	}
	
	void OpenFeintLaunchDashboardWithLeaderboard(final String leaderboard_id) {
		mGame.mGameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(mGame.mGamePortal != null) {
					mGame.mGamePortal.LaunchDashboardWithLeaderboard(leaderboard_id);
				}
			}
			
		});
	}
	
	void OpenFeintSubmitScore(final String leaderboard_id, final int score) {
		mGame.mGameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(mGame.mGamePortal != null) {
					// The plain score submission reuses the text variant with a null score text.
					mGame.mGamePortal.SubmitScoreWithString(leaderboard_id, score, null);
				}
			}
			
		});
	}
	
	void OpenFeintSubmitScoreWithString(final String leaderboard_id, final int score, final String scoreText) {
		mGame.mGameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(mGame.mGamePortal != null) {
					mGame.mGamePortal.SubmitScoreWithString(leaderboard_id, score, scoreText);
				}
			}
			
		});
	}
	
	void OpenFeintUnlockAchievement(final String achievementId) {
		mGame.mGameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(mGame.mGamePortal != null) {
					mGame.mGamePortal.UnlockAchievement(achievementId);
				}
			}
			
		});
	}
	
	int ReceiveNetworkData(byte[] buffer, int num_bytes) {
		return(mGame.ReceiveNetworkData(buffer, num_bytes));
	}
	
	void SendNetworkData(byte[] buffer, int num_bytes) {
		mGame.SendNetworkData(buffer, num_bytes);
	}
	
	void OpenNetworkConnection(String device_name) {
		mGame.OpenNetworkConnection(device_name);
	}
	
	void CloseNetworkConnection() {
		mGame.CloseNetworkConnection();
	}
	
	void InitOpenGL() {
		// Only posts the license check to the UI thread; no OpenGL work is done here.
		mGame.mGameActivity.runOnUiThread(new Runnable(){ 
		    @Override 
		    public void run() { 
		    	GameBase.DoLicenseCheck();
		    } 
		});
	}


	void ExitApp() {
		// Closing the game activity is posted to the UI thread instead of being done on the
		// calling render thread.
		mGame.mGameActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Log.d("gamerender", "exit app");
				mGame.mGameActivity.finish();
			}
		});
	}
	
	void EnableScreenLock() {
		mGame.EnableScreenLock();
	}
	void DisableScreenLock() {
		mGame.DisableScreenLock();
	}
	
	void RefreshNetworkInformation() {
		// InetAddress.toString gives the host name, a slash and the address; with no host name
		// only the slash precedes the address, so /a.b.c.d becomes a.b.c.d. With no local address
		// nothing is updated.
		InetAddress local_address = MiniSquadronWifiDiscovery.GetLocalIpAddress();
		if(local_address != null) {
			GameBase.SetPreferredNetworkIP(local_address.toString().substring(1));
		}
	}
	
	void VerifyWifi() {
		InetAddress local_address = MiniSquadronWifiDiscovery.GetLocalIpAddress();
		// A missing local address is taken as no Wi-Fi connection, and the check-Wi-Fi dialog is
		// shown by way of the UI thread.
		if(local_address == null) {
			mGame.ShowDialogOnUIThread(GameBase.DIALOG_CHECK_WIFI);
		} 
	}
	
	void SyncExternalDevices() {
		mGame.SyncExternalDevices();
	}
	
	void OnIntroComplete() {
		// The intro-complete notice comes from native code and is handed to the game on the UI
		// thread.
		GameBase.TheGame.mGameActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mGame.OnNativeIntroComplete();
				
			}
		});
	}
	
	
	 /** This function returns an Android AssetManager object which can be used to read
	   *  asset from the native library. **/
	  public static AssetManager NativeGetAssetManager() {
		  
		  // Native code reads packaged assets through the game activity's AssetManager, so
		  // GameBase.TheGame and its activity must exist when this is called.
		  return(GameBase.TheGame.mGameActivity.getAssets());
	  }


}
