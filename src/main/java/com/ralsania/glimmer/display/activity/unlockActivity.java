/*
 * Lets a user unlock the paid version by typing a code that the server checks, or move on to the
 * purchase screen. updateUnlockView shows either the thank-you text or the code form, depending on
 * isPaid. A send click hands the code to a background thread that calls the unlock endpoint. Back
 * on the UI thread, the result either marks the app paid and closes the screen, or shows an error
 * and rebuilds the form.
 */
package com.ralsania.glimmer.display.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralsania.glimmer.R;
import com.ralsania.glimmer.applicationClass;
import com.ralsania.glimmer.framework.core.GlimmerManager;
import com.ralsania.glimmer.framework.core.LogManager;
import com.ralsania.glimmer.framework.core.PreferenceManager;
import com.ralsania.glimmer.framework.core.ScreenManager;
import com.ralsania.glimmer.framework.tools.NetworkLoader;

public class unlockActivity extends Activity implements View.OnClickListener {

	private GlimmerManager appConfig;
	private Thread unlockThread;

	/**
	 * String resources use [br], [b] and [/b] as markup; each is turned into its HTML tag before
	 * Html.fromHtml renders it.
	 */
	private void updateUnlockView() {
		if (appConfig.isPaid) {
			String message = this.getString(R.string.buy_done);
			message = message.replace("[br]", "<br>");
			message = message.replace("[b]", "<b>");
			message = message.replace("[/b]", "</b>");
			((TextView) findViewById(R.id.buy_intro_txt)).setText("");
			((TextView) findViewById(R.id.buy_message_txt)).setText(Html.fromHtml(message));
			((EditText) findViewById(R.id.buy_input)).setVisibility(View.INVISIBLE);
			((Button) findViewById(R.id.buy_send)).setVisibility(View.INVISIBLE);
			((TextView) findViewById(R.id.buy_intro2_txt)).setVisibility(View.INVISIBLE);
			((Button) findViewById(R.id.get_unlock)).setVisibility(View.INVISIBLE);
		} else {
			// The unpaid branch restores the form and its listeners, which also undoes the hiding
			// done by showLoading.
			String message = this.getString(R.string.buy_intro);
			message = message.replace("[br]", "<br>");
			message = message.replace("[b]", "<b>");
			message = message.replace("[/b]", "</b>");
			((TextView) findViewById(R.id.buy_intro_txt)).setText(Html.fromHtml(message));
			((TextView) findViewById(R.id.buy_message_txt)).setText("");
			message = this.getString(R.string.buy_intro2);
			message = message.replace("[br]", "<br>");
			message = message.replace("[b]", "<b>");
			message = message.replace("[/b]", "</b>");
			((TextView) findViewById(R.id.buy_intro2_txt)).setText(Html.fromHtml(message));
			((EditText) findViewById(R.id.buy_input)).setVisibility(View.VISIBLE);
			((Button) findViewById(R.id.buy_send)).setVisibility(View.VISIBLE);
			((Button) findViewById(R.id.buy_send)).setOnClickListener(this);
			((TextView) findViewById(R.id.buy_intro2_txt)).setVisibility(View.VISIBLE);
			((Button) findViewById(R.id.get_unlock)).setVisibility(View.VISIBLE);
			((Button) findViewById(R.id.get_unlock)).setOnClickListener(this);
		}
	}

	private void sendUnlockCode(final String code) {
		// Called first so customerId is set before the request URL is built.
		appConfig.initCustomerId();
		// Only one request runs at a time; a click while one is pending does nothing. The field is
		// cleared only on the UI thread after the answer arrives.
		if (unlockThread == null) {
			unlockThread = new Thread("image") {
				@Override
				public void run() {
					// The code is encoded with Uri.encode so spaces or an ampersand in it cannot
					// break the query string.
					final String urlString = GlimmerManager.getInstance().serverUrl + "glimmer_unlock.php?id_customer=" + GlimmerManager.getInstance().customerId + "&unlock_code=" + Uri.encode(code);
					final String HTMLResponse;
					LogManager.getInstance().logEntry("send unlock", "customer_id=" + GlimmerManager.getInstance().customerId + " code=" + code);
					HTMLResponse = NetworkLoader.loadHTML(urlString);
					// Views and dialogs may only be touched on the UI thread, so the result is
					// handled through runOnUiThread.
					runOnUiThread(new Runnable() {
						public void run() {
							// Only a reply of "ok", in any letter case, unlocks; any other reply
							// is treated as a failure.
							if (HTMLResponse.equalsIgnoreCase("ok")) {
								GlimmerManager.getInstance().isPaid = true;
								// Stored in preferences so the paid state outlasts this process,
								// besides the in-memory isPaid flag.
								PreferenceManager.getInstance().putBoolean("isPaidApplication", true);
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(unlockActivity.this);
								alertDialogBuilder.setMessage(R.string.thanks_title).setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									}
								});
								AlertDialog alertDialog = alertDialogBuilder.create();
								alertDialog.show();
								LogManager.getInstance().logEntry("send unlock", "OK !");
								finish();
							} else {
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(unlockActivity.this);
								alertDialogBuilder.setMessage(R.string.inapp_purchasing_error).setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									}
								});
								AlertDialog alertDialog = alertDialogBuilder.create();
								alertDialog.show();
								LogManager.getInstance().logEntry("send unlock", "KO :(");
								updateUnlockView();
							}
							unlockThread = null;
						}
					});
				}
			};
			unlockThread.start();
		}
	}

	private void showLoading() {
		((TextView) findViewById(R.id.buy_message_txt)).setText(R.string.loading_content);
		((EditText) findViewById(R.id.buy_input)).setVisibility(View.INVISIBLE);
		((Button) findViewById(R.id.buy_send)).setVisibility(View.INVISIBLE);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.buy_send) {
			String code = ((EditText) findViewById(R.id.buy_input)).getText().toString();
			// Codes shorter than three characters are ignored without feedback.
			if (code.length() > 2) {
				sendUnlockCode(code);
				// Runs after the thread starts; it replaces the message with the loading text and
				// hides the input and send button.
				showLoading();
			}

		} else {
			// Any other registered click, which here is get_unlock, opens the purchase screen and
			// closes this one.
			Intent intent = new Intent(this, paymentNewActivity.class);
			startActivity(intent);
			finish();
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_unlock_code);
		ScreenManager.getInstance().applyOrientation(this, false);
		appConfig = GlimmerManager.getInstance();
		updateUnlockView();
	}

	public void onResume() {
		super.onResume();
		applicationClass application = (applicationClass) getApplication();
		Tracker tracker = application.getTracker();
		tracker.setScreenName("UnlockActivity");
		tracker.enableAdvertisingIdCollection(true);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
