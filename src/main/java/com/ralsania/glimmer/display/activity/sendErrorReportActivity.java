/*
 * Lets the user write a message and send it, with an archived log file attached, through an email
 * app. A click first checks that storage permission is held and asks for it if not;
 * onRequestPermissionsResult then sends the report once it is granted. sendReport sets reportSent
 * only when the attachment exists and the email intent was started. When the user comes back,
 * onResume shows a thank-you message and closes the screen.
 */
package com.ralsania.glimmer.display.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralsania.glimmer.R;
import com.ralsania.glimmer.applicationClass;
import com.ralsania.glimmer.framework.core.GlimmerManager;
import com.ralsania.glimmer.framework.core.LogManager;
import com.ralsania.glimmer.framework.core.ScreenManager;
import com.ralsania.glimmer.framework.tools.CrashReporter;

import java.io.File;

public class sendErrorReportActivity extends Activity implements View.OnClickListener {
	private GlimmerManager appConfig;
	private boolean reportSent = false;
	private boolean hasStoragePermission = false;
	/**
	 * Passed with the permission request so onRequestPermissionsResult can match its answer.
	 */
	private final int permissionRequestCode = 890;

	private void sendReport() {
		// When no error report is pending, asks CrashReporter to prepare one before it is written
		// to the log.
		if (appConfig.errorReport == null || appConfig.errorReport.equals(""))
		{
			CrashReporter.getInstance().prepareReport(this);
		}
		LogManager.getInstance().logEntry("ERROR REPORTER", appConfig.errorReport);
		// Flushing before archiving puts the report entry and any buffered lines into the archived
		// file.
		LogManager.getInstance().flush();
		String archiveLogFile = LogManager.getInstance().archiveLogFile();
		// Cleared so the same report is not logged again on the next send.
		appConfig.errorReport = "";
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, GlimmerManager.appName + " BUG report");
		emailIntent.putExtra(Intent.EXTRA_TEXT, ((EditText)findViewById(R.id.et_message)).getText());
		File f = new File(archiveLogFile);
		if (f.exists() && f.canRead())
		{
			// The authority is the package name plus ".glimmerprovider" and must match the
			// FileProvider declared for the app, or getUriForFile throws.
			emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName() + ".glimmerprovider", f));
			startActivity(emailIntent);
			reportSent = true;
		}
		else
		{
			Toast.makeText(this, "Attachment Error", Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void onClick(View view)
	{
		if (!hasStoragePermission)
		{
			ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE

			}, permissionRequestCode);
			return;
		}
		this.sendReport();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_send_error_report);
		ScreenManager.getInstance().applyOrientation(this, false);
        appConfig = GlimmerManager.getInstance();
        findViewById(R.id.bt_send_report).setOnClickListener(this);
        // Only write permission is checked here; the missing_permission hint stays visible unless
        // it is granted.
        hasStoragePermission = ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE
		) == PackageManager.PERMISSION_GRANTED;

		if (hasStoragePermission) {
			findViewById(R.id.missing_permission).setVisibility(View.INVISIBLE);
		}
        reportSent = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case permissionRequestCode: {
				// Counts as granted when the first result, for the read permission listed first in
				// the request, is granted; an empty result array counts as denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					hasStoragePermission = true;
					this.sendReport();
				} else {
					appConfig.showMessage(AlertDialog.BUTTON_POSITIVE, "We can't send the report", this);
				}
			}
		}
	}

	@Override
    protected void onResume() {
    	super.onResume();
		if (reportSent)
		{
			appConfig.showMessage(AlertDialog.BUTTON_POSITIVE, "THANK YOU !!", this);
			this.finish();
		}

		applicationClass application = (applicationClass) getApplication();
		Tracker tracker = application.getTracker();
		tracker.setScreenName("SendErrorActivity");
		tracker.enableAdvertisingIdCollection(true);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());

	}
}
