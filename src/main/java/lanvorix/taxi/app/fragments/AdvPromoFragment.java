/*
 * Plays a promo video inside a fragment and closes the fragment when playback ends. onCreateView
 * takes the file name from the customer advert setting and plays that file from the app's cache
 * folder at quarter volume once it is prepared. onCompletion then asks the main activity to
 * dismiss the fragment.
 */
package lanvorix.taxi.app.fragments;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import lanvorix.taxi.app.MainActivity;
import lanvorix.taxi.app.R;

import gr.lanvorix.map.Storage;

import objects.Settings;

public class AdvPromoFragment extends Fragment implements MediaPlayer.OnCompletionListener {

	private View view;
	private VideoView videoView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.promo_video, container, false);
		this.videoView = (VideoView) view.findViewById(R.id.promo_videoView);

		// Only the text after the last '/' is kept, so "x/y/clip.mp4" gives "clip.mp4"; a value
		// with no '/' is used whole.
		String[] comps = Settings.get_instance().getCustomer_Adv().split("/");
		String filename = comps[(comps.length - 1)];

		String path = Storage.getAppSDCacheFolder() + "/" + filename;

		this.videoView.setVideoPath(path);
		this.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.setVolume(0.25F, 0.25F);
				Log.i("", "Duration = " + videoView.getDuration());
			}
		});
		this.videoView.setOnCompletionListener(this);
		this.videoView.start();

		this.videoView.setZOrderOnTop(true);

		return view;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		MainActivity.getActivity().dismissFragment(this);
	}
}
