/*
 * Static queries over pps_actions for the scheduler. They fetch due actions in two disjoint sets:
 * build and test actions, and all other actions. They also look up actions by target and type. An
 * action is claimed by marking it in progress with a conditional update on date_modified, so two
 * hosts cannot both claim the same read of it. MAX_ACTIONS caps the batch size and is read once,
 * when the class loads.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.batch.BatchAction;
import com.lanvadex.breeze.model.Action;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ActionDAL {

    private static final Logger logger = LogManager.getLogger(ActionDAL.class);

    private static long MAX_ACTIONS = 0;

    /**
     * Runs once at class load; a non-numeric MAX_ACTIONS value makes parseLong throw, which fails
     * class initialization, and an absent key falls back to 5000.
     */
    static
    {
        Map<String, String> config = ConfigProperty.getPropertyMap();
        if(config.containsKey("MAX_ACTIONS"))
        {
            MAX_ACTIONS = Long.parseLong(config.get("MAX_ACTIONS"));
        }
        else
        {
            MAX_ACTIONS = 5000;
        }
    }

    /**
     * In first-run mode, when incomplete is true and partial actions are enabled, the query drops
     * the row cap and also picks 'S' and 'P' actions. Otherwise it is capped at MAX_ACTIONS and
     * takes 'N' and 'R'. Both modes add stale 'I' actions and exclude build and test types.
     * Because each action joins to its field rows, the cap counts joined rows, not actions.
     */
    public static Rows getActions(Context ctx, boolean incomplete) throws Exception {

        if(incomplete && ConfigProperty.schedulerPartialActions)
        {
            logger.info("Scheduler is fetching actions on its first run");
        }

        String selectClause = (incomplete && ConfigProperty.schedulerPartialActions)
        ? "SELECT "
        : "SELECT TOP " + MAX_ACTIONS + " ";

        String statusClause = (incomplete && ConfigProperty.schedulerPartialActions)
        ? "(actions.status in ('N', 'R', 'S', 'P' ) OR (actions.status = 'I' AND actions.date_modified < ?)) "
        : "(actions.status in ('N', 'R') OR (actions.status = 'I' AND actions.date_modified < ?)) ";

        Statement ps = ctx.prepareStatement(selectClause + "actions.action_id, actions.action_type_id, actions.target_acl_id, prefs.lang, actions.body, " +
                                            "af.field_id, af.value, actions.status, actions.schedule, actions.date_scheduled, actions.date_modified FROM pps_actions actions " +
                                            "LEFT OUTER JOIN pps_acl_preferences prefs ON actions.target_acl_id=prefs.acl_id, pps_acl_fields af " +
                                            "WHERE " + statusClause +
                                            "AND action_type_id <> ? AND action_type_id <> ? AND actions.date_scheduled < CURRENT_TIMESTAMP " +
                                            "AND actions.action_id = af.acl_id AND actions.zone_id = ? " +
                                            "ORDER BY actions.date_scheduled desc, actions.target_acl_id, actions.action_type_id");

        // Parameters are bound in placeholder order: the staleness threshold, the build type, the
        // test type, and then the zone.
        int paramIndex = 1;
        Calendar calendar = (GregorianCalendar) Calendar.getInstance();
        calendar.setTime(ctx.getDate());
        // An 'I' action counts as stale once it is older than one batch interval; with a context
        // time of 12:00:00 and an interval of 300000 ms, the threshold is 11:55:00.
        calendar.add(Calendar.MILLISECOND, -ConfigProperty.mailSenderBatchInterval);
        Date dateUpdatedThreshold = calendar.getTime();
        ps.setDate(paramIndex++, dateUpdatedThreshold);
        ps.setLong(paramIndex++, Action.ENUM_TYPE.getEnumValue(Action.TYPE_BUILD));
        ps.setLong(paramIndex++, Action.ENUM_TYPE.getEnumValue(Action.TYPE_TEST));
        ps.setLong(paramIndex++, ConfigProperty.builderZone);
        return ps.getRows();
    }

    /**
     * Fetches only build and test actions, always capped at MAX_ACTIONS; incomplete widens the
     * statuses to include 'S', 'P' and 'I' with no staleness check.
     */
    public static Rows getBuildActions(Context ctx, boolean incomplete) throws Exception{

        String statusClause = incomplete ?
        "actions.status in ('S', 'P', 'I', 'N', 'R') " :
        "actions.status in ('N', 'R') ";

        Statement ps = ctx.prepareStatement("SELECT TOP " + MAX_ACTIONS + " actions.action_id, actions.action_type_id, actions.target_acl_id, prefs.lang, actions.body, " +
                                            "af.field_id, af.value, actions.status, actions.schedule, actions.date_scheduled, actions.date_modified FROM pps_actions actions " +
                                            "LEFT OUTER JOIN pps_acl_preferences prefs ON actions.target_acl_id=prefs.acl_id, pps_acl_fields af " +
                                            "WHERE " + statusClause +
                                            "AND (action_type_id = ? OR action_type_id = ?) AND actions.date_scheduled < CURRENT_TIMESTAMP " +
                                            "AND actions.action_id = af.acl_id AND actions.zone_id = ? " +
                                            "ORDER BY actions.date_scheduled desc, actions.target_acl_id, actions.action_type_id");

        int paramIndex = 1;
        ps.setLong(paramIndex++, Action.ENUM_TYPE.getEnumValue(Action.TYPE_BUILD));
        ps.setLong(paramIndex++, Action.ENUM_TYPE.getEnumValue(Action.TYPE_TEST));
        ps.setLong(paramIndex++, ConfigProperty.builderZone);
        return ps.getRows();
    }

    /**
     * Finds an action of this type for the account that is still in an open status.
     */
    public static Row getActionCheckStatus(Context ctx, Id account, String type) throws Exception{
        Statement ps = ctx.prepareStatement("Select action_id from pps_actions " +
                                            "where target_acl_id=? and action_type_id=? " +
                                            "and status in ('S', 'P', 'I', 'N', 'R')");
        ps.setId(1, account);
        ps.setLong(2, type);
        return ps.getRow();
    }

    public static Row getAction(Context ctx, Id acl_id, String type) throws Exception{
        Statement ps = ctx.prepareStatement("Select action_id, status, date_scheduled from pps_actions " +
                                            "where target_acl_id=? and action_type_id=?");
        ps.setId(1, acl_id);
        ps.setLong(2, type);
        return ps.getRow();
    }

    /**
     * Unlike getAction, this returns every matching row with all columns and no status filter.
     */
    public static Rows getActionRow(Context ctx, Id acl_id, String type) throws Exception{
        Statement ps = ctx.prepareStatement("select * from pps_actions where TARGET_ACL_ID =? AND ACTION_TYPE_ID = ?");
        ps.setId(1, acl_id);
        ps.setLong(2, type);
        return ps.getRows();
    }

    /**
     * Claims the action by setting it in progress, but only if date_modified still equals the
     * value read earlier. A NoData from the update is treated as another host having claimed it
     * first and is turned into EmailActionInProgress.
     */
    public static void setActionInProgressStatus(Context ctx, BatchAction batchAction) throws Exception
    {
        Action action = batchAction.getAction();

        StringBuilder cmdText = new StringBuilder();
        cmdText.append("UPDATE pps_actions ");
        cmdText.append("SET [status] = ?, date_modified = ? ");
        cmdText.append("WHERE action_id = ? AND date_modified = ?");

        Statement ps = ctx.prepareStatement(cmdText.toString());

        ps.setString(1, Action.STATUS_IN_PROGRESS);
        ps.setDate(2, ctx.getDate());
        ps.setId(3 , action.getId(Action.ID));
        ps.setDate(4, action.getDate(Action.DATE_MODIFIED));

        try
        {
            // This only logs when an expired in-progress action is being retaken; the update runs
            // in every case.
            if(ctx.getDate().getTime() > action.getDate(Action.DATE_MODIFIED).getTime() + ConfigProperty.mailSenderBatchInterval)
            {
                logger.info("Picking expired action " + action.getDatabaseId() + " by host " + ConfigProperty.hostId.getDatabaseId());
            }
            ps.executeUpdate();
            // The in-memory action is updated only after the database update succeeds, so its
            // date_modified matches the stored row for any later conditional update.
            action.set(Action.STATUS, Action.STATUS_IN_PROGRESS);
            action.set(Action.DATE_MODIFIED, ctx.getDate());
            logger.info("Action " + action.getDatabaseId() + " marked as in-progress");
        }
        catch(StatusException.NoData e)
        {
            logger.warn(String.format("Action %d concurency exception ", action.getDatabaseId(), e));
            throw new StatusException.Invalid.EmailActionInProgress(Action.ID, 0);
        }
    }

}
