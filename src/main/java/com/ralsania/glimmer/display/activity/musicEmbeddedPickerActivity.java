/*
 * Lets the user pick one of five bundled sounds, preview it and save it as the current music
 * setting. Row clicks go through onClick, which checks one row, enables the play button and
 * records the title and asset name. The play and save buttons use onTouch instead, which runs an
 * action only when the finger is lifted on the same view it went down on. Previews go through the
 * shared MediaPlayerManager, and the play icon's alpha doubles as its enabled flag. onCreate ends
 * with restoreSelection, which re-checks the sound already saved.
 */
package com.ralsania.glimmer.display.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsania.glimmer.R;
import com.ralsania.glimmer.framework.core.GlimmerManager;
import com.ralsania.glimmer.framework.core.LogManager;
import com.ralsania.glimmer.framework.core.MediaPlayerManager;

public class musicEmbeddedPickerActivity extends Activity implements View.OnClickListener, View.OnTouchListener {

    private GlimmerManager settings;

    private LinearLayout saveButton;
    private LinearLayout playButton;
    private ImageView playIcon;

    private ImageView ducksCheckbox, farmCheckbox, forestCheckbox, oceanCheckbox, volcanoCheckbox;

    private String logTag = "musicEmbeddedPickerActivity";

    /**
     * Id of the view that last got ACTION_DOWN, or 0 when no press is pending; handleTouchUp acts
     * only when the lifted view has this id.
     */
    private int pendingTouchId = 0;

    /**
     * Title and asset file of the checked row; both stay null until a row is selected or restored.
     */
    private String selectedTitle = null;

    private String selectedFile = null;


    private void restoreSelection() {
        clearCheckboxes();

        // Nothing is restored when mp3ToPlayBefore is null or ten characters or fewer, and all
        // checkboxes stay off.
        if (settings.mp3ToPlayBefore == null || settings.mp3ToPlayBefore.length() <= 10) {
            return;
        }

        // The label decides which stored value is read. It must split on ':' into exactly three
        // parts with from_assets in the middle, so "x:from_assets:before_alarm_farm.mp3" restores
        // the farm row, and values from other sources are ignored.
        String path = settings.getMusicLabel() == R.string.pre_alarm_music ? settings.mp3ToPlayBefore : settings.mp3ToPlayAfter;
        String[] tokens = path.split(":");
        if (tokens == null || tokens.length != 3 || (!tokens[1].equals("from_assets"))) {
            return;
        }
        if (tokens[2].equals("before_alarm_ducks.mp3")) {
            ducksCheckbox.setImageResource(R.drawable.checkbox_on);
            selectSound(R.string.ducks, "before_alarm_ducks.mp3");
        }
        if (tokens[2].equals("before_alarm_farm.mp3")) {
            farmCheckbox.setImageResource(R.drawable.checkbox_on);
            selectSound(R.string.farm, "before_alarm_farm.mp3");
        }
        if (tokens[2].equals("before_alarm_forest.mp3")) {
            forestCheckbox.setImageResource(R.drawable.checkbox_on);
            selectSound(R.string.forest, "before_alarm_forest.mp3");
        }
        if (tokens[2].equals("before_alarm_ocean.mp3")) {
            oceanCheckbox.setImageResource(R.drawable.checkbox_on);
            selectSound(R.string.ocean, "before_alarm_ocean.mp3");
        }
        if (tokens[2].equals("before_alarm_volcano.mp3")) {
            volcanoCheckbox.setImageResource(R.drawable.checkbox_on);
            selectSound(R.string.volcano, "before_alarm_volcano.mp3");
        }
    }

    /**
     * Runs the button's action once per press: the id must match the pending ACTION_DOWN, and it
     * is reset to 0 so a repeated ACTION_UP does nothing.
     */
    private void handleTouchUp(int viewId) {
        if (pendingTouchId != viewId) {
            return;
        }
        pendingTouchId = 0;
        switch (viewId) {
            case R.id.play:
                togglePlayback();
                break;
            case R.id.saveAlarm:
                // Saves the title, with the asset name behind a from_assets: prefix, which is the
                // marker restoreSelection looks for.
                settings.setMusic(selectedTitle, "from_assets:" + selectedFile);
                finish();
                break;
        }
    }

    /**
     * Full alpha enables the play button. If a preview is playing, prepareAsset loads the new file
     * so the preview follows the selection; startPlayback is not called here.
     */
    private void selectSound(int titleResId, String filename) {
        playIcon.setAlpha(1.0F);
        selectedTitle = getString(titleResId);
        selectedFile = filename;
        if (MediaPlayerManager.getInstance().isPlaying()) {
            playSelectedSound();
        }
    }

    /**
     * Turns every checkbox off; onClick calls it before checking one, so only one row shows as
     * checked.
     */
    private void clearCheckboxes() {
        ducksCheckbox.setImageResource(R.drawable.checkbox_off);
        farmCheckbox.setImageResource(R.drawable.checkbox_off);
        forestCheckbox.setImageResource(R.drawable.checkbox_off);
        oceanCheckbox.setImageResource(R.drawable.checkbox_off);
        volcanoCheckbox.setImageResource(R.drawable.checkbox_off);
    }

    private void togglePlayback() {
        // Alpha below 1 means no sound has been selected yet, so play does nothing.
        if (playIcon.getAlpha() < 1.0F) {
            return;
        }
        if (MediaPlayerManager.getInstance().isPlaying()) {
            MediaPlayerManager.getInstance().stopPlayback();
            playIcon.setImageResource(R.drawable.play);
        } else {
            // The file is loaded before startPlayback, and the icon then shows pause.
            playSelectedSound();
            MediaPlayerManager.getInstance().startPlayback();
            playIcon.setImageResource(R.drawable.pause);
        }
    }

    private void playSelectedSound() {
        MediaPlayerManager.getInstance().prepareAsset(selectedFile);
    }

    /**
     * Stops any preview and dims the play icon to 0.5, which togglePlayback treats as disabled
     * until selectSound runs again.
     */
    private void stopPreview() {
        if (MediaPlayerManager.getInstance().isPlaying()) {
            MediaPlayerManager.getInstance().stopPlayback();
        }
        playIcon.setImageResource(R.drawable.play);
        playIcon.setAlpha(0.5F);
    }


    @Override   // radio button clicked by user
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.ducks:
                clearCheckboxes();
                ducksCheckbox.setImageResource(R.drawable.checkbox_on);
                selectSound(R.string.ducks, "before_alarm_ducks.mp3");

                break;

            case R.id.farm:
                clearCheckboxes();
                farmCheckbox.setImageResource(R.drawable.checkbox_on);
                selectSound(R.string.farm, "before_alarm_farm.mp3");

                break;
            case R.id.forest:
                clearCheckboxes();
                forestCheckbox.setImageResource(R.drawable.checkbox_on);
                selectSound(R.string.forest, "before_alarm_forest.mp3");

                break;
            case R.id.ocean:
                clearCheckboxes();
                oceanCheckbox.setImageResource(R.drawable.checkbox_on);
                selectSound(R.string.ocean, "before_alarm_ocean.mp3");

                break;
            case R.id.volcano:
                clearCheckboxes();
                volcanoCheckbox.setImageResource(R.drawable.checkbox_on);
                selectSound(R.string.volcano, "before_alarm_volcano.mp3");

                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_embedded_music_picker);

        LogManager.getInstance().logEntry(logTag, "ON CREATE");
        settings = GlimmerManager.getInstance();

        TextView tv;

        tv = ((TextView) findViewById(R.id.saveAlarmLabel));
        tv.setTypeface(settings.thinFont);

        saveButton = (LinearLayout) findViewById(R.id.saveAlarm);
        saveButton.setOnTouchListener(this);

        playButton = (LinearLayout) findViewById(R.id.play);
        playButton.setOnTouchListener(this);

        playIcon = (ImageView) findViewById(R.id.play_bt);

        // Runs before restoreSelection, so the play button starts disabled and is enabled again
        // only if a saved sound is found.
        stopPreview();

        tv = ((TextView) findViewById(R.id.title));
        tv.setText(settings.getMusicLabel());


        ducksCheckbox = (ImageView) findViewById(R.id.ducks_checkbox);
        farmCheckbox = (ImageView) findViewById(R.id.farm_checkbox);
        forestCheckbox = (ImageView) findViewById(R.id.forest_checkbox);
        oceanCheckbox = (ImageView) findViewById(R.id.ocean_checkbox);
        volcanoCheckbox = (ImageView) findViewById(R.id.volcano_checkbox);

        ((LinearLayout) findViewById(R.id.ducks)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.farm)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.forest)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.ocean)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.volcano)).setOnClickListener(this);

        // Must run after the checkbox views are looked up, since it sets their images.
        restoreSelection();
    }

    @Override
    public void onPause() {
        super.onPause();

        stopPreview();
    }

    @Override   // user pressed on the button
    public boolean onTouch(View v, MotionEvent e) {
        int eventAction = e.getAction();
        switch (eventAction) {
            case MotionEvent.ACTION_DOWN:
                pendingTouchId = v.getId();
                // Translucent highlight while pressed, cleared on ACTION_UP; other actions are
                // ignored.
                v.setBackgroundColor(0x33ccfffc);
                break;
            case MotionEvent.ACTION_UP:
                handleTouchUp(v.getId());
                v.setBackgroundColor(Color.TRANSPARENT);
                break;
            default:
                break;
        }

        // Returning true consumes the whole gesture, so these buttons respond only through this
        // listener.
        return true;
    }


}
