/*
 * Drives one kind of Bluetooth RGB bulb whose 11-byte frame carries red, green and blue bytes
 * followed by a sum byte; brightness is sent as a grey colour. turnOn sends colour or brightness
 * from the fields inherited from BluetoothBulb. It starts 1 ms after the call, then repeats every
 * 200 ms until six sends are counted, with no separate power-on frame. turnOff cancels that loop
 * and sends black; togglePower alternates between the two, starting with off.
 */
package com.ralsania.glimmer.framework.bluetooth.bulb;

import android.content.Context;

import com.ralsania.glimmer.framework.tools.DelayTimer;
import com.ralsania.glimmer.framework.tools.DelayTimer.TimeoutListener;

public class RgbBulb extends BluetoothBulb {

	private int attempts = 0;
	private int failures = 0;
	private boolean toggleOn = true;
	private DelayTimer pollTimer;

	public RgbBulb(Context context, String model, String name, String address) {
		super(context, model, name, address);
		serviceUuid = "0000fff0-0000-1000-8000-00805f9b34fb";
		characteristicUuid = "0000fff1-0000-1000-8000-00805f9b34fb";
		initUuidNames();
	}

	@Override
	public byte[] buildBrightnessFrame(byte value) {
		// Brightness uses the colour frame's layout, with the value in all three colour bytes.
		int sum = value + value + value + 0x1dd;
		byte[] a = new byte[11];
		a[0] = (byte) 85;
		a[1] = (byte) 170;
		a[2] = (byte) 89;
		a[3] = (byte) 129;
		a[4] = 0;
		a[5] = 4;
		a[6] = 0;
		a[7] = value;
		a[8] = value;
		a[9] = value;
		// 0x1dd (477) equals the sum of the seven fixed bytes, so the last byte is the low eight
		// bits of the sum of bytes 0 to 9. Signed Java bytes leave those eight bits unchanged; an
		// all-zero colour gives (byte) 477 = 0xDD.
		a[10] = (byte) sum;
		return a;
	}

	@Override
	public byte[] buildColorFrame(byte r, byte g, byte b) {
		int sum = r + g + b + 0x1dd;
		byte[] a = new byte[11];
		a[0] = (byte) 85;
		a[1] = (byte) 170;
		a[2] = (byte) 89;
		a[3] = (byte) 129;
		a[4] = 0;
		a[5] = 4;
		a[6] = 0;
		a[7] = r;
		a[8] = g;
		a[9] = b;
		a[10] = (byte) sum;
		return a;
	}

	@Override
	public void turnOn() {
		super.turnOn();
		attempts = 0;
		failures = 0;
		// A new timer is created on every turnOn, first firing after 1 ms.
		pollTimer = new DelayTimer(1).start(new TimeoutListener() {
			@Override
			public void onTimeout() {
				if (colorValue != 0) {
					if (failures < 50) {
						byte r = (byte) ((colorValue >> 16) & 0xFF);
						byte g = (byte) ((colorValue >> 8) & 0xFF);
						byte b = (byte) ((colorValue >> 0) & 0xFF);
						if (!send(buildColorFrame(r, g, b)))
						{
							failures++;
							attempts--; // not counted as an atttempt as frame wasn't sent
						}
					}
				} else {
					if (failures < 50) {
						if (!send(
								buildBrightnessFrame((byte) ((brightnessValue >> 0) & 0xFF))))
						{
							failures++;
							attempts--; // not counted as an atttempt as frame wasn't sent
						}
					}
				}

				// Failed sends undo their count; once 50 have failed, ticks send nothing but still
				// count, so the loop ends after six counted ticks.
				attempts++;
				if (attempts > 5) {
					// give up sending
					colorValue = -1;
					brightnessValue = -1;
				} else {
					// otherwise keep sending
					pollTimer.restartWithDelay(200);
				}
			}
		});
	}

	@Override
	public void turnOff() {
		super.turnOff();
		if (pollTimer != null)
			pollTimer.cancel();
		// Black is the only frame sent on turnOff; this bulb gets no separate power-off frame.
		send(buildColorFrame((byte) 0, (byte) 0, (byte) 0));
	}

	@Override
	public void togglePower() {
		super.togglePower();
		// toggleOn starts true, so the first toggle turns the bulb off.
		if (toggleOn)
			turnOff();
		else
			turnOn();
		toggleOn ^= true;
	}

}
