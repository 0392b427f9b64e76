/*
 * Describes each navigation app that can be handed a destination, with its Android package name,
 * display name and a numeric id, and builds the link or launch intent for it. providerByID turns a
 * stored id back into a constant. uri and latLngTxt produce the text link a caller can pass to a
 * view intent. MLS and NAVIGON can also be started directly through the static start methods,
 * whose return value reports whether an activity was launched.
 */
package routing;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public enum ExternalGPSRouteProviders {
	INTERNAL("", "SmarTaxi", 0),
	MIREO("hr.mireo", "Dont'Panic", 1),
	MLS("com.mls", "MLS", 2),
	NAVIGON("com.navigon.navigator", "NAVIGON", 3),
	NAVIGATE_6("com.route66", "Navigate 6", 4),
	GOOGLE_MAPS("com.google.android.apps.maps", "Google Maps", 5),
	SYGIC("com.sygic.aura", "Sygic", 6);
	
	/**
	 * Enum constants are single shared instances, so the setters below change these values for
	 * every user of the constant for the rest of the process.
	 */
	private String package_name, screenName;
	private int id;
	
	private ExternalGPSRouteProviders(String pckg, String screen, int id){
		this.setPackage_name(pckg);
		this.setScreenName(screen);
		this.setId(id);
	}
	
	public String getPackage_name() {
		return package_name;
	}

	public void setPackage_name(String package_name) {
		this.package_name = package_name;
	}

	public String getScreenName() {
		return screenName;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	/**
	 * Scans the constants in declaration order. Ids 0 to 6 each match one constant, and any other
	 * id, such as 9 or -1, falls back to INTERNAL.
	 */
	public static ExternalGPSRouteProviders providerByID(int id){
		for(ExternalGPSRouteProviders prov : ExternalGPSRouteProviders.values())
			if(id==prov.id)
				return prov;
		return ExternalGPSRouteProviders.INTERNAL;
	}

	public String uri(String title, double lat, double lng) {
		
		return
			this.equals(ExternalGPSRouteProviders.NAVIGATE_6)?
				"geo:0,0?&daddr="+Uri.encode(title+"@")+latLngTxt(lat, lng):
			this.equals(ExternalGPSRouteProviders.SYGIC)?
				String.format("com.sygic.aura://coordinate|%s|%s|drive",
									String.valueOf(lng),
									String.valueOf(lat)):
			"geo:0,0?q="+latLngTxt(lat, lng)+"("+Uri.encode(title)+")";
	}

	
	/**
	 * Joins the two values as "lat,lng" with a dot as the decimal mark, because the comma already
	 * separates the two numbers.
	 */
	public String latLngTxt(double lat, double lng){
		return
			String.valueOf(lat).replace(',', '.')+","+
			String.valueOf(lng).replace(',', '.');
	}
	
	
	/**
	 * Arguments come longitude first. The sparrowgui package is tried first, and the mlsdestinator
	 * package only when the first has no launch intent. Both get the same action and string
	 * extras. Returns false only when neither package has a launch intent; failures thrown by
	 * startActivity itself are not caught.
	 */
	public static boolean startMLS(Context context, double longtitude, double latitude){
		boolean started = true;
		PackageManager manager = context.getPackageManager();
			Intent i;
			try {
				i = manager.getLaunchIntentForPackage("com.mls.sparrowgui");
				// A missing launch intent is turned into the same exception as a missing package,
				// so both cases reach the fallback.
				if (i == null) {
					throw new PackageManager.NameNotFoundException();
				}
			    i.addCategory(Intent.CATEGORY_LAUNCHER);
			    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    i.setAction("com.mls.sparrowgui.navitatetocoordinates");
			    i.putExtra("Longtitute", longtitude+"");
			    i.putExtra("Latitude", latitude+"");
			    context.startActivity(i);
			} catch (PackageManager.NameNotFoundException e) {
    			try {
    				i = manager.getLaunchIntentForPackage("com.mls.mlsdestinator");
    				if (i == null) {
    					throw new PackageManager.NameNotFoundException();
    				}
    				i.addCategory(Intent.CATEGORY_LAUNCHER);
    				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    				i.setAction("com.mls.sparrowgui.navitatetocoordinates");
    				i.putExtra("Longtitute", longtitude+"");
    				i.putExtra("Latitude", latitude+"");
    				context.startActivity(i);
    			} catch (PackageManager.NameNotFoundException w) {
    				started = false;
    			}
			}
		return started;
	}

	public static boolean startNAVIGON(Context context, float lng, float lat) {

		String INTENT_EXTRA_KEY_LATITUDE = "latitude"; //$NON-NLS-1$
		String INTENT_EXTRA_KEY_LONGITUDE = "longitude"; //$NON-NLS-1$
		String INTENT_ACTION_START_MN = "android.intent.action.navigon.START_PUBLIC"; //$NON-NLS-1$
		
		boolean started = true;

		try {
			// The intent names only an action. If no installed app handles it, startActivity
			// throws and the method returns false.
			Intent i = new Intent(INTENT_ACTION_START_MN);
			    
			i.putExtra(INTENT_EXTRA_KEY_LATITUDE, lat);
			i.putExtra(INTENT_EXTRA_KEY_LONGITUDE, lng);
			    
			context.startActivity(i);
		}
		catch (Exception e) {
			started = false;
		}
		return started;
	}
}
