package lanvorix.taxi.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings.Secure;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * A stable id for this device: built from ANDROID_ID, or a random UUID when that is missing, and
 * kept in the shared preferences so it stays the same across starts.
 */
public class DeviceIDFactory {

	private static final String PREFS_FILE = "device_id.xml";
	private static final String PREFS_DEVICE_ID = "device_id";

	public static UUID uuid;

	public DeviceIDFactory(Context context) {
		// The id lives in a static field, so only the first construction reads the preferences or
		// ANDROID_ID; every later one returns at once and keeps that value.
		if (uuid != null) {
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		String id = prefs.getString(PREFS_DEVICE_ID, null);
		if (id != null) {
			uuid = UUID.fromString(id);
			return;
		}
		String androidId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
		// nameUUIDFromBytes gives the same UUID for the same ANDROID_ID, so clearing the
		// preferences rebuilds the same id; a random UUID gets a new value each time it is built.
		uuid = androidId != null ? UUID.nameUUIDFromBytes(androidId.getBytes()) : UUID.randomUUID();
		prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
	}

	/**
	 * Sixteen bytes, most significant long first, big-endian. Before any DeviceIDFactory has been
	 * constructed uuid is null and this throws NullPointerException.
	 */
	public static byte[] getIDBytes() {
		ByteBuffer bb = ByteBuffer.allocate(16);
		bb.putLong(uuid.getMostSignificantBits());
		bb.putLong(uuid.getLeastSignificantBits());
		return bb.array();
	}
}
