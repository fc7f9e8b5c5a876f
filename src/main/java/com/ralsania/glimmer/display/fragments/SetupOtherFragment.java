/*
 * Builds the settings page of links and extras: each item's tap in onClick either starts an
 * activity or calls a GlimmerManager helper. onCreateView sets which of the premium and developer
 * items are visible, based on the promo state and the paid flag. The visible flag lets taps
 * through only between onShow and onHide, and onDestroy clears settings so that a later onShow
 * does nothing.
 */
package com.ralsania.glimmer.display.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralsania.glimmer.R;
import com.ralsania.glimmer.applicationClass;
import com.ralsania.glimmer.display.activity.aboutActivity;
import com.ralsania.glimmer.display.activity.paymentNewActivity;
import com.ralsania.glimmer.display.activity.sendErrorReportActivity;
import com.ralsania.glimmer.display.activity.unlockActivity;
import com.ralsania.glimmer.display.activity.wfc2016Activity;
import com.ralsania.glimmer.display.activity.wfchdActivity;
import com.ralsania.glimmer.framework.core.GlimmerManager;

public class SetupOtherFragment extends BaseFragment implements OnClickListener
{

	private static String logTag = "settings activity";
	private GlimmerManager settings;
	/**
	 * True only between onShow and onHide; onClick ignores taps while it is false.
	 */
	private boolean visible;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreated();
		View rootView = inflater.inflate(R.layout.fragment_setup_other, container, false);

		settings = GlimmerManager.getInstance();
		visible = false;

		rootView.findViewById(R.id.follow_facebook).setOnClickListener(this);
		rootView.findViewById(R.id.follow_instagram).setOnClickListener(this);
		rootView.findViewById(R.id.about).setOnClickListener(this);
		rootView.findViewById(R.id.the_developer).setOnClickListener(this);
		rootView.findViewById(R.id.get_premium).setOnClickListener(this);
		rootView.findViewById(R.id.unlock_code).setOnClickListener(this);
		rootView.findViewById(R.id.rate_app).setOnClickListener(this);
		rootView.findViewById(R.id.translate_app).setOnClickListener(this);
		rootView.findViewById(R.id.bug_report).setOnClickListener(this);
		rootView.findViewById(R.id.featured_wfchd).setOnClickListener(this);
		rootView.findViewById(R.id.featured_wfc2016).setOnClickListener(this);
		rootView.findViewById(R.id.translate_app).setVisibility(View.GONE);

		// During a promo, the premium item shows and the developer item is hidden. Otherwise the
		// premium item is hidden, and the developer item is made visible only for non-paid users;
		// for paid users it keeps its layout visibility.
		if(settings.isPromoActive()) {
			rootView.findViewById(R.id.get_premium).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.the_developer).setVisibility(View.GONE);
		}
		else
		{
			rootView.findViewById(R.id.get_premium).setVisibility(View.GONE);
			if(!settings.isPaid)
			{
				rootView.findViewById(R.id.the_developer).setVisibility(View.VISIBLE);
			}
		}

		return rootView;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		settings = null;
	}

	@Override
	public void onShow()
	{
		// Does nothing once onDestroy has cleared settings.
		if (settings == null) return;

		visible = true;

		if (getActivity() != null && getActivity().getApplication() != null)
		{
			Tracker mTracker = ((applicationClass) getActivity().getApplication()).getTracker();
			mTracker.setScreenName("SetupOtherFragment");
			mTracker.enableAdvertisingIdCollection(true);
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}

	@Override
	public boolean onKeyPressed(int keyCode, KeyEvent event)
	{
		return false; // Event is not consumed
	}

	@Override
	public void onHide()
	{
		visible = false;
	}

	@Override
	public void onClick(View v)
	{
		// Taps are ignored unless the page is shown.
		if (visible == false) return;

		// Created on each handled tap; only the get_premium branch uses them.
		Tracker mTracker = ((applicationClass) getActivity().getApplication()).getTracker();
		AppEventsLogger mLogger = AppEventsLogger.newLogger(getActivity());

		switch (v.getId())
		{
			case R.id.follow_facebook:
				settings.openFacebook(getActivity());
				break;

			case R.id.follow_instagram:
				settings.openInstagram(getActivity());
				break;

			case R.id.about:
				// Intents are built from GlimmerManager's context but started from this fragment's
				// activity, which must be non-null here.
				getActivity().startActivity(new Intent(GlimmerManager.getInstance().context, aboutActivity.class));
				break;

			case R.id.the_developer:
				settings.openDeveloperPage();
				break;

			case R.id.get_premium:
				// The conversion event is sent before the payment screen opens.
				mTracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.ga_conversion)).setAction(getString(R.string.ga_click)).setLabel(getString(R.string.ga_from_get_premium)).build());
				mLogger.logEvent(getString(R.string.ga_from_get_premium));
				getActivity().startActivity(new Intent(GlimmerManager.getInstance().context, paymentNewActivity.class));
				break;

			case R.id.unlock_code:
				getActivity().startActivity(new Intent(GlimmerManager.getInstance().context, unlockActivity.class));
				break;

			case R.id.rate_app:
				settings.openPlayStore();
				break;

			case R.id.translate_app:
				settings.showTranslationDialog();
				break;

			case R.id.bug_report:
				getActivity().startActivity(new Intent(GlimmerManager.getInstance().context, sendErrorReportActivity.class));
				break;

			case R.id.featured_wfchd:
				getActivity().startActivity(new Intent(GlimmerManager.getInstance().context, wfchdActivity.class));
				break;

			case R.id.featured_wfc2016:
				getActivity().startActivity(new Intent(GlimmerManager.getInstance().context, wfc2016Activity.class));
				break;
		}
	}
}
