/*
 * Robolectric tests check what the rows of the Other tab (pager page 4), the About screen and a
 * featured page start, and follow a crash from a dying thread to the report mail. Started intents
 * are read from the application shadow's queue. Helpers drain that queue before a tap, so the next
 * intent read is the one that tap caused. setUp keeps the default uncaught-exception handler and
 * tearDown puts it back, so the handler in force after the crash test does not carry into later
 * tests. The storage-permission test covers the refused path of the same report screen.
 */
package com.ralsania.glimmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralsania.glimmer.display.activity.aboutActivity;
import com.ralsania.glimmer.display.activity.glimmerActivity;
import com.ralsania.glimmer.display.activity.paymentNewActivity;
import com.ralsania.glimmer.display.activity.sendErrorReportActivity;
import com.ralsania.glimmer.display.activity.unlockActivity;
import com.ralsania.glimmer.display.activity.wfc2016Activity;
import com.ralsania.glimmer.display.activity.wfchdActivity;
import com.ralsania.glimmer.framework.core.GlimmerManager;
import com.ralsania.glimmer.framework.core.PreferenceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Other tab, About, featured pages, crash reports and the bug-report mail. */
@RunWith(RobolectricTestRunner.class)
public class OtherTabTest {
    /**
     * The default handler as it was before freshApp ran. tearDown restores it.
     */
    private Thread.UncaughtExceptionHandler handlerBefore;
    private GlimmerManager gm;

    @Before
    public void setUp() {
        handlerBefore = Thread.getDefaultUncaughtExceptionHandler();
        gm = TestSupport.freshApp();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(handlerBefore);
    }

    private static Intent nextStarted() {
        // Pops the next started intent from the application shadow, or returns null when the queue
        // is empty.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** What a tap on view id starts: the link it views, else the screen's class name. */
    private static String opened(Activity screen, int id) {
        while (nextStarted() != null) ;
        // The queue is drained first, so the intent read afterwards belongs to this tap. If the
        // tap starts nothing, the code below throws NullPointerException.
        View row = screen.findViewById(id);
        // The row buttons act on the finger's lift, not on performClick.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // DOWN and UP at the same point within the view form a full touch. The idle runs whatever
        // the UP handler posted.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = nextStarted();
        // Rows that view a link return its data string. Rows that open a screen return the
        // component class name.
        return intent.getData() != null ? intent.getDataString() : intent.getComponent().getClassName();
    }

    @Test
    public void eachRowOfTheOtherTabOpensWhatItNames() {
        // A 48-hour sale makes the premium row visible. The developer row is GONE, but a direct
        // touch on it still opens its link below.
        PreferenceManager.getInstance().putInt("sales_duration", 48);
        glimmerActivity main = Robolectric.buildActivity(glimmerActivity.class).setup().get();
        // Page index 4 of the pager holds the Other tab.
        main.pager.setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.get_premium).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.the_developer).getVisibility());

        assertEquals(main.getString(R.string.facebook_page_url), opened(main, R.id.follow_facebook));
        assertEquals(main.getString(R.string.instagram_page_url), opened(main, R.id.follow_instagram));
        assertEquals(main.getString(R.string.developer_page_url), opened(main, R.id.the_developer));
        assertEquals(main.getString(R.string.play_store_url), opened(main, R.id.rate_app));
        assertEquals(aboutActivity.class.getName(), opened(main, R.id.about));
        assertEquals(paymentNewActivity.class.getName(), opened(main, R.id.get_premium));
        assertEquals(unlockActivity.class.getName(), opened(main, R.id.unlock_code));
        assertEquals(sendErrorReportActivity.class.getName(), opened(main, R.id.bug_report));
        assertEquals(wfchdActivity.class.getName(), opened(main, R.id.featured_wfchd));
        assertEquals(wfc2016Activity.class.getName(), opened(main, R.id.featured_wfc2016));

        // A featured page is built on its own, and its page button opens that page's URL.
        Activity featured = Robolectric.buildActivity(wfc2016Activity.class).setup().get();
        assertEquals(featured.getString(R.string.featured_wfc2016_url), opened(featured, R.id.page_button));
    }

    @Test
    public void aboutShowsTheVersionAndWorkingLinks() {
        Activity about = Robolectric.buildActivity(aboutActivity.class).setup().get();
        TextView text = about.findViewById(R.id.about_txt);
        // The About text must contain "version " followed by GlimmerManager.version.
        assertTrue(text.getText().toString().contains("version " + GlimmerManager.version));
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        // The first link span is the home page. The second, clicked below, opens the support page.
        assertEquals("http://www.example.com/glimmer", links[0].getURL());
        while (nextStarted() != null) ;
        links[1].onClick(text);
        assertEquals("http://www.example.com/glimmer/support", nextStarted().getDataString());
    }

    @Test
    public void aSavedCrashIsOfferedAtTheNextStartAndMailedWithTheArchivedLog() throws Exception {
        // A crash before any screen is shown (e.g. the alarm woke the app) is saved too.
        Thread crashing = new Thread(() -> {
            // The thread dies with no try, so its exception goes to whichever default handler was
            // installed when it ran.
            throw new IllegalStateException("crash under test");
        });
        crashing.start();
        // join waits until the thread, and the handler running on it, has finished, so anything
        // the handler saves is already stored.
        crashing.join();

        // Next start of the main screen.
        gm = TestSupport.freshApp();
        // A second freshApp and a new main screen stand for the next launch of the app.
        glimmerActivity main = Robolectric.buildActivity(glimmerActivity.class).setup().get();
        while (nextStarted() != null) ;
        // The report offer is started after a delay, and idling 500 ms lets it run.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Intent offer = nextStarted();
        assertEquals(sendErrorReportActivity.class.getName(), offer.getComponent().getClassName());
        // The saved report text includes the exception message.
        assertTrue(gm.errorReport.contains("crash under test"));

        // Storage permissions are granted before the report screen is built, so sending does not
        // stop at a permission request as it does in the next test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // The report screen is built from the offer intent, so it receives whatever extras that
        // intent carries.
        ActivityController<sendErrorReportActivity> report = Robolectric.buildActivity(sendErrorReportActivity.class, offer).setup();
        ((EditText) report.get().findViewById(R.id.et_message)).setText("It stopped");
        report.get().findViewById(R.id.bt_send_report).performClick();
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("It stopped", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        // The attached log is shared through the app's content provider under the authority
        // checked below.
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.ralsania.glimmer.glimmerprovider", log.getAuthority());
        // The archived log sits in glimmer_logs_folder on external storage, named by the last
        // segment of the shared URI.
        File archived = new File(Environment.getExternalStorageDirectory(), "glimmer_logs_folder/" + log.getLastPathSegment());
        assertTrue(new String(Files.readAllBytes(archived.toPath()), StandardCharsets.UTF_8).contains("crash under test"));

        // Returning to the report screen after the mail app was opened makes it finish.
        report.pause().resume();
        assertTrue(report.get().isFinishing());
    }

    /**
     * No storage permission is granted here, so the send button asks for it with request code 890.
     * Denial is then delivered directly, and the screen ends with an error dialog.
     */
    @Test
    public void aRefusedStoragePermissionEndsInTheCodesMessage() {
        Activity report = Robolectric.buildActivity(sendErrorReportActivity.class).setup().get();
        report.findViewById(R.id.bt_send_report).performClick();
        assertEquals(890, shadowOf(report).getLastRequestedPermission().requestCode);
        report.onRequestPermissionsResult(890, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("We can't send the report", shadowOf(dialog).getMessage().toString());
    }
}
