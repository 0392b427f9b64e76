/*
 * Picks a map zoom level from the current speed, using speed bands in speedLimits and one row of
 * zoomLevels chosen by Preferences.getMapAutoZoomMode(), which must be 0, 1 or 2. GetZoomForSpeed
 * keeps the current band in currentIdx and adds hysteresis so the zoom does not flicker at band
 * edges. ZoomManualChange pauses auto zoom for 30 seconds.
 */
package gr.lanvorix.map;

public class AutoZoomManager {
	private final int[] speedLimits={0,15,30,50,90,1000000};
	private final int[][] zoomLevels={{18,17,16,15,14},
			{17,16,15,14,13},
			{16,15,14,13,12}};
	private int currentIdx;
	long _lastManualActivity=0;
	public AutoZoomManager()
	{
		currentIdx=-1;
	}
	public int getCurrentIdx() 
	{
		return currentIdx;
	}
	public int getMaxIdx()
	{
		return zoomLevels[0].length-1;
	}
	public float getCurrentIdxPrc()
	{
		// Divides currentIdx by 4, so band 2 gives 0.5 and the initial -1 gives -0.25.
		return (float)currentIdx/(float)(zoomLevels[0].length-1);
	}
	/**
	 * Bands include both ends and the lower band wins a tie, so 15 gives 0 and 40 gives 2; a speed
	 * in no band returns 5, which GetZoomForSpeed clamps to the last zoom.
	 */
	private int GetIndex(float speed)
	{
		for(int i=1;i<speedLimits.length;i++)
		{
			if(speed>=speedLimits[i-1] && speed<=speedLimits[i])
			{
				return i-1;
			}
		}
		return speedLimits.length-1;
	}
	public void ZoomManualChange(boolean enable)
	{
		_lastManualActivity=Preferences.currentTimeStampMsec();
		// false backdates the stamp by 60 seconds, so the 30-second pause is already over.
		if(!enable)
		{
			_lastManualActivity-=60*1000;
		}
	}
	/**
	 * Maps zoom to a 0..1 position in the active row: in {17,16,15,14,13}, 15.5 lies in [15,16),
	 * so idx is 2 and the result is 0.5.
	 */
	public float GetIndexPrcForZoom(float zoom)
	{
		int type=Preferences.getMapAutoZoomMode();
		int nZ=zoomLevels[type].length;
		int idx=0;
		if(zoom>=zoomLevels[type][0])
			return 0;
		idx=nZ-1;
		for(int i=1;i<nZ;i++)
		{
			if(zoom<zoomLevels[type][i-1] &&
					zoom>=zoomLevels[type][i])
			{
				idx=i;
				break;
			}
		}
		return (float)idx/(float)(zoomLevels[type].length-1);
	}
    public float GetZoomForSpeed(float speed)
    {
    	// -1 tells the caller to leave the zoom alone.
    	if(Preferences.currentTimeStampMsec()-_lastManualActivity<30*1000)	//30sec to auto zoom change
    		return -1;
    	int type=Preferences.getMapAutoZoomMode();
    	int idx=GetIndex(speed);
    	if(idx<0) 
    		idx=0;
    	if(idx>=zoomLevels[type].length)
    		idx=zoomLevels[type].length-1;
    	if(currentIdx==-1)
    	{
    		currentIdx=idx;
    		return zoomLevels[type][currentIdx];
    	}
    	if(idx==currentIdx) 
    	{
    		return zoomLevels[type][currentIdx];
    	}
    	// Moving up needs speed above the current band's upper limit; moving down needs speed
    	// below 80% of its lower limit, so from band 2 (30–50) a speed of 26 stays and only under
    	// 24 drops to band 1.
    	if(idx>currentIdx)
    	{
    		if(speed>speedLimits[currentIdx+1])
    		{
    			currentIdx=idx;
    			return zoomLevels[type][currentIdx];
    		}else
    		{
    			return zoomLevels[type][currentIdx];
    		}
    	}
    	else
    	{
    		if(speed<speedLimits[currentIdx]*0.8)
    		{
    			currentIdx=idx;
    			return zoomLevels[type][currentIdx];
    		}else
    		{
    			return zoomLevels[type][currentIdx];
    		}
    	}
    	
    }
}
