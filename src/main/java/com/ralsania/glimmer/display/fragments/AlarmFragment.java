/*
 * Shows the user's alarms from the shared GlimmerManager store in a RecyclerView, with a help view
 * shown when the list is empty, and handles the add-alarm button. Each time the screen is shown it
 * refreshes the list, sends a screen view to the analytics tracker and schedules the translation
 * and rating prompt checks one second later; hiding the screen cancels a check that has not yet
 * run. The add button either shows the premium offer or resets the store's alarm selection and
 * opens newAlarmClockActivity.
 */
package com.ralsania.glimmer.display.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralsania.glimmer.R;
import com.ralsania.glimmer.applicationClass;
import com.ralsania.glimmer.display.activity.newAlarmClockActivity;
import com.ralsania.glimmer.display.adapter.AlarmAdapter;
import com.ralsania.glimmer.framework.core.GlimmerManager;

/**
 * Lists the alarms and lets the user add new ones.
 */
public class AlarmFragment extends BaseFragment implements View.OnClickListener {
    private GlimmerManager alarmStore;
    private View zeroAlarmsView;
    private RecyclerView alarmList;

    private AlarmAdapter alarmAdapter;

    private Handler handler = new Handler();
    /**
     * Posted from onShow, so it runs on the handler's thread; it returns without prompting if the
     * store has not been set.
     */
    private Runnable promptCheckTask = new Runnable() {
        @Override
        public void run() {
            if (alarmStore == null) {
                return;
            }
            alarmStore.checkTranslationPrompt();
            alarmStore.checkRatePrompt();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs the base class's logging and PageManager registration before the view is inflated.
        super.onCreated();
        View root = inflater.inflate(R.layout.fragment_alarms, container, false);
        alarmStore = GlimmerManager.getInstance();

        zeroAlarmsView = root.findViewById(R.id.zero_alarms_help);
        alarmList = (RecyclerView) root.findViewById(R.id.list);
        alarmList.setLayoutManager(new LinearLayoutManager(getActivity()));
        alarmList.setItemAnimator(new DefaultItemAnimator());
        alarmAdapter = new AlarmAdapter(getActivity());
        alarmList.setAdapter(alarmAdapter);
        // The adapter receives the help view so that it can switch it on or off as the alarm count
        // changes.
        alarmAdapter.setEmptyView(zeroAlarmsView);

        root.findViewById(R.id.addAlarm).setOnClickListener(this);

        return root;
    }

    @Override
    public void onShow() {
        // onShow can arrive before onCreateView has built the adapter; nothing is refreshed or
        // scheduled in that case.
        if (alarmAdapter == null) {
            return;
        }
        alarmAdapter.notifyDataSetChanged();
        alarmAdapter.updateEmptyView();

        // Schedule promptCheckTask to run in a second
        handler.removeCallbacks(promptCheckTask);
        // Because pending runs are removed first, repeated onShow calls within the second leave
        // only one check pending.
        handler.postDelayed(promptCheckTask, 1000);
        // Analytics are sent only while the fragment is attached to an activity with an
        // application.
        if (getActivity() != null && getActivity().getApplication() != null) {
            Tracker t = ((applicationClass) getActivity().getApplication()).getTracker();
            t.setScreenName("AlarmFragment");
            t.enableAdvertisingIdCollection(true);
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }


    @Override
    public boolean onKeyPressed(int keyCode, KeyEvent keyEvent) {
        // Returning false leaves every key unhandled by this screen.
        return false;
    }

    @Override
    public void onHide() {
        // A check still pending when the screen hides is dropped, so no prompt appears after
        // leaving.
        handler.removeCallbacks(promptCheckTask);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.addAlarm:
                // Users who have not paid and already have more than two alarms get the upgrade prompt instead.
                if (!alarmStore.isPaid && alarmStore.alarms.size() > 2) {
                    // With three alarms, size() > 2 holds and the offer is shown; with two, the
                    // user may add a third. The click is logged to analytics and app events first.
                    applicationClass application = (applicationClass) getActivity().getApplication();
                    Tracker t = application.getTracker();
                    t.send(new HitBuilders.EventBuilder()
                            .setCategory(getString(R.string.ga_conversion))
                            .setAction(getString(R.string.ga_click))
                            .setLabel(getString(R.string.ga_from_alarms))
                            .build()
                    );
                    AppEventsLogger.newLogger(getActivity())
                            .logEvent(getString(R.string.ga_from_alarms));

                    alarmStore.showPremiumOffer(getActivity());
                    // Skips opening the alarm editor.
                    return;
                }

                // The editor opens only when showBugWarning() returns false.
                if (!alarmStore.showBugWarning()) {
                    // The selection lives on the shared store rather than in the intent, so it is
                    // reset here before the activity starts.
                    alarmStore.currentAlarm = null;
                    alarmStore.selectedAlarmIndex = -1;
                    Intent intent = new Intent(getActivity(), newAlarmClockActivity.class);
                    startActivity(intent);
                }
                break;
        }
    }
}
