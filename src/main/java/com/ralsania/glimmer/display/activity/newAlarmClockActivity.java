/*
 * Edits one alarm held in GlimmerManager.currentAlarm. onCreate loads it into the time text, label
 * field, repeat box and day toggles, the time picker callback writes hour and minute back, and
 * Save copies the fields back and adds or updates the alarm by selectedAlarmIndex. If currentAlarm
 * is null on entry, it becomes a copy of the alarm at selectedAlarmIndex, or a new default when
 * getAlarm returns null, so edits change a separate object until saved. Delete removes the alarm
 * at selectedAlarmIndex. Each resume reports a screen view to the application's analytics tracker.
 */
package com.ralsania.glimmer.display.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.codetroopers.betterpickers.timepicker.TimePickerDialogFragment;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralsania.glimmer.R;
import com.ralsania.glimmer.applicationClass;
import com.ralsania.glimmer.display.widgets.StyledCheckBox;
import com.ralsania.glimmer.framework.core.GlimmerManager;
import com.ralsania.glimmer.framework.core.PageManager;
import com.ralsania.glimmer.framework.core.ScreenManager;
import com.ralsania.glimmer.framework.data.time.AlarmSetting;
import com.ralsania.glimmer.framework.tools.FormatUtils;

public class newAlarmClockActivity extends FragmentActivity implements OnClickListener,
		TimePickerDialogFragment.TimePickerDialogHandler {

	private GlimmerManager appModel;

	private TextView hoursView;
	private TextView separatorView;
	private TextView minutesView;
	private TextView ampmView;
	private LinearLayout alarmBackground;
	private EditText labelEdit;
	private StyledCheckBox repeatCheckBox;
	private ToggleButton mondayToggle;
	private ToggleButton saturdayToggle;
	private ToggleButton sundayToggle;
	private ToggleButton tuesdayToggle;
	private ToggleButton wednesdayToggle;
	private ToggleButton thursdayToggle;
	private ToggleButton fridayToggle;

	/**
	 * In 12-hour mode, hours above 12 are shown minus 12 (15 shows "3" and "pm"); hour 12 shows
	 * "12 pm" and hour 0 "12 am". Minutes are padded through tens and units, so 5 shows "05".
	 */
	private void updateTimeDisplay() {
		hoursView.setText(FormatUtils.formatHour(appModel.currentAlarm.hour, appModel.use12HourFormat));
		minutesView.setText(""
				+ (appModel.currentAlarm.minute / 10 + ""
						+ (appModel.currentAlarm.minute % 10)));
		ampmView.setText(FormatUtils.amPmSuffix(appModel.currentAlarm.hour, appModel.use12HourFormat));
	}

	/**
	 * The seven day toggles can be changed only while repeat is checked; their checked states are
	 * kept either way and saveAlarm stores them as they are.
	 */
	private void updateDayToggles() {
		boolean enabled = repeatCheckBox.isChecked();
		mondayToggle.setEnabled(enabled);
		tuesdayToggle.setEnabled(enabled);
		wednesdayToggle.setEnabled(enabled);
		thursdayToggle.setEnabled(enabled);
		fridayToggle.setEnabled(enabled);
		saturdayToggle.setEnabled(enabled);
		sundayToggle.setEnabled(enabled);
	}

	/**
	 * Commas in the label become spaces, and the result is cut to 100 characters. AlarmSetting
	 * objects are created from comma-separated text in onCreate.
	 */
	private void saveAlarm() {
		String label = labelEdit.getText().toString();
		label = label.replace(",", " ");
		if (label.length() > 100) {
			label = label.substring(0, 100);
		}

		appModel.currentAlarm.label = label;
		appModel.currentAlarm.repeating = repeatCheckBox.isChecked();
		appModel.currentAlarm.monday = mondayToggle.isChecked();
		appModel.currentAlarm.tuesday = tuesdayToggle.isChecked();
		appModel.currentAlarm.wednesday = wednesdayToggle.isChecked();
		appModel.currentAlarm.thursday = thursdayToggle.isChecked();
		appModel.currentAlarm.friday = fridayToggle.isChecked();
		appModel.currentAlarm.saturday = saturdayToggle.isChecked();
		appModel.currentAlarm.sunday = sundayToggle.isChecked();

		// a repeating alarm without any day selected repeats every day
		if (appModel.currentAlarm.repeating
				&& (!appModel.currentAlarm.monday
						&& !appModel.currentAlarm.tuesday
						&& !appModel.currentAlarm.wednesday
						&& !appModel.currentAlarm.thursday
						&& !appModel.currentAlarm.friday
						&& !appModel.currentAlarm.saturday && !appModel.currentAlarm.sunday)) {
			appModel.currentAlarm.monday = true;
			appModel.currentAlarm.tuesday = true;
			appModel.currentAlarm.wednesday = true;
			appModel.currentAlarm.thursday = true;
			appModel.currentAlarm.friday = true;
			appModel.currentAlarm.saturday = true;
			appModel.currentAlarm.sunday = true;
		}

		// -1 means the alarm is new and is appended; any other value replaces the alarm stored at
		// that index.
		if (appModel.selectedAlarmIndex == -1) {
			appModel.addAlarm(appModel.currentAlarm);
		} else {
			appModel.updateAlarm(appModel.currentAlarm,
					appModel.selectedAlarmIndex);
		}
	}

	@Override
	public void onDialogTimeSet(int id, int hour, int minute) {
		// Only answers pickers opened with the background view's id, which onClick passes when it
		// shows the picker; other ids are ignored.
		if (id == R.id.main_alarm_background) {
			appModel.currentAlarm.hour = hour;
			appModel.currentAlarm.minute = minute;
			updateTimeDisplay();
		}

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.delete_alarm:
			appModel.deleteAlarm(appModel.selectedAlarmIndex);
			finish();
			break;
		case R.id.save_alarm:
			saveAlarm();
			finish();
			break;
		case R.id.repeat:
			// Runs on every tap of the repeat box so the day toggles follow its checked state.
			updateDayToggles();
			break;
		case R.id.main_alarm_background:
			PageManager.getInstanceOrNull().showTimePicker(this,
					R.id.main_alarm_background);
			break;

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_alarm);

		ScreenManager.getInstance().applyOrientation(this, false);

		appModel = GlimmerManager.getInstance();
		hoursView = (TextView) findViewById(R.id.hours);
		separatorView = (TextView) findViewById(R.id.time_separator);
		minutesView = (TextView) findViewById(R.id.minutes);
		ampmView = (TextView) findViewById(R.id.ampm);
		alarmBackground = (LinearLayout) findViewById(R.id.main_alarm_background);
		labelEdit = ((EditText) findViewById(R.id.alarmLabel));

		repeatCheckBox = ((StyledCheckBox) findViewById(R.id.repeat));
		mondayToggle = (ToggleButton) findViewById(R.id.monday);
		tuesdayToggle = (ToggleButton) findViewById(R.id.tuesday);
		wednesdayToggle = (ToggleButton) findViewById(R.id.wednesday);
		thursdayToggle = (ToggleButton) findViewById(R.id.thursday);
		fridayToggle = (ToggleButton) findViewById(R.id.friday);
		saturdayToggle = (ToggleButton) findViewById(R.id.saturday);
		sundayToggle = (ToggleButton) findViewById(R.id.sunday);

		alarmBackground.setOnClickListener(this);
		repeatCheckBox.setOnClickListener(this);
		findViewById(R.id.save_alarm).setOnClickListener(this);
		findViewById(R.id.delete_alarm).setOnClickListener(this);

		separatorView.setText(appModel.timeSeparator);

		// An alarm that is already being edited keeps its unsaved values; a stored alarm or the
		// default is loaded only when none is in progress.
		if (appModel.currentAlarm == null) {
			appModel.currentAlarm = appModel.getAlarm(
					appModel.selectedAlarmIndex);
			if (appModel.currentAlarm == null) {
				appModel.currentAlarm = new AlarmSetting(
						"8,0,true,true,true,true,true,false,false,true");
			} else {
				// The copy goes through toString and the String constructor, so edits change a new
				// object rather than the one returned by getAlarm.
				appModel.currentAlarm = new AlarmSetting(
						appModel.currentAlarm.toString());
			}
		}

		labelEdit.setText(appModel.currentAlarm.label);
		repeatCheckBox.setChecked(appModel.currentAlarm.repeating);
		mondayToggle.setChecked(appModel.currentAlarm.monday);
		tuesdayToggle.setChecked(appModel.currentAlarm.tuesday);
		wednesdayToggle.setChecked(appModel.currentAlarm.wednesday);
		thursdayToggle.setChecked(appModel.currentAlarm.thursday);
		fridayToggle.setChecked(appModel.currentAlarm.friday);
		saturdayToggle.setChecked(appModel.currentAlarm.saturday);
		sundayToggle.setChecked(appModel.currentAlarm.sunday);

		// Runs after the toggles' checked states are set, so the enabled state matches the loaded
		// repeat flag.
		updateDayToggles();
		updateTimeDisplay();

	}

	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Each resume sets the screen name, turns on advertising id collection and sends one
		// screen view hit.
		applicationClass application = (applicationClass) getApplication();
		Tracker mTracker = application
				.getTracker();
		mTracker.setScreenName("NewAlarmActivity");
		mTracker.enableAdvertisingIdCollection(true);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

}
