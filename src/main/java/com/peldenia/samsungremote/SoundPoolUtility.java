/*
 * Plays short sound effects through one shared SoundPool. initialize loads the raw resources named
 * in IDS and maps each name to its sample id. playSound scales the volume to the music stream's
 * current level, loads unknown names on demand and records the stream id that stop later uses.
 * initialize must run first, because playSound reads mContext.
 */
package com.peldenia.samsungremote;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

public class SoundPoolUtility {
	public static final String TAG = "SoundPoolUtility";
	private boolean isLoaded;
	public static final String [] IDS = 
	{
			"left", "right", "click"
	};
////////////////////////////////////////////
//// 전역/멤버 변수 정의
////////////////////////////////////////////
	private Context mContext;					
	/**
	 * Created eagerly when the class loads, and getInstance returns it.
	 */
	private static SoundPoolUtility singleton = new SoundPoolUtility();
	private SoundPool mSoundPool;						//SoundPool 객체
	private HashMap<String, Integer>	mMapSound;	// 효과음 재생을 위한 HashMap
	private HashMap<String, Integer>	mMapStream;	// stream id of each sound's latest play, for stop
	
	
//// 클래스 생성자 /////////////////////////////////////	
	@SuppressWarnings("deprecation")
	public SoundPoolUtility(){
		isLoaded = false;
		mContext = null;
		mMapSound = new HashMap<String, Integer>();
		mMapStream = new HashMap<String, Integer>();
		// Allows at most two streams at once on the music stream, with quality 0.
		mSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		mSoundPool.setOnLoadCompleteListener(
				new SoundPool.OnLoadCompleteListener(){
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				// Set when any sample finishes loading, whatever its status.
				isLoaded = true;
			}
		});
	}

	
//	효과음 사용의 초기화 메소드	
	public void initialize(Context ctx) throws IOException{
		this.mContext = ctx;
		Log.d(TAG, "Initialize >>>>SoundPoolUtility");
		
		for( int i= 0; i < IDS.length; i++ )
		{
			// getIdentifier returns 0 when no raw resource has that name.
			int id = mContext.getResources().getIdentifier(IDS[i], "raw", mContext.getPackageName()); 
			mMapSound.put(IDS[i], mSoundPool.load(mContext, id, 1));
		}
	}

	public static SoundPoolUtility getInstance(){
		return singleton;
	}
	
	public void playSound(String soundId){
	
	AudioManager mgr = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
	float actualVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
	float maxVolume = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	// Ratio of current to maximum stream volume, e.g. 5 of 15 gives 0.333 for both channels.
	float volume = actualVolume / maxVolume;
	Log.d(TAG, "volume :"+volume + "isLoaded:"+isLoaded);
		if(isLoaded){
			if(mMapSound.containsKey(soundId)){
				int key = mMapSound.get(soundId);
				// Priority 0, no loop, rate 1; the new stream id replaces the previous one, so
				// stop affects only the latest play.
				mMapStream.put(soundId, mSoundPool.play(key, volume, volume, 0, 0, 1)); 
				Log.d(TAG, "play :"+soundId);
			}
			else{
				// The name must match a raw resource, since addSoundData looks it up the same way
				// initialize does.
				addSoundData(soundId);
				int key = mMapSound.get(soundId);
				mMapStream.put(soundId, mSoundPool.play(key, volume, volume, 0, 0, 1)); 
				Log.d(TAG, "addsound after play :"+soundId);
			}
		}
	
	}
		
		
	private void addSoundData(String id){
		int rawId = mContext.getResources().getIdentifier(id, "raw", mContext.getPackageName());	
		mMapSound.put(id, mSoundPool.load(mContext, rawId, 1));
	}
	// 해당 효과음 중지
	public void stop (String soundId){
		// Unboxing throws NullPointerException for a name that was never played.
		int key = mMapStream.get(soundId);					// 일단 해쉬테이블에서 해당 상수를 가져옴(KEY로 사용할)
		mSoundPool.stop(key);
	}
	
	public void removeAll(){
		// After release the pool cannot play again, and the name-to-sample map is emptied.
		mSoundPool.release();
		mMapSound.clear();
		
	}
}
