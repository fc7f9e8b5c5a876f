/*
 * Holds the app's settings and alarm list, loaded from PreferenceManager when init builds the
 * single instance, and turns every change into one scheduled wake-up. Alarm edits go through
 * saveAlarms to setNextAlarm. setNextAlarm picks the earliest of the alarm, bedtime-alert, sleep
 * and wake times, writes the reason and pending event times to preferences, and hands the trigger
 * to alarmService, or sets it on AlarmManager directly when the service can't be bound. When the
 * wake-up fires, getWakeUpReason moves the pending times to the fired keys, so the next
 * setNextAlarm looks past them. Night mode saves the device's sound, brightness and sync state in
 * preferences and restores it on disable.
 */
package com.ralsania.glimmer.framework.core;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;

import com.ralsania.glimmer.R;
import com.ralsania.glimmer.billing.BillingManager;
import com.ralsania.glimmer.display.activity.alarmNatureActivity;
import com.ralsania.glimmer.display.activity.glimmerActivity;
import com.ralsania.glimmer.display.activity.musicChooserActivity;
import com.ralsania.glimmer.display.activity.paymentIntroduceActivity;
import com.ralsania.glimmer.display.activity.paymentNewActivity;
import com.ralsania.glimmer.framework.alarm.AlarmActivity;
import com.ralsania.glimmer.framework.broadcastreciever.alarmReceiver;
import com.ralsania.glimmer.framework.broadcastreciever.screenReciever;
import com.ralsania.glimmer.framework.data.ThemeInfo;
import com.ralsania.glimmer.framework.data.time.AlarmComparator;
import com.ralsania.glimmer.framework.data.time.AlarmSetting;
import com.ralsania.glimmer.framework.device.BrightnessManager;
import com.ralsania.glimmer.framework.device.SoundManager;
import com.ralsania.glimmer.framework.listeners.RefreshListener;
import com.ralsania.glimmer.framework.listeners.StartStopListener;
import com.ralsania.glimmer.framework.listeners.VisibilityListener;
import com.ralsania.glimmer.framework.services.alarmService;
import com.ralsania.glimmer.framework.services.mainStorageService;
import com.ralsania.glimmer.framework.tools.CrashReporter;
import com.ralsania.glimmer.framework.tools.FormatUtils;
import com.ralsania.glimmer.glimmerWidget;
import com.ralsania.glimmer.glimmerWidgetSleep;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

/**
 * Singleton model and controller of the app: settings (mirrored in PreferenceManager), the alarm
 * list and its scheduling through alarmService, night mode, the alarm screen, fonts, music choice,
 * billing and the small UI helpers shared by the screens.
 * init(Context) must run first (applicationClass); getInstance() is null until then.
 */
public class GlimmerManager {

    // ---------------------------------------------------------------------------------------------
    // static

    public static String appName = "Glimmer";
    public static String version = "1.0";
    public static boolean debugEnabled = false;

    /**
     * The one instance, assigned by init after its constructor returns; all callers reach it
     * through getInstance.
     */
    private static GlimmerManager instance;
    private static String tag = "GlimmerManager";

    // ---------------------------------------------------------------------------------------------
    // preference keys owned by this class (the settings screens write the others)

    private static final String PREF_ALARMS = "alarmList";
    private static final String PREF_MUSIC_BEFORE = "mp3ToPlayBefore";
    private static final String PREF_MUSIC_AFTER = "mp3ToPlayAfter";
    /**
     * Key of the reason code that setNextAlarm writes and getWakeUpReason reads when the scheduled
     * wake-up fires.
     */
    private static final String PREF_REASON = "wakeUpReason";
    private static final String PREF_PENDING = "pending_";   // + kind: event time of the scheduled wake-up
    private static final String PREF_FIRED = "fired_";       // + kind: event time already handled
    private static final String PREF_PENDING_ALARM_INDEX = "pending_alarmIndex"; // the alarm of the scheduled ring
    /**
     * Ring time, at minute precision, moved by postponeAlarmForBattery; setNextAlarm gives only
     * that ring a one-minute lead instead of the soft wake-up duration.
     */
    private static final String PREF_BATTERY_POSTPONED = "batteryPostponedAlarmTime";
    /**
     * Key of the night-mode flag; keeping it in preferences lets isNightModeOn give the same
     * answer after a restart.
     */
    private static final String PREF_SLEEP_MODE = "sleepmode";
    /**
     * Values saved by enableNightMode and put back by disableNightMode; -100, or -1 for the
     * auto-brightness and sync flags, marks that nothing is saved.
     */
    private static final String PREF_SAVED_RINGER = "nightSavedRingerVolume";
    private static final String PREF_SAVED_NOTIFICATION = "nightSavedNotificationVolume";
    private static final String PREF_SAVED_BRIGHTNESS = "nightSavedBrightness";
    private static final String PREF_SAVED_AUTO_BRIGHTNESS = "nightSavedAutoBrightness";
    private static final String PREF_SAVED_SYNC = "nightSavedMasterSync";
    private static final String PREF_RATE_SHOWN = "ratePromptShown";
    private static final String PREF_TRANSLATION_SHOWN = "translationPromptShown";

    /**
     * Suffixes of the pending_ and fired_ keys, one for each kind of event a wake-up can carry.
     */
    private static final String KIND_ALARM = "alarm";
    private static final String KIND_NOTIFY = "notify";
    private static final String KIND_SLEEP = "sleep";
    private static final String KIND_WAKE = "wake";

    /** Separator of the stored alarm list; labels are kept free of it when saved. */
    private static final String ALARM_SEPARATOR = "\n";
    /**
     * Default night-mode sleep and wake times, in the same comma-separated string form that
     * AlarmSetting parses from a stored alarm line.
     */
    private static final String DEFAULT_SLEEP_TIME = "22,0,true,true,true,true,true,true,true,true";
    private static final String DEFAULT_WAKE_UP_TIME = "7,0,true,true,true,true,true,true,true,true";
    /**
     * Prefix joined to a theme's activity name for Class.forName in themeActivityClass, so theme
     * names must be simple class names in this package.
     */
    private static final String THEME_PACKAGE = "com.ralsania.glimmer.display.activity.";
    private static final String DEFAULT_THEME = "alarmNatureActivity";
    private static final String SUPPORT_MAIL = "support@mail.example";

    /**
     * Minutes per sleep cycle in getNightDuration; 5 cycles and 20 minutes to fall asleep give 5 *
     * 90 + 20 = 470 minutes.
     */
    private static final int SLEEP_CYCLE_MINUTES = 90;
    private static final int LOW_BATTERY_PERCENT = 10;   // same limit as AlarmActivity's quick mode
    private static final int NOTIFICATION_STATUS = 1;
    private static final int NOTIFICATION_SLEEP = 2;
    private static final String CHANNEL_STATUS = "glimmer_status";
    private static final String CHANNEL_SLEEP = "glimmer_sleep";
    /**
     * Request code handed to the billing purchase flow.
     */
    private static final int REQUEST_PURCHASE = 10001;
    /**
     * Milliseconds per minute; all scheduling here counts in whole minutes of this size.
     */
    private static final long MINUTE = 60000L;

    /** Billing products; index = the purchase option of the payment screens (0..6 tips, 7 offer, 8 full price). */
    private static final String[] SKUS = {
            "glimmer_coffee", "glimmer_pie", "glimmer_gas", "glimmer_salad", "glimmer_beer",
            "glimmer_cinema", "glimmer_restaurant", "glimmer_premium_offer", "glimmer_premium"};

    // ---------------------------------------------------------------------------------------------
    // state

    public Context context;
    /**
     * Set when mainStorageService binds, and back to null when the service is lost.
     */
    public mainStorageService storageService;
    public AlarmActivity clockActivity;
    public BillingManager billingManager;

    /**
     * Positions in this list are what selectedAlarmIndex, nextAlarmIndex and the stored pending
     * alarm index refer to, so reordering it changes which alarm they name.
     */
    public ArrayList<AlarmSetting> alarms = new ArrayList<>();
    /**
     * Set true by every saveAlarms.
     */
    public boolean alarmsChanged = false;
    public AlarmSetting currentAlarm;
    /**
     * The alarm chosen for editing; -1 when there is none.
     */
    public int selectedAlarmIndex = -1;
    /** The alarm that the alarm screen rang for (type 2); -1 for the clock and the demo. */
    public int nextAlarmIndex = -1;
    /**
     * Next-alarm texts filled by refreshNextAlarmInfo; all stay empty when no enabled alarm has a
     * ring time, which also hides the status notification.
     */
    public String nextAlarmTimeText = "";
    public String nextAlarmPeriod = "";
    public String nextAlarmDay = "";
    public String nextAlarmMessage = "";
    public String alertSleepTime = "";
    /**
     * Hour/minute separator that loadTimeFormat takes from the device's time pattern.
     */
    public String timeSeparator = ":";
    /** True when the device is not set to 24-hour time, i.e. "show am/pm". */
    public boolean use12HourFormat = false;

    /**
     * Mode of the next alarm screen: 1 night clock, 2 real alarm, 3 demo, as set by openClock,
     * setAlarmType and launchAlarm.
     */
    public int clockAlarmType = 1;
    /**
     * Reset to 0 each time launchAlarm or openClock starts a screen.
     */
    public int actionAfterAlarm = 0;

    // alarm settings
    public int softWakeUpDuration;
    public int maxBrightness;
    public boolean useBulbs;
    public int bulbFullLightAfterAlarm;
    public boolean playBeforeAlarm;
    public boolean playAfterAlarm;
    public String mp3ToPlayBefore;
    public String mp3ToPlayAfter;
    public int mp3ToPlayBeforeVolume;
    public int mp3ToPlayAfterVolume;
    public boolean forceLandscapeWhenWakeUp;
    public boolean deactivateFlash;
    public boolean deactivateScreenFlash;
    public boolean hideNotification;

    // night mode settings
    public boolean makePhoneSleep;
    public boolean makePhoneWakeUp;
    public boolean makePhoneWakeUpOnAlarm;
    public boolean makePhoneNotify;
    public boolean silentWhenSleep;
    public boolean lowBrightnessWhenSleep;
    public boolean shutDownInternetSyncWhenSleep;
    /**
     * Night-mode times in AlarmSetting's string form; setNextAlarm builds an AlarmSetting from
     * each to find its next occurrence.
     */
    public String sleepTime;
    public String wakeUpTime;
    /**
     * Used by getNightDuration, which sets both the bedtime alert and alertSleepTime.
     */
    public int sleepCycles;
    public int fallAsleepDuration;

    /**
     * Percent and plug state from the last readBatteryState call; 100 and unplugged until the
     * first read.
     */
    public int batteryLevel = 100;
    public boolean devicePlugged = false;

    /**
     * Null until loadFonts runs; getFont loads them on demand.
     */
    public Typeface regularFont;
    public Typeface italicFont;
    public Typeface thinFont;
    public Typeface lightFont;
    public Typeface boldFont;
    public Typeface digitalFont;

    /**
     * Loaded from the isPaidApplication preference and set true by setPaidByPurchase; while true
     * there is no sale and no purchase flow.
     */
    public boolean isPaid = false;
    public String serverUrl = "";
    /**
     * Filled by initCustomerId from the MAC address or ANDROID_ID; empty when neither is
     * available.
     */
    public String customerId = "";
    /** Holds the crash-report text between CrashReporter and sendErrorReportActivity. */
    public String errorReport = "";
    public String shopLinkHome;
    public String shopLinkBulb;
    public String bulbVideoLink;
    public Drawable darkBitmap;
    public Drawable lightBitmap;

    /**
     * Filled by buildThemes in a fixed order; launchAlarm takes a position in this list.
     */
    public final ArrayList<ThemeInfo> alarmThemes = new ArrayList<>();

    // private
    private int musicSlot = 1;
    /**
     * Created on the first turnOnScreen and reused afterwards; it is not reference counted, so one
     * release ends any number of acquires.
     */
    private PowerManager.WakeLock wakeLock;
    private screenReciever screenReceiver;
    /**
     * True from a screen-off until the unlock that follows it; onScreenUnlocked only notifies
     * while this is set.
     */
    private boolean screenWentOff = false;
    private boolean screenOn = true;
    private final ArrayList<VisibilityListener> visibilityListeners = new ArrayList<>();
    private final ArrayList<RefreshListener> refreshListeners = new ArrayList<>();
    private StartStopListener servicesListener;
    /**
     * Handler on the looper of the latest bindServices caller; startStorage posts its work here.
     */
    private Handler servicesHandler;
    /**
     * True while a bind of mainStorageService is requested or held, so repeated bindServices calls
     * don't bind twice.
     */
    private boolean storageBinding = false;
    /**
     * Set once alarmService hands back its binder; while it is null, schedules wait in
     * pendingTriggerAt.
     */
    private alarmService alarmScheduler;
    /**
     * True from a successful bindService call until the service is lost or returns an unusable
     * binder.
     */
    private boolean alarmBinding = false;
    /** Wall-clock time to hand to alarmService once bound; 0 = cancel, -1 = nothing waiting. */
    private long pendingTriggerAt = -1;
    /**
     * The alarm ring time read by the latest getWakeUpReason, or 0 when that wake-up had no alarm;
     * canWePlayAlarm and postponeAlarmForBattery use it.
     */
    private long lastReadAlarmEvent = 0;
    /**
     * The fired alarm time as it was before getWakeUpReason replaced it, so
     * postponeAlarmForBattery can put it back.
     */
    private long previousFiredAlarm = 0;
    /**
     * The last rate or translation dialog; promptShowing checks it so only one of those prompts is
     * on screen at a time.
     */
    private AlertDialog promptDialog;

    /**
     * The single listener given to the storage service; it forwards each refresh to every
     * registered listener. Iterating a copy lets a listener add or remove itself during onRefresh
     * without a ConcurrentModificationException.
     */
    private final RefreshListener storageRefresh = new RefreshListener() {
        @Override
        public void onRefresh() {
            ArrayList<RefreshListener> copy = new ArrayList<>(refreshListeners);
            for (RefreshListener listener : copy) {
                listener.onRefresh();
            }
        }
    };

    /**
     * On connect, the waiting pendingTriggerAt is applied through the service; a binder of another
     * type makes the code set the AlarmManager alarm itself.
     */
    private final ServiceConnection alarmConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof alarmService.AlarmBinder) {
                alarmScheduler = ((alarmService.AlarmBinder) binder).getService();
                LogManager.getInstance().logEntry(tag, "alarm service bound");
                applyPendingSchedule();
            } else {
                LogManager.getInstance().logEntry(tag, "alarm service gave no binder, scheduling directly");
                alarmBinding = false;
                applyPendingScheduleDirectly();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogManager.getInstance().logEntry(tag, "alarm service lost");
            alarmScheduler = null;
            alarmBinding = false;
        }
    };

    /**
     * On connect, startStorage initialises the service. A binder of another type, or a lost
     * service, is reported as unbound to the listener given to bindServices.
     */
    private final ServiceConnection storageConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (!(binder instanceof mainStorageService.StorageBinder)) {
                LogManager.getInstance().logEntry(tag, "storage service gave no binder");
                storageBinding = false;
                notifyServicesUnbound();
                return;
            }
            storageService = ((mainStorageService.StorageBinder) binder).getService();
            LogManager.getInstance().logEntry(tag, "storage service bound");
            startStorage();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogManager.getInstance().logEntry(tag, "storage service lost");
            storageService = null;
            storageBinding = false;
            notifyServicesUnbound();
        }
    };

    // ---------------------------------------------------------------------------------------------
    // creation

    private GlimmerManager(Context appContext) {
        // Order matters: serverUrl and themes come first, then the settings, then the alarms.
        // loadTimeFormat skips its refresh here because instance is not yet assigned, which is why
        // init calls refreshNextAlarmInfo itself.
        context = appContext;
        serverUrl = context.getString(R.string.server_url);
        buildThemes();
        loadSettings();
        loadAlarms();
        loadTimeFormat();
        initCustomerId();
    }

    /**
     * Builds the one instance with the application context, after the log and preference
     * singletons it depends on, then the bulb and page managers and the crash handler. Later calls
     * do nothing.
     */
    public static synchronized void init(Context appCtx) {
        // Synchronized and checked first, so concurrent or repeated calls build only one instance
        // and keep the settings loaded the first time.
        if (instance != null) {
            return;
        }
        // The application context lives as long as the process, so the static singleton never
        // holds on to an activity that was passed in.
        Context ctx = appCtx.getApplicationContext() != null ? appCtx.getApplicationContext() : appCtx;
        // The log and preference singletons must exist before the constructor, which reads
        // preferences and writes log entries.
        LogManager.getOrCreate(ctx);
        PreferenceManager.getInstance(ctx);
        instance = new GlimmerManager(ctx);
        BulbManager.getInstance(ctx);
        PageManager.getInstance();
        CrashReporter.getInstance();
        // Fonts and the next-alarm texts need the finished instance, so they are set up after the
        // assignment.
        instance.loadFonts();
        instance.refreshNextAlarmInfo();
        LogManager.getInstance().logEntry(tag, "init done, " + instance.alarms.size() + " alarms");
    }

    /**
     * Null until init has run.
     */
    public static GlimmerManager getInstance() {
        return instance;
    }

    private void buildThemes() {
        // The first theme's activity name equals DEFAULT_THEME, and themeActivityClass falls back
        // to that theme's class.
        alarmThemes.add(new ThemeInfo("alarmNatureActivity", "Nature", R.drawable.theme_preview_nature,
                0xFF2B6A8F, R.drawable.theme_nature_gradient, true));
        alarmThemes.add(new ThemeInfo("alarmClassicActivity", "Classic", R.drawable.theme_preview_classic,
                0xFF33363B, R.drawable.theme_classic_gradient, true));
        alarmThemes.add(new ThemeInfo("alarmForestActivity", "Forest", R.drawable.theme_preview_forest,
                0xFF2F5D3A, R.drawable.theme_forest_gradient, false));
        alarmThemes.add(new ThemeInfo("alarmGlimmerActivity", "Glimmer", R.drawable.theme_preview_glimmer,
                0xFF5A3D7A, R.drawable.theme_glimmer_gradient, false));
        alarmThemes.add(new ThemeInfo("alarmMechanicalActivity", "Mechanical", R.drawable.theme_preview_mechanical,
                0xFF6E5A48, R.drawable.theme_mechanical_gradient, false));
        alarmThemes.add(new ThemeInfo("alarmMountainActivity", "Mountain", R.drawable.theme_preview_mountain,
                0xFFB0622E, R.drawable.theme_mountain_gradient, false));
    }

    /** Every field a settings screen writes, read back under the key that screen uses. */
    private void loadSettings() {
        // Each field takes the default shown here when its key is unset.
        PreferenceManager prefs = PreferenceManager.getInstance();
        softWakeUpDuration = prefs.getInt("softWakeUpDuration", 30);
        maxBrightness = prefs.getInt("maxBrightness", 100);
        useBulbs = prefs.getBoolean("useBulbs", true);
        bulbFullLightAfterAlarm = prefs.getInt("bulbFullLightAfterAlarm", 0);
        playBeforeAlarm = prefs.getBoolean("playBeforeAlarm", true);
        playAfterAlarm = prefs.getBoolean("playAfterAlarm", true);
        mp3ToPlayBeforeVolume = prefs.getInt("mp3ToPlayBeforeVolume", 50);
        mp3ToPlayAfterVolume = prefs.getInt("mp3ToPlayAfterVolume", 50);
        // "Default sound:" has no source part, so AlarmActivity plays its default asset.
        String defaultMusic = context.getString(R.string.default_sound) + ":";
        // Both sound slots hold "title:path" values, in the form setMusic writes.
        mp3ToPlayBefore = prefs.getString(PREF_MUSIC_BEFORE, defaultMusic);
        mp3ToPlayAfter = prefs.getString(PREF_MUSIC_AFTER, defaultMusic);
        forceLandscapeWhenWakeUp = prefs.getBoolean("forceLandscapeOrientationWhenSoftWakeUp", false);
        // The camera flash needs the CAMERA permission, asked when the user turns it on.
        deactivateFlash = prefs.getBoolean("deactivateFlash", true);
        deactivateScreenFlash = prefs.getBoolean("deactivateScreenFlash", false);
        hideNotification = prefs.getBoolean("hideNotification", false);

        makePhoneSleep = prefs.getBoolean("makePhoneSleep", false);
        makePhoneWakeUp = prefs.getBoolean("makePhoneWakeUp", false);
        makePhoneWakeUpOnAlarm = prefs.getBoolean("makePhoneWakeUpOnAlarm", false);
        makePhoneNotify = prefs.getBoolean("makePhoneNotify", false);
        silentWhenSleep = prefs.getBoolean("silentWhenSleep", true);
        lowBrightnessWhenSleep = prefs.getBoolean("lowBrigtnessWhenSleep", true);
        shutDownInternetSyncWhenSleep = prefs.getBoolean("shutDownInternetSyncWhenSleep", true);
        sleepTime = prefs.getString("timeToSleep", DEFAULT_SLEEP_TIME);
        wakeUpTime = prefs.getString("timeToWakeUp", DEFAULT_WAKE_UP_TIME);
        sleepCycles = prefs.getInt("nbrSleepCycles", 5);
        fallAsleepDuration = prefs.getInt("durationFallAsleep", 20);

        // Written only by unlockActivity (server answered "ok") and by a purchase the billing
        // object reports as done (setPaidByPurchase).
        isPaid = prefs.getBoolean("isPaidApplication", false);

        // Shop and video links use the stored value when there is one, else the built-in string
        // resource.
        shopLinkHome = prefs.getString("shop_link_home", context.getString(R.string.gm_shop_link_home));
        shopLinkBulb = prefs.getString("shop_link_bulb", context.getString(R.string.gm_shop_link_bulb));
        bulbVideoLink = prefs.getString("bulb_video_link", context.getString(R.string.gm_bulb_video_link));
    }

    // ---------------------------------------------------------------------------------------------
    // fonts and time format

    /** Loads the six typefaces from assets/fonts once; a missing file falls back to the system font. */
    public void loadFonts() {
        // Each typeface is loaded only while still null, so getFont can call this on every lookup
        // at no cost after the first.
        if (regularFont == null) regularFont = loadFont("fonts/Regular.ttf", Typeface.NORMAL);
        if (italicFont == null) italicFont = loadFont("fonts/Italic.ttf", Typeface.ITALIC);
        if (thinFont == null) thinFont = loadFont("fonts/Thin.ttf", Typeface.NORMAL);
        if (lightFont == null) lightFont = loadFont("fonts/Light.ttf", Typeface.NORMAL);
        if (boldFont == null) boldFont = loadFont("fonts/Bold.ttf", Typeface.BOLD);
        if (digitalFont == null) digitalFont = loadFont("fonts/Digital.ttf", Typeface.NORMAL);
    }

    private Typeface loadFont(String path, int fallbackStyle) {
        try {
            // Typeface.createFromAsset throws a RuntimeException when the asset can't be read; the
            // catch below handles it.
            return Typeface.createFromAsset(context.getAssets(), path);
        } catch (RuntimeException e) {
            LogManager.getInstance().logEntry(tag, "font not found " + path);
            return Typeface.defaultFromStyle(fallbackStyle);
        }
    }

    /** Font by the name a layout gives (regular, italic, thin, light, bold, digital); else regular. */
    public Typeface getFont(String fontName) {
        loadFonts();
        if (fontName == null) {
            return regularFont;
        }
        // Matching ignores case and surrounding spaces, so " Bold" gives boldFont; unknown names
        // give regularFont.
        String name = fontName.trim().toLowerCase(Locale.US);
        if (name.equals("italic")) return italicFont;
        if (name.equals("thin")) return thinFont;
        if (name.equals("light")) return lightFont;
        if (name.equals("bold")) return boldFont;
        if (name.equals("digital")) return digitalFont;
        return regularFont;
    }

    /** Follows the device's 12/24-hour setting and its hour/minute separator, then redoes the texts. */
    public void loadTimeFormat() {
        // The 12-hour display is the inverse of the device's 24-hour setting.
        use12HourFormat = !DateFormat.is24HourFormat(context);
        timeSeparator = ":";
        try {
            java.text.DateFormat format = DateFormat.getTimeFormat(context);
            if (format instanceof SimpleDateFormat) {
                String pattern = ((SimpleDateFormat) format).toPattern();
                // The separator is whatever lies between the last hour letter and the first 'm',
                // with quotes removed and spaces trimmed. For "HH.mm" the last hour letter is at
                // index 1 and 'm' at 3, giving "."; when nothing lies between them, or either
                // letter is missing, ':' stays.
                int hourEnd = Math.max(Math.max(pattern.lastIndexOf('H'), pattern.lastIndexOf('h')),
                        Math.max(pattern.lastIndexOf('k'), pattern.lastIndexOf('K')));
                int minuteStart = pattern.indexOf('m');
                if (hourEnd >= 0 && minuteStart > hourEnd + 1) {
                    String separator = pattern.substring(hourEnd + 1, minuteStart).replace("'", "").trim();
                    if (separator.length() > 0) {
                        timeSeparator = separator;
                    }
                }
            }
        } catch (RuntimeException e) {
            LogManager.getInstance().logEntry(tag, "time pattern unreadable, keep ':'");
        }
        // During construction instance is still null, so the texts are only redone for the live
        // singleton.
        if (instance == this) {
            refreshNextAlarmInfo();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // alarms

    private void loadAlarms() {
        // The list is rebuilt from preferences by splitting on ALARM_SEPARATOR; empty and blank
        // lines are skipped.
        alarms.clear();
        String stored = PreferenceManager.getInstance().getString(PREF_ALARMS, "");
        if (stored.length() == 0) {
            return;
        }
        String[] lines = stored.split(ALARM_SEPARATOR);
        for (String line : lines) {
            if (line.trim().length() == 0) {
                continue;
            }
            AlarmSetting alarm = new AlarmSetting(line);
            // A string AlarmSetting cannot parse leaves label null.
            if (alarm.label != null) {
                alarms.add(alarm);
            } else {
                LogManager.getInstance().logEntry(tag, "dropped unreadable alarm " + line);
            }
        }
    }

    /** The alarm at index, or null when the index is outside the list (e.g. -1 for a new alarm). */
    public AlarmSetting getAlarm(int index) {
        if (index < 0 || index >= alarms.size()) {
            return null;
        }
        return alarms.get(index);
    }

    public void addAlarm(AlarmSetting alarm) {
        if (alarm == null) return;
        alarms.add(alarm);
        LogManager.getInstance().logEntry(tag, "add alarm " + alarm);
        saveAlarms();
    }

    public void updateAlarm(AlarmSetting alarm, int index) {
        if (alarm == null) return;
        // An index outside the list adds the alarm at the end instead of replacing one.
        if (index < 0 || index >= alarms.size()) {
            addAlarm(alarm);
            return;
        }
        alarms.set(index, alarm);
        LogManager.getInstance().logEntry(tag, "update alarm " + index + " " + alarm);
        saveAlarms();
    }

    public void deleteAlarm(int index) {
        // Alarms after the deleted one move down one index; saveAlarms then reschedules, which
        // rewrites the stored pending alarm index.
        if (index < 0 || index >= alarms.size()) {
            return;
        }
        LogManager.getInstance().logEntry(tag, "delete alarm " + index);
        alarms.remove(index);
        saveAlarms();
    }

    /** Stores the list in AlarmSetting's string form, one alarm a line, then reschedules. */
    public void saveAlarms() {
        StringBuilder stored = new StringBuilder();
        for (AlarmSetting alarm : alarms) {
            // Newlines and carriage returns would split the alarm across lines, and commas would
            // mix with the comma-separated fields, so all three become spaces. This changes the
            // label of the alarm object itself, not only the stored text.
            if (alarm.label != null) {
                alarm.label = alarm.label.replace('\n', ' ').replace('\r', ' ').replace(',', ' ');
            }
            if (stored.length() > 0) {
                stored.append(ALARM_SEPARATOR);
            }
            stored.append(alarm.toString());
        }
        // An empty list stores "", which loadAlarms reads back as no alarms.
        PreferenceManager.getInstance().putString(PREF_ALARMS, stored.toString());
        alarmsChanged = true;
        // Every change ends in a reschedule, so the next wake-up, the texts, the widgets and the
        // notification all follow the new list.
        setNextAlarm();
    }

    /** The enabled alarms, timed from `minutes` minutes from now, soonest first. */
    public ArrayList<AlarmSetting> getAlarmsFrom(int minutes) {
        // The result holds the same AlarmSetting objects as alarms, not copies; the value
        // getTimeToNow returns is not used here.
        ArrayList<AlarmSetting> result = new ArrayList<>();
        for (AlarmSetting alarm : alarms) {
            if (alarm.enabled) {
                alarm.getTimeToNow(minutes);
                result.add(alarm);
            }
        }
        Collections.sort(result, new AlarmComparator());
        return result;
    }

    private static long floorToMinute(long millis) {
        // Drops seconds and milliseconds: 125000 ms becomes 120000 ms.
        return millis - (millis % MINUTE);
    }

    /**
     * Wall-clock time (minute precision) of the next occurrence of `setting` after `handledUntil`
     * (an event time already dealt with) and not before the current minute; -1 if it never rings.
     */
    private long nextOccurrence(AlarmSetting setting, long floorNow, long handledUntil) {
        int skip = 0;
        // An event at or after the current minute counts as handled, so the search starts one
        // minute past it. Example: now 06:58 and handled 07:00 give skip = 2 + 1 = 3, so the
        // search starts at 07:01 and a daily 07:00 alarm gives the next day's 07:00. A handled
        // time before now leaves skip at 0.
        if (handledUntil > 0 && handledUntil >= floorNow) {
            skip = (int) ((handledUntil - floorNow) / MINUTE) + 1;
        }
        int minutes = setting.getTimeToNow(skip);
        if (minutes == AlarmSetting.unsetTime) {
            return -1;
        }
        // getTimeToNow counts from the skipped minute, so both parts are added back onto floorNow.
        return floorNow + (long) (skip + minutes) * MINUTE;
    }

    private long getFired(String kind) {
        // 0 when nothing of that kind has fired, which nextOccurrence treats as nothing handled.
        return PreferenceManager.getInstance().getLong(PREF_FIRED + kind, 0);
    }

    /**
     * Picks the earliest wake-up among the enabled alarms (minus the soft wake-up), the night-mode
     * sleep and wake times and the bedtime alert, stores its reason, refreshes the next-alarm texts,
     * widgets and status notification, and schedules it through alarmService (or cancels).
     */
    public void setNextAlarm() {
        PreferenceManager prefs = PreferenceManager.getInstance();
        // now keeps its seconds for the soft-wake-up clamp; floorNow is the minute base for each
        // occurrence.
        long now = System.currentTimeMillis();
        long floorNow = floorToMinute(now);

        long alarmTrigger = -1, alarmEvent = 0;
        int alarmIndex = -1;
        long notifyTrigger = -1, notifyEvent = 0;
        long sleepTrigger = -1, wakeTrigger = -1;

        // One fired time serves every alarm, so all alarms ringing in the same minute count as
        // handled together.
        long firedAlarm = getFired(KIND_ALARM);
        long postponed = prefs.getLong(PREF_BATTERY_POSTPONED, 0);
        for (int i = 0; i < alarms.size(); i++) {
            AlarmSetting alarm = alarms.get(i);
            if (!alarm.enabled) continue;
            long ring = nextOccurrence(alarm, floorNow, firedAlarm);
            if (ring < 0) continue;
            // Only the ring moved by postponeAlarmForBattery starts one minute ahead. Example: a
            // 07:00 ring with a 30-minute soft wake-up triggers at 06:30, and if it is already
            // 06:45, the trigger is now.
            int lead = ring == postponed ? 1 : softWakeUpDuration;
            // Inside the soft wake-up window already: start at once.
            long trigger = Math.max(ring - lead * MINUTE, now);
            // Strict less-than keeps the lower index when two alarms trigger at the same time.
            if (alarmTrigger < 0 || trigger < alarmTrigger) {
                alarmTrigger = trigger;
                alarmEvent = ring;
                alarmIndex = i;
            }
        }

        if (makePhoneNotify) {
            long firedNotify = getFired(KIND_NOTIFY);
            // Bedtime is the ring time minus a full night: with 470 minutes, a 07:00 ring gives
            // 23:10 the evening before.
            long night = getNightDuration() * MINUTE;
            for (AlarmSetting alarm : alarms) {
                if (!alarm.enabled) continue;
                long ring = nextOccurrence(alarm, floorNow, firedNotify);
                if (ring < 0) continue;
                if (ring - night < now) {
                    // Bedtime for this ring is past: alert for the following one.
                    ring = nextOccurrence(alarm, floorNow, ring);
                    if (ring < 0 || ring - night < now) continue;
                }
                if (notifyTrigger < 0 || ring - night < notifyTrigger) {
                    notifyTrigger = ring - night;
                    notifyEvent = ring;
                }
            }
        }

        if (makePhoneSleep) {
            // Sleep and wake trigger at their own time, with no lead; nullToEmpty keeps a null
            // setting from reaching the parser.
            sleepTrigger = nextOccurrence(new AlarmSetting(FormatUtils.nullToEmpty(sleepTime)), floorNow, getFired(KIND_SLEEP));
        }
        if (makePhoneWakeUp) {
            wakeTrigger = nextOccurrence(new AlarmSetting(FormatUtils.nullToEmpty(wakeUpTime)), floorNow, getFired(KIND_WAKE));
        }

        long earliest = -1;
        // Negative values mean "not scheduled" and are skipped.
        for (long t : new long[]{alarmTrigger, notifyTrigger, sleepTrigger, wakeTrigger}) {
            if (t >= 0 && (earliest < 0 || t < earliest)) earliest = t;
        }

        // Everything due within the same minute goes into one wake-up.
        boolean withAlarm = alarmTrigger >= 0 && alarmTrigger - earliest < MINUTE;
        boolean withNotify = !withAlarm && notifyTrigger >= 0 && notifyTrigger - earliest < MINUTE;
        boolean withSleep = sleepTrigger >= 0 && sleepTrigger - earliest < MINUTE;
        boolean withWake = !withSleep && wakeTrigger >= 0 && wakeTrigger - earliest < MINUTE;

        int reason = 0;
        if (earliest >= 0) {
            // Units give the alarm part and tens the night-mode part: an alarm and a sleep time in
            // the same minute give 1 + 20 = 21, and a wake time alone gives 30.
            reason = (withAlarm ? 1 : withNotify ? 2 : 0) + (withSleep ? 20 : withWake ? 30 : 0);
        }
        prefs.putInt(PREF_REASON, reason);
        // 0 marks an event that is not part of this wake-up; for sleep and wake the trigger itself
        // is stored, since it is their event time.
        prefs.putLong(PREF_PENDING + KIND_ALARM, withAlarm ? alarmEvent : 0);
        prefs.putInt(PREF_PENDING_ALARM_INDEX, withAlarm ? alarmIndex : -1);
        prefs.putLong(PREF_PENDING + KIND_NOTIFY, withNotify ? notifyEvent : 0);
        prefs.putLong(PREF_PENDING + KIND_SLEEP, withSleep ? sleepTrigger : 0);
        prefs.putLong(PREF_PENDING + KIND_WAKE, withWake ? wakeTrigger : 0);

        // The texts are refreshed first because showNotification reads nextAlarmTimeText.
        refreshNextAlarmInfo();
        updateWidgets();
        showNotification();

        if (earliest < 0) {
            LogManager.getInstance().logEntry(tag, "setNextAlarm: nothing to schedule");
            // 0 tells scheduleTrigger to cancel any scheduled wake-up.
            scheduleTrigger(0);
        } else {
            LogManager.getInstance().logEntry(tag, "setNextAlarm: reason " + reason + " in "
                    + ((earliest - now) / 1000) + " s");
            scheduleTrigger(earliest);
        }
    }

    /** Next alarm texts, index and bedtime, from the ring times as seen now. */
    private void refreshNextAlarmInfo() {
        // Uses getTimeToNow(0) and ignores fired times, so it shows the soonest ring from now;
        // ties keep the lower index.
        long floorNow = floorToMinute(System.currentTimeMillis());
        int bestIndex = -1;
        int bestMinutes = AlarmSetting.unsetTime;
        for (int i = 0; i < alarms.size(); i++) {
            AlarmSetting alarm = alarms.get(i);
            if (!alarm.enabled) continue;
            int minutes = alarm.getTimeToNow(0);
            if (minutes != AlarmSetting.unsetTime && minutes < bestMinutes) {
                bestMinutes = minutes;
                bestIndex = i;
            }
        }
        if (bestIndex < 0) {
            nextAlarmTimeText = "";
            nextAlarmPeriod = "";
            nextAlarmDay = "";
            nextAlarmMessage = "";
            alertSleepTime = "";
            return;
        }
        Calendar ring = Calendar.getInstance();
        // The ring time is floorNow plus bestMinutes minutes; hour, minute and weekday are read
        // from it in the device's time zone.
        ring.setTimeInMillis(floorNow + bestMinutes * MINUTE);
        int hour = ring.get(Calendar.HOUR_OF_DAY);
        int minute = ring.get(Calendar.MINUTE);
        nextAlarmPeriod = FormatUtils.amPmSuffix(hour, use12HourFormat);
        nextAlarmTimeText = FormatUtils.formatHour(hour, use12HourFormat) + timeSeparator + FormatUtils.padTwoDigits(minute);
        nextAlarmDay = context.getString(dayName(ring.get(Calendar.DAY_OF_WEEK)));
        // The widget splits this at the index of "_day_" in the template: the day starts line 2.
        nextAlarmMessage = context.getString(R.string.next_alarm).replace("_day_",
                nextAlarmDay + " " + nextAlarmTimeText + nextAlarmPeriod);

        Calendar bedtime = Calendar.getInstance();
        bedtime.setTimeInMillis(ring.getTimeInMillis() - getNightDuration() * MINUTE);
        // Bedtime for that ring, by the same ring-minus-night rule as the bedtime alert.
        alertSleepTime = FormatUtils.formatTime(bedtime.get(Calendar.HOUR_OF_DAY),
                bedtime.get(Calendar.MINUTE), use12HourFormat);
    }

    private static int dayName(int calendarDay) {
        // Any index other than 1 to 6 names Sunday.
        switch (FormatUtils.weekdayToIndex(calendarDay)) {
            case 1: return R.string.monday;
            case 2: return R.string.tuesday;
            case 3: return R.string.wednesday;
            case 4: return R.string.thursday;
            case 5: return R.string.friday;
            case 6: return R.string.saturday;
            default: return R.string.sunday;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // scheduling through alarmService

    private void scheduleTrigger(long triggerAt) {
        // Only the latest request is kept. Calls made while a bind is in progress overwrite it,
        // and the connection applies whatever value is there when it arrives.
        pendingTriggerAt = triggerAt;
        if (alarmScheduler != null) {
            applyPendingSchedule();
            return;
        }
        if (!alarmBinding) {
            try {
                // Any RuntimeException from bindService, such as a SecurityException, counts as a
                // failed bind.
                alarmBinding = context.bindService(new Intent(context, alarmService.class),
                        alarmConnection, Context.BIND_AUTO_CREATE);
            } catch (RuntimeException e) {
                alarmBinding = false;
            }
            if (!alarmBinding) {
                LogManager.getInstance().logEntry(tag, "cannot bind alarm service, scheduling directly");
                // Without the service, the same alarm is set here through AlarmManager.
                applyPendingScheduleDirectly();
            }
        }
    }

    private int secondsUntil(long triggerAt) {
        long millis = triggerAt - System.currentTimeMillis();
        // Rounds up to whole seconds and never goes below 1: 1500 ms gives 2, and a time 5 s in
        // the past gives 1.
        return (int) Math.max(1, (millis + 999) / 1000);
    }

    private void applyPendingSchedule() {
        // -1 means nothing is waiting; after applying, the field goes back to -1 so a second
        // connect doesn't apply it again.
        if (pendingTriggerAt < 0 || alarmScheduler == null) return;
        if (pendingTriggerAt == 0) {
            alarmScheduler.cancelAlarm();
            // An older stored alarm is cancelled as well, as cancelStoredAlarm explains.
            cancelStoredAlarm();
        } else {
            alarmScheduler.scheduleAlarm(secondsUntil(pendingTriggerAt));
        }
        pendingTriggerAt = -1;
    }

    private Intent restartIntent() {
        // Built the same way each time, so getBroadcast with request code 0 finds the one
        // PendingIntent for it: setting an alarm replaces the earlier one, and cancelling finds
        // it.
        Intent intent = new Intent("com.ralsania.glimmer.RESTART");
        intent.setClass(context, alarmReceiver.class);
        return intent;
    }

    /** alarmService cancels only alarms it set itself since it started; this finds an older one. */
    private void cancelStoredAlarm() {
        // FLAG_NO_CREATE returns null when no such PendingIntent exists, and nothing is cancelled
        // then.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, restartIntent(), PendingIntent.FLAG_NO_CREATE);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (pending != null && manager != null) {
            manager.cancel(pending);
            pending.cancel();
        }
    }

    /** Same alarm as alarmService.scheduleAlarm, for when the service cannot be bound. */
    private void applyPendingScheduleDirectly() {
        if (pendingTriggerAt < 0) return;
        if (pendingTriggerAt == 0) {
            cancelStoredAlarm();
        } else {
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pending = PendingIntent.getBroadcast(context, 0, restartIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
            // Recomputed from secondsUntil, so the alarm is at least one second ahead and matches
            // what the service would be given.
            long at = System.currentTimeMillis() + secondsUntil(pendingTriggerAt) * 1000L;
            if (manager != null) {
                // setExactAndAllowWhileIdle (Android 6 and later) also fires in Doze. From Android
                // 4.4, set is inexact, hence setExact; before 4.4, set is exact.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    manager.setExact(AlarmManager.RTC_WAKEUP, at, pending);
                } else {
                    manager.set(AlarmManager.RTC_WAKEUP, at, pending);
                }
            }
        }
        pendingTriggerAt = -1;
    }

    // ---------------------------------------------------------------------------------------------
    // alarm ring

    /**
     * Reason of the wake-up that is firing (units 1 alarm / 2 bedtime alert, tens 2 sleep / 3
     * wake), kept in preferences since it was scheduled. Its events count as handled from now on.
     */
    public int getWakeUpReason() {
        PreferenceManager prefs = PreferenceManager.getInstance();
        // The reason stays stored, so a second call returns it again.
        int reason = prefs.getInt(PREF_REASON, 0);
        // Both values are read before the loop below overwrites the fired and pending alarm times.
        // Call this once per wake-up: afterwards the pending times are 0, and a later call leaves
        // lastReadAlarmEvent at 0.
        previousFiredAlarm = getFired(KIND_ALARM);
        lastReadAlarmEvent = prefs.getLong(PREF_PENDING + KIND_ALARM, 0);
        for (String kind : new String[]{KIND_ALARM, KIND_NOTIFY, KIND_SLEEP, KIND_WAKE}) {
            long event = prefs.getLong(PREF_PENDING + kind, 0);
            // Each kind that is part of this wake-up moves from pending to fired, which makes
            // setNextAlarm look past it.
            if (event > 0) {
                prefs.putLong(PREF_FIRED + kind, event);
                prefs.putLong(PREF_PENDING + kind, 0);
            }
        }
        LogManager.getInstance().logEntry(tag, "wake up reason " + reason);
        return reason;
    }

    /** Reads the sticky battery broadcast into batteryLevel (percent) and devicePlugged. */
    public void readBatteryState() {
        // With a null receiver, registerReceiver only returns the current sticky battery intent.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level >= 0 && scale > 0) {
            // Level 50 on scale 200 gives 25 %; missing extras leave the previous value.
            batteryLevel = level * 100 / scale;
        }
        devicePlugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    /**
     * False when the battery is too low (below 10 %, unplugged) for the long soft wake-up and the
     * ring is still more than two minutes away.
     */
    public boolean canWePlayAlarm() {
        readBatteryState();
        if (devicePlugged || batteryLevel >= LOW_BATTERY_PERCENT) {
            return true;
        }
        // Example: at 8 % and unplugged, a 07:00 ring checked at 06:30 gives false and checked at
        // 06:59 gives true; a wake-up without an alarm (0) always gives true.
        long ring = lastReadAlarmEvent;
        boolean imminent = ring <= 0 || ring - System.currentTimeMillis() <= 2 * MINUTE;
        LogManager.getInstance().logEntry(tag, "low battery " + batteryLevel + "%, ring imminent " + imminent);
        return imminent;
    }

    /** Moves the alarm that just fired to one minute before its ring time, to spare the battery. */
    public void postponeAlarmForBattery() {
        if (lastReadAlarmEvent <= 0) {
            LogManager.getInstance().logEntry(tag, "postponeAlarmForBattery: no alarm to postpone");
            return;
        }
        PreferenceManager prefs = PreferenceManager.getInstance();
        // Restoring the earlier fired time makes the same ring count as unhandled again, and
        // marking it postponed gives it a one-minute lead: a 07:00 ring is rescheduled for 06:59.
        prefs.putLong(PREF_FIRED + KIND_ALARM, previousFiredAlarm);
        prefs.putLong(PREF_BATTERY_POSTPONED, lastReadAlarmEvent);
        LogManager.getInstance().logEntry(tag, "alarm postponed for battery to its last minute");
        setNextAlarm();
    }

    private Class<?> themeActivityClass(String activityName) {
        try {
            // Unknown names, and classes that are not AlarmActivity subclasses, fall back to the
            // Nature theme.
            Class<?> cls = Class.forName(THEME_PACKAGE + activityName);
            if (AlarmActivity.class.isAssignableFrom(cls)) {
                return cls;
            }
        } catch (ClassNotFoundException e) {
            LogManager.getInstance().logEntry(tag, "unknown theme " + activityName);
        }
        return alarmNatureActivity.class;
    }

    private void startThemeActivity(String activityName) {
        Intent intent = new Intent(context, themeActivityClass(activityName));
        // context is the application context, which needs a new task to start an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private String chosenTheme() {
        // The theme the user chose under "alarmTheme", or DEFAULT_THEME when none is stored.
        return PreferenceManager.getInstance().getString("alarmTheme", DEFAULT_THEME);
    }

    /** Starts the chosen theme's alarm screen as `type` (2 = the real alarm). */
    public void setAlarmType(int type) {
        clockAlarmType = type;
        // This is the index stored by setNextAlarm; getWakeUpReason does not clear it, so it still
        // names the ringing alarm.
        nextAlarmIndex = type == 2 ? PreferenceManager.getInstance().getInt(PREF_PENDING_ALARM_INDEX, -1) : -1;
        if (type == 2) {
            // Only the real alarm wakes the screen.
            turnOnScreen();
        }
        LogManager.getInstance().logEntry(tag, "start alarm screen type " + type);
        startThemeActivity(chosenTheme());
    }

    /** Starts the theme at themeIndex as `type` (3 = demo of the whole sequence). */
    public void launchAlarm(int type, int themeIndex) {
        clockAlarmType = type;
        actionAfterAlarm = 0;
        nextAlarmIndex = -1;
        // An index outside alarmThemes uses the user's chosen theme instead.
        String name = themeIndex >= 0 && themeIndex < alarmThemes.size()
                ? alarmThemes.get(themeIndex).activityName : chosenTheme();
        startThemeActivity(name);
    }

    /** Opens the night clock (type 1) in the chosen theme. */
    public void openClock(int type) {
        clockAlarmType = type;
        actionAfterAlarm = 0;
        nextAlarmIndex = -1;
        startThemeActivity(chosenTheme());
    }

    public ThemeInfo findAlarmTheme(String activityName) {
        // Matches activityName exactly; null or unknown names give null.
        if (activityName == null) return null;
        for (ThemeInfo theme : alarmThemes) {
            if (activityName.equals(theme.activityName)) {
                return theme;
            }
        }
        return null;
    }

    /** Wakes the screen and keeps it on until releaseWakeLock (at most three hours). */
    @SuppressWarnings("deprecation")
    public void turnOnScreen() {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (power == null) return;
        if (wakeLock == null) {
            // SCREEN_BRIGHT with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired, and
            // ON_AFTER_RELEASE keeps it on a little after release.
            wakeLock = power.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "glimmer:alarm");
            wakeLock.setReferenceCounted(false);
        }
        // Acquires only when the lock is not already held, with a 180-minute timeout.
        if (!wakeLock.isHeld()) {
            wakeLock.acquire(3 * 60 * MINUTE);
            LogManager.getInstance().logEntry(tag, "wake lock acquired");
        }
    }

    public void releaseWakeLock() {
        // Releases only a held lock, so extra calls do nothing.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            LogManager.getInstance().logEntry(tag, "wake lock released");
        }
    }

    public void registerScreenReceiver() {
        // One receiver at a time; registering resets both screen flags to "on, not gone off".
        if (screenReceiver != null) return;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        screenReceiver = new screenReciever();
        screenWentOff = false;
        screenOn = true;
        context.registerReceiver(screenReceiver, filter);
    }

    public void unregisterScreenReceiver() {
        if (screenReceiver == null) return;
        try {
            context.unregisterReceiver(screenReceiver);
        } catch (IllegalArgumentException e) {
            LogManager.getInstance().logEntry(tag, "screen receiver was not registered");
        }
        // Cleared so that registerScreenReceiver can register again.
        screenReceiver = null;
    }

    /** The screen went off: the alarm screen is hidden. */
    public void onScreenOff() {
        screenWentOff = true;
        screenOn = false;
        // A copy is iterated so listeners may unregister during the callback.
        for (VisibilityListener listener : new ArrayList<>(visibilityListeners)) {
            listener.onHide();
        }
    }

    /** The screen is back, possibly still behind the lock screen; nothing is shown yet. */
    public void onScreenOn() {
        screenOn = true;
        LogManager.getInstance().logEntry(tag, "screen on, " + visibilityListeners.size() + " visibility listeners wait for unlock");
    }

    /**
     * The user unlocked the phone after the screen had gone off: the phone itself is shown, so the
     * listeners are told (the alarm screen closes).
     */
    public void onScreenUnlocked() {
        // Only the first unlock after a screen-off counts: off, on, then unlock calls onShow once.
        // An unlock with no earlier off, or with the screen still off, does nothing.
        if (!screenWentOff || !screenOn) {
            return;
        }
        screenWentOff = false;
        for (VisibilityListener listener : new ArrayList<>(visibilityListeners)) {
            listener.onShow();
        }
    }

    public void addVisibilityListener(VisibilityListener listener) {
        // Null and duplicate listeners are ignored, so each is notified once.
        if (listener != null && !visibilityListeners.contains(listener)) {
            visibilityListeners.add(listener);
        }
    }

    public void removeVisibilityListener(VisibilityListener listener) {
        visibilityListeners.remove(listener);
    }

    // ---------------------------------------------------------------------------------------------
    // night mode

    public boolean isNightModeOn() {
        return PreferenceManager.getInstance().getBoolean(PREF_SLEEP_MODE, false);
    }

    public void toggleNightMode() {
        // The stored preference flag decides which way the toggle goes.
        if (isNightModeOn()) {
            disableNightMode();
        } else {
            enableNightMode();
        }
    }

    /** Saves the current sound, brightness and sync state, applies the chosen night actions. */
    public void enableNightMode() {
        PreferenceManager prefs = PreferenceManager.getInstance();
        // When night mode is already on, nothing is saved again, so the saved values stay the
        // daytime ones and are not replaced by the lowered night values.
        if (!isNightModeOn()) {
            LogManager.getInstance().logEntry(tag, "night mode on");
            if (silentWhenSleep) {
                // If any call in this block throws SecurityException, the rest of the block is
                // skipped and the other night actions still run.
                try {
                    prefs.putInt(PREF_SAVED_RINGER, SoundManager.getInstance().getRingerVolume());
                    prefs.putInt(PREF_SAVED_NOTIFICATION, SoundManager.getInstance().getNotificationVolume());
                    SoundManager.getInstance().setRingerVolume(-1);
                    SoundManager.getInstance().setNotificationVolume(-1);
                } catch (SecurityException e) {
                    LogManager.getInstance().logEntry(tag, "no access to the ringer mode");
                }
            }
            if (lowBrightnessWhenSleep) {
                BrightnessManager brightness = BrightnessManager.getInstance();
                // The level and the auto mode (as 1/0) are saved before auto is turned off and the
                // brightness set to 0.
                prefs.putInt(PREF_SAVED_BRIGHTNESS, brightness.getGlobalBrightness());
                prefs.putInt(PREF_SAVED_AUTO_BRIGHTNESS, brightness.isAutoBrightness() ? 1 : 0);
                brightness.setGlobalAutoBrightness(false);
                brightness.setGlobalBrightness(0);
            }
            if (shutDownInternetSyncWhenSleep) {
                try {
                    // The current master-sync state is saved as 1/0 before sync is turned off.
                    prefs.putInt(PREF_SAVED_SYNC, ContentResolver.getMasterSyncAutomatically() ? 1 : 0);
                    ContentResolver.setMasterSyncAutomatically(false);
                } catch (SecurityException e) {
                    LogManager.getInstance().logEntry(tag, "no access to the sync setting");
                }
            }
            prefs.putBoolean(PREF_SLEEP_MODE, true);
        }
        // Widgets and the schedule are refreshed even when night mode was already on.
        updateWidgets();
        setNextAlarm();
    }

    /** Restores what enableNightMode changed. */
    public void disableNightMode() {
        PreferenceManager prefs = PreferenceManager.getInstance();
        if (isNightModeOn()) {
            LogManager.getInstance().logEntry(tag, "night mode off");
            // -100 means nothing was saved, and that volume is then left alone.
            int ringer = prefs.getInt(PREF_SAVED_RINGER, -100);
            int notification = prefs.getInt(PREF_SAVED_NOTIFICATION, -100);
            try {
                // Ringer last: its mode wins (a notification volume of 0 alone would leave vibrate).
                if (notification != -100) SoundManager.getInstance().setNotificationVolume(notification);
                if (ringer != -100) SoundManager.getInstance().setRingerVolume(ringer);
            } catch (SecurityException e) {
                LogManager.getInstance().logEntry(tag, "no access to the ringer mode");
            }
            // The sentinels are written back so a second restore changes nothing.
            prefs.putInt(PREF_SAVED_RINGER, -100);
            prefs.putInt(PREF_SAVED_NOTIFICATION, -100);

            int brightness = prefs.getInt(PREF_SAVED_BRIGHTNESS, -100);
            int auto = prefs.getInt(PREF_SAVED_AUTO_BRIGHTNESS, -1);
            // Negative saved values mean nothing was saved; the level is set before the auto mode.
            if (brightness >= 0) BrightnessManager.getInstance().setGlobalBrightness(brightness);
            if (auto >= 0) BrightnessManager.getInstance().setGlobalAutoBrightness(auto == 1);
            prefs.putInt(PREF_SAVED_BRIGHTNESS, -100);
            prefs.putInt(PREF_SAVED_AUTO_BRIGHTNESS, -1);

            int sync = prefs.getInt(PREF_SAVED_SYNC, -1);
            // Sync is restored only when a value was saved.
            if (sync >= 0) {
                try {
                    ContentResolver.setMasterSyncAutomatically(sync == 1);
                } catch (SecurityException e) {
                    LogManager.getInstance().logEntry(tag, "no access to the sync setting");
                }
            }
            prefs.putInt(PREF_SAVED_SYNC, -1);
            prefs.putBoolean(PREF_SLEEP_MODE, false);
        }
        updateWidgets();
        setNextAlarm();
    }

    /** From Android 6 on, changing the global brightness needs the user's write-settings grant. */
    public boolean needsWriteSettings() {
        // canWrite reports this app's WRITE_SETTINGS grant, which BrightnessManager's global
        // changes need.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context);
    }

    /** From Android 6 on, silencing the ringer needs do-not-disturb access. */
    public boolean needsNotificationPolicy() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing NotificationManager counts as not granted.
        return manager == null || !manager.isNotificationPolicyAccessGranted();
    }

    /** Minutes of a full night: the sleep cycles plus the time to fall asleep. */
    public int getNightDuration() {
        // Example: 5 cycles and 20 minutes give 470 minutes, that is 7 h 50 min.
        return sleepCycles * SLEEP_CYCLE_MINUTES + fallAsleepDuration;
    }

    private void updateWidgets() {
        // Pushes the current texts and night-mode state to every placed widget of both widget
        // classes.
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) return;
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, glimmerWidget.class));
        if (ids != null) {
            for (int id : ids) glimmerWidget.updateWidget(context, manager, id);
        }
        ids = manager.getAppWidgetIds(new ComponentName(context, glimmerWidgetSleep.class));
        if (ids != null) {
            for (int id : ids) glimmerWidgetSleep.updateSleepWidget(context, manager, id);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // notifications

    private NotificationManager notificationManager(String channel, int nameRes, int importance) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from Android 8; creating one with an existing id does not add a second,
        // so this can run before each notification.
        if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(channel, context.getString(nameRes), importance));
        }
        return manager;
    }

    private PendingIntent openAppIntent() {
        Intent intent = new Intent(context, glimmerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists from Android 6, and Android 12 and later require a mutability flag
        // on every PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(context, 0, intent, flags);
    }

    /** Bedtime alert: time to go to bed to get the chosen sleep cycles before the next alarm. */
    public void showSleepNotification() {
        NotificationManager manager = notificationManager(CHANNEL_SLEEP, R.string.notification_sleep_title,
                NotificationManager.IMPORTANCE_DEFAULT);
        if (manager == null) return;
        // The same figures as the Night tab: the whole night, falling asleep included.
        int sleepMinutes = getNightDuration();
        String details = context.getString(R.string.notify_sleep_notif)
                .replace("_nbr_", "" + sleepCycles)
                .replace("_hour_", FormatUtils.padTwoDigits(sleepMinutes / 60))
                .replace("_min_", FormatUtils.padTwoDigits(sleepMinutes % 60));
        String text = context.getString(R.string.notification_sleep_text);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_SLEEP)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.notification_sleep_title))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text + "\n" + details))
                .setContentIntent(openAppIntent())
                .setAutoCancel(true);
        // The fixed id replaces an earlier bedtime alert, and auto-cancel removes it when tapped.
        manager.notify(NOTIFICATION_SLEEP, builder.build());
        LogManager.getInstance().logEntry(tag, "sleep notification shown");
    }

    /** Ongoing status notification with the next alarm; none when hidden or no alarm is set. */
    public void showNotification() {
        // Empty texts mean no enabled alarm has a ring time.
        if (hideNotification || nextAlarmTimeText.length() == 0) {
            cancelNotification();
            return;
        }
        NotificationManager manager = notificationManager(CHANNEL_STATUS, R.string.notification_channel,
                NotificationManager.IMPORTANCE_LOW);
        if (manager == null) return;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_STATUS)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.notification_alarm_title))
                .setContentText(nextAlarmDay + " " + nextAlarmTimeText + nextAlarmPeriod)
                .setContentIntent(openAppIntent())
                .setOngoing(true);
        // Ongoing and with a fixed id, so each call replaces the single status notification.
        manager.notify(NOTIFICATION_STATUS, builder.build());
    }

    public void cancelNotification() {
        // Cancels only the status notification; a bedtime alert stays.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(NOTIFICATION_STATUS);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // music

    /** Remembers the slot (1 pre-alarm sound, 2 alarm sound) and opens the chooser. */
    public void pickMusic(int slot) {
        musicSlot = slot;
        // NEW_TASK is needed because the chooser starts from the application context.
        Intent intent = new Intent(context, musicChooserActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public int getMusicLabel() {
        return musicSlot == 1 ? R.string.pre_alarm_music : R.string.alarm_music;
    }

    /**
     * Stores "title:path" for the slot chosen by pickMusic; path may hold several ':'-joined files.
     * Without a title (nothing was chosen) the slot keeps its sound.
     */
    public void setMusic(String title, String path) {
        if (title == null) return;
        // ':' separates the title from the path, so colons in the title become spaces: title "A:B"
        // with path "/x.mp3" stores "A B:/x.mp3", and a null path stores "A B:".
        String value = title.replace(":", " ") + ":" + FormatUtils.nullToEmpty(path);
        if (musicSlot == 1) {
            mp3ToPlayBefore = value;
            PreferenceManager.getInstance().putString(PREF_MUSIC_BEFORE, value);
        } else {
            mp3ToPlayAfter = value;
            PreferenceManager.getInstance().putString(PREF_MUSIC_AFTER, value);
        }
    }

    /**
     * Binds mainStorageService; once bound it is initialised on the caller's looper thread and
     * listener.onServicesBound() follows (onServicesUnbound() if the service is lost).
     */
    public void bindServices(StartStopListener listener) {
        servicesListener = listener;
        // Threads without a looper get the main looper.
        Looper looper = Looper.myLooper();
        servicesHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
        // When already bound, the service is initialised again and the new listener is told
        // straight away.
        if (storageService != null) {
            startStorage();
            return;
        }
        if (!storageBinding) {
            storageBinding = context.bindService(new Intent(context, mainStorageService.class),
                    storageConnection, Context.BIND_AUTO_CREATE);
            // A failed bind is reported at once through onServicesUnbound.
            if (!storageBinding) {
                LogManager.getInstance().logEntry(tag, "cannot bind storage service");
                notifyServicesUnbound();
            }
        }
    }

    private void startStorage() {
        // The service is captured now, so a disconnect before the posted run doesn't change which
        // service is initialised; a null capture makes the run do nothing.
        final mainStorageService service = storageService;
        Runnable start = new Runnable() {
            @Override
            public void run() {
                if (service == null) return;
                service.initialize(context, "");
                // The storage listener is attached only when someone listens; otherwise
                // addRefreshListener attaches it later.
                if (!refreshListeners.isEmpty()) {
                    service.setStorageListener(storageRefresh);
                }
                StartStopListener listener = servicesListener;
                if (listener != null) {
                    listener.onServicesBound();
                }
            }
        };
        // Posting runs initialize and the callback on the bindServices caller's thread.
        if (servicesHandler != null) {
            servicesHandler.post(start);
        } else {
            start.run();
        }
    }

    private void notifyServicesUnbound() {
        // The listener field is read once, so a concurrent bindServices can't swap it between the
        // check and the call.
        StartStopListener listener = servicesListener;
        if (listener != null) {
            listener.onServicesUnbound();
        }
    }

    public void addRefreshListener(RefreshListener listener) {
        // Null and duplicate listeners are ignored; the shared forwarder is attached again
        // whenever the service is bound.
        if (listener != null && !refreshListeners.contains(listener)) {
            refreshListeners.add(listener);
        }
        if (storageService != null) {
            storageService.setStorageListener(storageRefresh);
        }
    }

    public void removeRefreshListener(RefreshListener listener) {
        refreshListeners.remove(listener);
        // Removing the last listener detaches the forwarder from the service.
        if (refreshListeners.isEmpty() && storageService != null) {
            storageService.removeStorageListener(storageRefresh);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // billing

    public void initBillingManager() {
        if (billingManager == null) {
            // Created once and kept.
            billingManager = new BillingManager(context);
        }
    }

    /** Connects to billing and unlocks the app when a product is reported as already bought. */
    public void startBillingSetup() {
        initBillingManager();
        billingManager.startSetup(new BillingManager.SetupListener() {
            @Override
            public void onSetupFinished(boolean success) {
                LogManager.getInstance().logEntry(tag, "billing setup " + success);
                if (!success) return;
                // The first owned product in SKUS order unlocks the app; one is enough.
                for (String sku : SKUS) {
                    if (billingManager.isOwned(sku)) {
                        setPaidByPurchase(sku);
                        break;
                    }
                }
            }
        });
    }

    private void setPaidByPurchase(String sku) {
        LogManager.getInstance().logEntry(tag, "purchase reported for " + sku);
        isPaid = true;
        // Persisted under the key loadSettings reads, so the unlock survives restarts.
        PreferenceManager.getInstance().putBoolean("isPaidApplication", true);
    }

    /** The special offer (product 7) while the sale runs, else the full price (product 8). */
    public boolean hasFirstOffer() {
        return isPromoActive();
    }

    /** Buys product `sku` (index into the product list: 0..6 tips, 7 offer, 8 full price). */
    public void startPurchase(int sku, final Activity activity) {
        if (sku < 0 || sku >= SKUS.length) {
            // Indexes outside 0 to 8 are logged and ignored.
            LogManager.getInstance().logEntry(tag, "unknown product " + sku);
            return;
        }
        // Setup is started when needed, and the flow below is launched in the same call.
        if (billingManager == null || !billingManager.isSetupDone()) {
            startBillingSetup();
        }
        // An app that is already paid only shows the thanks message.
        if (isPaid) {
            showMessage(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.thanks_title), activity);
            return;
        }
        LogManager.getInstance().logEntry(tag, "purchase " + SKUS[sku]);
        billingManager.launchPurchaseFlow(activity, SKUS[sku], REQUEST_PURCHASE, new BillingManager.PurchaseListener() {
            @Override
            public void onPurchaseFinished(boolean success, String product) {
                // Success of any product, tip or premium, unlocks the app; failure shows the
                // purchase error message.
                if (success) {
                    setPaidByPurchase(product);
                    showMessage(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.thanks_title), activity);
                } else {
                    LogManager.getInstance().logEntry(tag, "purchase failed " + product);
                    showMessage(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.inapp_purchasing_error), activity);
                }
            }
        });
    }

    /** Premium unlock from a locked feature: the same product the payment screen would offer now. */
    public void startPurchase(Activity activity) {
        // Index 7 while the sale runs, 8 otherwise.
        startPurchase(hasFirstOffer() ? 7 : 8, activity);
    }

    /** Older payment screen: option 0..6 (coffee .. restaurant). */
    public void purchase(int option, Activity activity) {
        startPurchase(option, activity);
    }

    /** Upsell: the current payment screen. */
    public void showPremiumOffer(Activity activity) {
        startScreen(activity, paymentNewActivity.class);
    }

    /** Upsell from the night-mode tab: the older introduce/choose payment flow. */
    public void showPremiumPrompt(Activity activity) {
        startScreen(activity, paymentIntroduceActivity.class);
    }

    private void startScreen(Activity activity, Class<?> screen) {
        // With an activity the screen joins its task; without one it needs a new task from the
        // application context.
        if (activity != null) {
            activity.startActivity(new Intent(activity, screen));
        } else {
            Intent intent = new Intent(context, screen);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /** Id sent to the server: the Wi-Fi MAC address, or ANDROID_ID where the MAC is hidden. */
    public void initCustomerId() {
        String id = "";
        try {
            id = FormatUtils.getMacAddress(context);
        } catch (SecurityException e) {
            LogManager.getInstance().logEntry(tag, "no access to the MAC address");
        }
        // An empty or null id, or the fixed 02:00:00:00:00:00 that newer Android versions report
        // instead of the real address, falls back to ANDROID_ID.
        if (id == null || id.length() == 0 || id.equals("02:00:00:00:00:00")) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        customerId = FormatUtils.nullToEmpty(id);
    }

    // ---------------------------------------------------------------------------------------------
    // promo (server-driven sale: prefs sales_duration in hours, endOfPromoTimestamp, sales_iteration)

    private long promoEnd() {
        // 0 means the countdown has not started.
        return PreferenceManager.getInstance().getLong("endOfPromoTimestamp", 0);
    }

    /** A sale from the server, not yet over, for a user who has not paid. */
    public boolean isPromoActive() {
        if (isPaid) return false;
        int hours = PreferenceManager.getInstance().getInt("sales_duration", 0);
        // There is no sale without a positive sales_duration; a countdown not yet started (end 0)
        // counts as running.
        if (hours <= 0) return false;
        long end = promoEnd();
        return end == 0 || end > System.currentTimeMillis();
    }

    /**
     * Sale time left, packed as decimal DDHHMMSS (days*1000000 + hours*10000 + minutes*100 +
     * seconds); 0 when over. The countdown starts the first time it is asked for.
     */
    public long getRemainingTime(Activity activity) {
        if (!isPromoActive()) {
            return 0;
        }
        long now = System.currentTimeMillis();
        long end = promoEnd();
        if (end == 0) {
            // Example: sales_duration 48 sets the end 48 * 60 minutes after the first call; the
            // end is stored, so later calls count down to it.
            end = now + PreferenceManager.getInstance().getInt("sales_duration", 0) * 60 * MINUTE;
            PreferenceManager.getInstance().putLong("endOfPromoTimestamp", end);
            LogManager.getInstance().logEntry(tag, "sale countdown started from "
                    + (activity != null ? activity.getClass().getSimpleName() : "?"));
        }
        long seconds = (end - now) / 1000;
        if (seconds <= 0) {
            return 0;
        }
        // 90061 s gives 1 day, 1 h, 1 min and 1 s, packed as 1010101; days stop at 99 so they keep
        // two digits.
        long days = Math.min(99, seconds / 86400);
        long hours = (seconds / 3600) % 24;
        long minutes = (seconds / 60) % 60;
        long secs = seconds % 60;
        return days * 1000000 + hours * 10000 + minutes * 100 + secs;
    }

    /** true ends the sale now; false lets a new countdown start when the sale is shown again. */
    public void setPromoEnded(boolean ended) {
        if (ended) {
            long now = System.currentTimeMillis();
            long end = promoEnd();
            // Only moves the end earlier; an end already in the past stays as it is.
            if (end == 0 || end > now) {
                PreferenceManager.getInstance().putLong("endOfPromoTimestamp", now);
            }
        } else {
            // 0 makes isPromoActive true again while sales_duration is positive, and the next
            // getRemainingTime starts a fresh countdown.
            PreferenceManager.getInstance().putLong("endOfPromoTimestamp", 0);
        }
    }

    /** The sale picture while the sale runs, the normal one after. */
    public boolean usesSaleImage() {
        return isPromoActive();
    }

    /** Two digits for the countdown's parts (never negative: they come from getRemainingTime). */
    public String padNumber(long number) {
        // The long is narrowed to int for padTwoDigits.
        return FormatUtils.padTwoDigits((int) number);
    }

    // ---------------------------------------------------------------------------------------------
    // UI helpers

    /**
     * Run 400 ms after the main screen resumes: acts on a widget's "message" (night mode or night
     * clock asked while the app was not running), then reschedules, which also refreshes the status
     * notification and widgets.
     */
    public void runStartupChecks(Activity activity) {
        if (activity != null && activity.getIntent() != null) {
            Intent intent = activity.getIntent();
            String message = intent.getStringExtra("message");
            if (message != null) {
                // The extra is removed once read, so a later run with the same intent doesn't act
                // on it again.
                intent.removeExtra("message");
                LogManager.getInstance().logEntry(tag, "startup message " + message);
                if (message.equals("glimmer.SLEEP_MODE")) {
                    toggleNightMode();
                } else if (message.equals("glimmer.CLOCK")) {
                    openClock(1);
                }
            }
        }
        // Always reschedules, whether or not a message was found.
        setNextAlarm();
    }

    /** A dialog with msg and an OK button in the given position (DialogInterface.BUTTON_*). */
    public void showMessage(int dialogButton, String msg, Activity activity) {
        // A missing or finishing activity can't host a dialog, so the message is only logged.
        if (activity == null || activity.isFinishing()) {
            LogManager.getInstance().logEntry(tag, "message not shown: " + msg);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(msg).setCancelable(true);
        String ok = activity.getString(R.string.ok);
        // Any value other than NEGATIVE or NEUTRAL puts OK in the positive position.
        if (dialogButton == DialogInterface.BUTTON_NEGATIVE) {
            builder.setNegativeButton(ok, null);
        } else if (dialogButton == DialogInterface.BUTTON_NEUTRAL) {
            builder.setNeutralButton(ok, null);
        } else {
            builder.setPositiveButton(ok, null);
        }
        builder.show();
    }

    private Activity mainActivity() {
        PageManager pages = PageManager.getInstanceOrNull();
        // Returns PageManager's activity only while it exists and is not finishing, since the
        // dialogs need a live activity.
        if (pages == null || pages.activity == null || pages.activity.isFinishing()) {
            return null;
        }
        return pages.activity;
    }

    /**
     * Before adding an alarm: on Android 12+ where exact alarms are not allowed, explains it and
     * offers the setting instead of opening the editor. Returns true when the warning is shown.
     */
    public boolean showBugWarning() {
        // canScheduleExactAlarms exists from Android 12; earlier versions never show this warning.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false;
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null || manager.canScheduleExactAlarms()) return false;
        final Activity activity = mainActivity();
        // Without a live main activity, no warning is shown and false is returned, so the editor
        // opens.
        if (activity == null) return false;
        new AlertDialog.Builder(activity)
                .setMessage(R.string.gm_exact_alarm_warning)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                Uri.parse("package:" + context.getPackageName()));
                        openIntent(activity, intent);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
        return true;
    }

    private boolean promptShowing() {
        // True while the last prompt is still on screen.
        return promptDialog != null && promptDialog.isShowing();
    }

    /** Asks once for a rating, after three alarm screens (pref alarmCount). */
    public void checkRatePrompt() {
        PreferenceManager prefs = PreferenceManager.getInstance();
        // Asked at most once, from an alarmCount of 3 on, and never over another prompt.
        if (prefs.getBoolean(PREF_RATE_SHOWN, false) || prefs.getInt("alarmCount", 0) < 3 || promptShowing()) {
            return;
        }
        Activity activity = mainActivity();
        if (activity == null) return;
        // The flag is written before showing, so cancelling the dialog also counts as asked.
        prefs.putBoolean(PREF_RATE_SHOWN, true);
        promptDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_app)
                .setMessage(R.string.rate_app_detail)
                .setPositiveButton(R.string.rate_app, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openPlayStore();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** The device language has no translation of the app (texts equal the English ones). */
    private boolean isUntranslated() {
        Locale locale = Locale.getDefault();
        // English never counts as untranslated.
        if (locale.getLanguage().equals(Locale.ENGLISH.getLanguage())) return false;
        // Configuration.setLocale and createConfigurationContext exist from Android 4.2; earlier
        // versions never prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) return false;
        Configuration english = new Configuration(context.getResources().getConfiguration());
        english.setLocale(Locale.ENGLISH);
        String englishText = context.createConfigurationContext(english).getString(R.string.translate_app_detail);
        // The same text under the English configuration and the current one means the current
        // language falls back to the English resource.
        return englishText.equals(context.getString(R.string.translate_app_detail));
    }

    /** Offers once to help translating, when the device language has no translation, after a first alarm. */
    public void checkTranslationPrompt() {
        PreferenceManager prefs = PreferenceManager.getInstance();
        // At most once, after the first alarm screen, never over another prompt, and only for an
        // untranslated language.
        if (prefs.getBoolean(PREF_TRANSLATION_SHOWN, false) || prefs.getInt("alarmCount", 0) < 1
                || promptShowing() || !isUntranslated()) {
            return;
        }
        prefs.putBoolean(PREF_TRANSLATION_SHOWN, true);
        showTranslationDialog();
    }

    /** Asks for help with a translation; yes opens a mail to the support address. */
    public void showTranslationDialog() {
        final Activity activity = mainActivity();
        // As with the other prompts, nothing is shown without a live main activity.
        if (activity == null) return;
        promptDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.translate_app)
                .setMessage(R.string.translate_app_detail)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The subject names the device language in English, e.g. "Glimmer
                        // translation (French)".
                        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + SUPPORT_MAIL));
                        mail.putExtra(Intent.EXTRA_SUBJECT, appName + " translation ("
                                + Locale.getDefault().getDisplayLanguage(Locale.ENGLISH) + ")");
                        openIntent(activity, mail);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** Starts intent from activity, or from the app context in a new task; false if nothing handles it. */
    private boolean openIntent(Activity activity, Intent intent) {
        // ActivityNotFoundException, thrown when nothing handles the intent, is caught and
        // returned as false.
        try {
            if (activity != null) {
                activity.startActivity(intent);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            return true;
        } catch (ActivityNotFoundException e) {
            LogManager.getInstance().logEntry(tag, "nothing opens " + intent.getData());
            return false;
        }
    }

    private boolean openUrl(Activity activity, int urlRes) {
        return openIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(urlRes))));
    }

    public void openFacebook(Activity activity) {
        openUrl(activity, R.string.facebook_page_url);
    }

    public void openInstagram(Activity activity) {
        openUrl(activity, R.string.instagram_page_url);
    }

    public void openDeveloperPage() {
        openUrl(null, R.string.developer_page_url);
    }

    /** The app's store page; the web page when no store app handles market: links. */
    public void openPlayStore() {
        // Tries the store URL resource first; if nothing opens it, the store's web page for this
        // package name is opened instead.
        if (!openUrl(null, R.string.play_store_url)) {
            openIntent(null, new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }
}
