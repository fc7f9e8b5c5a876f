/*
 * Shows a placeholder view when there are no bulbs. Its youtube view opens the video whose id is
 * held in GlimmerManager.bulbVideoLink. The YouTube app scheme is tried first, and if no activity
 * handles it, the same id is opened as a web page.
 */
package com.ralsania.glimmer.display.widgets;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import com.ralsania.glimmer.R;
import com.ralsania.glimmer.framework.core.GlimmerManager;

public class NoBulbView extends LinearLayout {
  private Context context = null;

  public NoBulbView(Context c) {
    super(c);
    this.context = c;
    inflate(c, R.layout.widget_no_bulb_view, this);
    bindYoutubeClick();
  }

  private void bindYoutubeClick() {
    this.findViewById(R.id.youtube).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        openYoutube();
      }
    });
  }

  private void openYoutube() {
    Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd"
        + ".youtube:" + GlimmerManager.getInstance().bulbVideoLink));
    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v="
        + GlimmerManager.getInstance().bulbVideoLink));
    // ActivityNotFoundException means no app claims the vnd.youtube scheme, so the browser intent
    // is used instead.
    try {
      context.startActivity(appIntent);
    } catch (ActivityNotFoundException ex) {
      context.startActivity(webIntent);
    }
  }
}
