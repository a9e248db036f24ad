/*
 * Registers three "HELP" module actions that maintain and serve localized help-map links. The
 * update action asks LocalizedHelpLinks to populate itself and then rebuilds the stored helpmap
 * rows from its per-language map, all within one transaction. The two info actions take the
 * language from the request's "lang" parameter, or from the context language when it is absent.
 * One returns every stored link for that language. The other returns a single named entry,
 * followed by a "parameters" row built from configuration and that language's help-link domains.
 */
package com.lanvadex.breeze.help;

import com.adobe.connect.dal.HelpDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.ui.LocalizedHelpLinks;
import com.lanvadex.breeze.model.Helpmap;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HelpManager extends ActionDispatcher {

    private static final Logger logger = LogManager.getLogger(HelpManager.class);

    /*
     * helpmap-update
     */
    protected static class HelpmapLinksUpdate extends ActionHandler {

        public String getName() {
            return "helpmap-update";
        }

        public long getAccess() {
            return 5L;
        }

        public String getModuleId() {
            return "HELP";
        }

        public int getUpdate() {
            return 2;
        }

        /**
         * populate must run before getLangHelpLinkMap so that the map read next reflects the
         * current localized links for the context.
         */
        public void execute(final Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            LocalizedHelpLinks.populate(ctx);
            Map<String, Map<String, HelpLink>> langHelpLinksMap = LocalizedHelpLinks.getLangHelpLinkMap();

            try {
                // The delete and every re-insert share this transaction, so the table is replaced
                // as a whole when the commit is reached.
                ctx.beginTrans();
                HelpDAL.deleteAllHelpmapLinks(ctx);
                // Iterates language by language and then entry by entry. The outer map key and the
                // inner map key are not used; every stored column comes from the HelpLink itself.
                langHelpLinksMap.forEach((lang, map) -> {
                    map.forEach((key, helpLink) -> {
                        try {
                            Helpmap helpmap = new Helpmap();
                            helpmap.set(Helpmap.ID, helpLink.getId());
                            helpmap.set(Helpmap.HELPMAP_NAME, helpLink.getName());
                            helpmap.set(Helpmap.HELPMAP_URL, helpLink.getUrl());
                            helpmap.set(Helpmap.HELPMAP_LANG, helpLink.getLang());
                            helpmap.set(Helpmap.COMMENTS, helpLink.getComments());
                            helpmap.set(Helpmap.DATE_MODIFIED, helpLink.getDateModified());

                            // Any non-null disabled value marks the link disabled, whatever its
                            // content; only null leaves it enabled.
                            boolean disabled = helpLink.getDisabled() != null;
                            helpmap.set(Helpmap.DISABLED, disabled);
                            ctx.update(helpmap);

                        } catch (Exception e) {
                            logger.error("Help map link update error: " + e.getMessage());
                            // Other entries should continue to process.
                        }
                    });
                });
                ctx.commitTrans();
            } catch (Exception ex) {
                // Only failures outside the per-entry catch reach this point, such as the bulk
                // delete or the commit. They roll the work back and are logged without being
                // rethrown, so the action still returns normally.
                ctx.failTrans();
                logger.error("helpmap-update error: " + ex.getMessage());
            }
        }
    }

    /*
     * ================== helpmap-links-info  ==========================
     */
    protected static class HelpmapLinksInfo extends ActionHandler {

        public String getName() {
            return "helpmap-links-info";
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "HELP";
        }

        public int getUpdate() {
            return 1;
        }

        public void execute(final Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // resolve the language code.
            String lang = null;
            if (req.contains("lang")) {
                lang = req.getString("lang");
            } else {
                // The context language is the fallback when no "lang" parameter is sent.
                lang = ctx.getLanguage();
            }

            // retrieve help links for a given language.
            try {
                Rows rows = HelpDAL.getHelpmapLinksForLanguage(ctx, lang);
                resp.add("helpmap-links-info", "helpmap", rows);
            } catch (StatusException.NoData e) {
                // No help link has been found.
            }
        }
    }

    /*
     * ================== helpmap-info  ==========================
     */
    protected static class HelpmapInfo extends ActionHandler {

        public String getName() {
            return "helpmap-info";
        }

        public long getAccess() {
            return 0L;
        }

        public String getModuleId() {
            return "HELP";
        }

        public int getUpdate() {
            return 1;
        }

        public void execute(final Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // resolve the language and the helpmap entry name.
            String lang = null;
            String name = null;
            // Starts as an empty row, so a request without "name" still gets an empty
            // "helpmap-info" element.
            Row row = Row.emptyRow();
            if (req.contains("lang")) {
                lang = req.getString("lang");
            } else {
                lang = ctx.getLanguage();
            }

            if (req.contains("name")) {
                name = req.getString("name");
            }

            try {
                // A lookup happens only when a name was supplied.
                if (name != null) {
                    row = HelpDAL.getHelpmapForLanguageAndName(ctx, lang, name);
                }
                resp.add("helpmap-info", row);

                // Resolve the connect-help-map-use from configuration and returns it to user.
                Row parametersRow = Row.emptyRow();
                parametersRow.set("connect-help-map-use", ConfigProperty.connectHelpmapUse);
                // The domain string is fetched for the same resolved language used for the lookup.
                String helpLinksDomains = LocalizedHelpLinks.fetchHelpLinkDomains(lang);
                parametersRow.set("help-map-domain-string", helpLinksDomains);
                resp.add("parameters", parametersRow);
            } catch (StatusException.NoData e) {
                logger.error("helpmap-info error: There is no help link information for " + name + " and language " + lang + e.getMessage());
                throw new StatusException.NoData();
            }
        }
    }

    static {
        // Each handler is instantiated once, when this class is initialised; the instances are not
        // kept in any field here.
        new HelpmapLinksUpdate();
        new HelpmapLinksInfo();
        new HelpmapInfo();
    }
}
