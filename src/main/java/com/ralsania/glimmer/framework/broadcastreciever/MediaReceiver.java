/*
 * Logs four storage broadcasts with the path from the intent's data URI: media scanner started,
 * media scanner finished, media mounted and media unmounted. It takes no other action.
 */
package com.ralsania.glimmer.framework.broadcastreciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralsania.glimmer.framework.core.LogManager;

public class MediaReceiver extends BroadcastReceiver {
	
	
	private String tag="mainStorageReciever";

	public MediaReceiver() {

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only these four actions are matched. Any other action falls through every branch and
		// nothing is logged.
		if ( intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_STARTED )) {
			LogManager.getInstance().logEntry(tag, "MEDIA SCANNER STARTING SCANNING "+intent.getData().getPath());			
		} else 
		if ( intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED )) {
			LogManager.getInstance().logEntry(tag, "MEDIA SCANNER FINISHED SCANNING "+intent.getData().getPath());			
		} else 
		if ( intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED )) {
			LogManager.getInstance().logEntry(tag, "MEDIA MOUNTED "+intent.getData().getPath());			
		} 
		else 
		if ( intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED )) {
			LogManager.getInstance().logEntry(tag, "MEDIA REMOVED "+intent.getData().getPath());			
		} 

	}

}
