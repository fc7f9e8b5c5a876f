/*
 * Lists the Bluetooth bulbs known to BulbManager and adds rows for supported bulbs found by a
 * Bluetooth discovery scan. onResume rebuilds the rows from BulbManager's bulbs and starts a
 * self-restarting refresh timer that switches between the help view and the list. The scan button
 * first makes sure three permissions are granted, then toggleScan starts or stops discovery, and a
 * second timer ends a scan on its own. Found devices arrive through bulbFoundReceiver, which is
 * registered in onCreate and unregistered in onDestroy. onPause stops the scan and both timers.
 */
package com.ralsania.glimmer.display.activity;

import android.support.v4.content.ContextCompat;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ralsania.glimmer.R;
import com.ralsania.glimmer.display.widgets.BulbView;
import com.ralsania.glimmer.display.widgets.OneLineButton;
import com.ralsania.glimmer.framework.bluetooth.bulb.BluetoothBulb;
import com.ralsania.glimmer.framework.core.BulbManager;
import com.ralsania.glimmer.framework.core.GlimmerManager;
import com.ralsania.glimmer.framework.core.ScreenManager;
import com.ralsania.glimmer.framework.tools.DelayTimer;

public class manageBulbsActivity extends Activity implements View.OnClickListener {

    /**
     * Request code passed to requestPermissions in onClick; onRequestPermissionsResult acts only
     * on a result that carries this same value.
     */
    private final int permissionRequestCode = 3331;
    private BluetoothAdapter bluetoothAdapter;
    private ProgressBar progressBar;
    private OneLineButton scanButton;
    private View helpView;
    private LinearLayout bulbList;

    /**
     * Ends a scan on its own. The first startScan creates it and later scans re-arm it, so only
     * one instance is ever made.
     */
    private DelayTimer scanTimer;

    // check empty state and refresh rows every 1 sec
    private DelayTimer refreshTimer;

    private static String logTag="bulbFind";

    public manageBulbsActivity() {

    }


    // a bluetooth device was found while scanning
    private final BroadcastReceiver bulbFoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                Log.d(logTag, "Device found " + device.getName() + "  " + device.getAddress());

                // Discovery can report the same device more than once during a scan. A row whose
                // bulb address equals this device address counts as already listed, so no second row
                // is added.
                for (int i = 0; i < bulbList.getChildCount(); i++) {
                    BulbView rowView = (BulbView) bulbList.getChildAt(i);

                    // bulb already added
                    if (rowView.getBulb().getAddress().equals(device.getAddress())) {
                        return;
                    }
                }

                // Devices that report no name get no row, since support is decided by name;
                // isSupported and createBulb both take the name, and createBulb also gets an empty
                // second argument and the device address.
                if (device.getName() != null) {
                    if (!BulbManager.getInstance().isSupported(device.getName())) {
                        return;
                    }

                    BluetoothBulb bulb = BulbManager.getInstance().createBulb(device.getName(), "", device.getAddress());

                    // createBulb can still return null for a supported name, and that device is
                    // then skipped.
                    if (bulb == null) {
                        return;
                    }
                    BulbView bulbView = new BulbView(manageBulbsActivity.this);
                    bulbView.bind(bulb, true);
                    bulbList.addView(bulbView);
                    // Refreshes at once so the help view hides as soon as the first row is added,
                    // without waiting for the refresh timer.
                    updateEmptyState();
                }
            }

        }
    };


    /**
     * Shows the help view when the list has no rows and the list otherwise, then calls refresh on
     * every row. Each child of bulbList is cast to BulbView, so only BulbView rows may be added to
     * it.
     */
    private void updateEmptyState() {

        if (bulbList.getChildCount() > 0) {
            helpView.setVisibility(View.GONE);
            bulbList.setVisibility(View.VISIBLE);

        } else {
            helpView.setVisibility(View.VISIBLE);
            bulbList.setVisibility(View.GONE);
        }

        for (int i = 0; i < bulbList.getChildCount(); i++) {
            BulbView rowView = (BulbView) bulbList.getChildAt(i);
            rowView.refresh();
        }
    }

    /**
     * True between startScan and stopScan; toggleScan reads it to decide which of the two the scan
     * button runs.
     */
    private boolean scanning = false;

    private void toggleScan() {
        // Without an adapter the scan button does nothing.
        if (bluetoothAdapter == null) {
            return;
        }
        if (!scanning) {
            startScan();
        } else {
            stopScan();
        }
    }

    private void startScan() {
        scanning = true;
        progressBar.setVisibility(View.VISIBLE);
        scanButton.setText(R.string.scan_bulbs_stop);
        bluetoothAdapter.startDiscovery();
        // The first scan creates the timer and later scans restart it, so each new scan gets the
        // full 30000 delay before the timer calls stopScan.
        if (scanTimer == null) {
            scanTimer = new DelayTimer(30000).start(
                    new DelayTimer.TimeoutListener() {
                        @Override
                        public void onTimeout() {
                            stopScan();
                        }
                    }
            );
        } else {
            scanTimer.restart();
        }
    }

    /**
     * Called by the button, by the scan timer and by onPause. It resets the flag, the spinner and
     * the button label even when no scan is running.
     */
    private void stopScan() {
        scanning = false;
        progressBar.setVisibility(View.GONE);
        scanButton.setText(R.string.scan_bulbs);
        bluetoothAdapter.cancelDiscovery();
        if (scanTimer != null) {
            scanTimer.cancel();
        }
    }


    /**
     * The listener restarts the timer after each tick, so updateEmptyState keeps running until
     * stopRefreshTimer cancels it.
     */
    private void startRefreshTimer() {
        if (refreshTimer == null) {
            refreshTimer = new DelayTimer(1000).start(
                    new DelayTimer.TimeoutListener() {
                        @Override
                        public void onTimeout() {
                            updateEmptyState();
                            refreshTimer.restart();
                        }
                    }
            );
        } else {
            refreshTimer.restart();
        }
    }

    private void stopRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.scan:
                // A scan needs all three permissions. If any one is missing, all three are
                // requested, and the scan then starts from onRequestPermissionsResult. On newer
                // Android releases, discovery results also need a location permission.
                if (ContextCompat.checkSelfPermission(manageBulbsActivity.this, android.Manifest.permission.BLUETOOTH)
                        != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(manageBulbsActivity.this, android.Manifest.permission.BLUETOOTH_ADMIN)
                        != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(manageBulbsActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    
                    android.support.v4.app.ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_ADMIN, android.Manifest.permission.ACCESS_COARSE_LOCATION},
                            permissionRequestCode);

                } else {
                    toggleScan();
                }
                break;
            case R.id.get_bulbs:
                // Opens the bulb shop address held by GlimmerManager in a browser;
                // FLAG_ACTIVITY_NO_HISTORY keeps the launched activity out of the back stack once
                // the user leaves it.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(GlimmerManager.getInstance().shopLinkBulb));
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                startActivity(browserIntent);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_manage_bulbs);

        ScreenManager.getInstance().applyOrientation(this, false);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        scanButton = (OneLineButton) findViewById(R.id.scan);
        scanButton.setOnClickListener(this);
        findViewById(R.id.get_bulbs).setOnClickListener(this);
        helpView = findViewById(R.id.help);
        bulbList = (LinearLayout) findViewById(R.id.bulblist);


        // getDefaultAdapter returns null on hardware without Bluetooth. finish() only schedules
        // the close, so the setup below still runs.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {
            Log.e(logTag, "bluetooth not supported");
            finish();

        }

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(bulbFoundReceiver, filter);

        if (bluetoothAdapter != null && ! bluetoothAdapter.isEnabled()) {
            // Turns Bluetooth on directly if it is off, so a scan can start without a separate
            // step.
            bluetoothAdapter.enable();
        }

        progressBar.setVisibility(View.GONE);
        scanButton.setText(R.string.scan_bulbs);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(bulbFoundReceiver);
    }

    /**
     * Leaving the screen stops discovery and both timers, then calls BulbManager.startTimer(),
     * while onResume calls pauseAll() and setOn(true).
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (scanTimer != null) {
            scanTimer.cancel();
        }
        stopScan();
        stopRefreshTimer();
        BulbManager.getInstance().startTimer();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case permissionRequestCode:
                // Results come back in the order they were requested (BLUETOOTH, BLUETOOTH_ADMIN,
                // ACCESS_COARSE_LOCATION). A scan starts only when all three were granted; a
                // denial, or an empty result from a cancelled request, leaves the screen idle.
                if (grantResults.length == 3
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED
                        && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted!
                    toggleScan();
                }
                return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        startRefreshTimer();

        BulbManager.getInstance().pauseAll();
        BulbManager.getInstance().setOn(true);
        // Clears the rows first, so each resume rebuilds the list from BulbManager's bulbs alone;
        // rows an earlier scan added for devices not in that list are dropped here.
        bulbList.removeAllViews();
        for (int i = 0; i < BulbManager.getInstance().bulbs.size(); i ++) {

            BulbView bulbView = new BulbView(this);
            bulbView.bind(BulbManager.getInstance().bulbs.get(i), true);
            bulbList.addView(bulbView);
        }
        updateEmptyState();
    }
}
