/*
 * Wraps one BluetoothGatt connection for a bulb. connect either reuses the open gatt for the same
 * address or opens a new one; the callback then tracks connectionState, starts service discovery
 * once connected, rebuilds the characteristic cache when discovery succeeds, and reports
 * onConnected, onDisconnected and onGattFound to the listener. writeCharacteristic looks its
 * target up in that cache, so writes fail until discovery has completed. disconnect closes and
 * drops the gatt, so a later connect goes through the new-device path.
 */
package com.ralsania.glimmer.framework.bluetooth.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.ralsania.glimmer.R;
import com.ralsania.glimmer.framework.core.BulbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class BulbGattService {
	private Context context;
	private HashMap<String, String> uuidNames;
	private GattListener listener;
	private BluetoothGatt gatt;
	private String deviceAddress;
	/**
	 * One inner list per discovered service, in the order the stack returned them; it is replaced
	 * on every successful discovery.
	 */
	private ArrayList<ArrayList<BluetoothGattCharacteristic>> gattCharacteristics =
			new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
	/**
	 * Public so BluetoothBulb can read it, and it is compared there against BluetoothProfile
	 * constants with the same values.
	 */
	public int connectionState = STATE_DISCONNECTED;

	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;

	private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				connectionState = STATE_CONNECTED;
				Log.d("bulb bluetooth service", "Connected to GATT server.");
				// discoverServices is called inside the log string, so removing this log line
				// would also stop discovery and onGattFound would never fire.
				Log.d("bulb bluetooth service", "Attempting to start service discovery:" +
						BulbGattService.this.gatt.discoverServices());
				listener.onConnected();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				connectionState = STATE_DISCONNECTED;
				Log.e("bulb bluetooth service", "Disconnected from GATT server.");
				// BluetoothBulb reacts to this by calling disconnect, which closes this gatt and
				// nulls it.
				listener.onDisconnected();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// The cache is rebuilt before the listener is told, so a write issued from
				// onGattFound can already find its characteristic.
				collectCharacteristics(getServices());
				listener.onGattFound();
			} else {
				Log.d("bulb bluetooth service", "onServicesDiscovered received: " + status);
			}
		}
	};

	public BulbGattService(Context context, HashMap<String, String> uuidNames,
			GattListener listener) {
		this.context = context;
		this.listener = listener;
		this.uuidNames = uuidNames;
	}

	private String lookupName(String uuid, String defaultName) {
		// uuidNames must be non-null; a UUID without an entry falls back to the given default.
		String name = uuidNames.get(uuid);
		return name == null ? defaultName : name;
	}

	private ArrayList<ArrayList<BluetoothGattCharacteristic>> collectCharacteristics(
			List<BluetoothGattService> gattServices) {

		// With no services the cache is left as it was rather than cleared.
		if (gattServices == null) {
			return null;
		}

		String uuid = null;

		// Loops through available GATT Services.
		Iterator<BluetoothGattService> gattServiceIterator = gattServices.iterator();
		ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
		ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData =
				new ArrayList<ArrayList<HashMap<String, String>>>();
		// Replacing the list drops characteristics from an earlier session; the loop's local
		// gattCharacteristics shadows the field, hence the explicit this below.
		gattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

		while (gattServiceIterator.hasNext()) {
			BluetoothGattService gattService = gattServiceIterator.next();

			HashMap<String, String> currentServiceData = new HashMap<String, String>();
			uuid = gattService.getUuid().toString();
			// Names come from uuidNames first and otherwise from the app's string resources.
			String serviceNameDefault = context.getString(R.string.unknown_service);
			currentServiceData.put("LIST_NAME", lookupName(uuid, serviceNameDefault));
			currentServiceData.put("LIST_UUID", uuid);
			gattServiceData.add(currentServiceData);

			ArrayList<HashMap<String, String>> gattCharacteristicGroupData =
					new ArrayList<HashMap<String, String>>();
			List<BluetoothGattCharacteristic> gattCharacteristics =
					gattService.getCharacteristics();
			ArrayList<BluetoothGattCharacteristic> charas =
					new ArrayList<BluetoothGattCharacteristic>();

			// Loops through available Characteristics.
			for (final BluetoothGattCharacteristic gattCharacteristic :
					gattCharacteristics) {
				charas.add(gattCharacteristic);
				HashMap<String, String> currentCharaData = new HashMap<String, String>();
				uuid = gattCharacteristic.getUuid().toString();
				String charNameDefault = context.getString(R.string.unknown_characteristic);
				currentCharaData.put("LIST_NAME", lookupName(uuid, charNameDefault));
				currentCharaData.put("LIST_UUID", uuid);
				gattCharacteristicGroupData.add(currentCharaData);
			}
			this.gattCharacteristics.add(charas);
			gattCharacteristicData.add(gattCharacteristicGroupData);

		}
		return this.gattCharacteristics;
	}

	public void disconnect() {
		Log.e("bulb bluetooth service", "disconnectBulbs");
		// Without an adapter or an open gatt it returns early and leaves connectionState
		// unchanged.
		if (BulbManager.getInstance().bluetoothAdapter == null || gatt == null) {
			Log.e("bulb bluetooth service", "BluetoothAdapter not initialized");
			return;
		}
		try {
			// Disconnect, close, then null, so the next connect cannot reuse a closed handle; any
			// exception is swallowed, and then gatt may stay set.
			gatt.disconnect();
			connectionState = STATE_DISCONNECTED;
			gatt.close();
			gatt = null;
		} catch (Exception e) { }
	}

	public void connect(String address) {
		Log.e("bulb bluetooth service", "Connect to " + address);
		// Only a DISCONNECTED state may start a connection, so a hanging CONNECTING attempt blocks
		// retries until the callback reports a disconnect.
		if (connectionState != STATE_DISCONNECTED) {
			Log.e("bulb bluetooth service", "Already connected (" + connectionState + ") to " +
					address);
			return;
		}
		if (BulbManager.getInstance().bluetoothAdapter == null || address == null) {
			Log.e("bulb bluetooth service",
					"BluetoothAdapter not initialized or unspecified address.");
			return;
		}
		// Previously connected device. Try to reconnect.
		if (deviceAddress != null && address.equals(deviceAddress)
				&& gatt != null) {
			Log.e("bulb bluetooth service", "Gatt connect on existing device");
			// The state moves to CONNECTING only if the stack accepted the reconnect; otherwise it
			// stays DISCONNECTED and a later call can try again.
			if (gatt.connect()) {
				connectionState = STATE_CONNECTING;
			}
			return;
			// otherwise create new gatt service
		}
		Log.e("bulb bluetooth service", "Get remote device");
		// getRemoteDevice throws IllegalArgumentException for a malformed address, which this
		// method does not catch.
		BluetoothDevice device = BulbManager.getInstance().bluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			Log.e("bulb bluetooth service", "Device not found.  Unable to connect.");
			return;
		}
		Log.e("bulb bluetooth service", "Gatt connect on new device");
		// We want to directly connect to the device, so we are setting the autoConnect
		// parameter to false.
		gatt = device.connectGatt(context, false, gattCallback);
		deviceAddress = address;
		// The address is stored only on this path, so the reuse branch applies only to a gatt
		// opened for that same address.
		connectionState = STATE_CONNECTING;
	}

	public boolean writeCharacteristic(String cUuid, byte[] array) {
		BluetoothGattCharacteristic targetCharacteristic = findCharacteristic(cUuid);
		if (targetCharacteristic != null) {
			targetCharacteristic.setValue(array);
			// Success here means the stack queued the write, not that the bulb received it.
			return gatt.writeCharacteristic(targetCharacteristic);
		} else {
			Log.e("bulb bluetooth service", "Characteristic not found ...");
		}
		return false;
	}

	public BluetoothGattCharacteristic findCharacteristic(String cUuid) {
		BluetoothGattCharacteristic characteristic = null;
		// The break leaves only the inner loop, so if several services hold the same UUID the
		// match in the last one wins; an empty cache returns null without parsing cUuid, otherwise
		// a malformed cUuid throws.
		for (int i = 0; i < gattCharacteristics.size(); i++) {
			for (int j = 0; j < gattCharacteristics.get(i).size(); j++) {
				UUID uuid = UUID.fromString(cUuid);
				if (uuid.equals(gattCharacteristics.get(i).get(j).getUuid())) {
					characteristic = gattCharacteristics.get(i).get(j);
					break;
				}
			}
		}
		return characteristic;
	}

	public List<BluetoothGattService> getServices() {
		if (gatt == null) {
			// Null before connect or after disconnect has dropped the gatt; collectCharacteristics
			// then keeps its old cache.
			return null;
		}
		return gatt.getServices();
	}

}
