/*
 * Holds one file path split into folder, file name, parsed name parts and a sort initial, along
 * with settings fields.
 */
package com.ralsania.glimmer.framework.data.items;

import com.ralsania.glimmer.framework.tools.TrackNameParser;

public class BulbItem {
	public boolean enabled = false;
	public String artist = "";
	public String baseName = "";
	public String baseKey = "";
	public String title = "";
	public String suffix = "";
	public String suffixKey = "";
	public String album = "";

	public int sourceType = 0;

	public String path = "";
	public String folderPath = "";
	public String fileName = "";
	public String folderKey = "";
	public String nameKey = "";

	public int brightness = 0;
	public int speed = 0;

	public String initial = "";

	public BulbItem(int sourceType){
		this.sourceType=sourceType;
	}
	/**
	 * Copies the first two parts from TrackNameParser into both the display field and the key
	 * field of each pair.
	 */
	private void applyNameParts() {
		String[] parts = TrackNameParser.parseName(fileName);

		setBaseName(parts[0]);
		setSuffix(parts[1]);
	}

	private void setBaseName(String baseName) {
		this.baseName = baseName;
		this.baseKey = baseName;
	}

	private void setSuffix(String suffix) {
		this.suffix = suffix;
		this.suffixKey = suffix;
	}

	public void setPath(String filePath) {
		path = filePath;

		int lp = path.lastIndexOf("/");
		// A path with no '/' or ending in '/' sets only path and leaves every derived field as it
		// was.
		if (lp == -1)
			return;

		if (lp >= path.length() - 1)
			return;

		folderPath = path.substring(0, lp + 1);
		fileName = path.substring(lp + 1);

		folderKey = folderPath.toLowerCase();
		nameKey = fileName.toLowerCase();

		applyNameParts();


		// first letter of the parent folder's name
		initial = folderPath.substring(0,folderPath.length()-1);
		// For /Music/Rock/song.mp3 the initial is R, taken from Rock; for /song.mp3 the folder
		// name is empty, so the initial is an empty string.
		lp = initial.lastIndexOf("/");
		initial = initial.substring(lp+1, Math.min(lp+2, initial.length())).toUpperCase();
	}
}
