/*
 * Downloads one map tile on its own thread: run builds the tile's URL with getUrl, then calls
 * downloadFile, which fetches the bytes, checks that they decode as a bitmap and passes them to
 * Storage under the tile's type, zoom and coordinates. A shared atomic counter limits how many of
 * these threads download at once, unless the caller asks to bypass the limit. getUrl fills a
 * per-type URL template from the app resources with coordinates, bounding boxes, a rotating text
 * prefix and a random server. resultOK reports whether any attempt stored the tile.
 */
package gr.lanvorix.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import lanvorix.taxi.app.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Formatter;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadThread extends Thread {

	public static final int MAX_ACTIVE_THREADS = 4;
	static final String gallileoText = "Galileo";
	/**
	 * Shared counter of running downloads, counted atomically; it is only a soft limit, since a
	 * check and the increment after it can race.
	 */
	public static final AtomicInteger NumberOfThreadsActive = new AtomicInteger();
	static int gallileopath = 0; 
	public boolean resultOK = false;

	/**
	 * When true, run downloads even if the shared counter has already reached MAX_ACTIVE_THREADS.
	 */
	public boolean _bypathThreadNoCheck = false;

	/**
	 * Read buffer reused across this thread's attempts; each read copies at most 8192 bytes into
	 * the output stream.
	 */
	byte[] content = new byte[8192];
	
	private MapTile _tile;

	/**
	 * Copied from the tile once at construction; they are used both to build the URL and as the
	 * storage key.
	 */
	private int X, Y, Z, Typ; 

	public DownloadThread(MapTile tile, boolean bypathThreadNoCheck) {
		_tile = tile;
		X = _tile.getX();
		Y = _tile.getY();
		Z = _tile.getZoom();
		Typ = _tile.getType(); 
		_bypathThreadNoCheck = bypathThreadNoCheck;
	}

	@Override
	public void run() {
		String fileUrl = getUrl(Typ, Z, X, Y); 
		// When the limit is reached and no bypass is set, the thread ends without downloading and
		// resultOK stays false.
		if(_bypathThreadNoCheck || NumberOfThreadsActive.get() < MAX_ACTIVE_THREADS) {
			NumberOfThreadsActive.incrementAndGet();
			// One attempt, then up to five retries 10 ms apart while resultOK is false; an
			// interrupt stops the retries, and the counter is decremented either way.
			downloadFile(fileUrl);
			int counter = 0;
			while (counter < 5 && !resultOK) {
				downloadFile(fileUrl);
				counter++;
				try {
					sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}
			NumberOfThreadsActive.decrementAndGet();
		}
	}

	/**
	 * Each call returns a prefix of gallileoText one character longer than the last: "", "G", "Ga"
	 * and so on up to "Galile", then "" again. It is synchronized because the static counter is
	 * shared by all threads.
	 */
	public static synchronized String getGallileoString(){
		String res = gallileoText.substring(0, gallileopath);
		gallileopath++;
		if(gallileopath >=  gallileoText.length()){
			gallileopath = 0;
		}
		return res;
	}

	public static String getUrl(int _typ, int _z, int _x, int _y) {
		String url = "";
		// A negative argument yields an empty URL without reading the template array.
		if(_typ <0 || _z < 0 || _x < 0 || _y < 0 ){
			return url;
		}
		
		// The type indexes the template array, so it must be below the array's length. Every token
		// ends in an underscore, so "_Z_" never matches inside "_Z1_", and "_BBOX_" never matches
		// inside "_BBOXTOPO_".
		url = Preferences.context().getResources().getStringArray(R.array.MapTypesUrls)[_typ];
		url = url.replace("_MSeqt_", MS_eqt_maps(_z, _x, _y));
		url = url.replace("_BBOX_", getBBox(_z, _x, _y));
		url = url.replace("_BBOXTOPO_", getBBoxTopo(_z, _x, _y));
		url = url.replace("_Z_", Integer.toString(_z));
		url = url.replace("_Z1_", Integer.toString(_z + 8));
		url = url.replace("_X_", Integer.toString(_x));
		url = url.replace("_Y_", Integer.toString(_y));
		// Every call advances the shared prefix counter, even when the template has no _G_ token.
		url = url.replace("_G_", getGallileoString());
		url = url.replace("_PATH_", Storage.getCleanFilePath(_typ, _z, _x, _y));
		// A server is picked at random for each URL; with no servers configured, the _S_ token
		// stays in the URL.
		if (Preferences.getServers().length>0) {
			int idx =(int) (Preferences.getServers().length*Math.random());
			url = url.replace("_S_", Preferences.getServers()[idx]);
		}
		return url;
	}
	
	/**
	 * Builds one base-4 digit per zoom level, coarsest first, where digit = 2 * (low y bit) + (low
	 * x bit). For z=2, x=3, y=1, the last digit is 2*1+1=3; then x=1 and y=0 give 1, so the result
	 * is "13". Zoom 0 gives "".
	 */
	private static String MS_eqt_maps(int _z, int _x, int _y) {
		char[] NUM_CHAR = {'0','1','2','3'};
		char[] tn = new char[_z];
		for (int i = _z - 1; i >= 0; i--) {
			int num = ((_y % 2) << 1) | (_x % 2);
			tn[i] = NUM_CHAR[num];
			_x >>= 1;
			_y >>= 1;
		}
		return new String(tn);
	}

	private static String getBBoxTopo(int zoom, int xMore, int yMore) {
		// The tile width is the full extent 40075016.68 divided by 2^zoom, with x measured from
		// -20037508.34 and y measured down from 20037508.34. At zoom 1, x=1, y=0, this gives
		// 0,0,20037508.34,20037508.34. Locale.ENGLISH keeps the decimal separator a dot.
		double twoNZ = Math.pow(2, zoom); 
		double my_res = 40075016.68 / twoNZ;
		double x_coor_1 = -20037508.34 + xMore * my_res;
		double x_coor_2 = x_coor_1 + my_res;
		double y_coor_2 = 20037508.34 - yMore * my_res;
		double y_coor_1 = y_coor_2 - my_res;
		Formatter f = new Formatter();
		f.format(Locale.ENGLISH, "%8f,%8f,%8f,%8f", x_coor_1, y_coor_1, x_coor_2, y_coor_2);

		return f.toString();
	}

	/**
	 * Produces "lon1,lat2,lon2,lat1": the longitudes of the tile's x and x+1 edges, then the
	 * latitudes of its y+1 and y edges, each in Double.toString form.
	 */
	private static String getBBox(int z, int x, int y) {
		double lat1 = MapUtils.getLatitudeFromTile(z, y);
		double lat2 = MapUtils.getLatitudeFromTile(z, y + 1);
		double lon1 = MapUtils.getLongitudeFromTile(z, x);
		double lon2 = MapUtils.getLongitudeFromTile(z, x + 1);

		String lon1S = Double.toString(lon1);
		String lat2S = Double.toString(lat2);
		String lon2S = Double.toString(lon2);
		String lat1S = Double.toString(lat1);
		String bbox = new StringBuilder(lon1S).append(",").append(lat2S)
				.append(",").append(lon2S).append(",").append(lat1S)
				.toString();
		return bbox;
	}

	void downloadFile(String fileUrl) {
		URL myFileUrl = null;


		// A malformed URL leaves myFileUrl null, so openConnection throws and the outer catch logs
		// it.
		try {
			myFileUrl = new URL(fileUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		try {
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
			conn.setRequestProperty("User-Agent", "Android");
			conn.setDoInput(true);
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.connect();
			InputStream is;
			try {
				is = conn.getInputStream();
				if (is != null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					while (true) {
						int numbytesread = is.read(content);
						if (numbytesread != -1) {
							baos.write(content, 0, numbytesread);
						} else {
							break;
						}
					}
					byte[] bmpBts = baos.toByteArray();
					baos.close();
					int offset = 0;
					// For .cti URLs, decoding skips the first 4 bytes, and the same offset is
					// passed on to the storage call.
					if (fileUrl.endsWith(".cti"))
						offset = 4;
					// Decoding only checks that the bytes form an image; the bitmap is then
					// recycled, and the raw bytes are what gets saved.
					Bitmap bmp = BitmapFactory.decodeByteArray(bmpBts, offset, bmpBts.length - offset);
					if (bmp != null) {
						Storage.getInstance().saveFileToDisc(bmpBts, Typ, Z, X, Y, offset);
						resultOK = true;
						bmp.recycle();
					} 
				}
				conn.disconnect();
			} catch (OutOfMemoryError e) {
				// After an out-of-memory error the attempt ends with resultOK still false, so run
				// may retry.
				System.gc();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			conn.disconnect();

		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
