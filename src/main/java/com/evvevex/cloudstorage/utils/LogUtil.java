/*
 * Formats the current moment, in the device's default locale, as a Chinese-labelled string of
 * year, month, day, 24-hour time and weekday.
 */
package com.evvevex.cloudstorage.utils;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtil {
	@SuppressLint("SimpleDateFormat")
	public static String getSystemTime() {
		Date date = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒 E");
		return dateFormat.format(date);
	}
}
