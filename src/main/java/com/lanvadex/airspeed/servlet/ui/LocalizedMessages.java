package com.lanvadex.airspeed.servlet.ui;

import com.lanvadex.airspeed.LocalizationPrefs;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.SAXParserFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Element;

/**
 * All-static registry of message maps per lower-cased language id, filled from XML files.
 */
public class LocalizedMessages {

    private static final Logger logger = LogManager.getLogger(LocalizedMessages.class);
    
    /**
     * Stores the associations between language ids (Strings) and their
     * respective messages (maps).
     */
    private static Map<String, Map<String, Object>> m_languageMap = new HashMap();
    
    /** Stores the language id associated with a localization file URI. */
    private static Map<String, String>    m_langFiles   = new HashMap();

    /** This class is all static, no instances. */
    private LocalizedMessages() {}
    
    /**
     * Set's the localized message for a given language.
     * @param mesgId
     * The identifier of the message to set.
     *
     * @param langId
     * The identifier of the language to set the message in.
     *
     * @param mesg
     * The localized message.
     */
    public static void setMessage(String mesgId, String langId, String mesg)
    {
        // Throws if langId has not been added; the id is not lower-cased here, unlike addLanguage.
        final Map<String, Object> lang =  m_languageMap.get(langId);
        lang.put(mesgId, mesg);
    } // setMessage(String,String,String)
    
    /**
     * Add a new localization file.
     * @param languageFile
     * The filename of the localization XML file to add.
     *
     * @return The language id of the language added.
     *
     * @exception Exception
     * Thrown if the language could not be added.
     */
    public static String addLanguage(String languageFile)
    throws Exception
    {
        // Keyed by file name, so loading the same file twice returns the cached language id
        // without parsing.
        if (m_langFiles.containsKey(languageFile)) {
            return m_langFiles.get(languageFile);
        }
        // Build the document.
        
        final Element root = SAXParserFactory.getSAXBuilder()
        .build(new File(languageFile)).getRootElement();
                                                
        final List children = root.getChildren();
        String langId   = root.getAttributeValue("lang");
        final String baseLanguage = root.getAttributeValue("base");
        final String override     = root.getAttributeValue("override");
        // Only the literal "true", ignoring case, allows a file to replace existing message ids.
        final boolean allowOverride = null != override && "true".equalsIgnoreCase(override);
        
        
        // A root without a "lang" attribute throws here.
        langId = langId.toLowerCase();
        Map<String, Object> lang = m_languageMap.get(langId);
        
        if (null == lang) {
            if (null == baseLanguage) {
                lang = new HashMap();
            }
            else
            {
                // The base must already be loaded; its messages are copied so the new language can
                // override them.
                final Map<String, Object> base = (Map)m_languageMap.get(baseLanguage.toLowerCase());
                if (base == null) {
                    throw new Exception(languageFile + " loaded before base language '"
                                    + baseLanguage + "'.");
                }
                lang = new HashMap(base);
            }
        }

        String langName = null;
        final Iterator iter = children.iterator();
        while (iter.hasNext()) {
            final Element m = (Element)iter.next();
            final String id = m.getAttributeValue("id");
            final boolean doTrim = getBoolean(m, "trim", true);
            Object value;
            // Elements with children are kept whole and detached from the root so they can be
            // stored outside the document.
            if (m.getChildren().size() > 0) {
                value = m;
                // Removing through the iterator is needed to avoid a concurrent modification of
                // the child list.
                iter.remove();
            }
            else {
                // Ids ending in "-no-trim" keep their whitespace even when trim is true.
                value = doTrim && !id.endsWith("-no-trim") ? m.getTextTrim() : m.getText();
                if ( id.equals("lang-name") )
                    langName = (String)value;
            }
            
            final Object old = lang.put(id, value);
            
            // An id seen before, in this file or the base copy, is an error unless override is
            // set.
            if (null != old && !allowOverride) {
                throw new Exception("Duplicate message '"+id+"' in file '"+languageFile+"'.");
            }
            
        }
        
        m_languageMap.put(langId, lang);
        m_langFiles.put(languageFile, langId);

        // langName stays null if the file has no "lang-name" message.
        LocalizationPrefs.addLocale(langId, langName);
        
        logger.info("LocalizedMessage.addLanguage(), processed language: "+langId+", file: "+languageFile);
        
        return langId;
        
    } // addLanguage(String):String
    
    // Retrieve an optional boolean attribute; if its missing or isn't a
    // boolean value, return the default specified.
    private static boolean getBoolean(Element element,String name,
    boolean defaultValue) {
        String result = element.getAttributeValue(name);
        if (result != null) {
            if (result.equalsIgnoreCase("true")) {
                return true;
            }
            else if (result.equalsIgnoreCase("false")) {
                return false;
            }
        }
        return defaultValue;
    }

    /** Reset all of the languages. */
    public static void reset()
    {
        // Replaces the maps rather than clearing them, so earlier iterators keep working over the
        // old data.
        m_languageMap = new HashMap();
        m_langFiles   = new HashMap();
    } // reset()
    
    /** Returns true if the language id exists. */
    public static boolean hasLanguage(String lang) {
        boolean exists = false;
        if (lang != null) {
            lang = lang.toLowerCase();
            exists = m_languageMap.get(lang) != null;
        }
        return exists;
    } // hasLanguage(String):boolean
    
    /** Returns an iterator of the language ids. */
    public static Iterator<String> getAllLanguages() {
        return m_languageMap.keySet().iterator();
    } // getAllLanguages():Iterator
    
    /**
     * Returns a localized text message or element. Only textual
     * localizations should be stored as strings. Complex localized
     * types, such as a <code>&lt;localized&gt;</code> element 
     * should be stored as <code>Element</code> objects.
     */
    public static Object getMessage(String langId, String mesgId) {
        return getMessage(langId, mesgId, true);

        
    } // getMessage(String,String):Object
    
    public static Object getMessage(String langId, String mesgId, boolean mustExist) {
        return getMessage(langId, mesgId, mustExist, true);
    }
        
    /**
     * Lookup order: the language, then configuration properties, then English, then an error or
     * marker string.
     */
    public static Object getMessage(String langId, String mesgId, boolean mustExist, boolean fallbackToEnglish)
    {
        
        Map<String, Object> lang = null;
        Object message = null;
        
        // A null langId throws NullPointerException here.
        langId = langId.toLowerCase();
        lang = (Map)m_languageMap.get(langId);
        
        if (null == lang) {
            // Thrown whatever mustExist is.
            throw new RuntimeException("Language '"+langId+"' does not exist.");
        }
        message = lang.get(mesgId);
        if (null == message) {
            message = ConfigProperty.getPropertyMap().get(mesgId);
        }
        // Revert to english if we don't find a translation.
        if(mustExist && null == message ) {

            if ( fallbackToEnglish && !langId.equals("en")) {
                return getMessage("en", mesgId, mustExist, fallbackToEnglish);
            }
            else if ( ConfigProperty.cacheXSL ) {
                throw new RuntimeException("Message '"+mesgId+"' does not exist in language '"+langId+"'.");
            }
            else {
                return "######## MESSAGE '"+mesgId+"' DOES NOT EXIST IN LANGUAGE '"+langId+"' ########";
            }
        }
        
        
        return message;
        
    } // getMessage(String,String,boolean,boolean):Object

    /** Test setup. */
    public static final void main(String[] args)
        throws Exception
    {
        
        final String lang = addLanguage(args[0]);
        System.out.println("language: "+lang);
        for(int i = 1; i<args.length; i++) {
            System.out.println("  "+args[i]+": "+getMessage(lang, args[i]).toString());
        }
        
    } // main(String[])

} // class LocalizedMessages
