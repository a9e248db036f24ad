package com.lanvadex.airspeed.util;

import com.jclark.xsl.sax.XMLOutputHandler;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.SAXOutputter;
import org.xml.sax.helpers.XMLReaderAdapter;

public class TextUtil {
    
    private static final int NUMBER_OF_CHARACTERS_TO_OBFUSCATE = 5;

    private static final Logger logger = LogManager.getLogger(TextUtil.class);
    
    public static final String SHA_256 = "SHA-256";

    private final static String QUOTE = "\"";
    
    public static final String SPECIAL_CHARACTERS = "~!@#$%^&*()_+[]{};':\",./<>?`-";
    
    // constants for converting from bytes.
    private static final long B_KILO = 1024L;
    private static final long B_MEGA = B_KILO * 1024;
    private static final long B_GIGA = B_MEGA * 1024;

    /**
     * Replaces all occurances of old with nw in source.
     */
    public static String replace(String source, String old, String nw) {
        StringBuilder result = new StringBuilder();
        int startIndex;
        // An empty old matches at index 0 forever and never terminates. Matches do not overlap and
        // are scanned left to right.
        while (-1 != (startIndex = source.indexOf(old))) {
            if (startIndex > 0)
                result.append(source.substring(0, startIndex));
            // chop off our miss
            source = source.substring(startIndex + old.length());
            result.append(nw);
        }        
        return result.append(source).toString();
    }

    /**
     * Removes invalid XML characters. XML doesn't allow control characters (value below 32), except:
     * newline, carriage return & horizontal tab.
     * 
     * For information on valid XML chars, see:
     * http://www.w3.org/TR/REC-xml/#charsets
     * http://stackoverflow.com/questions/730133/invalid-characters-in-xml
     * 
     */
    public static String removeInvalidXMLCharacters(String s) {
        StringBuilder out = new StringBuilder();
        int codePoint;
        // Advancing by charCount keeps surrogate pairs together. An unpaired surrogate lies
        // outside every allowed range and is dropped.
        for (int i = 0; i < s.length(); i += Character.charCount(codePoint)) {
            codePoint = s.codePointAt(i);
             if (codePoint == 0x9 || codePoint == 0xA || codePoint == 0xD 
                     || codePoint >= 0x20 && codePoint <= 0xD7FF 
                     || codePoint >= 0xE000 && codePoint <= 0xFFFD 
                     || codePoint >= 0x10000 && codePoint <= 0x10FFFF)
                out.append(Character.toChars(codePoint));
        }
        return out.toString();
    }
    
    
    /**
     * Replaces all occurances of old with nw in source.
     */
    public static String replaceCaseInsensitive(String source, String old, String nw) {
        StringBuilder result = new StringBuilder();
        int startIndex = -1;
        // Indexes found in the lowercased copy are applied to the original. This assumes
        // lowercasing keeps every index in place.
        old = old.toLowerCase();
        String lowercaseSource = source.toLowerCase();
        while (-1 != (startIndex = lowercaseSource.indexOf(old))) {
            if (startIndex > 0)
                result.append(source.substring(0, startIndex));
            // chop off our miss
            source = source.substring(startIndex + old.length());
            lowercaseSource = lowercaseSource.substring(startIndex + old.length());
          
            result.append(nw);
        }        
        return result.append(source).toString();
    }

    /**
     * Returns TRUE if the length of String s is in the range minChars-maxChars .
     */
    public static boolean inLengthRange(String s, int minChars, long maxChars) {
        if (s == null) return false;
        int length = s.length();
        // The bounds are inclusive. A null string always fails.
        return (minChars <= length && length <= maxChars);
    }

  public static boolean isBlankOrNull(String s) {
    // A null or empty string counts as blank.
    int len = (s == null) ? 0 : s.length();
    for (int i = 0; i < len; i++) {
      if (!Character.isWhitespace(s.charAt(i))) {
        return false;
      }
    }
    return true;
  }

    /**
     * Returns TRUE if all the characters in string are letters or digits.
     */
    public static boolean isLettersOrDigits(String s) {
        // These character-class checks return true for null or empty input.
        int length = (s == null) ? 0 : s.length();
        for (int i = 0; i < length; ++i) {
            if (!Character.isLetterOrDigit(s.charAt(i)))
                return false;
        }
        return true;
    }

    /**
     * Returns TRUE if the String contains a digit
     */
    public static boolean hasDigits(String s) {
        int length = (s == null) ? 0 : s.length();
        for (int i = 0; i < length; ++i) {
            if (Character.isDigit(s.charAt(i)))
                return true;
        }
        return false;
    }
    
    /**
     * Returns TRUE if the String contains a capital letter
     */
    public static boolean hasCapitalLetters(String s) {
        int length = (s == null) ? 0 : s.length();
        for (int i = 0; i < length; ++i) {
            if (Character.isUpperCase(s.charAt(i)))
                return true;
        }
        return false;
    }

    /**
     * Returns TRUE if all the characters in string are letters, digits, or spaces.
     */
    public static boolean isLettersOrDigitsOrSpaces(String s) {
        int length = (s == null) ? 0 : s.length();
        for (int i = 0; i < length; ++i) {
            // Character.isSpace accepts only space, tab, LF, FF and CR.
            if (!Character.isLetterOrDigit(s.charAt(i)) && !Character.isSpace(s.charAt(i)))
                return false;
        }
        return true;
    }

    /**
     * Returns TRUE if all the characters in string are letters or digits or underscore.
     */
    public static boolean isLettersOrDigitsOrUnderscore(String s) {
        int length = (s == null) ? 0 : s.length();
        for (int i = 0; i < length; ++i) {
            if (!Character.isLetterOrDigit(s.charAt(i)) && s.charAt(i) != '_')
                return false;
        }
        return true;
    }


    /**
     * Returns TRUE if all the characters in string are
     * letters or digits or $, @, #, _, -.
     */
    public static boolean isValidSQLIdentifier(String s) {
        
        int length = (s == null) ? 0 : s.length();
        for (int i = 0; i < length; ++i) {
            if (!Character.isLetterOrDigit(s.charAt(i)) && s.charAt(i) != '$' &&
                    s.charAt(i) != '@' && s.charAt(i) != '#' && s.charAt(i) != '_' && s.charAt(i) != '-')
                return false;
        }
        return true;
    }
    
     /**
     * Returns TRUE if the String 's' consists of all letters or spaces.
     */
    public static boolean isLettersOrSpaces(String s) {
        int length = (s == null) ? 0 : s.length();
        for (int i = 0; i < length; ++i) {
            char ch = s.charAt(i);
            if (!Character.isLetter(ch) && !Character.isSpace(ch))
                return false;
        }
        return true;
    }

    /**
     * Determines if a string consists of CJK (Chinese, Japanese, or
     * Korean) characters.
     *
     * @param s String to check
     * @param all false to require every character to be CJK; true to also accept
     *            a string that starts with at least one CJK character
     * @return boolean
     */
    public static boolean isCJK(String s, boolean all) {
	if (s == null)
	    return false;

	for (int i = 0; i < s.length(); i++) {
	    Character.UnicodeBlock block =
		Character.UnicodeBlock.of(s.charAt(i));
	    // Blocks are tested per char, so supplementary-plane ideographs split into surrogates that
	    // count as non-CJK.
	    if (block != Character.UnicodeBlock.BOPOMOFO &&
		block != Character.UnicodeBlock.BOPOMOFO_EXTENDED &&
		block != Character.UnicodeBlock.CJK_COMPATIBILITY &&
		block != Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS &&
		block != Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS &&
		block != Character.UnicodeBlock.CJK_RADICALS_SUPPLEMENT &&
		block != Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION &&
		block != Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS &&
                block != Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A &&
		block != Character.UnicodeBlock.ENCLOSED_CJK_LETTERS_AND_MONTHS &&
		block != Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO &&
		block != Character.UnicodeBlock.HANGUL_JAMO &&
		block != Character.UnicodeBlock.HANGUL_SYLLABLES &&
		block != Character.UnicodeBlock.HIRAGANA &&
		block != Character.UnicodeBlock.IDEOGRAPHIC_DESCRIPTION_CHARACTERS &&
		block != Character.UnicodeBlock.KANBUN &&
		block != Character.UnicodeBlock.KANGXI_RADICALS &&
		block != Character.UnicodeBlock.KATAKANA &&
		block != Character.UnicodeBlock.YI_RADICALS &&
		block != Character.UnicodeBlock.YI_SYLLABLES) {
                // first non-CJK character found
                return all ? i > 0 : false;
            }
        }
	return true;
    }

    /**
     * Returns the trimmed string value of Integer or defaultValue if not a number.
     */
    public static int parseInt(String s, int defaultValue) {
        int returnValue = defaultValue;
        if (s != null) {
            String trimmed = s.trim();
            try {
                returnValue = Integer.parseInt(trimmed);
            }
            catch (NumberFormatException e) {
                returnValue = defaultValue;
            }
        }
        return returnValue;
    }

    /**
     * Returns the trimmed string value of Long or defaultValue if not a number.
     */
    public static long parseLong(String s, long defaultValue) {
        long returnValue = defaultValue;
        if (s != null) {
            String trimmed = s.trim();
            try {
                returnValue = Long.parseLong(trimmed);
            }
            catch (NumberFormatException e) {
                returnValue = defaultValue;
            }
        }
        return returnValue;
    }

    /**
     * Returns the trimmed string value of Float or defaultValue if not a number.
     */
    public static float parseFloat(String s, float defaultValue) {
        float returnValue = defaultValue;
        if (s != null) {
            String trimmed = s.trim();
            try {
                returnValue = Float.parseFloat(trimmed);
            }
            catch (NumberFormatException e) {
                returnValue = defaultValue;
            }
        }
        return returnValue;
    }


    /**
     * Returns TRUE if the first character of the string is a letter.
     */
    public static boolean startsWithLetter(String s) {
        int length = (s == null) ? 0 : s.length();
        if (length > 0 && Character.isLetter(s.charAt(0)))
            return true;
        return false;
    }

    /**
     * Returns an iterator of strings derived from the main string
     * divided by delimeter.
     *
     * @param src the main string
     * @param sep and the delimeter
     * @return and the iterator
     */
    public static Iterator<String> tokenize(String src, char sep) {
        int pos = 0;
        List<String> list = new LinkedList<>();
        do {
            // Every separator produces a token, so empty tokens are kept. "a,,b" gives "a", "",
            // "b", and "" gives one empty token. The loop ends when indexOf returns -1, which
            // makes pos 0.
            final int next = src.indexOf(sep, pos);
            list.add(src.substring(pos, next > -1 ? next : src.length()));
            pos = next + 1;
        } while(pos > 0);
        return list.iterator();
    }

    /**
     * Returns an iterator of strings derived from the main string
     * divided by delimeter, evaluates quotes, and removes them.
     *
     * @param src the main string
     * @param sep the delimeter
     * @return an iterator
     */
    public static Iterator<String> tokenizeWithQuotes(String src, char sep) {
        int pos = 0;
        List<String> list = new LinkedList<>();
        do {
            int nextSep = src.indexOf(sep, pos);
            int startCheck = pos;
            // A separator lying between a quote and the following quote is treated as quoted, and
            // the search resumes after the closing quote. Quotes are matched only in pairs from
            // startCheck, and with no closing quote the separator is taken as is.
            while (nextSep != -1) {
                final int nextQuote = src.indexOf(QUOTE, startCheck);
                final int closingQuote = src.indexOf(QUOTE, nextQuote + 1);
                if ((nextQuote < nextSep) && (nextSep < closingQuote)) {
                    startCheck = closingQuote + 1;
                    nextSep = src.indexOf(sep, startCheck);
                } else {
                    break;
                }
            }
            // All quote characters are removed from the token, including any inside it. Doubled
            // quotes are not treated as escapes here.
            list.add(replace(src.substring(pos,
                             nextSep > -1 ? nextSep : src.length()),
                             QUOTE, ""));
            pos = nextSep + 1;
        } while(pos > 0);
        return list.iterator();
    }
    
    /**
     * Simple, but strict, parser for a comma/tab delimited row.
     */
    public static List<String> csvParse(String input) throws Exception {
        // The delimiter is a tab if the raw row contains any tab, otherwise a comma. A quoted
        // value containing a tab therefore switches the whole row to tab mode.
        final char delim = input.indexOf('\t') == -1 ? ',' : '\t';
        input = input.trim();
        
        // A row made only of delimiters, or empty after trimming, yields an empty list.
        if (replace(input, Character.toString(delim), "").length() == 0) {
            return new ArrayList<>();
        } else {
            if (input.charAt(0) == delim) {
                throw new Exception("csvParse: Row can't start with delimiter - " + input);
            }
            
            // A single trailing delimiter is dropped, so "a,b," parses as two values rather than
            // ending with an empty one.
            if (input.endsWith(Character.toString(delim))) {
              input = input.substring(0, input.length() - 1);
            }
        }
        
        final char quote = '"';
        String s = input;
        
        int start = 0;
        int next;
        char nextChar;
        StringBuilder valueBuffer = null;
        final List<String> result = new ArrayList<>();
        while (start < s.length()) {
            nextChar = s.charAt(start);
            // After a value, start points at the delimiter that follows it. Anything else there,
            // such as text after a closing quote, is rejected.
            if (start != 0) { // skip the delimiter before each value after the first
                if (nextChar != delim) {
                    throw new Exception("csvParse: Expected delimiter " + delim + " for value " + input);
                }
                start++;
                // This can throw StringIndexOutOfBoundsException if the row ends right after a
                // delimiter. That case is reachable after a trailing delimiter was trimmed but
                // another remains, as in "a,,".
                nextChar = s.charAt(start);
            }
            if (nextChar == quote) {
                start++;
                while (true) {
                    next = s.indexOf(quote, start);
                    if (next == -1) {
                        throw new Exception("csvParse: No matching " + quote + " for value " + input);
                    } else if ((next + 1 < s.length()) && (s.charAt(next + 1) == quote)) {
                        // double quotes, this is an escape, keep iterating..
                        if (valueBuffer == null) {
                            valueBuffer = new StringBuilder(next - start + 16);
                        }
                        valueBuffer.append(s.substring(start, next) + quote);
                        start = next + 2;
                    } else {
                        break;
                    }
                }
                if (valueBuffer == null) {
                   // Leading whitespace is stripped only from quoted values without escaped
                   // quotes. The escaped-quote branch keeps it.
                   result.add(stripSpaces(s.substring(start, next)));
                } else {
                  result.add(valueBuffer.toString() + s.substring(start, next));
                  valueBuffer = null;
                }
                start = next + 1;
            } else {
                next = s.indexOf(delim, start);
                if (next == -1) {
                    result.add(stripSpaces(s.substring(start)));
                    break;
                } else {
                    result.add(stripSpaces(s.substring(start, next)));
                }
                // start is left on the delimiter so the next iteration can verify and skip it.
                start = next;
            }
        }
        return result;
    }

    /**
     * Returns a comma delimeted String of Strings from the collection.
     */
    public static String toCsvString(Collection<String> collection) {
        if (collection == null) return null;
        StringBuilder buff = new StringBuilder();
        int i = 1;
        for (String item : collection) {
            buff.append(item);
            // The size is read on each pass, so a collection whose size changes while iterating
            // misplaces its commas.
            if (i < collection.size()) {
                buff.append(",");
            }
            i++;
        }
        return buff.toString();
    }

    /**
     * Trims the value -- the value may be null.
     */
    public static String trim(String value) {
        if (value == null) return null;
        return value.trim();
    }
    
    /**
     * Trims the value -- the value may be null (in which case "" is returned).
     */
    public static String trimOrEmpty(String value) {
        if (value == null) return "";
        return value.trim();
    }

    /**
     * Returns TRUE iff the value is an indication of TRUE.
     */
    public static boolean booleanValue(String value) {
        if (value == null) return false;
        value = value.trim().toLowerCase();
        // Any value starting with 'y' or 't' counts as true, for example "yes", "true" and
        // "tomato", as does exactly "1".
        if (value.startsWith("y") || value.startsWith("t") || value.equals("1"))
            return true;
        else return false;
    }

    /**
     * Returns TRUE iff the string contains any of the chars in the chars string.
     */
    public static boolean hasChar(String string, String chars) {
        if (string == null || chars == null)
            return false;
        // With returnDelims set, any delimiter occurrence produces at least two tokens, unless the
        // string is a single delimiter character. So hasChar("@", "@") returns false.
        StringTokenizer tokens = new StringTokenizer(string, chars, true);
        return (tokens.countTokens() > 1);
    }

    /**
     * Returns the string representation of the list but with
     * parentheses for the brackets.
     */
    public static String listToString(List list) {
        String s = replace(list.toString(), "[", "(");
        s = replace(s, "]", ")");
        return s;
    }

    public static String printable(String s) {
        if (null != s) {
            StringBuilder sb   = new StringBuilder();
            int           size = s.length();
            for (int i = 0; i < size; i++) {
                char c = s.charAt(i);
                // Characters outside printable ASCII become hex character references, for example
                // a tab becomes "&#x9;".
                if (c >= 32 && c <= 126) {
                    sb.append(c);
                } else {
                    sb.append("&#x");
                    sb.append(Integer.toString(c, 16));
                    sb.append(';');
                }
            }
            s = sb.toString();
        }
        return s;
    }

    /**
     * Returns the full name from the two possibly null first and last names.
     * The default is to return first + " " + last but for CJK we return
     * last + " " + first.
     */
    public static String getFullName(String first, String last) throws Exception {
        if (first == null) return last;
        if (last == null) return first;
        // Only the last name is checked. A CJK last name puts it first.
        if (isCJK(last, false)) return (last + " " + first);
        else return (first + " " + last);
    }
    
    /**
     * mapToString returns HashMaps in properly formatted
     * {key1=value1, key2=value2 } format
     * Note: hides password values
     *
     * @param mapToConvert Map we want to convert to string
     * @return String
     */
    @SuppressWarnings("rawtypes")
    public static final String mapToString(Map mapToConvert) {
        final StringBuilder buff = new StringBuilder();
        buff.append("{");
        final Iterator iter = mapToConvert.keySet().iterator();
        // build the string
        while (iter.hasNext()) {
            // get the key and object
            final Object key = iter.next();
            final Object obj = mapToConvert.get(key);
            // case for passwords, we just always print these as x's.
            if ((key != null) && (key.toString().toLowerCase().indexOf("password") != -1)) {
                buff.append(key).append("=").append("xxxxxxxxxx");
            } else if ((key != null) && ((key.toString().toLowerCase().indexOf("passcode") != -1) ||
                       (key.toString().toLowerCase().indexOf("cookie") != -1) ||
                       (key.toString().toLowerCase().indexOf("ticket") != -1) ||
                       (key.toString().toLowerCase().indexOf("ott") != -1))) 
            {
                buff.append(key).append("=").append(TextUtil.obfuscateSensitiveData(getLogString(obj)));
            }
            else {
                if (obj instanceof Object[]) {
                    buff.append(key).append("=").append(arrayToString((Object[])obj));
                }
                // nested object
                else if (obj instanceof Map) {
                    buff.append(key).append("=").append(mapToString((Map)obj));
                }
                // everything else
                else {
                    buff.append(key).append("=").append(getLogString(obj));
                }
            }
            // add , if needed
            if (iter.hasNext()) {
                buff.append(", ");
            }
        }
        buff.append("}");
        // return the string
        return (buff.toString());
    }
    
    public static String getLogString(Object o) {
        String logValue = null;
        // null values are logged as "null".
        if (o == null) {
            logValue = "null";
        }
        // everything else
        else {
            // special case logging doubles
            // convert to long so I don't get 9.1234567E7
            try {
                // Any value that parses as a number is printed as a truncated long. "3.7" prints
                // as "3", "NaN" prints as "0", and values beyond the long range clamp to
                // Long.MAX_VALUE or MIN_VALUE. Strings such as "1e3" also become numbers ("1000").
                logValue = String.valueOf((long)(Double.parseDouble(o.toString())));
            }
            // catch non-number values
            catch(Exception e) {
                logValue = o.toString();
            }
        }
        return logValue;                     
    }
    
    /**
     * Converts an array into a string.  It encloses the string in
     * brackets.  This is a helper for mapToString.
     *
     * @param array input array
     * @return String
     */
    @SuppressWarnings("rawtypes")  // rawtypes always pointing back to mapToString
    public static String arrayToString(Object[] array) {
        // A null array prints as "{}", while an empty array prints as "[]".
        if (array==null) return "{}";
        final StringBuilder buf = new StringBuilder("[");
        for (int i=0; i<array.length; i++) {
            if (i>0) {
                buf.append(",");
            }
            // convert map
            if (array[i] instanceof Map) {
                buf.append(mapToString((Map)array[i]));
            }
            else {
                buf.append(getLogString(array[i]));
            }
        }
        buf.append("]");
        return buf.toString();
    }
    
    public static String elementToString(Element e) throws Exception {
        if (e == null) return null;
        // The clone lets detach below move children out without changing the caller's element.
        e = (Element) e.clone();

        final StringBuilder result = new StringBuilder();
        final List content = e.getContent();
        for (final Iterator iter = new ArrayList(content).iterator(); iter.hasNext();) {
            final Object o =  iter.next();
            if (o instanceof Element) {
              final ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
              final XMLOutputHandler dh = new XMLOutputHandler(byteArrayStream);
              final XMLReaderAdapter adapter = new XMLReaderAdapter();
              final SAXOutputter so = new SAXOutputter(adapter);
              adapter.setDocumentHandler(dh);
              so.output(new Document((Element) ((Element)o).detach()));
              final String xml = new String(byteArrayStream.toByteArray(), "utf-8");
              // The XML declaration written for each child document is cut off after "?>". If none
              // is found, indexOf gives -1 and the full text is kept.
              result.append(xml.substring(xml.indexOf("?>") + 2));
            } else {
                result.append(String.valueOf(o));
            }
        }
        return result.toString();
    }

    private static String stripSpaces( String s ) {
      while ((s.length() > 0) && (Character.isWhitespace(s.charAt(0)))) {
        s = s.substring(1, s.length());
      }
      return s;
    }

    /**
     * Generates the message digest for the required input message using given algorithm
     * 
     * 
     * @param message
     * @param algorithm
     * @return digestMessage
     * 
     */
    public static String generateMessageDigest(String message, String algorithm) throws NoSuchAlgorithmException {
        if (algorithm == null || "".equals(algorithm.trim())) {
            algorithm = SHA_256;
        }
        String digestMessage = null;
        MessageDigest md = MessageDigest.getInstance(algorithm);
        // This uses the platform default charset, so the same message can hash differently on
        // machines with different defaults.
        byte[] byteMessage = message.getBytes();
        byte[] digestMessageBytes = md.digest(byteMessage);

        digestMessage = byteToHex(digestMessageBytes);
        return digestMessage;
    }


    /**
     * Generate a random string with the given length.
     * 
     * 
     * @param length
     * @return randomString
     */
    public static String generateRandomString(int length) throws Exception {
        // Make sure the output is valid XML
        String characters = "0123456789abcdefghijklmnopqrstuvwxyz";
        // With start and end both 0 the whole supplied alphabet is used. A negative length throws
        // IllegalArgumentException.
        return RandomStringUtils.random(length, 0, 0, false, false, characters.toCharArray(), new SecureRandom());
    }

  
    /**
     * Converts the byte array to hex format
     * 
     * 
     * @param b
     * @return hexString
     */
    public static String byteToHex(byte[] b) {
        String hex = "";
        char[] hexChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        int lsb = 0;

        for (int i = 0; i < b.length; i++) {
            // Masking with 0xff turns signed bytes into 0..255 before they are split into two
            // nibbles. For example, -1 becomes "FF".
            int msb = (b[i] & 0x000000ff) / 16;
            lsb = (b[i] & 0x000000ff) % 16;
            hex = hex + hexChars[msb] + hexChars[lsb];
        }
        return hex;
    }
    
    /**
     * 
     * Strip the password(s) from string.
     * Should work to hide passwords in both query parameter strings
     * and XML request documents.
     */
    public static final String stripPassword(String params) {
      if(params == null) {
        return null;
      }
      final String lowercaseParams = params.toLowerCase();
      if(lowercaseParams.indexOf("password=") == -1) {
        return params;
      }
      int start = -1;
      final StringBuilder paramsBuff = new StringBuilder(params);
      // Each match is found in the lowercased copy, but the characters are masked in the buffer
      // holding the original case. This relies on toLowerCase keeping the length, which holds for
      // most text but not for every locale and character.
      while((start = lowercaseParams.indexOf("password=", start + 1)) != -1) {
        // Nine skips past the characters of "password=". Masking runs up to the next '&' or the
        // end, so in XML input everything after the match up to the end is masked.
        for(int i = start + 9; i < params.length() && paramsBuff.charAt(i) != '&'; i++) {
          paramsBuff.setCharAt(i, '#');
        }
      }
      return paramsBuff.toString();
    }
    
    /**
     * @param data
     * @return data that is obfuscated for logging purposes
     */
    public static String obfuscateSensitiveData(String data) {
        if (data == null) {
            return null;
        }
        if (data.isEmpty()) {
            return "";
        }
        
        // The last five characters stay readable and everything before them becomes '*'.
        // "abcdefgh" gives "***defgh". Input of five characters or fewer is fully masked. The "."
        // pattern does not match line terminators, so those survive.
        if (data.length() > TextUtil.NUMBER_OF_CHARACTERS_TO_OBFUSCATE) {
            final int obfuscationLocation = data.length() - TextUtil.NUMBER_OF_CHARACTERS_TO_OBFUSCATE;
            final String last = data.substring(obfuscationLocation);
            data = data.substring(0, obfuscationLocation).replaceAll(".", "*");
            return data + last;
        } else {
            return data.replaceAll(".", "*");
        }
    }
    
    /**
     * Base64 encode the input data.
     *
     * @param  data Byte array of the data to be encoded.
     * @return Base64 encoded String
     */
    public static String base64encode(byte[] data) {
        return java.util.Base64.getMimeEncoder().encodeToString(data);
    }

    /**
     * Base64 decode the input String.
     *
     * @param data String to be decoded.
     * @return Decoded data as an array of bytes.
     */
    @SuppressWarnings("deprecation")
    public static byte[] base64decode(String data) throws Exception {
        return java.util.Base64.getMimeDecoder().decode(data);
    }

    /**
     * Helper to do division and create a string with one decimal.
     */
    private static String sDiv(long n, long v) {
        // One truncated decimal, no rounding: sDiv(1536, 1024) gives "1.5" and sDiv(2047, 1024)
        // gives "1.9".
        return ((n / v) + "." + ((((n % v) * 10) / v)));
    }

    /**
     * Returns a string containing a human-readable format for the specified 
     * number of bytes.  It will convert #'s into kilobytes, megabytes and gigabytes.
     * @param n number of bytes to convert
     * @return string
     */
    public static String formatBytes(long n) {
        String sign = "";
        String bytes = "";
        if (n == Long.MAX_VALUE)
            return "unlimited";
        if (n < 0) {
            sign = "-";
            n = -n;
        }
        // Strict comparisons: exactly 1024 bytes prints "1024b", exactly 1048576 prints
        // "1024.0kb". Long.MIN_VALUE stays negative after negation, so it falls through to the "b"
        // branch as a negative number with a doubled sign.
        if (n > B_GIGA)
            bytes = sDiv(n, B_GIGA) + "gb";
        else if (n > B_MEGA)
            bytes = sDiv(n, B_MEGA) + "mb";
        else if (n > B_KILO)
            bytes = sDiv(n, B_KILO) + "kb";
        else
            bytes = n + "b";
        return (sign + bytes);
    }

    /**
     * Removes any CR LF from incoming userValue. 
     * 
     * @param userValue -- incoming value from user.
     * @return String -- Returns null if userValue is null otherwise returns incoming value with any CR or LF strip out.
     */
    public static String removeCRLF(String userValue) {
        if (userValue == null) return null;
        return userValue.replaceAll("[\n\r]", "");
       }
    
    /**
     * Strip out characters after colon ':'. 
     * 
     * @param s -- incoming value from user.
     * @return String -- Returns the trimmed part before the first ':' if the value splits into several parts, otherwise the incoming value.
     */
    public static String stripColonChar(final String s) {
        // Trailing empty parts are dropped by split. "abc:" gives one part and is returned
        // unchanged, while ":abc" returns "".
        String[] split = s.split(":");
        if(split.length > 1) { // we want the first string in the split array.
            return split[0].trim();
        }
        
        return s;
    }
    
    /**
     * Encode vertical bar '|'.
     * 
     * @param userValue -- incoming value from user.
     * @return String
     */
    public static String encodeVerticalBar(String userValue) {
        if (userValue == null) return null;
        return userValue.replaceAll("\\|", "%7c");
       }
    
    /**
     * Returns the checksum of a UTF-8 string. CRC-32 algorithm is used.  
     * @param input
     * @return Checksum value
     */
    public static long getChecksumCRC32(String input) throws UnsupportedEncodingException {
        // getValue holds the unsigned 32-bit CRC, always in the range 0 to 4294967295.
        final byte bytes[] = input.getBytes("UTF-8");
        final Checksum checksum = new CRC32();
        
        // update the current checksum with the specified array of bytes
        checksum.update(bytes, 0, bytes.length);
        return checksum.getValue();
    }
}
