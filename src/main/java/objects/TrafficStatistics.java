/*
 * Tracks mobile data usage: the constructor records the start time and the combined sent and
 * received mobile bytes, then starts a Timer that runs at once and every hour after, posting
 * insertUsage onto MainActivity's UI thread to store the raw counters in its database.
 * currentTraffic reports bytes since that snapshot in MiB and a per-hour average.
 */
package objects;

import android.net.TrafficStats;

import lanvorix.taxi.app.MainActivity;

import java.util.Timer;
import java.util.TimerTask;

public class TrafficStatistics {

    private static final long DATA_USAGE_LOG_INTERVAL = 1 * 1000 * 60 * 60; //1 hour


    private long startTime;
    private float startData;
    private float max_avg;


    public TrafficStatistics() {
        startTime = System.currentTimeMillis();
        startData = (float)TrafficStats.getMobileTxBytes() + (float)TrafficStats.getMobileRxBytes();
        max_avg = -1;

        Timer statsLogTimer = new Timer();
        statsLogTimer.scheduleAtFixedRate(
            new TimerTask() {
                public void run() {
                    MainActivity.getActivity().runOnUiThread( new Runnable() {
                        public void run() {
                            TrafficStatistics.insertUsage();
                        }
                    });
                }
            },
            0,
            DATA_USAGE_LOG_INTERVAL
        );
    }

    public String currentTraffic() {
        long currentTime = System.currentTimeMillis();
        float currentData = (float)TrafficStats.getMobileTxBytes() + (float)TrafficStats.getMobileRxBytes();
        currentTime = (currentTime - startTime) / 1000;
        float hours = (float)currentTime / (float)3600;
        // Thirty minutes after construction with 60 MiB used, hours is 0.5 and avg is 120; within
        // the first second hours is 0 and the division gives Infinity or NaN.
        float avg = (float)(currentData - startData) / (float)( Math.pow(2,20) * hours );
        max_avg = Math.max(avg, max_avg);
        String msg = "Current (MB): " + ( (currentData  - startData ) / (float)Math.pow(2,20)  ) + " Total (MB): " + ( currentData / (float)Math.pow(2,20)  ) +  " Average (MB/h): " + avg  + " Max Average (MB/h): " + max_avg;
        return msg;
    }

    public static void insertUsage() {
        Long in = TrafficStats.getMobileRxBytes(), out = TrafficStats.getMobileTxBytes();
        // The counters return -1 where unsupported, so a row is written only when at least one
        // reads above zero.
        if(in > 0 || out > 0)
            MainActivity.getActivity().getDb_helper().insertDataUsageValue(in, out);
    }

}
