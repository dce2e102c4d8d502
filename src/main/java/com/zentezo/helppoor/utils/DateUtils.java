/*
 * Static helpers that format the current local time as strings, using either a fixed or a
 * caller-supplied SimpleDateFormat pattern, or as bare month and year numbers.
 */
package com.zentezo.helppoor.utils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	/**
	 * Returns a 14-digit stamp: four year digits, then two digits each for month, day, 24-hour
	 * hour, minute and second, in the default time zone.
	 */
	public static String getCurrentTime() {
		Timestamp mTime = new Timestamp(System.currentTimeMillis());
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		String currentTime = format.format(mTime);
		return currentTime;
	}

	/**
	 * @param formatStyle SimpleDateFormat 格式，例如
	 * yyyyMMdd HHmm
	 * yyyy年 MM月 dd日
	 */
	public static String getCurrentTime(String formatStyle) {
		Date date = new Date();
		SimpleDateFormat format = new SimpleDateFormat(formatStyle);
		String currentTime = format.format(date);
		return currentTime;
	}
	
	/**
	 * Date.getMonth is zero-based, so January (0) yields "1" and December (11) yields "12".
	 */
	public static String getCurrentMonth() {
		Date date = new Date();
	    return (date.getMonth()+1)+"";
	}
	
	/**
	 * getYear counts years since 1900, so adding 1900 restores the full four-digit year.
	 */
	public static String getCurrentYear() {
		Date date = new Date();
	    return (date.getYear()+1900)+"";
	}
	
}
