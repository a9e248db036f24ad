/*
 * String helpers: literal, non-overlapping substring replacement, a blank check, and MIME Base64
 * encoding and decoding that turns bad input into a ConfigException.
 */
package com.adobe.connectpro.config.utils;

import java.io.IOException;

import java.util.Base64;

public class TextUtil {
    /**
     * Scans left to right, and each match restarts the search just past it, so matches never
     * overlap: replace("aaa", "aa", "b") finds index 0, appends b, resumes at 2, finds nothing and
     * appends the last a, giving "ba".
     */
    public static String replace(final String aOriginalText, final String aText, final String aReplacement) {
        StringBuffer _newText = new StringBuffer();
        int _startIndex = 0;
        int _endIndex = 0;

        while ((_endIndex = aOriginalText.indexOf(aText, _startIndex)) > -1) {
            _newText.append(aOriginalText.substring(_startIndex, _endIndex));
            _newText.append(aReplacement);
            _startIndex = _endIndex + aText.length();
        }

        _newText.append(aOriginalText.substring(_startIndex));

        return _newText.toString();
    }

    public static boolean isEmpty(final String aValue) {
        // Whitespace-only strings count as empty, as well as null.
        return (aValue == null || aValue.trim().length() == 0);
    }

    public static String base64encode(final byte[] data) {
        // The MIME encoder splits its output into lines of at most 76 characters separated by
        // CRLF.
        Base64.Encoder encoder = Base64.getMimeEncoder();

        return encoder.encodeToString(data);
    }

    public static byte[] base64decode(final String data) throws ConfigException {
        // The MIME decoder ignores characters outside the Base64 alphabet, such as line breaks, so
        // output from base64encode decodes back unchanged.
        Base64.Decoder decoder = Base64.getMimeDecoder();

        try {
            return decoder.decode(data);
        } catch (final IllegalArgumentException e) {
            throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, e);
        }
    }
}
