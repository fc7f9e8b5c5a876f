package com.ralsania.glimmer.framework.tools;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ralsania.glimmer.framework.core.LogManager;

import java.util.Calendar;

/**
 * contains methods that will perform operations on strings such as adding 0 to
 * 1 digit numbers
 */

public class FormatUtils {

    /**
     * Calendar SUNDAY to SATURDAY (1 to 7) map to 0 to 6. Any other value also gives 0, the same
     * as Sunday.
     */
    public static int weekdayToIndex(int weekday) {
        if (weekday == Calendar.SUNDAY)
            return 0;
        else if (weekday == Calendar.MONDAY)
            return 1;
        else if (weekday == Calendar.TUESDAY)
            return 2;
        else if (weekday == Calendar.WEDNESDAY)
            return 3;
        else if (weekday == Calendar.THURSDAY)
            return 4;
        else if (weekday == Calendar.FRIDAY)
            return 5;
        else if (weekday == Calendar.SATURDAY)
            return 6;
        return 0;// return 0 on failure
    }

    /**
     * E.g. (13, 5, true) gives "1:05pm", (12, 5, true) gives "12:05am", and (9, 5, false) gives
     * "9:05".
     */
    public static String formatTime(int hour, int minute, boolean twelveHour) {
        String amPm = amPmSuffix(hour, twelveHour);
        if (amPm.length() > 0)
            return formatHour(hour, twelveHour) + ":" + padTwoDigits(minute) + amPm;
        else
            return formatHour(hour, twelveHour) + ":" + padTwoDigits(minute);
    }

    public static String formatHour(int hour, boolean twelveHour) {
        String v = "";
        // Hours 13 to 23 shift by 12 and hour 0 shows as 12.
        if (twelveHour) {
            if (hour > 12)// 1pm
                hour -= 12;
            else if (hour == 0)
                hour = 12;
        }
        v += hour;
        return v;
    }

    /**
     * Will return a mac address of the user's phone
     *
     * @param context
     *            this will get the mac address of the wifi radio
     */
    public static String getMacAddress(Context context) {
        // Returns "" when the context, WifiManager, connection info or address is missing.
        if (context == null)
            return "";
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            WifiInfo wi = wm.getConnectionInfo();
            if (wi != null) {
                String mac = wi.getMacAddress();
                if (mac != null) {
                    return mac;
                } else {
                    LogManager.getInstance().logEntry("Tools", "getMacAddress mac is null :(");
                }
            } else {
                LogManager.getInstance().logEntry("Tools", "getMacAddress wi is nul :(");
            }
        } else {
            LogManager.getInstance().logEntry("Tools", "getMacAddress wm is nul :(");
        }
        return "";
    }

    /**
     * will return an empty string instead if there is a null value for s return s's value instead
     *
     * @param s : a string
     * @return if not null, will return the String, if null, return empty string
     */
    public static String nullToEmpty(String s){
        if (s != null)
            return s;
        else
            return "";
    }


    /**
     * Returns 0 for null, "" or unparsable text. Leading zeros are stripped down to one digit:
     * "007" gives 7 and "000" gives 0. "0x1F" becomes "x1F" and gives 0, while "-010" keeps its
     * zeros and decodes as octal -8.
     */
    public static int parseIntSafe(String value) {
        int v = 0;
        if (value != null) {
            if (value.equals(""))
                return v;
            try {
                while (true) {
                    // strip leading zeros so that decode does not read the value as octal
                    if (value.indexOf("0") == 0 && value.length() != 1)
                        value = value.substring(1);
                    else
                        break;
                }
                v = Integer.decode(value);
            } catch (Exception ee) {
            }
        }
        return v;
    }

    /**
     * Any value below 10 gets a "0" in front: 7 gives "07" and -5 gives "0-5".
     */
    public static String padTwoDigits(int num) {
        String result = "";
        if (num < 10)
            result += "0";
        result += num;
        return result;
    }

    /**
     * Hours from 12 are "pm", all others "am". With twelveHour false the suffix is "", so formatTime
     * leaves it out.
     */
    public static String amPmSuffix(int hour, boolean twelveHour) {
        String result = "";
        if (twelveHour) {
            if (hour >= 12)// noon
                result = "pm";
            else
                result = "am";
        }
        return result;
    }

    /**
     * Case-sensitive: only exactly "true" counts, so "True" gives false.
     */
    public static boolean isTrue(String v) {
        if (v == null) {
            return false;
        }
        return v.equals("true");
    }
}
