/*
 * Activity shell whose lifecycle toggles map auto-centering: onPause disables it on _mapview and
 * marks the MapView singleton inactive, and onResume enables it again.
 */
package gr.lanvorix.map;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

public class DemoActivity extends Activity {

	MapView _mapview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return true;
	}
	/**
	 * true disables; does nothing while _mapview is unset.
	 */
	public void resetAutoCenterEnable(boolean disable)
	{
		if(_mapview!=null)
		_mapview.resetAutoCenterEnable( disable);
	}
	@Override
	public void onPause() {
		super.onPause();
		resetAutoCenterEnable(true);
	    MapView.getInstance().setActive(false);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		resetAutoCenterEnable(false);
		
	}
}
