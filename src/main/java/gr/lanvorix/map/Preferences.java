package gr.lanvorix.map;

import android.content.Context;

/**
 * The map's settings: the context it reads its resources with, the map type and the auto-zoom
 * row.
 */
public class Preferences {

	private static Context context;
	private static int mapType;
	private static final String[] SERVERS = {};

	public static void init(Context ctx, int type) {
		context = ctx.getApplicationContext();
		mapType = type;
	}

	public static Context context() {
		return context;
	}

	public static int getMapType() {
		return mapType;
	}

	public static void setMapType(int type) {
		mapType = type;
		if (MapView.getInstance() != null) {
			MapView.getInstance().needRedraw = true;
		}
	}

	public static int getMapAutoZoomMode() {
		return 0;
	}

	/** Server names for the _S_ token of the tile address templates. */
	public static String[] getServers() {
		return SERVERS;
	}

	public static long currentTimeStampMsec() {
		return System.currentTimeMillis();
	}
}
