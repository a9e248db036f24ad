package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.model.Helpmap;
import com.lanvadex.breeze.model.Preferences;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.owasp.esapi.ESAPI;

public class HelpDAL {

    /**
     * Logger for this class.
     */
    private static final Logger logger = LogManager.getLogger(HelpDAL.class);

    /**
     * Deletes all Helpmap links
     *
     * @param ctx
     *            Context {@link Context}
     * @throws Exception
     *             if there was an unexpected error
     */
    public static void deleteAllHelpmapLinks(Context ctx) throws Exception {
        // Removes every row with no filter, so all languages lose their links at once; callers
        // that reload the table rely on this running before the inserts.
        Statement ps = ctx.prepareStatement("DELETE FROM PPS_HELPMAP");
        ps.executeUpdates();
    }

    /**
     * Gets the earliest modification date from PPS_HELPMAP table
     *
     * @param ctx
     *            Context {@link Context}
     * @return Data row
     * @throws Exception
     *             SQL error
     */
    public static Row getHelpmapLinksEarliestDateModified(Context ctx) throws Exception {
        // MIN over an empty table yields one row with a null DATE_MODIFIED rather than no row, so
        // callers must handle a null date.
        Statement ps = ctx.prepareStatement("SELECT MIN(DATE_MODIFIED) AS DATE_MODIFIED FROM PPS_HELPMAP");
        return ps.getRow();
    }

    /**
     * Gets the helpmap links in the specified language.
     * 
     * @param ctx
     *            Context {@link Context}
     * @param language
     *            ISO language name, e.g. "en_US"
     * @return Rows containing id, name and url fields
     * @throws StatusException
     *             If no such named language is found
     * @throws Exception
     *             if there was an unexpected error
     */
    public static Rows getHelpmapLinksForLanguage(Context ctx, String language) throws Exception {
        // The language is resolved to its numeric id before any SQL runs, so an unknown language
        // fails here and the query is never prepared.
        long langId = Preferences.getLangId(language);

        Statement ps = ctx.prepareStatement("" //
                + "SELECT helpmap_id, helpmap_name, helpmap_url, helpmap_lang, comments, date_modified, disabled FROM PPS_HELPMAP" //
                + " WHERE helpmap_lang = ?");
        ps.setLong(1, langId);
        return ps.getRows();
    }

    /**
     * Gets a Helpmap row for the specified context id and language
     * 
     * @param ctx
     *            Context {@link Context}
     * @param lang
     *            ISO language name, e.g. "en_US"
     * @param helpmapName
     *            the contextId
     * @return data row
     * @throws StatusException
     *             if no such language is found or the helpmap name is invalid
     * @throws Exception
     *             if there was an unexpected error
     */
    public static Row getHelpmapForLanguageAndName(Context ctx, String lang, String helpmapName) throws Exception {
        long langId = Preferences.getLangId(lang);

        // The name is checked against the "HelpmapName" rule, at most 255 characters and not
        // empty, before it reaches the query; a failure is logged and reported as an illegal value
        // of the helpmap name field.
        if (!ESAPI.validator().isValidInput("HelpmapContext", helpmapName, "HelpmapName", 255, false)) {
            logger.warn("getHelpmapForLanguageAndName called with invalid helpmap name " + helpmapName);
            throw new StatusException.Invalid.IllegalValue(Helpmap.HELPMAP_NAME, 0);
        }

        Statement ps = ctx.prepareStatement("" //
                + "SELECT helpmap_id, helpmap_name, helpmap_url, helpmap_lang, comments, date_modified, disabled FROM PPS_HELPMAP" //
                + " WHERE helpmap_lang = ? AND helpmap_name = ?");
        ps.setLong(1, langId);
        ps.setString(2, helpmapName);
        return ps.getRow();
    }
}
