/*
 * The host device's part of a run under Robolectric: the package manager points at the app's APK,
 * external storage is mounted and the media player plays the audio it is given. Then the app starts
 * as Android starts it, from the manifest's Application and launcher activity, through its
 * background start-up task to the main screen.
 */
package enginestub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.garlevex.android.coregame.CoreGameActivity;
import com.garlevex.android.coregame.CoreGameApp;
import com.garlevex.android.coregame.GameBase;

import java.util.Properties;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

public class Host {
	
	public static ActivityController<CoreGameActivity> start() throws Exception {
		Engine.reset();
		Context app = RuntimeEnvironment.getApplication();
		Properties build = new Properties();
		build.load(Host.class.getResourceAsStream("/com/android/tools/test_config.properties"));
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.sourceDir = build.getProperty("android_resource_apk");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		
		ActivityController<CoreGameActivity> controller = Robolectric.buildActivity(CoreGameActivity.class).setup();
		GameBase game = ((CoreGameApp) controller.get().getApplication()).GetGame();
		for (long end = System.currentTimeMillis() + 20000; game.mGLView == null; Thread.sleep(10)) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("the start-up task did not finish");
			}
			idle();
		}
		return controller;
	}
	
	/** Runs what is due on the main thread. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
