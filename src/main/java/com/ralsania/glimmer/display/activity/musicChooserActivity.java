/*
 * Shows four sound sources under a header row that can't be selected, and stores the user's choice
 * through GlimmerManager. The ringtone and alarm rows open the system ringtone picker with request
 * code 5. onActivityResult then saves the picked title and path, or the default sound when nothing
 * was picked, and closes the screen. The music row needs isPaid and otherwise logs a conversion
 * event and starts a purchase. The default row either opens musicEmbeddedPickerActivity or saves
 * the default sound, depending on which music setting is being edited.
 */
package com.ralsania.glimmer.display.activity;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralsania.glimmer.R;
import com.ralsania.glimmer.applicationClass;
import com.ralsania.glimmer.display.adapter.ChooserListAdapter;
import com.ralsania.glimmer.framework.core.GlimmerManager;
import com.ralsania.glimmer.framework.core.LogManager;
import com.ralsania.glimmer.framework.core.PageManager;
import com.ralsania.glimmer.framework.ringtones.PathHolder;

import java.util.ArrayList;

/**
 * Lets the user choose the source of the sound to play
 */
public class musicChooserActivity extends ListActivity {

    private GlimmerManager settings;

    private String logTag = "musicChooserActivity";

    private ChooserListAdapter chooserAdapter;

    private TextView titleView;


    @Override   // when user has picked a sound from the ringtone picker
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled picker leaves this screen open and the setting unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 5:
                    // A null URI means the picker returned no sound, for example from its silent
                    // entry, and it is saved as the default sound with an empty path.
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (uri != null) {
                        Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
                        String title = ringtone.getTitle(this);
                        settings.setMusic(title, uri.getPath());
                    }
                    else {
                        settings.setMusic(getString(R.string.default_sound), "");
                    }

                    finish();


                    break;
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_music_chooser);

        LogManager.getInstance().logEntry(logTag , "ON CREATE");
        settings = GlimmerManager.getInstance();

        TextView tv = ((TextView) findViewById(R.id.title));
        // getMusicLabel returns a string resource id, and onListItemClick also compares it with
        // pre_alarm_music to tell which setting is being edited.
        tv.setText(settings.getMusicLabel());



        // onListItemClick relies on this row order: ringtones, alarms, music, default sound.
        ArrayList<PathHolder> content = new ArrayList<>();
        PathHolder unit = new PathHolder();
        unit.folder = getString(R.string.ringtones);
        unit.step = 2;
        content.add(unit);

        unit = new PathHolder();
        unit.folder = getString(R.string.alarms);
        unit.step = 3;
        content.add(unit);

        unit = new PathHolder();
        unit.folder = getString(R.string.music);
        unit.step =3;
        content.add(unit);

        unit = new PathHolder();
        unit.folder = getString(R.string.default_sound);
        unit.step =4;

        content.add(unit);

        chooserAdapter = new ChooserListAdapter(GlimmerManager.getInstance().context, getLayoutInflater(), R.layout.rowchooserlist, content);




        final View header = getLayoutInflater().inflate(R.layout.rowheader, null);
        this.titleView = (TextView) header.findViewById(R.id.title);
        this.titleView.setText(R.string.select_source);



        final ListView lv = getListView();

        // The header is added with isSelectable false, so it takes list position 0 but produces no
        // clicks.
        lv.addHeaderView(header, null, false);
        lv.setAdapter(chooserAdapter);

        chooserAdapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Positions count the header, so subtracting one turns them into indexes into content; a
        // click on the alarms row arrives as 2 and becomes 1.
        position --;

        if (position == 0) {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, this.getText(R.string.select_tone));
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri)null);
            // Both picker rows use request code 5, the only code onActivityResult handles.
            startActivityForResult(intent, 5);
        }

        if (position == 1) {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, this.getText(R.string.select_tone));
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri)null);
            startActivityForResult(intent, 5);
        }

        if (position == 2) {

            // Unpaid users go to the purchase flow. The click is first logged as a conversion
            // event to Google Analytics and to Facebook's app event logger, and the screen stays
            // open.
            if (! settings.isPaid) {
                Tracker t = ((applicationClass) getApplication()).getTracker();

                t.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.ga_conversion))
                        .setAction(getString(R.string.ga_click))
                        .setLabel(getString(R.string.ga_from_music))
                        .build());

                com.facebook.appevents.AppEventsLogger.newLogger(this).logEvent(getString(R.string.ga_from_music));

                settings.startPurchase(this);
                return;
            }

            // Launched from the activity held by PageManager rather than from this one, after
            // which this screen closes.
            PageManager.getInstanceOrNull().activity.startActivity(new Intent(PageManager.getInstanceOrNull().activity, musicPickerActivity.class));
            finish();
        }

        if (position == 3) {

            // The default row opens the embedded sound picker only while pre-alarm music is being
            // edited; for any other setting it saves the default sound with an empty path.
            if (settings.getMusicLabel() == R.string.pre_alarm_music) {
                PageManager.getInstanceOrNull().activity.startActivity(new Intent(PageManager.getInstanceOrNull().activity, musicEmbeddedPickerActivity.class));

            } else {
                settings.setMusic(getString(R.string.default_sound), "");
            }
            finish();
        }

    }


}
