/*
 * Robolectric tests cover the premium paths: the payment screens with BillingManager's
 * testOwnedSkus, the unlock-code screen, and the Home shop and sale cards loaded from a local
 * GlimmerServer. A second group checks the promo countdown arithmetic on GlimmerManager. Network
 * loads run on other threads and post back to the main looper, so waitFor sleeps and idles in
 * turns until the expected views or dialog appear. tearDown clears testOwnedSkus and stops any
 * server so that neither leaks into the next test. One test answers an image request by hand on a
 * raw socket, to deliver the reply after the main screen is destroyed.
 */
package com.ralsania.glimmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralsania.glimmer.billing.BillingManager;
import com.ralsania.glimmer.display.activity.glimmerActivity;
import com.ralsania.glimmer.display.activity.paymentChooseActivity;
import com.ralsania.glimmer.display.activity.paymentFreeActivity;
import com.ralsania.glimmer.display.activity.paymentIntroduceActivity;
import com.ralsania.glimmer.display.activity.paymentNewActivity;
import com.ralsania.glimmer.display.activity.unlockActivity;
import com.ralsania.glimmer.framework.core.GlimmerManager;
import com.ralsania.glimmer.framework.core.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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

import server.GlimmerServer;

/** Premium: payment screens on the billing stand-in, unlock code and Home cards on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    private GlimmerManager gm;
    private PreferenceManager prefs;
    /**
     * Null unless startServer ran, and set back to null by a test that stops it early, so tearDown
     * does not stop it twice.
     */
    private GlimmerServer server;

    @Before
    public void setUp() {
        gm = TestSupport.freshApp();
        prefs = PreferenceManager.getInstance();
    }

    @After
    public void tearDown() {
        BillingManager.testOwnedSkus.clear();
        if (server != null) server.stop();
    }

    /** The server stand-in on a free local port, as GlimmerManager.serverUrl. */
    private void startServer() throws IOException {
        // Port 0 takes any free port. Files are served from the stubs/server directory, and url()
        // is copied into gm.serverUrl, which the screens read for their requests.
        server = new GlimmerServer(0, new File("stubs/server"));
        gm.serverUrl = server.url();
    }

    /** Lets the loader threads post their results to the main looper. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 250 rounds of 20 ms, about 5 seconds. Each round idles the main looper so that
        // results posted by the loader thread get applied.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more after the loop, so a result that arrives on the last
        // round still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Message of the most recent alert dialog, or null when none has been shown.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void clearStarted() {
        while (nextStarted() != null) ;
    }

    @Test
    public void paymentScreenShowsTheOfferAndItsCountdownAndAPurchaseEndsUnpaid() {
        // A 48-hour sale is set before the screen is built, so the screen shows the sale card and
        // its countdown.
        prefs.putInt("sales_duration", 48);
        paymentNewActivity screen = Robolectric.buildActivity(paymentNewActivity.class).setup().get();
        assertEquals(screen.getString(R.string.unlock1), text(screen, R.id.unlock1));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sale_card).getVisibility());
        // At build time the full 48 hours remain, shown as 02 days.
        assertEquals("02", text(screen, R.id.sale_days));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // One second later, 47:59:59 remain, which is 1 day, 23 hours and 59 minutes.
        assertEquals("01 23 59", text(screen, R.id.sale_days) + " " + text(screen, R.id.sale_hrs) + " "
                + text(screen, R.id.sale_mins));

        screen.findViewById(R.id.unlock1).performClick();
        // With no owned SKU, the purchase ends in the purchasing-error dialog and the app stays
        // unpaid.
        assertEquals(screen.getString(R.string.inapp_purchasing_error), dialogMessage());
        assertFalse(gm.isPaid);
        assertFalse(prefs.getBoolean("isPaidApplication", false));

        // Only a test makes the stand-in report the offer as bought.
        BillingManager.testOwnedSkus.add("glimmer_premium_offer");
        // The second offer button, with the SKU now owned, shows the thanks dialog and stores
        // isPaidApplication.
        screen.findViewById(R.id.unlock2).performClick();
        assertEquals(screen.getString(R.string.thanks_title), dialogMessage());
        assertTrue(prefs.getBoolean("isPaidApplication", false));
    }

    @Test
    public void olderPaymentFlowOpensItsScreensAndAnswersUnpaid() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Launched from a plain Activity, the prompt opens the introduce screen. Next moves to the
        // choose screen.
        gm.showPremiumPrompt(host);
        Intent intro = nextStarted();
        assertEquals(paymentIntroduceActivity.class.getName(), intro.getComponent().getClassName());
        Activity introduce = Robolectric.buildActivity(paymentIntroduceActivity.class, intro).setup().get();
        introduce.findViewById(R.id.next_bt).performClick();
        Intent choose = nextStarted();
        assertEquals(paymentChooseActivity.class.getName(), choose.getComponent().getClassName());

        // Set before the chooser is built, so the rating option is available when its setup reads
        // the preferences.
        prefs.putBoolean("unlockForRatingPossible", true);
        Activity chooser = Robolectric.buildActivity(paymentChooseActivity.class, choose).setup().get();
        chooser.findViewById(R.id.ll_beer).performClick();
        assertEquals(chooser.getString(R.string.inapp_purchasing_error), dialogMessage());
        assertFalse(gm.isPaid);

        // The rating option opens paymentFreeActivity. Its page button opens the store URL and
        // does not change paid status.
        chooser.findViewById(R.id.ll_rating).performClick();
        Intent free = nextStarted();
        assertEquals(paymentFreeActivity.class.getName(), free.getComponent().getClassName());
        Activity rating = Robolectric.buildActivity(paymentFreeActivity.class, free).setup().get();
        rating.findViewById(R.id.page_button).performClick();
        assertEquals(rating.getString(R.string.play_store_url), nextStarted().getDataString());
        assertFalse(gm.isPaid);
    }

    @Test
    public void unlockCodeIsRefusedByTheLicenceServerAndShortCodesAreNotSent() throws Exception {
        startServer();
        final unlockActivity screen = Robolectric.buildActivity(unlockActivity.class).setup().get();
        EditText input = screen.findViewById(R.id.buy_input);
        // A two-character code is rejected before any request: the send button stays visible and
        // no dialog appears.
        input.setText("ab");
        screen.findViewById(R.id.buy_send).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.buy_send).getVisibility());
        assertEquals(null, dialogMessage());

        input.setText("GLIMMER-1234");
        screen.findViewById(R.id.buy_send).performClick();
        // While the request runs, the message line shows the loading text.
        assertEquals(screen.getString(R.string.loading_content), text(screen, R.id.buy_message_txt));
        // The answer arrives on another thread, so waitFor polls until the error dialog exists.
        waitFor(() -> dialogMessage() != null);
        assertEquals(screen.getString(R.string.inapp_purchasing_error), dialogMessage());
        assertFalse(gm.isPaid);
        assertFalse(prefs.getBoolean("isPaidApplication", false));
        // After the refusal the send button is visible again for another try.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.buy_send).getVisibility());
    }

    @Test
    public void homeTabShowsTheServedShopAndSaleCardsAndTheirLinksOpen() throws Exception {
        startServer();
        // The last sale ended long ago: the served campaign's higher iteration starts a new one.
        prefs.putLong("endOfPromoTimestamp", 1);
        final glimmerActivity main = Robolectric.buildActivity(glimmerActivity.class).setup().get();
        final View shop = main.findViewById(R.id.shop_card);
        final View sale = main.findViewById(R.id.sales_card);
        // Both cards start hidden and appear only after the served data has been loaded and
        // posted.
        waitFor(() -> shop.getVisibility() == View.VISIBLE && sale.getVisibility() == View.VISIBLE);
        assertEquals("Colour bulbs for a brighter wake-up", text(main, R.id.shop_label));
        assertEquals("Glimmer premium at half price", text(main, R.id.sales_title));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // One second after the sale starts, the countdown reads 01 23 59, the same figure as the
        // two-day payment screen above.
        assertEquals("01 23 59", text(main, R.id.sales_days) + " " + text(main, R.id.sales_hrs) + " "
                + text(main, R.id.sales_mins));

        // Clears intents from the screen setup, so the next two reads match the two clicks.
        clearStarted();
        main.findViewById(R.id.goto_shop).performClick();
        // The shop link is the served shop URL with utm_medium, utm_campaign and utm_source query
        // parameters added.
        assertEquals("https://www.example.com/glimmer/shop?utm_medium=glimmer&utm_campaign=glimmer&utm_source=spring_bulbs",
                nextStarted().getDataString());
        main.findViewById(R.id.sales_picture).performClick();
        // Tapping the sale picture opens the payment screen.
        assertEquals(paymentNewActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void shopImageArrivingAfterTheMainScreenClosedIsDropped() throws Exception {
        // A recent lastAdvTime and stored shop label and image path make the screen go straight to
        // fetching the image.
        prefs.putLong("lastAdvTime", System.currentTimeMillis());
        prefs.putString("shop_label", "Colour bulbs for a brighter wake-up");
        prefs.putString("shop_imageURL", "images/shop.png");
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions from any thread that dies during the test are collected here instead of
        // ending the run.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // Loopback only, with a backlog of 1. accept gives up after 5 seconds instead of hanging
        // the test.
        try (ServerSocket images = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            images.setSoTimeout(5000);
            gm.serverUrl = "http://127.0.0.1:" + images.getLocalPort() + "/";
            ActivityController<glimmerActivity> main = Robolectric.buildActivity(glimmerActivity.class).setup();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread loader;
            // accept returns once the app asks for the image. The loader is the live thread named
            // htmlThread.
            try (Socket asked = images.accept()) {
                loader = Thread.getAllStackTraces().keySet().stream()
                        .filter(t -> t.getName().equals("htmlThread")).findFirst().get();
                // The screen is destroyed before any byte of the reply is written, so the image
                // arrives after the screen is gone.
                main.pause().stop().destroy();
                // A bare HTTP/1.0 status line and a blank line, then the PNG bytes. Closing the
                // socket ends the body.
                asked.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
                asked.getOutputStream().write(Files.readAllBytes(Paths.get("stubs/server/images/shop.png")));
            }
            // Waits up to 5 seconds for the loader to finish handling the image.
            loader.join(5000);
        } finally {
            // Restores the previous handler even if accept timed out or the join failed.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // No thread may have died while the late image was handled.
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void homeTabOpensWithoutCardsWhenTheServerIsDown() throws Exception {
        startServer();
        // The server is stopped before the screen is built, so every card request fails to
        // connect.
        server.stop();
        server = null;
        glimmerActivity main = Robolectric.buildActivity(glimmerActivity.class).setup().get();
        // The sleep gives the loader threads time to fail before the looper is idled.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(main.findViewById(R.id.main_alarm_background));
        assertEquals(View.GONE, main.findViewById(R.id.shop_card).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.sales_card).getVisibility());
        // Both cards stay GONE and the screen keeps running.
        assertFalse(main.isFinishing());
    }

    @Test
    public void promoTimeRules() {
        // No served sale: no offer, no countdown.
        assertFalse(gm.isPromoActive());
        // With no sales_duration stored, there is no first offer and getRemainingTime returns 0.
        assertFalse(gm.hasFirstOffer());
        assertEquals(0, gm.getRemainingTime(null));

        // A 48 h sale starts counting at the first ask; time left is packed as DDHHMMSS.
        prefs.putInt("sales_duration", 48);
        // Storing a 48-hour duration is enough for the first offer and the sale image.
        assertTrue(gm.hasFirstOffer());
        assertTrue(gm.usesSaleImage());
        // The remaining time is packed as DDHHMMSS in decimal: 2 days, 0 hours, 0 minutes and 0
        // seconds give 2000000.
        assertEquals(2000000, gm.getRemainingTime(null));
        // The end time is set to 1 day, 1 hour, 1 minute and 1 second ahead, plus 500 ms so that
        // rounding down still leaves the full second.
        prefs.putLong("endOfPromoTimestamp", System.currentTimeMillis() + (86400 + 3600 + 60 + 1) * 1000L + 500);
        // 01 01 01 01 packed as a number loses its leading zero, giving 1010101.
        assertEquals(1010101, gm.getRemainingTime(null));
        // An end time already past gives 0 remaining and makes both the promo and the sale image
        // inactive.
        prefs.putLong("endOfPromoTimestamp", System.currentTimeMillis() - 1);
        assertEquals(0, gm.getRemainingTime(null));
        assertFalse(gm.isPromoActive());
        assertFalse(gm.usesSaleImage());

        // A new sale round, then ended early.
        gm.setPromoEnded(false);
        // setPromoEnded(false) starts a new full 48-hour round. setPromoEnded(true) then ends it
        // at once.
        assertEquals(2000000, gm.getRemainingTime(null));
        gm.setPromoEnded(true);
        assertFalse(gm.isPromoActive());

        // Paid users never see a sale.
        gm.setPromoEnded(false);
        // With isPaid set, the promo is inactive even though setPromoEnded(false) just started a
        // round.
        gm.isPaid = true;
        assertFalse(gm.isPromoActive());
        // padNumber pads to two digits: 5 becomes "05" and 42 stays "42".
        assertEquals("05 42", gm.padNumber(5) + " " + gm.padNumber(42));
    }
}
