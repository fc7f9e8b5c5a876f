/*
 * Drives navigation between five screens whose ids, 1100 to 1104, each map to a fragment class,
 * and tracks the shown fragment and its id as shared state. gotoFragment refuses invalid or
 * already current ids, and updateFragment then reuses a fragment found by its tag or creates one.
 * With a ViewPager it only switches to page id % 10 and leaves the tracking to
 * onViewPagerFragmentChanged. Without one it replaces the content frame in a transaction, sends
 * onHide and onShow, records the new fragment and notifies listeners. The lifecycle hooks, key
 * dispatch and time forwarding all act on that current fragment, which must implement
 * ScreenListener and extend BaseFragment.
 */
package com.ralsania.glimmer.framework.core;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import com.codetroopers.betterpickers.timepicker.TimePickerBuilder;
import com.ralsania.glimmer.R;
import com.ralsania.glimmer.display.activity.glimmerActivity;
import com.ralsania.glimmer.display.fragments.AlarmFragment;
import com.ralsania.glimmer.display.fragments.BaseFragment;
import com.ralsania.glimmer.display.fragments.HomeFragment;
import com.ralsania.glimmer.display.fragments.ScreenListener;
import com.ralsania.glimmer.display.fragments.SetupAlarmFragment;
import com.ralsania.glimmer.display.fragments.SetupNightModeFragment;
import com.ralsania.glimmer.display.fragments.SetupOtherFragment;
import com.ralsania.glimmer.framework.listeners.IndexToggleListener;

import java.util.ArrayList;

public class PageManager {
    /**
     * Created lazily by getInstance; getInstanceOrNull lets callers check for it without creating
     * it.
     */
    private static PageManager instance;
    public glimmerActivity activity;
    private String logTag="page manager";
    private String fragmentPrefix = "GFragment_";

    /**
     * Starts at 0, so any valid id differs from it before the first navigation.
     */
    private int currentFragmentId=0;


    private ArrayList<IndexToggleListener> listeners;
    /**
     * Set by updateFragment, onViewPagerFragmentChanged and onFragmentViewCreated, and null until
     * one of them runs.
     */
    private Fragment currentFragment=null;

    public static PageManager getInstance() {
        if (instance==null)
            instance=new PageManager();

        return instance;
    }

    public static PageManager getInstanceOrNull() {
        return instance;
    }

    public int getCurrentFragmentId(){return currentFragmentId;}
    /**
     * Buckets an id by thousands, testing the highest range first: 3500 gives 3000, 2500 gives
     * 2000, and 1104 or any id up to 2000 gives 1000.
     */
    public static int normalizeFragmentId(int nextFragmentId) {
        if(nextFragmentId > 3000)
            return 3000;
        if(nextFragmentId > 2000)
            return 2000;

        return 1000;
    }
    /**
     * Reports currentFragmentId, not a target, so it must run after that field is updated; a null
     * list means no calls.
     */
    private void notifyListeners(boolean reverse){
        if(listeners!=null){
            for(int i=0;i<listeners.size();i++){
                listeners.get(i).onItemToggled(getCurrentFragmentId(), reverse);
            }
        }
    }
    private boolean gotoFragment(final FragmentActivity activity, ViewPager viewPager, int nextFragmentId, boolean reverse) {
        LogManager.getInstance().logEntry(logTag, "gotoLink  " + nextFragmentId);

        // Each refusal path only logs and falls through to return false, leaving the current
        // fragment unchanged.
        if(activity == null)
            LogManager.getInstance().logEntry(logTag, "activity is null !!!");
        else {

            if (!isValidFragmentId(nextFragmentId)) {
                LogManager.getInstance().logEntry(logTag, "updateFragment : the fragment or activity you want is not found");
            } else {

                if (nextFragmentId != currentFragmentId) {
                    return updateFragment(activity, viewPager, nextFragmentId, reverse);
                } else {
                    LogManager.getInstance().logEntry(logTag, "updateFragment : the fragment or activity you want is the same ! (" + nextFragmentId + ")");
                }
            }
        }

        return false;
    }
    private boolean updateFragment(FragmentActivity activity, ViewPager viewPager, int nextFragmentId, boolean reverse) {
        FragmentManager fm = activity.getSupportFragmentManager();

        // Saved before anything changes so the outgoing fragment can be sent onHide once the
        // transaction starts.
        Fragment previousFragment = currentFragment;
        boolean isNew=false;

        LogManager.getInstance().logEntry(logTag, "updateFragment : nextFragmentId = " + nextFragmentId);

        Fragment nextFragment = findFragment(fm, viewPager, nextFragmentId);


        if (nextFragment == null) {
            LogManager.getInstance().logEntry(logTag, "updateFragment : nextFragment null, we crate a new one");
            nextFragment= createFragment(nextFragmentId);
            // A freshly created fragment is not sent onShow further down; this flag records that.
            isNew=true;
        }

        if (viewPager != null) {
            // The last digit is the page index, so 1103 selects page 3. This path returns true
            // without touching currentFragment, currentFragmentId or the listeners;
            // onViewPagerFragmentChanged sets those instead.
            int pageIndex = nextFragmentId % 10;
            LogManager.getInstance().logEntry(logTag, "updateFragment : setCurrentItem = " + pageIndex);
            viewPager.setCurrentItem(pageIndex);
            return true;
        } else {
            try {
                FragmentTransaction transaction = fm.beginTransaction();

                if (previousFragment != null) {
                      ((ScreenListener)previousFragment).onHide();
                }

                // Only ids that normalize to 2000 get custom animations, and reverse picks which
                // pair; other ids get none.
                switch(normalizeFragmentId(nextFragmentId)) {
                    case 2000: {
                        if(reverse){
                            transaction.setCustomAnimations(R.anim.exit_left_anim, R.anim.exit_left_anim);
                        }else{
                            transaction.setCustomAnimations(R.anim.enter_right_anim, R.anim.exit_right_anim);
                        }
                        break;
                    }
                }



                // The tag, such as GFragment_1102, is what findFragment searches for next time,
                // which lets this fragment be reused.
                transaction.replace(R.id.content_frame,nextFragment,fragmentPrefix + nextFragmentId);


                if(!isNew) ((ScreenListener) nextFragment).onShow();

                // The new state is stored after commit, so a throw from commit leaves
                // currentFragment and currentFragmentId on the old page.
                transaction.commit();
                currentFragment = nextFragment;

                currentFragmentId = nextFragmentId;
                notifyListeners(reverse);
                LogManager.getInstance().logEntry(logTag, "updateFragment currentFragmentId : NOW " + currentFragmentId);
                // Makes the activity rebuild its options menu for the new page.
                activity.supportInvalidateOptionsMenu();

                return true; // Fragment creation/recreation was success
            } catch (IllegalStateException e) {
                return false;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
    }
    public boolean gotoFragment(final FragmentActivity activity, ViewPager viewPager, int nextFragmentId) {
        return gotoFragment(activity, viewPager, nextFragmentId, false);
    }
    /**
     * Accepts the five ids 1100 through 1104, the same ones createFragment builds.
     */
    public boolean isValidFragmentId(int id) {
        switch (id) {
            case 1100:
                return true;
            case 1101:
                return true;
            case 1102:
                return true;
            case 1103:
                return true;
            case 1104:
                return true;
        }
        return false;
    }

    /**
     * Returns null for any other id; each new fragment receives its id and a name through
     * setLogInfo.
     */
    public Fragment createFragment(int fragmentId) {
        LogManager.getInstance().logEntry(logTag,"createFragment : "+fragmentId);

        Fragment fragment = null;

        if(fragmentId==1100){
            fragment = new HomeFragment();
            ((BaseFragment)fragment).setLogInfo(fragmentId, "home");
        }
        if(fragmentId==1101){
            fragment = new AlarmFragment();
            ((BaseFragment)fragment).setLogInfo(fragmentId, "alarms");
        }
        if(fragmentId==1102) {
            fragment = new SetupAlarmFragment();
            ((BaseFragment)fragment).setLogInfo(fragmentId, "setup alarm");
        }
        if(fragmentId==1103) {
            fragment = new SetupNightModeFragment();
            ((BaseFragment)fragment).setLogInfo(fragmentId, "setup night mode");
        }
        if(fragmentId==1104) {
            fragment = new SetupOtherFragment();
            ((BaseFragment)fragment).setLogInfo(fragmentId, "setup others");
        }
        return  fragment;
    }
    /**
     * With a ViewPager it searches the pager's tag for page id % 10, otherwise the tag
     * updateFragment assigned; null means not found.
     */
    public Fragment findFragment(FragmentManager fm,ViewPager viewPager, int fragmentId){
        String fragmentName="";
        if(viewPager!=null) {
            // tag under which the view pager adapter registers its fragments
              fragmentName = "android:switcher:" + viewPager.getId() + ":" + (fragmentId % 10);

        }else{
            fragmentName = fragmentPrefix + fragmentId;
        }
        return fm.findFragmentByTag(fragmentName);
    }

    public void forwardTimeSet(int hour, int minute, int reference){
        // The values go only to the current fragment, which must implement ScreenListener.
        if(currentFragment!=null){
            ((ScreenListener)currentFragment).onValuesChanged(hour, minute, reference);
        }
    }

    /**
     * Compares logCode rather than identity, so a recreated instance of the current page still
     * triggers onShow, which goes to currentFragment, not to the fragment passed in.
     */
    public void onFragmentResumed(Fragment fragment){
        if(currentFragment!=null){
            if(((BaseFragment)fragment).logCode == ((BaseFragment)currentFragment).logCode){
                ((ScreenListener)currentFragment).onShow();
            }
        }
    }
    public void onFragmentDetached(Fragment fragment){
        // Only detaching the current fragment sends onHide; any other fragment is ignored.
        if(fragment.equals(currentFragment)){
            ((ScreenListener)currentFragment).onHide();
        }
    }

    /**
     * Handles changes made by the pager: it hides the old fragment, then records and shows the new
     * one. The caller supplies the id because the pager path in updateFragment stores nothing.
     */
    public void onViewPagerFragmentChanged(Fragment fragment, int fragmentId){
        LogManager.getInstance().logEntry(logTag,"----------->!!!!!! fragmentUpdatedByViewPager : "+fragmentId);

        if(currentFragment!=null){
            ((ScreenListener)currentFragment).onHide();
        }

        currentFragment = fragment;
        currentFragmentId = fragmentId;
        LogManager.getInstance().logEntry(logTag,"fragmentUpdatedByViewPager currentFragmentId : NOW "+currentFragmentId);
        ((ScreenListener)currentFragment).onShow();
    }
    /**
     * Passes reference to the picker unchanged and shows it through the activity's support
     * fragment manager with the custom theme.
     */
    public void showTimePicker(final FragmentActivity activity, int reference){
        new TimePickerBuilder()
                .setFragmentManager(activity.getSupportFragmentManager())
                .setStyleResId(R.style.MyCustomBetterPickerTheme)
                .setReference(reference)
                .show();
    }


    public void onFragmentViewCreated(BaseFragment fragment) {
        // A fragment whose logCode equals currentFragmentId takes over as currentFragment, so a
        // recreated instance of the shown page replaces the stored reference.
        if(fragment.logCode==currentFragmentId) {
            LogManager.getInstance().logEntry(logTag,"dans onCreateView on dit que " + fragment.logCode + " == " + currentFragmentId);
            currentFragment = fragment;
        }
    }

    /**
     * Returns false when no fragment is current; otherwise the fragment's onKeyPressed result
     * decides whether the key counts as handled.
     */
    public boolean dispatchKeyEvent(int keyCode, KeyEvent event) {
        if(currentFragment!=null){
            return ((ScreenListener)currentFragment).onKeyPressed(keyCode, event);
        }
        return false;
    }
}
