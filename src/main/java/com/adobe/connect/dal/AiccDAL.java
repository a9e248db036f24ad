/*
 * Read-only aggregate queries over the transcript tables: a chapter's score total, distinct
 * interactions seen under a ticket, and the current user's other attempts at a sco. Each one
 * returns the single "total" column of one row as a long.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AiccDAL {

    private static final Logger logger = LogManager.getLogger(AiccDAL.class);

    /**
     * Sums the scores of a transcript's interactions whose names start with the chapter number and
     * a dot. The CASE turns a null sum into 0 when nothing matches.
     */
    public static long getScoreByChapter(Context ctx, Id transcriptId, long chapter) throws Exception {

        Statement ps = ctx.prepareStatement("SELECT CASE WHEN sum(t.score) IS NULL THEN 0 ELSE SUM(t.score) END AS total " +
                                            "FROM pps_transcript_details t, pps_asset_interactions i " +
                                            "WHERE t.transcript_id = ? " +
                                            "    AND t.interaction_id = i.interaction_id " +
                                            "    AND i.name like ?");
        ps.setId(1, transcriptId);
        // Chapter 3 gives the pattern "3.%", which matches "3.1" and "3.12" but not "13.1".
        ps.setString(2, String.valueOf(chapter) + ".%");

        Row row = ps.getRow();
        return row.getLong("total");
    }

    /**
     * Counts distinct interaction ids across every transcript that carries this ticket; the ticket
     * is bound as a sensitive string.
     */
    public static long getDistinctSlideViews(Context ctx, String ticket) throws Exception {

        Statement ps = ctx.prepareStatement("SELECT count(distinct i.interaction_id) AS total " +
                                            "FROM pps_transcript_details i, pps_transcripts t " +
                                            "WHERE i.transcript_id = t.transcript_id " +
                                            "    AND t.ticket=? ");
        ps.setSensitiveString(1, ticket);

        Row row = ps.getRow();
        return row.getLong("total");
    }

    /**
     * Returns 0 for a context that is not logged in, without querying. Otherwise it counts the
     * user's transcripts for the sco with status 'C', 'P' or 'F', leaving out the given
     * transcript.
     */
    public static long getAttemptCount(Context ctx, Id sco, Id transcriptId) throws Exception {

        if (!ctx.isLoggedIn()) {
            return 0;
        }

        Statement ps = ctx.prepareStatement("SELECT count(*) as total " +
                                            "FROM pps_transcripts t WHERE t.sco_id = ? " +
                                            "    AND t.principal_id = ? " +
                                            "    AND t.status IN ('C', 'P', 'F') " +
                                            "    AND t.transcript_id <> ? ");
        ps.setId(1, sco);
        ps.setId(2, ctx.getUser());
        ps.setId(3, transcriptId);

        Row row = ps.getRow();
        return row.getLong("total");
    }
}
