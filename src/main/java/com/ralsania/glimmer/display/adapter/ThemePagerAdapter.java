/*
 * Pager adapter showing one page for each entry of GlimmerManager's alarmThemes, with the theme
 * image, background colour and a premium badge. Pages are plain views, and the view returned by
 * instantiateItem also serves as the page key.
 */
package com.ralsania.glimmer.display.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.ralsania.glimmer.R;
import com.ralsania.glimmer.framework.core.GlimmerManager;
import com.ralsania.glimmer.framework.data.ThemeInfo;

public class ThemePagerAdapter extends PagerAdapter {

		@Override
		public Parcelable saveState() {
			// Returns null, so the adapter saves no state of its own.
			return null;
		}

		/**
		 * Inflates the page for alarmThemes at this position and attaches it at index 0. The
		 * returned view is also the key that isViewFromObject compares against.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			LayoutInflater inflater = (LayoutInflater)container.getContext().getSystemService
	                 (Context.LAYOUT_INFLATER_SERVICE);
			
			View v = inflater.inflate(R.layout.fragment_theme, null);
			ThemeInfo theme = GlimmerManager.getInstance().alarmThemes.get(position);
			((ImageView)v.findViewById(R.id.image)).setImageResource(theme.imageRes);
			v.findViewById(R.id.background).setBackgroundColor(theme.backgroundColor);
            // The premium badge is hidden when the user has paid or the theme is free; it shows
            // only for a non-free theme without payment.
            if (GlimmerManager.getInstance().isPaid || theme.free) {
                v.findViewById(R.id.premium).setVisibility(View.INVISIBLE);
            }else{
                v.findViewById(R.id.premium).setVisibility(View.VISIBLE);

            }

			((ViewPager) container).addView(v, 0);
			return v;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view==((View)object);
		
		}

		@Override
		public int getCount() {
			// Pages track alarmThemes directly, so changing that list needs notifyDataSetChanged
			// on this adapter.
			return GlimmerManager.getInstance().alarmThemes.size();
		}


    }
