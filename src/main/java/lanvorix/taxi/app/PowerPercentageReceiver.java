/*
 * Turns a battery broadcast into a charging flag, plug type and percent level, shows a toast, and
 * passes them to the activity from MainActivity.getActivity when one exists.
 */
package lanvorix.taxi.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.Toast;

public class PowerPercentageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      
      int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
      // A full battery also counts as charging.
      boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                           status == BatteryManager.BATTERY_STATUS_FULL;

      int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
      Toast.makeText(context, "PowerReceiver",Toast.LENGTH_LONG).show();
      
      onPowerStatusChanged activity = MainActivity.getActivity();
      if (activity!=null) {
    	  // Integer percentage: level 45 at scale 50 gives 45*100/50 = 90; a missing level with
    	  // the default scale gives -1.
    	  int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
    	  activity.powerStatusChanged(isCharging, chargePlug, level);
      }
      
    }
}
