/*
 * Queries the social-provider catalogue PPS_IDP_SOCIAL_PROVIDER and its link table
 * PPS_IDP_SOCIAL_PROVIDER_DETAILS, which ties providers to an account and an event. Catalogue
 * reads filter by id, by scope or by a caller-supplied Filter. The per-event reads join both
 * tables and return a provider only if the same account also has a link for it whose EVENT_ID is
 * -1. duplicateSocialProvidersToAnEvent copies one event's links to another event in a single
 * INSERT ... SELECT.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IDPSocialProviderDAL {

    /**
     * Logger for this class.
     */
    private static final Logger logger = LogManager.getLogger(IDPSocialProviderDAL.class);

    /**
     * Gets all the supported social provider info.
     * 
     * @throws Exception
     *             An unexpected error occurred.
     */
    public static Rows getAllSupportedSocialProviders(Context ctx, Filter filter) throws Exception {

        // The always-true WHERE 1=1 selects every catalogue row unless the Filter handed to
        // prepareStatement narrows the result.
        Statement ps = ctx.prepareStatement("SELECT * FROM PPS_IDP_SOCIAL_PROVIDER WHERE 1=1 ", filter);
        return ps.getRows();
    }

    public static Row getSupportedSocialProvider(Context ctx, Id socialProviderId) throws Exception {

        Statement ps = ctx.prepareStatement("SELECT * FROM PPS_IDP_SOCIAL_PROVIDER WHERE " + "SOCIAL_ID = ?");
        ps.setId(1, socialProviderId);
        // The query matches on SOCIAL_ID, and the method hands back rows.getRow() rather than the
        // whole Rows.
        Rows rows = ps.getRows();
        return rows.getRow();
    }

    public static Rows getSupportedSocialProviderByScope(Context ctx, String socialProviderScope) throws Exception {

        Statement ps = ctx.prepareStatement("SELECT * FROM PPS_IDP_SOCIAL_PROVIDER WHERE " + "SCOPE = ?");
        ps.setString(1, socialProviderScope);
        Rows rows = ps.getRows();
        rows.getRow();
        return rows;
    }

    public static Rows getAllSocialProviders(Context ctx, Filter filter, boolean fromSVT) throws Exception {
        String extra = "";
        // When fromSVT is true, EVENT_ID becomes the second column. The trailing comma and space
        // keep the select list valid, giving "SELECT ispd.ACCOUNT_ID, ispd.EVENT_ID,
        // isp.SOCIAL_ID, ..." instead of "SELECT ispd.ACCOUNT_ID, isp.SOCIAL_ID, ...".
        if (fromSVT)
            extra = "ispd.EVENT_ID, ";
        // This is an implicit join on SOCIAL_ID with one result row per link. A provider linked to
        // several accounts or events therefore repeats, and with an empty filter every link in the
        // table is returned.
        Statement ps = ctx.prepareStatement("SELECT ispd.ACCOUNT_ID, " + extra
                + "isp.SOCIAL_ID, isp.NAME, isp.SCOPE FROM " + "PPS_IDP_SOCIAL_PROVIDER isp, PPS_IDP_SOCIAL_PROVIDER_DETAILS ispd WHERE "
                + "ispd.SOCIAL_ID = isp.SOCIAL_ID ", filter);
        return ps.getRows();
    }

    public static Rows getAllSocialProvidersForAnEvent(Context ctx, Id accountId, Id eventId) throws Exception {
        // The EXISTS clause needs a second link with the same social id and account and EVENT_ID
        // equal to the third parameter. For example, a provider linked to the account for event 42
        // is returned only if that account also has a link for it with EVENT_ID -1.
        Statement ps = ctx
                .prepareStatement("SELECT social.* FROM PPS_IDP_SOCIAL_PROVIDER_DETAILS details "
                        + "JOIN PPS_IDP_SOCIAL_PROVIDER social " + "ON social.SOCIAL_ID = details.SOCIAL_ID "
                        + "WHERE details.ACCOUNT_ID = ? AND details.EVENT_ID = ? AND EXISTS ("
                        + "SELECT * FROM PPS_IDP_SOCIAL_PROVIDER_DETAILS d "
                        + "WHERE d.SOCIAL_ID = details.SOCIAL_ID AND d.ACCOUNT_ID = details.ACCOUNT_ID AND d.EVENT_ID = ?" + ")");
        ps.setId(1, accountId);
        ps.setId(2, eventId);
        // The -1 sentinel is bound with setLong, not setId, because it is a plain number rather
        // than an Id.
        ps.setLong(3, -1);
        return ps.getRows();
    }

    public static void duplicateSocialProvidersToAnEvent(Context ctx, Id accountId, Id sourceEventId, Id targetEventId)
            throws Exception {
        // Each link row of the source event is copied with EVENT_ID replaced by the target, while
        // ACCOUNT_ID and SOCIAL_ID are unchanged. Nothing here checks whether the target event
        // already has links.
        Statement ps = ctx.prepareStatement("INSERT INTO PPS_IDP_SOCIAL_PROVIDER_DETAILS "
                + "(ACCOUNT_ID, SOCIAL_ID, EVENT_ID) " + "SELECT ACCOUNT_ID, SOCIAL_ID, ? AS EVENT_ID "
                + "FROM PPS_IDP_SOCIAL_PROVIDER_DETAILS WHERE ACCOUNT_ID = ? AND EVENT_ID = ?");
        // The target id is parameter 1 because its placeholder sits in the select list, ahead of
        // the two in the WHERE clause.
        ps.setId(1, targetEventId);
        ps.setId(2, accountId);
        ps.setId(3, sourceEventId);
        ps.executeUpdates();
    }

    /**
     * This is the same query as getAllSocialProvidersForAnEvent, including the -1 EXISTS check,
     * narrowed further to one social.SCOPE value.
     */
    public static Row getSocialProvderForAnEvent(Context ctx, Id accountId, Id eventId, String socialScope)
            throws Exception {
        Statement ps = ctx.prepareStatement("SELECT social.* FROM PPS_IDP_SOCIAL_PROVIDER_DETAILS details "
                + "JOIN PPS_IDP_SOCIAL_PROVIDER social " + "ON social.SOCIAL_ID = details.SOCIAL_ID "
                + "WHERE details.ACCOUNT_ID = ? AND details.EVENT_ID = ? AND social.SCOPE = ? "
                + "AND EXISTS (SELECT * FROM PPS_IDP_SOCIAL_PROVIDER_DETAILS d "
                + "WHERE d.SOCIAL_ID = details.SOCIAL_ID AND d.ACCOUNT_ID = details.ACCOUNT_ID AND d.EVENT_ID = ?)");
        ps.setId(1, accountId);
        ps.setId(2, eventId);
        ps.setString(3, socialScope);
        ps.setLong(4, -1);
        Rows rows = ps.getRows();
        return rows.getRow();
    }

    /**
     * Unlike the per-event reads, there is no -1 check: the result needs only an exact match on
     * account, social id and event.
     */
    public static Rows getSocialProvider(Context ctx, Id accountId, Id socialProviderId, Id eventId) throws Exception {

        Statement ps = ctx.prepareStatement("SELECT "
                + "isp.SOCIAL_ID, isp.NAME, isp.SCOPE "
                + "FROM PPS_IDP_SOCIAL_PROVIDER isp, PPS_IDP_SOCIAL_PROVIDER_DETAILS ispd WHERE "
                + "ispd.SOCIAL_ID = isp.SOCIAL_ID " + "AND ispd.ACCOUNT_ID = ? AND ispd.SOCIAL_ID = ? AND ispd.EVENT_ID = ?");
        ps.setId(1, accountId);
        ps.setId(2, socialProviderId);
        ps.setId(3, eventId);
        Rows rows = ps.getRows();
        rows.getRow();
        return rows;
    }
}
