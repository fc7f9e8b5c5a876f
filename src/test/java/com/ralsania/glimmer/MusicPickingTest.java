/*
 * Tests for choosing the sunrise sound and the alarm sound from bundled sounds, system tones or
 * the user's own music. MediaRows serves the static MEDIA rows under the MediaStore authority. A
 * ShadowMediaPlayer info provider records each data source the player opens into played, so
 * alarmPlays can tell what AlarmActivity plays for a stored value. The helpers run in order:
 * chooser taps a tab button and opens the chooser it started, row taps a chooser row, and then
 * bundledSounds, pickTone or the music picker ends the choice. Each test then resumes the main
 * screen and checks the button text and the string stored in gm.
 */
package com.ralsania.glimmer;

import static com.ralsania.glimmer.AlarmSettingsTest.idle;
import static com.ralsania.glimmer.AlarmSettingsTest.openTab;
import static com.ralsania.glimmer.AlarmSettingsTest.tap;
import static com.ralsania.glimmer.AlarmSettingsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.ralsania.glimmer.display.activity.glimmerActivity;
import com.ralsania.glimmer.display.activity.musicChooserActivity;
import com.ralsania.glimmer.display.activity.musicEmbeddedPickerActivity;
import com.ralsania.glimmer.display.activity.musicPickerActivity;
import com.ralsania.glimmer.framework.alarm.AlarmActivity;
import com.ralsania.glimmer.framework.core.GlimmerManager;
import com.ralsania.glimmer.framework.core.MediaPlayerManager;
import com.ralsania.glimmer.framework.services.mainStorageService;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Picking the sounds of the two slots: bundled sounds, system tones and the user's own music. */
@RunWith(RobolectricTestRunner.class)
public class MusicPickingTest {
    /** The system's media store: _id, title, _data. */
    static final List<String[]> MEDIA = new ArrayList<>();

    /** Serves MediaStore rows for any projection; a uri ending in an id gives that row. */
    public static class MediaRows extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A null projection gets all three columns, and a requested column outside _id, title
            // and _data gets null values, so the cursor always has the shape the caller asked for.
            String[] columns = projection != null ? projection : new String[]{"_id", "title", "_data"};
            MatrixCursor cursor = new MatrixCursor(columns);
            String id = uri.getLastPathSegment();
            for (String[] row : MEDIA) {
                // A last path segment made only of digits is taken as a row id and picks just that
                // row, so ".../media/12" gives the Birds row; any other segment, such as "media",
                // gives every row.
                if (!id.matches("\\d+") || id.equals(row[0])) {
                    Object[] values = new Object[columns.length];
                    for (int i = 0; i < columns.length; i++) {
                        int at = Arrays.asList("_id", "title", "_data").indexOf(columns[i]);
                        values[i] = at < 0 ? null : row[at];
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        /**
         * Only queries are served; these four return null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Data sources in the order the shadow player opened them; alarmPlays clears it and reads
     * entry 0.
     */
    private final List<String> played = new ArrayList<>();
    private GlimmerManager gm;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // MEDIA is static, so rows added by the previous test are dropped here.
        MEDIA.clear();
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        // The MediaInfo of 1000 ms duration and no preparation delay lets each recorded source be
        // prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(name(source));
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        gm = TestSupport.freshApp();
    }

    private static String name(DataSource source) {
        try {
            // DataSource keeps the source in a private field, read by reflection; if the field
            // cannot be read the test fails with an AssertionError.
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            return (String) f.get(source);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** What the alarm screen plays for a stored slot value: a uri, a path or "asset:" + file. */
    private String alarmPlays(String stored, String fallback) throws IOException {
        played.clear();
        // The alarm activity is built but not set up, and launchSound is called on it directly;
        // only the first source it opens is examined.
        Robolectric.buildActivity(AlarmActivity.class).get().launchSound(stored, fallback);
        // An asset opened by file descriptor is recorded as a string that starts with
        // "java.io.FileDescriptor" and ends in its start offset, so a matching offset maps it back
        // to "asset:" + name, e.g. "asset:before_alarm_ducks.mp3"; a uri or path is returned as
        // recorded.
        for (String file : app.getAssets().list("audio")) {
            String at = "" + app.getAssets().openFd("audio/" + file).getStartOffset();
            if (played.get(0).startsWith("java.io.FileDescriptor") && played.get(0).endsWith(at)) return "asset:" + file;
        }
        return played.get(0);
    }

    /**
     * Taps a music button of the tab and opens the chooser it starts; the main screen pauses. The
     * first tap asks for the storage permission, which the user grants.
     */
    private static Activity chooser(ActivityController<glimmerActivity> main, int button) {
        Application app = RuntimeEnvironment.getApplication();
        tap(main.get(), button);
        // The permission branch runs only until READ_EXTERNAL_STORAGE is granted; it checks the
        // request, grants it in the shadow app and passes a granted result back so the main screen
        // starts the chooser.
        if (app.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ShadowActivity.PermissionsRequest asked = shadowOf(main.get()).getLastRequestedPermission();
            assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
            // The permission request is recorded as a started activity; taking it here leaves the
            // chooser's intent as the next one.
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            main.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        }
        Intent open = shadowOf(app).getNextStartedActivity();
        // The main screen is paused as if the chooser covered it; the tests call main.resume()
        // later so the tab shows the new choice.
        main.pause();
        return Robolectric.buildActivity(musicChooserActivity.class, open).setup().get();
    }

    /** Opens the bundled-sounds picker that the chooser's Default row started. */
    private static Activity bundledSounds(ActivityController<glimmerActivity> main) {
        return Robolectric.buildActivity(musicEmbeddedPickerActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
    }

    /** Taps a row of a list screen (position 0 is the header). */
    private static void row(Activity screen, int position) {
        ListView list = screen.findViewById(android.R.id.list);
        // The row view comes from getChildAt, so the position must be one of the children laid
        // out, and it is passed as both position and id.
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    private static void touch(View v, float x) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same time and point, x from the left edge and y = 5, in the
        // view's own coordinates.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
        idle();
    }

    /** The system tone picker, answered with the tone the user picks. */
    private static void pickTone(Activity chooser, int row, int type, Uri tone) {
        row(chooser, row);
        // The chooser must start the system tone picker for a result with the given tone type; the
        // test answers RESULT_OK with the picked uri and the chooser must then finish.
        Intent asked = shadowOf(chooser).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, asked.getAction());
        assertEquals(type, asked.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, -1));
        shadowOf(chooser).receiveResult(asked, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void bundledSoundThenToneForEachSlotShowOnTheTabAndAreWhatTheAlarmPlays() throws Exception {
        // Ids 12 and 14 match the tone uris picked below, which end in /12 and /14, so the titles
        // shown are those of these rows.
        MEDIA.add(new String[]{"12", "Birds: dawn", "/system/media/audio/ringtones/birds.ogg"});
        MEDIA.add(new String[]{"14", "Bells", "/system/media/audio/alarms/bells.ogg"});
        ActivityController<glimmerActivity> main = openTab();

        // sunrise sound: a bundled sound (Default row opens the bundled sounds), then a ringtone
        Activity chooser = chooser(main, R.id.soft_wake_up_music);
        assertEquals(chooser.getString(R.string.pre_alarm_music), text(chooser, R.id.title));
        // For the sunrise slot, row 4 (Default) starts the bundled-sounds picker.
        row(chooser, 4);
        Activity sounds = bundledSounds(main);
        sounds.findViewById(R.id.ducks).performClick();
        touch(sounds.findViewById(R.id.saveAlarm), 5);
        assertTrue(sounds.isFinishing());
        main.resume();
        assertEquals("Ducks", text(main.get(), R.id.soft_wake_up_music));
        // A bundled choice is stored as the label, "from_assets" and the file name, joined by ':';
        // the tab shows the label.
        assertEquals("Ducks:from_assets:before_alarm_ducks.mp3", gm.mp3ToPlayBefore);
        assertEquals("asset:before_alarm_ducks.mp3", alarmPlays(gm.mp3ToPlayBefore, "before_alarm_ocean.mp3"));

        pickTone(chooser(main, R.id.soft_wake_up_music), 1, RingtoneManager.TYPE_RINGTONE,
                Uri.parse("content://media/internal/audio/media/12"));
        main.resume();
        // The title "Birds: dawn" shows with its colon replaced by a space; stored values are
        // split on ':' further down in this file.
        assertEquals("Birds  dawn", text(main.get(), R.id.soft_wake_up_music));
        assertEquals("content://media/internal/audio/media/12", alarmPlays(gm.mp3ToPlayBefore, "before_alarm_ocean.mp3"));
        // the bundled sounds saved with none tapped: the tone stays
        row(chooser(main, R.id.soft_wake_up_music), 4);
        sounds = bundledSounds(main);
        touch(sounds.findViewById(R.id.saveAlarm), 5);
        main.resume();
        assertEquals("Birds  dawn", text(main.get(), R.id.soft_wake_up_music));

        // alarm sound: the Default row is the bundled alarm sound, then an alarm tone
        chooser = chooser(main, R.id.alarm_music);
        assertEquals(chooser.getString(R.string.alarm_music), text(chooser, R.id.title));
        // For the alarm slot, row 4 stores the bundled alarm sound at once and starts no picker,
        // so the main screen is resumed right away.
        row(chooser, 4);
        main.resume();
        assertEquals(chooser.getString(R.string.default_sound), text(main.get(), R.id.alarm_music));
        assertEquals("asset:after_alarm.mp3", alarmPlays(gm.mp3ToPlayAfter, "after_alarm.mp3"));

        pickTone(chooser(main, R.id.alarm_music), 2, RingtoneManager.TYPE_ALARM,
                Uri.parse("content://media/internal/audio/media/14"));
        main.resume();
        assertEquals("Bells", text(main.get(), R.id.alarm_music));
        assertEquals("content://media/internal/audio/media/14", alarmPlays(gm.mp3ToPlayAfter, "after_alarm.mp3"));
        assertEquals("Birds  dawn:/internal/audio/media/12", gm.mp3ToPlayBefore);
    }

    /** Runs the main looper (and its clock) while the picker's loading thread works. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 250 rounds, about 5 s: the loading thread runs in real time, so each round
        // sleeps 20 ms and moves the shadow clock on 20 ms so the picker's posted updates run.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void ownMusicComesFromTheMediaStoreAndIsStoredAsAPlaylist() throws Exception {
        String dir = "/storage/emulated/0/Music/";
        MEDIA.add(new String[]{"1", "a", dir + "Rock/a.mp3"});
        MEDIA.add(new String[]{"2", "b", dir + "Rock/b.mp3"});
        MEDIA.add(new String[]{"3", "c", dir + "Jazz/c.mp3"});
        // Binding mainStorageService returns the binder of a service set up here, so the picker
        // reaches a working storage service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, mainStorageService.class),
                new ComponentName(app, mainStorageService.class),
                Robolectric.setupService(mainStorageService.class).onBind(null));
        gm.isPaid = true;   // own music is a paid choice
        ActivityController<glimmerActivity> main = openTab();

        row(chooser(main, R.id.alarm_music), 3);
        ActivityController<musicPickerActivity> pickerController = Robolectric.buildActivity(musicPickerActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        Activity picker = pickerController.get();
        ListView list = picker.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);   // header, 2 folders, footer
        // Folder order comes from the storage service, so the Rock row sits at position 1 if Rock
        // is listed first and at 2 if not; position 0 is the header.
        int rock = gm.storageService.getVisibleEntries().get(0).path.equals("Rock") ? 1 : 2;
        touch(list.getChildAt(rock), 5);   // a tap on the row's check box marks it
        list.performItemClick(list.getChildAt(rock), rock, rock);
        touch(picker.findViewById(R.id.saveAlarm), 5);
        assertTrue(picker.isFinishing());

        // The marked folder's songs are stored after the label as ':'-separated paths, a.mp3 then
        // b.mp3; c.mp3 from Jazz is left out.
        assertTrue(gm.mp3ToPlayAfter, gm.mp3ToPlayAfter.endsWith(":" + dir + "Rock/a.mp3:" + dir + "Rock/b.mp3"));
        main.resume();
        assertEquals(gm.mp3ToPlayAfter.split(":")[0], text(main.get(), R.id.alarm_music));
        // The alarm plays the first path of the stored list.
        assertEquals(dir + "Rock/a.mp3", alarmPlays(gm.mp3ToPlayAfter, "after_alarm.mp3"));

        // the picker's loading thread ends with it
        Field loading = musicPickerActivity.class.getDeclaredField("loadingThread");
        loading.setAccessible(true);
        // The thread is read before the picker is destroyed; after destroy it must end within the
        // 2 s join.
        Thread thread = (Thread) loading.get(picker);
        pickerController.pause().stop().destroy();
        thread.join(2000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void aSongAtTheTopOfTheFileSystemIsListedThere() {
        // One song at the file system root and one deep below it; with an empty base path the top
        // level lists folder "storage" and file a.mp3, in that order.
        MEDIA.add(new String[]{"1", "a", "/a.mp3"});
        MEDIA.add(new String[]{"2", "b", "/storage/emulated/0/Music/Rock/b.mp3"});
        mainStorageService storage = Robolectric.setupService(mainStorageService.class);
        storage.initialize(app, "");
        storage.setBasePath("");
        storage.refreshEntries(true);
        assertEquals(Arrays.asList("storage", "a.mp3"),
                storage.getVisibleEntries().stream().map(e -> e.path).collect(Collectors.toList()));
    }

    @Test
    public void aPlayerThatCannotStartReportsItWhateverTheError() throws Exception {
        Field player = MediaPlayerManager.class.getDeclaredField("player");
        player.setAccessible(true);
        // The manager's private player is replaced by one whose start throws
        // IllegalStateException; startPlayback must return false rather than let it escape.
        player.set(MediaPlayerManager.getInstance(), new MediaPlayer() {
            @Override
            public void start() {
                throw new IllegalStateException();
            }
        });
        assertFalse(MediaPlayerManager.getInstance().startPlayback());
    }

    @Test
    public void ownMusicAsksAnUnpaidUserToBuyAndKeepsTheSound() {
        // isPaid is left unset, so row 3 (own music) must show the purchase error, start no
        // activity, keep the chooser open and leave the stored alarm sound as it was.
        ActivityController<glimmerActivity> main = openTab();
        String before = gm.mp3ToPlayAfter;
        Activity chooser = chooser(main, R.id.alarm_music);
        row(chooser, 3);
        assertFalse(chooser.isFinishing());
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        assertEquals(chooser.getString(R.string.inapp_purchasing_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(before, gm.mp3ToPlayAfter);
    }
}
