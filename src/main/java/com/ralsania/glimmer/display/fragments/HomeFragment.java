package com.ralsania.glimmer.display.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralsania.glimmer.R;
import com.ralsania.glimmer.applicationClass;
import com.ralsania.glimmer.display.activity.manageBulbsActivity;
import com.ralsania.glimmer.display.activity.paymentNewActivity;
import com.ralsania.glimmer.display.widgets.BulbView;
import com.ralsania.glimmer.display.widgets.NoBulbView;
import com.ralsania.glimmer.display.widgets.StyledSwitch;
import com.ralsania.glimmer.framework.core.BulbManager;
import com.ralsania.glimmer.framework.core.GlimmerManager;
import com.ralsania.glimmer.framework.core.LogManager;
import com.ralsania.glimmer.framework.core.PageManager;
import com.ralsania.glimmer.framework.core.PreferenceManager;
import com.ralsania.glimmer.framework.data.ThemeInfo;
import com.ralsania.glimmer.framework.data.time.AlarmSetting;
import com.ralsania.glimmer.framework.tools.DelayTimer;
import com.ralsania.glimmer.framework.tools.FormatUtils;
import com.ralsania.glimmer.framework.tools.JsonUtils;
import com.ralsania.glimmer.framework.tools.NetworkLoader;

import java.util.Locale;

import org.json.JSONObject;

/**
 * One onClick handles every view that onCreateView registers, dispatching on the view id.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener{

    private LinearLayout alarmBackground;
    private TextView alarmTimeText;
    private TextView alarmAmPmText;
    private TextView alarmDayText;
    private StyledSwitch nightModeSwitch;
    private TextView nightModeStatusText;
    private TextView nightModeDetailText;
    private StyledSwitch alertSleepSwitch;
    private TextView alertSleepStatusText;
    private TextView alertSleepDetailText;
    private View shopCard;
    private ImageView shopPicture;
    private TextView shopLabel;
    private Button shopGotoButton;
    private ImageView salesPicture;
    private TextView salesTitle;
    private TextView salesDaysText;
    private TextView salesHoursText;
    private TextView salesMinutesText;
    private TextView salesSecondsText;
    private View salesCard;
    /**
     * Created on the first showSalesCard and reused afterwards; its listener reruns
     * updateSalesCountdown, which re-arms the timer only while the promotion still has time left.
     */
    private DelayTimer salesTimer;
    private LinearLayout bulbList;
    private Button manageBulbsButton;
    /**
     * Created lazily by startRefreshing and kept across hide and show, so later calls only restart
     * the existing timer.
     */
    private DelayTimer refreshTimer;

    private String screenTag = "homeFragment";

    /**
     * Returns at once when store is null, which is the case after onDestroy; otherwise the card
     * refresh runs immediately and the alarm, switch and bulb views are updated in the delayed
     * callback.
     */
    private void refreshAlarmStatus() {
        if (store==null) return;
        // Runs synchronously, so salesCard and shopCard must already be bound; onCreateView calls
        // this method only after binding them.
        refreshAdvertisingIfStale();
        // The UI update runs 200 ms later. By then onDestroy may have nulled the views, hence the
        // alarmTimeText check. An empty time or day shows the layout's no-alarm state.
        new DelayTimer(200).start(new DelayTimer.TimeoutListener() {
            @Override
            public void onTimeout() {
                if (alarmTimeText==null) return;
                // A single empty field is enough to count as no alarm, e.g. a time text with an
                // empty day still shows the placeholder clock and the no-alarm label.
                boolean noAlarm = store.nextAlarmTimeText.length()==0 || store.nextAlarmDay.length()==0;
                alarmTimeText.setText(noAlarm ? getString(R.string.clock_placeholder) : store.nextAlarmTimeText);
                alarmAmPmText.setText(noAlarm ? "" : store.nextAlarmPeriod);
                alarmDayText.setText(noAlarm ? getString(R.string.no_alarm) : store.nextAlarmDay);
                if (store.isNightModeOn()) {
                    nightModeSwitch.setChecked(true);
                    nightModeStatusText.setText(R.string.night_mode_status_on);
                } else {
                    nightModeSwitch.setChecked(false);
                    nightModeStatusText.setText(R.string.night_mode_status_off);
                }
                // The detail text is built from templates: _begin_ becomes the sleep time, and the
                // wake-up part is appended only when wake-up is enabled too.
                if (store.makePhoneSleep) {
                    String text = getString(R.string.night_mode_detail_on);
                    AlarmSetting alarm = new AlarmSetting(store.sleepTime);
                    // formatTime honours the 12-hour preference; the trailing space separates the
                    // time from whatever text follows the placeholder.
                    text = text.replace("_begin_", FormatUtils.formatTime(alarm.hour, alarm.minute, store.use12HourFormat) + " ");
                    if (store.makePhoneWakeUp) {
                        // The "to" template is appended before _end_ is replaced, so a placeholder
                        // carried by the appended text is filled as well.
                        text += getString(R.string.night_mode_detail_to);
                        alarm = new AlarmSetting(store.wakeUpTime);
                        text = text.replace("_end_", FormatUtils.formatTime(alarm.hour, alarm.minute, store.use12HourFormat) + " ");
                        if (store.makePhoneWakeUpOnAlarm) {
                            text += getString(R.string.night_mode_detail_to_next_alarm);
                        }
                    }
                    nightModeDetailText.setText(text);
                } else {
                    nightModeDetailText.setText(R.string.night_mode_detail_off);
                }

                if (store.makePhoneNotify) {
                    alertSleepSwitch.setChecked(true);
                    alertSleepStatusText.setText(R.string.alert_sleep_status_on);
                    // An empty alertSleepTime shows the text for an alert that cannot be
                    // scheduled, even though the switch stays checked.
                    if (store.alertSleepTime.length() != 0) {
                        String text = getString(R.string.alert_sleep_detail_on);
                        text = text.replace("_time_", store.alertSleepTime);
                        alertSleepDetailText.setText(text);
                    } else {
                        alertSleepDetailText.setText(R.string.alert_sleep_detail_on_impossible);
                    }
                } else {
                    alertSleepSwitch.setChecked(false);
                    alertSleepStatusText.setText(R.string.alert_sleep_status_off);
                    alertSleepDetailText.setText(R.string.alert_sleep_detail_off);
                }
                ThemeInfo theme;
                // Falls back to alarmNatureActivity when no theme preference is stored yet.
                String alarmTheme = PreferenceManager.getInstance().getString("alarmTheme", "alarmNatureActivity");
                theme = store.findAlarmTheme(alarmTheme);
                // An unknown theme name leaves the current background as it is.
                if (theme!=null) {
                    alarmBackground.setBackgroundResource(theme.backgroundResId);
                }
                // The bulb list is rebuilt in the same delayed pass, so it reflects the alarm
                // state at the same moment.
                refreshBulbList();
            }
        });
    }

    /**
     * Each timeout rebuilds the bulb list and then calls restart on the same timer, so the refresh
     * repeats about every second until stopRefreshing cancels it.
     */
    private void startRefreshing() {
        if (refreshTimer==null) {
            refreshTimer = new DelayTimer(1000).start(new DelayTimer.TimeoutListener() {
                @Override
                public void onTimeout() {
                    refreshBulbList();
                    refreshTimer.restart();
                }
            });
        } else {
            refreshTimer.restart();
        }
    }

    /**
     * Only cancels; the timer object is kept so that startRefreshing can restart it.
     */
    private void stopRefreshing() {
        if (refreshTimer!=null) refreshTimer.cancel();
    }

    /**
     * Rebuilds the list from scratch on every call, one BulbView per bulb in BulbManager, so
     * nothing from a previous pass is left behind.
     */
    private void refreshBulbList() {
        bulbList.removeAllViews();
        for (int i=0; i<BulbManager.getInstance().bulbs.size(); i++) {
            BulbView view = new BulbView(getContext());
            view.bind(BulbManager.getInstance().bulbs.get(i), false);
            bulbList.addView(view);
        }
        // With no bulbs the list shows a placeholder and the button offers to get bulbs; onClick
        // uses the same bulb count to choose between opening the shop and opening bulb management.
        if (bulbList.getChildCount()==0) {
            bulbList.addView(new NoBulbView(getContext()));
            manageBulbsButton.setText(R.string.get_bulbs);
        } else {
            manageBulbsButton.setText(R.string.manage_bulbs);
        }
    }

    /**
     * lastAdvTime defaults to 0, so the first run always fetches; later calls fetch only when the
     * stored time is more than a day old and otherwise redraw from stored preferences.
     */
    private void refreshAdvertisingIfStale() {
        long lastAdvTime = PreferenceManager.getInstance().getLong("lastAdvTime", 0);
        // 24*3600*1000 is 86,400,000 ms, one day, and fits in int arithmetic before being compared
        // with the long difference.
        if (System.currentTimeMillis()-lastAdvTime > 24*3600*1000) {
            fetchAdvertising();
        } else {
            refreshShopAndSales();
        }
    }

    /**
     * Loads the advertising JSON, copies its shoplinks, shop and sales sections into preferences
     * and GlimmerManager, then redraws the cards on the UI thread.
     */
    private void fetchAdvertising() {
        // The request carries the customer id and the device language in lower case, e.g. lang=fr.
        String url = GlimmerManager.getInstance().serverUrl + "glimmer_get_advertising.php?id_customer=" + GlimmerManager.getInstance().customerId + "&lang=" + Locale.getDefault().getLanguage().toLowerCase();
        JsonUtils.loadJson(url, new JsonUtils.JsonCallback() {
            @Override
            public void onLoaded(JSONObject json) {
                try {
                    // The timestamp is written before any parsing, so a response that fails to
                    // parse still holds off the next fetch for a day.
                    PreferenceManager.getInstance().putLong("lastAdvTime", System.currentTimeMillis());

                    JSONObject jsonShopLinks = JsonUtils.getJSONObject(json, "shoplinks");
                    String shop_link_home = JsonUtils.getString(jsonShopLinks, "shop_link_home");
                    String shop_link_bulb = JsonUtils.getString(jsonShopLinks, "shop_link_bulb");
                    String bulb_video_link = JsonUtils.getString(jsonShopLinks, "bulb_video_link");
                    // The links are stored only when both the home and bulb links are present and
                    // non-empty; otherwise the previous links stay in place.
                    if (shop_link_home !=null && shop_link_bulb !=null) {
                        if (shop_link_home.length() > 0 && shop_link_bulb.length() > 0) {
                            PreferenceManager.getInstance().putString("shop_link_home", shop_link_home);
                            PreferenceManager.getInstance().putString("shop_link_bulb", shop_link_bulb);
                            PreferenceManager.getInstance().putString("bulb_video_link", bulb_video_link);
                            GlimmerManager.getInstance().shopLinkHome = shop_link_home;
                            GlimmerManager.getInstance().shopLinkBulb = shop_link_bulb;
                            GlimmerManager.getInstance().bulbVideoLink = bulb_video_link;
                        }
                    }

                    // Shop values are stored without checks; refreshShopAndSales and showShopCard
                    // treat an empty shop_label as no shop card.
                    JSONObject jsonShop = JsonUtils.getJSONObject(json, "shop");
                    String campaign = JsonUtils.getString(jsonShop, "campaign");
                    String label = JsonUtils.getString(jsonShop, "label");
                    String calltoaction = JsonUtils.getString(jsonShop, "calltoaction");
                    String imageURL = JsonUtils.getString(jsonShop, "imageURL");
                    String targetURL = JsonUtils.getString(jsonShop, "targetURL");
                    PreferenceManager.getInstance().putString("shop_campaign", campaign);
                    PreferenceManager.getInstance().putString("shop_label", label);
                    PreferenceManager.getInstance().putString("shop_calltoaction", calltoaction);
                    PreferenceManager.getInstance().putString("shop_imageURL", imageURL);
                    PreferenceManager.getInstance().putString("shop_targetURL", targetURL);

                    JSONObject jsonSales = JsonUtils.getJSONObject(json, "sales");
                    String sales_campaign = JsonUtils.getString(jsonSales, "campaign");
                    String sales_label = JsonUtils.getString(jsonSales, "label");
                    int sales_duration = JsonUtils.getInt(jsonSales, "duration");
                    String sales_imageURLSale = JsonUtils.getString(jsonSales, "imageURLSale");
                    String sales_imageURLNormal = JsonUtils.getString(jsonSales, "imageURLNormal");
                    int sales_iteration = JsonUtils.getInt(jsonSales, "iteration");
                    PreferenceManager.getInstance().putString("sales_campaign", sales_campaign);
                    PreferenceManager.getInstance().putString("sales_label", sales_label);
                    PreferenceManager.getInstance().putInt("sales_duration", sales_duration);
                    PreferenceManager.getInstance().putString("sales_imageURLSale", sales_imageURLSale);
                    PreferenceManager.getInstance().putString("sales_imageURLNormal", sales_imageURLNormal);
                    // A higher server iteration starts a new promotion round: with stored 2 and
                    // server 3, endOfPromoTimestamp is reset to 0 and 3 is stored; an equal or
                    // lower iteration changes neither value.
                    if (PreferenceManager.getInstance().getInt("sales_iteration", 0)<sales_iteration) {
                        PreferenceManager.getInstance().putLong("endOfPromoTimestamp", 0);
                        PreferenceManager.getInstance().putInt("sales_iteration", sales_iteration);
                    }

                    // Any missing object in the response throws NullPointerException. That skips
                    // every step after it, including this refresh, which runs on the main thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshShopAndSales();
                        }
                    });
                } catch (NullPointerException e) {
                    // Ignore incomplete responses
                }
            }
        });
    }

    /**
     * Decides for each card whether to hide it, download its image first, or show it straight away
     * using the image already cached on GlimmerManager.
     */
    private void refreshShopAndSales() {
        // Reloads store from GlimmerManager so this also works when called from the network
        // callback.
        store = GlimmerManager.getInstance();
        // The sales card needs both a stored sales label and an active promotion; either one
        // missing hides it.
        if (PreferenceManager.getInstance().getString("sales_label", "").length()!=0 && store.isPromoActive()) {
            // darkBitmap serves as the sales image cache; once set, later refreshes skip the
            // download.
            if (store.darkBitmap ==null) {
                loadSalesImage();
            } else {
                showSalesCard();
            }
        } else {
            salesCard.setVisibility(View.GONE);
        }

        // An empty shop label hides the shop card, whatever image is cached.
        if (PreferenceManager.getInstance().getString("shop_label", "").length()==0) {
            shopCard.setVisibility(View.GONE);
        } else {
            if (store.lightBitmap ==null) {
                loadShopImage();
            } else {
                showShopCard();
            }
        }
    }

    /**
     * The stored shop_imageURL is relative to the server URL; the decoded image is cached in
     * store.lightBitmap.
     */
    private void loadShopImage() {
        NetworkLoader.loadImage(store.serverUrl + PreferenceManager.getInstance().getString("shop_imageURL", ""), new NetworkLoader.ImageCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap) {
                // The fragment may have left its activity while the image was loading.
                if (!isAdded()) return;
                // Caching on the shared GlimmerManager lets later refreshes reuse the image
                // instead of loading it again.
                store.lightBitmap = new BitmapDrawable(getResources(), bitmap);
                showShopCard();
            }
        });
    }

    /**
     * Picks the sale or the normal image according to store.usesSaleImage, so calling this again
     * after setPromoEnded can load a different picture.
     */
    private void loadSalesImage() {
        String server = store.serverUrl;
        String url;
        if (store.usesSaleImage()) {
            url = server + PreferenceManager.getInstance().getString("sales_imageURLSale", "");
        } else {
            url = server + PreferenceManager.getInstance().getString("sales_imageURLNormal", "");
        }
        NetworkLoader.loadImage(url, new NetworkLoader.ImageCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap) {
                // Same guard as the shop image: no view work once the fragment has left its
                // activity.
                if (!isAdded()) return;
                store.darkBitmap = new BitmapDrawable(getResources(), bitmap);
                showSalesCard();
            }
        });
    }

    /**
     * Posts to the UI thread because the image callback that calls this may not be on it.
     */
    private void showShopCard() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String text = PreferenceManager.getInstance().getString("shop_label", "");
                String buttonText = PreferenceManager.getInstance().getString("shop_calltoaction", "");
                // The label is checked again because preferences may have changed since the load
                // began.
                if (text.length()==0) {
                    shopCard.setVisibility(View.GONE);
                    return;
                }
                shopCard.setVisibility(View.VISIBLE);
                shopLabel.setText(text);
                shopGotoButton.setText(buttonText);
                shopPicture.setBackground(store.lightBitmap);

                // A display event is sent to the analytics tracker every time the card is shown,
                // tagged with the stored campaign.
                Tracker tracker = ((applicationClass)getActivity().getApplication()).getTracker();
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.ga_go_shop))
                        .setAction(PreferenceManager.getInstance().getString("shop_campaign", "unknown"))
                        .setLabel("displayShopLink")
                        .build());
            }
        });
    }

    /**
     * Starts the countdown ticker once, redraws the countdown right away, and logs a display event
     * only when the promotion is still running.
     */
    private void showSalesCard() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The timer is created a single time; later calls only restart it, so repeated
                // shows never stack several tickers.
                if (salesTimer==null) {
                    salesTimer = new DelayTimer(1000);
                    salesTimer.start(new DelayTimer.TimeoutListener() {
                        @Override
                        public void onTimeout() {
                            updateSalesCountdown();
                        }
                    });
                }
                salesTimer.restart();
                // The immediate call draws the countdown without waiting for the first one-second
                // tick.
                boolean isPromoActive = updateSalesCountdown();

                if (isPromoActive) {
                    Tracker tracker = ((applicationClass) getActivity().getApplication()).getTracker();
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(getString(R.string.ga_conversion))
                            .setAction(PreferenceManager.getInstance().getString("sales_campaign", "unknown"))
                            .setLabel("displaySale")
                            .build());
                }
            }
        });
    }

    /**
     * Returns whether the promotion is still running, hiding or showing the sales card to match;
     * each active call re-arms salesTimer, so ticking stops by itself once the time runs out.
     */
    private boolean updateSalesCountdown() {
        // store is null after onDestroy, and a tick may still arrive at that point.
        if (store==null) {
            salesCard.setVisibility(View.GONE);
            return false;
        }
        // Zero means the promotion is over; any other value is the packed remaining time decoded
        // below.
        long remainingTime = store.getRemainingTime(getActivity());

        // Only the change from visible to zero marks the promo ended and reloads the image; the
        // card is then hidden, so the reload's own updateSalesCountdown call finds it gone and
        // does not trigger another reload.
        if (remainingTime == 0) {
            if (salesCard.getVisibility() == View.VISIBLE) {
                store.setPromoEnded(true);
                loadSalesImage();
            }
            salesCard.setVisibility(View.GONE);
            return false;
        } else {
            salesCard.setVisibility(View.VISIBLE);
            salesPicture.setBackground(store.darkBitmap);
            // The remaining time is packed as decimal digit pairs: DDHHMMSS
            long secs = remainingTime % 100;
            remainingTime /= 100;
            long mins = remainingTime % 100;
            remainingTime /= 100;
            long hrs = remainingTime % 100;
            remainingTime /= 100;
            // Example: 1023045 gives 45 seconds, 30 minutes, 2 hours and 1 day; only two digits of
            // days survive the final modulo, so 123 days would show as 23.
            long days = remainingTime % 100;
            salesDaysText.setText(store.padNumber(days));
            salesHoursText.setText(store.padNumber(hrs));
            salesMinutesText.setText(store.padNumber(mins));
            salesSecondsText.setText(store.padNumber(secs));
            salesTitle.setText(PreferenceManager.getInstance().getString("sales_label", ""));
            // Re-arming here keeps the once-per-second tick going only while time remains.
            salesTimer.restart();
            return true;
        }
    }

    /**
     * Called from onResume as well as by the pager, so every step here must tolerate running more
     * than once.
     */
    @Override
    public void onShow() {
        refreshAlarmStatus();

        // The screen view is reported only when an activity and an application are present.
        if (getActivity()!=null && getActivity().getApplication()!=null) {
            Tracker tracker = ((applicationClass) getActivity().getApplication()).getTracker();
            tracker.setScreenName("HomeFragment");
            tracker.enableAdvertisingIdCollection(true);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        startRefreshing();
        // Paired with onHide, which calls BulbManager.startTimer when the screen is left.
        BulbManager.getInstance().pauseAll();
        BulbManager.getInstance().setOn(true);
    }

    @Override
    public boolean onKeyPressed(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Stops both timers of this screen and hands control back to BulbManager's timer.
     */
    @Override
    public void onHide() {
        if (salesTimer!=null) salesTimer.cancel();
        BulbManager.getInstance().startTimer();
        stopRefreshing();
    }

    /**
     * The result code is not used; each branch checks the permission state on store directly, so
     * the outcome depends only on what the user changed in the settings screen.
     */
    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Matches the write-settings request made in onClick and in onRequestPermissionsResult.
        if (requestCode == 9786) {
            if (!store.needsWriteSettings()) {
                LogManager.getInstance().logEntry("TAG", "CODE_WRITE_SETTINGS_PERMISSION success");
                if (store.needsNotificationPolicy()) {
                    // Night mode needs both permissions, so a missing notification-policy access
                    // sends the user on to that screen under the second request code, handled
                    // below.
                    startActivityForResult(new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS), 9732);
                } else {
                    // The switch was unchecked while waiting; it is checked again before the
                    // toggle, and the refresh then redraws from the new state.
                    nightModeSwitch.setChecked(true);
                    store.toggleNightMode();
                    refreshAlarmStatus();
                }
            }
        }
        // Matches the notification-policy request; on success night mode is turned on as in the
        // branch above.
        if (requestCode == 9732) {
            if (!store.needsNotificationPolicy()) {
                LogManager.getInstance().logEntry("TAG", "MY_CODE_DO_NOT_DISTURB_PERMISSION success");
                nightModeSwitch.setChecked(true);
                store.toggleNightMode();
                refreshAlarmStatus();
            }
        }
    }

    /**
     * Shop, sales, navigation and bulb-management clicks return straight away; only the night-mode
     * and alert-sleep switches fall through to refreshAlarmStatus at the end.
     */
    @Override
    public void onClick(View v) {
        // After onDestroy store is null and every click is ignored.
        if (store==null) return;
        applicationClass app = (applicationClass)getActivity().getApplication();
        Tracker t = app.getTracker();
        // A Facebook app-events logger is created on each click alongside the analytics tracker.
        com.facebook.appevents.AppEventsLogger logger = com.facebook.appevents.AppEventsLogger.newLogger(getActivity());
        switch (v.getId()) {
            // The button and the picture lead to the same shop link.
            case R.id.goto_shop:
            case R.id.shop_picture:
                t.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.ga_go_shop))
                        .setAction(PreferenceManager.getInstance().getString("shop_campaign", "unknown"))
                        .setLabel("clickShopLink")
                        .build());
                logger.logEvent("clickShopLink");

                try {
                    String url = PreferenceManager.getInstance().getString("shop_targetURL", "");
                    // The special target value facebook opens Facebook through store instead of a
                    // browser URL.
                    if (url.equalsIgnoreCase("facebook")) {
                        store.openFacebook(getActivity());
                        return;
                    } else {
                        String campaign = PreferenceManager.getInstance().getString("shop_campaign", "unknown");
                        // Campaign tags are appended to the target, e.g. a campaign of summer
                        // gives ?utm_medium=glimmer&utm_campaign=glimmer&utm_source=summer.
                        url = url + "?utm_medium=glimmer&utm_campaign=glimmer&utm_source=" + campaign;
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(url));
                        startActivity(browserIntent);
                        return;
                    }
                } catch (ActivityNotFoundException anfe) {
                    // Do nothing
                }
                // Reached only when no activity could handle the browser intent.
                return;

            case R.id.sales_picture:
                t.send(new HitBuilders.EventBuilder()
                    .setCategory(getString(R.string.ga_conversion))
                    .setAction(PreferenceManager.getInstance().getString("sales_campaign", getString(R.string.ga_click)))
                    .setLabel("clickSale")
                    .build());
                logger.logEvent(getString(R.string.ga_from_home));
                // Opens the payment screen using the GlimmerManager context.
                getActivity().startActivity(new Intent(GlimmerManager.getInstance().context, paymentNewActivity.class));
                return;

            case R.id.alarm_settings:
            case R.id.main_alarm_background:
                // Both the alarm settings entry and the alarm background open page 1101 through
                // PageManager.
                PageManager.getInstanceOrNull().gotoFragment(getActivity(), PageManager.getInstanceOrNull().activity.pager, 1101);
                return;

            case R.id.night_mode_settings:
                PageManager.getInstanceOrNull().gotoFragment(getActivity(), PageManager.getInstanceOrNull().activity.pager, 1103);
                return;

            case R.id.alert_sleep_settings:
                // Alert-sleep settings open the same page number as night-mode settings.
                PageManager.getInstanceOrNull().gotoFragment(getActivity(), PageManager.getInstanceOrNull().activity.pager, 1103);
                return;

            case R.id.manage_bulbs:
                // Mirrors refreshBulbList: with bulbs the button manages them, without any it
                // opens the stored bulb shop link.
                if (BulbManager.getInstance().bulbs.size()!=0) {
                    getActivity().startActivity(new Intent(GlimmerManager.getInstance().context, manageBulbsActivity.class));
                } else {
                    Intent bulbIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(store.shopLinkBulb));
                    // FLAG_ACTIVITY_NO_HISTORY keeps the opened browser page out of the back stack
                    // once the user leaves it.
                    bulbIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    startActivity(bulbIntent);
                }
                return;

            case R.id.open_clock:
                t.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.ga_night_clock))
                        .setAction(getString(R.string.ga_click))
                        .setLabel(getString(R.string.ga_manual))
                        .build());
                logger.logEvent(getString(R.string.ga_night_clock));
                store.openClock(1);
                return;

            case R.id.night_mode:
                t.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.ga_night_mode))
                        .setAction(getString(R.string.ga_click))
                        .setLabel(getString(R.string.ga_manual))
                        .build());
                logger.logEvent(getString(R.string.ga_night_mode));
                // Write-settings access is checked first, then notification-policy access; night
                // mode is toggled only when neither is missing.
                if (store.needsWriteSettings()) {
                    // From Android M the user grants this on a system settings screen whose result
                    // comes back through onActivityResult; older versions go through
                    // requestPermissions and onRequestPermissionsResult, using the same request
                    // code.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                        startActivityForResult(intent, 9786);
                    } else {
                        requestPermissions(new String[]{Manifest.permission.WRITE_SETTINGS}, 9786);
                    }
                    // The switch is reset to off while the permission is pending, so it reflects
                    // the real state if the user backs out.
                    nightModeSwitch.setChecked(false);
                    return;
                }

                if (store.needsNotificationPolicy()) {
                    startActivityForResult(new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS), 9732);
                    nightModeSwitch.setChecked(false);
                    return;
                }

                // Both permissions are in place here, so the toggle goes through and the status is
                // redrawn below.
                store.toggleNightMode();
                break;

            case R.id.alert_sleep:
                t.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.ga_alert_sleep))
                        .setAction(getString(R.string.ga_click))
                        .setLabel(getString(R.string.ga_automatic))
                        .build());
                logger.logEvent(getString(R.string.ga_alert_sleep));
                // The switch's checked state after the click becomes the new setting; it is
                // persisted and the next alarm is recomputed.
                store.makePhoneNotify = alertSleepSwitch.isChecked();
                PreferenceManager.getInstance().putBoolean("makePhoneNotify", store.makePhoneNotify);
                store.setNextAlarm();
                break;

            default:
                // Clicks from any other view do nothing.
                return;
        }
        refreshAlarmStatus();
    }

    /**
     * Binds every view and click listener before the first refreshAlarmStatus, because that
     * refresh touches the cards at once and the other views in its delayed callback.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreated();
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        store = GlimmerManager.getInstance();

        alarmBackground = (LinearLayout)view.findViewById(R.id.main_alarm_background);
        alarmBackground.setOnClickListener(this);
        alarmTimeText = (TextView)view.findViewById(R.id.hour_alarm);
        alarmAmPmText = (TextView)view.findViewById(R.id.hour_alarm_ampm);
        alarmDayText = (TextView)view.findViewById(R.id.day_alarm);

        nightModeSwitch = (StyledSwitch)view.findViewById(R.id.night_mode);
        nightModeSwitch.setOnClickListener(this);
        nightModeStatusText = (TextView)view.findViewById(R.id.night_mode_status);
        nightModeDetailText = (TextView)view.findViewById(R.id.night_mode_detail);

        view.findViewById(R.id.night_mode_settings).setOnClickListener(this);

        alertSleepSwitch = (StyledSwitch)view.findViewById(R.id.alert_sleep);
        alertSleepSwitch.setOnClickListener(this);
        alertSleepStatusText = (TextView)view.findViewById(R.id.alert_sleep_status);
        alertSleepDetailText = (TextView)view.findViewById(R.id.alert_sleep_detail);

        view.findViewById(R.id.alert_sleep_settings).setOnClickListener(this);

        view.findViewById(R.id.alarm_settings).setOnClickListener(this);
        view.findViewById(R.id.night_mode_settings).setOnClickListener(this);
        view.findViewById(R.id.alert_sleep_settings).setOnClickListener(this);
        view.findViewById(R.id.open_clock).setOnClickListener(this);

        salesPicture = (ImageView)view.findViewById(R.id.sales_picture);
        salesPicture.setOnClickListener(this);
        salesTitle = (TextView)view.findViewById(R.id.sales_title);
        salesCard = view.findViewById(R.id.sales_card);
        // Both cards start hidden and become visible only once refreshShopAndSales finds data and
        // an image for them.
        salesCard.setVisibility(View.GONE);
        salesDaysText = (TextView)view.findViewById(R.id.sales_days);
        salesHoursText = (TextView)view.findViewById(R.id.sales_hrs);
        salesMinutesText = (TextView)view.findViewById(R.id.sales_mins);
        salesSecondsText = (TextView)view.findViewById(R.id.sales_secs);

        shopCard = view.findViewById(R.id.shop_card);
        shopCard.setVisibility(View.GONE);

        shopLabel = (TextView)view.findViewById(R.id.shop_label);
        shopGotoButton = (Button)view.findViewById(R.id.goto_shop);
        shopPicture = (ImageView)view.findViewById(R.id.shop_picture);
        shopGotoButton.setOnClickListener(this);
        shopPicture.setOnClickListener(this);

        manageBulbsButton = (Button)view.findViewById(R.id.manage_bulbs);
        bulbList = (LinearLayout)view.findViewById(R.id.bulblist);
        view.findViewById(R.id.manage_bulbs).setOnClickListener(this);

        // Must stay after all views are bound; the synchronous card refresh would otherwise reach
        // unbound card views.
        refreshAlarmStatus();

        return view;
    }

    /**
     * Clearing store makes refreshAlarmStatus, onClick and updateSalesCountdown return early, and
     * clearing alarmTimeText stops the pending delayed refresh from touching views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        store = null;
        alarmTimeText = null;
        alarmAmPmText = null;
        alarmDayText = null;
        nightModeSwitch = null;
    }

    /**
     * Only the bulb-list refresh is stopped here; onHide also cancels the sales timer and restarts
     * BulbManager's timer.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopRefreshing();
    }

    /**
     * Only the pre-M write-settings request uses this path; a cancelled request gives an empty
     * grantResults and nothing happens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 9786: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LogManager.getInstance().logEntry("TAG", "CODE_WRITE_SETTINGS_PERMISSION success");
                    if (store.needsNotificationPolicy()) {
                        startActivityForResult(new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS), 9732);
                    } else {
                        nightModeSwitch.setChecked(true);
                        store.toggleNightMode();
                        refreshAlarmStatus();
                    }
                }
            }
        }
    }

    /**
     * Reloads store before onShow, since onShow and the refreshes it starts depend on it.
     */
    @Override
    public void onResume() {
        super.onResume();
        store = GlimmerManager.getInstance();
        onShow();
    }
}
