/*
 * Tests the game-specific screens: the options menu, the more-games screen with and without
 * dynamic URLs, the parsing of configuration lines and the landscape warning. Each test reaches
 * the game as MiniSquadronGame.MiniSquadron through GameBase.TheGame after Host.start, and builds
 * the more-games and info screens directly with Robolectric.
 */
package garlevex.android.minisquadron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garlevex.android.coregame.CoreGameActivity;
import com.garlevex.android.coregame.GameBase;
import com.garsazo.minisquadron.gamestick.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import enginestub.Host;

@RunWith(RobolectricTestRunner.class)
public class GameScreensTest {
	CoreGameActivity activity;
	MiniSquadronGame.MiniSquadron game;
	
	@Before
	public void start() throws Exception {
		activity = Host.start().get();
		game = (MiniSquadronGame.MiniSquadron) GameBase.TheGame;
	}
	
	@Test
	public void theOptionsMenuOpensAboutAndExits() {
		// About must start the info screen, which is then built to check that it sets up; Exit
		// must finish the activity. The more-games screen must offer the same two items.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.aboutitem));
		assertEquals(InfoScreen.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		Robolectric.buildActivity(InfoScreen.class).setup();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.exititem));
		assertTrue(activity.isFinishing());
		
		MoreGamesActivity more_games = Robolectric.buildActivity(MoreGamesActivity.class, new Intent().putExtra("dynamic_urls", true)).setup().get();
		assertTrue(shadowOf(more_games).clickMenuItem(R.id.aboutitem));
		assertEquals(InfoScreen.class.getName(), shadowOf(more_games).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(more_games).clickMenuItem(R.id.exititem));
		assertTrue(more_games.isFinishing());
	}
	
	@Test
	public void moreGamesShowsEntriesWithTextAndClickableImages() {
		Intent intent = new Intent().putExtra("dynamic_urls", true);
		MoreGamesActivity more_games = Robolectric.buildActivity(MoreGamesActivity.class, intent).setup().get();
		String link = "http://market.android.com/details?id=com.garsazo.minisquadron.gamestick";
		// With dynamic URLs, the first entry shows its description and an empty URL text, and its
		// image opens the store link when clicked; entries 2 and 4 are hidden.
		assertTrue(((TextView) more_games.findViewById(R.id.gameDesc1)).getText().toString().startsWith("MiniSquadron:"));
		assertEquals("", ((TextView) more_games.findViewById(R.id.gameurl1)).getText().toString());
		assertTrue(more_games.findViewById(R.id.CarouselImageView1).performClick());
		assertEquals(link, shadowOf(more_games).getNextStartedActivity().getDataString());
		assertEquals(View.GONE, more_games.findViewById(R.id.gamescreen2).getVisibility());
		assertEquals(View.GONE, more_games.findViewById(R.id.gamescreen4).getVisibility());
	}
	
	@Test
	public void withoutDynamicUrlsTheLinkShowsAsText() {
		Intent intent = new Intent().putExtra("dynamic_urls", false);
		MoreGamesActivity more_games = Robolectric.buildActivity(MoreGamesActivity.class, intent).setup().get();
		// Without dynamic URLs, the link is printed as text and the image takes no click, so
		// performClick returns false.
		assertTrue(((TextView) more_games.findViewById(R.id.gameurl1)).getText().toString().startsWith("http://market.android.com/"));
		assertFalse(more_games.findViewById(R.id.CarouselImageView1).performClick());
	}
	
	@Test
	public void withMoreGamesOffTheStoreButtonOpensAbout() {
		// Only the exact value true sets the flag, so True leaves it false; spaces before the
		// colon make a different key, so the false that follows has no effect. Once the flag is
		// cleared, the store button opens the info screen.
		game.ParseGMGLine("MoreGames-Enabled:True");
		assertFalse("only exactly true counts", game.mEnableMoreGamesButton);
		game.ParseGMGLine("MoreGames-Enabled:true");
		game.ParseGMGLine("MoreGames-Enabled : false");
		assertTrue("spaces before the colon make another key", game.mEnableMoreGamesButton);
		game.ParseGMGLine("MoreGames-Enabled:false");
		game.OnStoreButtonPressed();
		assertEquals(InfoScreen.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
	
	@Test
	public void turningOutOfLandscapeWarnsOnce() {
		// An angle of 0 shows the warning toast; at 10 the same toast is kept instead of a new one
		// being made, and 270 clears it to null.
		game.mOrientationListener.onOrientationChanged(0);
		assertEquals("MiniSquadron can only be played in landscape mode", ShadowToast.getTextOfLatestToast());
		Toast warning = game.mToast;
		game.mOrientationListener.onOrientationChanged(10);
		assertSame(warning, game.mToast);
		game.mOrientationListener.onOrientationChanged(270);
		assertNull(game.mToast);
	}
	
	@Test
	public void appDescriptionParsingRules() {
		MoreGamesActivity more_games = Robolectric.buildActivity(MoreGamesActivity.class, new Intent().putExtra("dynamic_urls", true)).setup().get();
		// Spaces may surround the separator, whether a colon or an equals sign, and the value
		// keeps its own colons; the operator link goes to index 3 and the text for app 2 to index
		// 1, leaving link 1 null.
		more_games.ParseAppDescriptionLine("MoreGames-Operator : http://operator.example:8080/games");
		assertEquals("http://operator.example:8080/games", more_games.ItemLinks[3]);
		more_games.ParseAppDescriptionLine("TEXT_ID_MORE_GAMES_APP2_TEXT = Fly: now");
		assertEquals("Fly: now", more_games.ItemStrings[1]);
		assertNull(more_games.ItemLinks[1]);
	}
}
