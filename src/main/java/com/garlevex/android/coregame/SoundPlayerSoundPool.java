/*
 * Plays short sound effects through a SoundPool, on top of the music handling it inherits. A
 * sample id is an index into two parallel 60-slot arrays: mFileNames records which file owns a
 * slot, and SoundLookup holds its SoundPool sound id or a negative value while nothing is loaded.
 * LoadAudioFile(name) reuses a slot already holding that name, or else claims the first free one
 * and loads the file from the local data directory or from the "resources" assets. Play, stop,
 * rate and volume calls then go through those ids, and OnDestroy releases the pool.
 */
package com.garlevex.android.coregame;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class SoundPlayerSoundPool extends SoundPlayerBase 
{
	/**
	 * Gain for both channels of each new effect stream; streams already playing keep their volume.
	 */
	public float SFXVolume = 1.0f;
	
	private final int SLOT_FREE = -2;
	private final int SLOT_ALLOCATED = -1;

	
	public SoundPool GameSounds;
	// a maximum of 60 sound files
	public int[] SoundLookup = new int[ 60 ];
	public String[] mFileNames = new String[60];
	
	public int[] mPausedSounds = new int[64];
	
	
	SoundPlayerSoundPool(GameBase game)
	{
		super(game);
		
		// At most 12 effect streams play at once.
		GameSounds = new SoundPool( 12, AudioManager.STREAM_MUSIC, 0);
		
		for( int i = 0; i < 60; ++i )
		{
			SoundLookup[ i ] = SLOT_FREE;
		}
		
	}
	
	@Override
	public int LoadAudioFile(String file_name)
	{
		// reuse the slot if this file is already loaded
		for( int i=0; i < mFileNames.length; i++ )
		{
			// Exact, case-sensitive match on the name.
			if( mFileNames[i] != null && mFileNames[i].equals(file_name) )
			{
				return i;
			}
		}

		int sample_id = AllocateAudioFile( file_name );
		// -1 when every slot is taken: nothing is loaded
		if( sample_id >= 0 )
			LoadAudioFile(file_name, sample_id);
		return sample_id;
	}
	
	public int AllocateAudioFile(String file_name)
	{
		for( int i=0; i < SoundLookup.length; i++ )
		{
			// if there is a free slot
			if( mFileNames[i] == null )
			{
				mFileNames[i] = new String(file_name);//make a copy
				LoadAudioFile(file_name, i);
				return i;
			}
		}

		// no free slot left
		return -1;
	}
	
	@Override
	public void LoadAudioFile(String file_name, int sample_id)
	{
		AssetManager assets = mGame.mGameActivity.getAssets();
		
		File sd_music_file = new File(WadFileReader.GetSDDataDir(mGame.mGameActivity.getPackageName()), file_name);
		
		if( sd_music_file.exists() )
		{
			String path = sd_music_file.getPath();
			
			// SoundPool loads in the background, so the sound may not be ready to play at once.
			SoundLookup[ sample_id ] = GameSounds.load( path, 1);
			
			Log.w("audio" ,"slot  " + sample_id + " [" + SoundLookup[ sample_id ] + "]used for audio file " + sd_music_file.getPath() );
		}
		else
		{
		
			try
			{
				// On IOException the slot keeps its previous value, SLOT_FREE for a new slot, so
				// plays of that id return -1.
				AssetFileDescriptor fd = assets.openFd("resources/" + file_name );
				SoundLookup[ sample_id ] = GameSounds.load( fd, 1);
				Log.w("audio" ,"slot  " + sample_id + " [" + SoundLookup[ sample_id ] + "]used for audio file resources/" + file_name );
				fd.close();
			}
			catch  (IOException e)
			{
				Log.e("MINISQUADRON" , e.getMessage());
			}
		}
	}	
	
	@Override
	public int PlayAudioSample(int sample_id, int looping)
	{
	
		Log.d("Soundsss", "IT SHOULD BLOODY PLAY");
		// Returns -1 without playing while GameBase.WaitForActivity is set or the slot holds no
		// sound; otherwise the SoundPool stream id, at priority 1 and normal rate, with looping as
		// a loop count (-1 forever, 0 once).
		return( !GameBase.WaitForActivity && SoundLookup[ sample_id ] >= 0  ? GameSounds.play(SoundLookup[ sample_id ], SFXVolume , SFXVolume, 1, looping, 1.0f) : -1);
	}
	
	@Override
	public void StopAudioSample(int sample_id, int stream_id)
	{
		if( SoundLookup[ sample_id ] >= 0 )
		{
			// stream_id is the value PlayAudioSample returned, not the slot index.
			GameSounds.stop(stream_id);
		}
	}
	
	@Override
	public void SetSFXVolume(float new_volume)
	{
		SFXVolume = new_volume;
	}
	
	@Override
	public void SetStreamPitchScale(int stream_id, float pitch_scale)
	{
		// range is 0.5 to 2.0
		float final_val = Math.max( 0.5f, Math.min(pitch_scale, 2.0f ) );
		// For example, 3.0 becomes 2.0 and 0.1 becomes 0.5.
		GameSounds.setRate( stream_id, final_val );
	}
	
	@Override
	public void SetStreamVolume(int stream_id, float volume)
	{
		GameSounds.setVolume(stream_id, volume, volume);
	}
	

	
	@Override
	void OnPause()
	{
		super.OnPause();
	}
	
	
	@Override
	void OnResume()
	{
		super.OnResume();
	}
	
	
	@Override
	void OnDestroy()
	{
		super.OnDestroy();
		
		// Nulled after release, so a repeated OnDestroy skips it.
		if( GameSounds != null )
		{
			GameSounds.release();
			GameSounds = null;
		}
	}
	
}
