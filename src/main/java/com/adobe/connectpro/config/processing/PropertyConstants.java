package com.adobe.connectpro.config.processing;

import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.ErrorCodes;
import com.adobe.connectpro.config.utils.TextUtil;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Shared settings of the configuration tool: the class loader its resources come from, and the
 * encryption of password values. Encrypted values carry the "#V1#" prefix followed by the Base64
 * text of the AES/CBC/PKCS5Padding cipher text (the form the server decrypts with its default
 * initialization vector).
 */
public class PropertyConstants {

	/** Prefix that marks an encrypted value. */
	private static final String ENCRYPTED_PREFIX = "#V1#";

	/** AES key of encrypted values; the server's ConfigProperty.AESKey holds the same bytes. */
	private static final byte[] AES_KEY = { 67, 111, 110, 102, 105, 103, 84, 111, 111, 108, 75, 101, 121, 50, 48, 49 };

	/** Initialization vector of encrypted values, the server's default one. */
	private static final byte[] AES_IV = { 64, 100, 48, 98, 51, 99, 48, 110, 110, 51, 99, 116, 9, 3, 0, 0 };

	public static ClassLoader getClassLoader() {
		return PropertyConstants.class.getClassLoader();
	}

	/**
	 * Encrypts a plain value; null stays null and a value that already carries the prefix is
	 * returned as is.
	 */
	public static String encryptProperties(String value) throws ConfigException {
		if (value == null || value.startsWith(ENCRYPTED_PREFIX)) {
			return value;
		}
		try {
			byte[] cipherText = getCipher(Cipher.ENCRYPT_MODE).doFinal(value.getBytes("UTF8"));
			return ENCRYPTED_PREFIX + TextUtil.base64encode(cipherText).replaceAll("\\s", "");
		} catch (Exception ex) {
			throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
		}
	}

	/**
	 * Decrypts a value that carries the prefix; any other value (plain text, null) is returned as
	 * is.
	 */
	public static String decryptProperties(String value) throws ConfigException {
		if (value == null || !value.startsWith(ENCRYPTED_PREFIX)) {
			return value;
		}
		try {
			byte[] cipherText = TextUtil.base64decode(value.substring(ENCRYPTED_PREFIX.length()));
			return new String(getCipher(Cipher.DECRYPT_MODE).doFinal(cipherText), "UTF8");
		} catch (ConfigException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
		}
	}

	private static Cipher getCipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(AES_KEY, "AES"), new IvParameterSpec(AES_IV));
		return cipher;
	}
}
