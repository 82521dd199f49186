package com.evvevex.cloudstorage.utils;

import android.util.Base64;

import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Encrypts the passwords of the password book before they go into a note, and decrypts them for
 * display: DES in CBC mode with PKCS5 padding over the UTF-8 text, written as Base64.
 */
public class DESUtil {
	private static CommonLog log = LogFactory.createLog("DESUtil");

	private static final String TRANSFORMATION = "DES/CBC/PKCS5Padding";
	private static final byte[] KEY = { 'c', 'l', 'o', 'u', 'd', 'p', 'w', 'd' };
	private static final byte[] IV = { 'p', 'w', 'd', 'b', 'o', 'o', 'k', '1' };

	private static Cipher cipher(int mode) throws GeneralSecurityException {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, factory.generateSecret(new DESKeySpec(KEY)), new IvParameterSpec(IV));
		return cipher;
	}

	/** The encrypted form of plain, in Base64. */
	public static String encrypt(String plain) throws UnsupportedEncodingException {
		try {
			byte[] out = cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes("UTF-8"));
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The plain text of an encrypted password. Text that is not such a password (not Base64, or
	 * not made with this key) is returned as it is.
	 */
	public static String decrypt(String encrypted) throws UnsupportedEncodingException {
		try {
			byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(in), "UTF-8");
		} catch (IllegalArgumentException e) {
			log.e("decrypt: not Base64");
		} catch (GeneralSecurityException e) {
			log.e("decrypt: " + e);
		}
		return encrypted;
	}
}
