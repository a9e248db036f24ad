/*
 * Adapts generic queries to Oracle. Every SQL string goes through a QueryRewriter that adds FROM
 * DUAL to selects without a FROM and caps NVARCHAR sizes at 1024. The other methods issue Oracle
 * statements for pinging and isolation.
 */
package com.lanvadex.airspeed.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OracleUtilityQueries extends DBUtilityQueries
{
    private static final Logger logger = LogManager.getLogger(OracleUtilityQueries.class);
    private QueryRewriter m_rewriter = new QueryRewriter();


    protected OracleUtilityQueries() {
        m_rewriter.setMissingFrom("FROM DUAL");
        // With this limit, a declared NVARCHAR(4000) is rewritten as NVARCHAR(1024), while
        // NVARCHAR(200) is kept.
        m_rewriter.setNvarcharLimit(1024);
    }

    
    public Date ping(DBConnection conn) throws Exception {
        ResultSet rs = conn.prepareStatement("SELECT sysdate FROM dual", DB.UTC).getRS();
        rs.next();
        return rs.getDate(1, DB.CAL);
    }

    
    public String convert(final String sql) {
        String converted;
        try {
            converted = m_rewriter.rewrite(sql);
        } catch (Exception e) {
            logger.info(e);
            converted = sql;
        }
        return converted;
    }


    public void setIsolationLevel(DBConnection conn, boolean inTrans) throws Exception {
        // Unlike the Informix version, a failure here is not caught and reaches the caller.
        if (inTrans) {
            conn.prepareStatement("SET TRANSACTION ISOLATION LEVEL READ COMMITTED", DB.UTC).executeOneUpdate();
        } else {
            conn.prepareStatement("SET TRANSACTION READ ONLY", DB.UTC).executeOneUpdate();
        }
    }

    public void setConnectionState(Connection conn) throws Exception {
        conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
    }
}
