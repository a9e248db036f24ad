/*
 * Static helpers that XSLT stylesheets call to format dates and times, edit URLs, look up
 * localized messages, escape text and read configuration flags. Most return strings, including
 * "true"/"false" for flags, so stylesheets can use the results directly. Dates are parsed with
 * Row.toDate and written with Row.toISO8601. Localized messages come from LocalizedMessages as
 * either plain strings or JDOM elements. Elements are copied with their {n} placeholders filled
 * and then wrapped as result tree fragments, which stream their markup into the stylesheet output
 * through SAX. The only shared state is the logger and the static ConfigProperty values.
 */
package com.lanvadex.airspeed.servlet.ui;

import com.jclark.xsl.sax.ResultTreeFragment;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TemplateUtil;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.airspeed.util.URLParser;
import com.lanvadex.breeze.help.HelpLink;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.EntityRef;
import org.jdom.JDOMException;
import org.jdom.ProcessingInstruction;
import org.jdom.Text;
import org.jdom.output.SAXOutputter;
import org.owasp.esapi.ESAPI;
import org.xml.sax.DocumentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLReaderAdapter;

public class XSLTExtensions {
   private static final Logger logger = LogManager.getLogger(XSLTExtensions.class);

   /** Formats an ISO date string (YYYY-MM-DD...) as a localized date followed by the time. */
   public static String convertDate(String in, String locale) throws Exception {
      // Any lowercase 'd' in the input makes it come back unchanged. Otherwise the input is parsed
      // at fixed ISO offsets.
      int dIndex = in.indexOf('d');
      if (dIndex >= 0) {
         return in; // already converted
      }

      // Fixed offsets assume "YYYY-MM-DD" at the start: "2021-03-04T09:05" gives year 2021, month
      // 03 and day 04. Input shorter than 10 characters throws StringIndexOutOfBoundsException.
      String year = in.substring(0, 4);
      String month = in.substring(5, 7);
      String day = in.substring(8, 10);

      // Year, month and day fill {1}, {2} and {3} of the date-format message; the time from
      // convertTime is appended after a space.
      return getMessage(
              locale, "date-format", true, year, month, day, null) + " " + convertTime(in, locale);
   }
   
   /**
    * Increments the date in the "package" timezone time by timeIncr number of minutes and
    * it returns it in the context timezone time
   */
   public static String incrementDate(String inDate, String timeIncr, String timeZoneJavaId) throws Exception {
       // Minutes are added through Calendar, so a negative timeIncr moves the date back. A
       // non-numeric timeIncr throws NumberFormatException. The shifted date is written with the
       // JVM default zone's numeric offset and then re-expressed in the target zone by
       // setTimezone.
       Date inDt = Row.toDate(inDate, null);
       Calendar cal = Calendar.getInstance();
       cal.setTime(inDt);
       cal.add(Calendar.MINUTE, Integer.parseInt(timeIncr));
       Date newDate = cal.getTime();
       SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
       
       return(setTimezone(dtFormat.format(newDate), timeZoneJavaId));

   }
   
   public static String isSupportedVersion(String presenterBuild) throws Exception {
	   String version1Array[] = presenterBuild.split("\\.");

		// Only the first dot-separated component is compared: "7.2.1" compares 7 with
		// ConfigProperty.minPresenterVersionSupport. A non-numeric first component throws
		// NumberFormatException.
		return Boolean.toString(Integer.parseInt(version1Array[0]) >= ConfigProperty.minPresenterVersionSupport);

   	}

   
   /**
    * Increments the date in the "package" timezone time by timeIncr number of minutes and
    * it returns it in the context timezone time
   */
   public static String incrementDate(String inDate, String timeIncr, String timeZoneJavaId, String useT) throws Exception {
       Date inDt = Row.toDate(inDate, null);
       Calendar cal = Calendar.getInstance();
       cal.setTime(inDt);
       cal.add(Calendar.MINUTE, Integer.parseInt(timeIncr));
       Date newDate = cal.getTime();
       SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
       // Only "true", in any case, enables useT; null or any other text means false. The flag is
       // passed unchanged as the third argument of Row.toISO8601.
       boolean boolUseT = useT != null? useT.equalsIgnoreCase("true") : false;
       return(setTimezone(dtFormat.format(newDate), timeZoneJavaId, boolUseT));

   }

   /** Formats the time part (HH:MM) of an ISO date string for the given locale. */
   public static String convertTime(String in, String locale) throws Exception {
      // Both patterns are looked up with mustExist false. When the AM pattern is absent or is just
      // "{1}", the locale is treated as having no AM/PM form, and characters 11 to 16 (HH:MM) are
      // returned as they are.
      String hhmmAM = (String) LocalizedMessages.getMessage(locale, "hhmm-am", false);
      String hhmmPM = (String) LocalizedMessages.getMessage(locale, "hhmm-pm", false);

      if ((hhmmAM == null) || hhmmAM.equals("{1}")) {
         return in.substring(11, 16);
      }

      int hour = Integer.parseInt(in.substring(11, 13));
      // (hour + 11) % 12 + 1 maps 0 to 12, 9 to 9, 12 to 12, 13 to 1 and 23 to 11. For "...T13:05"
      // this gives "1:05", which then replaces {1} in the hhmm-pm pattern.
      StringBuilder hhmm = new StringBuilder().append((hour + 11) % 12 + 1).append(':').append(in.substring(14, 16));

      String test = (hour < 12) ? hhmmAM : hhmmPM;
      test = TextUtil.replace(test, "{1}", hhmm.toString());
      return test;
   }

   /** Gets timestamp of the current system time. */
   public static String getTimeStamp() throws Exception {
      // Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.f..." in the JVM default time zone.
      Timestamp timeStamp = new Timestamp(new Date().getTime());

      return timeStamp.toString();
   }

   /** Gets timestamp in milliseconds of the current system time. */
   public static String getTimeInMillis() throws Exception {
      return String.valueOf(System.currentTimeMillis());
   }

   /* Get the difference date(milliseconds) between two given dates. */
   public static long diffDate(String date1, String date2) throws Exception {
      // A null or empty argument yields 0 instead of an exception. Otherwise the result is date1
      // minus date2 in milliseconds, which is positive when date1 is later.
      if (null != date1 && null != date2 && 0 != date1.length() && 0 != date2.length()) {
         return Row.toDate(date1, null).getTime() - Row.toDate(date2, null).getTime();
      } else {
         return 0;
      }
   }

   /**
    * Sets the time zone to that of the indicated Java time zone ID (returned
    * by java.util.TimeZone.getAvailableIDs()). The date passed in must have
    * the zone stripped off.
    */
   public static String setTimezone(String in, String timeZone) throws Exception {
      // Passes false as the third argument of Row.toISO8601; the overload below passes the
      // caller's flag instead.
      return Row.toISO8601(Row.toDate(in, null).getTime(), TimeZone.getTimeZone(timeZone), false);
   }
   
   public static String setTimezone(String in, String timeZone, boolean useT) throws Exception {
      return Row.toISO8601(Row.toDate(in, null).getTime(), TimeZone.getTimeZone(timeZone), useT);
   }

   /** Adds a parameter to a URL, creating the query string if necessary. */
   public static String addParam(String url, String paramName, String paramValue) throws UnsupportedEncodingException {
      // Three cases apply. With no '#' and no '?', "?name=value" is appended. When a '#' comes
      // before any '?', or there is no '?', the query goes in front of the fragment: "a#f" becomes
      // "a?p=v#f". Otherwise the new parameter goes first, right after '?': "a?x=1" becomes
      // "a?p=v&x=1". Only the value is URL-encoded, not the name.
      int hashIndex = url.indexOf('#');
      int questionMarkIndex = url.indexOf('?');

      String queryParam = paramName + "=" + URLEncoder.encode(paramValue, "utf-8");

      if (hashIndex < 0 && questionMarkIndex < 0)
         url += "?" + queryParam;
      else if (hashIndex >= 0 && (questionMarkIndex < 0 || hashIndex < questionMarkIndex)) {
         url = url.substring(0, hashIndex) + "?" + queryParam + url.substring(hashIndex);
      } else {
         url = url.substring(0, questionMarkIndex + 1) + queryParam + "&" + url.substring(questionMarkIndex + 1);
      }

      return url;
   }

   public static String removeParam(String url, String remove) {
      // Everything after the first '?', including any fragment, is split on '&'. Each piece whose
      // text begins with `remove` is dropped, so "a?x=1&y=2" with "x=" becomes "a?y=2". The '?' is
      // put back only if some parameter remains.
      int q = url.indexOf('?');
      if (q < 0) return url;
      StringTokenizer params = new StringTokenizer(url.substring(q + 1), "&");
      url = url.substring(0, q);
      StringBuilder query = new StringBuilder();
      while (params.hasMoreTokens()) {
         String param = params.nextToken();
         if (!param.startsWith(remove)) {
            query.append((query.length() > 0 ? "&" : "") + param);
         }
      }
      return url + (query.length() > 0 ? "?" : "") + query;
   }

   public static Object getMessage(String langId, String messageId, boolean mustExist) {
      Object m = LocalizedMessages.getMessage(langId, messageId, mustExist);

      // A message stored as an element is wrapped as a result tree fragment so the stylesheet
      // copies its markup. String messages are returned as they are.
      if (m instanceof Element) {
         return returnRTF((Element) m);
      } else {
         return m;
      }
   }

   public static Object getMessage(String langId, String messageId, boolean mustExist, String param1, String param2, String param3, String param4) {
      Object m = LocalizedMessages.getMessage(langId, messageId, mustExist);

      // Element messages have their placeholders filled in a copied tree, so the stored element
      // stays untouched. String messages go through replaceValue.
      if (m instanceof Element) {
         return returnRTF(replaceContent((Element) m, param1, param2, param3, param4));
      } else {
         return replaceValue((String) m, param1, param2, param3, param4);
      }
   }

   public static String getMessage(String langId, String messageId, boolean mustExist, String param1, String param2, String param3, String param4, String param5,
         String param6, String param7, String param8, String param9, String param10, String param11, String param12, String param13, String param14, String param15) {
      // The cast means this overload handles only string messages; an element message would raise
      // ClassCastException. Replacements run in order from {1} to {15}, so a parameter value
      // containing a later placeholder such as "{5}" is replaced as well.
      String s = (String) getMessage(langId, messageId, mustExist);
      if (s != null) {
         s = TextUtil.replace(s, "{1}", param1);
         s = TextUtil.replace(s, "{2}", param2);
         s = TextUtil.replace(s, "{3}", param3);
         s = TextUtil.replace(s, "{4}", param4);
         s = TextUtil.replace(s, "{5}", param5);
         s = TextUtil.replace(s, "{6}", param6);
         s = TextUtil.replace(s, "{7}", param7);
         s = TextUtil.replace(s, "{8}", param8);
         s = TextUtil.replace(s, "{9}", param9);
         s = TextUtil.replace(s, "{10}", param10);
         s = TextUtil.replace(s, "{11}", param11);
         s = TextUtil.replace(s, "{12}", param12);
         s = TextUtil.replace(s, "{13}", param13);
         s = TextUtil.replace(s, "{14}", param14);
         s = TextUtil.replace(s, "{15}", param15);
      }
      return s;
   }

   public static String getURLAddress(String url) {
      // Each URL accessor builds a fresh URLParser for its call and returns one part of the parsed
      // URL.
      return new URLParser(url).getAddress();
   }

   public static String getURLAddress2(String url) {
      return new URLParser(url).getAddressURL();
   }

   public static String getURLSchema(String url) {
      return new URLParser(url).getSchema();
   }
   
   public static String getURLPath(String url) {
      return new URLParser(url).getPath();
   }

   public static String getURLQuery(String url) {
      return new URLParser(url).getQuery();
   }
   
   public static String validateDownloadPath(String path, String name) {
	   // This fixed marker string is returned whenever a validation check fails or encoding
	   // throws, so callers never receive null.
	   String encodedURL = "dilavni";
	      try {
	         // The path must pass ESAPI's HTTPContextPath rule, be non-null, be at most 255
	         // characters and start with '/'. The name must pass the FileName rule with the same
	         // length limit.
	         if (!ESAPI.validator().isValidInput("URLContext", path, "HTTPContextPath", 255, false)
	            || !path.startsWith("/")) {
	            logger.warn("XSLTExtensions.validateDownloadPath(), invalid path="+path);
	         } else if (!ESAPI.validator().isValidInput("URLContext", name, "FileName", 255, false)) {
	        	 logger.warn("XSLTExtensions.validateDownloadPath(), invalid filename="+name);
	         } else {
	            // Leading and trailing slashes are collapsed to exactly one each: "/dl//" becomes
	            // "/dl/". The name is then URL-encoded, so "a b.pdf" gives "/dl/a+b.pdf".
	            path = StringUtils.stripEnd("/" + StringUtils.stripStart(path,"/"),"/") + "/";
	            encodedURL = path + URLEncoder.encode(name, "utf-8");
	         }
	      } catch (UnsupportedEncodingException e) {
	    	  logger.warn("XSLTExtensions.validateDownloadPath(), encoding exception, e="+e);
	      }
	      return encodedURL;
   }

   private static ResultTreeFragment returnRTF(final Element e) {
      return new ResultTreeFragment() {
         // emit runs each time the stylesheet outputs the fragment, so the element is cloned on
         // every call.
         public void emit(DocumentHandler dh) throws SAXException {
            // use custom open handler to pass the element into the target document.
            XMLReaderAdapter adapter = new XMLReaderAdapter();
            // Events flow from SAXOutputter through the SAX2-to-SAX1 adapter and OpenHandler into
            // the stylesheet's DocumentHandler.
            SAXOutputter so = new SAXOutputter(adapter);
            adapter.setDocumentHandler(new ActionResponse.OpenHandler(dh));

            try {
               // output a copy of the element, not the original.
               Element e_copy = (Element) e.clone();

               // The clone has no parent, so it can become the root of a new Document while the
               // stored message element keeps its own place.
               so.output(new Document(e_copy));
            } catch (JDOMException ex) {
               // The JDOM error is wrapped because emit may only throw SAXException.
               throw new SAXException(ex);
            }
         }
      };
   }

   private static Element replaceContent(Element source, String param1, String param2, String param3, String param4) {
      // The copy is built from the source element's name only. Children are rebuilt recursively,
      // so placeholders are filled at every depth.
      Element e = new Element(source.getName());
      List attributes = source.getAttributes();
      List content = source.getContent();

      boolean isHelpLinkElement = false;

      for (Iterator i = attributes.iterator(); i.hasNext();) {
         // A copy is changed, so the stored message keeps its attributes and placeholders.
         Attribute attribute = (Attribute) ((Attribute) i.next()).clone();
         String value = attribute.getValue();

         if (value != null) {
            attribute.setValue(replaceValue(value, param1, param2, param3, param4));
         }

         // The check uses the value after replacement. Once an href containing "help=" is found,
         // the flag stays set for the element's remaining attributes, so those are also added by
         // name and value.
         if (attribute.getName().equalsIgnoreCase("href") && attribute.getValue().contains("help=")) {
            isHelpLinkElement = true;
         }

         // Help link attributes are copied by name and value only.
         if (isHelpLinkElement) {
            e.setAttribute(attribute.getName(), attribute.getValue());
         } else {
            e.setAttribute(attribute);
         }
      }

      for (Iterator i = content.iterator(); i.hasNext();) {
         Object node = i.next();

         // Character content is added back as a plain string after replacement, so any CDATA
         // wrapping is lost. Comments, entity references and processing instructions are cloned
         // unchanged. Any other node kind is not copied.
         if (node instanceof Element) {
            e.addContent(replaceContent((Element) node, param1, param2, param3, param4));
         } else if (node instanceof Text) {
            Text text = (Text) node;
            e.addContent(replaceValue(text.getValue(), param1, param2, param3, param4));
         } else if (node instanceof CDATA) {
            CDATA text = (CDATA) node;
            e.addContent(replaceValue(text.getText(), param1, param2, param3, param4));
         } else if (node instanceof String) {
            e.addContent(replaceValue((String) node, param1, param2, param3, param4));
         } else if (node instanceof Comment) {
            e.addContent((Comment) ((Comment) node).clone());
         } else if (node instanceof EntityRef) {
            e.addContent((EntityRef) ((EntityRef) node).clone());
         } else if (node instanceof ProcessingInstruction) {
            e.addContent((ProcessingInstruction) ((ProcessingInstruction) node).clone());
         }
      }

      return e;
   }

   private static String replaceValue(String value, String param1, String param2, String param3, String param4) {
      // The parameters are keyed "1" to "4" for TemplateUtil.formatDetails. If a key is reported
      // missing, literal {n} replacement is used instead. Any other exception returns the value
      // with its placeholders untouched.
      Map<String, String> properties = new HashMap<String, String>();
      properties.put("1", param1);
      properties.put("2", param2);
      properties.put("3", param3);
      properties.put("4", param4);

      try {
         return TemplateUtil.formatDetails(value, properties, false);
      } catch (StatusException.Invalid.Missing ex) {
         // fall back to plain placeholder replacement.
         if (value != null) {
            value = TextUtil.replace(value, "{1}", param1);
            value = TextUtil.replace(value, "{2}", param2);
            value = TextUtil.replace(value, "{3}", param3);
            value = TextUtil.replace(value, "{4}", param4);
         }

         return value;
      } catch (Exception ex) {
         return value;
      }
   }

   public static String escapeJavaScript(String rawJavascript) {
      // commons-lang3 escaping for inline script strings; quotes, backslashes and '/' are
      // backslash-escaped.
      return StringEscapeUtils.escapeEcmaScript(rawJavascript);
   }

   public static String escapeHtml(String rawString) {
      // Replaces characters such as < > & and " with HTML 4 entities.
      return StringEscapeUtils.escapeHtml4(rawString);
   }

   public static String isNewTouWorkflowEnabled() {
      // The configuration flag is exposed as the string "true" or "false".
      return (ConfigProperty.newTouWorkflowEnabled) ? "true" : "false";
   }

   /*Returns a RFC 2396 compliant representation of a string. */
   public static String encodeURIPath(String input) {
      try {
         // The multi-argument URI constructor quotes characters that are illegal in a path, and
         // toASCIIString percent-encodes non-ASCII ones: "a b/é" becomes "a%20b/%C3%A9". On
         // failure the error is logged and "" is returned.
         return new URI(null, null, input, null).toASCIIString();
      } catch (Exception e) {
         logger.error("Couldn't encode URI path: " + input, e);
         return "";
      }
   }

   /* This function checks the conditions to display 'domain' field in login page */
   public static String isDomainNameRequired(String host, String isEnterprise) {
      host = (host.contains(ConfigProperty.adminProtocol) ? host.substring(ConfigProperty.adminProtocol.length()) : "");
      // check if admin domain
      boolean isAdminHost = ConfigProperty.adminHost.equalsIgnoreCase(host);
      // check if enterprise user (enterprise login)
      boolean isBEnterprise = Boolean.valueOf(isEnterprise);
      // check if domain restricted login is enabled
      boolean isAdminHostRedirection = ConfigProperty.isDomainRestrictedLogin;
      // If the login request is reaching admin host and user isEnterprise, don't ask for domain.
      boolean isDomainNameRequired = isAdminHostRedirection && isAdminHost && !isBEnterprise;

      return isDomainNameRequired ? "true" : "false";
   }

   public static String getHelpLinkUrl(String lang, String name, String defaultUrl) {
      String helpLinkUrl;
      // When no help link is found, defaultUrl is returned unchanged.
      HelpLink helpLink = LocalizedHelpLinks.fetchHelpLink(lang, name);
      if (helpLink != null) {
         helpLinkUrl = helpLink.getUrl();
         int fragmentIndex = helpLinkUrl.indexOf("#");
         if (fragmentIndex >= 0) {
            // The first '#' becomes a query parameter, so "p?help=x#sec" becomes
            // "p?help=x&helpFragment=sec".
            helpLinkUrl = helpLinkUrl.replaceFirst("#", "&helpFragment=");
         }
      } else {
         helpLinkUrl = defaultUrl;
      }
      return helpLinkUrl;
   }
}
