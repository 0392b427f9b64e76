/*
 * Plays audio files one after another. The constructor creates every player up front. start sets
 * the position, and playNext starts the current file and uses a one-shot Timer to call itself
 * again before the clip ends. Each player releases itself when it completes.
 */
package sounds;

import android.media.MediaPlayer;
import android.net.Uri;

import lanvorix.taxi.app.MainActivity;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class SequenceMediaPlayer implements MediaPlayer.OnCompletionListener{
	
	private MediaPlayer[] players;

	private int file_index;
	
	public boolean has_started = false;
    
    public SequenceMediaPlayer(File[] fileList){
    	players = new MediaPlayer[fileList.length];
    	
    	file_index = 0;
    	int counter = 0;
		for (File file : fileList) {
	        MediaPlayer mp;
			Uri uri = Uri.fromFile(file);
			
			// create returns null when the file can't be prepared. Such slots stay null, and
			// playNext skips them.
			mp = MediaPlayer.create(MainActivity.getActivity().getApplicationContext(), uri);
			
			if(mp != null)
				mp.setOnCompletionListener(this);
			
			players[counter] = mp;
	    	counter++;
		}
    }

	@Override
	public void onCompletion(MediaPlayer mp) {
		mp.release();
	}
    
    public void playNext(){
    	
    	// An index at or past the end stops the sequence, so start with an out-of-range index
    	// plays nothing.
    	if(file_index < players.length){
    		if((players != null)&&(players[file_index]  != null)){
    			players[file_index].start();
    			file_index++;
        	   	// schedule the next file to play at the completion of this one
    			if(file_index < players.length){    
	               final Timer tmr = new Timer();
	               tmr.schedule(
	                  new TimerTask(){
	                     public void run(){
	                    	 playNext();
	                    	 // its one task done, the timer's thread ends
	                    	 tmr.cancel();
	                     }
	                  }, (long)(players[file_index - 1].getDuration()*0.8));
    			}
        	 }
    		else {
    			// Skips a slot whose player couldn't be created and tries the next one at once.
    			file_index++;
    			playNext();
    		}
         }
    }
    
    /**
     * A null index starts from the first file.
     */
    public void start(Integer index){
    	if(index==null)
    		file_index = 0;
    	else
    		file_index = index;
    	has_started = true;
    	playNext();
    }
}
