package gr.lanvorix.map;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import lanvorix.taxi.app.R;

/**
 * The map's files on external storage: the tile cache, one folder per map type and zoom
 * (&lt;type&gt;/&lt;z&gt;/&lt;x&gt;/&lt;y&gt;.tile), and the app's cache folder for downloads.
 */
public class Storage {

	public static File _StorageSDCacheRootFolder;
	private static Storage instance;

	private static Context rootContext;

	public static synchronized Storage getInstance() {
		if (instance == null) {
			instance = new Storage();
		}
		// the root follows the context of the app's current start
		if (rootContext != Preferences.context()) {
			rootContext = Preferences.context();
			_StorageSDCacheRootFolder = new File(rootContext.getExternalFilesDir(null), "maps");
			_StorageSDCacheRootFolder.mkdirs();
		}
		return instance;
	}

	public static String getAppSDCacheFolder() {
		File cache = new File(getInstance().root().getParentFile(), "cache");
		cache.mkdirs();
		return cache.getPath();
	}

	File root() {
		return _StorageSDCacheRootFolder;
	}

	static String dirName(int type) {
		return Preferences.context().getResources().getStringArray(R.array.MapTypesDirNames)[type];
	}

	/** The folder of one map type at one zoom. */
	public static String getPath(String dirName, int z) {
		return new File(new File(getInstance().root(), dirName), String.valueOf(z)).getPath();
	}

	/** A tile's place below the cache root, as the tile servers address it too. */
	public static String getCleanFilePath(int type, int z, int x, int y) {
		return dirName(type) + "/" + z + "/" + x + "/" + y;
	}

	public File getTileFile(int type, int z, int x, int y) {
		return new File(root(), getCleanFilePath(type, z, x, y) + ".tile");
	}

	/** Writes a downloaded tile, leaving out a header of offset bytes, and asks the map to redraw. */
	public boolean saveFileToDisc(byte[] data, int type, int z, int x, int y, int offset) {
		File f = getTileFile(type, z, x, y);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data, offset, data.length - offset);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		if (MapView.getInstance() != null) {
			MapView.getInstance().tileArrived(type, z, x, y);
		}
		return true;
	}

	public static long dirSize(File dir) {
		long size = 0;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				size += f.isDirectory() ? dirSize(f) : f.length();
			}
		}
		return size;
	}
}
