/*
 * Shows and edits the automatic night-mode and day-mode settings and the sleep-reminder values,
 * all held on the shared GlimmerManager singleton. onCreateView binds the views. onShow fills them
 * from settings through refreshViews. Each tap in onClick writes a field back, saves it with
 * PreferenceManager, and calls setNextAlarm when the change affects scheduling. Turning on night
 * mode can first require write-settings and Do Not Disturb access, and it completes through
 * onActivityResult or onRequestPermissionsResult. Non-paid users see dimmed controls and a premium
 * prompt on most taps.
 */
package com.ralsania.glimmer.display.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralsania.glimmer.R;
import com.ralsania.glimmer.applicationClass;
import com.ralsania.glimmer.display.widgets.NumberPickerDialog;
import com.ralsania.glimmer.display.widgets.StyledSwitch;
import com.ralsania.glimmer.framework.data.time.AlarmSetting;
import com.ralsania.glimmer.framework.core.GlimmerManager;
import com.ralsania.glimmer.framework.core.LogManager;
import com.ralsania.glimmer.framework.core.PageManager;
import com.ralsania.glimmer.framework.core.PreferenceManager;
import com.ralsania.glimmer.framework.tools.FormatUtils;

public class SetupNightModeFragment extends BaseFragment implements OnClickListener
{
	/**
	 * Tag for this class's LogManager entries, except the permission-success entries, which log
	 * under "TAG".
	 */
	private static String logTag = "settings activity";
	/**
	 * Every view reads from this singleton and every handler writes to it; onDestroy sets it to
	 * null, and onShow and refreshViews then return early.
	 */
	private GlimmerManager settings;
	/**
	 * True only between onShow and onHide; onClick ignores every tap while it is false.
	 */
	private boolean isShown;
	private View rootView;

	private StyledSwitch activateAutoSwitch;
	private CheckBox soundsCheckBox;
	private CheckBox brightnessCheckBox;
	private CheckBox syncCheckBox;
	private StyledSwitch dayActivateAutoSwitch;
	private CheckBox dayAfterAlarmCheckBox;
	private TextView nightTimeText;
	private TextView dayTimeText;
	private TextView nightTimeTitle;
	private TextView nightActionText;
	private TextView dayTimeTitle;
	/**
	 * Each gets the premium_big background while settings.isPaid is false and no background once
	 * it is true.
	 */
	private LinearLayout premiumLayout1;
	private LinearLayout premiumLayout2;

	private TextView notifySleepNotifText;
	private TextView notifySleepAsleepText;
	private Button nbCyclesButton;
	private Button nbTimeAsleepButton;

	/**
	 * Values offered by the cycles picker, which opens with the current settings.sleepCycles
	 * selected.
	 */
	private int[] cycleOptions = new int[] { 3, 4, 5, 6, 7, 8 };
	private int cyclesUnitRes = R.string.cycles;

	/**
	 * Values offered by the fall-asleep picker, in steps of ten minutes.
	 */
	private int[] durationOptions = new int[] { 10, 20, 30, 40, 50, 60 };
	private int minutesUnitRes = R.string.minutes;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreated();
		rootView = inflater.inflate(R.layout.fragment_setup_night_mode, container, false);

		settings = GlimmerManager.getInstance();
		// Starts hidden, so taps are ignored until the host calls onShow.
		isShown = false;

		activateAutoSwitch = (StyledSwitch) rootView.findViewById(R.id.night_mode_activate_auto);
		nightTimeTitle = (TextView) rootView.findViewById(R.id.night_mode_time_title);
		nightTimeText = (TextView) rootView.findViewById(R.id.night_mode_time);
		nightActionText = (TextView) rootView.findViewById(R.id.night_mode_action);
		soundsCheckBox = (CheckBox) rootView.findViewById(R.id.night_mode_action_sounds);
		brightnessCheckBox = (CheckBox) rootView.findViewById(R.id.night_mode_action_brightness);
		syncCheckBox = (CheckBox) rootView.findViewById(R.id.night_mode_action_sync);
		dayActivateAutoSwitch = (StyledSwitch) rootView.findViewById(R.id.day_mode_activate_auto);
		dayTimeTitle = (TextView) rootView.findViewById(R.id.day_mode_time_title);
		dayTimeText = (TextView) rootView.findViewById(R.id.day_mode_time);
		dayAfterAlarmCheckBox = (CheckBox) rootView.findViewById(R.id.day_mode_after_alarm);
		premiumLayout1 = (LinearLayout) rootView.findViewById(R.id.premium1);
		premiumLayout2 = (LinearLayout) rootView.findViewById(R.id.premium2);

		// Every control goes to onClick, which dispatches on the view id; the two time texts are
		// clickable so they can open the time picker.
		activateAutoSwitch.setOnClickListener(this);
		soundsCheckBox.setOnClickListener(this);
		brightnessCheckBox.setOnClickListener(this);
		syncCheckBox.setOnClickListener(this);
		dayActivateAutoSwitch.setOnClickListener(this);
		dayAfterAlarmCheckBox.setOnClickListener(this);
		nightTimeText.setOnClickListener(this);
		dayTimeText.setOnClickListener(this);

		// These views are bound here but get their content only from refreshSleepTexts.
		notifySleepNotifText = (TextView) rootView.findViewById(R.id.notify_sleep_notif);
		notifySleepAsleepText = (TextView) rootView.findViewById(R.id.notify_sleep_asleep);
		nbCyclesButton = (Button) rootView.findViewById(R.id.nb_cycles);
		nbTimeAsleepButton = (Button) rootView.findViewById(R.id.nb_time_asleep);

		nbCyclesButton.setOnClickListener(this);
		nbTimeAsleepButton.setOnClickListener(this);

		return rootView;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// After this, settings is null, so a later onShow or refreshViews does nothing.
		rootView = null;
		activateAutoSwitch = null;
		soundsCheckBox = null;
		brightnessCheckBox = null;
		syncCheckBox = null;
		dayActivateAutoSwitch = null;
		dayAfterAlarmCheckBox = null;
		nightTimeText = null;
		dayTimeText = null;
		nightTimeTitle = null;
		nightActionText = null;
		dayTimeTitle = null;
		premiumLayout1 = null;
		premiumLayout2 = null;
		settings = null;
	}

	/**
	 * Adds a leading zero below ten: 7 gives "07", 0 gives "00", and 12 stays "12".
	 */
	private String formatTwoDigits(int number)
	{
		return ((number < 10) ? "0" : "") + number;
	}

	private void refreshViews()
	{
		// Guard for calls made after onDestroy has cleared settings.
		if (settings == null) return;

		if (settings.isPaid)
		{
			premiumLayout1.setBackgroundResource(0);
			premiumLayout2.setBackgroundResource(0);
		}
		else
		{
			premiumLayout1.setBackgroundResource(R.drawable.premium_big);
			premiumLayout2.setBackgroundResource(R.drawable.premium_big);
		}

		// Alpha on sleep alarm setting stuff
		if (settings.isPaid && settings.makePhoneSleep)
		{
			nightTimeTitle.setAlpha(1);
			nightActionText.setAlpha(1);
			nightTimeText.setAlpha(1);
			soundsCheckBox.setAlpha(1);
			brightnessCheckBox.setAlpha(1);
			syncCheckBox.setAlpha(1);
		}
		else
		{
			// Half opacity when the user is not paid or night mode is off; applySleepSetting
			// applies the same rule when the switch changes, so both must stay in step.
			nightTimeTitle.setAlpha((float) 0.5);
			nightActionText.setAlpha((float) 0.5);
			nightTimeText.setAlpha((float) 0.5);
			soundsCheckBox.setAlpha((float) 0.5);
			brightnessCheckBox.setAlpha((float) 0.5);
			syncCheckBox.setAlpha((float) 0.5);
		}

		// Alpha on wake up alarm setting stuff
		if (settings.isPaid && settings.makePhoneWakeUp)
		{
			dayTimeTitle.setAlpha(1);
			dayTimeText.setAlpha(1);
			dayAfterAlarmCheckBox.setAlpha(1);
		}
		else
		{
			// Same rule as the day-mode switch handler in onClick.
			dayTimeTitle.setAlpha((float) 0.5);
			dayTimeText.setAlpha((float) 0.5);
			dayAfterAlarmCheckBox.setAlpha((float) 0.5);
		}

		// Checked states are overwritten from settings, which undoes any unsaved toggle left on
		// screen.
		activateAutoSwitch.setChecked(settings.makePhoneSleep);
		soundsCheckBox.setChecked(settings.silentWhenSleep);
		brightnessCheckBox.setChecked(settings.lowBrightnessWhenSleep);
		syncCheckBox.setChecked(settings.shutDownInternetSyncWhenSleep);

		dayActivateAutoSwitch.setChecked(settings.makePhoneWakeUp);
		dayAfterAlarmCheckBox.setChecked(settings.makePhoneWakeUpOnAlarm);

		// The stored time strings are written as "hour,minute,..." by onValuesChanged;
		// AlarmSetting supplies hour and minute for display in 12- or 24-hour form.
		AlarmSetting as = new AlarmSetting(settings.sleepTime);
		nightTimeText.setText(FormatUtils.formatTime(as.hour, as.minute, settings.use12HourFormat));
		as = new AlarmSetting(settings.wakeUpTime);
		dayTimeText.setText(FormatUtils.formatTime(as.hour, as.minute, settings.use12HourFormat));

		refreshSleepTexts();
	}

	private void refreshSleepTexts()
	{
		// The template's _nbr_ becomes the cycle count; _hour_ and _min_ then get the night
		// duration as zero-padded hours and minutes.
		String text = getString(R.string.notify_sleep_notif).replace("_nbr_", "" + settings.sleepCycles);

		// (time : get the nbr of cycles and fall asleep duration, refresh the UI elements)
		int total = settings.getNightDuration();
		// Both operands are ints, so the division already truncates; for a total of 470, hours is
		// 7 and minutes 50, shown as "07" and "50".
		int hours = (int) Math.floor(total / 60);
		text = text.replace("_hour_", formatTwoDigits(hours));
		text = text.replace("_min_", "" + formatTwoDigits(total - (hours * 60)));
		notifySleepNotifText.setText(text);

		// Refresh the text
		text = getString(R.string.notify_sleep_asleep).replace("_min_", "" + settings.fallAsleepDuration);
		notifySleepAsleepText.setText(text);

		// Update the buttons
		nbCyclesButton.setText(settings.sleepCycles + "");
		nbTimeAsleepButton.setText(settings.fallAsleepDuration + "");
	}

	@Override
	public void onShow()
	{
		// Does nothing once onDestroy has cleared settings.
		if (settings == null) return;

		isShown = true;

		// Reloads every control each time the page appears, so changes made elsewhere show up.
		refreshViews();

		// The screen view is reported only when both the activity and the application can be
		// reached.
		if (getActivity() != null && getActivity().getApplication() != null)
		{
			Tracker mTracker = ((applicationClass) getActivity().getApplication()).getTracker();
			mTracker.setScreenName("SetupNightModeFragment");
			mTracker.enableAdvertisingIdCollection(true);
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}

	@Override
	public void onValuesChanged(int hour, int minute, int viewId)
	{
		// viewId is the id onClick passed to showTimePicker; only the night and day time ids are
		// acted on.
		if (viewId == R.id.night_mode_time)
		{
			// 22:30 becomes "22,30" followed by eight "true" flags; refreshViews reads the same
			// string back through AlarmSetting.
			settings.sleepTime = hour + "," + minute;
			settings.sleepTime += ",true,true,true,true,true,true,true,true";
			nightTimeText.setText(FormatUtils.formatTime(hour, minute, settings.use12HourFormat));

			PreferenceManager.getInstance().putString("timeToSleep", settings.sleepTime);
			LogManager.getInstance().logEntry(logTag, "setNextAlarm called by " + 4 + " " + logTag);
			// Rescheduling runs after the new time is saved.
			settings.setNextAlarm();
		}

		if (viewId == R.id.day_mode_time)
		{
			// Same format as the sleep time, saved under "timeToWakeUp".
			settings.wakeUpTime = hour + "," + minute;
			settings.wakeUpTime += ",true,true,true,true,true,true,true,true";
			dayTimeText.setText(FormatUtils.formatTime(hour, minute, settings.use12HourFormat));

			PreferenceManager.getInstance().putString("timeToWakeUp", settings.wakeUpTime);
			LogManager.getInstance().logEntry(logTag, "setNextAlarm called by " + 5 + " " + logTag);
			settings.setNextAlarm();
		}

		LogManager.getInstance().logEntry(logTag, "ON TIME PICKER " + hour + ":" + minute);
	}

	@Override
	public boolean onKeyPressed(int keyCode, KeyEvent event)
	{
		// Returning false lets the host handle every key.
		return false; // Event is not consumed
	}

	@Override
	public void onHide()
	{
		// Further taps are ignored until the next onShow.
		isShown = false;
	}

	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Check the requestCode against the one used when launching the permission intent
		// and check that the permission to write settings is now granted
		if (requestCode == 9786 &&
			!settings.needsWriteSettings())
		{
			LogManager.getInstance().logEntry("TAG", "CODE_WRITE_SETTINGS_PERMISSION success");
			// Write access alone is not enough: if Do Not Disturb access is also missing, that
			// screen opens with 9732, and the switch is turned on only when its result arrives.
			if (settings.needsNotificationPolicy())
			{
				startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS), 9732);
			}
			else
			{
				// onClick forced the switch off while access was pending; it is turned back on so
				// that applySleepSetting reads and stores true.
				activateAutoSwitch.setChecked(true);
				applySleepSetting();
			}
		}

		// Check the requestCode against the one used when launching the permission intent
		// and check that the do not disturb access is now granted
		if (requestCode == 9732 &&
				!settings.needsNotificationPolicy())
		{
			LogManager.getInstance().logEntry("TAG", "MY_CODE_DO_NOT_DISTURB_PERMISSION success");
			// Final step of the chain, reached after the write-settings step or straight from
			// onClick.
			activateAutoSwitch.setChecked(true);
			applySleepSetting();
		}
	}

	@Override
	public void onClick(View v)
	{
		// Taps are ignored unless the page is shown.
		if (isShown == false) return;

		// Created on each handled tap, but only the premium-gated branches send events;
		// getActivity() must be non-null here.
		Tracker mTracker = ((applicationClass) getActivity().getApplication()).getTracker();
		AppEventsLogger mLogger = AppEventsLogger.newLogger(getActivity());

		NumberPickerDialog dialog;
		NumberPickerDialog.SelectionListener listener;

		switch (v.getId())
		{
			// Day mode settings stuff
			case R.id.day_mode_time:
				// For non-paid users, a conversion event and the premium prompt replace the
				// picker.
				if (settings.isPaid == false)
				{
					mTracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.ga_conversion)).setAction(getString(R.string.ga_click)).setLabel(getString(R.string.ga_from_day_mode)).build());
					mLogger.logEvent(getString(R.string.ga_from_day_mode));
					settings.showPremiumPrompt(getActivity());
					break;
				}
				// The picker opens only while day mode is on; the chosen time returns through
				// onValuesChanged with this id.
				if (settings.makePhoneWakeUp == false) break;
				PageManager.getInstanceOrNull().showTimePicker(getActivity(), R.id.day_mode_time);
				break;

			case R.id.day_mode_activate_auto:
				// The switch has already toggled when onClick runs, so its state is the new
				// setting.
				settings.makePhoneWakeUp = dayActivateAutoSwitch.isChecked();
				if (settings.isPaid && settings.makePhoneWakeUp)
				{
					dayTimeTitle.setAlpha(1);
					dayTimeText.setAlpha(1);
					dayAfterAlarmCheckBox.setAlpha(1);
				}
				else
				{
					dayTimeTitle.setAlpha((float) 0.5);
					dayTimeText.setAlpha((float) 0.5);
					dayAfterAlarmCheckBox.setAlpha((float) 0.5);
				}

				PreferenceManager.getInstance().putBoolean("makePhoneWakeUp", settings.makePhoneWakeUp);
				LogManager.getInstance().logEntry(logTag, "setNextAlarm called by " + 2 + " " + logTag);
				settings.setNextAlarm();
				break;

			case R.id.day_mode_after_alarm:
				if (settings.isPaid == false)
				{
					mTracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.ga_conversion)).setAction(getString(R.string.ga_click)).setLabel(getString(R.string.ga_from_day_mode)).build());
					mLogger.logEvent(getString(R.string.ga_from_day_mode));
					settings.showPremiumPrompt(getActivity());
					// For non-paid users, the box is put back to unchecked after the prompt.
					dayAfterAlarmCheckBox.setChecked(false);
					break;
				}
				if (settings.makePhoneWakeUp == false)
				{
					// While day mode is off, the tap is undone by restoring the stored value.
					dayAfterAlarmCheckBox.setChecked(settings.makePhoneWakeUpOnAlarm);
					break;
				}

				settings.makePhoneWakeUpOnAlarm = dayAfterAlarmCheckBox.isChecked();
				PreferenceManager.getInstance().putBoolean("makePhoneWakeUpOnAlarm", settings.makePhoneWakeUpOnAlarm);
				break;

			// Night mode settings stuff
			case R.id.night_mode_time:
				if (settings.isPaid == false)
				{
					mTracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.ga_conversion)).setAction(getString(R.string.ga_click)).setLabel(getString(R.string.ga_from_night_mode)).build());
					mLogger.logEvent(getString(R.string.ga_from_night_mode));
					settings.showPremiumPrompt(getActivity());
					break;
				}
				// The picker opens only while night mode is on; the time returns through
				// onValuesChanged.
				if (settings.makePhoneSleep == false) break;
				PageManager.getInstanceOrNull().showTimePicker(getActivity(), R.id.night_mode_time);
				break;

			case R.id.night_mode_activate_auto:
				// Request write_settings permissions for Android M devices
				if(settings.needsWriteSettings())
				{
					// On Android M and later, write access is granted on a system screen for this
					// package, answered in onActivityResult; older versions use a runtime request
					// answered in onRequestPermissionsResult. Both use 9786.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
						startActivityForResult(intent, 9786);
					}
					else // Request write_settings permissions for older devices
					{
						requestPermissions(new String[]{Manifest.permission.WRITE_SETTINGS}, 9786);
					}
				}
				else if(settings.needsNotificationPolicy())
				{
					startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS), 9732);
				}
				else {
					// No access is missing, so the new switch state is applied at once; the break
					// skips the reset below.
					applySleepSetting();
					break;
				}

				// While a permission screen is pending, the switch is held off; the result
				// handlers turn it on once access is granted.
				activateAutoSwitch.setChecked(false);
				break;

			case R.id.night_mode_action_sounds:
				if (settings.isPaid == false)
				{
					mTracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.ga_conversion)).setAction(getString(R.string.ga_click)).setLabel(getString(R.string.ga_from_night_mode)).build());
					mLogger.logEvent(getString(R.string.ga_from_night_mode));
					settings.showPremiumPrompt(getActivity());
					// For non-paid users, the box is put back to checked after the prompt.
					soundsCheckBox.setChecked(true);
					break;
				}
				if (settings.makePhoneSleep == false)
				{
					// While night mode is off, the tap is undone by restoring the stored value.
					soundsCheckBox.setChecked(settings.silentWhenSleep);
					break;
				}
				settings.silentWhenSleep = soundsCheckBox.isChecked();
				PreferenceManager.getInstance().putBoolean("silentWhenSleep", settings.silentWhenSleep);
				break;

			case R.id.night_mode_action_brightness:
				if (settings.isPaid == false)
				{
					mTracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.ga_conversion)).setAction(getString(R.string.ga_click)).setLabel(getString(R.string.ga_from_night_mode)).build());
					mLogger.logEvent(getString(R.string.ga_from_night_mode));
					settings.showPremiumPrompt(getActivity());
					brightnessCheckBox.setChecked(true);
					break;
				}
				if (settings.makePhoneSleep == false)
				{
					brightnessCheckBox.setChecked(settings.lowBrightnessWhenSleep);
					break;
				}
				settings.lowBrightnessWhenSleep = brightnessCheckBox.isChecked();
				// This key's exact spelling, "lowBrigtnessWhenSleep", must match wherever the
				// preference is read.
				PreferenceManager.getInstance().putBoolean("lowBrigtnessWhenSleep", settings.lowBrightnessWhenSleep);
				break;

			case R.id.night_mode_action_sync:
				if (settings.isPaid == false)
				{
					mTracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.ga_conversion)).setAction(getString(R.string.ga_click)).setLabel(getString(R.string.ga_from_night_mode)).build());
					mLogger.logEvent(getString(R.string.ga_from_night_mode));
					settings.showPremiumPrompt(getActivity());
					syncCheckBox.setChecked(true);
					break;
				}
				if (settings.makePhoneSleep == false)
				{
					syncCheckBox.setChecked(settings.shutDownInternetSyncWhenSleep);
					break;
				}
				settings.shutDownInternetSyncWhenSleep = syncCheckBox.isChecked();
				PreferenceManager.getInstance().putBoolean("shutDownInternetSyncWhenSleep", settings.shutDownInternetSyncWhenSleep);
				break;

			case R.id.nb_cycles:
				// Each tap creates a new dialog; its listener writes the chosen value back.
				dialog = new NumberPickerDialog(getActivity());
				dialog.setValues(cycleOptions);
				dialog.setUnit(getString(cyclesUnitRes));
				dialog.setSelectedValue(settings.sleepCycles);

				listener = new NumberPickerDialog.SelectionListener()
				{
					@Override
					public void onSelected(int selected)
					{
						// Saves under "nbrSleepCycles" and redraws the texts; it reschedules only
						// when makePhoneNotify is on.
						settings.sleepCycles = selected;
						PreferenceManager.getInstance().putInt("nbrSleepCycles", settings.sleepCycles);
						refreshSleepTexts();
						if (settings.makePhoneNotify) settings.setNextAlarm();
					}
				};

				dialog.setListener(listener);
				dialog.show();
				break;

			case R.id.nb_time_asleep:
				dialog = new NumberPickerDialog(getActivity());
				dialog.setValues(durationOptions);
				dialog.setUnit(getString(minutesUnitRes));
				dialog.setSelectedValue(settings.fallAsleepDuration);

				listener = new NumberPickerDialog.SelectionListener()
				{
					@Override
					public void onSelected(int selected)
					{
						// Saves under "durationFallAsleep", with the same redraw and conditional
						// rescheduling as the cycles picker.
						settings.fallAsleepDuration = selected;
						PreferenceManager.getInstance().putInt("durationFallAsleep", settings.fallAsleepDuration);
						refreshSleepTexts();
						if (settings.makePhoneNotify) settings.setNextAlarm();
					}
				};

				dialog.setListener(listener);
				dialog.show();
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only 9786, the pre-M write-settings request from onClick, is handled; a denial or an
		// empty result leaves the switch off.
		switch (requestCode)
		{
			case 9786:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					LogManager.getInstance().logEntry("TAG", "CODE_WRITE_SETTINGS_PERMISSION success");
					// Follows the same chain as onActivityResult: Do Not Disturb access next if it
					// is needed, otherwise the switch is turned on.
					if(settings.needsNotificationPolicy()) {
						startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS), 9732);
					}
					else
					{
						activateAutoSwitch.setChecked(true);
						applySleepSetting();
					}
				}
				break;
		}
	}

	private void applySleepSetting()
	{
		// Runs only once no access is missing; it reads the switch, so it works both for a direct
		// tap and for the state the result handlers forced on.
		settings.makePhoneSleep = activateAutoSwitch.isChecked();
		if (settings.isPaid && settings.makePhoneSleep)
		{
			nightTimeTitle.setAlpha(1);
			nightActionText.setAlpha(1);
			nightTimeText.setAlpha(1);
			soundsCheckBox.setAlpha(1);
			brightnessCheckBox.setAlpha(1);
			syncCheckBox.setAlpha(1);
		}
		else
		{
			nightTimeTitle.setAlpha((float) 0.5);
			nightActionText.setAlpha((float) 0.5);
			nightTimeText.setAlpha((float) 0.5);
			soundsCheckBox.setAlpha((float) 0.5);
			brightnessCheckBox.setAlpha((float) 0.5);
			syncCheckBox.setAlpha((float) 0.5);
		}

		PreferenceManager.getInstance().putBoolean("makePhoneSleep", settings.makePhoneSleep);
		LogManager.getInstance().logEntry(logTag, "setNextAlarm called by " + 1 + " " + logTag);
		// The flag is saved before rescheduling.
		settings.setNextAlarm();
	}
}
