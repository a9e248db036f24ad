package com.adobe.connectpro.config.processing;

import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.ErrorCodes;
import com.adobe.connectpro.config.utils.TextUtil;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.CryptoUtil;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Shared settings of the configuration tool: the class loader its resources come from, and the
 * encryption of password values. Encrypted values carry the "#V1#" prefix followed by the Base64
 * text of the AES/CBC/PKCS5Padding cipher text under the server's default key and initialization
 * vector (ConfigProperty.DEFAULT_AES_KEY, CryptoUtil.defaultInitializationVector), which the
 * server decrypts.
 */
public class PropertyConstants {

	/** Prefix that marks an encrypted value. */
	private static final String ENCRYPTED_PREFIX = "#V1#";

	public static ClassLoader getClassLoader() {
		return PropertyConstants.class.getClassLoader();
	}

	/**
	 * Encrypts a plain value; null stays null and a value that already carries the prefix is
	 * returned as is.
	 */
	public static String encryptProperties(String value) throws ConfigException {
		// Skipping prefixed values keeps a value from being encrypted twice when it is saved
		// again.
		if (value == null || value.startsWith(ENCRYPTED_PREFIX)) {
			return value;
		}
		try {
			// Encoded as UTF-8, matching the UTF-8 decoding in decryptProperties.
			byte[] cipherText = getCipher(Cipher.ENCRYPT_MODE).doFinal(value.getBytes("UTF8"));
			// Whitespace is stripped so the Base64 text stays one unbroken token.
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
		// Plain values pass through, so a file mixing plain and encrypted values reads the same
		// way.
		if (value == null || !value.startsWith(ENCRYPTED_PREFIX)) {
			return value;
		}
		try {
			byte[] cipherText = TextUtil.base64decode(value.substring(ENCRYPTED_PREFIX.length()));
			return new String(getCipher(Cipher.DECRYPT_MODE).doFinal(cipherText), "UTF8");
		} catch (ConfigException ex) {
			// Rethrown as is so its own error code is kept rather than wrapped.
			throw ex;
		} catch (Exception ex) {
			throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
		}
	}

	private static Cipher getCipher(int mode) throws Exception {
		// A fresh cipher per call, since a Cipher keeps state between calls.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(ConfigProperty.DEFAULT_AES_KEY, "AES"),
				new IvParameterSpec(TextUtil.base64decode(CryptoUtil.defaultInitializationVector)));
		return cipher;
	}
}
