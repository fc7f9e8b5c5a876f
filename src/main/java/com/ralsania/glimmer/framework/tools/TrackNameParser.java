package com.ralsania.glimmer.framework.tools;

public class TrackNameParser {
	private static String[] defaults = {"track", "unknown"};

	/**
	 * Splits a track file name into two parts by examining
	 * how many times the characters '_' '-' '–' appear in the
	 * string. They are checked in this order
	 * if there is only one '_' character found it will use that as separator
	 * otherwise if there is only one '-' character it will use that
	 * otherwise if there is only one '–' character it will use that
	 * otherwise if the length of the full string is greater than 27
	 * it will then scan that string for a space after index 10 to use as the delimiter
	 *
	 * @param name the file name to split
	 * @return always a string array with the part before the delimiter at index 0
	 * and the part after it at index 1 (empty if no delimiter was used)
	 */
	public static String[] parseName(String name) {

		// A null name throws here. Extensions are removed wherever they occur, not just at the
		// end.
		String fullName = name.replace(".mp3", "").replace(".MP3", "").replace(".m4a", "").replace(".M4A", "");

		/* delimiter checks*/
		int delimiter = -1;
		String dString = "";

		int dashCount = 0;

		// The ++i steps past each hit, so this counts occurrences: "a-b-c" gives 2.
		for (int i = 0; i < fullName.length(); ++i) {
			i = fullName.indexOf('-', i);

			if (i == -1) {
				break;
			}
			dashCount++;
		}

		int enDashCount = 0;

		for (int i = 0; i < fullName.length(); ++i) {
			i = fullName.indexOf('–', i);

			if (i == -1) {
				break;
			}
			enDashCount++;
		}
		int underscoreCount = 0;

		for (int i = 0; i < fullName.length(); ++i) {
			i = fullName.indexOf('_', i);

			if (i == -1) {
				break;
			}
			underscoreCount++;
		}

		// '_' takes priority, so "a_b-c" splits at the underscore.
		if (underscoreCount == 1) {
			dString = "_";
			delimiter = fullName.indexOf(dString);
		} else if (dashCount == 1) {
			dString = "-";
			delimiter = fullName.indexOf(dString);
		} else if (enDashCount == 1) {
			dString = "–";
			delimiter = fullName.indexOf(dString);
		}

		// Each replace swaps one char for one, so delimiter keeps pointing at the same position.
		fullName = fullName.replace("_", " ");

		if (delimiter == -1) {
			if (fullName.length() > 27) {
				delimiter = fullName.indexOf(" ", 10); // if the full name is over 27 use a space as the delimiter
			}
		}
		fullName = fullName.replace("-", " ");
		fullName = fullName.replace("–", " ");
		fullName = fullName.replace("_", " ");

		String[] params = new String[] {fullName, ""};

		// Splits only past index 1 with at least two chars after. "ab-cd" gives ["ab", "cd"], and
		// the first part is not trimmed.
		if ((delimiter > 1) && (delimiter + 2 < fullName.length()) && (fullName.length() > 3)) {
			params[0] = fullName.substring(0, delimiter);
			params[1] = fullName.substring(delimiter + 1).trim();
		}

		return params;
	}
}
