package com.evvevex.cloudstorage.utils;

/**
 * Writes text as \\uXXXX escapes and reads it back, so it passes through JSON and servers as
 * plain ASCII.
 */
public class UnicodeUtil {

	/**
	 * Escapes every character beyond ASCII (Chinese text among them) as \\uXXXX and keeps the
	 * rest: "a中" gives "a\\u4e2d". Escaped JSON text stays valid JSON.
	 */
	public static String chinaToUnicode(String str) {
		if (str == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c > 0x7f) {
				appendEscape(sb, c);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Escapes every character as \\uXXXX: "a中" gives "\\u0061\\u4e2d".
	 */
	public static String toUnicode(String str) {
		if (str == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(str.length() * 6);
		for (int i = 0; i < str.length(); i++) {
			appendEscape(sb, str.charAt(i));
		}
		return sb.toString();
	}

	private static void appendEscape(StringBuilder sb, char c) {
		String hex = Integer.toHexString(c);
		sb.append("\\u");
		for (int i = hex.length(); i < 4; i++) {
			sb.append('0');
		}
		sb.append(hex);
	}

	/**
	 * Turns each \\uXXXX escape back into its character and keeps all other text.
	 */
	public static String unicode2String(String str) {
		if (str == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(str.length());
		int i = 0;
		while (i < str.length()) {
			char c = str.charAt(i);
			if (c == '\\' && i + 1 < str.length() && str.charAt(i + 1) == 'u' && isHex(str, i + 2)) {
				sb.append((char) Integer.parseInt(str.substring(i + 2, i + 6), 16));
				i += 6;
			} else {
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}

	private static boolean isHex(String str, int start) {
		if (start + 4 > str.length()) {
			return false;
		}
		for (int i = start; i < start + 4; i++) {
			if (Character.digit(str.charAt(i), 16) < 0) {
				return false;
			}
		}
		return true;
	}
}
