/*
 * Plays one background music track through Android's MediaPlayer and gives empty or -1-returning
 * sound-effect methods for subclasses to override. The constructor unpacks audio from asset packs
 * in the APK into the local data directory, and LoadMusic prefers a copy found there over a raw
 * resource whose name it derives from the file name. CurrentMusic remembers the loaded track, so
 * OnResume can rebuild and replay it after OnPause; StopMusic and OnDestroy clear it. PlayMusic
 * needs a prior LoadMusic, since it acts only when a player exists.
 */
package com.garlevex.android.coregame;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.File;

public class SoundPlayerBase 
{
	/**
	 * Gain from 0 to 1, used for both channels; it is kept across track loads and applied again
	 * each time PlayMusic starts a track.
	 */
	public float MusicVolume = 1.0f;
	
	
    /**
     * Path last passed to LoadMusic; while non-null, OnResume reloads and restarts it.
     */
    String CurrentMusic = null;
    
	/**
	 * Null until a track loads; LoadMusic releases any earlier player first, so at most one
	 * exists.
	 */
	MediaPlayer MusicPlayer = null;
	
	GameBase mGame = null;
	
	
	SoundPlayerBase(GameBase game)
	{
		mGame = game;
		// Extraction is started here, before any load call can be made on this object.
		ExtractAudioToLocalStorage(true);
	}
	
	/**
	 * -1 means no sample slot here; subclasses return a real id.
	 */
	public int LoadAudioFile(String file_name)
	{
		return -1;
	}
	
	public void LoadAudioFile(String file_name, int sample_id)
	{	
	}	
	
	public int PlayAudioSample(int sample_id, int looping)
	{
		return -1;
	}
	
	public void StopAudioSample(int sample_id, int stream_id)
	{
		
	}
	
	public void SetSFXVolume(float new_volume)
	{
	
	}
	
	public void SetStreamPitchScale(int stream_id, float pitch_scale)
	{
		
	}
	
	public void SetStreamVolume(int stream_id, float volume)
	{
		
	}


	
	/**
	 * Only pauses; the player and CurrentMusic are kept, though OnResume builds a fresh player
	 * anyway.
	 */
	void OnPause()
	{
		if( MusicPlayer != null && MusicPlayer.isPlaying() )
		{
			MusicPlayer.pause();
		}
	}
	
	
	/**
	 * Rather than resuming the paused player, the track is reloaded from CurrentMusic and started
	 * with -1 loops, which PlayMusic treats as looping.
	 */
	void OnResume()
	{
		if( CurrentMusic != null )
		{
			LoadMusic(CurrentMusic);
			PlayMusic(-1);
		}
	}
	
	void OnDestroy()
	{
		if( MusicPlayer != null )
		{
			// stop() can throw IllegalStateException in some player states; catching it lets
			// release() still run.
			try
			{
				MusicPlayer.stop();
			}
			catch (IllegalStateException e) 
			{
				Log.e(GameBase.TAG, "Mediaplayer can't be stopped - " + e.toString());
			}
			
			MusicPlayer.release();
			MusicPlayer = null;
		}
		
		CurrentMusic = null;

	}
	
	public void LoadMusic(String path)
	{
		// Recorded before loading, so the path is remembered even when the player can't be
		// created.
		CurrentMusic = path;
			
		if( MusicPlayer != null )
		{
			MusicPlayer.stop();
			MusicPlayer.release();
			MusicPlayer = null;
		}
		
		
		
		// A copy in the local data directory, such as one extracted from a wad pack, takes
		// priority over bundled resources.
		File sd_music_file = new File(WadFileReader.GetSDDataDir(mGame.mGameActivity.getPackageName()), path);
		
		if( sd_music_file.exists() )
		{
			// MediaPlayer.create returns null when it fails, and PlayMusic then does nothing.
			MusicPlayer = MediaPlayer.create(mGame.mGameActivity, Uri.fromFile(sd_music_file));	
		}
		else
		{
			Resources res = mGame.mGameActivity.getResources();
		
			// Raw resource names are lowercase with underscores: dropping the last four characters
			// (the extension) turns "Title-Theme.mp3" into "title_theme".
			Log.w("music" ,"LoadMusic  looking for " + path.substring(0,path.length() - 4).replace('-','_').toLowerCase() );
			int resource_id = res.getIdentifier( path.substring(0,path.length() - 4).replace('-','_').toLowerCase(), "raw", mGame.mGameActivity.getPackageName());
	
			// getIdentifier returns 0 when no such resource exists.
			if( resource_id != 0 )
			{
				MusicPlayer = MediaPlayer.create(mGame.mGameActivity, resource_id);
			}
			else
			{
				Log.e("MINISQUADRON" ,"can't  find music resource");
				// Retries with a fixed fallback track; CurrentMusic then holds that name.
				LoadMusic("boccherini_minuet.mp3");
			}	
		}
	}
	
	public void PlayMusic(int num_loops)
	{
		if( MusicPlayer != null )
		{
			try
			{
				Log.d(GameBase.TAG, "Play music " + num_loops + " volume" + MusicVolume);
				// Only num_loops of 1 plays once; any other value, such as -1 or 0, loops forever.
				MusicPlayer.setLooping( num_loops != 1 );
				MusicPlayer.setVolume(MusicVolume, MusicVolume);
				MusicPlayer.start();
	
			}
			catch (IllegalStateException e) 
			{
				Log.e("Minisquadron" ,"can't start music");
			}
		}
		
	}
	
	public void StopMusic()
	{
		// Forgotten, so OnResume does not restart a track the game stopped.
		CurrentMusic = null;
		if( MusicPlayer != null )
		{
			try
			{	
				if( MusicPlayer.isPlaying() )
				{
					MusicPlayer.stop();
				}
			}
			catch (IllegalStateException e) 
			{
				Log.e("Minisquadron" ,"can't stop music");
			}
		}
	}
	
	public void SetMusicVolume(float v)
	{
		float volume_change = MusicVolume - v;
		// Changes under 0.0001 are ignored; at volume 0.5, a request for 0.50002 makes no player
		// call.
		if( Math.abs(volume_change) < 0.0001 )
		{
			return;
		}
		MusicVolume = v;
		// A loaded track changes at once; otherwise the stored value is applied by the next
		// PlayMusic.
		if( MusicPlayer != null )
		{
			try
			{	
				MusicPlayer.setVolume(MusicVolume, MusicVolume);
			}
			catch (IllegalStateException e) 
			{
				Log.e(GameBase.TAG ,"Can't set music volume " + e.toString());
			}
		}
	}

	
	/**
	 * Walks the "resources" asset folder; each .wad entry is read in place from the APK at its
	 * offset and size, and its mp3 files are written to the local data directory, while a bare
	 * .mp3 asset is only logged.
	 */
	void ExtractAudioToLocalStorage(final boolean extract_sfx)
	{
		 mGame.ProcessAssetsOnCallingThread(mGame.mGameActivity.getAssets(), "resources", new  GameBase.ProcessAssetsListener() 
		 {
			 @Override
			 public void OnAssetFound(String asset_name, long offset, long size, boolean compressed)
			 {
				 if( asset_name.endsWith(".mp3") )
				 {
					 Log.w(GameBase.TAG, "Found mp3 in assets but extrqct from apk not yet implemented");
				 }
				 else if( asset_name.endsWith(".wad") )
				 {
					 ApplicationInfo appinfo;
					
					 try 
					 {
						 appinfo = mGame.mGameActivity.getPackageManager()
						   .getApplicationInfo( mGame.mGameActivity.getPackageName(), 0);

						 // sourceDir is the installed APK's path; the asset entry is located
						 // inside it by offset and size.
						 File apk_file = new File( appinfo.sourceDir );
						 if( apk_file != null )
						 {
							WadFileReader wad_file = new WadFileReader(apk_file, (int)offset, (int)size);
							wad_file.ExtractFilesOfType("mp3", WadFileReader.GetSDDataDir(mGame.mGameActivity.getPackageName()).getPath(), false);
							if( extract_sfx )
							{
								wad_file.ExtractFilesOfType("mp3", WadFileReader.GetSDDataDir(mGame.mGameActivity.getPackageName()).getPath(), false);
							}
						 }
					 }
					 catch (PackageManager.NameNotFoundException e) 
					 {
						e.printStackTrace();
					 }
				 }
			 }
		});
	}
}
