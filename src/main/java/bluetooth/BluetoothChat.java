package bluetooth;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import lanvorix.taxi.app.MainActivity;
import lanvorix.taxi.app.R;
import objects.Settings;

/**
 * The serial (RFCOMM) link to the Bluetooth device chosen in the settings, such as a taximeter.
 */
public class BluetoothChat {

	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static BluetoothChat instance;

	private final MainActivity activity;
	private final BluetoothAdapter adapter;
	private BluetoothSocket socket;
	private String connectedAddress;

	private BluetoothChat(MainActivity activity) {
		this.activity = activity;
		this.adapter = BluetoothAdapter.getDefaultAdapter();
	}

	public static void Init(MainActivity activity) {
		instance = new BluetoothChat(activity);
	}

	public static BluetoothChat get_instance() {
		return instance;
	}

	public static boolean deviceIsConnected(String address) {
		return instance != null && address != null && address.equals(instance.connectedAddress)
				&& instance.socket != null && instance.socket.isConnected();
	}

	/** Lets the driver pick one of the paired devices and connects to it. */
	public static void requestConnect() {
		final BluetoothChat chat = instance;
		if (chat.adapter == null) {
			return;
		}
		final ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>(chat.adapter.getBondedDevices());
		String[] names = new String[devices.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = devices.get(i).getName() + " (" + devices.get(i).getAddress() + ")";
		}
		new AlertDialog.Builder(chat.activity).setTitle(R.string.bluetooth_device)
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Settings.get_instance().setBluetoothDevice(devices.get(which).getAddress());
						Settings.get_instance().setBluetoothDeviceName(devices.get(which).getName());
						connectTo(chat, devices.get(which).getAddress());
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	/** Connects to the device at the address, off the UI thread. */
	public static void connectTo(final BluetoothChat chat, final String address) {
		if (chat.adapter == null) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					if (chat.socket != null) {
						chat.socket.close();
					}
					BluetoothDevice device = chat.adapter.getRemoteDevice(address);
					chat.socket = device.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT);
					chat.socket.connect();
					chat.connectedAddress = address;
				} catch (IOException | SecurityException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
