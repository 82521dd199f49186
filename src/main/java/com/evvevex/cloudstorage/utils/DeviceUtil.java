package com.evvevex.cloudstorage.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class DeviceUtil {

	/**
	 * method for get device's unique info.</br>
	 * get android_id and then return it's MD5Code.
	 * 
	 * @param context
	 * @return the md5Code
	 */
	public static String getDeviceInfo(Context context)
	{
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Returns the MD5 of ANDROID_ID instead of the raw value.
		return StringUtil.md5(androidId);
	}
	
	/**
	 * method for get device name.</br>
	 * the format is "Brand Model"
	 */
	public static String getDeviceName()
	{
		// Both parts are trimmed and joined with one space.
		return new StringBuilder(String.valueOf(Build.BRAND.trim()))
			.append(" ").append(Build.MODEL.trim()).toString();
	}
}
