/*
 * Holds a path that setPath splits through TrackNameParser into folder and file name, starting
 * with empty strings. The other fields keep their own values, since setPath never changes them.
 */
package com.ralsania.glimmer.framework.ringtones;

import android.view.View;

import com.ralsania.glimmer.framework.tools.TrackNameParser;

import java.util.ArrayList;

public class PathHolder {
	public String path;
	public String folder;
	public String fileName;
	
	
	public int thumbVisibility = View.INVISIBLE;
	public int songCount=0;
	public int step=1;
	public int index=0;

	public ArrayList<String> items = new ArrayList<>();
	public String label = "";
	
	public PathHolder(){
		path="";
		folder="";
		fileName="";
	}
	public void setPath(String path){
		this.path=path;
		String[] parts = TrackNameParser.parseName(path);
		folder=parts[0];
		fileName=parts[1];
	}
}
