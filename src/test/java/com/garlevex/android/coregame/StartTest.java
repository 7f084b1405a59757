/*
 * Checks the state the game reaches after Host.start and how the activity answers engine requests:
 * the main view and input handler, the licence dialogs, the on-screen instructions, pause and
 * resume, and the store, info and web page screens. Each test reaches the game through
 * GameBase.TheGame and its renderer. It reads the results from Engine's record of calls, from the
 * intents the activity started, and from dialogs found through ShadowAlertDialog.
 */
package com.garlevex.android.coregame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiManager;

import enginestub.Engine;
import garlevex.android.minisquadron.MoreGamesActivity;
import enginestub.Host;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	ActivityController<CoreGameActivity> controller;
	CoreGameActivity activity;
	GameBase game;
	GameRenderer renderer;
	
	@Before
	public void start() throws Exception {
		controller = Host.start();
		activity = controller.get();
		game = GameBase.TheGame;
		renderer = game.mGLView.mRenderer;
	}
	
	@Test
	public void startsToTheMainScreen() {
		// The GL view must sit in the main layout, hold focus and use the Gingerbread input
		// handler; the file system is set up from the APK's source directory with offset 0, and
		// audio.wad is registered as an asset.
		assertEquals(R.id.maincoregameview, ((View) game.mGLView.getParent()).getId());
		assertTrue(game.mGLView.isFocused());
		assertTrue(game.mInputHandler instanceof GingerbreadInputHandler);
		assertNotNull(Engine.assets.get("audio.wad"));
		assertTrue(Engine.last("NativeFileSystemInit").startsWith("NativeFileSystemInit " + activity.getApplicationInfo().sourceDir + " 0 "));
	}
	
	@Test
	public void aGameDestroyedBeforeItsStartUpTaskHasRunTearsDown() {
		// A new start whose background start-up task never gets to run.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		// The application is created again and a second activity is set up while no task ever
		// runs, so OnDestroy must still clear the static TheGame even though start-up never
		// finished.
		activity.getApplication().onCreate();
		Robolectric.buildActivity(CoreGameActivity.class).setup();
		GameBase.TheGame.OnDestroy();
		assertNull(GameBase.TheGame);
	}
	
	/**
	 * InitOpenGL is expected to run the licence check; the helper returns the most recently shown
	 * dialog.
	 */
	AlertDialog licenceDialog() {
		renderer.InitOpenGL();
		Host.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}
	
	@Test
	public void theLicenceCheckRefusesAndOffersRetryPurchaseAndExit() {
		AlertDialog dialog = licenceDialog();
		assertTrue(dialog.isShowing());
		assertEquals("This copy of the game is not licensed.", shadowOf(dialog).getMessage());
		
		// Retry runs the check again, which refuses again, so the dialog stays up; the neutral
		// button then opens the game's store page.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue("Retry is refused again", dialog.isShowing());
		
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Host.idle();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals("http://market.android.com/details?id=com.garsazo.minisquadron.gamestick", store.getDataString());
		
		// A fresh InitOpenGL shows the dialog again, and its negative button, labelled Exit,
		// finishes the activity.
		AlertDialog again = licenceDialog();
		assertEquals("Exit", again.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void aLicenceErrorShowsItsDialogWhoseOkFinishes() {
		// The message from a failed check becomes the dialog text, and OK finishes the activity.
		game.OnDRMCheckError("Licence server error");
		Host.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Licence server error", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(activity.isFinishing());
	}
	
	/**
	 * Compares the visibility of the four on-screen buttons in the order select, back, fire,
	 * pause; passing fewer than four values throws an index error.
	 */
	void assertShown(int... visibilities) {
		int[] ids = { R.id.aselect, R.id.bback, R.id.afire, R.id.bpause };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(visibilities[i], activity.findViewById(ids[i]).getVisibility());
		}
	}
	
	@Test
	public void theEngineShowsAndHidesTheInstructions() {
		// Menu instructions show select and back, gameplay instructions show fire and pause, and
		// hiding sets all four to GONE.
		renderer.ShowMenuInstructions();
		Host.idle();
		assertShown(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE);
		renderer.ShowGameplayInstructions();
		Host.idle();
		assertShown(View.GONE, View.GONE, View.VISIBLE, View.VISIBLE);
		renderer.HideInstructions();
		Host.idle();
		assertShown(View.GONE, View.GONE, View.GONE, View.GONE);
	}
	
	@Test
	public void introCompleteLiftsTheFreezeAndPauseSuspendsTheEngine() {
		// freezeInput is static, so the test sets it itself, and intro completion must clear it.
		GameView.freezeInput = true;
		renderer.OnIntroComplete();
		Host.idle();
		assertFalse(GameView.freezeInput);
		
		ShadowWifiManager wifi = shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE));
		// One Wi-Fi lock is held while the game runs; pausing suspends the engine and releases the
		// lock, and resuming takes it again.
		assertEquals(1, wifi.getActiveLockCount());
		controller.pause();
		assertEquals("NativeSuspend", Engine.last("NativeSuspend"));
		assertEquals(0, wifi.getActiveLockCount());
		controller.resume();
		assertEquals(1, wifi.getActiveLockCount());
	}
	
	@Test
	public void theStoreAndInfoButtonsOpenMoreGamesAndWebPagesOpenTheirUrl() {
		// The store button text is overridden at start-up; whatever page name is passed, the store
		// button opens the more-games screen with dynamic URLs on.
		assertEquals("SetStoreButtonTextOverride More Games", Engine.last("SetStoreButtonTextOverride"));
		renderer.ShowStoreWebPage("unused");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MoreGamesActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("dynamic_urls", false));
		renderer.ShowInfoPage();
		assertEquals(MoreGamesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// A plain web page is opened by an intent that carries the URL as its data.
		renderer.ShowWebPage("http://example.com/");
		assertEquals("http://example.com/", shadowOf(activity).getNextStartedActivity().getDataString());
	}
	
	@Test
	public void theWebPageScreenLoadsItsUrl() {
		// The web screen is built directly with a url extra and must load that URL into the
		// WebView, the first child of its content view.
		Intent intent = new Intent(activity, WebViewActivity.class).putExtra("url", "file:///android_asset/infopage/index.html");
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		WebView web_view = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("file:///android_asset/infopage/index.html", shadowOf(web_view).getLastLoadedUrl());
	}
}
