/*
 * Runs a full-screen wake-up clock that counts 30 alarm steps down to the alarm, then plays the
 * alarm phase, or shows a plain clock, depending on dataManager.clockAlarmType (1 for the clock, 2
 * or 3 for the alarm, with 3 as a fast demo). onCreate sets the window flags and screen metrics,
 * and onResume posts sceneRunnable, which builds the scenery once and picks goAlarmMode or
 * goClockMode. durationRunnable then ticks every 5 × durationFactor seconds, and every 12th tick
 * updateAlarmProgress drives the sound, curtain, white layer, text colors and brightness. Touches
 * go through onTouch and handleLayoutTouch, which move the uiLayout panel through the uiState
 * values. onPause stops all of it, restores the music volume and applies the after-alarm actions.
 * Most methods share remainingDuration, durationFactor, tickCounter and volumeScale.
 */
package com.ralsania.glimmer.framework.alarm;

import android.support.v4.content.ContextCompat;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralsania.glimmer.R;
import com.ralsania.glimmer.applicationClass;
import com.ralsania.glimmer.framework.animation.AnimationController;
import com.ralsania.glimmer.framework.bluetooth.bulb.BluetoothBulb;
import com.ralsania.glimmer.framework.core.BulbManager;
import com.ralsania.glimmer.framework.core.GlimmerManager;
import com.ralsania.glimmer.framework.core.LogManager;
import com.ralsania.glimmer.framework.core.MediaPlayerManager;
import com.ralsania.glimmer.framework.core.PreferenceManager;
import com.ralsania.glimmer.framework.data.time.AlarmSetting;
import com.ralsania.glimmer.framework.device.BrightnessManager;
import com.ralsania.glimmer.framework.device.FlashManager;
import com.ralsania.glimmer.framework.device.SoundManager;
import com.ralsania.glimmer.framework.listeners.ViewClickListener;
import com.ralsania.glimmer.framework.listeners.VisibilityListener;
import com.ralsania.glimmer.framework.tools.DelayTimer;
import com.ralsania.glimmer.framework.tools.FormatUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * - THE WAKING-UP ACTIVITY -
 *
 * Full-screen clock shown before and during an alarm. It
 * allows you to snooze/shutdown the alarm, and
 * to access the clock.
 */

public class AlarmActivity extends Activity implements View.OnTouchListener, ViewClickListener, VisibilityListener {

    /**
     * Values of the orientation field; configureDisplayMetrics picks landscape when the screen
     * width is larger than its height.
     */
    public static  int ORIENTATION_PORTRAIT         = 1;
    public static  int ORIENTATION_LANDSCAPE        = 2;

    /**
     * Built anew in createScenery. Each animator started here is also handed to it with
     * addAnimator; stopAlarm calls its cancelAll and onDestroy its release.
     */
    public AnimationController scenery;

    // Views
    public FrameLayout mainContainer;
    public FrameLayout animationContainer;
    /**
     * The four clock text views have their text color faded from dimTextColor to brightTextColor
     * by the four color animators made in resetClockColors.
     */
    public TextView clockText;
    public TextView clockAmPm;
    public TextView clockDay;
    public TextView clockLabel;
    /**
     * Overlay whose alpha the user drags during the alarm; bindViews starts it at 0, and
     * updateAlarmProgress fades it back to 0 at step 3.
     */
    private ImageView curtain;
    /**
     * Visible only while a curtain drag is in progress, following the finger at half its speed.
     */
    private ImageView ballChain;
    private ImageView slider;
    private ImageView sliderButton;
    private ImageView returnButton;
    /**
     * Panel that showReturnButton and slideUiDown move with translationY; the end of its animation
     * advances uiState in onItemClick.
     */
    private View uiLayout;
    private View sliderLayout;
    private View snoozeLayout;
    private View clockLayout;
    private View exitLayout;
    private View hiddenLayout;
    /**
     * Starts as 0xFFFFFF, white with zero alpha and so transparent; updateAlarmProgress makes it
     * opaque at step 2 and startWhiteFlash then cycles it between white and black.
     */
    private FrameLayout whiteLayer;

    /**
     * Number of alarm steps; goAlarmMode and goClockMode both set it to 30.
     */
    public  long totalDuration;
    /**
     * Counts down once per step from 30 to 0, when the alarm phase starts, and keeps going
     * negative afterwards; each step lasts 12 ticks of 5 × durationFactor seconds, so one minute
     * when durationFactor is 1.
     */
    public  long remainingDuration;
    /**
     * Counts up by one per step; snoozeAlarm reads it and the demo clock adds it to the shown
     * time.
     */
    public long elapsedMinutes;

    /**
     * remainingDuration as a rounded percentage of totalDuration, set just before each
     * updateAlarmProgress: 100 at step 30, 50 at step 15, 0 at step 0.
     */
    public int progressPercent;

    /**
     * Real seconds per nominal step minute divided by 60; it scales the tick period and
     * toScaledMillis. For example 0.5 makes each step 30 s and the 30 steps last 15 minutes.
     */
    public float durationFactor;

    // Brightness chosen manually by the user in clock mode
    private int manualBrightness;

    /**
     * Bulb connection retry timer made in connectBulbs and cancelled in stopTimers.
     */
    private DelayTimer bulbTimer;
    /**
     * The four color animators are created together in resetClockColors and set to null together
     * in cancelColorAnimators, so the other methods check only clockColorAnimator for null.
     */
    private ObjectAnimator clockColorAnimator;
    private ObjectAnimator labelColorAnimator;
    private ObjectAnimator ampmColorAnimator;
    private ObjectAnimator dayColorAnimator;

    private String logTag = "alarmActivity";

    /**
     * Shared GlimmerManager instance holding the alarm settings; it is set to null in onDestroy,
     * so it must not be used after that.
     */
    public  GlimmerManager dataManager;

    /**
     * Replaced in onCreate by dataManager's separator with a space on each side.
     */
    public String timeSeparator = " h ";

    private DelayTimer screenTimer;    // Re-applies the immersive system UI flags.

    /**
     * Set by startWhiteFlash; both finish paths (onItemClick's white case and whiteRunnable)
     * require it together with remainingDuration below 0.
     */
    private boolean whiteShown = false;
    /**
     * Defaults kept until configureDisplayMetrics reads the real display metrics.
     */
    public  float screenWidth = 720;
    public  float screenHeight = 1280;
    public  float density = 1;
    public  int orientation = ORIENTATION_PORTRAIT;

    /**
     * Chooses which set of system UI flags applySystemUiVisibility applies.
     */
    private boolean hasNavigationBar = false;

    /**
     * -10 means nothing was saved, so onPause restores the music volume only after one of the two
     * places that raise it to 100 has run.
     */
    private int savedVolume = -10;                       // Save the existing volume for restoring it
    /**
     * User volume factor from 0 to 1, stepped by 0.1 with the volume keys; it multiplies both
     * setAlarmVolume and applyBigAlarmVolume, and is reset to 1 in createScenery and
     * launchBigAlarmSound.
     */
    private float volumeScale = 1;

    private boolean screenCreated = false;               // True once the scenery has been created after onResume(), reset in onPause().
    /**
     * Set by setDarkColors, which createScenery calls before the animators are first built from
     * these two colors.
     */
    public  int dimTextColor = 0;
    public  int brightTextColor = 0;

    /**
     * Label of the next alarm; snoozeAlarm appends the snoozed minutes to it.
     */
    private String alarmLabel = "";
    /**
     * Asset that launchSound falls back to at step 15 when the chosen before-alarm sound can't be
     * played.
     */
    public String beforeAlarmSound = "before_alarm_forest.mp3";

    // True if the camera permission is granted (needed for the flash)
    private boolean hasCameraPermission = false;

    /**
     * readBackgroundColorCode samples it at column tickCounter, row 1, so the bulb color follows
     * the tick count.
     */
    public  Bitmap backgroundBitmap = null;              // Gradient sampled for the bulbs' color.

    /**
     * Counts the reconnect attempts in connectBulbs, which stops retrying after 50.
     */
    private int bulbRetries = 0;

    private Handler sceneHandler = new Handler();
    /**
     * Posted 1.5 s after onResume. Because screenCreated is only reset in onPause, it builds the
     * scenery and registers the screen receiver and the visibility listener (whose onShow finishes
     * the activity) at most once per resume.
     */
    private Runnable sceneRunnable = new Runnable() {
        public void run() {
            sceneHandler.removeCallbacks(sceneRunnable);

            if (!screenCreated) {
                createScenery();
                screenCreated = true;

                dataManager.registerScreenReceiver();
                dataManager.addVisibilityListener(AlarmActivity.this);
            }
        }
    };

    /**
     * Grows by 10 on each snooze and is reset to 0 in goClockMode.
     */
    private long snoozeMinutes = 0;

    private Handler clockHandler = new Handler();
    /**
     * Runs updateClock, which posts this runnable again for the next minute.
     */
    private Runnable clockRunnable = new Runnable() { public void run() { updateClock(); } };


    private Handler durationHandler = new Handler();         // Advances the alarm progress.
    /**
     * Runs tickAlarmDuration, which posts this runnable again with the current durationFactor.
     */
    private Runnable durationRunnable = new Runnable() { public void run() { tickAlarmDuration(); } };

    /**
     * 0 until prepareSliderLayout first runs. The states then cycle: STATE_SLIDING, STATE_HIDDEN
     * once the slide is completed, STATE_RETURN_READY once uiLayout's animation ends,
     * STATE_RAISED when return is tapped, and STATE_SLIDING again once the slider is back.
     */
    private int uiState;

    /**
     * Captured on ACTION_DOWN: the level is the brightness as a fraction 0..1 in clock mode, or
     * the curtain alpha during an alarm.
     */
    private float touchStartLevel = 0;
    private float touchStartY = 0;

    /**
     * The ball chain is stretched on the first curtain drag only.
     */
    private boolean chainScaled = false;

    /**
     * uiState values; 0 is used separately to mean prepareSliderLayout has not run yet.
     */
    private int STATE_SLIDING = 1;
    private int STATE_RETURN_READY = 2;
    private int STATE_HIDDEN = 3;
    private int STATE_RAISED = 4;


    /**
     * Horizontal limits of the slider button, computed in prepareSliderLayout from uiLayout's
     * position; 700 stands until then.
     */
    private int sliderMinX;
    private int sliderMaxX = 700;
    /**
     * True only while a drag that began in the left half of the screen is moving the slider
     * button.
     */
    private boolean sliderDragging = false;
    private Handler whiteHandler = new Handler();
    /**
     * Used instead of the white animation when the screen flash is deactivated: after the flash
     * duration it makes the same finish check as onItemClick's white case.
     */
    private Runnable whiteRunnable = new Runnable() {
        public void run() {
            whiteHandler.removeCallbacks(whiteRunnable);
            if ( remainingDuration<0 && whiteShown) {      // Ensures that the white phase is really over.
                LogManager.getInstance().logEntry(logTag, "onEndBigAlarm (white screen). I finish");
                finish();
            }
        }
    };

    // -- Functions -----------------------------------------------------------

    /////////////////////////
    // Ambient UI dropping //
    /////////////////////////

    private void slideUiDown() {
        // The end of this animation switches uiState to STATE_SLIDING in onItemClick. The target
        // leaves only sliderLayout's height above the bottom edge, so the rest of uiLayout goes
        // below it; for example a 1280 px container and a 150 px slider row give 1130.
        uiState = STATE_RAISED;

        ObjectAnimator transYAnim = ObjectAnimator.ofFloat(uiLayout, "translationY", new float[]{uiLayout.getY(), Math.min(mainContainer.getHeight(), screenHeight) - sliderLayout.getHeight()});
        transYAnim.setInterpolator(new DecelerateInterpolator());
        transYAnim.setDuration(500);
        scenery.addAnimator(transYAnim, 0);
        transYAnim.start();

        slider.setVisibility(View.VISIBLE);
        sliderButton.setVisibility(View.VISIBLE);
        returnButton.setVisibility(View.INVISIBLE);
    }


    /////////////////////
    // Alarm behaviour //
    /////////////////////
    private void startAlarmPhase() {

        // The camera flash is used only with the camera permission and unless the user turned it
        // off.
        if (!dataManager.deactivateFlash && hasCameraPermission) { FlashManager.getInstance().setFlash(true); }

        // Demo type 3 flashes white twice over 6 s and starts the big sound at once, with 200 ms
        // volume steps so it reaches 100% in 2 s. Other alarms raise the full panel, flash for 200
        // cycles over 300 s (1.5 s each), and get 1 s volume steps (10 s to full); their big sound
        // starts at step -1 from updateAlarmProgress.
        if (dataManager.clockAlarmType == 3)
        {
            startWhiteFlash(2, 6000);

            if ( dataManager.playAfterAlarm) {
                volumeStepDelay = 200;
            }
            launchBigAlarmSound();
        } else {
            showReturnButton();

            startWhiteFlash(200, 300000);

            if ( dataManager.playAfterAlarm ) {
                volumeStepDelay = 1000;
            }
        }
    }

    // -----------------------------------------------------------------------------

    private void launchBigAlarmSound() {

        LogManager.getInstance().logEntry(logTag, "launchBigAlarmSound mDataManager.playAfterAlarm = " + dataManager.playAfterAlarm);

        // Nothing is played unless a sound after the alarm is enabled.
        if ( dataManager.playAfterAlarm) {
            volumeScale = 1;
            bigAlarmVolume = 0;
            MediaPlayerManager.getInstance().stopPlayback();        // We were playing the normal progressive alarm sound

            // The system music volume is saved once and forced to 100 so that the player's own
            // volume alone sets the loudness; onPause restores the saved value.
            if (SoundManager.getInstance().getMusicVolume() != 100) {
                savedVolume = SoundManager.getInstance().getMusicVolume();
                SoundManager.getInstance().setMusicVolume(100);
            }

            launchSound(dataManager.mp3ToPlayAfter, "after_alarm.mp3");
            // Starts silent; volumeRunnable raises the level by 10% per step.
            MediaPlayerManager.getInstance().setVolume(bigAlarmVolume);
            // The delay passed is bigAlarmVolume, which is 0 here, so the first volume step runs
            // at once.
            volumeHandler.postDelayed(volumeRunnable, bigAlarmVolume);
        }

    }

    // -----------------------------------------------------------------------------

    private int bigAlarmVolume = 0;
    private Handler volumeHandler = new Handler();         // Raises the big alarm volume step by step.
    /**
     * Adds 10 per run until bigAlarmVolume reaches 100, then keeps reposting itself at
     * volumeStepDelay without changing it until stopTimers or onRemainingTick removes it.
     */
    private Runnable volumeRunnable = new Runnable() {
        public void run() {
            volumeHandler.removeCallbacks(volumeRunnable);

            if ( bigAlarmVolume < 100 ) {
                bigAlarmVolume +=10;
                applyBigAlarmVolume();

                if (bigAlarmVolume >= 100) {
                    LogManager.getInstance().logEntry(logTag, "bigAlarmVolume is now 100%");
                }
            }

            volumeHandler.postDelayed(volumeRunnable, volumeStepDelay);
        }
    };

    /**
     * Delay between volume steps of the big alarm; startAlarmPhase sets it to 200 ms in demo mode
     * and 1000 ms otherwise.
     */
    private int volumeStepDelay = 1000;

    private void applyBigAlarmVolume() {

        // Volume is mp3ToPlayAfterVolume × ramp × volumeScale. For example a setting of 80, a ramp
        // at 50% and a scale of 0.9 give 80 × 0.5 × 0.9 = 36.
        float volumeCoef = bigAlarmVolume / 100f;
        float volume = dataManager.mp3ToPlayAfterVolume * volumeCoef;

        final float logVolume = volume * volumeScale;
        MediaPlayerManager.getInstance().setVolume(logVolume);
    }

    // -----------------------------------------------------------------------------

    private void sendBulbColor() {

        // Called on every tick. It does nothing without bulbs, and otherwise pauses them and sends
        // the gradient color for the current tick.
        if (dataManager.useBulbs) {

            if (BulbManager.getInstance().getBulbCount() == 0) {
                return;
            }

            BulbManager.getInstance().pauseAll();
            int bulbColor = readBackgroundColorCode();
            BulbManager.getInstance().sendAllColor(bulbColor);
        }
    }

    // -----------------------------------------------------------------------------

    /**
     * Reads the gradient color at the current tick position.
     *
     * @return an RGB color code without alpha, or 0 if it could not be read
     */
    private int readBackgroundColorCode() {

        int bitmapColor = 0;
        try {

            // Bitmap.getPixel throws IllegalArgumentException when tickCounter is past the
            // bitmap's width and IllegalStateException on a recycled bitmap; both are caught
            // below, leaving 0.
            final int pixel = (backgroundBitmap != null ? backgroundBitmap.getPixel(tickCounter, 1) : 0);
            final int cleanColor = pixel & 0x00FFFFFF;      // Remove alpha

            // Formats the color as six hex digits and parses them back, which yields the same
            // value: 0x336699 becomes "336699" and then 0x336699.
            bitmapColor = (int) Long.parseLong(String.format("%06X", cleanColor), 16);

        } catch (IllegalArgumentException e)
        {
        } catch (IllegalStateException e)
        {
        }

        return bitmapColor;
    }

    // -----------------------------------------------------------------------------


    private void startWhiteFlash(int cycles, int duration) {

        // CycleInterpolator makes the value swing between white and black the given number of
        // times within the duration, instead of moving once.
        if ( !dataManager.deactivateScreenFlash ) {
            ObjectAnimator backgroundColorAnim = ObjectAnimator.ofObject(whiteLayer, "backgroundColor", new ArgbEvaluator(), Color.WHITE, Color.BLACK);
            backgroundColorAnim.setInterpolator(new CycleInterpolator(cycles));
            backgroundColorAnim.setDuration(duration);
            scenery.addAnimator(backgroundColorAnim, 0);
            backgroundColorAnim.start();
        } else {

            // just wait for the duration to end
            whiteHandler.removeCallbacks(whiteRunnable);
            // Any pending run is removed first, so only the latest flash duration counts.
            whiteHandler.postDelayed(whiteRunnable, duration);

        }

        // Set in both branches so either finishing path can end the activity.
        whiteShown = true;
    }

    // -----------------------------------------------------------------------------

    protected void releaseViewTree(View v) {

        // Detaches the background drawable's callback so it no longer refers to the view.
        final Drawable bg = v.getBackground();
        if ( bg != null ) {
            bg.setCallback(null);
        }

        // Children are released first and removed only after the loop, so getChildCount stays
        // valid while iterating.
        if ( v instanceof ViewGroup) {

            for ( int i = 0; i < ((ViewGroup) v).getChildCount(); ++i) {

                View child = ((ViewGroup) v).getChildAt(i);
                releaseViewTree(child);
            }
            ((ViewGroup) v).removeAllViews();
        }
    }

    // -----------------------------------------------------------------------------

    private boolean handleLayoutTouch(View v, MotionEvent event) {

        // The slider row consumes every event. Other rows act only on ACTION_UP and then fall
        // through to the return value at the end.
        if (v.equals(sliderLayout)) {
            if (uiState == STATE_SLIDING) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // A drag counts only when it starts in the left half of the screen, where the
                    // slider button rests.
                    if (event.getX() < screenWidth/2) {
                        sliderDragging = true;

                        slider.setAlpha(1);
                        sliderButton.setAlpha(1);
                    }
                }
                if ( sliderDragging && event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Centers the button under the finger: a touch at x 300 with a 100 px button
                    // gives 250, clamped to sliderMinX..sliderMaxX.
                    float newX = event.getX() - sliderButton.getWidth() / 2;
                    if (newX < sliderMinX) newX = sliderMinX;
                    // Reaching the right end completes the slide: the full panel is raised with
                    // the return button (STATE_HIDDEN), and the drag ends at once.
                    if (newX > sliderMaxX) {
                        newX = sliderMaxX;

                        showReturnButton();

                        sliderDragging = false;

                        slider.setAlpha((float) 0.3);
                        sliderButton.setAlpha((float) 0.3);

                        return true;
                    }

                    sliderButton.setX(newX);
                }

                // Letting go before the end snaps the button back to the start and dims it again.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    sliderButton.setX(sliderMinX);
                    sliderDragging = false;

                    slider.setAlpha((float) 0.3);
                    sliderButton.setAlpha((float) 0.3);
                }
            }

            if (uiState == STATE_RETURN_READY) {
                // In STATE_RETURN_READY, a release within the return button's width plus 40 px of
                // the left edge lowers the panel again.
                if (event.getX() < returnButton.getWidth() + 20 + 20) {

                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        slideUiDown();
                    }
                }
            }

            return true;

        } else {
            if (event.getAction() == MotionEvent.ACTION_UP) {

                if (v.equals(snoozeLayout)) {
                    // Snoozing also lowers the panel back to the slider.
                    snoozeAlarm();

                    slideUiDown();

                }

                if (v.equals(clockLayout)) {

                    // actionAfterAlarm 2 makes onPause switch night mode off.
                    if ( dataManager.makePhoneWakeUpOnAlarm && dataManager.clockAlarmType == 2) {
                        LogManager.getInstance().logEntry("alarmActivity", "user clicked 'clock' during alarm, and he has makePhoneWakeUpOnAlarm = true");
                        dataManager.actionAfterAlarm = 2;
                    }

                    // goClockMode calls stopAlarm, which stops the ticks, the sound and the flash.
                    goClockMode();

                    updateClock();

                    dataManager.clockAlarmType = 1;

                    uiState = this.STATE_SLIDING;

                }

                if ( v.equals(exitLayout)) {
                    // Don't quit while the white phase of a finished alarm is still handled
                    if ( remainingDuration >= 0 || !scenery.isHandled(whiteLayer.getId()) ) {
                        finish();   // Quit completely
                    }
                }

            }
        }

        // Once the panel has left the sliding state, releases on the other rows are consumed, so
        // onTouch skips the brightness and curtain drags; before prepareSliderLayout, or while
        // sliding, the event goes on to them.
        return (uiState != STATE_SLIDING && uiState != 0 );
    }

    // -----------------------------------------------------------------------------

    private void configureDisplayMetrics() {

        Resources resources = getResources();

        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");

        final boolean androidHasVirtualKeys = resources.getBoolean(id);
        final boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        // A navigation bar is assumed only when the system reports virtual keys and there is no
        // hardware back key.
        if (androidHasVirtualKeys && !hasBackKey) {
            hasNavigationBar = true;
        } else {
            hasNavigationBar = false;
        }

        DisplayMetrics metrics = resources.getDisplayMetrics();

        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        density = metrics.scaledDensity;

        // Landscape only when the width is strictly larger than the height, so a square screen
        // counts as portrait.
        orientation = (screenWidth > screenHeight) ? ORIENTATION_LANDSCAPE : ORIENTATION_PORTRAIT;

        // Made here so that onTouch can restart it; the first timeout is cancelled right away, so
        // the immersive flags are reapplied only 2 s after a touch.
        screenTimer = new DelayTimer(1000).start(new DelayTimer.TimeoutListener() {

            @Override
            public void onTimeout() {
                applySystemUiVisibility();
            }
        });

        screenTimer.cancel();

        applySystemUiVisibility();

        // Demo mode starts at full brightness; an alarm starts dark and updateAlarmProgress raises
        // the brightness step by step.
        if ( dataManager.clockAlarmType == 3  ) {
            BrightnessManager.getInstance().setBrightness(this, 100);     // FULL BRIGHTNESS
        } else {
            BrightnessManager.getInstance().setBrightness(this, 0);
        }
    }

    // -----------------------------------------------------------------------------
    private void configureWindowFlags() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        // Shows the window over the lock screen, turns the screen on and keeps it on for the whole
        // alarm.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Turn off the hardware buttons' backlight where the field exists
        WindowManager.LayoutParams attrs = window.getAttributes();
        // The buttonBrightness field is looked up by reflection; when it is absent, the Exception
        // or Error is ignored and the attributes are applied unchanged.
        try {
            Field buttonBrightness = attrs.getClass().getField("buttonBrightness");
            buttonBrightness.set(attrs, 0);
        } catch (Exception e) {
        } catch (Error e) {
        }
        window.setAttributes(attrs);

        applyOrientationLock();
    }

    private void clearWindowFlags() {
        // Removes the flags set in configureWindowFlags; onDestroy calls it.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // ---------------------------------------------------------------------------------------------

    private void applySystemUiVisibility() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // With a navigation bar, the bar is hidden as well and the layout extends under it;
            // the sticky immersive flag is added only on the JELLY_BEAN and later path.
            if (hasNavigationBar) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                } else {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                }
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        }
    }

    // -----------------------------------------------------------------------------

    // Locks the current orientation, picking the reverse variant from the display rotation.
    private void applyOrientationLock() {
        try {
            switch (getResources().getConfiguration().orientation) {

                case Configuration.ORIENTATION_LANDSCAPE:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                        int rotation = getWindowManager().getDefaultDisplay().getRotation();
                        // Rotations 180 and 270 mean the device is held the other way, so the
                        // reverse landscape is locked.
                        if ((rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_90)) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                            break;
                        }
                    }

                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;

                case Configuration.ORIENTATION_PORTRAIT:
                    // A portrait screen is forced to landscape only when the setting asks for it,
                    // using the same rotation rule as above.
                    if ( dataManager.forceLandscapeWhenWakeUp) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                            int rotation = getWindowManager().getDefaultDisplay().getRotation();
                            if ((rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_90)) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                                break;
                            }
                        }

                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                            int rotation = getWindowManager().getDefaultDisplay().getRotation();
                            // Rotations 90 and 180 lock the reverse portrait; any other rotation
                            // locks the normal portrait.
                            if ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180)) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                                break;
                            }
                        }
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    // -----------------------------------------------------------------------------

    public void createScenery() {

        LogManager.getInstance().logEntry(logTag, "createScenery");

        // Resets the user's volume scale and manual brightness for each new scenery.
        volumeScale = 1;
        manualBrightness = 0;

        // Cancels any tick, clock or volume runnable left from an earlier run before new ones are
        // posted.
        stopTimers();

        scenery = new AnimationController(AlarmActivity.this, screenWidth, screenHeight);

        scenery.cancelAll();
        bindViews();
        // Must come before goAlarmMode or goClockMode, because resetClockColors builds the
        // animators from these colors.
        setDarkColors();

        whiteShown = false;
        mainContainer.setVisibility(View.VISIBLE);

        // Types 2 and 3 run the alarm and type 1 the plain clock; any other value leaves both
        // modes unset.
        if ( dataManager.clockAlarmType == 2 || dataManager.clockAlarmType == 3) {
            goAlarmMode();
        } else if ( dataManager.clockAlarmType == 1) {
            goClockMode();
        }

        // Starts the clock loop that reposts itself each minute, or every 2 s in demo mode.
        updateClock();
    }

    // ---------------------------------------------------------------------------------------------

    public long toScaledMillis(float seconds) {
        // Real time that represents the given animation time.
        return (long) (1000 * seconds * durationFactor);
    }

    // ---------------------------------------------------------------------------------------------

    public void seekAnimationsTo(int progress) {
        // Seeks all four color animators to a percentage of their duration: with 20 scaled minutes
        // at factor 1 (1,200,000 ms), 60 gives 720,000 ms.
        final long position = clockColorAnimator.getDuration() * progress / 100;

        clockColorAnimator.setCurrentPlayTime(position);
        labelColorAnimator.setCurrentPlayTime(position);
        ampmColorAnimator.setCurrentPlayTime(position);
        dayColorAnimator.setCurrentPlayTime(position);
    }

    // ---------------------------------------------------------------------------------------------

    public void onRemainingTick(long lastRemainingDuration) {

        // Called from snoozeAlarm with the value of remainingDuration from before the snooze.
        if (hasCameraPermission) {
            FlashManager.getInstance().setFlash(false, true);
        }

        if ( dataManager.playBeforeAlarm ) {
            // The before-alarm sound is stopped when the step moves from above 15 to 15 or below.
            if (remainingDuration <= 15 && lastRemainingDuration > 15) {
                MediaPlayerManager.getInstance().stopPlayback();
            }

            setAlarmVolume();
        }

        scenery.isHandled(curtain.getId());
        scenery.isHandled(whiteLayer.getId());

        // The big alarm phase was already running: stop its sound.
        if (lastRemainingDuration < -1 && dataManager.playAfterAlarm) {
            // Stops the volume ramp and the big alarm sound if the alarm phase had passed step -1.
            volumeHandler.removeCallbacks(volumeRunnable);
            MediaPlayerManager.getInstance().stopPlayback();
        }
    }

    // -----------------------------------------------------------------------------

    @Override
    public void onItemClick(View item, int animatorType) {

        // Advances the panel state once uiLayout's animation ends: STATE_HIDDEN becomes
        // STATE_RETURN_READY and STATE_RAISED becomes STATE_SLIDING. Other states are left alone.
        int id = item.getId();

        // Only the ui_layout and white ids are acted on; other ids are ignored.
        switch ( id ) {
            case R.id.ui_layout:

                if (uiState == STATE_HIDDEN) {
                    uiState = STATE_RETURN_READY;
                }

                if (uiState == this.STATE_RAISED) {
                    uiState = this.STATE_SLIDING;
                }
                break;


            case R.id.white: {

                if (remainingDuration < 0 && whiteShown) {      // Ensures that the white animation is really over.
                    LogManager.getInstance().logEntry(logTag, "onAnimationEnd alarm white. I finish");
                    finish();
                }
                break;
            }

        }

    }

    // -----------------------------------------------------------------------------

    /**
     * Removes the image of the given view.
     *
     * @param whichView the view to clear, may be null
     */
    public void clearImage(ImageView whichView) {

        if (whichView != null) {
            whichView.setImageBitmap(null);
            whichView.setImageDrawable(null);
        }
    }

    // ---------------------------------------------------------------------------------------------

    // Plays the sound described by a ':'-separated uri, falling back to the given asset.
    public void launchSound(String uriString, String default_path) {

        try {
            // A string shorter than 2 characters plays the fallback asset.
            if (uriString.length() < 2) {
                LogManager.getInstance().logEntry(logTag, "launch asset sound");
                MediaPlayerManager.getInstance().prepareAsset( default_path );
                return;
            }

            // The second ':'-separated field chooses the source; for example "a:from_assets:b.mp3"
            // splits into three fields with "from_assets" second.
            String[] uriArray = uriString.split(":");

            LogManager.getInstance().logEntry(logTag, "launch sound : " + uriString);

            if (uriArray.length < 2) {

                LogManager.getInstance().logEntry(logTag, "BAD URI ! launch asset sound");
                MediaPlayerManager.getInstance().prepareAsset( default_path );
                return;
            }

            String what = uriArray[1];

            if (what.startsWith("/internal/")) {

                boolean soundFound = MediaPlayerManager.getInstance().prepareMediaPath( what );
                if (soundFound) {
                    return;
                }

                LogManager.getInstance().logEntry(logTag, "NOT FOUND ! launch asset sound" );
                MediaPlayerManager.getInstance().prepareAsset( default_path) ;
                return;

            } else if ( what.equals("from_assets")) {

                // from_assets needs exactly three fields, the third being the asset name;
                // otherwise nothing is played, not even the fallback.
                if ( uriArray.length != 3) {
                    return;
                }

                boolean soundFound = MediaPlayerManager.getInstance().prepareAsset( uriArray[2] );
                if ( soundFound) {
                    return;
                }

                LogManager.getInstance().logEntry(logTag, "NOT FOUND ! launch asset sound");
                MediaPlayerManager.getInstance().prepareAsset(default_path);

            } else {
                // Any other form is handed whole to playPlaylist, starting from field 1.
                boolean soundFound = MediaPlayerManager.getInstance().playPlaylist(uriArray, 1);
                if ( soundFound) {
                    return;
                }

                LogManager.getInstance().logEntry(logTag, "NOT FOUND ! launch asset sound");
                MediaPlayerManager.getInstance().prepareAsset(default_path);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
        }
    }

    // ---------------------------------------------------------------------------------------------

    public void stopTimers() {

        // Removes pending scene, tick, volume and clock runnables and cancels both DelayTimers, so
        // nothing keeps running in the background.
        sceneHandler.removeCallbacks(sceneRunnable);
        durationHandler.removeCallbacks(durationRunnable);
        volumeHandler.removeCallbacks(volumeRunnable);
        clockHandler.removeCallbacks(clockRunnable);

        if (screenTimer != null) {
            screenTimer.cancel();
        }
        if (bulbTimer != null) {
            bulbTimer.cancel();
        }
    }

    // ---------------------------------------------------------------------------------------------

    public void setAnimationDurationMinutes(long minutes) {
        // One null check covers all four, since they are created and cleared together.
        if (clockColorAnimator == null) {
            return;
        }
        // Each animator lasts the given number of scaled minutes: 20 minutes at factor 0.5 gives
        // 600,000 ms.
        clockColorAnimator.setDuration(toScaledMillis(minutes * 60));
        labelColorAnimator.setDuration(toScaledMillis(minutes * 60));
        ampmColorAnimator.setDuration(toScaledMillis(minutes * 60));
        dayColorAnimator.setDuration(toScaledMillis(minutes * 60));
    }

    // ---------------------------------------------------------------------------------------------

    public void bindViews() {
        LogManager.getInstance().logEntry(logTag, "addDrawablesOnScenery");

        animationContainer = (FrameLayout) findViewById(R.id.animationContainer);

        clockText = (TextView) findViewById(R.id.clock);
        clockText.setTypeface(dataManager.lightFont);
        clockLabel = (TextView) findViewById(R.id.clock_label);
        clockLabel.setTypeface(dataManager.lightFont);
        clockAmPm = (TextView) findViewById(R.id.clock_ampm);
        clockAmPm.setTypeface(dataManager.lightFont);
        clockDay = (TextView) findViewById(R.id.clock_day);
        clockDay.setTypeface(dataManager.lightFont);

        curtain = (ImageView) findViewById(R.id.curtain);
        curtain.setAlpha(0f);
        // Transparent white until updateAlarmProgress fades it in at step 2; it and the rows below
        // send their touches to onTouch.
        whiteLayer = (FrameLayout) findViewById(R.id.white);
        whiteLayer.setBackgroundColor(0xFFFFFF);
        whiteLayer.setOnTouchListener(this);

        ballChain = (ImageView) findViewById(R.id.ballchain);
        ballChain.setAlpha(0f);

        ((TextView) findViewById(R.id.clock_text)).setTypeface(dataManager.lightFont);
        ((TextView) findViewById(R.id.snooze_text)).setTypeface(dataManager.lightFont);
        ((TextView) findViewById(R.id.exit_text)).setTypeface(dataManager.lightFont);

        slider = (ImageView) findViewById(R.id.slider);
        slider.setAlpha((float) 0.3);
        sliderButton = (ImageView) findViewById(R.id.slider_button);
        sliderButton.setAlpha((float) 0.3);
        returnButton = (ImageView) findViewById(R.id.bt_return);
        uiLayout = findViewById(R.id.ui_layout);
        hiddenLayout = findViewById(R.id.ui_layout_hiden);
        // Every row sends its touches to onTouch, which passes them first to handleLayoutTouch.
        hiddenLayout.setOnTouchListener(this);
        sliderLayout = findViewById(R.id.slider_layout);
        sliderLayout.setOnTouchListener(this);
        snoozeLayout = findViewById(R.id.snooze_layout);
        snoozeLayout.setOnTouchListener(this);
        clockLayout = findViewById(R.id.clock_layout);
        clockLayout.setOnTouchListener(this);
        exitLayout = findViewById(R.id.exit_layout);
        exitLayout.setOnTouchListener(this);

    }

    // ---------------------------------------------------------------------------------------------

    public void setDarkColors() {
        // Text starts almost black and brightens to white as the alarm nears.
        dimTextColor = 0xFF0F0F0F;
        brightTextColor = Color.WHITE;
    }

    // -----------------------------------------------------------------------------

    // Called on each alarm step: battery check, sounds, screen phases and brightness.
    public void updateAlarmProgress() {

        Log.e(logTag,"remainingDuration = "+remainingDuration);

        // The battery is read on even steps and at step 15.
        if ( remainingDuration % 2 == 0  || remainingDuration == 15) {
            dataManager.readBatteryState();

            LogManager.getInstance().logEntry(logTag,"remainingDuration = "+remainingDuration+" batteryLevel "+dataManager.batteryLevel+" plugged "+dataManager.devicePlugged);

            // Under 10% battery and unplugged, durationFactor becomes 1/30: a step then takes 12 ×
            // 5 s / 30 = 2 s, so the 30 steps take about a minute.
            if (dataManager.batteryLevel < 10 && !dataManager.devicePlugged) {
                if (durationFactor != 1 / 30f) {
                    durationFactor = 1 / 30f;                   // reduce to 1 min !
                    LogManager.getInstance().logEntry(logTag, "battery is low, we will terminate the alarm within 1 min !");
                }
            }
        }

        if (remainingDuration == 30) {
            LogManager.getInstance().logEntry(logTag,"remainingDuration == 30");
        }

        // Starting at step 20, the 20-scaled-minute color fade ends around step 0.
        if (remainingDuration == 20) {
            startColorAnimators();
        }

        // The before-alarm sound starts at step 15, after the music volume has been saved and
        // forced to 100.
        if (remainingDuration == 15) {

            LogManager.getInstance().logEntry(logTag,"remainingDuration = 15 && mDataManager.playBeforeAlarm "+dataManager.playBeforeAlarm);

            if ( dataManager.playBeforeAlarm) {
                if (SoundManager.getInstance().getMusicVolume() != 100) {
                    savedVolume = SoundManager.getInstance().getMusicVolume();
                    SoundManager.getInstance().setMusicVolume(100);
                }
                launchSound(dataManager.mp3ToPlayBefore, beforeAlarmSound);
            }
        }

        // From step 15 to step 1 the before-alarm volume follows progressPercent.
        if ( remainingDuration <= 15 && remainingDuration > 0 ) {
            if ( dataManager.playBeforeAlarm) {
                setAlarmVolume();
            }
        }

        // Fade out the curtain
        if ( remainingDuration == 3 ) {
            if (curtain.getAlpha() != 0) {

                ObjectAnimator curtainFade = ObjectAnimator.ofFloat(curtain, "alpha", new float[]{curtain.getAlpha(), 0});
                curtainFade.setInterpolator(new LinearInterpolator());
                // Fades over one scaled minute, the length of one step.
                curtainFade.setDuration(toScaledMillis(60));
                scenery.addAnimator(curtainFade, 0);
                curtainFade.start();
            }
        }

        // Pass from a transparent to an opaque white layer
        if ( remainingDuration == 2 ) {

            // Goes from transparent to opaque white over two scaled minutes less one second, so it
            // is fully white just before step 0.
            ObjectAnimator backgroundColorAnim = ObjectAnimator.ofObject(whiteLayer, "backgroundColor", new ArgbEvaluator(), 0xFFFFFF, Color.WHITE);
            backgroundColorAnim.setDuration(toScaledMillis(120) - 1000);
            scenery.addAnimator(backgroundColorAnim, 0);
            backgroundColorAnim.start();
        }

        if ( remainingDuration == 0 ) {
            LogManager.getInstance().logEntry(logTag,"remainingDuration == 0");
            startAlarmPhase();
        }

        // Demo mode has already started its big sound at step 0.
        if ( remainingDuration == -1 && dataManager.clockAlarmType != 3) {
            launchBigAlarmSound();
        }

        // screen brightness

        if ( dataManager.clockAlarmType == 3  ) {
            BrightnessManager.getInstance().setBrightness(this, 100);     // FULL BRIGHTNESS
            return;
        }

        int oppositeProgressPercent = 100 - progressPercent;
        // Brightness rises as the alarm progresses. progressPercent 100 gives 0, 50 gives half of
        // maxBrightness, and 0 gives all of it.
        int brightness = oppositeProgressPercent * dataManager.maxBrightness / 100;

        // Don't go below the brightness the user chose manually
        if ( brightness < manualBrightness) {
            brightness = manualBrightness;
        }

        BrightnessManager.getInstance().setBrightness(this, brightness);
    }

    // ---------------------------------------------------------------------------------------------

    public void resetClockColors() {
        //
        // Reset colors back to a basic dark color
        //
        if (clockColorAnimator == null) {
            // Built only the first time; later calls cancel the animators and rewind them to the
            // start. goClockMode's stopAlarm sets them to null, so they are built again there.
            clockColorAnimator = ObjectAnimator.ofObject(clockText, "textColor", new ArgbEvaluator(), dimTextColor, brightTextColor);
            clockColorAnimator.setInterpolator(new LinearInterpolator());
            labelColorAnimator = ObjectAnimator.ofObject(clockLabel, "textColor", new ArgbEvaluator(), dimTextColor, brightTextColor);
            labelColorAnimator.setInterpolator(new LinearInterpolator());
            ampmColorAnimator = ObjectAnimator.ofObject(clockAmPm, "textColor", new ArgbEvaluator(), dimTextColor, brightTextColor);
            ampmColorAnimator.setInterpolator(new LinearInterpolator());
            dayColorAnimator = ObjectAnimator.ofObject(clockDay, "textColor", new ArgbEvaluator(), dimTextColor, brightTextColor);
            dayColorAnimator.setInterpolator(new LinearInterpolator());
        } else {   // Reset to the beginning, stop running animations
            clockColorAnimator.cancel();
            clockColorAnimator.setCurrentPlayTime(0);
            labelColorAnimator.cancel();
            labelColorAnimator.setCurrentPlayTime(0);
            ampmColorAnimator.cancel();
            ampmColorAnimator.setCurrentPlayTime(0);
            dayColorAnimator.cancel();
            dayColorAnimator.setCurrentPlayTime(0);
        }

        // The animation lasts 20 scaled minutes.
        setAnimationDurationMinutes(20);

        // Reset the color to the dark one
        clockText  .setTextColor(dimTextColor);
        // Rewinding a cancelled animator doesn't repaint the text, so the dim color is set
        // directly.
        clockLabel .setTextColor(dimTextColor);
        clockAmPm  .setTextColor(dimTextColor);
        clockDay   .setTextColor(dimTextColor);
    }

    // ---------------------------------------------------------------------------------------------

    private void setAlarmVolume() {

        // Volume grows as progressPercent goes from 51 down to 1
        float coef = (51 - progressPercent )*2;
        // progressPercent 50 (step 15) gives 2, 30 gives 42 and 1 gives 100; above 51 the result
        // is clamped to 0.
        coef = coef > 100 ? 100 : coef;
        coef = coef < 0 ? 0 : coef;

        // With a before-alarm volume of 80 and progressPercent 30, this gives 42 × 80 / 100 = 33.6
        // before volumeScale.
        final float volume = coef * dataManager.mp3ToPlayBeforeVolume /100;

        final float logVolume = volume * volumeScale;
        LogManager.getInstance().logEntry(logTag, "setVolumeBeforeAlarm volume " + logVolume);

        MediaPlayerManager.getInstance().setVolume(logVolume);
    }

    // ---------------------------------------------------------------------------------------------

    private void prepareSliderLayout() {

        // uiState is set only to the STATE values after this, so the layout runs once per
        // activity.
        if ( uiState != 0) {
            return;
        }

        slider.setVisibility(View.VISIBLE);
        sliderButton.setVisibility(View.VISIBLE);
        returnButton.setVisibility(View.INVISIBLE);
        // The button travels from 20 px inside the panel's left edge to 35 px plus its own width
        // short of the right edge: a panel at x 10, 700 wide, with a 100 px button gives 30 to
        // 575.
        sliderMinX = (int) uiLayout.getX() + 20;
        sliderMaxX = (int) (uiLayout.getX() + uiLayout.getWidth() - 35 - sliderButton.getWidth());
        // Centers the button vertically in the slider row.
        sliderButton.setY((sliderLayout.getHeight() - sliderButton.getHeight()) / 2);
        sliderButton.setX(sliderMinX);

        uiState = STATE_SLIDING;
    }

    // ---------------------------------------------------------------------------------------------

    private void showReturnButton() {

        // uiLayout is raised so its full height sits above the bottom edge. The end of the
        // animation turns STATE_HIDDEN into STATE_RETURN_READY in onItemClick.
        uiState = STATE_HIDDEN;

        ObjectAnimator transYAnim = ObjectAnimator.ofFloat(uiLayout, "translationY", new float[]{uiLayout.getY(), Math.min(mainContainer.getHeight(), screenHeight) - uiLayout.getHeight()});
        transYAnim.setInterpolator(new DecelerateInterpolator());
        transYAnim.setDuration(500);
        scenery.addAnimator(transYAnim, 0);
        transYAnim.start();

        slider.setVisibility(View.INVISIBLE);
        sliderButton.setVisibility(View.INVISIBLE);
        sliderButton.setX(sliderMinX);
        returnButton.setVisibility(View.VISIBLE);
        returnButton.setX(sliderMinX);
        returnButton.setY(sliderButton.getY());

    }

    // ---------------------------------------------------------------------------------------------

    public void goAlarmMode() {

        LogManager.getInstance().logEntry(logTag, "goAlarmMode");

        // Bulbs are connected before the steps start, so they take the gradient color from the
        // first tick.
        if (dataManager.useBulbs) {
            connectBulbs();
        }

        totalDuration       = 30;
        remainingDuration   = totalDuration;
        elapsedMinutes      = 0;

        progressPercent     = 100;

        // Demo mode runs the 30 steps at 2 s each, about one minute in all.
        if ( dataManager.clockAlarmType == 3  ) {
            durationFactor = 1 / 30f;       // demo mode
            LogManager.getInstance().logEntry(logTag, "goAlarmMode DEMO MODE");
        } else {      // if it is an alarm
            // Otherwise the 30 steps span the minutes until the next alarm, clamped to 1..60; 30
            // is used when there is none. For example 45 minutes gives a factor of 1.5, so each
            // step lasts 90 s.
            int alarmTimeToNow = 30;

            ArrayList<AlarmSetting> nextAlarms = dataManager.getAlarmsFrom(0);

            if ( nextAlarms.size() > 0) {
                alarmTimeToNow = nextAlarms.get(0).timeToNow;
            }

            // At least one minute
            if ( alarmTimeToNow < 1) {
                alarmTimeToNow = 1;
            }

            // At most 60 minutes
            if ( alarmTimeToNow > 60 ) {
                alarmTimeToNow = 60;
            }

            durationFactor = alarmTimeToNow / 30f;

            if ( nextAlarms.size()>0) {
                alarmLabel = nextAlarms.get(0).label;

                if (alarmLabel != null) {
                    if (clockLabel != null) {
                        clockLabel.setText(alarmLabel);
                    }
                }
            }
        }

        // Without bound views, only the timing is set; the layout, colors and ticks are skipped.
        if (uiLayout == null) {
            return;
        }

        prepareSliderLayout();
        // Only the slider row shows above the bottom edge; hiddenLayout is moved just below the
        // screen.
        uiLayout.setY(Math.min(mainContainer.getHeight(), screenHeight) - sliderLayout.getHeight());
        uiLayout.setX((screenWidth - uiLayout.getWidth()) / 2);
        hiddenLayout.setY(screenHeight);

        whiteLayer.setBackgroundColor(0xFFFFFF);

        resetClockColors();

        // Counts the alarms shown, in the preferences.
        int alarmCount = PreferenceManager.getInstance().getInt("alarmCount", 0);
        PreferenceManager.getInstance().putInt("alarmCount", alarmCount +1);

        durationHandler.removeCallbacks(durationRunnable);
        // The first tick comes after 500 ms; tickAlarmDuration then posts the next ones.
        durationHandler.postDelayed(durationRunnable, 500);

    }

    // ---------------------------------------------------------------------------------------------

    public void goClockMode() {

        LogManager.getInstance().logEntry(logTag, "goClockMode");

        // The counters are reset with factor 1, so nothing is sped up.
        totalDuration     = 30;
        remainingDuration = totalDuration;
        elapsedMinutes    = 0;

        progressPercent   = 100;
        durationFactor    = 1;
        snoozeMinutes = 0;

        clockLabel.setText("");

        scenery.isHandled(whiteLayer.getId());

        if (uiLayout == null) {
            return;
        }

        // The panel is moved 500 px below the screen and its controls are hidden.
        slider.setVisibility(View.GONE);
        sliderButton.setVisibility(View.GONE);
        returnButton.setVisibility(View.GONE);
        uiLayout.setY(screenHeight + 500);
        // stopAlarm also sets the color animators to null, so the resetClockColors below builds
        // fresh ones.
        stopAlarm();

        whiteLayer.setBackgroundColor(Color.BLACK);

        resetClockColors();

        // Outside sleep mode the text is set 60% of the way to bright; in sleep mode it stays dim.
        if ( !PreferenceManager.getInstance().getBoolean("sleepmode", false) ) {
            seekAnimationsTo(60);
        } else {
            seekAnimationsTo(0);
        }
        // At step 30 this only checks the battery and sets the brightness: progressPercent 100
        // gives 0, raised to manualBrightness.
        updateAlarmProgress();

    }

    // ---------------------------------------------------------------------------------------------

    public void snoozeAlarm() {

        // Each snooze adds another 10 minutes to the label and to the delay.
        snoozeMinutes += 10;
        clockLabel.setText(alarmLabel + " + " + snoozeMinutes + "mins");

        if ( dataManager.clockAlarmType != 3  ) {
            LogManager.getInstance().logEntry(logTag, "Snooze alarm. remainingDuration=" + remainingDuration + " durationFactor=" + durationFactor);

            // Backup the previous duration
            long lastRemainingDuration = remainingDuration;

            // Determine when the alarm should launch.
            int alarmTimeToNow = 30;
            int durationUntilAlarm = 0;

            // Before the alarm (step 1 or more), the time until the next alarm, clamped to 1..60,
            // is added. After it, only the snoozed minutes count.
            if ( remainingDuration >= 1) {
                ArrayList<AlarmSetting> nextAlarms = dataManager.getAlarmsFrom(0);
                if ( nextAlarms.size() > 0) {
                    alarmTimeToNow = nextAlarms.get(0).timeToNow;
                }

                // At least one minute
                if ( alarmTimeToNow < 1) {
                    alarmTimeToNow = 1;
                }

                // At most 60 minutes
                if ( alarmTimeToNow > 60 ) {
                    alarmTimeToNow = 60;
                }

                durationUntilAlarm = alarmTimeToNow;
            }

            LogManager.getInstance().logEntry(logTag, "Snooze alarm done. durationUntilAlarm=" + durationUntilAlarm);

            int minsSnoozedAndRemaining = (int) (durationUntilAlarm + snoozeMinutes);

            // Alarm far advanced: restart from the middle of the progression
            if ( elapsedMinutes > 25) {
                remainingDuration = 15;
                elapsedMinutes    = 15;
                tickCounter = 180;
            }

            // Spreads the minutes over the steps left. For example, after the alarm with 10
            // snoozed minutes and the reset to 15 steps, the factor is 10 / 15 ≈ 0.67, so each
            // step lasts 40 s.
            durationFactor = 1f * minsSnoozedAndRemaining / remainingDuration;

            LogManager.getInstance().logEntry(logTag, "Snooze alarm done. remainingDuration=" + remainingDuration + " durationFactor=" + durationFactor);

            // Passes the value from before the snooze so that onRemainingTick can stop the big
            // alarm sound it had started.
            onRemainingTick(lastRemainingDuration);
            updateAlarmProgress();
        }

    }

    // ---------------------------------------------------------------------------------------------

    public void stopAlarm() {

        // Ticks, volume ramp, clock and bulb timers stop first, before the animations and sound.
        stopTimers();

        cancelColorAnimators();


        if (scenery != null) {
            scenery.cancelAll();
        }

        MediaPlayerManager.getInstance().stopPlayback();

        // Reset the volume to the maximum
        MediaPlayerManager.getInstance().setVolume(100);

        // The flash is touched only with the camera permission.
        if (hasCameraPermission) {
            FlashManager.getInstance().setFlash( false, true );
        }
    }

    // ---------------------------------------------------------------------------------------------

    public void startColorAnimators() {
        // The animators don't exist until resetClockColors has run.
        if (clockColorAnimator == null) {
            return;
        }
        clockColorAnimator.start();
        labelColorAnimator.start();
        ampmColorAnimator.start();
        dayColorAnimator.start();
    }

    // ---------------------------------------------------------------------------------------------

    public void cancelColorAnimators() {
        if (clockColorAnimator == null) {
            return;
        }
        clockColorAnimator.cancel();
        clockColorAnimator.removeAllListeners();
        ((View) clockColorAnimator.getTarget()).clearAnimation();
        // Each animator is set to null once its target is cleared, so the next resetClockColors
        // creates new ones.
        clockColorAnimator = null;
        labelColorAnimator.cancel();
        labelColorAnimator.removeAllListeners();
        ((View) labelColorAnimator.getTarget()).clearAnimation();
        labelColorAnimator = null;
        ampmColorAnimator.cancel();
        ampmColorAnimator.removeAllListeners();
        ((View) ampmColorAnimator.getTarget()).clearAnimation();
        ampmColorAnimator = null;
        dayColorAnimator.cancel();
        dayColorAnimator.removeAllListeners();
        ((View) dayColorAnimator.getTarget()).clearAnimation();
        dayColorAnimator = null;

    }

    // ---------------------------------------------------------------------------------------------

    private void connectBulbs() {

        // Clears the bulbs, switches them on, pauses them and sets the color for tick 1 before
        // connecting.
        BulbManager.getInstance().flushAll();
        BulbManager.getInstance().setOn (true);

        BulbManager.getInstance().pauseAll();

        tickCounter = 1;
        int bulbColor = readBackgroundColorCode();
        BulbManager.getInstance().setAllColor(bulbColor);

        Log.e("BULB", "alarm connect and turnON ");

        // Connects the bulbs and turns them on, retrying while they are not all ready
        bulbTimer = new DelayTimer(1000).start(new DelayTimer.TimeoutListener() {

            @Override
            public void onTimeout() {

                // Unconnected bulbs are connected; connected bulbs are turned on only once they
                // hold a color value other than -1.
                for ( int i = 0; i< BulbManager.getInstance().bulbs.size(); ++i ) {
                    BluetoothBulb bulb = BulbManager.getInstance().bulbs.get(i);
                    if ( !bulb.isConnected() ) {
                        bulb.connect();
                        Log.e("BULB", bulb.getName()+"connect");
                    } else {
                        if (bulb.colorValue != -1) {
                            Log.e("BULB", bulb.getName()+"turn ON");
                            bulb.turnOn();
                        }
                    }
                }

                // Retries every 2 s while the bulbs are not all ready, up to 50 retries.
                if ( !BulbManager.getInstance().allReady() && bulbRetries < 50) {
                    bulbRetries ++;
                    bulbTimer.restartWithDelay(2000);
                }

            }});


    }

    /**
     * Incremented on each tick; every 12th tick makes a step, and its value picks the gradient
     * column for the bulbs.
     */
    int tickCounter = 0;

    private void updateClock() {

        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());

        // In demo mode, the clock shows the elapsed alarm minutes
        if ( dataManager.clockAlarmType == 3) {
            // In demo mode the clock advances one minute per step, so it reaches the alarm time in
            // step with the alarm.
            now.add(Calendar.MINUTE, (int) elapsedMinutes);
        }

        int min = now.get(Calendar.MINUTE);

        String amPm = "";
        if ( dataManager.use12HourFormat) {
            amPm = now.get(Calendar.HOUR_OF_DAY) < 12 ? " am" : " pm";
        }

        String clockTime = FormatUtils.formatHour(now.get(Calendar.HOUR_OF_DAY), dataManager.use12HourFormat) + timeSeparator;

        // Pads single-digit minutes: minute 7 is shown as "07".
        if (min < 10) {
            clockTime += "0";
        }

        clockTime += min;

        clockText.setText(clockTime);
        clockAmPm.setText(amPm);

        int iday = FormatUtils.weekdayToIndex(now.get(Calendar.DAY_OF_WEEK));     // 0=sunday to 6=saturday
        if ( iday == 0 ) {
            clockDay.setText(R.string.sunday);
        }
        if ( iday == 1) {
            clockDay.setText(R.string.monday);
        }
        if ( iday == 2) {
            clockDay.setText(R.string.tuesday);
        }
        if ( iday == 3) {
            clockDay.setText(R.string.wednesday);
        }
        if ( iday == 4) {
            clockDay.setText(R.string.thursday);
        }
        if ( iday == 5) {
            clockDay.setText(R.string.friday);
        }
        if ( iday == 6) {
            clockDay.setText(R.string.saturday);
        }

        clockHandler.removeCallbacks(clockRunnable);

        long delay;

        // Minutes go faster in demo mode
        if ( dataManager.clockAlarmType != 3 ) {

            // Waits until half a second into the next minute: at second 40 the delay is 500 + 20 ×
            // 1000 = 20,500 ms. In the first 5 seconds it simply waits 60 s.
            if ( now.get(Calendar.SECOND) > 5 ) {
                delay = 500 + (60 - now.get(Calendar.SECOND)) * 1000;    // Half a second after the next minute starts
            } else {
                delay = 60000;      // Called every minute
            }
        } else {
            // Two seconds matches the length of a demo step.
            delay = 2000;
        }

        clockHandler.postDelayed(clockRunnable, delay);

    }

    // ---------------------------------------------------------------------------------------------

    private void tickAlarmDuration() {

        tickCounter++;

        // One alarm step every 12 ticks
        if ( tickCounter % 12 == 0) {

            // Computed before the decrement: at step 15, progressPercent is 50 when
            // updateAlarmProgress runs.
            progressPercent = Math.round(remainingDuration * 100f / totalDuration);
            updateAlarmProgress();
            remainingDuration--;
            elapsedMinutes++;
        }

        // Bulbs are updated on every tick, not only on steps.
        sendBulbColor();

        durationHandler.removeCallbacks(durationRunnable);

        // A tick lasts 5000 × durationFactor ms: 5 s at factor 1, so one step lasts 60 s.
        durationHandler.postDelayed(durationRunnable, (long) (1000 * 5 * durationFactor));
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change after the scenery is built closes the activity; before that,
        // the change is ignored.
        if (screenCreated) {
            LogManager.getInstance().logEntry(logTag, "onConfigurationChanged and screenCreated == true. I finish");
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogManager.getInstance().logEntry(logTag, "onCreate");
        setContentView(R.layout.activity_clock);

        mainContainer = ( FrameLayout ) findViewById( R.id.mainContainer );
        // Hidden until createScenery shows it.
        mainContainer.setVisibility( View.INVISIBLE);

        dataManager = GlimmerManager.getInstance();
        // Registers this activity on the shared manager; onDestroy clears it.
        dataManager.clockActivity = this;
        timeSeparator = " " + dataManager.timeSeparator + " ";

        // The flash is used only when the camera permission is already granted.
        hasCameraPermission = ContextCompat.checkSelfPermission(AlarmActivity.this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

        // Turn on the screen
        dataManager.turnOnScreen();

        configureWindowFlags();
        configureDisplayMetrics();

        FacebookSdk.sdkInitialize(getApplicationContext());

        // Gradient bitmap from which the bulb colors are sampled.
        backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.theme_nature_gradient);
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public void onDestroy() {

        LogManager.getInstance().logEntry(logTag, "onDestroy");

        // Undoes the window flags so the screen can turn off and lock again.
        clearWindowFlags();

        if (scenery != null)
            scenery.release();

        // Releases the shared manager's wake lock and stops receiving visibility events.
        dataManager.releaseWakeLock();

        dataManager.removeVisibilityListener(this);

        dataManager.clockActivity = null;

        clearImage(curtain);
        clearImage(ballChain);
        clearImage(slider);
        clearImage(sliderButton);
        clearImage(returnButton);

        curtain = null;
        ballChain = null;
        whiteLayer = null;

        clockText = null;
        clockLabel = null;
        clockAmPm = null;
        clockDay = null;

        slider = null;
        sliderButton = null;
        returnButton = null;

        uiLayout = null;
        sliderLayout = null;
        snoozeLayout = null;
        clockLayout = null;
        exitLayout = null;

        animationContainer = null;
        dataManager = null;

        // Walks the whole view tree once the fields are cleared, detaching drawables and removing
        // children.
        releaseViewTree(findViewById(R.id.mainContainer));

        mainContainer = null;

        sceneRunnable = null;
        sceneHandler = null;
        durationHandler = null;
        durationRunnable = null;
        volumeHandler = null;
        volumeRunnable = null;
        durationHandler = null;
        durationRunnable = null;

        super.onDestroy();

        System.gc();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Every key is consumed until the scenery exists.
        if ( !screenCreated) {
            return true;
        }

        // The volume keys scale this activity's alarm volume in steps of 0.1, clamped to 0,
        // instead of changing the system volume. The before-alarm formula is used while steps
        // remain, and the big alarm formula from step 0 on.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            volumeScale -= 0.1f;
            if (volumeScale < 0) {
                volumeScale = 0;
            }

            if (remainingDuration > 0) {
                setAlarmVolume();
            } else {
                applyBigAlarmVolume();
            }

            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            volumeScale += 0.1f;
            if (volumeScale > 1) {
                volumeScale = 1;
            }

            if (remainingDuration > 0) {
                setAlarmVolume();
            } else {
                applyBigAlarmVolume();
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);

    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Volume key releases are also consumed, so the system doesn't act on them.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

            return true;

        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public void onPause() {

        LogManager.getInstance().logEntry(logTag, "onPause");

        super.onPause();

        AppEventsLogger.deactivateApp(this);

        // Stops ticks, sound, animations and flash whenever the activity leaves the foreground.
        stopAlarm();

        // Puts back the music volume saved before it was forced to 100.
        if (savedVolume != -10) {
            SoundManager.getInstance().setMusicVolume(savedVolume);
        }

        if (screenCreated) {
            LogManager.getInstance().logEntry("alarmActivity", "mActionToDoAfterAlarm is " + dataManager.actionAfterAlarm);

            // actionAfterAlarm 1 switches night mode on; 2, or a wake-up alarm of type 2, switches
            // it off. It is then cleared.
            if (dataManager.actionAfterAlarm  == 1 ) {
                dataManager.enableNightMode();
            }

            if (( dataManager.makePhoneWakeUpOnAlarm && dataManager.clockAlarmType == 2 ) || dataManager.actionAfterAlarm == 2) {
                dataManager.disableNightMode();
            }

            // Cleared so the action is applied only once.
            dataManager.actionAfterAlarm = 0;

            // Deactivate a one-shot alarm once it is done
            if ( dataManager.nextAlarmIndex != -1 &&
                    dataManager.alarms != null &&
                    dataManager.nextAlarmIndex < dataManager.alarms.size()) {

                AlarmSetting alarmSetting = dataManager.alarms.get(dataManager.nextAlarmIndex);
                if ( !alarmSetting.repeating ) {
                    LogManager.getInstance().logEntry(logTag, "deactivate this alarm because it was one-shot");
                    alarmSetting.enabled = false;
                    dataManager.updateAlarm(alarmSetting, dataManager.nextAlarmIndex);

                }
            }
        }

        // Reset so that the next onResume builds the scenery again.
        screenCreated = false;

        // ---------------------------
        // LEAVING ALARM MODE
        // ---------------------------
        if (dataManager.useBulbs) {
            // bulbFullLightAfterAlarm 1 turns all bulbs on and 2 turns them off; other values leave
            // them.
            if (dataManager.bulbFullLightAfterAlarm == 1) {
                BulbManager.getInstance().turnAllOn();
            } else if (dataManager.bulbFullLightAfterAlarm == 2) {
                BulbManager.getInstance().turnAllOff();
            }
            // The bulbs are handed back to their own timer once the alarm ends.
            BulbManager.getInstance().startTimer();
        }
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void onResume() {
        LogManager.getInstance().logEntry(logTag, "onResume");

        super.onResume();

        // Obtain the shared Tracker instance.
        Tracker t = ((applicationClass) getApplication()).getTracker();
        t.setScreenName("AlarmActivity");
        t.enableAdvertisingIdCollection(true);
        t.send(new HitBuilders.ScreenViewBuilder().build());

        // Reports the activity as active to the Facebook SDK event logger.
        AppEventsLogger.activateApp(this);

        // The scenery is created after a short delay
        sceneHandler.removeCallbacks(sceneRunnable);
        // A new post replaces any earlier one, so the scenery is built 1.5 s after the latest
        // resume.
        sceneHandler.postDelayed(sceneRunnable, 1500);
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public void onStart() {
        LogManager.getInstance().logEntry(logTag, "onStart");
        super.onStart();
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public void onStop() {
        LogManager.getInstance().logEntry(logTag, "onStop");

        stopTimers();
        // Unregisters the screen receiver that sceneRunnable registered.
        dataManager.unregisterScreenReceiver();

        super.onStop();
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches are swallowed until the scenery exists.
        if (!screenCreated) {
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN ||
                event.getAction() == MotionEvent.ACTION_UP) {
            // Reapplies the immersive flags 2 s after each press or release.
            screenTimer.restartWithDelay(2000);
        }

        if (handleLayoutTouch(v, event)) return true;

        // Vertical drags change the brightness in clock mode, or pull the curtain during an alarm.

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchStartY = event.getY();

            if (dataManager.clockAlarmType == 1) {
                // Clock mode drags the screen brightness, starting from its current level as a
                // fraction 0..1.
                touchStartLevel = BrightnessManager.getInstance().getBrightness(this) * 1f / 100;
            }

            // The curtain can be pulled only while more than 5 steps remain; the chain appears at
            // the right edge with half of it above the screen.
            if (( dataManager.clockAlarmType == 2 || dataManager.clockAlarmType == 3	) && remainingDuration>5) {
                touchStartLevel = curtain.getAlpha();
                ballChain.setAlpha(1f);
                ballChain.setY(-screenHeight / 2);
                ballChain.setX(screenWidth - 70);

                // Stretch the chain once so that it is long enough
                if (!chainScaled) {
                    // Stretches the chain to three screen heights: a 1280 px screen and a 400 px
                    // image give a scale of 9.6; an image already tall enough isn't shrunk.
                    float chainScale = screenHeight * 3 / ballChain.getHeight();
                    if (chainScale > 1) {
                        ballChain.setScaleY(chainScale);
                    }
                    chainScaled = true;
                }
            }
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {

            // The drag is 1.5 × its share of the view's height: 200 px on a 1280 px view gives
            // 0.234.
            float shiftY = (event.getY() - touchStartY) / v.getHeight() * 1.5f;

            if (dataManager.clockAlarmType == 1) {
                // Dragging down dims the screen: a start of 0.5 minus 0.234 gives 0.266, saved as
                // 27, which updateAlarmProgress then keeps as a minimum.
                float value = touchStartLevel - shiftY;
                if ( value>1 ) {
                    value = 1;
                }

                if (value<0) {
                    value = 0;
                }

                value *= 100;

                // user action sets the brightness
                manualBrightness = Math.round(value);

                BrightnessManager.getInstance().setBrightness(this, manualBrightness);
            }

            if (( dataManager.clockAlarmType == 2 || dataManager.clockAlarmType == 3	)  && remainingDuration>5 ) {
                // Dragging down makes the curtain more opaque, clamped to 0..1.
                float value = touchStartLevel + shiftY;
                if (value > 1) {
                    value = 1;
                }

                if (value < 0) {
                    value = 0;
                }

                curtain.setAlpha(value);

                // The chain follows the finger at half its speed.
                ballChain.setY((event.getY() - touchStartY) / 2 - screenHeight / 2);
            }
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // The chain is hidden as soon as the finger lifts.
            ballChain.setAlpha(0f);
        }

        return true;
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public void onShow() {

        // Finishes the activity when the visibility listener reports onShow.
        finish();

    }

    @Override
    public void onHide() {

    }

    @Override
    public void onDismiss() {

    }
}
