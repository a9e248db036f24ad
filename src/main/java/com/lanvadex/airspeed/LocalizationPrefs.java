/*
 * Holds one language, time zone and time zone database id, defaulting to the configured language
 * and UTC. The static part keeps a shared registry of supported locales keyed by language tag. It
 * can render that registry as a cached XML element or as a list of names, and maps a few language
 * tags onto the short codes used in help links.
 */
package com.lanvadex.airspeed;

import com.lanvadex.airspeed.main.ConfigProperty;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Element;

/**
 * Localization preferences.
 * 
 */
public class LocalizationPrefs
{
    private static final Logger logger = LogManager.getLogger(LocalizationPrefs.class);
    /** Default time zone */
    protected static final TimeZone DEFAULT_TIME_ZONE = TimeZone.getTimeZone("UTC");
    
    /** Default time zone ID. */
    protected static final Id DEFAULT_TIME_ZONE_ID = new Id() {
        // Fixed database id paired with the UTC default.
        public long getDatabaseId() {
            return 85;
        }
    };
    
    
    /** Language. */
    private String m_lang;
    
    
    /** Time zone. */
    private TimeZone m_timezone;
    
    
    /** Time zone database ID. Default to DEFAULT_TIME_ZONE_ID */
    private Id m_timezoneId;
    
    
    /**
     * Create a new empty user properties object.
     */
    public LocalizationPrefs()
    {
        // Takes the language from ConfigProperty.lang each time an instance is created.
        this(ConfigProperty.lang, DEFAULT_TIME_ZONE, DEFAULT_TIME_ZONE_ID);
    }
    
    
    /**
     * Create a new user properties object.
     * 
     * @param lang Language.
     * @param timezone Time zone.
     * @param timezoneId Time zone ID.
     */
    public LocalizationPrefs(String lang, TimeZone timezone, Id timezoneId)
    {
        m_lang         = lang;
        m_timezone     = timezone;
        m_timezoneId   = timezoneId;
    }
    
    
    /**
     * Uses the default id even when the time zone given is not UTC.
     */
    public LocalizationPrefs(String lang, TimeZone timezone)
    {
        m_lang       = lang;
        m_timezone   = timezone;
        m_timezoneId = DEFAULT_TIME_ZONE_ID;
    }
    
    
    /**
     * Get the language.
     * 
     * @return Language.
     */
    public String getLanguage()
    {
        return m_lang;
    }


    /**
     * Get the time zone.
     * 
     * @return Time zone.
     */
    public TimeZone getTimezone()
    {
        return m_timezone;
    }


    /**
     * Get the time zone ID.
     * 
     * @return Time zone ID.
     */
    public Id getTimezoneId()
    {
        return m_timezoneId;
    }


    /**
     * Set the language for this user agent.
     * 
     * @param lang Language to set.
     */
    public void setLanguage(String lang)
    {
        m_lang = lang;
    }

    
    /**
     * Set the time zone.
     * 
     * @param timezone Time zone.
     */
    public void setTimeZone(TimeZone timezone)
    {
        m_timezone = timezone;
    }
    
    
    public void setTimeZoneId(Id timezoneId)
    {
        m_timezoneId = timezoneId;
    }


    /**
     * Get the locale.
     * @param lang locale.
     * @return locale
     */
    public static Locale getLocale(String lang)
    {
        // Parses a hyphenated tag: "pt-br" gives language "pt" and country "br", and a third part
        // becomes the variant.
        String country = "";
        String variant = "";

        String [] parts = lang.split("-");
        lang = parts[0];

        if (parts.length > 1) {
            country = parts[1];
        }

        if (parts.length > 2) {
            variant = parts[2];
        }

        try
        {
            Locale l = new Locale(lang, country, variant);
            // getISO3Language and getISO3Country throw MissingResourceException for codes without
            // a three-letter form, so an unknown tag yields null instead of a Locale.
            l.getISO3Language();
            l.getISO3Country();
            return l;
        }
        catch (Exception e)
        {
            return null;
        }
    }
    
    
     /**
      * Shared by all callers, with no synchronization; iteration order follows HashMap, so the XML
      * and name list come out in no set order.
      */
     private static Map m_locales = new HashMap();
     private static Element m_localesEle = null;

    public static void addLocale(String lang, String name) throws Exception
    {
        Locale l = getLocale(lang);
        if(l == null) throw new Exception("Invalid language: " +lang);
        // Without a display name given, the locale's name in its own language is used.
        if(name == null)
        {
            name = l.getDisplayName(l);
        }
        m_locales.put(lang, name);
    }

    public static void clearLocales()
    {
        m_locales.clear();
        m_localesEle = null;
    }

    public static Element getLocales()
    {
        // Built once and reused; addLocale does not reset the cache, so locales added afterwards
        // appear only after clearLocales.
        if(m_localesEle == null)
        {
            Element list = new Element("locales");
            Iterator i = m_locales.entrySet().iterator();
            while(i.hasNext())
            {
                Map.Entry entry = (Map.Entry)i.next();
                Element l = new Element("locale");
                l.setAttribute("id", ((String)entry.getKey()));
                l.addContent(((String)entry.getValue()));
                list.addContent(l);
            }
            m_localesEle = list;
        }
        return m_localesEle;
    }

    public static String[] getLocaleNames()
    {
        Set keys = m_locales.keySet();
        return (String[])keys.toArray(new String[0]);
    }

    /**
     * Four tags are mapped to their help-link codes; any other tag is returned unchanged.
     */
    public static String getLocaleNameForHelplink(String localeName) {
        String localeNameForHelplink = null;
        switch (localeName) {
            case "ko":
                localeNameForHelplink = "kr";
                break;
            case "pt-br":
                localeNameForHelplink = "br";
                break;
            case "ja":
                localeNameForHelplink = "jp";
                break;
            case "zh-cn":
                localeNameForHelplink = "cn";
                break;
            default:
                localeNameForHelplink = localeName;
                break;
        }
        return localeNameForHelplink;
    }
    
}
