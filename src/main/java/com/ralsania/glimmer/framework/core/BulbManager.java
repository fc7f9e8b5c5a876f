/*
 * Keeps the app-wide list of Bluetooth bulbs, stores it as one semicolon-separated string under
 * "bulbsPref" through PreferenceManager, and sends commands to the bulbs. The constructor opens
 * the system Bluetooth adapter and then rebuilds the list from that string through createBulb,
 * which picks the bulb class from substrings of the model name. addBulb appends one record and
 * saveBulbs rewrites them all, both in the six-field format loadBulbs reads. The "all" methods
 * loop over the shared list and scale colors by each bulb's maxLevel, while the single-bulb
 * methods send raw values. startTimer arms a 3000 ms DelayTimer whose timeout releases every bulb,
 * and pauseAll cancels it and reconnects them.
 */
package com.ralsania.glimmer.framework.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import com.ralsania.glimmer.framework.bluetooth.bulb.BluetoothBulb;
import com.ralsania.glimmer.framework.bluetooth.bulb.DimmerBulb;
import com.ralsania.glimmer.framework.bluetooth.bulb.LedBulb;
import com.ralsania.glimmer.framework.bluetooth.bulb.RgbBulb;
import com.ralsania.glimmer.framework.tools.DelayTimer;

import java.util.ArrayList;

public class BulbManager {
    /**
     * Set only by getInstance(Context), so the no-argument getInstance returns null until that has
     * run; calling the public constructor directly does not set it.
     */
    private static BulbManager instance;
    private static String tag = "BulbManager";


    public ArrayList<BluetoothBulb> bulbs;
    public BluetoothBulb selectedBulb;

    private DelayTimer timer;

    private Context context;

    public BluetoothManager bluetoothManager;
    public BluetoothAdapter bluetoothAdapter;

    private boolean on = false;

    // - BASE -
    public BulbManager(Context context) {
        this.context = context;

        initBluetooth();
        // This step needs PreferenceManager.getInstance() to be non-null, so
        // PreferenceManager.getInstance(Context) must run before the first BulbManager is built.
        loadBulbs();
    }

    public static BulbManager getInstance() {
        return instance;
    }

    public static BulbManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new BulbManager(ctx);
        }
        return instance;
    }
    // --

    // - INIT -
    private void initBluetooth() {
        Log.d(tag, "initialize bluetooth");
        // Without a Bluetooth system service the method returns here, leaving bluetoothManager and
        // bluetoothAdapter both null.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(tag, "Unable to initialize BluetoothManager.");
                return;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(tag, "Unable to obtain a BluetoothAdapter.");
        }

        Log.e(tag, "Bluetooth fully initialised.");
    }

    private void loadBulbs() {
        // Keeps a second call from replacing the list and dropping bulbs added since.
        if (bulbs != null)
            return;

        bulbs = new ArrayList<>();

        // The format is model;name;address;maxLevel;defaultColor;maxBrightness; repeated once per
        // bulb, as written by saveBulbs.
        String data = PreferenceManager.getInstance().getString("bulbsPref", "");

        if (data.length() == 0)
            return;

        // split drops trailing empty strings, so the ';' after the last record adds no field;
        // "LEDBLE;Desk;addr;100;0;255;" gives six fields and one bulb.
        String[] fields = data.split(";");

        int i = 0;
        while (i < fields.length) {
            // this string has 6 items per line
            if (i <= fields.length - 6) {
                BluetoothBulb bulb = createBulb(fields[i], fields[i + 1], fields[i + 2]);

                // The numbers are parsed in order, and if one fails the ones before it keep their
                // new values and the bulb is still added.
                try {
                    bulb.maxLevel = Integer.parseInt(fields[i + 3]);
                    bulb.defaultColor = Integer.parseInt(fields[i + 4]);
                    bulb.maxBrightness = Integer.parseInt(fields[i + 5]);
                } catch (NumberFormatException e) {

                }

                bulbs.add(bulb);
                i += 6;
            } else
                i++;
        }
    }
    // --

    // - USER INTERFACE -
    public void addBulb(BluetoothBulb bulb) {
        Log.e(tag, "Add bulb " + bulb.getAddress());

        // we add our bulb to the preference
        String data = PreferenceManager.getInstance().getString("bulbsPref", "");

        // Appends a record in the format loadBulbs reads, with no duplicate check; hasBulb can be
        // used for that first.
        data = data + bulb.getModel() + ";" + bulb.getName() + ";" + bulb.getAddress() + ";" + bulb.maxLevel + ";" + bulb.defaultColor + ";" + bulb.maxBrightness + ";";
        PreferenceManager.getInstance().putString("bulbsPref", data);

        bulbs.add(bulb);

        bulb.connect();
    }

    public void removeSelected() {
        selectedBulb.release();
        // The preference string is not rewritten here, so the removed bulb leaves storage only
        // when saveBulbs next runs.
        bulbs.remove(selectedBulb);
    }

    public void saveBulbs() {
        String data = "";

        for (int i = 0; i < bulbs.size(); i++) {
            BluetoothBulb bulb = bulbs.get(i);
            data = data + bulb.getModel() + ";" + bulb.getName() + ";" + bulb.getAddress() + ";" + bulb.maxLevel + ";" + bulb.defaultColor + ";" + bulb.maxBrightness + ";";
        }

        PreferenceManager.getInstance().putString("bulbsPref", data);
    }

    public int getBulbCount() {
        if (bulbs == null)
            return 0;

        return bulbs.size();
    }

    public void startTimer() {
        if (timer == null) {
            // The first call creates the 3000 ms timer, whose listener calls flushAll on timeout;
            // later calls pass the same timer to restartWithDelay(3000) instead of making another.
            timer = new DelayTimer(3000).start(new DelayTimer.TimeoutListener() {
                @Override
                public void onTimeout() {
                    flushAll();
                }

            });
        } else
            timer.restartWithDelay(3000);
    }

    public void flushAll() {
        for (int i = 0; i < bulbs.size(); i++) {
            bulbs.get(i).release();
        }
    }

    public void pauseAll() {
        if (timer != null)
            timer.cancel();

        for (int i = 0; i < bulbs.size(); i++) {
            bulbs.get(i).connect();
        }
    }

    /**
     * An empty list also gives true.
     */
    public boolean allReady() {
        for (int i = 0; i < bulbs.size(); i++) {
            if (!bulbs.get(i).isConnected())
                return false;
        }

        return true;
    }
    // --


    // - FACTORY -
    public boolean isSupported(String model) {
        return model.contains("LEDBLE") || model.contains("LEDBlue") || model.contains("Ble_RGB") || model.contains("BLEDIM");
    }

    public BluetoothBulb createBulb(String model, String name, String address) {
        if (!isSupported(model))
            return null;

        // The tests run in this order, so "LEDBLEDIM", which contains both LEDBLE and BLEDIM,
        // becomes a LedBulb.
        if (model.contains("LEDBLE") || model.contains("LEDBlue")) {
            return new LedBulb(context, model, name, address);
        }

        if (model.contains("BLEDIM"))
            return new DimmerBulb(context, model, name, address);

        if (model.contains("Ble_RGB"))
            return new RgbBulb(context, model, name, address);

        return null;
    }
    // --


    // - OPERATIONS ON ALL -
    public void sendAllColor(int color) {
        // we call an update on all bulbs
        BluetoothBulb bulb;

        for (int i = 0; i < bulbs.size(); i++) {
            bulb = bulbs.get(i);

            // Each channel is cut from the packed 0xRRGGBB int and scaled by maxLevel as a
            // percentage, multiplying before dividing: 0xFF8040 with maxLevel 50 gives 127, 64 and
            // 32.
            bulb.writeIfIdle(bulb.buildColorFrame((byte) ((color >> 16 & 0xff) * bulb.maxLevel / 100), (byte) ((color >> 8 & 0xff) * bulb.maxLevel / 100), (byte) ((color >> 0 & 0xff) * bulb.maxLevel / 100)));
        }
    }
    // --

    // - INTERNAL -
    public void setAllColor(int color) {
        for (int i = 0; i < bulbs.size(); i++) {
            BluetoothBulb bulb = bulbs.get(i);
            // Only stores values without writing to the bulb, using the same scaling repacked with
            // alpha 0xFF: 0x008040 with maxLevel 50 becomes 0xFF004020.
            bulb.brightnessValue = 0;
            bulb.colorValue = 0xFF000000
                    | (((color >> 16 & 0xff) * bulb.maxLevel / 100) << 16)
                    | (((color >> 8 & 0xff) * bulb.maxLevel / 100) << 8)
                    | ((color >> 0 & 0xff) * bulb.maxLevel / 100);
        }
    }

    public void setOn(boolean on) {
        this.on = on;

        // pass the state on to all bulbs
        for (int i = 0; i < bulbs.size(); i++) {
            bulbs.get(i).setAutoReconnect(on);
        }
    }

    public boolean isOn() {
        return on;
    }
    // --

    // - SPECIFIC BULB OPERATION -
    public void setBulbColor(BluetoothBulb bulb, int color) {
        Log.d(tag, "SET COLOR");

        // Unlike sendAllColor, channels go out unscaled, so red 255 is sent as the byte 0xFF.
        bulb.writeIfIdle(bulb.buildColorFrame((byte) ((color >> 16 & 0xff)), (byte) ((color >> 8 & 0xff)), (byte) ((color >> 0 & 0xff))));
    }

    public void setBulbBrightness(BluetoothBulb bulb, byte value) {
        bulb.writeIfIdle(bulb.buildBrightnessFrame(value));
    }

    public boolean hasBulb(String address) {
        for (int i = 0; i < bulbs.size(); i++) {
            if (bulbs.get(i).getAddress().equals(address))
                return true;
        }

        return false;
    }

    public void turnAllOn() {
        for (int i = 0; i < bulbs.size(); i++) {
            bulbs.get(i).turnOn();
        }
    }

    public void turnAllOff() {
        for (int i = 0; i < bulbs.size(); i++) {
            bulbs.get(i).turnOff();
        }
    }
}
