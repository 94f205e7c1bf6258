/*
 * Plays short sounds through one static SoundPool on the music stream, keeping all state in static
 * fields, so the singleton instance holds nothing. initSounds must run first, then loadSounds,
 * which maps ids 1 to 3 to raw resources. playSound scales volume by the current music volume and
 * records the stream it started. stopSound stops that stream, and cleanup releases the pool.
 */
package com.caltalor.candy_swap_swap;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundManager 
{
	private static SoundManager _instance;
	private static SoundPool mSoundPool;
	/**
	 * Maps caller ids to the sample ids returned by SoundPool.load.
	 */
	private static HashMap mSoundPoolMap;
	// The stream each sound last played on, which stopSound stops.
	private static HashMap<Integer, Integer> mStreamMap;
	private static AudioManager  mAudioManager;
	private static Context mContext;
	/**
	 * Mute flag, checked only by playSound.
	 */
	private static boolean isPlaying = true;
	
	private SoundManager()
	{	}
	
	public static SoundManager getInstance() 
	{
		synchronized(SoundManager.class)
		{
			if (_instance == null)
				_instance = new SoundManager();
		
			return _instance;
		}

	}
	
	public static void initSounds(Context theContext) 
	{	     
		mContext = theContext;
		// Up to 4 simultaneous streams, sample-rate quality 0.
		mSoundPool= new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		mSoundPoolMap = new HashMap();
		mStreamMap = new HashMap<Integer, Integer>();
		mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
	}
        
    public static void addSound(int id, int SoundID)
    {    	
    	// load returns a sample id at once, while decoding continues in the background.
    	mSoundPoolMap.put(id, mSoundPool.load(mContext, SoundID, 1));
    }
    
    public static void setPlaying(boolean is)
	{
		isPlaying = is;
	}
    public static void loadSounds()
    {
    	addSound(1, R.raw.click);
        addSound(2, R.raw.winner);
        addSound(3, R.raw.palmas);
    }
    
    public static void playSound(int id, float speed)
    {    
    	if(isPlaying)
    	{
    		// Before initSounds these are null and the call does nothing.
    		if(mAudioManager != null && mSoundPoolMap != null)
    		{
				float streamVolumeCurrent = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		        float streamVolumeMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		        // Example: volume 6 of max 15 gives 0.4 for both channels. The sound plays at
		        // priority 1 with no loop, and speed is the playback rate.
		        float volume = streamVolumeCurrent / streamVolumeMax;
		        mStreamMap.put(id, mSoundPool.play((Integer) mSoundPoolMap.get(id), volume, volume, 1, 0, speed));
    		}
    	}
    	
		

    }
    public static void stopSound(int id)
    {
    	// For an id never played, stream id 0 is passed.
    	mSoundPool.stop(mStreamMap.getOrDefault(id, 0));
    }
    /**
     * Afterwards the pool is null, so initSounds must run again before further use.
     */
    public static void cleanup() 
    {
    	mSoundPool.release();
        mSoundPool = null;
        mSoundPoolMap.clear();
        mAudioManager.unloadSoundEffects();
        _instance = null;
    }
}
