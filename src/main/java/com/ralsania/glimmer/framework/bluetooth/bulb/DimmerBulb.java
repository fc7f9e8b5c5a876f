/*
 * Drives one kind of Bluetooth LED bulb through the service and characteristic set in its
 * constructor, building the 9-byte frames that send delivers. turnOn runs a timer loop: three
 * power-on frames, then colour or brightness from the fields inherited from BluetoothBulb. After
 * the first tick at 10 ms, one counted send goes out every 200 ms until six are counted. turnOff
 * stops that loop, sends black at once and the power-off frame 200 ms later; togglePower
 * alternates between the two, starting with off.
 */
package com.ralsania.glimmer.framework.bluetooth.bulb;

import android.content.Context;

import com.ralsania.glimmer.framework.tools.DelayTimer;
import com.ralsania.glimmer.framework.tools.DelayTimer.TimeoutListener;

public class DimmerBulb extends BluetoothBulb {

	private int attempts = 0;
	private int failures = 0;
	private boolean toggleOn = true;
	private DelayTimer offTimer;
	private DelayTimer pollTimer;

	public DimmerBulb(Context context, String model, String name, String address) {
		super(context, model, name, address);
		serviceUuid = "0000ffe5-0000-1000-8000-00805f9b34fb";
		characteristicUuid = "0000ffe9-0000-1000-8000-00805f9b34fb";
		initUuidNames();
	}

	////////////

	private byte[] offFrame() {
		return new byte[] {
				(byte) 0x7E, 0x04, 0x04, 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x00,
				(byte) 0xEF
		};
	}

	private byte[] onFrame() {
		return new byte[] {
				(byte) 0x7E, 0x04, 0x04, 0x01, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x00,
				(byte) 0xEF
		};
	}

	@Override
	public byte[] buildBrightnessFrame(byte value) {
		// scale 0..255 to a 0..100 percentage
		short percent = (short) ((value & 0xFF) * 100 / 0xFF);
		// Example: value (byte) 128 gives 128 * 100 / 255 = 50 after integer division; 255 gives
		// 100 and 0 gives 0.
		return new byte[] {
				0x7E, 0x05, 0x05, 0x01, (byte) percent, (byte) 0xFF, (byte) 0xFF, 0x08, (byte) 0xEF
		};
	}

	@Override
	public byte[] buildColorFrame(byte r, byte g, byte b) {
		return new byte[] {
				0x7E, 0x07, 0x05, 0x03, r, g, b, 0x00, (byte) 0xEF
		};
	}

	////////////

	@Override
	public void turnOn() {
		super.turnOn();
		// Counters restart on each turnOn, so every power-on gets its full series of sends.
		attempts = 0;
		failures = 0;
		// A later turnOn restarts the existing timer at 10 ms instead of creating a second one.
		if (pollTimer != null)
			pollTimer.restartWithDelay(10);
		else
		pollTimer = new DelayTimer(10).start(new TimeoutListener() {
			@Override
			public void onTimeout() {
				// Ticks with attempts 0 to 2 send the power-on frame; a failed send undoes its
				// count, so the same step is retried 200 ms later.
				if (attempts <= 2) {
					// first attempts only send the power-on frame
					if (failures < 50) {
						if (!send(onFrame()))
						{
							failures++;
							attempts--; // not counted as an atttempt as frame wasn't sent
						}
					}
				} else
				if (colorValue != 0) {
					if (failures < 50) {
						// colorValue is read as 0xRRGGBB: 0xFF8000 gives r 0xFF, g 0x80, b 0x00. A
						// colorValue of exactly 0 sends a brightness frame instead.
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

				attempts++;
				// Once 50 sends have failed, ticks send nothing but still count, so the loop ends
				// within six more ticks.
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
		// Cancelling first keeps the poll loop from sending colour after the off frames.
		if (pollTimer != null)
			pollTimer.cancel();
		send(buildColorFrame((byte) 0, (byte) 0, (byte) 0));
		// Calling turnOff again within 200 ms pushes the power-off frame back to 200 ms after the
		// latest call.
		if (offTimer != null)
			offTimer.restartWithDelay(200);
		else
		offTimer = new DelayTimer(200).start(new TimeoutListener() {
			@Override
			public void onTimeout() {
				send(offFrame());
			}
		});
	}

	@Override
	public void togglePower() {
		super.togglePower();
		// toggleOn starts true, so the first toggle turns the bulb off and the next one turns it
		// on.
		if (toggleOn)
			turnOff();
		else
			turnOn();
		toggleOn ^= true;
	}

}
