/*
 * Broadcast receiver that reads the battery status and plug extras from the incoming intent, each
 * falling back to -1 when absent.
 */
package lanvorix.taxi.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

public class PowerConnectionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      
      intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
      intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

    }
}
