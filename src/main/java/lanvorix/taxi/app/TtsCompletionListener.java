/*
 * Waits for a batch of text-to-speech utterances to finish, then plays sound files in sequence.
 * Each completion removes its id from the owner's queue. Once the queue is empty, traversed_all is
 * set and no player has started, a SequenceMediaPlayer over the files starts.
 */
package lanvorix.taxi.app;

import android.speech.tts.TextToSpeech;

import java.io.File;

import sounds.SequenceMediaPlayer;

class TtsCompletionListener implements TextToSpeech.OnUtteranceCompletedListener {
		private final File[] uris;
		TtsCompletionListener(MainActivity.playTTSText text, File[] uris){
			owner = text;
			this.uris= uris;
			
		}
		@Override
		public void onUtteranceCompleted(String utteranceId) {
			owner.queue.remove(utteranceId);
			MainActivity.logd("TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID",utteranceId);
			if(owner.queue.size()==0 && owner.traversed_all && (owner.player==null || !owner.player.has_started)){
			
				try {
					owner.player = new SequenceMediaPlayer(uris);
					owner.player.start(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}
		

		
		final MainActivity.playTTSText owner;
	
		
	}
