/*
 * Base for rows of named fields stored as strings: subclasses supply storage through getType,
 * getString, set(String,String), columns, types and values, and the typed getters and setters here
 * convert to and from that text. They throw StatusException.Invalid.Format when a field's declared
 * type or its text does not fit. set(Date) writes 29-character ISO-8601 text with toISO8601 and
 * getDate reads it back with toDate; negative millisecond values stand for durations written as
 * "Nd HH:mm:ss.SSS". parse and getAttributeList turn a row into SAX events. Names registered with
 * addEnum go into one static map shared by all rows, which parseLong checks before numeric
 * parsing.
 */
package com.lanvadex.airspeed;

import com.lanvadex.airspeed.util.TextUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;

public abstract class Row extends ActionResponse.Response
{
    private static final Logger logger = LogManager.getLogger( Row.class);

    /**
     * Maps names registered by addEnum to their Long values; it is static, so every row and thread
     * shares it, and parseLong looks here first so a registered name reads as its number.
     */
    private static final Map m_constants = new HashMap();

    /**
     * Type codes returned by getType and types(); they index TYPE_NAME, so code 9 prints as
     * "string" and code 5 as "unavailable".
     */
    public static final int STRING  =   0;
    public static final int LONG    =   1;
    public static final int DATE    =   2;
    public static final int CHAR    =   3;
    public static final int ID      =   4;
    public static final int XML     =   8;
    public static final int SENSITIVESTRING = 9;
    
    public static final int UNKNOWN =   5;
    public static final int BOOLEAN =   6;
    public static final int ENUM    =   7;

    /**
     * SimpleDateFormat is not thread-safe, so every use of these shared static instances is
     * wrapped in synchronized on the instance itself.
     */
    private static final SimpleDateFormat DATE_FORMAT =
		new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    private static final SimpleDateFormat DATE_FORMAT_ISO =
		new SimpleDateFormat( "yyyy-MM-dd");
    /**
     * getDate rejects any parsed date earlier than this cutoff, which is parsed with
     * DATE_FORMAT_ISO in the JVM's default zone.
     */
    private static final String SQL_SERVER_EARLIEST_ALLOWED_DATE = "1753-01-01";
    /**
     * Equals 25566 days of 86400000 ms; toDate subtracts it from a parsed duration, and
     * TO_DURATION_OFFSET, one day larger, undoes that in toISO8601, so "3d" parses as 2 days minus
     * 25566 days and formats back as 3 days.
     */
    private static final long DURATION_OFFSET = 2208902400000L;
    private static final long TO_DURATION_OFFSET = 2208988800000L; // 2208902400000 + 1 day (24 * 3600 * 1000)
    private static final SimpleDateFormat DURATION_FORMAT =
                new SimpleDateFormat( "D'd' HH:mm:ss.SSS");
    static {
        // The duration pattern parses day-of-year and time in UTC, so the default zone cannot
        // shift the parsed day count.
        DURATION_FORMAT.setTimeZone( TimeZone.getTimeZone( "UTC"));
    }

    public abstract int getType( String name) throws StatusException.Invalid;

    public abstract String getString( String name) throws StatusException.Invalid;

    /**
     * Null, empty or "unset" text gives null; otherwise only STRING and DATE fields are parsed,
     * and a field of another type, unparseable text or a date before the cutoff all end in the
     * Format exception at the bottom.
     */
    public Date getDate( String name, TimeZone tz) throws StatusException.Invalid
    {
        try {
            String value = getString( name);

            if( null == value || 0 == value.length() || "unset".equals( value)) {
                return null;
            } else {
                switch( getType( name)) {
                case STRING:
                case DATE:
                    Date d = toDate( value, tz);
                    Date cutoff;
                    synchronized( DATE_FORMAT_ISO) {
                        cutoff = DATE_FORMAT_ISO.parse(SQL_SERVER_EARLIEST_ALLOWED_DATE);
                    }
                    // A date before the cutoff falls out through break to the throw below instead
                    // of being returned.
                    if(!d.before(cutoff))
                    {                    	
                    	return d;
                    }
                    break;
                }
            }
        } catch( StringIndexOutOfBoundsException exc) {
            // $FALL-THROUGH$
        } catch (ParseException exc) {
            // $FALL-THROUGH$
        }
        // Reached by every rejected case, including StringIndexOutOfBoundsException and
        // ParseException from parsing.
        throw new StatusException.Invalid.Format( realName( name), Row.DATE);
    }

    /**
     * With no zone, toDate only accepts durations, 29-character timestamps or text carrying its
     * own 'Z' or offset; anything else raises ParseException and so the Format exception.
     */
    public Date getDate( String name) throws StatusException.Invalid
    {
        return getDate( name, null);
    }

    /**
     * ID fields go through getId; other fields are parsed as a long, falling back to a double that
     * is truncated, so "12.7" gives 12, and only text failing both throws Format.
     */
    public long getLong( String name) throws StatusException.Invalid
    {
        try {
            if( ID != getType( name)) {
                return parseLong( getString( name));
            } else {
                return getId(name).getDatabaseId();
            }
        } catch( NumberFormatException exc) {
            try {
                return (long)parseDouble( getString( name));
            } catch( NumberFormatException exc2) {
                throw new StatusException.Invalid.Format( realName( name), LONG);
            }
        }
    }

    /**
     * Unlike getLong, an unset field yields null instead of failing to parse.
     */
    public Long getLongObject( String name) throws StatusException.Invalid
    {
        if( isNull( name)) {
        return null;
        }
        return new Long( getLong( name));
    }
    
    /**
     * Same parsing as the private parseLong, but failures become a Format exception naming
     * realname, and for "field-id" non-numeric text is resolved through FieldManager.getId, which
     * receives the prepared Format exception.
     */
    public static long parseLong( String str, String realname) throws StatusException.Invalid
    {
    	try
    	{
    		return parseLong( str);
    	}
    	catch (NumberFormatException ex)
    	{
    		if (realname.equals("field-id")) {
    			return FieldManager.getId(str, new StatusException.Invalid.Format( realname, LONG));
    		}
    		throw new StatusException.Invalid.Format( realname, LONG);
    	}
    }
    /**
     * Registered enum names win over numeric parsing; anything else goes to Long.parseLong and may
     * throw NumberFormatException.
     */
    private static long parseLong( String str)
    {
        Long lv = (Long)(m_constants.get(str));

        if( null != lv) {
            return lv.longValue();
        } else {
            return Long.parseLong( str);
        }
    }

    private static double parseDouble( String str)
    {
        Double dv = (Double)(m_constants.get(str));

        if( null != dv) {
            return dv.doubleValue();
        } else {
            return Double.parseDouble( str);
        }
    }

    /**
     * Only STRING and LONG fields are read, and only the exact, case-sensitive texts "true", "1",
     * "false" and "0" are accepted; null or any other text throws Format, as does any other field
     * type.
     */
    public boolean getBoolean( String name) throws StatusException.Invalid
    {
        switch( getType( name)) {
        case STRING:
        case LONG:
            String value = getString( name);

            if( "true".equals( value) || "1".equals( value)) {
                return true;
            } else if( "false".equals( value) || "0".equals( value)) {
                return false;
            }
            // $FALL-THROUGH$
        }
        // Reached when the type is not STRING or LONG or when the text matched none of the four
        // accepted values.
        throw new StatusException.Invalid.Format( realName( name), BOOLEAN);
    }

    public Boolean getBooleanObject( String name) throws StatusException.Invalid
    {
        return new Boolean( getBoolean( name));
    }

    /**
     * Parses the value as a long, then as a truncated double, then for "field-id" through
     * FieldManager, wrapping the number in an anonymous Id; failing all three, it logs and throws
     * Format.
     */
    public Id getId( String name) throws StatusException.Invalid
    {
	      // On an ActionRequest the null check uses getStringFixCase, while the parsing below
	      // reads getString(name); a null here returns null instead of an Id.
	      String value = (this instanceof ActionRequest) ? ((ActionRequest)this).getStringFixCase( name) : getString(name);
	      if (null == value) {
	      	return null;
	      }
	      try
	      {
	          final long val = parseLong( getString( name));
	          return new Id() {

	              private final long value = val;

	              public long getDatabaseId()
	              {
	                  return value;
	              }
	          };
	      }
	      catch( NumberFormatException exc)
	      {
	          try
	          {
	              final long val = (long)parseDouble( getString( name));
	              return new Id() {

	                  private final long value = val;

	                  public long getDatabaseId()
	                  {
	                      return value;
	                  }
	              };
	          }
	          catch( NumberFormatException exc2)
	          {
	                     // Only the exact name "field-id" is resolved by FieldManager, using the
	                     // value fetched above.
	                     if (name.equals("field-id")) {
	                       final long val2 = FieldManager.getId( value, new StatusException.Invalid.Format( realName( name), ID));
	                       return new Id() {
	
	                           private final long value = val2;
	
	                           public long getDatabaseId()
	                           {
	                               return value;
	                           }
	                       };
	                     }
	                     logger.error("Cannot construct ID from " + name + ":\"" + value + "\"");
	                 throw new StatusException.Invalid.Format( realName( name), ID);
	          }
	      }
	  }

    /**
     * True only when getString returns null; rows whose getString throws for an absent field, like
     * emptyRow's, throw here instead of answering.
     */
    public boolean isNull( String name) throws StatusException.Invalid
    {
        return( null == getString( name));
    }

    public abstract boolean contains( String name);

    public abstract Row set( String name, String value);

	/**
	 * A null date clears the field; otherwise only STRING and DATE fields accept it, stored as the
	 * 29-character timestamp in LocalizationPrefs.DEFAULT_TIME_ZONE that toDate reads back.
	 */
	public Row set( String name, Date value) throws StatusException.Invalid
	{
	    if( null == value) {
	        setNull( name);
                return this;
        } else {
            switch( getType( name)) {
            case STRING:
            case DATE:
                set( name, toISO8601( value.getTime(), LocalizationPrefs.DEFAULT_TIME_ZONE, true));
                return this;
            }
	    }
	    throw new StatusException.Invalid.Format( realName( name), DATE);
	}

	/**
	 * Stores the decimal text for STRING, LONG or ID fields; any other type throws Format.
	 */
	public Row set( String name, long value) throws StatusException.Invalid
	{
	    switch( getType( name)) {
	    case STRING:
	    case LONG:
	    case ID:
            set( name, String.valueOf( value));
            return this;
        }
        throw new StatusException.Invalid.Format( realName( name), LONG);        
    }

	/**
	 * A null Id clears the field; otherwise its database id is stored as decimal text for STRING,
	 * LONG or ID fields.
	 */
	public Row set( String name, Id value) throws StatusException.Invalid
	{
	    if( null == value) {
	        setNull( name);
	        return this;
	    } else {
	    	switch( getType( name)) {
	    	case STRING:
	    	case LONG:
	    	case ID:
	    		set( name, String.valueOf( value.getDatabaseId()));
	    		return this;
	        }
                throw new StatusException.Invalid.Format( realName( name), ID);
        }
    }

    /**
     * Writes "true" or "false", which getBoolean reads back; only STRING and LONG fields accept
     * it.
     */
    public Row set( String name, boolean value) throws StatusException.Invalid
    {
   		switch( getType( name)) {
   		case STRING:
        case LONG:
            set( name, value ? "true" : "false");
            return this;
        }
        throw new StatusException.Invalid.Format( realName( name), BOOLEAN);        
    }

    /**
     * The cast selects the abstract String overload of set, which every subclass implements.
     */
    public Row setNull( String name)
    {
	    return set( name, (String)null);	    
    }

    public abstract void remove( String name) throws StatusException.Invalid;

    public abstract String[] columns();

    public abstract int[] types();

    public abstract String[] values() throws StatusException.Invalid;

    /**
     * Registering a name again with the same value is accepted; a different value throws a
     * RuntimeException, so one name never maps to two values.
     */
    protected static void addEnum( String name, Long market)
    {
        Long lv = (Long)(m_constants.get( name));

        if( null == lv) {
            m_constants.put( name, market);
        } else {
            if( market.longValue() != lv.longValue()) {
                throw new RuntimeException( "Enumerated type \"" + name + "\" cannot be assigned two values: " + market + " and " + lv);
            }
        }
    }

    /**
     * Counts attribute-rendered columns first so the name and value arrays have the exact size,
     * then fills them in column order in a second pass, writing null values as "".
     */
    protected AttributeList getAttributeList() throws Exception
    {
        String[] cols = columns();
        int[] types = types();
        String[] vals = values();
        int attCount = 0;
        int i;
        int j;

        for( i = 0; i < cols.length; i++) {
            if( isRenderAsAttribute( types[ i])) {
                attCount++;
            }
        }
        String[] attNames = new String[attCount];
        String[] attVals = new String[attCount];
        AttributeList atts = new ActionResponse.Atts( attNames, attVals);

        for( i = 0, j = 0; i < cols.length; i++) {
            if( isRenderAsAttribute( types[ i])) {
                attNames[ j] = cols[ i];
                attVals[ j] = vals[ i] == null ? "" : vals[ i];
                j++;
            }
        }
        return atts;
    }

    /**
     * STRING, DATE and SENSITIVESTRING columns become child elements in parse; all other types,
     * including LONG, ID, BOOLEAN and ENUM, become attributes.
     */
    static boolean isRenderAsAttribute( int type)
	{
	    return STRING != type && DATE != type && SENSITIVESTRING != type;
	}

	/**
	 * With a non-null name the row is wrapped in that element carrying the attribute columns; with
	 * a null name only the child elements are emitted and the attribute columns are left out.
	 */
	public void parse( DocumentHandler dh, String name) throws Exception
	{
	    if( null != name) {
	        dh.startElement( name, getAttributeList());
	    }
        String[] cols = columns();
        int[] types = types();
        String[] vals = values();
        int i;

        for( i = 0; i < cols.length; i++) {
            // A child-element column whose value is null produces no element at all.
            if( !isRenderAsAttribute( types[ i]) && null != vals[ i]) {
                dh.startElement( cols[ i], ActionResponse.Atts.NONE);
                // Characters that XML does not allow are removed before the text goes to the
                // handler.
                char[] chars = TextUtil.removeInvalidXMLCharacters(vals[ i]).toCharArray();
                dh.characters( chars, 0, chars.length);
                dh.endElement( cols[ i]);
            }
        }
	    if( null != name) {
              	 dh.endElement( name);
	    }
	}

	/**
	 * Columns whose value is null are left out of the map.
	 */
	public Map<String, String> getResultMap() throws Exception
	{
	    String[] cols = columns();
	    String[] vals = values();
	    Map<String, String> result = new HashMap<String, String>();

	    for( int i = 0; i < cols.length; i++) {
	        if( null != vals[ i]) {
	            result.put( cols[ i], vals[ i]);
	        }
	    }
	    return result;
	}
	
	/**
	 * Tries, in order: durations containing 'd', 29-character timestamps with a colon in the
	 * offset, then text whose missing trailing parts are filled from a template.
	 */
	public static Date toDate( String date, TimeZone tz)
            throws ParseException
    {
	    if( null == date) {
	        return null;
	    }
            // Any 'd' marks a duration; the tail of "  00:00:00.000" from index
            // length-minus-position completes it, so "3d" becomes "3d 00:00:00.000" and "3d 05"
            // becomes "3d 05:00:00.000".
            int duration = date.indexOf('d');
            if (duration >= 0) {
		logger.info(date + "  00:00:00.000".substring(date.length() - duration));
                synchronized( DURATION_FORMAT) {
		    return new Date( DURATION_FORMAT.parse(date + "  00:00:00.000".substring(date.length() - duration)).getTime() - DURATION_OFFSET);
		}
            }
            // The 29-character form written by toISO8601 has an offset like "+hh:mm"; dropping the
            // character at index 26 removes that colon so DATE_FORMAT's Z pattern can parse
            // "+hhmm".
            if (date.length() == 29) {
                synchronized( DATE_FORMAT) {
                    return DATE_FORMAT.parse( date.substring( 0, 26) + date.substring( 27));
                }
            }
            // A trailing 'Z', or a '+' or '-' after the 'T', sets the zone and is cut from the
            // text. Without a zone in the text the caller's tz must be given, otherwise parsing fails.
            int timeIndex = date.indexOf('T');
            if(timeIndex > 0) {
                if (date.charAt(date.length() - 1) == 'Z') {
                    tz = TimeZone.getTimeZone("GMT");
                    date = date.substring(0, date.length() - 1);
                } else {
                    int tzp = date.indexOf('+', timeIndex);
		    if (tzp > 0) {
		        tz = TimeZone.getTimeZone( "GMT" + date.substring( tzp));
			date = date.substring( 0, tzp);
		    }
                    int tzm = date.indexOf('-', timeIndex);
		    if (tzm > 0) {
		        tz = TimeZone.getTimeZone( "GMT" + date.substring( tzm));
			date = date.substring( 0, tzm);
		    }
		}
            }
            // Reached when the text carries no zone and the caller passed none.
            if (null == tz) {
	        throw new ParseException( "Missing timezone!", 0);
	    }
            synchronized( DATE_FORMAT) {
		// The template tail from the text's length fills in whatever is missing, so a 10-character
		// date-only string gets "T00:00:00.000-0000"; it is parsed as UTC and then shifted back by
		// tz's offset at that instant.
		long v = DATE_FORMAT.parse( date + "2000-01-01T00:00:00.000-0000".substring(date.length())).getTime();
		return new Date( v - tz.getOffset( v));
	    }
	}

    /**
     * Negative millis are formatted as a duration, ignoring tz and useTs; other values become
     * "yyyy-MM-dd HH:mm:ss" (19 characters), or with useTs "yyyy-MM-ddTHH:mm:ss.SSS" plus a
     * "+hh:mm" offset (29 characters).
     */
    public static String toISO8601( long millis, TimeZone tz, boolean useTs)
    {
        // Any negative value, including a real instant before the epoch, takes this branch.
        if( millis < 0) {
                int time;
                int nday;
                char[] out;
                int t;
                
                out = new char[12];
                // Adding 25567 days undoes toDate's 25566-day subtraction plus the day-of-year
                // starting at 1, so a parsed "3d 05:00:00.000" yields 3 days and 5 hours here.
                millis += TO_DURATION_OFFSET; // Convert duration to a date value
                time = (int)(millis % 86400000L);
                nday = (int)(millis / 86400000L);
                // Format hour and minutes
                t = time / 36000000;
                out[ 0] = (char)('0' + t);
                time -= t * 36000000;
                t = time / 3600000;
                out[ 1] = (char)('0' + t);
                out[ 2] = ':';
                time -= t * 3600000;
                t = time / 600000;
                out[ 3] = (char)('0' + t);
                time -= t * 600000;
                t = time / 60000;
                out[ 4] = (char)('0' + t);
                out[ 5] = ':';
                time -= t * 60000;
                t = time / 10000;
                out[ 6] = (char)('0' + t);
                time -= t * 10000;
                t = time / 1000;
                out[ 7] = (char)('0' + t);
                out[ 8] = '.';
                time -= t * 1000;
                t = time / 100;
                out[ 9] = (char)('0' + t);
                time -= t * 100;
                t = time / 10;
                out[ 10] = (char)('0' + t);
                time -= t * 10;
                out[ 11] = (char)('0' + time);
                // A zero day count leaves out the "Nd " prefix, so a duration under one day prints
                // as just "HH:mm:ss.SSS".
                if (nday > 0) {
                    return nday +"d " +new String( out);
                } else {
                    return new String( out);
                }
           }
            int offset =0;
		int time;
		int nday;
		char[] out;
		int t;
		int dc;
		int dy;
		int dm;

		// 29 characters hold the timestamp with milliseconds and offset; 19 hold only the date and
		// seconds.
		out = new char[useTs ? 29 : 19];
		
		// A null zone formats in UTC with a "+00:00" offset; otherwise the zone's offset at this
		// instant is added before splitting into days and time.
		offset = (tz == null ? 0 : tz.getOffset(millis));
		millis += offset ;
		
		// Separate day and time components
		time = (int)(millis % 86400000L);
		nday = (int)(millis / 86400000L);

		// Convert the day number to Gregorian century, year, month and day
		nday += 719469;
			
		// Shifting the day count to a March-based calendar, these steps split it into century dc,
		// year-in-century nday, month index dm counted from March and day of month dy.
		dc = (4 * nday - 1) / 146097;
		nday = (4 * nday - 1) - 146097 * dc;
			
		dy = nday / 4;
		nday = (4 * dy + 3) / 1461;
		dy = (4 * dy + 3) - 1461 * nday;
		dy = (dy + 4) / 4;
			
		dm = (5 * dy - 3) / 153;
		dy = (5 * dy - 3) - 153 * dm;
		dy = (dy + 5) / 5;
			
		// Month indexes 0 to 9 are March to December; 10 and 11 are January and February of the
		// next year, so the year is incremented and a year of 100 carries into the century.
		if (dm < 10) {
			dm += 3;
		} else {
			dm -= 9;
			nday++;
			if (nday > 99) {
				dc++;
				nday = 0;
			}
		}

		// Format year and month
		t = dc / 10;
		// Each digit is taken by dividing by a power of ten and subtracting; for time 45296789 ms
		// the steps give 1,2 then 3,4 then 5,6 then 7,8,9, printing "12:34:56.789".
		out[ 0] = (char)('0' + t);
		dc -= t * 10;
		out[ 1] = (char)('0' + dc);
		t = nday / 10;
		out[ 2] = (char)('0' + t);
		nday -= t * 10;
		out[ 3] = (char)('0' + nday);
		out[ 4] = '-';
		// Month 10 to 12 is written as '1' followed by its last digit.
		if (dm < 10) {
			out[ 5] = '0';
			out[ 6] = (char)('0' + dm);
		} else {
			out[ 5] = '1';
			out[ 6] = (char)('0' + dm - 10);
		}
		out[ 7] = '-';
		// Day of month
		t = dy / 10;
		out[ 8] = (char)('0' + t);
		dy -= t * 10;
		out[ 9] = (char)('0' + dy);
		// With useTs the date and time are joined by 'T' as in ISO-8601; without it by a space.
		if (useTs) {
			out[ 10] = 'T';
		} else {
			out[ 10] = ' ';
		}
		// Format hour and minutes
		t = time / 36000000;
		out[ 11] = (char)('0' + t);
		time -= t * 36000000;
		t = time / 3600000;
		out[ 12] = (char)('0' + t);
		out[ 13] = ':';
		time -= t * 3600000;
		t = time / 600000;
		out[ 14] = (char)('0' + t);
		time -= t * 600000;
		t = time / 60000;
		out[ 15] = (char)('0' + t);
		out[ 16] = ':';
		time -= t * 60000;
		t = time / 10000;
		out[ 17] = (char)('0' + t);
		time -= t * 10000;
		t = time / 1000;
		out[ 18] = (char)('0' + t);
		if (useTs) {
			out[ 19] = '.';
			time -= t * 1000;
			t = time / 100;
			out[ 20] = (char)('0' + t);
			time -= t * 100;
			t = time / 10;
			out[ 21] = (char)('0' + t);
			time -= t * 10;
			out[ 22] = (char)('0' + time);
						
			// The sign is written first and the offset made positive so the digit steps work; an
			// offset of -18000000 ms prints as "-05:00".
			if (offset < 0) {
				out[ 23] = '-';
				offset = -offset;
			} else {
				out[ 23] = '+';
			}
			t = offset / 36000000;
			out[ 24] = (char)('0' + t);
			offset -= t * 36000000;
			t = offset / 3600000;
			out[ 25] = (char)('0' + t);
			out[ 26] = ':';
			offset -= t * 3600000;
			t = offset / 600000;
			out[ 27] = (char)('0' + t);
			offset -= t * 600000;
			t = offset / 60000;
			out[ 28] = (char)('0' + t);
		}
		
		return new String( out);
	}

	/**
	 * Indexed by type code, so typeName throws ArrayIndexOutOfBoundsException for codes outside 0
	 * to 9.
	 */
	private static final String[] TYPE_NAME = new String[] {
		"string", "long", "date", "char", "id", "unavailable", "boolean", "enum", "xml","string" 
	};
	
	public static String typeName( int type)
	{
		return TYPE_NAME[ type];
	}
	
	/**
	 * Returns the name unchanged here; every Format and Missing exception in this class names the
	 * field through this method.
	 */
	public String realName( String name)
	{
	    return name;
	}
	
    /**
     * Columns come back sorted by name from the TreeMap, every field reports STRING, and remove
     * deletes the key.
     */
    public static Row emptyRow() {
        return new Row() {

            private final Map<String, String> map
                            = new TreeMap<String, String>();

            public String[] columns() {
                return map.keySet().toArray(new String[0]);
            }

            public boolean contains(String name) {
                return map.containsKey(name);
            }

            public int getType(String name) throws StatusException.Invalid {
                return STRING;
            }

            public void remove( String name) throws StatusException.Invalid
            {
                map.remove( name);
            }

            public int[] types() {
                // A new int array is all zeros, which is STRING, so parse renders every column as
                // a child element.
                return new int[map.size()];
            }

            public String[] values() {
                return map.values().toArray(new String[0]);
            }

            public String getString(String name) throws StatusException.Invalid {
                String value = map.get(name);
                // A key stored with a null value returns null, while a key never set throws
                // Missing.
                if (null == value && !contains(name)) {
                    throw new StatusException.Invalid.Missing(realName(name),
                                    UNKNOWN);
                }
                return value;
            }

            public Row set(String name, String value) {
                map.put(name, value);
                return this;
            }

            // Returns the backing map itself, null values included, unlike the base method.
            public Map<String, String> getResultMap() {
                return map;
            }
        };
    }

    /**
     * Keeps columns and values in the order each name was first set, while the TreeMap holds the
     * values.
     */
    public static Row emptyOrderRow()
    {
        return new Row() {

            private final Map<String, String> map
                            = new TreeMap<String, String>();

            // Records each name once, at its first set, so later updates keep the column's
            // position.
            private Vector<String> m_orderSequence = new Vector<String>();

            public String[] columns() {
                return m_orderSequence.toArray(new String[0]);
            }

            public boolean contains(String name) {
                return map.containsKey(name);
            }

            public int getType(String name) throws StatusException.Invalid {
                return STRING;
            }

            public void remove( String name) throws StatusException.Invalid
            {
                // Removing is refused, which keeps the order list and the map in step.
                throw new StatusException.Invalid.IllegalOperation( name, STRING);
            }

            public int[] types() {
                return new int[map.size()];
            }

            // Builds the values by looking up each name in the recorded order, so values()[i]
            // matches columns()[i].
            public String[] values() {
                Vector<String> values = new Vector<String>();
                for (int ctr = 0; ctr < m_orderSequence.size(); ctr++)
                {
                    values.add(map.get(m_orderSequence.elementAt(ctr)));
                }

                return values.toArray(new String[0]);
            }

            public String getString(String name) throws StatusException.Invalid {
                String value = map.get(name);
                if (null == value && !contains(name)) {
                    throw new StatusException.Invalid.Missing(realName(name),
                                    UNKNOWN);
                }
                return value;
            }

            public Row set(String name, String value) {
                if (!map.containsKey(name))
                {
                    m_orderSequence.add(name);
                }
                map.put(name, value);
                return this;
            }

        };

    }

    /**
     * The copy is an emptyRow, so its columns come out sorted by name whatever the source order.
     */
    public static Row copyRow( Row source) throws Exception
	{
	    return copyRow( emptyRow(), source);
	}
	
	/**
	 * Copies each source column's raw text through set(String,String), including nulls; a
	 * getString failure on the source propagates.
	 */
	public static Row copyRow( Row dest, Row source) throws Exception
	{
	    String[] cols = source.columns();

	    for( int i = 0; i < cols.length; i++) {
	        String field = cols[ i];
	        dest.set( field, source.getString( field));
	    }
	    return dest;
	}
	
	/**
	 * Prints one "name=value" line per column; any exception while reading the row yields
	 * "invalid".
	 */
	public String toString()
	{
	    try {
	        String[] cols = columns();
	        String[] vals = values();
	        StringBuilder result = new StringBuilder();

	        for( int i = 0; i < cols.length; i++) {
	            result.append( cols[ i] + '=' + vals[ i] + '\n');
	        }
	        return result.toString();
	    } catch( Exception e) {
	    
	    }
	    return "invalid";
	}

}
