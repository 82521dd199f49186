/*
 * Maps numeric error codes from the cloud server to localized messages from the app's string
 * resources, and can show them as a toast. getErrorMsg does the lookup and toast wraps it with a
 * fixed display time. Both read strings through the application context held by SysApp, so that
 * context must be available before either is used.
 */
package com.evvevex.cloudstorage.utils;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.comm.SysApp;

/**
 * 返回错误信息工具类
 */
public class RequestErrorMsg {
	/**
	 * Shows the message for errorCode, passing 2000 as the duration argument that ToastUtil takes.
	 */
	public static void toast(int errorCode) {
		ToastUtil.TextToast(SysApp.getAppContext(), getErrorMsg(errorCode),
				2000);
	}

	/**
	 * Codes 2002 and 2004 share one message, and any code not listed here, such as 2008, 2011 or
	 * 2014, falls to the generic error string.
	 */
	public static String getErrorMsg(int errorCode) {
		String result = "";
		switch (errorCode) {
		case 2001:
			result = recourse2String(R.string.friend_cloud_offline);
			break;

		case 2002:
		case 2004:
			result = recourse2String(R.string.grant_type_invalid);
			break;
		case 2003:
			result = recourse2String(R.string.pwd_err);
			break;

		case 2005:
			result = recourse2String(R.string.token_invalid);
			break;
		case 2006:
			result = recourse2String(R.string.sign_invalid);
			break;
		case 2007:
			result = recourse2String(R.string.path_invalid);
			break;
		case 2010:
			result = recourse2String(R.string.file_duplicated);
			break;
		case 2012:
			result = recourse2String(R.string.storage_null);
			break;
		case 2013:
			result = recourse2String(R.string.unknow_exception);
			break;
		case 2015:
			result = recourse2String(R.string.file_ids_invalid);
			break;
		case 2016:
			result = recourse2String(R.string.share_ids_invalid);
			break;
		case 2017:
			result = recourse2String(R.string.share_invalid);
			break;
		case 2018:
			result = recourse2String(R.string.share_del);
			break;
		case 2019:
			result = recourse2String(R.string.urls_invalid);
			break;
		case 2020:
			result = recourse2String(R.string.note_group_name_duplicated);
			break;
		case 2021:
			result = recourse2String(R.string.note_version_expired);
			break;
		case 2022:
			result = recourse2String(R.string.note_group_not_exist);
			break;
		case 2023:
			result = recourse2String(R.string.note_group_name_invalid);
			break;
		case 2024:
			result = recourse2String(R.string.note_not_exist);
			break;
		case 2025:
			result = recourse2String(R.string.no_private_storage_device);
			break;
		default:
			result = recourse2String(R.string.error);
			break;
		}
		return result;
	}

	private static String recourse2String(int redId) {
		return SysApp.getAppContext().getString(redId);
	}
}
