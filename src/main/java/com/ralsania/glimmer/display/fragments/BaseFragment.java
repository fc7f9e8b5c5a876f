/*
 * Base fragment that writes lifecycle events to LogManager under logTag and reports resume and
 * pause to PageManager. Subclasses set their tag with setLogInfo and call onCreated from their
 * view creation. store holds the GlimmerManager singleton and is fetched again on each onShow.
 */
package com.ralsania.glimmer.display.fragments;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.ralsania.glimmer.framework.core.GlimmerManager;
import com.ralsania.glimmer.framework.core.LogManager;
import com.ralsania.glimmer.framework.core.PageManager;

/**
 * Class that handles all generic functionality of a fragment.
 */
public class BaseFragment extends Fragment implements ScreenListener {
    public String logTag= "base fragment";
    public int logCode = 0;
    public GlimmerManager store = GlimmerManager.getInstance();

    /**
     * Call before the lifecycle methods run, or entries are logged under the default tag.
     */
    public void setLogInfo(int code, String tag) {
        this.logTag = tag;
        this.logCode = code;
    }

    public void onCreated() {
        super.getActivity();

        LogManager.getInstance().logEntry(logTag, "ON CREATE");
        // onResume also reports the fragment as resumed, so a newly created fragment is reported
        // to PageManager twice.
        PageManager.getInstanceOrNull().onFragmentResumed(this);

    }

    @Override
    public void onHide() {
        LogManager.getInstance().logEntry(logTag, "ON HIDE");
    }

    @Override
    public void onShow() {
        // The singleton is fetched again so the field matches the current instance each time the
        // screen shows.
        this.store = GlimmerManager.getInstance();
        LogManager.getInstance().logEntry(logTag, "ON SHOW");
    }

    @Override
    public boolean onKeyPressed(int keyCode, KeyEvent keyEvent) {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogManager.getInstance().logEntry(logTag, "ON DESTROY");

    }

    @Override
    public void onValuesChanged(int hour, int minute, int viewId) {
        // Values are not zero-padded: hour 7 and minute 5 log as "ON TIME PICKER 7:5".
        LogManager.getInstance().logEntry(logTag, "ON TIME PICKER " + hour + ":" + minute);
    }

    @Override
    public void onPause() {
        super.onPause();

        LogManager.getInstance().logEntry(logTag, "ON PAUSE");
        // Pairs with the registration in onResume.
        PageManager.getInstanceOrNull().onFragmentDetached(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogManager.getInstance().logEntry(logTag, "ON RESUME ");
        PageManager.getInstanceOrNull().onFragmentResumed(this);
    };


    @Override
    public void onStop() {
        super.onStop();
        LogManager.getInstance().logEntry(logTag, "ON STOP");
    };

    @Override
    public void onStart() {
        super.onStart();
        LogManager.getInstance().logEntry(logTag, "ON START ");
    };
}
