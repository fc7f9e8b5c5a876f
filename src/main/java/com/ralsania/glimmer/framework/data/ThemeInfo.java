package com.ralsania.glimmer.framework.data;

/**
 * One alarm theme: the alarm activity that plays it (stored in the "alarmTheme" preference), its
 * title, its preview image and colours, and whether it is free.
 */
public class ThemeInfo {
	public String activityName;
	public String title;
	public int imageRes;
	public int backgroundColor;
	public int backgroundResId;
	public boolean free;

	public ThemeInfo(String activityName, String title, int imageRes, int backgroundColor, int backgroundResId, boolean free) {
		this.activityName = activityName;
		this.title = title;
		this.imageRes = imageRes;
		this.backgroundColor = backgroundColor;
		this.backgroundResId = backgroundResId;
		this.free = free;
	}
}
