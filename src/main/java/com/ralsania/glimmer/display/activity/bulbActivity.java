/*
 * Edits the bulb held in BulbManager's selectedBulb. A colour picker and a warm-white picker send
 * a colour or a brightness to it, a number picker sets its maxLevel, and buttons toggle power and
 * delete it; the name field renames it. onResume pauses BulbManager, snapshots the bulb's
 * settings, starts polling its connection state and ignores picker callbacks until an 800
 * DelayTimer fires. onPause stops polling and that timer, starts BulbManager's timer, and saves
 * the bulbs only when the name or a snapshotted value changed.
 */
package com.ralsania.glimmer.display.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.ralsania.glimmer.R;
import com.ralsania.glimmer.display.widgets.ColorPickerView;
import com.ralsania.glimmer.display.widgets.NumberPickerDialog;
import com.ralsania.glimmer.display.widgets.WarmColorPickerView;
import com.ralsania.glimmer.framework.core.BulbManager;
import com.ralsania.glimmer.framework.core.ScreenManager;
import com.ralsania.glimmer.framework.tools.DelayTimer;

public class bulbActivity extends Activity implements OnClickListener {
	
	public ProgressBar progressBar;
	
	private ColorPickerView colorPicker;
	private WarmColorPickerView warmColorPicker;
	
	private Button maxBrightnessButton;
	private ImageButton statusButton;
	private EditText nameInput;
	
	private DelayTimer resumeTimer;
	private DelayTimer pollTimer;
	
	/**
	 * Choices offered by the max brightness picker: eleven values from 10 to 100, shown with the
	 * percent unit.
	 */
	private int[] brightnessValues = {10,15,20,30,40,50,60,70,80,90,100};
	private int percentStringId = R.string.percent;
	
	/**
	 * Snapshot of the bulb's maxLevel, defaultColor and maxBrightness taken in onResume; onPause
	 * compares against it to decide whether to save. onResume overwrites these initial values
	 * before onPause can read them.
	 */
	private int savedBrightness = 0;
	private int savedColor = 0xFFFFFF;
	private int savedWarmth = 0xFF;
	
	/**
	 * True at start and from each onResume until resumeTimer fires; both picker listeners return
	 * early while it is set.
	 */
	private boolean ignoreColorChanges = true;
	
	private ColorPickerView.ColorListener coolColorListener = new ColorPickerView.ColorListener() {
		@Override
		public void onColorChanged(int color) {
			if (ignoreColorChanges){
				return;
			}
			
			// Keeps the low 24 bits by formatting them as six hex digits and parsing them back, so
			// 0xFF336699 becomes 0x336699 with the alpha byte dropped.
			String hexColor = String.format("%06X", (0xFFFFFF & color));
			color = (int) Long.parseLong(hexColor, 16);

			// A colour and a warm level are exclusive: a default colour of 0 means warm white.
			BulbManager.getInstance().selectedBulb.defaultColor = color;
			BulbManager.getInstance().selectedBulb.maxBrightness = 0;
			
			BulbManager.getInstance().setBulbColor(BulbManager.getInstance().selectedBulb, color);
		}
	};

	private WarmColorPickerView.ColorListener warmColorListener = new WarmColorPickerView.ColorListener() {
		@Override
		public void onColorChanged(int color) {
			if (ignoreColorChanges){
				return;
			}
			// The warm level is the second byte: 0xFFFFC080 masks to 0xFFC080, which gives 0xC0 =
			// 192. The byte cast passes values above 127 as negative bytes with the same bits,
			// while maxBrightness keeps the 0 to 255 value.
			color = (int) Long.parseLong(String.format("%06X", (0xFFFFFF & color)), 16);
			BulbManager.getInstance().selectedBulb.defaultColor = 0;
			BulbManager.getInstance().selectedBulb.maxBrightness = (color >> 8) & 0xFF;

			BulbManager.getInstance().setBulbBrightness(BulbManager.getInstance().selectedBulb, (byte)((color >> 8) & 0xFF));
		}
	};
	
	private void startPolling(){
		// The first call refreshes at once and creates a timer that refreshes and restarts itself
		// on every timeout. Later calls restart that same timer, which stopPolling cancels but
		// never drops.
		if (pollTimer == null){
			refreshState();
			pollTimer = new DelayTimer(1000).start(new DelayTimer.TimeoutListener() {
				@Override
				public void onTimeout() {
					refreshState();
					pollTimer.restart();
				}
			});
		}
		else{
			pollTimer.restart();
		}
	}
	
	private void stopPolling(){
		if (pollTimer != null){
			pollTimer.cancel();
		}
	}
	private void refreshState(){
		// Three states: while connecting the progress bar shows; otherwise the status button
		// shows, enabled with the power icon when connected and disabled with the offline icon
		// when not.
		if (BulbManager.getInstance().selectedBulb.isConnecting()){
			statusButton.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		}
		else{
			statusButton.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			if (BulbManager.getInstance().selectedBulb.isConnected()){
				statusButton.setEnabled(true);
				statusButton.setImageResource(R.drawable.ic_power);
			}
			else{
				statusButton.setEnabled(false);
				statusButton.setImageResource(R.drawable.ic_bulb_offline);
			}
		}
	}
	
	public boolean showDeleteDialog(){
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_bulb_delete);
		
		Button deleteButton = (Button) dialog.findViewById(R.id.delete);
		deleteButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Confirming deletes the selected bulb, saves the list at once and closes the
				// screen; the close button only dismisses the dialog.
				dialog.dismiss();
				BulbManager.getInstance().removeSelected();
				BulbManager.getInstance().saveBulbs();
				finish();
			}
		});
		
		Button closeButton = (Button) dialog.findViewById(R.id.close);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
		
		return true;
	}
	
	@Override
	public void onClick(View view) {
		int id = view.getId();
		
		switch (id) {
		case R.id.status:
			BulbManager.getInstance().selectedBulb.togglePower();
			break;
		case R.id.max_brightness:
			NumberPickerDialog picker = new NumberPickerDialog(this);
			picker.setValues(brightnessValues);
			picker.setUnit(getString(percentStringId));
			// The picker opens on the bulb's current maxLevel. A choice updates the bulb and the
			// button label right away, and onPause saves it if it differs from savedBrightness.
			picker.setSelectedValue(BulbManager.getInstance().selectedBulb.maxLevel);
			picker.setListener(new NumberPickerDialog.SelectionListener() {
				@Override
				public void onSelected(int value) {
					BulbManager.getInstance().selectedBulb.maxLevel = value;
					maxBrightnessButton.setText(""+value);
				}
			});
			picker.show();
			break;
		case R.id.delete:
			showDeleteDialog();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_bulb);

		ScreenManager.getInstance().applyOrientation(this, false);
		
		colorPicker = (ColorPickerView) findViewById(R.id.colorPickerView);
		colorPicker.setColorListener(coolColorListener);
		
		warmColorPicker = (WarmColorPickerView) findViewById(R.id.warmColorPickerView);
		warmColorPicker.setColorListener(warmColorListener);
		
		statusButton = (ImageButton) findViewById(R.id.status);
		statusButton.setOnClickListener(this);
		
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		
		nameInput = (EditText) findViewById(R.id.bulb_name);
		maxBrightnessButton = (Button) findViewById(R.id.max_brightness);
		maxBrightnessButton.setOnClickListener(this);
		
		findViewById(R.id.delete).setOnClickListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		stopPolling();
		// Polling stops and BulbManager's timer is started; onResume had called pauseAll.
		BulbManager.getInstance().startTimer();
		// Cancelling resumeTimer keeps it from clearing ignoreColorChanges and restarting polling
		// once the screen has paused.
		if (resumeTimer != null){
			resumeTimer.cancel();			
		}
		
		boolean settingsChanged = false;

		// The name is compared with the field's text and written only when it differs.
		if (!BulbManager.getInstance().selectedBulb.getName().equals(nameInput.getText().toString())){
			BulbManager.getInstance().selectedBulb.setName(nameInput.getText().toString());
			settingsChanged = true;
		}

		// Colour and level edits are already on the bulb object; here they only decide whether
		// saveBulbs runs.
		if (savedBrightness != BulbManager.getInstance().selectedBulb.maxLevel || savedColor != BulbManager.getInstance().selectedBulb.defaultColor || savedWarmth != BulbManager.getInstance().selectedBulb.maxBrightness){
			settingsChanged = true;
		}
		
		if (settingsChanged){
			BulbManager.getInstance().saveBulbs();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// pauseAll and setOn(true) run before the snapshot below is read.
		BulbManager.getInstance().pauseAll();
		BulbManager.getInstance().setOn(true);
		
		nameInput.setText(BulbManager.getInstance().selectedBulb.getName());
		
		savedBrightness = BulbManager.getInstance().selectedBulb.maxLevel;
		maxBrightnessButton.setText(""+savedBrightness);
		
		savedColor = BulbManager.getInstance().selectedBulb.defaultColor;
		savedWarmth = BulbManager.getInstance().selectedBulb.maxBrightness;
				
		startPolling();
		
		// Picker callbacks are dropped again until the timer fires; polling is then restarted,
		// which resets the running poll timer.
		ignoreColorChanges = true;
		resumeTimer =  new DelayTimer(800).start(new DelayTimer.TimeoutListener() {
			@Override
			public void onTimeout() {
				ignoreColorChanges = false;
				startPolling();
			}
		});
	}
}
