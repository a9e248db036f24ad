/*
 * Loads help links for every supported locale into static concurrent maps shared by all callers,
 * then derives a lowercase CSV of link domains per language. Each locale's tab-separated help map
 * is read from a URL built from a configured pattern. Gaps in a non-English locale are filled from
 * English keys, using that locale's AH_HOME link as the target. populate must run before
 * fetchHelpLink or fetchHelpLinkDomains return anything, since both only read the static maps.
 */
package com.lanvadex.airspeed.servlet.ui;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.LocalizationPrefs;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.help.HelpLink;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stores all Help Links for all languages.
 */
public class LocalizedHelpLinks {
    private static final Logger logger = LogManager.getLogger(LocalizedHelpLinks.class);

    /* Key = lang, Value = Keys (helpLink) and it Value (HelpLink Object) */
    private static final Map<String, Map<String, HelpLink>> langHelpLinksMap = new ConcurrentHashMap<String, Map<String, HelpLink>>();

    /* Key: language, Value: CSV of unique domain */
    private static final Map<String, String> langDomainsMap = new ConcurrentHashMap<String, String>();

    /**
     * Clears and rebuilds langHelpLinksMap, but langDomainsMap entries are only overwritten per
     * language, never cleared here.
     */
    public static void populate(Context ctx) {

        // Clear the previously existing map
        langHelpLinksMap.clear();

        final String[] supportedLocales = LocalizationPrefs.getLocaleNames();

        for (int i = 0; i < supportedLocales.length; i++) {

            // Read the file
            Map<String, HelpLink> helpLinksMap = getHelpLinksMapForLanguage(ctx, supportedLocales[i]);
            // A locale whose help map could not be read still gets an entry, holding whatever
            // lines were parsed before the failure, possibly none.
            langHelpLinksMap.put(supportedLocales[i], helpLinksMap);
        }

        // Add missing Help Links in languages
        addMissingHelpLinks(ctx);

        // Populate the lang & help link domain map
        langHelpLinksMap.forEach((lang, helpLinkMap) -> {

            String helpLinkCommaSeparatedDomainList = "";
            // Domains are collected in first-seen order and deduplicated case-sensitively, before
            // lowercasing.
            final List<String> domainList = new ArrayList<String>();

            helpLinkMap.forEach((helpLinkName, helpLink) -> {

                String helpLinkDomain;
                String helpLinkUrl = helpLink.getUrl();

                // Ignore relative URL start with /
                if (helpLinkUrl.startsWith("http")) {
                    int domainStart = helpLinkUrl.indexOf("//") + 2;
                    // A URL with no "/" after the host takes the rest of the URL as the domain.
                    int domainEnd = helpLinkUrl.indexOf("/", domainStart + 2);
                    // In the example the next "/" is at 24, so substring(8, 24) gives
                    // "help.example.com"; with no later "/", the domain runs to the end of the
                    // URL.
                    if (domainEnd < 0) {
                        domainEnd = helpLinkUrl.length();
                    }
                    helpLinkDomain = helpLinkUrl.substring(domainStart, domainEnd);

                    if (!domainList.contains(helpLinkDomain)) {
                        domainList.add(helpLinkDomain);
                    }
                }
            });

            helpLinkCommaSeparatedDomainList = TextUtil.toCsvString(domainList);
            // Lowercasing happens after deduplication, so "Help.example.com" and
            // "help.example.com" both end up in the CSV as the same lowercase text.
            langDomainsMap.put(lang, helpLinkCommaSeparatedDomainList.toLowerCase());
        });
    };

    public static Map<String, HelpLink> getHelpLinksMapForLanguage(Context ctx, String lang) {

        // Stores the help links in-memory for each language
        Map<String, HelpLink> helpLinksMap = new ConcurrentHashMap<String, HelpLink>();

        String helpmapUrlPattern = ConfigProperty.connectHelpmapURL;
        String regex = "[LOC]";

        // Escaping the brackets turns "[LOC]" into the regex \[LOC\], so replaceAll matches the
        // literal placeholder instead of a character class of L, O and C.
        regex = regex.replaceAll("\\[", "\\\\[");
        regex = regex.replaceAll("\\]", "\\\\]");
        // Every occurrence of the placeholder in the configured pattern is replaced with the
        // help-link locale name.
        String helpmapUrl = helpmapUrlPattern.replaceAll(regex, LocalizationPrefs.getLocaleNameForHelplink(lang));

        try {
            // Any failure from here on, such as a malformed URL, an I/O error or a short line, is
            // caught below, and the links read so far are returned.
            URL url = new URL(helpmapUrl);

            // Read the help links from the URL
            BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));

            String line;
            String[] lineArray = new String[3];

            while ((line = in.readLine()) != null) {
                // The limit of 3 keeps any further tabs inside the comment field; a line with
                // fewer than three fields throws on the array access below, ending the read early.
                lineArray = line.split("\t", 3);

                // In the file key is 1st param so get it
                String name = lineArray[0];

                // Check if key already exists then ignore
                if (helpLinksMap.containsKey(name)) {
                    // On a duplicate name the first entry wins and later ones are skipped.
                    logger.info("The key " + name + " already exists.");
                } else {
                    // 2nd param is url & 3rd is comments(Link_Text)
                    String helpUrl = lineArray[1];
                    String comments = lineArray[2];

                    // Each stored link draws a fresh id from the context.
                    long id = ctx.getNextId().getDatabaseId();
                    Date dateModified = ctx.getDate();
                    Date disabled = null;

                    HelpLink helpLink = new HelpLink(id, name, helpUrl, lang, comments, dateModified, disabled);

                    helpLinksMap.put(name, helpLink);

                    // End of file break the loop
                    if (name.equals("AH_HOME")) {
                        logger.info(helpmapUrl + " end of file.");
                        break;
                    }
                }
            }

            // On the exception path this close is skipped.
            in.close();

        } catch (Exception ex) {
            logger.error("Error while parsing file: " + helpmapUrl + " " + ex.getMessage());
        }

        return helpLinksMap;
    }

    /**
     * Requires an "en" entry in langHelpLinksMap, otherwise get returns null and keySet throws.
     */
    public static void addMissingHelpLinks(Context ctx) {

        // English has all the help links
        Set<String> englishHelpLinksKeys = langHelpLinksMap.get("en").keySet();

        langHelpLinksMap.forEach((lang, helpLinkMap) -> {

            // Get the language's default help link value
            HelpLink defaultHelpLink = helpLinkMap.get("AH_HOME");

            // not needed for en
            if (!lang.equals("en")) {
                Set<String> keySet = helpLinkMap.keySet();

                for (String englishKey : englishHelpLinksKeys) {
                    // Ignore key like troubleshooting
                    if (!englishKey.equals("troubleshooting")) {
                        if (!keySet.contains(englishKey)) {
                            logger.info("Missing key: " + englishKey + " language: " + lang);

                            // Add with default url
                            try {
                                // The copy keeps the English key but takes the URL, comments,
                                // dates and disabled state from the language's AH_HOME link, with
                                // a new id.
                                HelpLink newHelpLink = new HelpLink(ctx.getNextId().getDatabaseId(), englishKey, defaultHelpLink.getUrl(), lang, defaultHelpLink.getComments(),
                                        defaultHelpLink.getDateModified(), defaultHelpLink.getDisabled());

                                langHelpLinksMap.get(lang).put(englishKey, newHelpLink);
                            } catch (Exception ex) {
                                logger.error("Error when setting the identifier for the missing key: " +ex.getMessage() );
                            }
                        }
                    }
                }
            }
        });
    };

    /**
     * Returns the live shared map, so changes by callers are seen by every other reader.
     */
    public static Map<String, Map<String, HelpLink>> getLangHelpLinkMap() {
        return langHelpLinksMap;
    }

    /**
     * An unknown language makes helpLinksMap null; the resulting exception is logged and null is
     * returned.
     */
    public static HelpLink fetchHelpLink(String lang, String linkName) {

        HelpLink helpLink = null;

        try {
            Map<String, HelpLink> helpLinksMap = langHelpLinksMap.get(lang);
            helpLink = helpLinksMap.get(linkName);
        } catch (Exception ex) {
            logger.error("Error in getting help link: " + ex.getMessage());
        }

        return helpLink;
    }

    /**
     * An unknown language returns null; a null language makes the concurrent map throw, which is
     * logged, and null is returned.
     */
    public static String fetchHelpLinkDomains(String lang) {

        String helpLinkCommaSeparatedDomainList = null;

        try {
            helpLinkCommaSeparatedDomainList = langDomainsMap.get(lang);
        } catch (Exception ex) {
            logger.error("Error in getting help link domains: " + ex.getMessage());
        }

        return helpLinkCommaSeparatedDomainList;
    }

}
