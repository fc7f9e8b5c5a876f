/*
 * Lets the user edit alarm settings held in the shared GlimmerManager object, shows them in the
 * layout and persists every change through PreferenceManager. onCreateView inflates the layout,
 * stores view references and registers this fragment as click listener; onShow then marks the
 * screen visible, refreshes all views through updateViews and sends a screen-view hit. onClick
 * dispatches on the clicked view id, updating the settings field, the preference and sometimes the
 * view, or requesting a permission whose outcome onRequestPermissionsResult completes. Unpaid
 * users see dimmed controls, and the gated controls open a premium offer instead of a picker.
 * onDestroy drops every reference, after which onShow and updateViews do nothing.
 */
package com.ralsania.glimmer.display.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralsania.glimmer.R;
import com.ralsania.glimmer.applicationClass;
import com.ralsania.glimmer.display.activity.chooseThemeActivity;
import com.ralsania.glimmer.display.activity.manageBulbsActivity;
import com.ralsania.glimmer.display.widgets.NumberPickerDialog;
import com.ralsania.glimmer.display.widgets.StyledSwitch;
import com.ralsania.glimmer.framework.core.GlimmerManager;
import com.ralsania.glimmer.framework.core.LogManager;
import com.ralsania.glimmer.framework.core.PreferenceManager;
import com.ralsania.glimmer.framework.data.ThemeInfo;

/**
 * Fragment for the display of setup's features for alarm's settings.
 *
 */
public class SetupAlarmFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Used by the duration picker as both the LogManager tag and part of the logged message.
	 */
	private static String logTag = "settings activity";
	private View rootView;
	private CheckBox orientationLandscapeCheckBox;
	private CheckBox deactivateCameraFlashCheckBox;
	private CheckBox deactivateScreenFlashCheckBox;
	private StyledSwitch softWakeUpMusicSwitch;
	private StyledSwitch alarmMusicSwitch;
	/**
	 * The GlimmerManager singleton, assigned in onCreateView and nulled in onDestroy; it is both
	 * the model every view is drawn from and the object every click writes to.
	 */
	private GlimmerManager settings;
	private ImageView themeImageView;
	/**
	 * Request codes passed to requestPermissions so onRequestPermissionsResult knows which action
	 * to resume; the four values must stay distinct or the wrong case would run.
	 */
	private final int CAMERA_PERMISSION_REQUEST = 12345;
	private final int SOFT_WAKE_UP_MUSIC_PERMISSION_REQUEST = 999;	
	private final int ALARM_MUSIC_PERMISSION_REQUEST = 567;
	private final int BLUETOOTH_PERMISSION_REQUEST = 333;	
	/**
	 * True between onShow and onHide; onClick ignores every click while it is false.
	 */
	private boolean isShown;
	private TextView softWakeUpDurationView;
	private TextView softWakeUpMaxBrightnessView;
	private StyledSwitch useBulbsSwitch;
	private Button bulbAlarmEndButton;
	private CheckBox hideNotificationCheckBox;
	
	private Button softWakeUpMusicButton;
	private Button softWakeUpMusicVolumeButton;
	private Button alarmMusicButton;
	private Button alarmMusicVolumeButton;
	/**
	 * Choices offered by the duration picker, shown with the minutes unit.
	 */
	private int[] durationOptions = new int[]{2,3,5,7,10,15,20,25,30,40,50,60};
	private int durationUnitRes = R.string.minutes;
	/**
	 * Choices offered by the brightness picker, shown with the percent unit.
	 */
	private int[] brightnessOptions = new int[]{2,5,7,10,15,20,30,40,50,60,70,80,90,100};
	private int brightnessUnitRes = R.string.percent;
	/**
	 * Choices shared by both volume pickers, before and after the alarm, shown as percent.
	 */
	private int[] volumeOptions = new int[]{1,2,3,4,5,6,7,8,9,10,12,15,17,20,25,30,40,50,75,100};
	private int volumeUnitRes = R.string.percent;

	/**
	 * Containers that get the premium_big background when the user has not paid and no background
	 * when paid.
	 */
	private LinearLayout premium1Layout, premium2Layout, premium3Layout;

	/**
	 * Returns before marking the screen shown if settings is null, i.e. before onCreateView or
	 * after onDestroy, so clicks then stay ignored.
	 */
	@Override
	public void onShow() {
		
		if (settings == null)
			return;
		isShown = true;
		updateViews();
		// The tracker is reached by casting the Application to applicationClass; the null checks
		// skip analytics when the fragment is detached.
		if (getActivity() != null && getActivity().getApplication() != null) {
			Tracker t = ((applicationClass) getActivity().getApplication()).getTracker();
	        t.setScreenName("SetupAlarmFragment");
	        t.enableAdvertisingIdCollection(true);
	        t.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}

	/**
	 * Returning false leaves every key event to the caller.
	 */
	@Override
	public boolean onKeyPressed(int keyCode, KeyEvent event) {return false;}

	@Override
	public void onHide() {
		isShown = false;
	}

	/**
	 * Redraws every control from the current settings values; called from onShow, so changes made
	 * on other screens appear each time this screen is shown.
	 */
	private void updateViews() {

		if (settings == null)
			return;
		
		// Paid users get full opacity and no premium background; unpaid users get half opacity on
		// premium_controled_1 to 4 and on all six value controls.
		if (settings.isPaid) {
			
			premium1Layout.setBackgroundResource(0);
			premium2Layout.setBackgroundResource(0);
			premium3Layout.setBackgroundResource(0);

			rootView.findViewById(R.id.premium_controled_1).setAlpha(1f);
			rootView.findViewById(R.id.premium_controled_2).setAlpha(1f);
			rootView.findViewById(R.id.premium_controled_3).setAlpha(1f);
			rootView.findViewById(R.id.premium_controled_4).setAlpha(1f);
		} else {
			premium1Layout.setBackgroundResource(R.drawable.premium_big);
			premium2Layout.setBackgroundResource(R.drawable.premium_big);
			premium3Layout.setBackgroundResource(R.drawable.premium_big);

			rootView.findViewById(R.id.premium_controled_1).setAlpha(0.5f);
			rootView.findViewById(R.id.premium_controled_2).setAlpha(0.5f);
			rootView.findViewById(R.id.premium_controled_3).setAlpha(0.5f);
			rootView.findViewById(R.id.premium_controled_4).setAlpha(0.5f);

			softWakeUpDurationView.setAlpha(0.5f);
			softWakeUpMaxBrightnessView.setAlpha(0.5f);
			softWakeUpMusicButton.setAlpha(0.5f);
			softWakeUpMusicVolumeButton.setAlpha(0.5f);
			alarmMusicButton.setAlpha(0.5f);
			alarmMusicVolumeButton.setAlpha(0.5f);
		}
		
		// The theme name comes from the alarmTheme preference, defaulting to alarmNatureActivity;
		// if findAlarmTheme returns null the image keeps its previous picture.
		String alarmTheme = PreferenceManager.getInstance().getString("alarmTheme", "alarmNatureActivity");
		ThemeInfo theme = settings.findAlarmTheme(alarmTheme);
		if (theme != null)
			themeImageView.setImageResource(theme.imageRes);
		
		// Concatenating with an empty string turns the int into text; passing the int alone would
		// call setText(int), which treats it as a string resource id.
		softWakeUpDurationView.setText("" + settings.softWakeUpDuration);

		softWakeUpMaxBrightnessView.setText("" + settings.maxBrightness);
		
		if (settings.useBulbs) {
			useBulbsSwitch.setChecked(true);
		} else {
			useBulbsSwitch.setChecked(false);
		}
		
		// Three states: 0 shows bulb_turn_nothing, 1 shows bulb_full_light and any other value
		// shows bulb_turn_off.
		if (settings.bulbFullLightAfterAlarm == 0)
			bulbAlarmEndButton.setText(R.string.bulb_turn_nothing);
		else if (settings.bulbFullLightAfterAlarm == 1)
			bulbAlarmEndButton.setText(R.string.bulb_full_light);
		else bulbAlarmEndButton.setText(R.string.bulb_turn_off);
		
		// sound playing before and after alarm
		
		softWakeUpMusicSwitch.setChecked(settings.playBeforeAlarm);
		
		// The stored value's label is the text before its first colon, so "Rain:x" shows "Rain"
		// and a value without a colon shows whole; an empty value shows default_sound.
		if (settings.mp3ToPlayBefore.length() > 0)
			softWakeUpMusicButton.setText(settings.mp3ToPlayBefore.split(":")[0]);
		else softWakeUpMusicButton.setText(R.string.default_sound);
		softWakeUpMusicVolumeButton.setText("" + settings.mp3ToPlayBeforeVolume);
		
		// The before-alarm music controls are at full opacity only when the user has paid and this
		// music is enabled; in every other case they are at half opacity.
		if (settings.isPaid && settings.playBeforeAlarm) {
			softWakeUpMusicButton.setAlpha(1);
			softWakeUpMusicVolumeButton.setAlpha(1);
			rootView.findViewById(R.id.premium_controled_5).setAlpha(1f);
			rootView.findViewById(R.id.premium_controled_6).setAlpha(1f);
			rootView.findViewById(R.id.premium_controled_7).setAlpha(1f);
		} else {
			softWakeUpMusicButton.setAlpha((float) 0.5);
			softWakeUpMusicVolumeButton.setAlpha((float) 0.5);
			rootView.findViewById(R.id.premium_controled_5).setAlpha((float) 0.5);
			rootView.findViewById(R.id.premium_controled_6).setAlpha((float) 0.5);
			rootView.findViewById(R.id.premium_controled_7).setAlpha((float) 0.5);
		}
		
		alarmMusicSwitch.setChecked(settings.playAfterAlarm);
		
		if (settings.mp3ToPlayAfter.length() > 0)
			alarmMusicButton.setText(settings.mp3ToPlayAfter.split(":")[0]);
		else alarmMusicButton.setText(R.string.default_sound);
		alarmMusicVolumeButton.setText("" + settings.mp3ToPlayAfterVolume);
		
		// Same rule as above for the after-alarm music controls and premium_controled_8 to 10.
		if (settings.isPaid && settings.playAfterAlarm) {
			alarmMusicButton.setAlpha(1);
			alarmMusicVolumeButton.setAlpha(1);
			rootView.findViewById(R.id.premium_controled_8).setAlpha(1f);
			rootView.findViewById(R.id.premium_controled_9).setAlpha(1f);
			rootView.findViewById(R.id.premium_controled_10).setAlpha(1f);
		} else {
			alarmMusicButton.setAlpha((float)0.5);
			alarmMusicVolumeButton.setAlpha((float)0.5);
			rootView.findViewById(R.id.premium_controled_8).setAlpha((float)0.5);
			rootView.findViewById(R.id.premium_controled_9).setAlpha((float)0.5);
			rootView.findViewById(R.id.premium_controled_10).setAlpha((float)0.5);
		}
		
		orientationLandscapeCheckBox.setChecked(settings.forceLandscapeWhenWakeUp);
		deactivateCameraFlashCheckBox.setChecked(settings.deactivateFlash);
		deactivateScreenFlashCheckBox.setChecked(settings.deactivateScreenFlash);
		if (settings.hideNotification)
			hideNotificationCheckBox.setChecked(true);
		else hideNotificationCheckBox.setChecked(false);
	}

	/**
	 * Every branch writes the new value to both the settings field and the matching preference
	 * key, so both stay equal; the keys must match those read elsewhere.
	 */
	@Override
	public void onClick(View view) {
		
		if (!isShown)
			return;
		
		String actionLabel = null;
		// The tracker and Facebook logger are built on each click but only used by the
		// premium-offer branches.
		Tracker t = ((applicationClass) getActivity().getApplication()).getTracker();
		AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());
		
		
		switch (view.getId()) {
			case R.id.use_bulbs:
				// Takes the switch's checked state at click time as the new value.
				settings.useBulbs = useBulbsSwitch.isChecked();
				PreferenceManager.getInstance().putBoolean("useBulbs", settings.useBulbs);
				break;

			// Managing bulbs needs both BLUETOOTH and BLUETOOTH_ADMIN; if either is missing, both
			// are requested and the bulb screen opens from onRequestPermissionsResult instead.
			case R.id.manage_bulbs:
				// must have bluetooth permission
				if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH)
						!= PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getActivity(),
						Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
					String[] perm = new String[2];
					perm[0] = Manifest.permission.BLUETOOTH;
					perm[1] = Manifest.permission.BLUETOOTH_ADMIN;
					requestPermissions(perm, BLUETOOTH_PERMISSION_REQUEST);
					return;
				}
				getActivity().startActivity(new Intent(GlimmerManager.getInstance().context, manageBulbsActivity.class));
				
				break;
				
			case R.id.bulb_alarm_end:
				
				// Cycles 0, 1, 2, 0; for example 2 becomes 3, is reset to 0 and the button shows
				// bulb_turn_nothing.
				settings.bulbFullLightAfterAlarm++;
				if (settings.bulbFullLightAfterAlarm == 3)
					settings.bulbFullLightAfterAlarm = 0;
				PreferenceManager.getInstance().putInt("bulbFullLightAfterAlarm", settings.bulbFullLightAfterAlarm);
				if (settings.bulbFullLightAfterAlarm == 0)
					bulbAlarmEndButton.setText(R.string.bulb_turn_nothing);
				else if (settings.bulbFullLightAfterAlarm == 1)
					bulbAlarmEndButton.setText(R.string.bulb_full_light);
				else bulbAlarmEndButton.setText(R.string.bulb_turn_off);
				break;
				
			case R.id.soft_wake_up_duration:
				// For unpaid users the click sends a conversion event to the tracker, logs the
				// same label to the Facebook logger, shows the premium offer and returns without
				// opening the picker.
				if (!settings.isPaid) {
					
					t.send(new HitBuilders.EventBuilder()
					        .setCategory(getString(R.string.ga_conversion))
					        .setAction(getString(R.string.ga_click))
					        .setLabel(getString(R.string.ga_from_alarm_duration))
					        .build());
					
					actionLabel = getString(R.string.ga_from_alarm_duration);
					logger.logEvent(actionLabel);
					settings.showPremiumOffer(getActivity());
					
					return;
				}
				
				// The picker starts on the stored duration; on selection the listener updates the
				// field, the label and the preference, then calls setNextAlarm, which the
				// brightness and volume pickers do not do.
				NumberPickerDialog dialog = new NumberPickerDialog(getActivity());
				dialog.setValues(durationOptions);
				dialog.setUnit(getString(this.durationUnitRes));
				dialog.setSelectedValue(settings.softWakeUpDuration);
				dialog.setListener(new NumberPickerDialog.SelectionListener(){

					@Override
					public void onSelected(int value) {
						settings.softWakeUpDuration = value;
						softWakeUpDurationView.setText("" + settings.softWakeUpDuration);
						PreferenceManager.getInstance().putInt("softWakeUpDuration", settings.softWakeUpDuration);
						LogManager.getInstance().logEntry(logTag, "setNextAlarm called by 3 " + logTag);
						settings.setNextAlarm();
					}
				});
				dialog.show();
				break;
				
			case R.id.soft_wake_up_max_brightness:
				if (!settings.isPaid) {
					
					t.send(new HitBuilders.EventBuilder()
					        .setCategory(getString(R.string.ga_conversion))
					        .setAction(getString(R.string.ga_click))
					        .setLabel(getString(R.string.ga_from_alarm_duration))
					        .build());
					
					actionLabel = getString(R.string.ga_from_alarm_duration);
					logger.logEvent(actionLabel);
					settings.showPremiumOffer(getActivity());
					
					return;
				}
				
				// Reuses the dialog variable declared in the duration case, which is in scope for
				// the whole switch; it must be assigned here because that case's initializer did
				// not run.
				dialog = new NumberPickerDialog(getActivity());
				dialog.setValues(brightnessOptions);
				dialog.setUnit(getString(this.brightnessUnitRes));
				dialog.setSelectedValue(settings.maxBrightness);
				dialog.setListener(new NumberPickerDialog.SelectionListener(){

					@Override
					public void onSelected(int value) {
						settings.maxBrightness = value;
						softWakeUpMaxBrightnessView.setText("" + settings.maxBrightness);
						PreferenceManager.getInstance().putInt("maxBrightness", settings.maxBrightness);
					}
				});
				dialog.show();
				break;
				
			case R.id.soft_wake_up_music_switch:
				// Applies the same opacity rule as updateViews right away, so the music controls
				// reflect the new switch state without a full refresh.
				settings.playBeforeAlarm = softWakeUpMusicSwitch.isChecked();
				if (settings.isPaid && settings.playBeforeAlarm) {
					softWakeUpMusicButton.setAlpha(1);
					softWakeUpMusicVolumeButton.setAlpha(1);
					rootView.findViewById(R.id.premium_controled_5).setAlpha(1f);
					rootView.findViewById(R.id.premium_controled_6).setAlpha(1f);
					rootView.findViewById(R.id.premium_controled_7).setAlpha(1f);
				} else {
					softWakeUpMusicButton.setAlpha((float) 0.50);
					softWakeUpMusicVolumeButton.setAlpha((float) 0.50);
					rootView.findViewById(R.id.premium_controled_5).setAlpha((float) 0.5);
					rootView.findViewById(R.id.premium_controled_6).setAlpha((float) 0.5);
					rootView.findViewById(R.id.premium_controled_7).setAlpha((float) 0.5);
				}
				PreferenceManager.getInstance().putBoolean("playBeforeAlarm", settings.playBeforeAlarm);
				break;
				
			case R.id.soft_wake_up_music:
				
				// Choosing a file does nothing while before-alarm music is disabled.
				if (!settings.playBeforeAlarm)
					return;
				
				// must have permissions to read/write to external storage (to access a selected Mp3 file)
				if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
					String[] perm = new String[2];
					perm[0] = Manifest.permission.READ_EXTERNAL_STORAGE;
					perm[1] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
					requestPermissions(perm, SOFT_WAKE_UP_MUSIC_PERMISSION_REQUEST);
					return;
				}
				// Argument 1 selects the before-alarm music and 2 the after-alarm music; the
				// permission callback uses the same numbers.
				settings.pickMusic(1);
				break;
				
			case R.id.soft_wake_up_music_volume:
				
				// The paid check comes before the enabled check, so unpaid users get the premium
				// offer even while this music is disabled.
				if (!settings.isPaid) {
					
					t.send(new HitBuilders.EventBuilder()
					        .setCategory(getString(R.string.ga_conversion))
					        .setAction(getString(R.string.ga_click))
					        .setLabel(getString(R.string.ga_from_music))
					        .build());
					
					actionLabel = getString(R.string.ga_from_music);
					logger.logEvent(actionLabel);
					settings.showPremiumOffer(getActivity());
					
					return;
				}
				// Paid users cannot change the volume while before-alarm music is disabled.
				if (!settings.playBeforeAlarm)
					return;
				
				dialog = new NumberPickerDialog(getActivity());
				dialog.setValues(volumeOptions);
				dialog.setUnit(getString(this.volumeUnitRes));
				dialog.setSelectedValue(settings.mp3ToPlayBeforeVolume);
				dialog.setListener(new NumberPickerDialog.SelectionListener(){

					@Override
					public void onSelected(int value) {
						settings.mp3ToPlayBeforeVolume = value;
						softWakeUpMusicVolumeButton.setText("" + settings.mp3ToPlayBeforeVolume);
						PreferenceManager.getInstance().putInt("mp3ToPlayBeforeVolume", settings.mp3ToPlayBeforeVolume);
					}
				});
				dialog.show();
				
				break;
				
			case R.id.alarm_music_switch:
				// Applies the opacity rule at once, as for the before-alarm switch.
				settings.playAfterAlarm = alarmMusicSwitch.isChecked();
				if (settings.isPaid && settings.playAfterAlarm) {
					alarmMusicButton.setAlpha(1);
					alarmMusicVolumeButton.setAlpha(1);
					rootView.findViewById(R.id.premium_controled_8).setAlpha(1f);
					rootView.findViewById(R.id.premium_controled_9).setAlpha(1f);
					rootView.findViewById(R.id.premium_controled_10).setAlpha(1f);
				} else {
					alarmMusicButton.setAlpha((float) 0.50);
					alarmMusicVolumeButton.setAlpha((float) 0.50);
					rootView.findViewById(R.id.premium_controled_8).setAlpha((float) 0.5);
					rootView.findViewById(R.id.premium_controled_9).setAlpha((float) 0.5);
					rootView.findViewById(R.id.premium_controled_10).setAlpha((float) 0.5);
				}
				PreferenceManager.getInstance().putBoolean("playAfterAlarm", settings.playAfterAlarm);
				break;
				
			case R.id.alarm_music:
				
				if (!settings.playAfterAlarm)
					return;
				
				// must have permissions to read/write to external storage (to access a selected Mp3 file)
				if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) 
						!= PackageManager.PERMISSION_GRANTED) {
					String[] perm = new String[2];
					perm[0] = Manifest.permission.READ_EXTERNAL_STORAGE;
					perm[1] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
					requestPermissions(perm, ALARM_MUSIC_PERMISSION_REQUEST);
					return;
				}
				
				settings.pickMusic(2);
				break;

			case R.id.alarm_music_volume:
				
				// Same order as for the before-alarm volume: premium offer first, then the
				// after-alarm enabled check.
				if (!settings.isPaid) {
					
					t.send(new HitBuilders.EventBuilder()
					        .setCategory(getString(R.string.ga_conversion))
					        .setAction(getString(R.string.ga_click))
					        .setLabel(getString(R.string.ga_from_music))
					        .build());
					
					actionLabel = getString(R.string.ga_from_music);
					logger.logEvent(actionLabel);
					settings.showPremiumOffer(getActivity());
					
					return;
				}
				if (!settings.playAfterAlarm)
					return;
				
				dialog = new NumberPickerDialog(getActivity());
				dialog.setValues(volumeOptions);
				dialog.setUnit(getString(this.volumeUnitRes));
				dialog.setSelectedValue(settings.mp3ToPlayAfterVolume);
				dialog.setListener(new NumberPickerDialog.SelectionListener(){

					@Override
					public void onSelected(int value) {
						settings.mp3ToPlayAfterVolume = value;
						alarmMusicVolumeButton.setText("" + settings.mp3ToPlayAfterVolume);
						PreferenceManager.getInstance().putInt("mp3ToPlayAfterVolume", settings.mp3ToPlayAfterVolume);
					}
				});
				dialog.show();
				
				break;
				
				
			case R.id.soft_wake_up_orientation_landscape:
				settings.forceLandscapeWhenWakeUp = orientationLandscapeCheckBox.isChecked();
				PreferenceManager.getInstance().putBoolean("forceLandscapeOrientationWhenSoftWakeUp", settings.forceLandscapeWhenWakeUp);
				break;
				
			case R.id.soft_wake_up_deactivate_camera_flash:
				
				// Checking the box saves at once; unchecking it, which turns the flash back on,
				// first needs the camera permission, and without it the setting is left unchanged
				// until onRequestPermissionsResult sets both setting and box.
				boolean deactivateFlash = deactivateCameraFlashCheckBox.isChecked();
				boolean  permissionOK = false;
				
				if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
					permissionOK = true;
				
				if (!deactivateFlash && !permissionOK) { // request camera permission before enabling the flash
					String[] perm = {Manifest.permission.CAMERA};
					requestPermissions(perm, CAMERA_PERMISSION_REQUEST);
					
				} else { 
					settings.deactivateFlash = deactivateCameraFlashCheckBox.isChecked();
					PreferenceManager.getInstance().putBoolean("deactivateFlash", settings.deactivateFlash);
				}
					
				break;
				
			case R.id.soft_wake_up_deactivate_screen_flash:
				
				settings.deactivateScreenFlash = deactivateScreenFlashCheckBox.isChecked();
				PreferenceManager.getInstance().putBoolean("deactivateScreenFlash", settings.deactivateScreenFlash);

				break;
				
			case R.id.hide_notification:
				
				// Returns when the state did not change, so the notification is not cancelled or
				// shown again for nothing.
				if (settings.hideNotification == hideNotificationCheckBox.isChecked())
					return;
				
				settings.hideNotification = hideNotificationCheckBox.isChecked();
				// Applies the choice at once, cancelling or showing the notification through
				// settings, before persisting it.
				if (settings.hideNotification)
					settings.cancelNotification();
				else settings.showNotification();
				PreferenceManager.getInstance().putBoolean("hideNotification", settings.hideNotification);
				
				break;
				
			// Both the theme button and the theme image open the theme chooser.
			case R.id.modify_theme:
			case R.id.theme_image:
				getActivity().startActivity(new Intent(getActivity(), chooseThemeActivity.class));
				break;
				
			default:
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflates the layout and sets up listeners; this must run before onShow, since
		// updateViews uses the view references stored here.
		super.onCreated();
		this.rootView = inflater.inflate(R.layout.fragment_setup_alarm, container, false);
		
		settings = GlimmerManager.getInstance();
		// Clicks stay ignored until onShow sets this to true.
		isShown = false;
		
		premium1Layout = (LinearLayout) rootView.findViewById(R.id.premium1);
		premium2Layout = (LinearLayout) rootView.findViewById(R.id.premium2);
		premium3Layout = (LinearLayout) rootView.findViewById(R.id.premium3);
		
		// Only registered as listener; no reference is kept because the view is never updated.
		rootView.findViewById(R.id.modify_theme).setOnClickListener(this);
		
		softWakeUpDurationView = (TextView) rootView.findViewById(R.id.soft_wake_up_duration);
		softWakeUpDurationView.setOnClickListener(this);
		softWakeUpMaxBrightnessView = (TextView) rootView.findViewById(R.id.soft_wake_up_max_brightness);
		softWakeUpMaxBrightnessView.setOnClickListener(this);
		
		useBulbsSwitch = (StyledSwitch) rootView.findViewById(R.id.use_bulbs);
		useBulbsSwitch.setOnClickListener(this);
		bulbAlarmEndButton = (Button) rootView.findViewById(R.id.bulb_alarm_end);
		bulbAlarmEndButton.setOnClickListener(this);
		rootView.findViewById(R.id.manage_bulbs).setOnClickListener(this);
		
		softWakeUpMusicSwitch = (StyledSwitch) rootView.findViewById(R.id.soft_wake_up_music_switch);
		softWakeUpMusicSwitch.setOnClickListener(this);
		softWakeUpMusicButton = (Button) rootView.findViewById(R.id.soft_wake_up_music);
		softWakeUpMusicButton.setOnClickListener(this);
		softWakeUpMusicVolumeButton = (Button) rootView.findViewById(R.id.soft_wake_up_music_volume);
		softWakeUpMusicVolumeButton.setOnClickListener(this);
		
		alarmMusicSwitch = (StyledSwitch) rootView.findViewById(R.id.alarm_music_switch);
		alarmMusicSwitch.setOnClickListener(this);
		alarmMusicButton = (Button) rootView.findViewById(R.id.alarm_music);
		alarmMusicButton.setOnClickListener(this);
		alarmMusicVolumeButton = (Button) rootView.findViewById(R.id.alarm_music_volume);
		alarmMusicVolumeButton.setOnClickListener(this);
		
		orientationLandscapeCheckBox = (CheckBox) rootView.findViewById(R.id.soft_wake_up_orientation_landscape);
		orientationLandscapeCheckBox.setOnClickListener(this);
		deactivateCameraFlashCheckBox = (CheckBox) rootView.findViewById(R.id.soft_wake_up_deactivate_camera_flash);
		deactivateCameraFlashCheckBox.setOnClickListener(this);
		deactivateScreenFlashCheckBox = (CheckBox) rootView.findViewById(R.id.soft_wake_up_deactivate_screen_flash);
		deactivateScreenFlashCheckBox.setOnClickListener(this);
		hideNotificationCheckBox = (CheckBox) rootView.findViewById(R.id.hide_notification);
		hideNotificationCheckBox.setOnClickListener(this);
		
		themeImageView = (ImageView) rootView.findViewById(R.id.theme_image);
		themeImageView.setOnClickListener(this);
		
		return rootView;
	}

	/**
	 * Releases the views, option arrays and settings; with settings null, later calls to onShow
	 * and updateViews return at once.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		this.rootView = null;
		themeImageView = null;
		orientationLandscapeCheckBox = null;
		deactivateCameraFlashCheckBox = null;
		deactivateScreenFlashCheckBox = null;
		softWakeUpMusicSwitch = null;
		alarmMusicSwitch = null;
		softWakeUpDurationView = null;
		softWakeUpMaxBrightnessView = null;
		softWakeUpMusicButton = null;
		softWakeUpMusicVolumeButton = null;
		alarmMusicButton = null;
		alarmMusicVolumeButton = null;
		premium1Layout = null;
		premium2Layout = null;
		premium3Layout = null;
        hideNotificationCheckBox = null;

        durationOptions = null;
        brightnessOptions = null;
        volumeOptions = null;
        
		this.settings = null;
	}

	/**
	 * Completes the action started by the click that requested the permission, matching on the
	 * request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
		switch (requestCode) {
			
			case CAMERA_PERMISSION_REQUEST:
				// If camera access is granted the flash is enabled and the box unchecked; if it is
				// refused or the result is empty the flash stays deactivated and the box is
				// checked again.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					settings.deactivateFlash = false;
					PreferenceManager.getInstance().putBoolean("deactivateFlash", settings.deactivateFlash);
					deactivateCameraFlashCheckBox.setChecked(false);
				} else {
					settings.deactivateFlash = true;
					PreferenceManager.getInstance().putBoolean("deactivateFlash", settings.deactivateFlash);
					deactivateCameraFlashCheckBox.setChecked(true);
				}
				
				break;
				
			case SOFT_WAKE_UP_MUSIC_PERMISSION_REQUEST:
				
				// An empty result array, as when the request is interrupted, is treated like a
				// refusal and no picker opens.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					settings.pickMusic(1);
				
				break;
				
			case ALARM_MUSIC_PERMISSION_REQUEST:
				
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					settings.pickMusic(2);
				
				break;
				
			case BLUETOOTH_PERMISSION_REQUEST:
				
				// Opens the bulb screen only when both Bluetooth permissions were granted;
				// checking the length first keeps an empty or short result from being indexed.
				if (grantResults.length >= 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED
						&& grantResults[1] == PackageManager.PERMISSION_GRANTED) {
					getActivity().startActivity(new Intent(GlimmerManager.getInstance().context, manageBulbsActivity.class));
				}

				break;

		}
	}
	
}
