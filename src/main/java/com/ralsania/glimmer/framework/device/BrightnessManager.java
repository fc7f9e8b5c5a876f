package com.ralsania.glimmer.framework.device;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import com.ralsania.glimmer.framework.core.GlimmerManager;
import com.ralsania.glimmer.framework.core.LogManager;
import com.ralsania.glimmer.framework.core.PageManager;

/**
 * Singleton. The context and activity are fetched lazily and kept after the first non-null result.
 */
public class BrightnessManager
{
	private static BrightnessManager instance;
	private Context context;
	private Activity activity;

	public static BrightnessManager getInstance()
	{
		if (instance == null)
			instance = new BrightnessManager();
		return instance;
	}

	private boolean ensureContext()
	{
		if (context == null)
			context = GlimmerManager.getInstance().context;
		return context != null;
	}

	private boolean ensureActivity()
	{
		if (activity == null && PageManager.getInstanceOrNull() != null)
			activity = PageManager.getInstanceOrNull().activity;
		return activity != null;
	}


	private boolean isReady()
	{
		return ensureContext() && ensureActivity();
	}

	/**
	 * Sets the system / global brightness level
	 *
	 * @param level A value from 0-100 that will be treated as a percentage
	 */
	public void setGlobalBrightness(int level)
	{
		if (!ensureContext())
		{
			return;
		}


		//Brightness value must be between 18 and 255.
		int converted = MathUtils.fromPercent(
				MathUtils.clamp(level, 0, 100),
				18,
				255
		);

		// From API 23 on, writing system settings needs the user-granted write-settings
		// permission. Without it the call logs and returns without changing anything.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context))
		{
			LogManager.getInstance().logEntry("BrightnessSetting","ATTENTION, setGlobalBrightness can't work : NO PERMISSION");
			return;
		}
		android.provider.Settings.System.putInt(
				context.getContentResolver(),
				android.provider.Settings.System.SCREEN_BRIGHTNESS,
				converted
		);
	}


	/**
	 * Set this if you want to reset the brightness of the screen to the default global brighness
	 */
	public void resetBrightness(Activity act)
	{
		Window window = act.getWindow();
		WindowManager.LayoutParams layoutpars = window.getAttributes();
		// -1 removes the window override, so the window follows the system brightness.
		layoutpars.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		window.setAttributes(layoutpars);
	}


	/**
	 * Sets the brightness of the given activity's window.
	 *
	 * @param act         An activity context for this set of data
	 * @param brightness  A value from 0-100 that will be treated as a percentage
	 * @see android.app.Activity#getWindow ()
	 */
	public void setBrightness(Activity act, int brightness)
	{

		// 0–100 maps linearly to 18–255, e.g. 0 gives 18, 50 gives 136 and 100 gives 255.
		int converted = MathUtils.fromPercent(
				MathUtils.clamp(brightness, 0, 100),
				18,
				255
		);
		Window window = act.getWindow();
		WindowManager.LayoutParams layoutpars = window.getAttributes();
		// Window brightness is a 0..1 fraction, e.g. 136/255 ≈ 0.53. The floor of 18/255 ≈ 0.07
		// keeps 0% from going fully dark.
		layoutpars.screenBrightness = converted / (float) 255;
		window.setAttributes(layoutpars);
	}


	/**
	 * Sets the system / global auto-brightness
	 */
	public void setGlobalAutoBrightness(boolean autoBrightness)
	{
		if (!ensureContext())
		{
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context))
		{
			LogManager.getInstance().logEntry("BrightnessSetting","ATTENTION, setGlobalAutoBrightness can't work : NO PERMISSION");
			return;
		}
		android.provider.Settings.System.putInt(
				context.getContentResolver(),
				android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
				autoBrightness ? android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
						: android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
	}


	/**
	 * Gets the local brightness of the current Window
	 *
	 * @param act The current activity
	 * @return The local brightness of the current activity
	 */
	public int getBrightness(Activity act)
	{
		// Requires both the context and the cached activity, even though act is passed in.
		if (!isReady())
			return 0;
		if (act == null)
			return 0;
		Window window = act.getWindow();
		WindowManager.LayoutParams layoutpars = window.getAttributes();
		// Reverses setBrightness with truncation, e.g. 50% gives 136 and then 49%. With no
		// override (-1) the window follows the system brightness.
		if (layoutpars.screenBrightness < 0)
			return getGlobalBrightness();
		int brightness = Math.round(layoutpars.screenBrightness * 255);

		return MathUtils.toPercent(brightness, 18, 255);
	}

	public void applyBrightness(Activity act, int brightness)
	{
		if (!isReady())
			return;

		if (act == null)
			return;

		// Changes both the system setting and this window's override.
		setGlobalBrightness(brightness);
		setBrightness(act, brightness);
	}

	public boolean isAutoBrightness()
	{
		if (!ensureContext())
		{
			return false;
		}
		return android.provider.Settings.System.getInt(
				context.getContentResolver(),
				android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
				android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
		) == android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
	}


	/**
	 * Gets the system / global brightness level
	 *
	 * @return A value from 0-100 that will be treated as a percentage
	 */
	public int getGlobalBrightness()
	{
		if (!ensureContext())
		{
			// -1 when no context is available, distinct from a real 0%.
			return -1;
		}
		int brightness = android.provider.Settings.System.getInt(
				context.getContentResolver(),
				android.provider.Settings.System.SCREEN_BRIGHTNESS,
				0
		);

		// The system value is 0–255. Values below 18 give a negative percent, and 255 gives 100.
		return MathUtils.toPercent(brightness, 18, 255);
	}

}
