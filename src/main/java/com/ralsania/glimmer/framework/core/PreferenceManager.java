/*
 * Reads and writes int, long, boolean and string values by key in one app-private preferences
 * file. Each put and get first opens the file handle if it is still null. Each put then writes one
 * key through an editor and commit, which saves synchronously before returning. putInt, putBoolean
 * and putString also log the key and value through LogManager.
 */
package com.ralsania.glimmer.framework.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Singleton over the private "ralsaniaGlimmer" SharedPreferences file, whose handle opens on first
 * use. getInstance(Context) must run first, because the no-argument form returns null until then.
 */
public class PreferenceManager {
	private Context context;
	private static PreferenceManager instance;
	private SharedPreferences prefs;
	/**
	 * All value types share this single file, so one key must not be reused under two types.
	 */
	private String prefsName="ralsaniaGlimmer";

	private static String tag = "preferenceManager";
	
	/**
	 * Only keeps the context; the file is opened by the first put or get.
	 */
	public PreferenceManager(Context context) {
		this.context=context;
	}
	
	public static PreferenceManager getInstance() {
		return instance;
	}

	/**
	 * The first context wins, and contexts passed on later calls are ignored.
	 */
	public static PreferenceManager getInstance(Context context) {
		if (instance == null)
			instance=new PreferenceManager(context);
		
		return instance;
	}
	
	 public void putInt(String key, int value) {
		 if (prefs == null)
			 prefs=context.getSharedPreferences(prefsName,
		      				      Context.MODE_PRIVATE);
		 
		 LogManager.getInstance().logEntry(tag, "set "+key+"  "+value);
		 SharedPreferences.Editor editor = prefs.edit();
		 	
		 	editor.putInt(key,value);
		 // commit writes before returning, and its boolean result is not used.
		 editor.commit();
	 }
	 public void putLong(String key, long value) {
		 if (prefs == null)
			 prefs=context.getSharedPreferences(prefsName,
		      				      Context.MODE_PRIVATE);

		 SharedPreferences.Editor editor = prefs.edit();
		 	
		 	editor.putLong(key,value);
		 editor.commit();
	 }
	 public void putBoolean(String key,Boolean value) {
		 if (prefs == null)
			 prefs=context.getSharedPreferences(prefsName,
		      				      Context.MODE_PRIVATE);
		 LogManager.getInstance().logEntry(tag, "set "+key+"  "+value);
		 SharedPreferences.Editor editor = prefs.edit();
		 	editor.putBoolean(key,value);
		 editor.commit();
	 }
	 public void putString(String key, String value) {
		 // Returns without storing anything when there is no context, a check no other method here
		 // makes.
		 if(context==null) return;
		 if (prefs == null)
			 prefs=context.getSharedPreferences(prefsName,
		      				      Context.MODE_PRIVATE);
		 LogManager.getInstance().logEntry(tag, "set "+key+"  "+value);
		 SharedPreferences.Editor editor = prefs.edit();
		 	editor.putString(key,value);
		 editor.commit();
	 }
	 public int getInt(String key, int defaultValue) {
		 if (prefs == null)
			 prefs=context.getSharedPreferences(prefsName,
		      				      Context.MODE_PRIVATE);

		 // Gives defaultValue when the key is absent; a key stored under another type makes
		 // SharedPreferences throw ClassCastException.
		 return prefs.getInt(key,defaultValue);
	 }

	 public long getLong(String key, long defaultValue) {
		 if (prefs == null)
			 prefs=context.getSharedPreferences(prefsName,
		      				      Context.MODE_PRIVATE);

		 return prefs.getLong(key,defaultValue);
	 }
	 public Boolean getBoolean(String key,Boolean defaultValue) {
		 if (prefs == null)
			 prefs=context.getSharedPreferences(prefsName,
		      				      Context.MODE_PRIVATE);

		 // defaultValue is unboxed, so a null default throws NullPointerException.
		 return prefs.getBoolean(key,defaultValue);
	 }

	 public String getString(String key,String defaultValue) {
		 if (prefs == null)
			 prefs=context.getSharedPreferences(prefsName,
		      				      Context.MODE_PRIVATE);

		 return prefs.getString(key,defaultValue);
	 }	 

	
	
}
