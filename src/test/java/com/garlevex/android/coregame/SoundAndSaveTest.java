/*
 * Tests the game's audio and saved-game paths: music and sound-effect loading through the renderer
 * and the sound player, and writing a save file, then reading it back. Every test uses the data
 * directory that WadFileReader.GetSDDataDir gives for the package, where the wad audio is expected
 * to have been extracted during start-up.
 */
package com.garlevex.android.coregame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import enginestub.Host;

@RunWith(RobolectricTestRunner.class)
public class SoundAndSaveTest {
	GameBase game;
	GameRenderer renderer;
	File dataDir;
	
	@Before
	public void start() throws Exception {
		Host.start();
		game = GameBase.TheGame;
		renderer = game.mGLView.mRenderer;
		dataDir = WadFileReader.GetSDDataDir(game.mGameActivity.getPackageName());
	}
	
	@Test
	public void theWadAudioIsExtractedAtStartAndMusicPlaysThatCopy() {
		// The extracted file must already exist after start-up, before any load call; the music
		// player must then use that file's URI, and PlayMusic(0) must both play and loop.
		assertTrue(new File(dataDir, "music.mp3").exists());
		renderer.LoadMusic("music.mp3");
		Host.idle();
		renderer.PlayMusic(0);
		Host.idle();
		ShadowMediaPlayer player = shadowOf(game.mSoundPlayer.MusicPlayer);
		assertEquals(Uri.fromFile(new File(dataDir, "music.mp3")), player.getSourceUri());
		assertTrue(game.mSoundPlayer.MusicPlayer.isPlaying());
		assertTrue(game.mSoundPlayer.MusicPlayer.isLooping());
	}
	
	@Test
	public void musicFallsBackToTheRawResourceThenTheFallbackTrack() {
		// The raw resource id is looked up by name at run time; a track name matching it loads
		// from the resource, and an unknown name falls back to the same track and sets
		// CurrentMusic to it.
		int minuet = game.mGameActivity.getResources().getIdentifier("boccherini_minuet", "raw", game.mGameActivity.getPackageName());
		game.mSoundPlayer.LoadMusic("Boccherini-Minuet.mp3");
		assertEquals(minuet, shadowOf(game.mSoundPlayer.MusicPlayer).getSourceResId());
		
		game.mSoundPlayer.LoadMusic("no-such-track.mp3");
		assertEquals(minuet, shadowOf(game.mSoundPlayer.MusicPlayer).getSourceResId());
		assertEquals("boccherini_minuet.mp3", game.mSoundPlayer.CurrentMusic);
		
		// PlayMusic(1) plays without looping, unlike PlayMusic(0); the music volume set next is
		// expected as the player's left volume.
		game.mSoundPlayer.PlayMusic(1);
		assertFalse(game.mSoundPlayer.MusicPlayer.isLooping());
		renderer.SetMusicVolume(0.5f);
		assertEquals(0.5f, shadowOf(game.mSoundPlayer.MusicPlayer).getLeftVolume(), 0);
		
		// Pausing and then resuming must restart the current track.
		game.mSoundPlayer.OnPause();
		game.mSoundPlayer.OnResume();
		assertTrue("resume restarts the current track", game.mSoundPlayer.MusicPlayer.isPlaying());
		renderer.StopMusic();
		Host.idle();
		assertFalse(game.mSoundPlayer.MusicPlayer.isPlaying());
	}
	
	@Test
	public void soundEffectsUseSlotsAndPlayOnlyWhenLoaded() {
		SoundPlayerSoundPool sounds = (SoundPlayerSoundPool) game.mSoundPlayer;
		// Loading the same file twice gives the same slot; the two-argument form puts the sound
		// into slot 5, whose lookup entry must then be zero or more.
		int slot = renderer.LoadAudioFile("music.mp3");
		assertEquals(slot, renderer.LoadAudioFile("music.mp3"));
		renderer.LoadAudioFile("music", 5);
		assertTrue(sounds.SoundLookup[5] >= 0);
		renderer.SetSFXVolume(0.25f);
		// A positive stream id means the sample played; the volume recorded with that playback
		// must be the SFX volume set just before.
		assertTrue(renderer.PlayAudioSample(slot, 0, 1) > 0);
		assertEquals(0.25f, shadowOf(sounds.GameSounds).getPathPlaybacks(new File(dataDir, "music.mp3").getPath()).get(0).leftVolume, 0);
		
		// An empty slot and the WaitForActivity flag both give -1; the flag is static, so it is
		// reset to keep later tests unaffected.
		assertEquals("an empty slot does not play", -1, renderer.PlayAudioSample(7, 0, 1));
		GameBase.WaitForActivity = true;
		assertEquals("nothing plays while waiting for the activity", -1, renderer.PlayAudioSample(slot, 0, 1));
		GameBase.WaitForActivity = false;
	}
	
	@Test
	public void savedDataReadsBackWithTheMirrorCopyFirst() {
		byte[] saved = { 1, 2, 3, 4 };
		// Reading a file that was never written fails.
		assertFalse("never written", renderer.OpenGameDataFileForRead("save.dat"));
		// From N on, the platform throws on MODE_WORLD_READABLE.
		game.mGameActivity.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
		// The write must still succeed with the target set to N, and the four bytes must land in
		// the data directory.
		assertTrue("saves where world-readable files are refused", renderer.OpenGameDataFileForWrite("save.dat"));
		renderer.GameDataFileWrite(saved, 4);
		renderer.CloseWriteGameDataFile();
		assertEquals(4, new File(dataDir, "save.dat").length());
		
		byte[] read = new byte[8];
		// The external-storage stream is opened first; asking for 8 bytes returns the 4 that
		// exist.
		assertTrue(renderer.OpenGameDataFileForRead("save.dat"));
		assertTrue(GameBase.SDSavedGameDataInputStream != null);
		assertEquals(4, renderer.GameDataFileRead(read, 8));
		renderer.CloseReadGameDataFile();
		assertArrayEquals(saved, java.util.Arrays.copyOf(read, 4));
		
		// With external storage unmounted, the read still finds all 4 bytes, so another copy must
		// be read instead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertTrue(renderer.OpenGameDataFileForRead("save.dat"));
		assertEquals(4, renderer.GameDataFileRead(read, 8));
		renderer.CloseReadGameDataFile();
	}
}
