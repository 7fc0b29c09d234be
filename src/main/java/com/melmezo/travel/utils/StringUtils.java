package com.melmezo.travel.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * String and date helpers. The convertSecondsTo* methods take milliseconds, as their callers pass;
 * the convert*toSeconds methods return seconds. Days are written yyyy-MM-dd.
 */
public class StringUtils {

	public static boolean isNone(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 */
	public static String converStreamToString(InputStream in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		try {
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			return out.toString("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return out.toString();
		}
	}

	private static String format(String pattern, long millis) {
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}

	private static long parseSeconds(String pattern, String text) {
		try {
			return new SimpleDateFormat(pattern).parse(text).getTime() / 1000;
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** yyyy-MM-dd */
	public static String convertSecondsToYYMMDDString(long millis) {
		return format("yyyy-MM-dd", millis);
	}

	/** yyyy-MM-dd HH:mm */
	public static String convertSecondsToYYMMDDStringhhmm(long millis) {
		return format("yyyy-MM-dd HH:mm", millis);
	}

	/** MM-dd HH:mm */
	public static String convertSecondsToMMDDHHMMString(long millis) {
		return format("MM-dd HH:mm", millis);
	}

	/** dd */
	public static String convertSecondsToDDString(long millis) {
		return format("dd", millis);
	}

	/** MM/yyyy */
	public static String convertSecondsToMMYYYYString(long millis) {
		return format("MM/yyyy", millis);
	}

	/**
	 * "2013-05-01" to the seconds of that day's start.
	 */
	public static long convertYYMMDDtoSeconds(String day) {
		return parseSeconds("yyyy-MM-dd", day);
	}

	/**
	 * An EXIF date "2013:05:01 08:30:00" to seconds.
	 */
	public static long convertYYMMDDHHMMSStoSeconds(String time) {
		return parseSeconds("yyyy:MM:dd HH:mm:ss", time);
	}

	/**
	 * Days from the first yyyy-MM-dd day to the second, negative if the second is earlier.
	 */
	public static int dayDiff(String firstDay, String lastDay) {
		long seconds = convertYYMMDDtoSeconds(lastDay) - convertYYMMDDtoSeconds(firstDay);
		return (int) Math.round(seconds / 86400.0);
	}
}
