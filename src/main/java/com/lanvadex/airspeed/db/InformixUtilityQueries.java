/*
 * Adapts generic queries and database calls to Informix. The constructor sets up a QueryRewriter
 * with Informix substitutes and fills a table mapping certain exact SQL strings to
 * stored-procedure calls. convert consults that table first and falls back to the rewriter. The
 * other methods issue Informix statements for pinging, session ids, isolation, lock mode and table
 * locks. validate turns Informix SQL error codes into StatusException types, naming the offending
 * column where the message can be parsed.
 */
package com.lanvadex.airspeed.db;

import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InformixUtilityQueries extends DBUtilityQueries
{
    private static final Logger logger = LogManager.getLogger(InformixUtilityQueries.class);

    private QueryRewriter m_rewriter;
    /**
     * Keyed by exact SQL text: a key only hits when the caller's string matches character for
     * character, including the runs of spaces inside the stored keys.
     */
    private Map<String, String> m_sp_map;


    /**
     * rewrite applies each option set here to every query that convert sends to the rewriter. The
     * NVARCHAR size limit is left disabled, so declared sizes are kept as written.
     */
    public InformixUtilityQueries() {
        m_sp_map = new HashMap<String, String>();

        m_rewriter = new QueryRewriter();
        m_rewriter.setCurrentTimestamp("CURRENT YEAR TO SECOND");
        m_rewriter.setTop("FIRST");
        m_rewriter.setCoalesce("NVL");
        m_rewriter.setMissingFrom("FROM PPS_DATABASE_VERSION");
        m_rewriter.setSubselect("TABLE(MULTISET", ")");
        m_rewriter.setNvarchar("LVARCHAR");
        initializeSPMap();
    }


    public Date ping(DBConnection conn) throws Exception {
        // FIRST 1 limits the catalog query to a single row, so the server's current timestamp
        // comes back once; it is read through DB.CAL.
        ResultSet rs = conn.prepareStatement("SELECT FIRST 1 CURRENT TIMESTAMP FROM INFORMIX.SYSTABLES", DB.UTC).getRS();
        rs.next();
        return rs.getTimestamp(1, DB.CAL);
    }


    public String convert(final String sql) {
        // An exact match in the procedure map wins and is returned without rewriting. Otherwise
        // the rewriter runs, and if it throws, the exception is logged and the SQL passes through
        // unchanged.
        String converted = m_sp_map.get(sql);
        if (converted == null) {
            try {
                converted = m_rewriter.rewrite(sql);
            } catch (Exception e) {
                logger.info(e);
                converted = sql;
            }
        }
        return converted;
    }


    public void setIsolationLevel(DBConnection conn, boolean inTrans) throws Exception {
        try {
            if (inTrans) {
                // A statement configured in ConfigProperty replaces the default in either case.
                // Any failure is logged at info level and not rethrown, so the caller carries on
                // with whatever isolation was already in force.
                conn.prepareStatement((ConfigProperty.dbTransIsolationLevel != null)
                        ? ConfigProperty.dbTransIsolationLevel : "SET ISOLATION TO COMMITTED READ", DB.UTC).executeOneUpdate();
            } else {
                conn.prepareStatement((ConfigProperty.dbIsolationLevel != null)
                        ? ConfigProperty.dbIsolationLevel : "SET ISOLATION TO DIRTY READ", DB.UTC).executeOneUpdate();
            }
        } catch (Exception e) {
            logger.info("setIsolationLevel failed: "+e.getMessage());
        }
    }


    public void setConnectionState(Connection conn) throws Exception {
        // Works on a raw JDBC connection in three steps: read-uncommitted isolation, then the
        // SP_BUILD_TEMP_TABLES procedure, then the lock wait. The timeout value is appended to the
        // statement text as configured.
        conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);

        conn.createStatement().executeUpdate("EXECUTE PROCEDURE SP_BUILD_TEMP_TABLES()");

        // Set the lock mode
        conn.createStatement().executeUpdate("SET LOCK MODE TO WAIT "+ConfigProperty.dbLockTimeout);
    }


    /**
     * Lock a table
     *
     * @param conn the connection whose transaction will lock the table
     * @param table the name of the table to lock
     * @exception Exception if table locking fails
     **/
    public void lockTableExclusive(DBConnection conn, String table) throws Exception {
        conn.prepareStatement("LOCK TABLE "+table+" IN EXCLUSIVE MODE", DB.UTC).executeOneUpdate();
    }


    /**
     * Return a database-specific id string corresponding to the given connection.
     */
    public String getDBId( DBConnection conn) throws Exception
    {
        ResultSet rs = conn.prepareStatement("SELECT FIRST 1 DBINFO('sessionid') FROM INFORMIX.SYSTABLES", 
        									 DB.UTC).getRS();

        rs.next();

        // The returned text starts with a space and the label spid:, followed by the session id
        // from DBINFO.
        return " spid:" + rs.getString(1);
    }

    /**
     * Parse a SQLException to determine the type of error that the
     * insert or update operation operation caused.
     *
     * @param e the exception to parse
     **/
    public void validate(SQLException e, Row row) throws Exception
    {
        String msg = e.getMessage();
        int errCode = e.getErrorCode();

        // A null row is replaced so the realName calls below always have a row to ask.
        if (null == row) {
        	row = Row.emptyRow();
        }

        // Every branch throws. Retryable codes become RequestRetry, parsed codes become Invalid
        // subtypes, and any code not listed rethrows the original SQLException.
        switch (errCode) {
            case -289:
            case -244:
                // errors worth retrying the request for
                logger.info(e);
                throw new StatusException.RequestRetry(e);

            case -268:  // Unique constraint violation
                {
                    // The name is the text after the second double underscore inside the
                    // parentheses. For a message containing (ix__users__login), group 2 is login,
                    // which then goes through Dictionary.dbToXml and row.realName. groupCount
                    // depends only on the pattern and is always 2 here, so the fallback is taken
                    // exactly when the message does not match.
                    Matcher m = Pattern.compile(".*\\(.*__(.*)__(.*)\\).*").matcher(msg);
                    if ( ! m.matches() || m.groupCount() != 2 ) {
                        logger.info("Can't parse error message ["+msg+"] count="+m.groupCount());
                        throw new StatusException.Invalid.Duplicate("unknown", 5);
                    }
                    String name = Dictionary.dbToXml(m.group(2));
                    throw new StatusException.Invalid.Duplicate(row.realName(name), Dictionary.xmlType(name));
                }

            case -239: // Unique constraint violation
                {
                    throw new StatusException.Invalid.Duplicate("unknown", 5);
                }

            case -391:  // missing value, message names (table.column)
                {
                    // Group 1 is greedy, so the split falls at the last dot inside the
                    // parentheses: (users.login) yields login as group 2.
                    Matcher m = Pattern.compile(".*\\((.*)\\.(.*)\\).*").matcher(msg);
                    if ( ! m.matches() || m.groupCount() != 2) {
                        logger.info("Can't parse error message ["+msg+"] count="+m.groupCount());
                        throw new StatusException.Invalid.Missing("unknown", 5);
                    }
                    String name = Dictionary.dbToXml(m.group(2));
                    throw new StatusException.Invalid.Missing(row.realName(name), Dictionary.xmlType(name));
                }

            case -297:
                // TODO: Need to get column name from message and translate into hash key
                throw new StatusException.Invalid.NoSuchItem(row.realName(Dictionary.dbToXml("XXX: TODO")), 4);
            case -691:
            {
                throw new StatusException.Invalid.NoSuchItem("unknown", 5);
            }
            default:
                throw e;
        }
    }

    /**
     * Each procedure call takes as many ? placeholders as its key, so the number of bound
     * parameters is unchanged when convert swaps the text.
     */
    private void initializeSPMap() {
        m_sp_map.put("UPDATE pps_sequences SET start_value = (SELECT MAX(end_value) FROM pps_sequences), end_value = (SELECT MAX(end_value) FROM pps_sequences)+? WHERE host_id = ?", "EXECUTE PROCEDURE SP_BUMP_SEQUENCE(?, ?)");
        m_sp_map.put("DELETE FROM pps_acl_rollup WHERE acl_id IN          (SELECT acl_id FROM pps_acl_rollup WHERE parent_acl_id = ?)    AND depth >         (SELECT depth          FROM pps_acl_rollup r          WHERE r.acl_id = pps_acl_rollup.acl_id              AND r.parent_acl_id = ?) ",
                "EXECUTE PROCEDURE SP_DELETE_CHILDS(?, ?)");
        m_sp_map.put("DELETE FROM pps_group_member_rollup WHERE (principal_id = ? and parents like ?)     OR (parents IN        (SELECT chld.parents + par.parents          FROM pps_group_member_rollup chld, pps_group_member_rollup par         WHERE chld.group_id = ?            AND par.principal_id = ?            AND par.parents like ?)) ",
                "EXECUTE PROCEDURE SP_DELETE_MEMBERS(?, ?, ?, ?, ?)");
        m_sp_map.put("UPDATE pps_acl_fields SET value = (SELECT value              FROM pps_acl_fields f              WHERE acl_id = ?                  AND f.field_id = pps_acl_fields.field_id) WHERE acl_id = ?     AND field_id IN        (SELECT field_id         FROM pps_acl_fields         WHERE acl_id=?) ",
                "EXECUTE PROCEDURE SP_UPDATE_ACL_FIELDS(?, ?, ?)");
        m_sp_map.put("UPDATE pps_asset_interactions SET display_seq =     (SELECT count(*)      FROM pps_asset_interactions a      WHERE a.asset_id = pps_asset_interactions.asset_id         AND a.interaction_type NOT IN (CAST(? AS INT), CAST(? AS INT), CAST(? AS INT))          AND a.display_seq < pps_asset_interactions.display_seq)+1 WHERE interaction_id IN     (SELECT i.interaction_id     FROM pps_asset_interactions i, pps_sco_assets a, pps_scos s      WHERE i.asset_id = a.asset_id          AND a.sco_id = ?         AND a.sco_id = s.sco_id          AND a.version = s.version)   ",
                "EXECUTE PROCEDURE SP_UPDATE_DISPLAY_SEQ(?, ?, ?, ?)");
        m_sp_map.put("UPDATE pps_fields SET display_seq = 1 +    (SELECT count(*)     FROM pps_fields a     WHERE a.account_id = pps_fields.account_id AND         a.display_seq < pps_fields.display_seq AND         object_type = pps_fields.object_type AND         disabled IS NULL) WHERE account_id = ? AND     disabled IS NULL ",
                "EXECUTE PROCEDURE SP_UPDATE_PPS_FIELDS(?)");
    }
}
