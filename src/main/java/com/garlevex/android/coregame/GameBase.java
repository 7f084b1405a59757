/*
 * Runs the Android side of a game whose logic lives in a native library, and keeps one instance
 * reachable through the static TheGame so the static methods called from native code can find it.
 * The constructor creates default settings, lets the subclass change them in OnInit, then loads
 * the native libraries. StartGame stores the activity and starts a background task that registers
 * packaged assets with native code and sets up sound, Wi-Fi and wake locks; when it finishes, the
 * intro is advanced until OnReadyForMainActivity builds the GL view. Save-game I/O, license
 * dialogs, Bluetooth or Wi-Fi discovery, and pause/resume lock handling are reached through the
 * same shared instance and its static streams.
 */
package com.garlevex.android.coregame;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Serves as the callback target for both the DRM system and Bluetooth discovery, so those objects
 * report back into this instance; subclasses must supply OnInit.
 */
public abstract class GameBase implements DRMSystem.DRMSystemCallback, BluetoothDiscovery.BluetoothDiscoveryCallback {
        
	/**
	 * Created only in OnReadyForMainActivity, so it is null during the start-up task and the
	 * intro; OnPause, OnResume and OnDestroy each check for that.
	 */
	public GameView mGLView;	
    
    /**
     * Also used to name the Bluetooth discovery service ("discover" + TAG); OnDestroy sets it to
     * null.
     */
    public static String TAG = "MiniSquadron";
    public String PRODUCT_NAME = "MiniSquadron";
    /**
     * Private preferences file holding the "done_game_portal_autoinit_notice" and
     * "auto_init_game_portal" flags read below.
     */
    public static String PREFS_FILENAME = "AppPrefs";
    
    public DeviceInfo mDeviceInfo;
    public GameSettings mSettings;
    public GamePortalBase mGamePortal;
	public SoundPlayerBase mSoundPlayer; 
    public Activity mGameActivity;
    public Application mApplication;
    public InputHandler mInputHandler;
    
    /**
     * Created lazily and at most once by InitZeemote.
     */
    ZeeMoteInput mZeemote;
    boolean mWantsGamePortalAutoLogin = false;
	

	/**
	 * Runs inside the GameBase constructor, before the native library name is read, so a subclass
	 * can change mSettings here; subclass fields with initializers are not yet assigned when it
	 * runs.
	 */
	protected abstract void OnInit();
	
	/**
	 * Defaults set in the constructor below; every field is public so OnInit can overwrite any of
	 * them before start-up reads them.
	 */
	public class GameSettings
    {
		
		public boolean mAutoInit;
		public boolean mEnableMotionControls;
		public boolean mEnableExternalControllers;
		
        public boolean mAutoChooseGLContext;
        /**
         * Passed straight to GameView.newInstance when the GL view is built.
         */
        public int mGLVersion;
        
        // files ending with this extension are stored uncompressed (eg tex.ogg.mp3)
        public String mUncompressedFileExtension; 
        public String mNativeRootDirectory; // native code expects resources directory

        public boolean UseOpenFeint;
        /**
         * initTask replaces this with the stored "auto_init_game_portal" preference, keeping the
         * current value when the key is absent.
         */
        public boolean mAutoInitGamePortal; // modify shared prefs auto_init_game_portal to true if you want to start signed in immediately
        /**
         * Chooses where an automatic sign-in happens: true signs in from OnApplicationInit, false
         * defers it to the end of the intro in IncrementIntro or UpdateIntro.
         */
        public boolean mInitGamePortalOnAppStartup;
        public boolean UseBlueToothDiscovery;
        public boolean mKeepAwakeAlways;
        public String mNativeLibraryName;
        public String mStoreURLPrefix;
        public boolean mStoreButtonOverride;
        public String mStoreButtonTextOverride;
        
        public boolean mAsyncMusicPlaying;
        
        /**
         * When true, IncrementIntro skips the intro steps and goes straight to
         * OnReadyForMainActivity.
         */
        public boolean mNoIntroPhase;
        
        public GameSettings()
        {
        	 mAutoInit = true;        	
        	 mEnableMotionControls = false;
        	 mEnableExternalControllers = false;
        	
        	mAutoChooseGLContext = true;
        	mGLVersion = 1;
        	mUncompressedFileExtension = ".mp3";
        	mNativeRootDirectory = "resources/";
        	UseOpenFeint = false;
        	mAutoInitGamePortal = false;
        	mInitGamePortalOnAppStartup = false;
        	UseBlueToothDiscovery = false;
        	mKeepAwakeAlways = false;
        	mNativeLibraryName = "minisquadron";
        	mStoreURLPrefix = "http://market.android.com/details?id=";
        	mStoreButtonOverride = false;
        	mStoreButtonTextOverride = "";
        	
        	mAsyncMusicPlaying = true;
        	
        	mNoIntroPhase = true;
 	
        }
    }



	/**
	 * A missing library is only logged, so start-up continues; any later call into one of its
	 * native methods then throws UnsatisfiedLinkError, which initTask catches for two of its
	 * calls.
	 */
	public void LoadNativeLibrary(String library_name)
	{
		 try
	        {
			 	System.loadLibrary(library_name);			 	
	        }
	        catch (java.lang.UnsatisfiedLinkError ule)
	        {   
	             Log.w(TAG, "unable to load native library " + library_name); 
	        }
		
		
	}

	/**
	 * Filled in by initTask on its background thread; onPostExecute reads appinfo.sourceDir as the
	 * package path for the native file system.
	 */
	ApplicationInfo appinfo;
	AssetManager assetManager;
	PackageManager pkmgr;
	
	
	/**
	 * mIsLandscapeByDefault is set by UpdateDeviceInfo during the start-up task.
	 */
	public class DeviceInfo
    {
		public boolean mIsLandscapeByDefault;
    }
    
    
    /**
     * TheGame is assigned first so static entry points work from here on, and OnInit runs before
     * LoadNativeLibrary so a subclass can change which library is loaded.
     */
    public GameBase()
    {
    	Log.d(TAG,"1");
    	TheGame = this;
        
        Log.d(TAG, "running on " + Build.MODEL);
        
        mDeviceInfo = new DeviceInfo();
        mSettings = new GameSettings();
        OnInit(); // change default settings
     
        LoadNativeLibrary(mSettings.mNativeLibraryName);
        // Loaded second; its absence is tolerated, and initTask catches the UnsatisfiedLinkError
        // from EnableExternalControllers for that case.
        LoadNativeLibrary("api10");
        
    }
    
    /**
     * Initializes the game portal only when UseOpenFeint is set and a portal object exists. The
     * mAutoInitGamePortal value read here is the default or the one OnInit set; the stored
     * preference is copied into it only later by initTask.
     */
    public void OnApplicationInit(Application app)
    {
        mApplication = app;
        if (mSettings.UseOpenFeint)
        {
            if (mGamePortal != null)
            {
                InitGamePortal();
                if (mSettings.mAutoInitGamePortal && mSettings.mInitGamePortalOnAppStartup)
                    mGamePortal.SignIn();
            }            
        }        
    }
    
    /**
     * Any exception during portal set-up turns the portal off on both the Java side and the native
     * side, so the game runs without it.
     */
    public void InitGamePortal()
    {
    	if (mGamePortal != null)
    	{	
    		try
    		{
    			mGamePortal.InitGamePortal(true, this);
    			EnableGamePortal(mSettings.UseOpenFeint);
    		}
    		catch(Exception e)
    		{
    			mGamePortal.Enable(false);
    			EnableGamePortal(false);
    		}
    	}
    }
    
   /**
    * Must run before anything that touches mGameActivity, since every dialog, view and system
    * service here goes through it.
    */
   public void StartGame(Activity activity)
    {
        mGameActivity = activity;
        
        InitialiseGame();
    }


	/**
	 * Compares raw pixel sizes of the default display: 800x480 gives true, 480x800 or a square
	 * display gives false. Called from initTask's background thread.
	 */
	void UpdateDeviceInfo()
    {
        DisplayMetrics dm = new DisplayMetrics();
        mGameActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        mDeviceInfo.mIsLandscapeByDefault = dm.widthPixels > dm.heightPixels;
    }
	
    /**
     * The DRM system is set up before the async task starts. OnInitialised runs right after
     * execute returns, so it runs before the background work has registered assets or created the
     * sound player.
     */
    protected void InitialiseGame()
    {
    	Log.d("BloodyThreading", "" + Thread.currentThread().getName());
    	mDRMSystem.Init(mGameActivity, this);
    	Log.d(TAG,"4");
    	
		new initTask().execute();
    	
    	Log.d(TAG,"5");
    	Log.d(TAG,"6");
      
        OnInitialised();
       
    }
    
	/**
	 * Empty hook for subclasses, called at the end of InitialiseGame.
	 */
	protected void OnInitialised()
    {
		
       
    }
	
	/**
	 * Called from initTask.onPostExecute on the UI thread. Without an intro phase it does the
	 * deferred sign-in and shows the game view at once; otherwise each call posts one UpdateIntro
	 * step to the UI thread.
	 */
	public void IncrementIntro()
    {
    	
		if (mSettings.mNoIntroPhase)
    	{
			if (mGamePortal != null)
            {
                if (mSettings.mAutoInitGamePortal && !mSettings.mInitGamePortalOnAppStartup)          
                    mGamePortal.SignIn();
            }
			OnReadyForMainActivity();
    		return;
    	}
    	
    	mGameActivity.runOnUiThread(new Runnable() {
            
            public void run() {              
                UpdateIntro();
            }
        });
        
    }
    
    /**
     * IntroState starts at -1, so the first call passes 0 to OnIntroStateChanged; the default
     * returns true at once, while a subclass can return false for early states and proceed on a
     * later call. Each call advances the state by one.
     */
    public void UpdateIntro() // finish intro and continue on to main activity
    {
    	IntroState++;
    	
        if (OnIntroStateChanged(IntroState))
        {
        	mGameActivity.runOnUiThread(new Runnable() {
                  
            public void run() {    
            	
            	if (mGamePortal != null)
                {
                    if (mSettings.mAutoInitGamePortal && !mSettings.mInitGamePortalOnAppStartup)          
                        mGamePortal.SignIn();
                }
            	
                OnReadyForMainActivity();
            }
        });
       }
        
    }
   
    /**
     * Default finishes the intro on its first step; return false to stay in the intro for this
     * state.
     */
    public boolean OnIntroStateChanged(int intro_state)
    {
        return true;
    }
    
    /**
     * Unfreezes input, then shows a one-time notice only when a portal exists, UseOpenFeint is on
     * and automatic sign-in is off. The flag is committed before the dialog is built, so the
     * notice appears at most once even if the dialog is never dismissed.
     */
    public void OnNativeIntroComplete()
    {
    	GameView.freezeInput = false;
    	if (mGamePortal != null && mSettings.UseOpenFeint && !mSettings.mAutoInitGamePortal)
    	{
			SharedPreferences settings = mGameActivity.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
			boolean done_notice = settings.getBoolean("done_game_portal_autoinit_notice", false);
			if (!done_notice)
			{
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("done_game_portal_autoinit_notice", true);
				editor.commit();
				AlertDialog.Builder builder = new AlertDialog.Builder(mGameActivity);
				builder.setMessage("Openfeint allows your high scores to to be shared across the world. Tap the icon in the bottom right corner to join/sign in")
					.setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
				AlertDialog alert = builder.create();                
				alert.show();
			}
    	}
    }
    
    /**
     * Must run on the UI thread; both callers satisfy that, because onPostExecute runs on the UI
     * thread and UpdateIntro posts its call there. setContentView replaces whatever the activity
     * showed before.
     */
    public void OnReadyForMainActivity()
    {
    	Log.d("BloodyThreading", "" + Thread.currentThread().getName());
    	  	
    	 mGLView = GameView.newInstance(mGameActivity, this, mSettings.mAutoChooseGLContext, true, mSettings.mGLVersion);
   	 
         mInputHandler = InputHandler.newInstance(mGameActivity, mSettings.mEnableMotionControls);
         // The handler is attached before the view joins the layout, so the view has a handler
         // from the moment it can receive events.
         mGLView.SetInputHandler(mInputHandler);
    	
    	mGameActivity.setContentView(R.layout.maincorelayout);
    	
    	mainContainer = (RelativeLayout) mGameActivity.findViewById(R.id.maincoregameview);
    	
    	Log.d("bloodygamebase","" + mainContainer);
    	
    	// The GL view goes inside the layout's container rather than replacing the layout, so the
    	// instruction buttons toggled below stay in the same hierarchy; OnDestroy removes it
    	// through its parent.
    	mainContainer.addView(mGLView);
       
        mGLView.setFocusableInTouchMode(true);
        mGLView.setFocusable(true);
        // Focus goes to the GL view so key events reach it.
        mGLView.requestFocus();
    	
    	Log.d(TAG,"8");
    	
    	
    }
    
    
	private RelativeLayout mainContainer;
    
	/**
	 * Created by initTask; until then EnableScreenLock and DisableScreenLock do nothing. It is not
	 * reference-counted, so one release undoes any number of acquires.
	 */
	private PowerManager.WakeLock mWakeLock = null;
    void EnableScreenLock()
    {
    	if (mWakeLock != null)
    		mWakeLock.acquire();
    }
    
    void DisableScreenLock()
    {
    	if (mWakeLock != null && mWakeLock.isHeld())
    		mWakeLock.release();
    }

    /**
     * Defaults to a DRM system with no checks; a subclass can swap it in OnInit, since
     * InitialiseGame calls Init on whatever is set.
     */
    protected DRMSystem mDRMSystem = new NullDRM();
 
    /**
     * Advanced only by UpdateIntro; -1 means no intro step has run yet.
     */
    private int IntroState = -1;
   
    /**
     * The static entry points below all dereference this; OnDestroy sets it to null.
     */
    public static GameBase TheGame;
    
    native public static void SetDefaultPlayerName(String defaultname); 
    
    /**
     * Static so native code can start a check; the result comes back through the OnDRM callbacks
     * below.
     */
    public static void DoLicenseCheck()
    {
        TheGame.mDRMSystem.DoCheck();
    }
    
    
    /**
     * Shared between the DRM callbacks and the dialog builders: the callbacks store text here and
     * the builders use it as their message.
     */
    static String mLicenseStatusText;
    private void displayResult(String result) {
        mLicenseStatusText = result;
      }
    
    /**
     * Carries the dialog id across to the UI thread, where Activity.showDialog builds the dialog
     * through the activity; OnCreateDialog below maps the same ids.
     */
    class DialogLauncher implements Runnable {
        
        int mCode;
        
        DialogLauncher(int code) {
            mCode = code;
        }
        
        public void run() {
            mGameActivity.showDialog(mCode);
        }
    }
    
    public void ShowDialogOnUIThread(int code) {
        mGameActivity.runOnUiThread(new DialogLauncher(code));
    }
    
    /**
     * The DRM system can report from any thread; ShowProgressDialog posts the spinner to the UI
     * thread.
     */
    public void OnDRMStartBusy(String text)
    {
    	ShowProgressDialog(true, text);
    }
    
    public void OnDRMStopBusy()
    {
    	ShowProgressDialog(false, "");
    }
    
    /**
     * Only records the text; no dialog is shown on success.
     */
    public void OnDRMCheckSuccess()
    {
    	if (!mGameActivity.isFinishing()) 
    	{
    		displayResult("User is licensed");
    	}   
    }
    
    /**
     * Skipped when the activity is already finishing, so no dialog is shown for a closing window.
     */
    public void OnDRMCheckFailure(String text)
    {
    	if (!mGameActivity.isFinishing()) 
    	{
    		displayResult(text);
    		// The status text is stored before the dialog is posted because the dialog builder
    		// reads it.
    		ShowDialogOnUIThread(DIALOG_NOT_LICENSED_ID);
    	}
    }
    
    public void OnDRMCheckError(String text)
    {
    	if (!mGameActivity.isFinishing()) 
    	{
    		displayResult(text);
    		// Its Ok button finishes the activity.
    		ShowDialogOnUIThread(DIALOG_LICENSE_ERROR_ID);
    	}
    }
     
      /**
       * Ids handled by OnCreateDialog; DIALOG_CHECK_WIFI (5) is declared beside it, and an id with
       * no case, such as 4, yields null.
       */
      static final int DIALOG_NOT_LICENSED_ID = 0;
      static final int DIALOG_LICENSED_ID = 1;
      static final int DIALOG_LICENSE_ERROR_ID = 2;
      static final int FACEBOOK_STORY_POSTED_ID = 3;
      static final int OPENFEINT_ACHIEVEMENT_UNLOCKED_ID = 4;
      
      /**
       * Request codes for startActivityForResult, a separate space from the dialog ids, so the
       * overlapping values are never confused.
       */
      static final int REQUEST_ENABLE_BT_FOR_SERVER = 1;
      static final int REQUEST_ENABLE_BT_FOR_CLIENT = 2;
      static final int REQUEST_ENABLE_BT_DISCOVERABILITY = 3;
      static final int REQUEST_ENABLE_BT_FOR_EXTERNAL_DEVICES = 4;
    
   
      
      /**
       * Changes views, so the work is posted to the UI thread. Shows the select and back prompts,
       * hides fire and pause, and brings the shown ones in front of the GL view.
       */
      public void menuInstructions(){
    	  mGameActivity.runOnUiThread(new Runnable() { 
    	                         public void run() { 	
    	                        	 mGameActivity.findViewById(R.id.aselect).setVisibility(View.VISIBLE);
    	                        	 mGameActivity.findViewById(R.id.bback).setVisibility(View.VISIBLE);
    	                        	 mGameActivity.findViewById(R.id.afire).setVisibility(View.GONE);
    	                        	 mGameActivity.findViewById(R.id.bpause).setVisibility(View.GONE);
    	                        	 
    	                        	 mGameActivity.findViewById(R.id.aselect).bringToFront();                             
    	                        	 mGameActivity.findViewById(R.id.aselect).invalidate();                      
    	                        	 mGameActivity.findViewById(R.id.bback).bringToFront();                             
    	                        	 mGameActivity.findViewById(R.id.bback).invalidate();  
    	                         } 
    	                  });
        	 
    		 
      }
      
      /**
       * Opposite of menuInstructions: shows fire and pause, hides select and back, and raises the
       * shown pair above the GL view.
       */
      public void gameplayInstructions(){
    	  mGameActivity.runOnUiThread(new Runnable() { 
                  public void run() { 	
                 	 mGameActivity.findViewById(R.id.aselect).setVisibility(View.GONE);
                 	 mGameActivity.findViewById(R.id.bback).setVisibility(View.GONE);
                 	 mGameActivity.findViewById(R.id.afire).setVisibility(View.VISIBLE);
                 	 mGameActivity.findViewById(R.id.bpause).setVisibility(View.VISIBLE);
                 	 
                 	 mGameActivity.findViewById(R.id.afire).bringToFront();                             
                 	 mGameActivity.findViewById(R.id.afire).invalidate();                      
                 	 mGameActivity.findViewById(R.id.bpause).bringToFront();                             
                 	 mGameActivity.findViewById(R.id.bpause).invalidate();                        	                   	 	
                  } 
           });
 		 
      }
      
     
      
      /**
       * Hides all four prompts; the invalidate calls make the change show up on the next draw.
       */
      public void hideInstructions(){
    	     mGameActivity.runOnUiThread(new Runnable() { 
                  public void run() { 	                        	
                 	 mGameActivity.findViewById(R.id.aselect).setVisibility(View.GONE);
                 	 mGameActivity.findViewById(R.id.bback).setVisibility(View.GONE);
                 	 mGameActivity.findViewById(R.id.afire).setVisibility(View.GONE);
                 	 mGameActivity.findViewById(R.id.bpause).setVisibility(View.GONE);
                 	                                  	
                	 mGameActivity.findViewById(R.id.afire).invalidate();                      
                  	 mGameActivity.findViewById(R.id.bpause).invalidate();  
                  	 mGameActivity.findViewById(R.id.aselect).invalidate();                             
                  	 mGameActivity.findViewById(R.id.bback).invalidate();
                 } 
          });
 
      }
    
      
    /**
     * Empty hooks for subclasses; OnOptionsItemSelected returns false to report the item as not
     * handled.
     */
    public void OnCreateOptionsMenu(Menu menu)
    {
    	
    }
      
    public boolean OnOptionsItemSelected(MenuItem item)
    {
    	return false;
    }

    public void OnStoreButtonPressed()
    {
    	
    }
    
    /**
     * Opens the HTML page bundled in the package's assets inside WebViewActivity, passed through
     * the "url" extra.
     */
    public void OnInfoButtonPressed()
    {
    	 Intent infoPageIntent = new Intent(mGameActivity, WebViewActivity.class);
         infoPageIntent.putExtra("url", "file:///android_asset/infopage/index.html");
         mGameActivity.startActivity(infoPageIntent);                    
    }
    
    /**
     * Safe to call from any thread, since both start and stop are posted to the UI thread and run
     * in the order they were posted.
     */
    public void ShowProgressDialog(boolean enable, String text)
    {
    	if (enable)
    	{
    		mGameActivity.runOnUiThread(new ProgressDialogStarter(text));
    	}
    	else
    	{
    		mGameActivity.runOnUiThread(new ProgressDialogStopper());
    	}
    }
    /**
     * Only read and written inside the two runnables below, which both run on the UI thread.
     */
    ProgressDialog mProgressDialog;
    private class ProgressDialogStarter implements Runnable
    {
        String mText;
        ProgressDialogStarter(String set_text)
        {
            mText = set_text;
        }
        
        public void run() {
        	mProgressDialog = ProgressDialog.show(mGameActivity, "", mText);
        	mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
       	}
    }
    
    private class ProgressDialogStopper implements Runnable
    {
        public void run() {
            // Stopping with no dialog shown does nothing; clearing the field makes a second stop a
            // no-op too.
            if (mProgressDialog != null)
            {
            	mProgressDialog.dismiss();
            	mProgressDialog = null;
            }
        }
    }
    
    
    /**
     * The Purchase button opens the store page for this package; it is added only when the DRM
     * system allows purchases.
     */
    protected AlertDialog.Builder Dialog_NotLicensed_AddNeutralButton(AlertDialog.Builder builder)
    {
    	return builder.setNeutralButton("Purchase", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + mGameActivity.getPackageName()));
                mGameActivity.startActivity(marketIntent);
            }
    	});
    }
    
    /**
     * Button text comes from the DRM system; pressing it finishes the activity.
     */
    protected AlertDialog.Builder Dialog_NotLicensed_AddNegativeButton(AlertDialog.Builder builder)
    {
    	return builder.setNegativeButton(mDRMSystem.GetExitButtonText(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	// We're not licensed, so shut down
            	Log.d("gamerender", "exit app 1");  
            	 
        		mGameActivity.finish();
       
            }
    });
    }
    
   /**
    * Buttons depend on the DRM system: Retry only when retries are allowed, Purchase only when
    * purchases are allowed, and the exit button always. Retry runs the check again, which reports
    * back through the OnDRM callbacks. The dialog is not cancelable, so one of the buttons must be
    * pressed.
    */
   protected Dialog Dialog_NotLicensed() {
    AlertDialog.Builder builder = new AlertDialog.Builder(mGameActivity);
    if (mDRMSystem.AllowRetries())
    {
    	builder = builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            mDRMSystem.DoCheck();
        }
    });
    }


    if (mDRMSystem.AllowPurchases())
        builder = Dialog_NotLicensed_AddNeutralButton(builder);
    
    builder = Dialog_NotLicensed_AddNegativeButton(builder);
     
    	
    // Uses whatever status text the last DRM callback stored.
    return builder.setMessage(mLicenseStatusText).setCancelable(false).create();
   }
   
   /**
    * Shows the stored status text with an Ok button that only closes the dialog.
    */
   protected Dialog Dialog_Licensed()
   {
	   AlertDialog.Builder builder = new AlertDialog.Builder(mGameActivity);
    
       builder.setMessage(mLicenseStatusText)
               .setCancelable(false)
               .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   
                   }
               });
       return builder.create(); 
   }
   
   /**
    * Fixed message with an Ok button that only closes the dialog.
    */
   protected Dialog Dialog_CheckWifi()
   {
	   AlertDialog.Builder builder = new AlertDialog.Builder(mGameActivity);
    
       builder.setMessage("Please ensure that you are connected to a wifi network")
               .setCancelable(false)
               .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   
                   }
               });
       return builder.create(); 
   }
   
   /**
    * Not cancelable, so leaving it means pressing Ok, which ends the activity.
    */
   protected Dialog Dialog_Error()
   {
	   AlertDialog.Builder builder = new AlertDialog.Builder(mGameActivity);
       
       builder.setMessage(mLicenseStatusText)
               .setCancelable(false)
               .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   Log.d("gamerender", "exit app 2");  
                   	 
               		mGameActivity.finish();
                   }
               });
       return builder.create(); 
   }
    
   static  final int DIALOG_CHECK_WIFI = 5;
   
   /**
    * Maps each dialog id to its builder; any id without a case returns null.
    */
   public Dialog OnCreateDialog( int id ) 
   {
	    Dialog dialog = null;
	    switch(id) {
	    case DIALOG_NOT_LICENSED_ID:
	    {
	       dialog = Dialog_NotLicensed();
	    }
	    break;
	    case DIALOG_LICENSED_ID:
	    	dialog = Dialog_Licensed();
	    	break;
	    case DIALOG_LICENSE_ERROR_ID:
	    	dialog = Dialog_Error();
	    	break;
	    case FACEBOOK_STORY_POSTED_ID:
	    { 
	    	AlertDialog.Builder builder = new AlertDialog.Builder(mGameActivity);
	    	
	    	builder.setMessage("Successfully posted on facebook!").setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	
	               }
	           });
	       dialog = builder.create(); 
	    }
	    break;
	    case DIALOG_CHECK_WIFI:
	    	dialog = Dialog_CheckWifi();
	    	break;
	    }
	    return dialog;
	}
   
/**
 * NETWORKING CODE
 */
   WifiManager.MulticastLock TheMultiCastLock = null;
   /**
    * Held while the game is in the foreground: taken by initTask and OnResume, dropped by OnPause.
    */
   WifiManager.WifiLock TheWifiLock = null;
   
    /**
     * Synchronized because initTask calls this from a background thread while OnPause and OnResume
     * use the same field. A lock already held is let go first. Not reference-counted, so a single
     * release frees it. If acquire throws, the field is left null and ReleaseWifiLock does nothing.
     */
    synchronized public void GetWifiLock()
    {
        ReleaseWifiLock();
        WifiManager wm = (WifiManager) mGameActivity.getSystemService(Context.WIFI_SERVICE);
            
        TheWifiLock = wm.createWifiLock("minisquadron_wifi");
        if (TheWifiLock != null)
        {
        	
        	try
        	{
                TheWifiLock.setReferenceCounted(false);
                TheWifiLock.acquire();
        	}
        	catch (Exception e)
        	{
        		TheWifiLock = null;
            }
        }
    }
    /**
     * Synchronized with GetWifiLock; clearing the field makes a second release a no-op.
     */
    synchronized public void ReleaseWifiLock()
    {
	        if (TheWifiLock != null)
	        {	            
	            TheWifiLock.release();
	            TheWifiLock = null;
	        }
    }

    /**
     * A multicast lock lets the device receive multicast packets on Wi-Fi; it is
     * non-reference-counted, so one release frees it.
     */
    synchronized public void GetMulticastLock()
    {
        WifiManager wm = (WifiManager) mGameActivity.getSystemService(Context.WIFI_SERVICE);
            
        TheMultiCastLock =  wm.createMulticastLock("fliing_lock");
        if (TheMultiCastLock != null)
        {
            TheMultiCastLock.setReferenceCounted(false);
            TheMultiCastLock.acquire();
        }
    }
    synchronized public void ReleaseMulticastLock()
    {
        if (TheMultiCastLock != null)
        {	            
            TheMultiCastLock.release();
            TheMultiCastLock = null;
        }
    }

    /**
     * Both peers look each other up by these fixed values, so a device using different values will
     * not find this one.
     */
    UUID mAppUUID = UUID.fromString("075f9ab0-dbaf-11df-937b-0800200c9a66"); // Bluetooth server 'UUID'
    UUID mBTPlayUUID = UUID.fromString("eec1d060-e7aa-11df-9492-0800200c9a66");
    
    /**
     * Created on the first ActivateBluetooth call; the network methods below mostly check for null
     * before using it.
     */
    BluetoothDiscovery mBlueTooth;
    
    /**
     * Returns false when the device has no Bluetooth adapter or when an enable prompt had to be
     * shown. The native peer list is cleared and finalised empty first, so no old peers show
     * during a new search. The server path asks to be discoverable and starts the server at once;
     * the client path starts only if Bluetooth is already on, and otherwise onActivityResult
     * starts it after the user agrees.
     */
    public boolean ActivateBluetooth(int request_code)
    {
		if (mBlueTooth == null)
			mBlueTooth = new BluetoothDiscovery(this, "discover" + TAG, mAppUUID,TAG, mBTPlayUUID, this);
		
		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		if(ba == null)
			return false;    
		ClearAvailableNetworkConnections();
		FinaliseAvailableNetworkConnections();
		
        if (request_code == REQUEST_ENABLE_BT_FOR_SERVER)
        {
        
            // Declare if the user wants to be discoverable
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            // Requests 300 seconds of discoverability.
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            mGameActivity.startActivityForResult(discoverableIntent, REQUEST_ENABLE_BT_DISCOVERABILITY);
            
            mBlueTooth.StartServer();
        }
        else if (request_code == REQUEST_ENABLE_BT_FOR_CLIENT)
        {	        
	        // Check if bluetooth is disabled, if so then show a prompt for the user to enable it
	        if (!ba.isEnabled())
	        {
	            Intent enable_bt_intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	            mGameActivity.startActivityForResult(enable_bt_intent, request_code);  
	            return false;
	        }
	        else  
	        {
	        	mBlueTooth.StartClient();
	        }    
        }
        return true;
    }

	/**
	 * Rebuilds the native peer list from scratch: clear, add each valid device by name and
	 * address, then finalise. With three found devices of which one is invalid, the game is
	 * offered two peers.
	 */
	public void OnBluetoothDiscoveryCompleted() {
		ClearAvailableNetworkConnections();
		for (int i = 0 ; i < mBlueTooth.mDevicesInfo.size(); ++i)
		{
			if (mBlueTooth.mDevicesInfo.elementAt(i).mValid)			
			{
				Log.d(TAG, "Bluetooth opponent " + mBlueTooth.mDevicesInfo.elementAt(i).mDevice.getName() + " at " + mBlueTooth.mDevicesInfo.elementAt(i).mIPAddress);
				// Every Bluetooth peer is offered on the same fixed port, 8765.
				SetAvailableNetworkConnection(mBlueTooth.mDevicesInfo.elementAt(i).mDevice.getName(), mBlueTooth.mDevicesInfo.elementAt(i).mIPAddress, 8765);
			}
		}
		FinaliseAvailableNetworkConnections();
	}

	public void OnBluetoothDeviceFound(BluetoothDevice device) {
		
	}

	/**
	 * Does the same full rebuild as discovery completion, so the native list grows as each
	 * compatible device appears.
	 */
	public void OnCompatibleBluetoothDeviceFound(BluetoothDevice device) {
		
		ClearAvailableNetworkConnections();
		for (int i = 0 ; i < mBlueTooth.mDevicesInfo.size(); ++i)
		{
			if (mBlueTooth.mDevicesInfo.elementAt(i).mValid)			
			{
				Log.d(TAG, "Bluetooth opponent " + mBlueTooth.mDevicesInfo.elementAt(i).mDevice.getName() + " at " + mBlueTooth.mDevicesInfo.elementAt(i).mIPAddress);
				SetAvailableNetworkConnection(mBlueTooth.mDevicesInfo.elementAt(i).mDevice.getName(), mBlueTooth.mDevicesInfo.elementAt(i).mIPAddress, 8765);
			}
		}
		FinaliseAvailableNetworkConnections();
	}
	
	/**
	 * Returns 0 when Bluetooth was never activated; otherwise returns whatever the discovery
	 * object returns.
	 */
	int ReceiveNetworkData(byte[] data, int size_hint)
	{
		if (mBlueTooth == null)
			return 0;
		
		return mBlueTooth.ReceiveNetworkData(data, size_hint);
	}
	
	void SendNetworkData(byte[] data, int size)
	{
		if (mBlueTooth != null)
		{
			mBlueTooth.SendNetworkData(data, size);
		}		
	}
	
	/**
	 * The peer is looked up by name among the devices found during discovery.
	 */
	void OpenNetworkConnection(String peer_name)
	{
		if (mBlueTooth != null)
		{
			mBlueTooth.OpenNetworkConnection(mBlueTooth.FindDiscoveredDevice(peer_name));
		}
		
	}
	
	void CloseNetworkConnection()
	{
		mBlueTooth.CloseNetworkConnection(); // TODO check valid
	}
	
	/**
	 * Created in initTask; every Wi-Fi branch of the discovery methods below calls through it.
	 */
	MiniSquadronWifiDiscovery WifiDiscovery = null;	
			
    /**
     * The discoverability request returns the granted duration as its result code when accepted
     * and 0 when refused, hence the check for a value above 0; the other two requests test for
     * RESULT_OK.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	if (requestCode == REQUEST_ENABLE_BT_FOR_EXTERNAL_DEVICES)
    	{
    		if (resultCode == Activity.RESULT_OK) 
    		{
    			SyncExternalDevices();
    		}
    	}
    	
    	if (requestCode == REQUEST_ENABLE_BT_DISCOVERABILITY)
    	{
    		if (resultCode > 0) 
    		{
    			mBlueTooth.StartServer();
    		}
    	}
    	else if (requestCode == REQUEST_ENABLE_BT_FOR_CLIENT)
    	{
    		if (resultCode == Activity.RESULT_OK) 
    		{
    			mBlueTooth.StartClient();
    		}
    	}
    }
    
	/**
	 * Keeps the screen awake while searching. Bluetooth activation is posted to the UI thread
	 * because it may start system activities; the Wi-Fi path runs on the calling thread.
	 */
	void BeginNetworkDiscovery()
	{
		Log.d("MINISQUADRON","Begin network discovery");
		
		EnableScreenLock();
		if (mSettings.UseBlueToothDiscovery)
		{
			  mGameActivity.runOnUiThread(new Runnable() { 
			        public void run() {
			      	 ActivateBluetooth(REQUEST_ENABLE_BT_FOR_CLIENT);
			         } 	  
			    });
			
		}
		else
		{
			WifiDiscovery.BeginNetworkDiscovery();
		}
	}
	
	/**
	 * Releases the wake lock taken when discovery began, then stops the Bluetooth client or Wi-Fi
	 * discovery, depending on the setting.
	 */
	void EndNetworkDiscovery()
	{
		Log.d("MINISQUADRON","End network discovery");
		DisableScreenLock();
		if (mSettings.UseBlueToothDiscovery)
		{
			if (mBlueTooth != null)
				mBlueTooth.StopClient();
		}
		else
		{
			WifiDiscovery.EndNetworkDiscovery();
		}
	}
	
	/**
	 * Announces this device as a host: over Bluetooth by becoming discoverable and starting the
	 * server, over Wi-Fi through the discovery object.
	 */
	void BeginNetworkDiscoveryBroadcast()
	{
		Log.d("MINISQUADRON","Begin network discovery broadcast");
		EnableScreenLock();
		if (mSettings.UseBlueToothDiscovery)
		{
			  mGameActivity.runOnUiThread(new Runnable() { 
			        public void run() { 
			        	// bluetooth has no broadcast send
			            ActivateBluetooth(REQUEST_ENABLE_BT_FOR_SERVER);
			        } 	        
			  });
		}
		else
		{
			WifiDiscovery.BeginNetworkDiscoveryBroadcast();
		}
	}

	/**
	 * Releases the wake lock, then stops the Bluetooth side or the Wi-Fi broadcast, depending on
	 * the setting.
	 */
	void EndNetworkDiscoveryBroadcast()
	{
		Log.d("MINISQUADRON","End network discovery broadcast");
		DisableScreenLock();
		if (mSettings.UseBlueToothDiscovery)
		{
			if (mBlueTooth != null)
			{
				mBlueTooth.StopClient();
			}
		}
		else
		{
			WifiDiscovery.EndNetworkDiscoveryBroadcast();
		}
	}
	
	
	
	/**
	 * These fields carry the arguments into the two threads below, whose Runnable bodies take no
	 * parameters; ProcessAssets and RegisterFileSystem set them before any use.
	 */
	AssetManager processAssetsManager;
	AssetManager registerAssetsManager;
	String processAssetsPath;
	String registerAssetsPath;
	ProcessAssetsListener processAssetsCallback;
	
	/**
	 * Walks the asset directory stored in the processAssets fields, using the same per-entry logic
	 * as ProcessAssetsOnCallingThread, and reports each file to the stored listener.
	 */
	Thread processAssetsThread = new Thread (new Runnable() {
		
		public void run () {
			
			try
			{
				String[] files = processAssetsManager.list(processAssetsPath);
				
				// The slash is added only for a non-empty path, so a scan of the asset root yields
				// names with no leading slash.
				if (processAssetsPath.length() > 0)
	        	{
					processAssetsPath += "/";
				} 
				
				for (int i=0; i < files.length; ++i) {
					
					AssetFileDescriptor d = null;
					
					try
					{
						String file_name = files[i]; 	    	    	
						d = processAssetsManager.openFd(processAssetsPath + file_name); 
						long start_offset = d.getStartOffset();
						long length = d.getLength();
						d.close();
						
						boolean is_uncompressed = false;
						// With ".mp3" as the extension, "tex.ogg.mp3" has 11 characters and a '.'
						// at index 3 (11 - 8), so it counts as uncompressed; stripping the last 4
						// characters gives "tex.ogg".
						if (file_name.endsWith(mSettings.mUncompressedFileExtension) && file_name.length() > 8 && file_name.charAt(file_name.length() - 8) == '.')
						{
							is_uncompressed = true;
						}
						if (is_uncompressed) // it's an uncompressed file, strip the extra extension
						{
							file_name = file_name.substring(0, file_name.length() - 4);
						}

						// The last argument is true for ordinary entries and false for those
						// carrying the uncompressed marker.
						processAssetsCallback.OnAssetFound(processAssetsPath.substring(mSettings.mNativeRootDirectory.length()) + file_name, start_offset, length, !is_uncompressed);
						
					}
					catch (IOException eui) // not a plain file: treat it as a directory
					{		
						if (d != null)
							d.close();
						ProcessAssets(processAssetsManager, processAssetsPath + files[i], processAssetsCallback);		
					}
				}
			}
			catch (IOException eu)
			{
				Log.e(TAG, eu.getMessage());
			}
		
		}
	});
	
	/**
	 * Runs the recursive scan on its own thread over the registerAssets fields and registers each
	 * file found with native code.
	 */
	Thread registerAssetsThread = new Thread (new Runnable() {
		
		public void run () {
			
			ProcessAssetsOnCallingThread(registerAssetsManager, registerAssetsPath, new ProcessAssetsListener() {
				
				public void OnAssetFound(String name, long offset, long length,
						boolean natively) {
					
					Log.d("assets","asset_name " + name + " offset " + offset + " size " + length);
					NativeRegisterAsset(name, offset, length);					
				}
			});
			
		}
	});
	
    /**
     * Receives each file found: its name relative to the native root, its offset and length, and
     * whether it lacks the uncompressed marker.
     */
    interface ProcessAssetsListener
    {
    	public void OnAssetFound(String name, long offset, long length, boolean natively);
    }
    

    /**
     * Hands its arguments to the shared fields, then starts the worker thread; if that thread is
     * already alive, the body runs on the calling thread instead.
     */
    void ProcessAssets (AssetManager asset_manager, String path, ProcessAssetsListener callback)
    {
    	
    	processAssetsManager = asset_manager;
    	processAssetsPath = path;
    	processAssetsCallback = callback;
    	
    	if(!processAssetsThread.isAlive()){
    		Log.d("threading","thread is dead, thread starts");
    		processAssetsThread.start();
    	} else {
    		Log.d("threading","thread is alive, thread cannot start");
    		
    		processAssetsThread.run();
    	}
    	

    }
    
    
    /**
     * Depth-first scan of the asset tree, reporting each file to the listener on the thread that
     * calls it.
     */
    void ProcessAssetsOnCallingThread (AssetManager asset_manager, String path, ProcessAssetsListener callback)
    {
    		// recursive code

    		try
    		{
    			// Lists only the direct children of path; subdirectories are reached through the
    			// recursive call in the catch below.
    			String[] files = asset_manager.list(path);
    			
    			if (path.length() > 0)
	        	{
    				path += "/";
    			} 
    			 
    			for (int i=0; i < files.length; ++i) {
    				
    				AssetFileDescriptor d = null;
    				
		    	    try
		    	    {
		    	    	String file_name = files[i]; 	    	    	
			    	    	
		    	    	d = asset_manager.openFd(path + file_name); 
		    	    	long start_offset = d.getStartOffset();
		    	    	long length = d.getLength();
		    	    	d.close();
		    	    	
		    	    	boolean is_uncompressed = false;
		    	    	if (file_name.endsWith(mSettings.mUncompressedFileExtension) && file_name.length() > 8 && file_name.charAt(file_name.length() - 8) == '.')
		    	    	{
		    	    		is_uncompressed = true;
		    	    	}
		    	    	if (is_uncompressed) // it's an uncompressed file, strip the extra extension
		    	    	{
		    	    		file_name = file_name.substring(0, file_name.length() - 4);
		    	    	}
	 					
		    	    	// Strips the native root prefix: for "resources/sounds/" + "boom.ogg",
		    	    	// removing the 10 characters of "resources/" yields "sounds/boom.ogg".
		    	    	callback.OnAssetFound(path.substring(mSettings.mNativeRootDirectory.length()) + file_name, start_offset, length, !is_uncompressed);
		    	    	
		    	    }
		    		catch (IOException eui) // not a plain file: treat it as a directory
		    		{		
		    			if (d != null)
		    				d.close();
		    			ProcessAssetsOnCallingThread(asset_manager, path + files[i], callback);		
		    		}
    			}
    		}
    		catch (IOException eu)
    		{
    			// A listing failure is logged and ends only this level; the caller's loop goes on
    			// to its next entry.
    			Log.e(TAG, eu.getMessage());
    		}
	    		    	

    }
    
    /**
     * Registers every asset under path with native code by name, offset and length, on the calling
     * thread (initTask's background thread). The offsets are positions inside the package file as
     * AssetFileDescriptor reports them; NativeFileSystemInit later receives that package's path.
     */
    void RegisterFileSystem(AssetManager asset_manager, String path)
    {
    	registerAssetsManager = asset_manager;
    	registerAssetsPath = path;
    	ProcessAssetsOnCallingThread(asset_manager, path, new ProcessAssetsListener() {
			
			public void OnAssetFound(String name, long offset, long length,
					boolean natively) {
				
				Log.d("assets","asset_name " + name + " offset " + offset + " size " + length);
				NativeRegisterAsset(name, offset, length);					
			}
		});

    }
    
    private static native void NativeRegisterAsset(String file, long offset, long length);
    private static native void NativeFileSystemInit(String apk_name, long apk_offset, String internal_path);
    
    /**
     * Requires a portal object to be set.
     */
    public void SetGamePortalAppData(String app_name, String app_key, String app_secret, String app_id)
    {
    	mGamePortal.SetAppData(app_name, app_key, app_secret, app_id);
    }
    
    /**
     * Only a fully mounted card counts; a card mounted read-only returns false.
     */
    public static boolean IsSDCardAvailable()
    {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
 	}
    
    /**
     * Static because native code drives saving through the static methods below; only one read and
     * one write file can be open at a time.
     */
    public static FileInputStream SDSavedGameDataInputStream;
    public static FileOutputStream SDSavedGameDataOutputStream;    
    
    public static FileInputStream SavedGameDataInputStream;
    public static FileOutputStream SavedGameDataOutputStream;    
    
    /**
     * Sets up two copies of a save: one under android/data/<package>/files/ on external storage
     * when mounted, and the app's private internal file. Any failure on the external side is
     * swallowed and leaves its stream null. The result reports only whether the internal file
     * opened; both streams start empty, replacing any earlier content.
     */
    static boolean OpenGameDataFileForWrite(String filename)
 	{
    	try
    	{
    		SDSavedGameDataOutputStream = null;
    		if (IsSDCardAvailable())
    		{
 	        	File sdCard = Environment.getExternalStorageDirectory();
 	        	
 	        	String sd_data_dir_path = "android/data/" + TheGame.mGameActivity.getPackageName() + "/files/";
 	    		File SDdataDir = new File(sdCard, sd_data_dir_path);
 	    		SDdataDir.mkdirs();
 	    		
 	    		File sd_file = new File(SDdataDir, filename); 	        	
 	        	// createNewFile returns false when the file already exists, so the exists check
 	        	// below is what decides whether a stream is opened.
 	        	sd_file.createNewFile();
 	        	if (!sd_file.exists())
 	        	{
 	        		Log.w(TAG, "Can't create save file on SD card: " + sd_data_dir_path + filename);
 	        	}
 	        	else
 	        	{
 	        		SDSavedGameDataOutputStream = new FileOutputStream(sd_file);
 	        	}
 	    	}
 		}
    	catch(IOException eu)
	    {
    	}
    	
    	try
    	{
			SavedGameDataOutputStream = TheGame.mGameActivity.openFileOutput(filename, Context.MODE_PRIVATE);
			return true;				
 		}
    	catch(IOException eu)
	    {
    		return false;
    	}
 	}
    
    /**
     * Prefers the external copy when it exists and opens the internal file only when it does not.
     * Returns false only when opening the internal file fails, such as when no save exists
     * anywhere.
     */
    static boolean OpenGameDataFileForRead(String filename)
 	{
    	try
    	{
    		SDSavedGameDataInputStream = null;
    		if (IsSDCardAvailable())
    		{
 	        	File sdCard = Environment.getExternalStorageDirectory();
 	        	
 	        	File sd_file = new File(sdCard, "android/data/" + TheGame.mGameActivity.getPackageName() + "/files/" + filename);
 	        	
 	    		if (sd_file.exists()) // will fail to open if not existent
 	    		{	    			
		        	SDSavedGameDataInputStream = new FileInputStream(sd_file);
 	        	}
 	    	}
    		
    		if (SDSavedGameDataInputStream == null)
    		{
    			SavedGameDataInputStream = TheGame.mGameActivity.openFileInput(filename);
    		}

    		return true;    		
 		}
    	catch(IOException eu)
	    {
    		return false;
    	}
 	}
    
    /**
     * Reads from the external copy when one was opened, otherwise the internal one. Returns the
     * count from InputStream.read, which is -1 at end of file, or 0 after an I/O error; asking for
     * 64 bytes with 20 left returns 20, and the next call returns -1.
     */
    static int GameDataFileRead(byte[] buffer, int num_bytes)
 	{
    	int num_bytes_read = 0;
    	try 
	    {
    		if (SDSavedGameDataInputStream != null)
    		{
    			num_bytes_read = SDSavedGameDataInputStream.read(buffer, 0, num_bytes);
    		}
    		else
    		{
    			num_bytes_read = SavedGameDataInputStream.read(buffer, 0, num_bytes);
    		}

 		}
 		catch(IOException eun)
	    {
 			Log.e("Savegamedata", "read error");
	    }
 		return num_bytes_read;
 	}
    
    /**
     * Every write goes to the internal file and, when open, also to the external copy, so both
     * hold the same bytes.
     */
    static void GameDataFileWrite(byte[] buffer, int num_bytes)
 	{
     	try 
     	{
     		
     		if (SDSavedGameDataOutputStream != null)
     		{
     			// A failed external write does not keep the bytes from the internal file.
     			try
     			{
     				SDSavedGameDataOutputStream.write(buffer, 0, num_bytes);
     			}
     			catch(IOException eun)
     			{
     				Log.e("Savegamedata", "SD card write error");
     			}
     		}
     		SavedGameDataOutputStream.write(buffer, 0, num_bytes);
     	}
     	catch(IOException eun)
     	{
     		Log.e("Savegamedata", "write  error");
     	}
 	}
    
    /**
     * The internal file is flushed and closed first; an error on the external copy is ignored.
     */
    static void CloseWriteGameDataFile()
    {
    	try 
     	{
    		if (SavedGameDataOutputStream != null)
    		{
    			// A failed close still lets the external copy below be closed.
    			try
    			{
    				SavedGameDataOutputStream.flush();
    				SavedGameDataOutputStream.close();
    			}
    			catch(IOException eun)
    			{
    				Log.e("Savegamedata", "close error");
    			}
     		}
    		if (SDSavedGameDataOutputStream != null)
    		{
    			SDSavedGameDataOutputStream.flush();
    			SDSavedGameDataOutputStream.close();
     		}
     	}
     	catch(IOException eun)
     	{
     		;
     	}
    }
    
    /**
     * Closes whichever read streams are set; an error is ignored.
     */
    static void CloseReadGameDataFile()
    {
    	try 
     	{
    		if (SavedGameDataInputStream != null)
    		{
    			SavedGameDataInputStream.close();
     		}
         	if (SDSavedGameDataInputStream != null)
     		{
         		SDSavedGameDataInputStream.close();
     		}
     	}
     	catch(IOException eun)
     	{
     		;
     	}
    }
    
    public void OnDestroy()
    {
    	// Either may still be missing when the start-up task has not run yet.
    	if (mSoundPlayer != null)
    		mSoundPlayer.OnDestroy();
    	// The view is removed from the container it was added to in OnReadyForMainActivity.
    	if (mGLView != null)
    	{
    		mGLView.OnDestroy();
    		ViewGroup vg = (ViewGroup)(mGLView.getParent());
    		vg.removeView(mGLView);
    	}
    	TAG = null;
    	
    	mGLView = null;
    	// Clearing TheGame stops the static entry points from reaching this instance.
    	TheGame = null;
    }
    
    /**
     * True while the game is paused or waiting for the Bluetooth enable prompt from
     * SyncExternalDevices; OnResume clears it.
     */
    public static boolean WaitForActivity = false;
    /**
     * Suspends the GL view and native code, waits 800 ms on the calling thread, then drops the
     * wake lock and the Wi-Fi lock and pauses sound.
     */
    public void OnPause() 
    {
    	WaitForActivity = true;
    	if (mGLView != null)
    	{
    		mGLView.onPause();
    		mGLView.mRenderer.NativeSuspend();
    	}
    	try {
			Thread.sleep(800);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        DisableScreenLock();
        ReleaseWifiLock();
        if (mSoundPlayer != null)
        	mSoundPlayer.OnPause();
    }
    public void OnResume() 
    {
    	Log.d(TAG,"onResume");
    	// Reacquires the Wi-Fi lock and the keep-awake wake lock released in OnPause.
    	GetWifiLock();
    	if (mSettings.mKeepAwakeAlways)
    		EnableScreenLock();
    	// The flag is cleared before the GL view resumes.
    	WaitForActivity = false;
    	if (mGLView != null)
    	{
    		mGLView.onResume();
    		mGLView.requestFocus();
    	}
        if (mSoundPlayer != null)
        	mSoundPlayer.OnResume();
    }
    public void OnStop() 
    {    
    	
    	
    }
    
    
    /**
     * Called by native code; forwards to the input handler, which OnReadyForMainActivity creates.
     */
    public static void ShowKeyboard()
    {
    	Log.d(TAG, "Showkeyboard");
    	
    	TheGame.mInputHandler.ShowKeyboard();    
    }
    
    public static void HideKeyboard()
    {
    	Log.d(TAG, "HideKeyboard");
    	TheGame.mInputHandler.HideKeyboard();
    }
    
   
    
    /**
     * Implemented in the loaded native libraries; calling one whose library failed to load throws
     * UnsatisfiedLinkError.
     */
    private native static void SetLowSpecGPU(boolean low_spec );
    protected native static void EnableGamePortal(boolean enable);
    protected native static void EnableInfoButton(boolean enable);
    protected native static void EnableMultiplayer(boolean enable);
    protected native static void EnableExternalControllers(boolean enable);
    protected native static void SetPreferredNetworkIP(String ip_address);
    protected native static void SetStoreButtonTextOverride(String text);
    protected native static void SetUseBluetoothDiscovery(boolean use_bluetooth);
    protected native static void SetAppWaiting(boolean is_waiting);
    protected native static String GetPlayerName();
    protected native static void FinaliseAvailableNetworkConnections();
    protected native static void ClearAvailableNetworkConnections();
    protected native static void SetAvailableNetworkConnection(String peer_name, String ip_address, int port);
    protected native static void NotifyBluetoothPeerConnected(String peer_name);
    
    /**
     * Creates and initializes the controller input only once; later calls do nothing.
     */
    public void InitZeemote()
    {
    	if (mZeemote == null)
    	{
    		mZeemote = new ZeeMoteInput();
    		mZeemote.Init(mGameActivity, this);
    	}
    }
    
    /**
     * Only acts when external controllers are enabled. If Bluetooth is off, the user is asked to
     * enable it; on acceptance onActivityResult calls this again, and with the adapter now on,
     * only the flag is set.
     */
    public void SyncExternalDevices()
    {
    	if (mSettings.mEnableExternalControllers)
    	{
    		WaitForActivity = true;
    		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
    		// ask the user to switch bluetooth on; the result comes back in onActivityResult
    		if (ba != null && !ba.isEnabled())
    		{
    			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    			mGameActivity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT_FOR_EXTERNAL_DEVICES);
    		}
    	}
    }
    
    /**
     * doInBackground does the slow set-up off the UI thread; onPostExecute then runs on the UI
     * thread and moves on to the intro.
     */
    private class initTask extends AsyncTask<Void, Void, Void> {
    	
		protected void onPreExecute(){
			super.onPreExecute();
			
		}
		@Override
		protected Void doInBackground(Void... params) {
			
			pkmgr = mGameActivity.getPackageManager();
			try {
				appinfo = pkmgr.getApplicationInfo(mGameActivity.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			}
			assetManager = mGameActivity.getAssets();
	    	// Registration must finish before onPostExecute calls NativeFileSystemInit, which the
	    	// AsyncTask order guarantees.
	    	RegisterFileSystem(assetManager, "resources");
			
	    	// A subclass may supply its own sound player in OnInit; the sound-pool player is the
	    	// fallback.
	    	if (mSoundPlayer == null)
	    	{
	    		Log.d(TAG, "SoundPlayerSoundPool");
	    		mSoundPlayer = new SoundPlayerSoundPool(GameBase.this);
            }
	    	// Runs on the background thread; the lock methods are synchronized because OnPause and
	    	// OnResume use the same field.
	    	GetWifiLock(); 
	        WifiDiscovery = new MiniSquadronWifiDiscovery(GameBase.this);
	       
	        try
	        {
	        	// An UnsatisfiedLinkError here is ignored, so the task goes on when the native
	        	// method is absent.
	        	SetUseBluetoothDiscovery(mSettings.UseBlueToothDiscovery);
	        }
	        catch(UnsatisfiedLinkError e)
	        {
	        	// for testing
	        }
	        
	        UpdateDeviceInfo();
	        Log.d(TAG,"7");
	        
	        {
				SharedPreferences settings = mGameActivity.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
	            // The stored value wins over the default; the default is used only when the key is
	            // missing.
	            mSettings.mAutoInitGamePortal = settings.getBoolean("auto_init_game_portal", mSettings.mAutoInitGamePortal);       
	            
	        }
	        
	        {
	        	PowerManager pm = (PowerManager) mGameActivity.getSystemService(Context.POWER_SERVICE);
	        	// Keeps the screen on at full brightness while held; ON_AFTER_RELEASE keeps it on
	        	// a little longer after release. It is non-reference-counted, matching how
	        	// EnableScreenLock and DisableScreenLock use it.
	        	mWakeLock = pm.newWakeLock( PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "MyWakeLock");
	        	mWakeLock.setReferenceCounted(false);
	        	if (mSettings.mKeepAwakeAlways)
	        		EnableScreenLock();
	        }
	       
	        
	        try
	        {
	        	EnableExternalControllers(mSettings.mEnableExternalControllers);
	        }
	        catch(UnsatisfiedLinkError e)
	        {
		        // the api10 library may be missing
	        }
	        // The default empty string skips the override.
	        if (mSettings.mStoreButtonTextOverride.length() != 0)
	        {
	        	SetStoreButtonTextOverride(mSettings.mStoreButtonTextOverride);
	        }
			return null;
		}
		
		protected void onPostExecute(Void result){
			
			super.onPostExecute(result);
			
				// Hands native code the package path, offset 0, and the external data directory,
				// then advances the intro.
				NativeFileSystemInit(appinfo.sourceDir, 0, WadFileReader.GetSDDataDir(mGameActivity.getPackageName()).getAbsolutePath());
				IncrementIntro();
				Log.d(TAG, "onPostExecute");
			
			
		}	
    }
 
    private class processAssets extends AsyncTask<Void, Void, Void> {
    	protected void onPreExecute(){
			super.onPreExecute();
			
		}
    	
    	@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
    	
    	protected void onPostExecute(Void result){
			super.onPostExecute(result);
			
		}	
    	
    }
}
