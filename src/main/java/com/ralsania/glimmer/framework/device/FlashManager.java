package com.ralsania.glimmer.framework.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.ralsania.glimmer.framework.core.GlimmerManager;
import com.ralsania.glimmer.framework.core.LogManager;

/**
 * Drives the torch through the legacy Camera API. The camera stays open while the torch is on.
 */
public class FlashManager
{
	private static FlashManager instance;
	private Camera cameraInstance = null;
	private boolean flashOn = false;

	private Context context;


	static public FlashManager getInstance() {

		if(instance==null){
			instance = new FlashManager();
		}
		return instance;
	}


	private boolean ensureContext()
	{
		if (context == null)
			context = GlimmerManager.getInstance().context;
		return context != null;
	}


	/** Flash with default parameter (makeNew) */
	public boolean setFlash(boolean on) {return setFlash(on, true);}
	/**
	 * makeNew true opens a fresh camera on every "on" and releases it on "off". With false, "off"
	 * only stops the preview, and the open camera is used again whenever one is held.
	 */
	public boolean setFlash(boolean on , boolean makeNew)
	{
		if (!ensureContext()){
			return false;
		}
		try
		{
			if (context.getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_CAMERA_FLASH))
			{
				if (on)
				{
					LogManager.getInstance().logEntry("FLASH","on" );
					if(makeNew  || cameraInstance==null ){
						LogManager.getInstance().logEntry("FLASH","on init destroy");
						this.cameraInstance = Camera.open();
						Camera.Parameters parameters = this.cameraInstance.getParameters();
						parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
						this.cameraInstance.setParameters(parameters);

						// startPreview needs a preview target. An off-screen SurfaceTexture serves
						// because nothing is displayed.
						SurfaceTexture surface = new SurfaceTexture(0);
						this.cameraInstance.setPreviewTexture(surface);
					}
					this.cameraInstance.startPreview();
					cameraInstance.autoFocus(new Camera.AutoFocusCallback() {
						@Override public void onAutoFocus(boolean success, Camera camera) {
						}
					});
					flashOn = true;
				}
				else
				{
					if(cameraInstance!=null){
						LogManager.getInstance().logEntry("FLASH","off" );
						cameraInstance.stopPreview();
						// With makeNew false, the camera is kept open for the next "on".
						if(makeNew){
							LogManager.getInstance().logEntry("FLASH","off destroy" );
							cameraInstance.release();
							cameraInstance = null;
						}

					}
					flashOn = false;
				}
			}
			// Also returns true on devices without a flash, where nothing is done.
			return true;
		}
		catch (Exception e)
		{
			LogManager.getInstance().logEntry("flashLight",e.getMessage());
		}
		catch (Error e)
		{
			LogManager.getInstance().logEntry("flashLight",e.getMessage());
		}
		return false;
	}


}
