/*
 * Shows the payment introduction text with a typewriter effect and leads on to the payment choice
 * screen. onCreate stops at once when PageManager has no instance. Otherwise it starts billing
 * setup, loads the pay_intro string into fullText and schedules the typewriter runnable. onResume
 * restarts that runnable and onPause stops it, and onResume also reports a screen view to the
 * analytics tracker.
 */
package com.ralsania.glimmer.display.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralsania.glimmer.R;
import com.ralsania.glimmer.applicationClass;
import com.ralsania.glimmer.framework.core.GlimmerManager;
import com.ralsania.glimmer.framework.core.PageManager;
import com.ralsania.glimmer.framework.core.ScreenManager;

public class paymentIntroduceActivity extends Activity implements View.OnClickListener {

	private static String logTag = "paymentIntroduceActivity";

	private GlimmerManager appConfig;
	private TextView textView;
    private String fullText = "";      // the full text to display
    private String visibleText = "";   // the partial text shown so far
    private Handler handler = new Handler();

	  // Runnable that reveals up to two more characters at a time
    private Runnable typewriter = new Runnable() {
        @Override
        public void run() {
            int len = visibleText.length();
            if (len < fullText.length()) {
            	if (len+1 < fullText.length())
            	{
            		visibleText = fullText.substring(0, len + 2);
            	}
            	else
            	{
            		visibleText = fullText.substring(0, len + 1);
            	}
                textView.setText(visibleText);
                // Dropping any pending post first keeps a single chain running, so a second start
                // does not double the reveal speed.
                handler.removeCallbacks(typewriter);
                handler.postDelayed(typewriter, 20); // delay between steps in ms
            }
        }
    };

    @Override
    public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.next_bt:
				Intent intent = new Intent(this, paymentChooseActivity.class);
				startActivity(intent);
				finish();
				break;
		}
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_payment_introduce);
		ScreenManager.getInstance().applyOrientation(this, false);
        appConfig = GlimmerManager.getInstance();
        if (PageManager.getInstanceOrNull() == null)
        {
        	this.finish();
        	return;
        }

        appConfig.startBillingSetup();

        Button validButton = (Button)findViewById(R.id.next_bt);
        validButton.setOnClickListener(this);

        fullText = this.getResources().getString(R.string.pay_intro);
		textView = (TextView)findViewById(R.id.tv_text);
		textView.setTypeface(appConfig.lightFont);

        // onResume posts the same runnable right after onCreate, and removing it first stops two
        // chains from running.
        handler.removeCallbacks(typewriter);
        handler.postDelayed(typewriter, 200);

        
	}

    @Override
    protected void onPause() {
    	super.onPause();
        handler.removeCallbacks(typewriter);
    }
    
	public void onResume() {
	    super.onResume();
        // visibleText is not reset, so after a pause the reveal goes on from where it stopped, 200
        // ms after resuming.
        handler.removeCallbacks(typewriter);
        handler.postDelayed(typewriter, 200);
	    applicationClass application = (applicationClass) getApplication();
	    Tracker tracker = application.getTracker();
	    tracker.setScreenName("PaymentIntroduceActivity");
	    tracker.enableAdvertisingIdCollection(true);
	    tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
