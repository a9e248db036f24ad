/*
 * Expands brace-delimited placeholders in template text against a caller-supplied property map,
 * falling back to the shared configuration map, and also offers date and number-range formatting
 * helpers. Every public formatDetails overload funnels into one private recursive method that
 * scans the text brace by brace. Values and function arguments that contain braces are expanded
 * again, one level deeper. A thread-local flag set by one overload turns URL values into HTML
 * links for the duration of that call. The two date formatters are shared static state and are
 * used only under a lock.
 */
package com.lanvadex.airspeed.util;

import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.QuotedPrintableCodec;
import org.apache.commons.validator.routines.UrlValidator;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TemplateUtil {

	private static final Logger logger = LogManager.getLogger(TemplateUtil.class);

	/**
	 * Read once when the class loads; tags missing from the caller's map are looked up here.
	 */
	private static Map<String,String> configProperties = ConfigProperty.getPropertyMap();
	/**
	 * Read only at nesting level 0 of a formatDetails call.
	 */
	private static final ThreadLocal<Boolean> htmlFormattingLocal = new ThreadLocal<Boolean>();

	private TemplateUtil() {}

	public static String formatDetails(
		String source, Map<String,String> properties, boolean allowUnknownVariables)
		throws Exception {
		return formatDetails(source, properties, 0, allowUnknownVariables, false);
	}

	public static String formatDetails(String source, Map<String,String> properties, boolean allowUnknownVariables, boolean keepUnknownVariables)
			throws Exception {
		return formatDetails(source, properties, 0, allowUnknownVariables,
				keepUnknownVariables);
	}

	/**
	 * Like the other overloads, but when htmlFormat is set, top-level values
	 * that are valid URLs are wrapped in links.
	 */
	public static String formatDetails(String source, Map<String,String> properties, boolean allowUnknownVariables, boolean keepUnknownVariables, boolean htmlFormat)
			throws Exception {
			// The flag is scoped to this call and removed in the finally block, so a later call on
			// the same thread, for example a pooled thread, does not inherit link formatting.
			htmlFormattingLocal.set(htmlFormat);
			try {
				return formatDetails(source, properties, 0, allowUnknownVariables, keepUnknownVariables);
			} finally {
				htmlFormattingLocal.remove();
			}
	}

	public static String formatDetails(String source, Map<String,String> properties)
		throws Exception {
		return formatDetails(source, properties, 0);
	}

	public static String formatDetails(String source, Map<String,String> properties, int level)
		throws Exception {
		// Unknown tags are silently dropped, and tags that cannot be resolved are not kept.
		return formatDetails(source, properties, level, true, false);
	}

	private static String formatDetails(
		String source, Map<String,String> properties, int level, boolean allowUnknownVariables, boolean keepUnknownVariables)
		throws Exception {

		// This mutates the caller's map. If the recipient contains any configured comma-separated
		// fragment, "email-vcal" is forced to "false" before expansion.
		if ( ConfigProperty.skipIcalDomains != null && properties.containsKey("email-to")
			&& properties.containsKey("email-vcal") ) {
			String recipient = properties.get("email-to");
			if ( recipient != null ) {
				StringTokenizer skipIcalDomains = new StringTokenizer(ConfigProperty.skipIcalDomains, ",");
				while ( skipIcalDomains.hasMoreTokens() ) {
					// Only the recipient is lowercased, so the configured fragments must already
					// be lowercase to match.
					if ( recipient.toLowerCase().indexOf(skipIcalDomains.nextToken()) != -1 ) {
						properties.put("email-vcal", "false");
					}
				}
			}
		}

		// Each recursion adds one level, so a value that refers to itself fails here and does not
		// overflow the stack.
		if ( level > 32 ) throw new RuntimeException("formatDetails: Nesting depth exceeded.");
		StringBuilder result = new StringBuilder(256);
		UrlValidator urlValidator = new UrlValidator();
		int startIndex;
		// Text before each '{' is copied as-is. The loop ends when no '{' remains, and the rest of
		// the text is appended at the end.
		while ( -1 != (startIndex = source.indexOf('{')) ) {
			if ( startIndex > 0 )
				result.append(source.substring(0, startIndex));
			int depth, endIndex, nextIndex, commaIndex;
			depth = 1;
			nextIndex = startIndex + 1;
			commaIndex = -1;
			// This finds the matching '}' by counting nested braces. For "{if:{a},yes}", the first
			// '}' at 6 closes the inner {a}, and the '}' at 11 closes the tag.
			do {
				endIndex = source.indexOf('}', nextIndex);
				int openIndex = source.indexOf('{', nextIndex);
				if ( -1 == endIndex ) {
					// An unmatched '{' ends formatting, and the rest of the text is emitted
					// unchanged.
					result.append(source.substring(startIndex));
					return result.toString();	// no closing brace
				}
				// Only a comma at depth 1 that comes before any nested or closing brace splits
				// arguments. In the example, the comma at 7 is rejected on the first pass because
				// '{' at 4 precedes it, and it is accepted after the inner tag closes.
				if ( 1 == depth && -1 == commaIndex ) {
					commaIndex = source.indexOf(',', nextIndex);
					// Reset if comma is beyond next opening or closing brace.
					if ( commaIndex > 0 &&
						((openIndex > 0 && openIndex < commaIndex) ||
						 (endIndex > 0 && endIndex < commaIndex)) )
						commaIndex = -1;
				}
				if ( openIndex > -1 && openIndex < endIndex ) {
					depth++;
					nextIndex = openIndex + 1;
				} else {
					depth--;
					nextIndex = endIndex + 1;
				}
			} while ( depth > 0 );
			// source is cut after the tag, so the indexes in the next iteration are relative to
			// the shortened text.
			String tag = source.substring(startIndex + 1, endIndex);
			source = source.substring(endIndex + 1);
			if ( properties.containsKey(tag) ) {
				String value = properties.get(tag);
				// A key present with a null value expands to an empty string.
				value = null == value ? "" : value;
				if ( value.indexOf('{') > -1 )
					value = formatDetails(value, properties, (level + 1), allowUnknownVariables, keepUnknownVariables);
				// Format request details value as link if it's a valid url.
				if ( Boolean.TRUE.equals(htmlFormattingLocal.get()) && level == 0 ) {
					// Only top-level values that pass the URL check are escaped and wrapped in an
					// anchor. All other values are appended raw.
					if ( urlValidator.isValid(value) ) {
						String escapedUrl = escapeHtml(value);
						String wrappedUrl = "<a href=\"" + escapedUrl + "\">" + escapedUrl +"</a>";
						result.append(wrappedUrl);
					}
					else {
					  result.append(value);
				  }
				}
				else {
					result.append(value);
				}
			} else if ( tag.indexOf(':') > -1 ) {
				String arg1, arg2, value;
				// commaIndex was measured in source. Subtracting startIndex gives the comma's
				// position in tag plus one. In the example, 7 becomes 7, the comma is at 6 in
				// "if:{a},yes", arg1 is tag[3,6) = "{a}" and arg2 is "yes".
				if ( commaIndex > -1 ) {
					commaIndex -= startIndex;
					int colonIndex = tag.indexOf(':');
					arg1 = TemplateUtil.formatDetails(tag.substring(colonIndex + 1, commaIndex - 1), properties, (level + 1), allowUnknownVariables, keepUnknownVariables);
					arg2 = TemplateUtil.formatDetails(tag.substring(commaIndex), properties, (level + 1), allowUnknownVariables, keepUnknownVariables);

					// The two-argument functions are as follows: if and if-not test whether arg1
					// is empty, match and equals yield "true" or nothing, encode-quoted-printable
					// uses arg2 as the charset, and message-id passes both arguments to the
					// message lookup.
					if ( tag.startsWith("if:") ) {
						if ( arg1.length() > 0 )
							result.append(arg2);
					} else if ( tag.startsWith("if-not:") ) {
						if ( arg1.length() == 0 )
							result.append(arg2);
					} else if ( tag.startsWith("match:") ) {
						if ( arg1.indexOf(arg2) > -1)
							result.append("true");
					} else if ( tag.startsWith("equals:") ) {
						if ( arg1.equals(arg2))
							result.append("true");
					} else if ( tag.startsWith("encode-quoted-printable:") ) {
						result.append(encodeQuotedPrintable(arg1, arg2));
					} else if ( tag.startsWith("message-id:") ) {
						result.append(LocalizedMessages.getMessage(arg1, arg2));
					} else {
						// An unrecognized function name is dropped unless unknown variables are
						// kept.
						if ( keepUnknownVariables ) {
							result.append("{");
							result.append(tag);
							result.append("}");
						}
					}
				} else {
					if ( tag.startsWith("encode-quoted-printable:") ) {
						// These one-argument functions expand their argument through the public
						// overload, which starts again at level 0.
						value = TemplateUtil.formatDetails(tag.substring(tag.indexOf(":") + 1), properties, allowUnknownVariables, keepUnknownVariables);
						result.append(encodeQuotedPrintable(value));
					} else if ( tag.startsWith("escape:") ) {
						value = TemplateUtil.formatDetails(tag.substring(tag.indexOf(":") + 1), properties, allowUnknownVariables, keepUnknownVariables);
						// Each backslash is doubled.
						result.append(TextUtil.replace(value, "\\", "\\\\"));
					} else if ( tag.startsWith("ical-date:") ) {
						value = TemplateUtil.formatDetails(tag.substring(tag.indexOf(":") + 1), properties, allowUnknownVariables, keepUnknownVariables);
						result.append(icalDate(value));
					} else {
						if ( keepUnknownVariables ) {
							result.append("{");
							result.append(tag);
							result.append("}");
						}
					}
				}
			} else if ( configProperties.containsKey(tag) ) {
				// Configuration values are templates themselves and are expanded against the same
				// properties.
				String value = configProperties.get(tag);
				result.append(formatDetails(value, properties, allowUnknownVariables, keepUnknownVariables));
			} else if ( tag.indexOf(',') < 0 && !keepUnknownVariables ) {
				// A plain unknown tag is skipped or rejected depending on the flags. Tags
				// containing a comma fall through and are emitted literally.
				if ( allowUnknownVariables ) {
					continue;
				} else {
					throw new StatusException.Invalid.Missing(tag, 0);
				}
			} else {
				// This covers tags with a comma, and any unresolved tag when keepUnknownVariables
				// is set, so literal braces such as JSON survive.
				result.append("{");
				result.append(tag);
				result.append("}");
			}
		}
		result.append(source);
		return result.toString();
	}
	
	/**
	 * This replaces the five HTML-special characters, so a URL cannot break out of the href
	 * attribute or the link text.
	 */
	private static String escapeHtml(String input) {
		StringBuilder escaped = new StringBuilder(input.length() + 16);
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			switch (c) {
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&#39;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	public static Object encode (String input) throws Exception {
		return encodeUsing(input,"UTF-8");
	}

	/**
	 * The result is rebuilt from the encoded bytes with the platform default charset. An unknown
	 * encoding name is logged and rethrown.
	 */
	private static Object encodeUsing(String string, String encoding) throws Exception {
		byte[] bytes=null;
		try {
			bytes = string.getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			logger.error("Could not find the passed encoding: " + encoding,e);
			throw e;
		}
		return new String(bytes);
	}

	private static Object encodeQuotedPrintable(String input) throws Exception {
		return encodeQuotedPrintable(input,"UTF-8");
	}

	/**
	 * The charset comes from the template's second argument, for example
	 * {encode-quoted-printable:text,ISO-8859-1}.
	 */
	private static Object encodeQuotedPrintable(String input, String charset) throws Exception {
		String encoded=null;
		try {
			QuotedPrintableCodec qpc = new QuotedPrintableCodec(charset);
			encoded = qpc.encode(input);
		} catch (EncoderException e) {
			logger.error("Could not encode quoted printable: input=" + input, e);
			throw e;
		}
		return encoded;
	}

	/**
	 * SimpleDateFormat instances are not thread-safe. Both formatters are used only inside the
	 * synchronized block below.
	 */
	private static final SimpleDateFormat ISO8601_DATE_FORMAT =
	  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");			// ISO 8601
	private static final SimpleDateFormat ICAL_DATE_FORMAT =
	  new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");					// RFC 5545
	static {
		// UTC is used for both, so the offset in the input is applied during parsing and the
		// output is always in Zulu time.
		ISO8601_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
		ICAL_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	/** Convert an ISO 8601 timestamp to an iCal 5545 timestamp.
		e.g., 1997-07-14T12:00:00.000+0000 -> 19970714T120000Z
		Input that cannot be parsed is returned unchanged. */
	public static String icalDate(String sDate) {
		try {
			// convert '2017-03-08T00:00:00.000+00:00' to '2017-03-08T00:00:00.000+0000'
			if (sDate.length() == 29 && sDate.charAt(26) == ':')
				sDate = sDate.substring(0, 26) + sDate.substring(27);
			// One lock guards both formatters because the iCal formatter is used only here.
			synchronized (ISO8601_DATE_FORMAT) {
				Date date = ISO8601_DATE_FORMAT.parse(sDate);
				return ICAL_DATE_FORMAT.format(date);
			}
		} catch (Exception e) {
			// Any failure, including a null input or text that does not parse, returns the input
			// unchanged.
			return sDate;
		}
	}

	/** Format a sequence of tokens to create a range.
		e.g., 1,2,3,4,40,41,42,55,66 -> "1-4, 40-42, 55, 66" */
	public static String formatRange(String source) {
		StringBuilder result = new StringBuilder();
		int tmp, start = -999, end = -999;
		String t, tag;
		// The TreeMap sorts the tokens and collapses duplicates.
		SortedMap <String, String> map = new TreeMap <String, String>();
		StringTokenizer tok = new StringTokenizer(source, ",");
		while(tok.hasMoreElements()) {
			tag = tok.nextToken();
			if (tag.length() > 0) {
				// Short numeric tokens are zero-padded to five characters for the sort key only,
				// so "7" sorts as "00007" before "40" as "00040".
				if (tag.length() < 5 && Character.isDigit(tag.charAt(0)))
					map.put("00000".substring(tag.length()) + tag, tag);
				else
					map.put(tag, tag);
			}
		}
		// Counts emitted entries. When it is nonzero, the output always ends with ", ", which is
		// trimmed below.
		int tagCount = 0;
		for(Iterator <String> it = map.values().iterator(); it.hasNext();) {
			tag = it.next();
			// -999 serves both as the fallback for non-numeric tokens and as the "no run open"
			// sentinel for start and end.
			tmp = TextUtil.parseInt(tag, -999);
			// A consecutive number extends the current run.
			if (-999 != tmp && tmp == end + 1)
				end = tmp;
			// A run is closed when the next value breaks it or when the list ends. A single value
			// gets only a separator, and a longer run gets "-end, ". For "1,2,3,5", the value 5
			// emits "-3, ".
			if ((end == tmp && true == it.hasNext()) || end == -999) {
			} else if (start == end) {
				result.append(", ");
			} else {
				result.append("-");
				result.append(String.valueOf(end));
				result.append(", ");
				tagCount++;
			}
			// A value that extended the run is already covered. Otherwise, a numeric value with
			// more to come opens a new run, and the last value or any non-numeric value is written
			// with a separator and resets the run. For "1,2,3,5", the result is "1-3, 5".
			if (end == tmp && tmp != -999)
				continue;
			else if (-999 != tmp && end != tmp && true == it.hasNext()) {
				start = tmp;
				end = tmp;
				result.append(tag);
				tagCount++;
			}
			else {
				result.append(tag);
				result.append(", ");
				tagCount++;
				start = -999;
				end = -999;
			}
		}
		// Empty or all-empty input yields "".
		t = "";
		if (tagCount > 0)
			t += result.substring(0, result.length() - 2);
		return t;
	}
}
