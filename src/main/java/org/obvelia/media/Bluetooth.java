/*
 * Static helpers for Bluetooth SCO audio: init caches the default adapter and the AudioManager
 * from SipReceiver's context, while enable and isAvailable use those fields without initialising
 * them, so init or isSupported must run first. isAvailable reports whether Bluetooth is on and any
 * bonded device renders audio or is a handsfree, car-audio or headset class.
 */
package org.obvelia.media;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.AudioManager;

import java.util.Iterator;
import java.util.Set;

import org.obvelia.sipua.ui.SipReceiver;

public class Bluetooth {
	static BluetoothAdapter ba;
	static AudioManager am;
	
	public static void init() {
		// Only the adapter is checked, so if getDefaultAdapter returns null both fields are
		// fetched again on the next call.
		if (ba == null) { 
			ba = BluetoothAdapter.getDefaultAdapter();
			am = (AudioManager) SipReceiver.mContext.getSystemService(Context.AUDIO_SERVICE);
		}
	}

	public static void enable(boolean mode) {
		if (mode)
			am.startBluetoothSco();
		else
			am.stopBluetoothSco();
	}
	
	public static boolean isAvailable() {
		if (ba.isEnabled()) {
			Set<BluetoothDevice> devs = ba.getBondedDevices();

			for (Iterator<BluetoothDevice> iterator = devs.iterator(); iterator.hasNext();){
				BluetoothDevice dev = iterator.next();
				BluetoothClass cl = dev.getBluetoothClass();
				if (cl != null && (cl.hasService(BluetoothClass.Service.RENDER) || cl.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE ||
						cl.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO || cl.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET))
					return true;
			}
		}
		return false;
	}
	
	public static boolean isSupported() {
		init();
		
		return am.isBluetoothScoAvailableOffCall();
	}
}
