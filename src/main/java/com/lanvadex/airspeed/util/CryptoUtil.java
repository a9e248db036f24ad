package com.lanvadex.airspeed.util;

import com.lanvadex.airspeed.main.ConfigProperty;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class to handle all the crypto related concerns
 */
public class CryptoUtil {

    /**
     * This plaintext is only encrypted to test an IV in isValidInitVector. The ciphertext is
     * discarded.
     */
    private static final String INIT_VECTOR_VALIDATION_SECRET = "breeze";
    
    /**
     * Default initialization vector bytes
     */
    static byte[] iv = new byte[] {64, 100, 48, 98, 51, 99, 48, 110, 110, 51, 99, 116, 9, 3, 0, 0};
    
    /**
     * Object to hold above array as an encryption/decryption parameter
     */
    static IvParameterSpec ivspec = new IvParameterSpec(iv);
    
    /**
     * Base64 encoded version of above iv, used when no initialization vector is given
     */
    public static String defaultInitializationVector = TextUtil.base64encode(iv);
    
    /**
     * logger for class
     */
    public static final Logger logger = LogManager.getLogger(CryptoUtil.class);

    
    /**
     * Encrypts a plain text string using AES/CBC/PKCS5Padding
     * @param visibleString the plain text
     * @param encoded64IV string representation of the base64encoded initialization vector
     * @return the encrypted string
     * @throws Exception
     */
    public static String encryptAESString(final String visibleString, final String encoded64IV)
            throws Exception {
        // Null in gives null out. This is checked before the IV, so null text with a blank IV
        // returns null instead of throwing.
        if (visibleString == null) {
            return null;
        }
        
        // Here a blank IV is an error. The ...OrDefault variant substitutes the default IV
        // instead.
        if (StringUtils.isBlank(encoded64IV)) {
            throw new Exception("CryptographyUtil.encryptAESString, initialization vector is blank");
        }
        
        return encrypt(visibleString, encoded64IV);
    }
    
    /**
     * Method which will by default select the encoded default initialization vector in case null/empty is passed as encoded64IV
     * @param visibleString the plain text
     * @param encoded64IV string representation of the base64encoded initialization vector
     * @return the encrypted string
     * @throws Exception
     */
    public static String encryptAESStringByInitVectorOrDefault(final String visibleString, String encoded64IV)
            throws Exception {
        if (visibleString == null) {
            return null;
        }
        if (StringUtils.isBlank(encoded64IV)) {
            // A null, empty or whitespace IV falls back to the default, and the text must later be
            // decrypted with that same IV.
            encoded64IV = defaultInitializationVector;
        }
        
        return encrypt(visibleString, encoded64IV);
    }
    
    /*
     * Helper method for encryption of plain text
     */
    private static String encrypt(final String visibleString, final String encoded64IV)
            throws Exception {
        
        // The IV must decode to 16 bytes, the AES block size, or cipher.init throws.
        byte[] iv = TextUtil.base64decode(encoded64IV);
        
        IvParameterSpec tempIVspec = new IvParameterSpec(iv);
    
        // convert to byte array
        final byte[] plainText = visibleString.getBytes("UTF8");
    
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, ConfigProperty.AESKey, tempIVspec);
        
        byte[] cipherText = cipher.doFinal(plainText);
    
        // Only the ciphertext is returned, base64 encoded. The IV is not included and no "#V1#"
        // prefix is added, so the caller must keep the IV.
        return TextUtil.base64encode(cipherText);
    }
   
    
    
    /**
     * Decrypts an encrypted string using AES/CBC/PKCS5Padding,
     * using the default initialization vector if none is given
     * 
     * @param encryptedString the encrypted string
     * @param encoded64IV string representation of the base64encoded initialization vector
     * @return the decrypted string
     * @throws Exception
     */
    public static String decryptAESStringByInitVectorOrDefault(final String encryptedString, String encoded64IV)
            throws Exception {
        
        if (encryptedString == null) {
            return null;
        }
        if (StringUtils.isBlank(encoded64IV)) {
            encoded64IV = defaultInitializationVector;
            // This is logged at info level on every call that uses the default.
            logger.info("Default IV used");
        }
        return decrypt(encryptedString, encoded64IV);
    }
    
    /**
     * Decrypts an encrypted string using AES/CBC/PKCS5Padding
     * 
     * @param encryptedString the encrypted string
     * @param encoded64IV string representation of the base64encoded initialization vector, must not be blank
     * @return the decrypted string
     * @throws Exception
     */
    public static String decryptAESString(final String encryptedString, final String encoded64IV)
            throws Exception {
        if (encryptedString == null) {
            return null;
        }
        if (StringUtils.isBlank(encoded64IV)) {
            throw new Exception("CryptoUtil.decryptAESString, initialization vector is blank");
        }
        return decrypt(encryptedString, encoded64IV);
    }
    
    /*
     * Helper method to decrypt encoded string with AES; if that fails and
     * ConfigProperty.AESFallBackDES is set, falls back to DES
     */
    private static String decrypt(String encryptedString, final String encoded64IV)
            throws Exception {
                
        byte[] tempIV = TextUtil.base64decode(encoded64IV);
        IvParameterSpec tempIVspec = new IvParameterSpec(tempIV);
        
        String decryptedString = null;
        
        // An optional "#V1#" prefix is stripped before decoding. The pattern has no regex
        // metacharacters, so replaceFirst matches it literally.
        if (encryptedString.startsWith("#V1#")) {
            encryptedString = encryptedString.replaceFirst("#V1#", "");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Decoding happens outside the try, so an exception here is never retried with DES.
        byte[] cipherText = TextUtil.base64decode(encryptedString);
    
        try {
            cipher.init(Cipher.DECRYPT_MODE, ConfigProperty.AESKey, tempIVspec);
            byte[] newPlainText = cipher.doFinal(cipherText);
            decryptedString = new String(newPlainText, "UTF8");
        } catch (Exception e) {
    
            // Any AES failure, such as bad padding, a wrong key or a bad IV, is rethrown unless
            // the DES fallback is enabled.
            if (ConfigProperty.AESFallBackDES == false) {
                logger.info("ConfigProperty.decryptString failed, fall back to DES disabled", e);
                throw e;
            } else {
                logger.info("ConfigProperty.decryptString falling back to DES", e);
            }
            // The DES path ignores the IV and receives the string with the prefix already removed.
            decryptedString = decryptDESString(encryptedString);
    
        }
        return decryptedString;
    }
    
    
    /**
     * Generates a random string of bytes of length 16 and encodes that in base64 to return from the method
     * 
     * @return string
     */
    public static String getRandomInitVector() {
        SecureRandom random = new SecureRandom();

        // 16 bytes is the AES block size, and base64 of 16 bytes is 24 characters.
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return TextUtil.base64encode(bytes);
    }
    
    
    /**
     * Validates that the passed initialization vector's length
     * is 16 bytes and it works with AES key
     * 
     * @param initVector
     * @return boolean
     * @throws Exception
     */
    public static boolean isValidInitVector(final String initVector) throws Exception {
        byte[] decodedIV = TextUtil.base64decode(initVector);
        // A wrong-length IV returns false without the key being tried.
        if (decodedIV.length != 16) {
            return false;
        }
        try {
            byte[] plainText = INIT_VECTOR_VALIDATION_SECRET.getBytes("UTF8");
            IvParameterSpec tempIvspec = new IvParameterSpec(decodedIV);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, ConfigProperty.AESKey, tempIvspec);
            // not concerned about result, if exception then not good IV 
            cipher.doFinal(plainText);
        } catch (Exception e) {
            logger.error("CryptoUtil.validateIV, initialization vector is not valid " + initVector + " " + e.getMessage(), e);
            return false;
        }
        
        return true;
    }
    
    /**
     * Decrypts an encrypted string by DES
     * @param encryptedString the encrypted string to decrypt
     * @return the decrypted string
     * @throws Exception
     */
    
    public static String decryptDESString(final String encryptedString) throws Exception {
        if (encryptedString == null) {
            return null;
        }
        String strVal = encryptedString;
        // The prefix is stripped here as well, because this method can also be called directly
        // rather than only through decrypt.
        if (strVal.startsWith("#V1#")) {
            strVal = strVal.replaceFirst("#V1#", "");
        }
        byte[] cipherText = TextUtil.base64decode(strVal);
        // ECB mode takes no IV, so the DES path needs only the key.
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, ConfigProperty.DESKey);
    
        byte[] newPlainText = cipher.doFinal(cipherText);
        return new String(newPlainText, "UTF8");
    }
    
}
