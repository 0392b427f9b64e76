/*
 * Plays the app's short sounds through one SoundPool held by a static instance. Init must run
 * before any static play method, since they all read _instance. Init loads every Sounds resource
 * and binds a SeekBar whose progress, 0 to 100, becomes the playback volume and is saved to
 * Settings. Sounds not preloaded are loaded on first play, and a sequence plays one clip per
 * second through Timers.
 */
package sounds;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.widget.SeekBar;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import objects.Settings;

public class SoundManager {

	private static SoundManager _instance;
	private SoundPool mSoundPool;
	/**
	 * Maps a raw resource id to the sound id that SoundPool returned when loading it.
	 */
	private HashMap<Integer, Integer> mSoundPoolMap;
	private AudioManager mAudioManager;
	private Context mContext;
	/**
	 * Volume as a percentage from 0 to 100; the play calls divide it by 100.
	 */
	private float volume;

	public static void Init(Context theContext, float vlm, SeekBar volumeSeekBar){
		_instance = new SoundManager(theContext, vlm, volumeSeekBar);
	}
	
	@SuppressWarnings("deprecation")
	private SoundManager(Context theContext, float vlm, final SeekBar volumeSeekBar){
		mContext = theContext;
		// Up to 4 sounds can play at once on the music stream.
		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		mSoundPoolMap = new HashMap<Integer, Integer>();
		mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		volume = vlm;
		volumeSeekBar.setProgress((int)volume);
		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {					
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}										
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}	
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Each change is saved at once, so the stored setting follows the bar without a
				// separate save step.
				volume = progress;
				Settings.get_instance().setVolume((int)volume);
			}
		});
		// Init Sounds
		initSounds();
	}
	private void initSounds(){
		// Read & Init All Sounds
		for(Sounds snd : Sounds.values()){
			addSound(snd);
		}
	}
	public void addSound(int soundId){
		mSoundPoolMap.put(soundId, mSoundPool.load(mContext, soundId, 1));
	}
	public void addSound(Sounds sound){
		mSoundPoolMap.put(sound.getId(), mSoundPool.load(mContext, sound.getId(), 1));
	}
	
	public static void playSound(int id){
		// A volume of 75, for example, plays at 0.75 on both channels.
		float streamVolume = _instance.volume/100;
		if(!_instance.mSoundPoolMap.keySet().contains(id))
			_instance.addSound(id);
		_instance.mSoundPool.play(_instance.mSoundPoolMap.get(id), streamVolume, streamVolume, 1, 0, 1f);
	}
	
	/**
	 * ids needs at least one entry. The first sound plays now, and the rest go to a new call one
	 * second later. So [A, B, C] plays A at 0 s, B at 1 s and C at 2 s, whatever the clip lengths.
	 */
	public static void playSoundSequence(final Sounds[] ids){
		final int id = 0;
		float streamVolume = _instance.volume/100;
		if(!_instance.mSoundPoolMap.keySet().contains(ids[id].getId()))
			_instance.addSound(ids[id].getId());
		_instance.mSoundPool.play(_instance.mSoundPoolMap.get(ids[id].getId()), streamVolume, streamVolume, 1, 0, 1f);
		
		if(ids.length>1){
			final Timer next = new Timer();
			next.schedule(new TimerTask() {
				
				@Override
				public void run() {

					if(ids.length-1 >= 0){
						Sounds[] next_ids = new Sounds[ids.length-1];
						for(int c=1; c<ids.length;c++)
							next_ids[c-1] = ids[c];
						playSoundSequence(next_ids);
					}
					// its one task done, the timer's thread ends
					next.cancel();
				}
			}, 1000);
		}
	}
	
	/**
	 * Uses the system music stream level instead of the stored volume, so level 5 of 15 gives
	 * 0.33. A loop value of -1 repeats until stopped. index must be a resource id already loaded,
	 * since the map is read without a check.
	 */
	public void playLoopedSound(int index) {
		float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, -1, 1f);
	}
	
	public static void playSound(Sounds sound) {
		playSound(sound.getId());
	}
}
