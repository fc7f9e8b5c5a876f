/*
 * Models one Bluetooth LE bulb: it keeps the bulb's identity and pending color/brightness, creates
 * a BulbGattService the first time connect is called (reusing it afterwards), sends frames through
 * it, and receives its connection callbacks as the GattListener. initUuidNames must run after
 * serviceUuid and characteristicUuid are set and before connect, because the service looks names
 * up in uuidNames during discovery and a null map would throw. With auto-reconnect on, each
 * disconnect schedules connect on a DelayTimer whose delay grows per disconnect.
 */
package com.ralsania.glimmer.framework.bluetooth.bulb;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

import com.ralsania.glimmer.framework.bluetooth.gatt.BulbGattService;
import com.ralsania.glimmer.framework.bluetooth.gatt.GattListener;
import com.ralsania.glimmer.framework.tools.DelayTimer;
import com.ralsania.glimmer.framework.tools.DelayTimer.TimeoutListener;

import java.util.HashMap;

public abstract class BluetoothBulb implements GattListener {

	public String logTag = "BluetoothBulb";

	// brightness percent max
	public int maxLevel = 100;

	// max color
	public int defaultColor = 0xFFFFFF;
	public int maxBrightness = 255;

	// bulb UUID infos
	public BulbGattService gattService;
	public String serviceUuid;
	public String characteristicUuid;
	HashMap<String, String> uuidNames;

	// bulb logic settings
	public int colorValue = -1;
	/**
	 * A value of -1 in both colorValue and brightnessValue means no turn-on sequence is pending;
	 * turnOn fills them and turnOff resets them.
	 */
	public int brightnessValue = -1;

	// bulb logic values
	private String name;
	private String address;
	private String model;
	private boolean autoReconnect = false;

	private Context context;
	private DelayTimer timer = null;

	public BluetoothBulb(Context context, String model, String name, String address) {
		super();
		this.context = context;
		this.model = model;
		this.name = name;
		this.address = address;
	}

	public void onConnected() {
		Log.d(logTag, "Gatt Receiver : Connected to " + address);
	}

	public void setName(String name) {
		this.name = name;
	}

	// Auto reconnect or not on disconnect
	public void setAutoReconnect(boolean value) {
		// The timer exists only after a disconnect that happened with auto-reconnect on, so before
		// that only the flag changes; afterwards, enabling retries after 500 ms and disabling
		// stops pending retries.
		autoReconnect = value;
		if (timer != null) {
			if (value)
				timer.restartWithDelay(500);
			else
				timer.cancel();
		}
	}

	public boolean writeIfIdle(byte[] array) {
		// Refuses while either pending value is set, so a plain write cannot interleave with a
		// turn-on sequence; returns false without touching the connection.
		if (colorValue != -1 || brightnessValue != -1)
			return false; // a turn-on sequence is still sending
		return send(array);
	}

	public byte[] buildBrightnessFrame(byte value) {
		// The base version ignores its arguments and returns a one-element zero array, so protocol
		// classes must override this and buildColorFrame to produce real frames.
		return new byte[1];
	}

	public byte[] buildColorFrame(byte r, byte g, byte b) {
		return new byte[1];
	}

	@Override
	public void onDisconnected() {
		// disconnect gatt
		gattService.disconnect();
		Log.d(logTag, "Gatt Receiver : Disconnected from " + address);

		// reconnect automatically
		if (autoReconnect) {
			if (timer == null) {
				timer = new DelayTimer(2000, true).start(new TimeoutListener() {
					@Override
					public void onTimeout() {
						connect();
					}
				});
			}
			else {
				// Each further disconnect adds 3000 ms while the delay is under 50 s: 2000, 5000,
				// 8000 … 47000, then 50000, where it stays.
				int delay = timer.getDelay();
				if (delay < 50 * 1000)
					delay += 3000;
				timer.restartWithDelay(delay);
			}
		}
	}

	// send specified data to corresponding bulb
	public boolean send(byte[] array) {
		if (!isConnected()) {
			Log.d(logTag, "Send data : Not connected with bulb " + address);
			return false;
		}
		Log.d(logTag, "Send data to " + address);
		// The return value only reports whether the write was handed to the stack, and it is false
		// until service discovery has cached the characteristic.
		return gattService.writeCharacteristic(characteristicUuid, array);
	}

	@Override
	public void onGattFound() {
		Log.d(logTag, "Gatt Receiver : Found GATT for " + address);
	}

	/*
	 * Basic led manipulation that should be tuned by protocol implementation
	 */

	// turn the bulb on
	public void turnOn() {
		Log.d(logTag, "TURN ON");

		if (colorValue == -1 && brightnessValue == -1) {
			// Only fills the defaults when nothing is pending, so a second turnOn does not
			// overwrite values already being sent.
			colorValue = defaultColor;
			brightnessValue = maxBrightness;
		}
	}

	// turn the bulb off; a turn-on sequence still sending ends here
	public void turnOff() {
		Log.d(logTag, "TURN OFF");
		colorValue = -1;
		brightnessValue = -1;
	}

	// make one short vibration
	public void togglePower() {
		((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(70);
	}

	/*
	 * logic
	 */

	public void initUuidNames() {
		// Keys are whatever serviceUuid and characteristicUuid hold at call time; if they change
		// later this map must be rebuilt.
		uuidNames = new HashMap<String, String>();
		uuidNames.put(serviceUuid, "Led Service");
		uuidNames.put(characteristicUuid, "Led Characteristic");
	}

	public String getModel() {
		return model;
	}

	public String getAddress() {
		return address;
	}

	public String getName() {
		return name;
	}

	public void release() {
		// The timer goes first so no scheduled connect can fire after the service is dropped.
		if (timer != null) {
			timer.release();
			timer = null;
		}
		try {
			// If gattService is already null this throws, is caught and logged, and the field
			// stays null; either way the next connect starts a new service.
			gattService.disconnect();
			gattService = null;
			Log.d(logTag, "Disconnected from " + address);
		} catch (Exception e) {
			Log.e(logTag, "BLE unbind Error");
		}
	}

	public void connect() {
		// The service is kept across reconnects, so its cached gatt and device address can be
		// reused.
		if (gattService == null)
			gattService = new BulbGattService(context, uuidNames, this);
		if (gattService != null) {
			Log.e(logTag, "Ask connection to device " + address);
			gattService.connect(address);
		}
	}

	public boolean isConnected() {
		if (gattService == null)
			return false;
		// BulbGattService's private state constants (0, 1, 2) have the same values as
		// BluetoothProfile's, which is why this comparison works.
		return gattService.connectionState == BluetoothProfile.STATE_CONNECTED;
	}

	public boolean isConnecting() {
		if (gattService == null)
			return false;
		return gattService.connectionState == BluetoothProfile.STATE_CONNECTING;
	}

}
