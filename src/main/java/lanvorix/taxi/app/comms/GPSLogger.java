package lanvorix.taxi.app.comms;

import android.location.Location;

import tmc.TMC;

/**
 * Decides which fixes are worth sending. checkGPS returns true when the fix was stored as a write,
 * limited by interval, distance and call count.
 */
public class GPSLogger {

	boolean GPSFound = false;
	int interval_time = 30;
	int log_angle = 40;
	int log_distance = 100;
	double last_heading1 = 0;
	double last_heading2 = 0;
	double avg_heading = 400;
	float lastbearing = 0;
	int turnst = 0;
	int lastturn = 0;
	/**
	 * -1 means nothing has been sent yet. Against the current time this gives a huge dt, so the
	 * first fix takes the else branch and is sent.
	 */
	long lastLogTimeStamp = -1;
	int lastSentCount = 0;
	
	Location LastPosWrite = null;
	Location LastPosRead = null;
	
	public GPSLogger(int log_angle, int log_distance, int log_interval){
		this.log_angle = log_angle;
		this.log_distance = log_distance;
		this.interval_time = log_interval;
	}
	
	float GeoDist(double from_lat, double from_lon, double to_lat, double to_lon)
	{
		float[] results = new float[3]; 
		Location.distanceBetween(from_lat, from_lon, to_lat, to_lon, results);
		return results[0];
	}

	private void markSent(long timeStamp) {
		lastSentCount = 0;
		lastLogTimeStamp = timeStamp;
	}
	
	public boolean checkGPS(Location pos) {
		
		boolean res = false;
		// Counts calls since the last send, including null fixes. Reaching interval_time calls
		// forces a send even when less time has passed.
		++lastSentCount;
			
		if (pos == null) {
			res = false;
		
		} else {
			
			try {
				// If no bearing -> Align to the default
				if (!pos.hasBearing()) {
					// This changes the caller's Location, giving it the bearing of the last stored
					// fix.
					pos.setBearing(lastbearing);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Notify TMC - Short term (online probe data to warn for hazard warnings) 
			// and Long Term (road profiling), etc; once for each fix
			TMC.addNewProbe(pos);
			
			long timestamp = System.currentTimeMillis();
			// abs makes a clock that moves backwards still count as elapsed time.
			long dt = Math.abs(timestamp - lastLogTimeStamp) / 1000;	// Get seconds				
			
			// Sending period is less than the predefined one -> We need more
			// So, better have an 'anti spam'
			if (dt < interval_time && lastSentCount < interval_time) {
			
				storeFix(pos, false);
				
				if (!GPSFound) {
					
					try {
						// Send the first fix we got even if the period is less 
						// than the predefined to 'make sure we will ever send something'
						storeFix(pos, true);
						res = true;
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					GPSFound = true;
					markSent(timestamp);
				} else {
					double dist = -1;
					try {
						// Predict the traversed distance between the last 'read' and the current fix
						// This is our 'assumption'
						if (LastPosRead != null) {
							dist = GeoDist (LastPosRead.getLatitude(), LastPosRead.getLongitude(),
											pos.getLatitude(), pos.getLongitude());
						}
						
						// Or between the last 'write' and the current fix
						if(LastPosWrite != null && log_distance > 0){
							dist = GeoDist (LastPosWrite.getLatitude(), LastPosWrite.getLongitude(),
											pos.getLatitude(), pos.getLongitude());
						}
						
						boolean checked = false;
						
						// The distance rule applies only above 5 m/s (18 km/h). Slower fixes rely
						// on the time check below.
						if (pos.getSpeed() > 5f) {
							checked = checkGPSWithSpeed(pos, dist, timestamp);

						}
						
						// Not sent by distance -> check GPS with time
						if (checked) {
							res = true;
						} else if (Math.abs(timestamp - lastLogTimeStamp) >= interval_time * 1000) {														
							storeFix(pos, true);							
							markSent(timestamp);
							res = true;
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}		
				
			} else {// Send it once the interval has elapsed
		
				storeFix(pos, true);				
				GPSFound = true;
				markSent(timestamp);
				res = true;
			}
		} 
		
		return res;
	}
	
	int check_angles(double a, double b)
	throws Exception
	{      
		// Normalises the difference to the range -180 to 180: 350 - 10 = 340 becomes -20.
		double  alpha = a - b;
		while(alpha < -180.0){
			alpha += 360;
			}
		while(alpha > 180.0) alpha -= 360;
		return (int) alpha;
	}
	
	private boolean checkGPSWithSpeed(final Location pos, double dist, long timestamp) 
	throws Exception
	{
		boolean res = true;
		
		if(dist >= log_distance)
		{
			storeFix(pos, true);
			
			LastPosWrite = pos;
			
			markSent(timestamp);
			
		}else res = false;
		
		return res;
	}
	
	/**
	 * Stores the location fix in the last position for read/ or write
	 * @param pos
	 * @param asWrite
	 */
	private void storeFix (final Location pos, boolean asWrite) {
		Location loc;
		
		if (asWrite) {
			if (LastPosWrite == null) {
				LastPosWrite = new Location("GPSLogger");
			}
			loc = LastPosWrite;
			
		} else {
			if (LastPosRead == null) {
				LastPosRead = new Location("GPSLogger");
			}
			loc = LastPosRead;
		}	
				
		loc.setTime(pos.getTime());
		loc.setLatitude(pos.getLatitude());
		loc.setLongitude(pos.getLongitude());
		loc.setSpeed (pos.hasSpeed() ? pos.getSpeed() : 0);
		loc.setBearing(pos.hasBearing() ? pos.getBearing() : 0);
		loc.setAccuracy(pos.hasAccuracy() ? pos.getAccuracy() : 500);
		
		lastbearing = pos.getBearing();
	}
}
