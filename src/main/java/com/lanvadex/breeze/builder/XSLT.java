/*
 * Runs an XSLT transformation from the command line and supplies static helper functions under
 * Extensions. main calls exec and turns any exception into a printed message and exit status 1.
 * exec reads leading "--" options and may load configuration, then builds a processor with a SAX1
 * parser whose class name comes from configuration. Remaining arguments of the form name=value
 * become stylesheet parameters, and the others are the source file, the stylesheet and an optional
 * result file, with standard output as the default. The Extensions helpers keep no static state:
 * counters live in Counter objects or maps that the caller creates and passes back in.
 */
package com.lanvadex.breeze.builder;

import com.jclark.xsl.sax.Destination;
import com.jclark.xsl.sax.FileDestination;
import com.jclark.xsl.sax.OutputMethodHandlerImpl;
import com.jclark.xsl.sax.OutputStreamDestination;
import com.jclark.xsl.sax.XSLProcessorImpl;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.ui.XSLTExtensions;
import com.lanvadex.airspeed.util.URLParser;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XSLT {
	private static final Logger logger = LogManager.getLogger(XSLT.class.getName());
    /**
     * Parser class, loaded on the first createParser call and reused afterwards, so the class name
     * is read from configuration only once.
     */
    private static Class m_parser = null;

    private static synchronized Parser createParser()
        throws Exception
    {
        // exec loads the configuration before it calls this, so a parser class named in the config
        // file is the one that gets loaded.
        if (m_parser == null)
            m_parser = Class.forName(ConfigProperty.sax1Parser);
        // Each call creates a new parser instance from the cached class.
        return (Parser)m_parser.newInstance();
    }

    // main
    // --------------------------------------------------------------------------

    public static void main(String[] args)
    	throws Exception
    {
        // Stays 1 unless exec returns normally. The finally block exits only on a non-zero code,
        // so a successful run simply returns from main.
        int errCode = 1;	// returns 1 by default
    	try {
    		exec(args);
            errCode = 0;
    	}
        catch (SAXParseException e) {
            // This catch must come before the SAXException one, because SAXParseException is a
            // subclass and would otherwise be caught there.
            printSAXParseException(e);
        }
        catch (SAXException e) {
            System.err.println(e.getMessage());
        }
        catch (Exception e) {
            // An exception without a message prints its stack trace, so the output is never empty.
            if (e.getMessage() != null) {
            	System.err.println(e.getMessage());
            }
            else {
                e.printStackTrace(System.err);
            }
        }
        finally {
        	if (errCode != 0) {
            	System.exit(errCode);
        	}
        }
    }

    public static void exec(String[] args)
    	throws Exception
    {
        String usage = "usage: XSLT [--config=<config-file] " +
                       "[--custom=<custom-file> source stylesheet [result] [param=value]...";
        // The index is shared by both loops. Option parsing stops at the first argument that does
        // not start with "--", and the second loop resumes from that point. For example, in "a.xml
        // --config=c", the "--config=c" argument has '=' at index 8 and becomes a stylesheet
        // parameter named "--config".
        int i = 0;
        String configFile = null;
        String customFile = null;
        while (i < args.length) {
            if (args[i].startsWith("--config=")) {
                // 9 is the length of "--config=", and the same length as "--custom=" used below.
                configFile = args[i].substring(9);
            }
            else if (args[i].startsWith("--custom=")) {
                customFile = args[i].substring(9);
            }
            else if (args[i].startsWith("--")) {
                System.err.println("Invalid parameter: " + args[i]);
                throw new Exception(usage);
            }
            else {
                break;
            }
            i++;
        }

        // A custom file given without a config file is ignored.
        if (configFile != null) {
            ConfigProperty.loadProperty(configFile, customFile);
        }

        XSLProcessorImpl xsl = new XSLProcessorImpl();
        xsl.setParser(createParser());

        // Warnings and recoverable errors are printed and processing continues. Fatal errors are
        // rethrown and reach main's SAXParseException handler.
        xsl.setErrorHandler(new ErrorHandler() {
            public void warning(SAXParseException e) {
                printSAXParseException(e);
            }
            public void error(SAXParseException e) {
                printSAXParseException(e);
            }
            public void fatalError(SAXParseException e) throws SAXException {
                throw e;
            }
        });
        // Positional arguments are packed to the front of args in place, so the caller's array is
        // overwritten.
        int nArgs = 0;
        while (i < args.length) {
            int eqIndex = args[i].indexOf('=');
            // The first '=' splits the argument, so "a=b=c" sets parameter a to "b=c". An argument
            // with no '=', or one that starts with '=', is treated as positional.
            if (eqIndex > 0)
                xsl.setParameter(args[i].substring(0, eqIndex),
                                 args[i].substring(eqIndex + 1));
            else
                args[nArgs++] = args[i];
            i++;
        }
        // Source and stylesheet are required, and the result file is optional.
        if ((nArgs != 3) && (nArgs != 2)) {
            System.err.println("Invalid number of arguments");
            throw new Exception(usage);
        }
        OutputMethodHandlerImpl outputMethodHandler = new OutputMethodHandlerImpl(xsl);
        xsl.setOutputMethodHandler(outputMethodHandler);

        String in = args[0];
        String stylesheet = args[1];
        String out = (nArgs == 3 ? args[2] : null);
        Destination destination;
        if (out == null) {
            destination = new OutputStreamDestination(System.out);
        }
        else {
            destination = new FileDestination(out);
        }
        outputMethodHandler.setDestination(destination);
        // The stylesheet is loaded before the source is parsed. It is resolved as a URL against
        // the working directory, while the source is always treated as a file path.
        xsl.loadStylesheet(urlInputSource(stylesheet));
        xsl.parse(fileInputSource(new File(in)));
    }

    private static void printSAXParseException(SAXParseException e)
    {
        // Output has the form "systemId:line: message". Per SAX, getLineNumber returns -1 when the
        // line is unknown, and each missing part is left out.
        String systemId = e.getSystemId();
        int lineNumber = e.getLineNumber();
        if (systemId != null)
            System.err.print(systemId + ":");
        if (lineNumber >= 0)
            System.err.print(lineNumber + ":");
        if (systemId != null || lineNumber >= 0)
            System.err.print(" ");
        System.err.println(e.getMessage());
    }

    private static InputSource fileInputSource(File file)
    {
        // Builds a file URL from the absolute path. For example, "C:\d\a.xml" becomes
        // "/C:/d/a.xml" and then "file:/C:/d/a.xml". Because the host is empty, no "//" is added.
        String path = file.getAbsolutePath();
        // Convert the platform path into a file URL path.
        String fSep = System.getProperty("file.separator");
        if ((fSep != null) && (fSep.length()==1)) {
            path = path.replace(fSep.charAt(0),'/');
        }
        if (path.length()>0 && path.charAt(0) != '/') {
            // on Windows, a pathname often starts with a drivename, like "C:/"
            // file URLs (see below) should really start with a "/" here.
            path = '/' + path;
        }
        try {
            return new InputSource(new URL("file", "", path).toString());
        }
        catch (MalformedURLException e) {
            // The "file" protocol is always available, so this is turned into an Error instead of
            // a checked exception.
            throw new Error("unexpected MalformedURLException");
        }

    }

    private static InputSource urlInputSource(String url)
    	throws Exception
    {
        try {
           return new InputSource( new URL(new URL("file","",System.getProperty("user.dir") + "/"),url).toString());
        }
        catch (MalformedURLException e) {
            throw new Error("unexpected MalformedURLException");
        }
    }

    // extensions
    // --------------------------------------------------------------------------

	public static class Extensions
	{
		public static Object getMessage(String langId, String messageId)
		{
			return XSLTExtensions.getMessage(langId, messageId, true);
		}

		public static String date(Date date, String fmt)
		{
			// A new formatter is created on each call because SimpleDateFormat instances are not
			// thread-safe to share.
			return new SimpleDateFormat(fmt).format(date);
		}

        // pick a shadow color that contrasts with the given "#RRGGBB" colors
        public static String shadowColor(String bg, String fg)
        {
        	// If either color is not seven characters starting with '#', gray is returned. A value
        	// such as "#GGGGGG" passes this check but makes parseInt throw NumberFormatException.
        	if ((bg.length() != 7 || !bg.startsWith("#")) ||
        		(fg.length() != 7 || !fg.startsWith("#"))) {
                return SHADOW_GRAY;
            }

            // Get bg color
            int color = Integer.parseInt(bg.substring(1), 16);
            // The masks and shifts split the 24-bit value into channels. "#F5F5F5" gives 245 for
            // each channel, which is at least 240, so a light background gets gray.
            int r = (color & 0x00ff0000) >> 16;
            int g = (color & 0x0000ff00) >> 8;
            int b = (color & 0x000000ff) >> 0;
            if (r >= LIGHT_COLOR && g >= LIGHT_COLOR && b >= LIGHT_COLOR) {
                return SHADOW_GRAY;
            }

            // Get fg color
        	color = Integer.parseInt(fg.substring(1), 16);
            r = (color & 0x00ff0000) >> 16;
            g = (color & 0x0000ff00) >> 8;
            b = (color & 0x000000ff) >> 0;
            // This is reached only when the background is not light. An all-dark foreground such
            // as "#000000" gets white, and any other foreground, for example "#FFFFFF", gets
            // black.
            if (r <= DARK_COLOR && g <= DARK_COLOR && b <= DARK_COLOR) {
                return SHADOW_WHITE;
            }

            return SHADOW_BLACK;
        }
		public static final String SHADOW_GRAY = "#C0C0C0";
		public static final String SHADOW_WHITE = "#F0F0F0";
		public static final String SHADOW_BLACK = "#0F0F0F";
		/**
		 * Both thresholds are inclusive: light means every channel is at least 240, and dark means
		 * every channel is at most 15.
		 */
		public static final int LIGHT_COLOR = 240;
		public static final int DARK_COLOR = 15;

		public static String convertDate(String sdate, String ifmt, String ofmt)
			throws Exception
		{
			// parse throws ParseException if sdate does not match ifmt. The parsed instant is then
			// reformatted with ofmt.
			Date dt = new SimpleDateFormat(ifmt).parse(sdate);
			return new SimpleDateFormat(ofmt).format(dt);
		}

		public static String today(String fmt)
		{
			// Formats the current time in the default time zone.
			return date(new Date(), fmt);
		}

		public static boolean fileExist(String filename)
		{
			return new File(filename).exists();
		}

		public static String listFiles(String dirname)
		{
			String[] list = new File(dirname).list();
			// File.list returns null when dirname is not a directory or cannot be read, and this
			// maps that case to an empty string.
			if (list == null) {
				return "";
			}

			StringBuilder output = new StringBuilder();
			for (int i = 0; i < list.length; i++) {
				output.append(list[i]);
				// Each name is followed by "\n", including the last one. File.list does not
				// guarantee any order.
				output.append("\n");
			}
			return output.toString();
		}

		public static String getURLAddress(String url)
		{
			return new URLParser(url).getAddress();
		}

		public static String getURLAddress2(String url)
		{
			return new URLParser(url).getAddressURL();
		}

		public static String getURLSchema(String url)
		{
			return new URLParser(url).getSchema();
		}

		public static String getURLPath(String url)
		{
			return new URLParser(url).getPath();
		}

		public static String getURLQuery(String url)
		{
			return new URLParser(url).getQuery();
		}

		//
		// counters
		//
	
		public static Counter newCounter(double start)
		{
			// The cast truncates toward zero, so 2.9 starts the counter at 2.
			return new Counter((int)start);
		}
	
		public static double getCounter(Counter c)
		{
			return c.getValue();
		}
	
		public static void resetCounter(Counter c, double start)
		{
			c.reset((int)start);
		}
	
		// returns the value before the bump
		public static double bumpCounter(Counter c)
		{
			// A counter at 5 returns 5 and is left holding 6.
			return c.bump();
		}
	
		public static double bumpCounter(Counter c, double n)
		{
			// n is truncated to an int. A negative n lowers the counter, and the old value is
			// returned.
			return c.bump((int)n);
		}
	
	
		//
		// named counters, created on first use
		//
	
		public static Map newMap()
		{
			// Plain unsynchronized map from name to Counter, filled by the named-counter helpers
			// below.
			return new HashMap();
		}
	
		public static double getNamedCounter(Map counters, String name)
		{
			// An unknown name gets a new counter at 0, which is stored in the map, so reading a
			// new name registers it and returns 0. A value that is not a Counter throws
			// ClassCastException.
			Counter c = (Counter)counters.get(name);
			if (c == null) {
				c = new Counter();
				counters.put(name, c);
			}
			return c.getValue();
		}
	
		public static void resetNamedCounter(Map counters, String name, double start)
		{
			Counter c = (Counter)counters.get(name);
			if (c == null) {
				c = new Counter();
				counters.put(name, c);
			}
			// The counter is created first, if needed, so resetting a name that was never used
			// still registers it.
			c.reset((int)start);
		}
	
		public static double bumpNamedCounter(Map counters, String name)
		{
			Counter c = (Counter)counters.get(name);
			if (c == null) {
				c = new Counter();
				counters.put(name, c);
			}
			// The first bump of a new name returns 0 and leaves the counter at 1.
			return c.bump();
		}
	
	
		/**
		 * Mutable int counter. Values wrap around on overflow under Java int arithmetic.
		 */
		private static class Counter
		{
			// constructor
			// -----
	
			public Counter()
			{
				m_value = 0;
			}
	
			public Counter(int start)
			{
				m_value = start;
			}
	
	
			// methods
			// -----
	
			public void reset(int start)
			{
				m_value = start;
			}
	
			public int getValue()
			{
				return m_value;
			}
	
			public int bump()
			{
				int current = m_value;
				m_value++;
				return current;
			}
	
			public int bump(int n)
			{
				int current = m_value;
				m_value += n;
				return current;
			}
	
	
			// data
			// -----
	
			private int m_value;
		}
	}
}
