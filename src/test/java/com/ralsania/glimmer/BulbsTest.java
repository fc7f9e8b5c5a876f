/*
 * Robolectric tests for Bluetooth bulbs: scanning and naming on the manage screen, the per-bulb
 * settings screen, the alarm's light gradient, the home tab list, three write protocols and
 * reconnection. bulbInRange registers a device on the default adapter whose GATT connection offers
 * a service with one writable characteristic, and every value written there is appended as hex
 * text to that device's list in frames. addBulb builds on it to add and select a connected bulb at
 * MAC. Tests then act through views, BulbManager or the bulb itself, and compare the recorded
 * frames with expected strings. Time moves with pass, which runs the main looper for a given
 * number of milliseconds so that timed sends and posted connection answers are delivered.
 */
package com.ralsania.glimmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralsania.glimmer.display.activity.bulbActivity;
import com.ralsania.glimmer.display.activity.glimmerActivity;
import com.ralsania.glimmer.display.activity.manageBulbsActivity;
import com.ralsania.glimmer.display.widgets.BulbView;
import com.ralsania.glimmer.framework.alarm.AlarmActivity;
import com.ralsania.glimmer.framework.bluetooth.bulb.BluetoothBulb;
import com.ralsania.glimmer.framework.bluetooth.bulb.LedBulb;
import com.ralsania.glimmer.framework.core.BulbManager;
import com.ralsania.glimmer.framework.core.GlimmerManager;
import com.ralsania.glimmer.framework.core.PreferenceManager;
import com.ralsania.glimmer.framework.tools.DelayTimer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Bulbs on Robolectric's Bluetooth: a bulb in range is a shadow device with its protocol's GATT
 * service; the frames the app writes to its characteristic are read back as hex text.
 */
@RunWith(RobolectricTestRunner.class)
public class BulbsTest {
    /**
     * The address used by addBulb. Every frames lookup and saved-preference check relies on it.
     */
    private static final String MAC = "C4:BE:84:00:00:01";

    /** Frames each bulb in range received, by MAC. */
    private final Map<String, List<String>> frames = new HashMap<>();
    private GlimmerManager gm;

    @Before
    public void setUp() {
        gm = TestSupport.freshApp();
    }

    // - jobs -

    @Test
    public void scanListsTwoBulbsAndNamingOneKeepsItAcrossRestartAndConnects() {
        // Granted before the screen is built, so the scan can start discovery.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothDevice led = bulbInRange("LEDBlue-1A2B3C", MAC);
        BluetoothDevice dimmer = bulbInRange("BLEDIM-0042", "C4:BE:84:00:00:02");
        // A named device whose name matches no bulb, with no GATT service set up.
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C4:BE:84:00:00:03");
        shadowOf(other).setName("Headphones");
        manageBulbsActivity screen = Robolectric.buildActivity(manageBulbsActivity.class).setup().get();

        tap(screen.findViewById(R.id.scan));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // The found broadcasts include a non-bulb and the first bulb twice. Only two rows are
        // expected, so both the headphones and the repeat must be left out.
        for (BluetoothDevice device : new BluetoothDevice[] {led, other, dimmer, led}) {
            screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        // pass(0) runs only what is already due on the main looper and does not advance time.
        pass(0);
        LinearLayout list = screen.findViewById(R.id.bulblist);
        assertEquals(2, list.getChildCount());
        BulbView row = (BulbView) list.getChildAt(0);
        assertEquals("LEDBlue-1A2B3C", row.nameView.getText().toString());
        assertEquals("BLEDIM-0042", ((BulbView) list.getChildAt(1)).nameView.getText().toString());

        // Tapping a found row opens the rename dialog. Closing it after naming is expected to add
        // the bulb and connect it.
        tap(row);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.bulb_name)).setText("Bedroom");
        dialog.findViewById(R.id.close).performClick();
        pass(0);
        assertEquals("Bedroom", row.nameView.getText().toString());
        assertTrue(BulbManager.getInstance().bulbs.get(0).isConnected());

        // After a reload, only the named bulb is expected, rebuilt as a LedBulb with its name and
        // address.
        TestSupport.freshApp();
        List<BluetoothBulb> kept = BulbManager.getInstance().bulbs;
        assertEquals(1, kept.size());
        assertTrue(kept.get(0) instanceof LedBulb);
        assertEquals("Bedroom", kept.get(0).getName());
        assertEquals(MAC, kept.get(0).getAddress());
    }

    @Test
    public void settingsSendWheelAndWarmFramesPowerOffRenameAndDelete() {
        addBulb("LEDBLE-77", "Desk");
        ActivityController<bulbActivity> controller = Robolectric.buildActivity(bulbActivity.class).setup();
        bulbActivity screen = controller.get();
        // A second of looper time lets the connection answer arrive before the status control is
        // checked.
        pass(1000);
        assertTrue(screen.findViewById(R.id.status).isEnabled());

        // Each press and release picks a colour or warm level. The expected frame is the last
        // write recorded at MAC, compared as hex text.
        touch(screen.findViewById(R.id.colorPickerView), 250, 128);
        assertEquals("56 FF 0B 0A 00 F0 AA", last(MAC));
        touch(screen.findViewById(R.id.warmColorPickerView), 240, 30);
        assertEquals("56 00 00 00 EA 0F AA", last(MAC));
        // The status control switches the power. The last two frames are checked after 300 ms of
        // sends.
        screen.findViewById(R.id.status).performClick();
        pass(300);
        List<String> sent = frames.get(MAC);
        assertEquals(Arrays.asList("56 00 00 00 00 F0 AA", "CC 24 33"), sent.subList(sent.size() - 2, sent.size()));

        ((EditText) screen.findViewById(R.id.bulb_name)).setText("Kitchen");
        // Pausing the screen is what saves the typed name. The preference holds the bulb as
        // semicolon-separated fields ending in a semicolon.
        controller.pause().resume();
        assertEquals("LEDBLE-77;Kitchen;" + MAC + ";100;0;234;", PreferenceManager.getInstance().getString("bulbsPref", ""));

        // Delete asks for confirmation in a dialog whose button shares the delete id. Confirming
        // must finish the screen and empty both the manager and the stored list.
        screen.findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(0, BulbManager.getInstance().getBulbCount());
        assertEquals("", PreferenceManager.getInstance().getString("bulbsPref", ""));
    }

    @Test
    public void alarmSendsThemeGradientToBulbsThenFullLight() throws Exception {
        BluetoothBulb bulb = addBulb("LEDBlue-1A2B3C", "Bedroom");
        // maxLevel is 50, and the expected frame below halves each channel of the gradient pixel.
        bulb.maxLevel = 50;
        gm.useBulbs = true;
        gm.bulbFullLightAfterAlarm = 1;
        // The alarm screen's class is read from the started intent and loaded reflectively, so the
        // test follows whichever Activity class launchAlarm starts.
        gm.launchAlarm(3, 1);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<? extends Activity> alarm = Robolectric.buildActivity(
                Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
        pass(6000);

        // tickCounter is private. Its value is used as the pixel column in the gradient bitmap, at
        // row 1, to compute the colour last sent.
        Field tickCounter = AlarmActivity.class.getDeclaredField("tickCounter");
        tickCounter.setAccessible(true);
        int pixel = BitmapFactory.decodeResource(alarm.get().getResources(), R.drawable.theme_classic_gradient)
                .getPixel(tickCounter.getInt(alarm.get()), 1);
        // The channels are unpacked from the ARGB int and each is halved with integer division, so
        // 0xFF becomes 0x7F.
        assertEquals(frame(0x56, (pixel >> 16 & 0xFF) / 2, (pixel >> 8 & 0xFF) / 2, (pixel & 0xFF) / 2, 0, 0xF0, 0xAA), last(MAC));

        // Clearing the list first means only frames sent after the alarm screen is destroyed are
        // compared: three repeats of one frame, then three of another, within 1.5 s.
        frames.get(MAC).clear();
        alarm.pause().stop().destroy();
        pass(1500);
        assertEquals(Arrays.asList("CC 23 33", "CC 23 33", "CC 23 33", "56 FF FF FF 00 F0 AA", "56 FF FF FF 00 F0 AA",
                "56 FF FF FF 00 F0 AA"), frames.get(MAC));
    }

    @Test
    public void homeTabListsSavedBulbsAndOpensTheirSettings() {
        addBulb("Ble_RGB-9", "Lamp");
        // Reloading before the main screen is built checks that the saved bulb is listed and
        // connected after a restart.
        TestSupport.freshApp();
        glimmerActivity main = Robolectric.buildActivity(glimmerActivity.class).setup().get();
        pass(1500);

        LinearLayout list = main.findViewById(R.id.bulblist);
        BulbView row = (BulbView) list.getChildAt(0);
        assertEquals("Lamp", row.nameView.getText().toString());
        assertTrue(row.getBulb().isConnected());
        // The row tap starts bulbActivity through the application, where Robolectric records the
        // intent.
        tap(row);
        assertEquals(bulbActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    // - protocols: colour, warm/brightness, power off, power on (warm white) -

    @Test
    public void ledBulbFrames() {
        // Ten frames in send order, as protocolFrames produces them: colour, warm level, then the
        // frames of the two power toggles.
        assertEquals(Arrays.asList("56 10 80 F0 00 F0 AA", "56 00 00 00 80 0F AA",
                "56 00 00 00 00 F0 AA", "CC 24 33",
                "CC 23 33", "CC 23 33", "CC 23 33", "56 00 00 00 80 0F AA", "56 00 00 00 80 0F AA", "56 00 00 00 80 0F AA"),
                protocolFrames("LEDBlue-55"));
    }

    @Test
    public void dimmerBulbFrames() {
        // Named frames make the repeats visible. The order follows ledBulbFrames.
        String on = "7E 04 04 01 FF FF FF 00 EF", warm = "7E 05 05 01 32 FF FF 08 EF";
        assertEquals(Arrays.asList("7E 07 05 03 10 80 F0 00 EF", warm,
                "7E 07 05 03 00 00 00 00 EF", "7E 04 04 00 FF FF FF 00 EF",
                on, on, on, warm, warm, warm), protocolFrames("BLEDIM-55"));
    }

    @Test
    public void rgbBulbFrames() {
        // Nine frames for this model: after the off frame, the warm frame appears six times.
        String warm = "55 AA 59 81 00 04 00 80 80 80 5D";
        assertEquals(Arrays.asList("55 AA 59 81 00 04 00 10 80 F0 5D", warm,
                "55 AA 59 81 00 04 00 00 00 00 DD",
                warm, warm, warm, warm, warm, warm), protocolFrames("Ble_RGB-55"));
    }

    @Test
    public void rgbBulbSwitchedOffEarlyStaysOffAndSwitchesOnAgainAfterFailedSends() {
        BluetoothBulb bulb = addBulb("Ble_RGB-55", "Lamp");
        // Frames as recorded for this model, where white is what a turn-on sends.
        String off = "55 AA 59 81 00 04 00 00 00 00 DD", white = "55 AA 59 81 00 04 00 FF FF FF DA";
        bulb.turnOn();
        pass(100);
        bulb.togglePower();   // the power button, while the turn-on frames are still being sent
        pass(2000);
        // Only one white frame goes out before the toggle. After that, the off frame ends the
        // sequence and no further white frame follows.
        assertEquals(Arrays.asList(white, off), frames.get(MAC));

        // switched on while out of reach: every frame fails, then the bulb is back
        bulb.release();
        bulb.turnOn();
        // 15 s of looper time lets every failing send run out before the bulb reconnects.
        pass(15000);
        bulb.connect();
        pass(0);
        frames.get(MAC).clear();
        bulb.turnOn();
        pass(2000);
        // With the connection back, a turn-on sends the white frame six times.
        assertEquals(Arrays.asList(white, white, white, white, white, white), frames.get(MAC));
    }

    @Test
    public void reconnectTimerEndsWithTheBulb() throws Exception {
        BluetoothBulb bulb = addBulb("LEDBlue-1A2B3C", "Bedroom");
        bulb.setAutoReconnect(true);
        bulb.onDisconnected();
        bulb.onDisconnected();   // a second drop at once restarts the new timer
        // The bulb's private timer and the handler inside DelayTimer are reached by reflection to
        // find the thread the reconnect timer runs on.
        Field timerField = BluetoothBulb.class.getDeclaredField("timer");
        timerField.setAccessible(true);
        Field handlerField = DelayTimer.class.getDeclaredField("handler");
        handlerField.setAccessible(true);
        Thread timerThread = ((Handler) handlerField.get(timerField.get(bulb))).getLooper().getThread();
        // Release must stop that thread. join waits at most 2 s, after which the thread must no
        // longer be alive.
        bulb.release();
        timerThread.join(2000);
        assertFalse(timerThread.isAlive());
        // Real sleeps between looper passes give any task posted by the timer thread time to reach
        // the main looper, so a late reconnect would show up before the final check.
        Thread.sleep(100);
        pass(3000);
        Thread.sleep(100);
        pass(0);
        assertFalse(bulb.isConnected());
    }

    /** Colour and warm level as the settings screen sends them, then the power button twice. */
    private List<String> protocolFrames(String model) {
        // Colour and brightness go through BulbManager. defaultColor and maxBrightness are set on
        // the bulb before the toggles.
        BluetoothBulb bulb = addBulb(model, "Lamp");
        BulbManager.getInstance().setBulbColor(bulb, 0x1080F0);
        BulbManager.getInstance().setBulbBrightness(bulb, (byte) 0x80);
        bulb.defaultColor = 0;
        bulb.maxBrightness = 0x80;
        // The first toggle turns the bulb off and the second turns it on. The 500 ms and 2 s
        // passes leave time for every timed send.
        bulb.togglePower();
        pass(500);
        bulb.togglePower();
        pass(2000);
        return frames.get(MAC);
    }

    // - stand-ins -

    /** A bulb switched on in range: it offers its protocol's service and answers a connection. */
    private BluetoothDevice bulbInRange(String name, String mac) {
        // The list is put into frames before any connection, so a bulb with no writes yet reads as
        // an empty list.
        final List<String> received = new ArrayList<>();
        frames.put(mac, received);
        // Names starting with Ble_RGB get the fff0 service with characteristic fff1; every other
        // name gets ffe5 with ffe9.
        final boolean rgb = name.startsWith("Ble_RGB");
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // Runs on each GATT connection. The service is built fresh each time, but every instance
        // writes to the same received list.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(uuid(rgb ? "fff0" : "ffe5"),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid(rgb ? "fff1" : "ffe9"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
                @Override
                public boolean setValue(byte[] value) {
                    received.add(hex(value));
                    return super.setValue(value);
                }
            });
            shadowOf(gatt).addDiscoverableService(service);
            // like a real stack, the answer comes later on the main thread
            new Handler(Looper.getMainLooper()).post(() -> {
                // A gatt closed before the posted answer runs gets no callback, as with a bulb
                // released while it is connecting.
                if (!shadowOf(gatt).isClosed()) {
                    shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                            BluetoothProfile.STATE_CONNECTED);
                }
            });
        });
        return device;
    }

    /** A bulb in range, named and added as the rename dialog does, connected and selected. */
    private BluetoothBulb addBulb(String model, String label) {
        bulbInRange(model, MAC);
        // Created and added as the rename dialog does, and selected so that screens acting on the
        // selected bulb use it.
        BluetoothBulb bulb = BulbManager.getInstance().createBulb(model, label, MAC);
        BulbManager.getInstance().addBulb(bulb);
        BulbManager.getInstance().selectedBulb = bulb;
        // Delivers the posted connection answer, so the bulb is connected when this method
        // returns.
        pass(0);
        return bulb;
    }

    private String last(String mac) {
        List<String> received = frames.get(mac);
        // Returns null when nothing was written. For a MAC never set up by bulbInRange, received
        // is null and this throws.
        return received.isEmpty() ? null : received.get(received.size() - 1);
    }

    private static UUID uuid(String shortId) {
        // Expands a 16-bit id into the Bluetooth base UUID; for example, "ffe9" gives
        // 0000ffe9-0000-1000-8000-00805f9b34fb.
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    private static String frame(int... bytes) {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) {
            // Keeps only the low 8 bits of each int, so 0xAA is stored as a negative byte.
            b[i] = (byte) bytes[i];
        }
        return hex(b);
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            // %02X formats a negative Byte as unsigned, so (byte) 0xAA prints as "AA". A single
            // space separates bytes, with none leading.
            s.append(s.length() == 0 ? "" : " ").append(String.format("%02X", b));
        }
        return s.toString();
    }

    private static void tap(View view) {
        // Sends only an ACTION_UP at (10, 10). Views that react to the up event alone see it as a
        // tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private static void touch(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void pass(int ms) {
        // Advances the main looper's clock by ms and runs every task that falls due; pass(0) runs
        // only the tasks already due.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }
}
