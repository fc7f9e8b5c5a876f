/*
 * Shows the about screen: it loads the about text resource, inserts the version, turns its bracket
 * markers into HTML for a text view with tappable links, and makes several views open one external
 * web page. The promotional block is collapsed unless the app is paid and the stored "bastion"
 * preference is "unlocked" or "done".
 */
package com.ralsania.glimmer.display.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsania.glimmer.R;
import com.ralsania.glimmer.framework.core.GlimmerManager;
import com.ralsania.glimmer.framework.core.PreferenceManager;
import com.ralsania.glimmer.framework.core.ScreenManager;

public class aboutActivity extends Activity implements OnClickListener {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires the title feature to be requested before setContentView, so this call
		// must stay above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about);
		ScreenManager.getInstance().applyOrientation(this, false);
		
		String about = this.getString(R.string.about_screen);
				
		GlimmerManager appInfo = GlimmerManager.getInstance();
		if (GlimmerManager.getInstance() != null) {		
			// Only the literal "_version_" placeholder is replaced; text without it passes through
			// unchanged.
			about = about.replace("_version_", GlimmerManager.version);
		}

		// turn [link]host[/link] markers into html anchors
		int index = about.indexOf("[link]");
		String link;
		// Each pass rewrites only the first [link]…[/link] pair and then searches the whole string
		// again. The loop stops when no opening marker is left or when a closing marker is
		// missing.
		while (index != -1) {

			int start = about.indexOf("[link]");
			int end = about.indexOf("[/link]");
			
			if (start == -1 || end == -1) {
				break;
			}
			
			// The offsets 6 and 7 are the lengths of "[link]" and "[/link]", so only the text
			// between the markers is taken.
			link = about.substring(start + 6, end);
			
			String before = about.substring(0, start);
			about = before + "<a href=\"http://" + link + "\">"+ link + "</a>" + about.substring(end + 7);
			
			index = about.indexOf("[link]");
		}
		
		
		about = about.replace("[br]", "<br>");		
		about = about.replace("[b]", "<b>").replace("[/b]", "</b>");		
		TextView tv_about = (TextView) this.findViewById(R.id.about_txt);		
		tv_about.setText(Html.fromHtml(about));		
		// Without LinkMovementMethod the anchors produced by Html.fromHtml would show as links but
		// would not respond to taps.
		tv_about.setMovementMethod(LinkMovementMethod.getInstance());
		
		TextView txt_title = (TextView) findViewById(R.id.title_txt);
		
		TextView txt_bluelagoon = (TextView) findViewById(R.id.bluelagoon_txt);
		txt_bluelagoon.setOnClickListener(this);
		
		ImageView img_bluelagoon = (ImageView) findViewById(R.id.bluelagoon_img);
		img_bluelagoon.setOnClickListener(this);
		
		String bastionStatus = PreferenceManager.getInstance().getString("bastion", "");
		LinearLayout linearLayout_gratis = (LinearLayout) findViewById(R.id.appgratis);
		// The block stays visible only when isPaid is true and the preference is "unlocked" or
		// "done". Any other value, including the default empty string, collapses it.
		if(!appInfo.isPaid || (!bastionStatus.equals("unlocked") && !bastionStatus.equals("done")))
		{
			ViewGroup.LayoutParams p = linearLayout_gratis.getLayoutParams();
			// The block is collapsed by shrinking its layout params instead of changing its
			// visibility. This runs in onCreate, before the first layout pass.
			p.height = 0;
			p.width = 1;
		}
		else 
		{
			linearLayout_gratis.setOnClickListener(this);
			TextView txt_bluegratis = (TextView) findViewById(R.id.appgratis_txt);
		}

	}

	@Override
	public void onClick(View v) {
		
		// Every registered view lands here, and v is ignored, so each click opens the same page.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.pixoto.com/sample_user"));
		// NO_HISTORY keeps the browser activity off the back stack once the user leaves it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		startActivity(intent);
				
	}
}
