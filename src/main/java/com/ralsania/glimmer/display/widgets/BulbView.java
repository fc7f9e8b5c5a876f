/*
 * Shows one Bluetooth bulb as a list row with its name, address and a status icon or spinner, and
 * turns taps into actions on that bulb. Call bind first: it stores the bulb and theme, inflates
 * the dark or light layout, finds the child views and then calls refresh. When a finger lifts, a
 * tap near the right edge over the visible status icon of a connected bulb toggles its power. Any
 * other tap sets the bulb as BulbManager's selected bulb, then opens bulbActivity if the bulb is
 * already registered, or asks for a name if it is not.
 */
package com.ralsania.glimmer.display.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralsania.glimmer.R;
import com.ralsania.glimmer.display.activity.bulbActivity;
import com.ralsania.glimmer.framework.bluetooth.bulb.BluetoothBulb;
import com.ralsania.glimmer.framework.core.BulbManager;
import com.ralsania.glimmer.framework.core.GlimmerManager;

public class BulbView extends LinearLayout {
	public TextView nameView;
	public TextView addressView;

	public ImageView statusView;
	public ProgressBar progressBar;
	private BluetoothBulb bulb;
	private boolean dark = false;

	private Context context = null;

	public BulbView(Context c) {
		super(c);
		this.context = c;
	}

	/**
	 * selectedBulb is shared state: bulbActivity and the rename dialog's button both act on
	 * whatever bulb was selected here.
	 */
	private void openOrRename() {
		BulbManager.getInstance().selectedBulb = bulb;
		// ampoule déjà connue ? on ouvre son écran, sinon on demande un nom
		if (BulbManager.getInstance().hasBulb(bulb.getAddress())) {
			getContext().startActivity(new Intent(GlimmerManager.getInstance().context, bulbActivity.class));
		} else {
			showRenameDialog();
		}

	}


	/**
	 * Redraws the row from the bulb's current state, so call it again after name, registration or
	 * connection changes. It does nothing until a bulb has been bound.
	 */
	public void refresh() {
		if (bulb == null) {
			return;
		}

		// A null or empty name falls back to the model.
		if (bulb.getName() != null && bulb.getName().length() > 0) {
			nameView.setText(bulb.getName());
		} else {
			nameView.setText(bulb.getModel());
		}
		addressView.setText(bulb.getAddress());

		// Unregistered bulbs get neither an icon nor a spinner, so the connection state is only
		// shown for bulbs already in BulbManager.
		if (BulbManager.getInstance().hasBulb(bulb.getAddress()) == false) {
			statusView.setVisibility(GONE);
			progressBar.setVisibility(GONE);
			return;
		}

		if (bulb.isConnecting()) {
			statusView.setVisibility(GONE);
			progressBar.setVisibility(VISIBLE);
		} else {
			statusView.setVisibility(VISIBLE);
			progressBar.setVisibility(GONE);
			// Only the drawable depends on the theme. A connected bulb gets an enabled power icon,
			// and an offline bulb gets a disabled offline icon.
			if (this.dark) {
				if (bulb.isConnected()) {
					statusView.setImageResource(R.drawable.ic_power_dark);
					statusView.setEnabled(true);
				} else {
					statusView.setEnabled(false);
					statusView.setImageResource(R.drawable.ic_bulb_offline_dark);
				}
			} else {
				if (bulb.isConnected()) {
					statusView.setImageResource(R.drawable.ic_power);
					statusView.setEnabled(true);
				} else {
					statusView.setEnabled(false);
					statusView.setImageResource(R.drawable.ic_bulb_offline);
				}
			}


		}

	}

	/**
	 * The bulb and theme are stored even when context is null, but the views are then not created
	 * and refresh is not called.
	 */
	public void bind(BluetoothBulb bulb, boolean dark) {
		this.bulb = bulb;
		this.dark = dark;
		if (context == null) {
			return;
		}
		if (dark) {
			inflate(context, R.layout.widget_bulb_button_dark, this);
		} else {
			inflate(context, R.layout.widget_bulb_button, this);
		}
		nameView = (TextView) findViewById(R.id.name);
		addressView = (TextView) findViewById(R.id.address);

		statusView = (ImageView) findViewById(R.id.status);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);

		refresh();

	}

	/**
	 * The close button reads BulbManager's selectedBulb, not this row's field. It names that bulb
	 * from the typed text, registers it, sets auto-reconnect from the manager's on state, and
	 * refreshes this row so the icon appears. It always returns true.
	 */
	public boolean showRenameDialog() {
		final Dialog dialog = new Dialog(BulbView.this.getContext());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_bulb_name);

		final EditText nameEditText = (EditText) dialog.findViewById(R.id.bulb_name);

		Button dialogButton = (Button) dialog.findViewById(R.id.close);
		dialogButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				BulbManager.getInstance().selectedBulb.setName(nameEditText.getText().toString());

				BulbManager.getInstance().addBulb(BulbManager.getInstance().selectedBulb);

				BulbManager.getInstance().selectedBulb.setAutoReconnect(BulbManager.getInstance().isOn());

				BulbView.this.refresh();

				dialog.dismiss();
			}
		});

		dialog.show();

		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// un appui sur la vue de statut (à droite) d'une ampoule connectée agit sur l'ampoule,
			// ailleurs on ouvre l'ampoule
			float density = 3;
			if (getResources() != null) {
				density = getResources().getDisplayMetrics().density;
			}
			// The touch zone reaches 40 dp left of the status icon. For example, with a width of
			// 1080, an icon width of 144 and density 3, a tap with x > 1080 - 144 - 120 = 816
			// toggles power.
			int delta = 40;
			if (statusView.getVisibility() == VISIBLE && this.bulb.isConnected() && event.getX() > (this.getWidth() - statusView.getWidth()
					- delta * density)) {

				this.bulb.togglePower();
			} else {
				openOrRename();
			}

		}
		// The event is still passed on to the default dispatch after acting on it.
		return super.dispatchTouchEvent(event);
	}

	public BluetoothBulb getBulb() {
		return bulb;
	}

}
