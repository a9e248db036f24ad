/*
 * Runs SQL script text against the connection from DBConnection, one transaction per batch.
 * runDBScripts splits the text into lines, drops blank lines and "--" comment lines, and joins the
 * other lines into one statement until a "go" line. At each "go" line, and at the end of the text,
 * it passes the collected statements to executeScripts. executeScripts queues them in a JDBC batch
 * with auto-commit off and commits after the batch runs. On any failure it logs the error and the
 * connection warnings, rolls back and rethrows as ConfigException.
 */
package com.adobe.connectpro.config.processing;

import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.ErrorCodes;
import com.adobe.connectpro.config.utils.InstallLogger;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class DBProcessScripts {
    private static void executeScripts(List<String> sql) throws ConfigException {
        Connection con = DBConnection.getConnection();
        Statement  stmt = null;

        String     string = "";
        try {
            // Auto-commit is off so that the batch commits as one unit, and so that the rollback
            // in the catch block can undo any statement that already ran.
            con.setAutoCommit(false);

            // DriverManager's log writer is JVM-wide, so driver logging from every connection goes
            // to standard output from here on.
            PrintWriter w = new PrintWriter(new OutputStreamWriter(System.out));
            DriverManager.setLogWriter(w);

            stmt = con.createStatement();
            InstallLogger.getInstance().log(DBProcessScripts.class, Level.INFO, "---------- Start Batch ----------");
            for(Iterator it = sql.iterator(); it.hasNext();) {
                // nativeSQL turns JDBC escape syntax into the driver's own SQL, and the converted
                // text is what gets batched and logged.
                string = con.nativeSQL((String)it.next());
                stmt.addBatch(string);
                InstallLogger.getInstance().log(DBProcessScripts.class, Level.INFO, string);
            }
            InstallLogger.getInstance().log(DBProcessScripts.class, Level.INFO, "---------- End Batch ----------");

            stmt.executeBatch();

            con.commit();
            stmt.close();
        } catch (Exception e) {
            InstallLogger.getInstance().log(DBProcessScripts.class, Level.INFO, "********Exception During Query Execution***********"+e.getMessage());
            InstallLogger.getInstance().log(DBProcessScripts.class, Level.SEVERE, e);
            try {
                if(con != null) {
                    SQLWarning warning = con.getWarnings();
                    if(warning != null) {
                        // SQLWarning is iterable over its chained exceptions, so each chained
                        // warning is logged as its own entry.
                        Iterator iterator = warning.iterator();
                        if(null != iterator) {
                            while(iterator.hasNext()) {
                                InstallLogger.getInstance().log(DBProcessScripts.class, Level.INFO, (SQLException)iterator.next());
                            }
                        }
                    }
                }
            } catch (SQLException sqle) {
                InstallLogger.getInstance().log(DBProcessScripts.class, Level.SEVERE, sqle);
            }
            if(null != stmt) {
                try {
                    stmt.close();
                } catch(SQLException sqle) {
                    //DO NOTHING HERE
                }
            }
            if(null != con) {
                try {
                    // Undoes the statements of this batch that ran before the failure.
                    con.rollback();
                } catch(SQLException sqle) {
                    //DO NOTHING HERE
                }
            }
            throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, e);
        }
    }

    public static void runDBScripts(String fileText) throws ConfigException {
        List<String>  stmts = new ArrayList<String>();
        // A space goes before every newline because lines are later appended with no separator:
        // "SELECT a\nFROM t" splits into "SELECT a " and "FROM t", which join as "SELECT a FROM
        // t".
        fileText = fileText.replaceAll("\n", " \n");
        String[] strings     = fileText.split("\n");
        StringBuilder sb      = new StringBuilder();

        for(String string: strings) {
            // Trimming also strips a trailing carriage return, so "GO\r\n" line endings still
            // match "go" case-insensitively.
            String lower = string.toLowerCase().trim();

            if(lower.length() == 0) {
                continue;
            }
            else if(lower.equals("go")) {
                if(sb.length() > 0) {
                    stmts.add(sb.toString());
                    sb = new StringBuilder();
                }

                // Statement text reaches stmts only at a "go" line or at the end, so each call
                // gets at most one statement, and every line between two "go" lines forms that one
                // statement whatever semicolons it holds.
                executeScripts(stmts);
                stmts.clear();
            }
            else if(string.toLowerCase().trim().startsWith("--")) {
                continue;
            }
            else {
                if(string.trim().endsWith(";")) {
                    sb.append(string);
                } else {
                    sb.append(string);
                }
            }
        }

        // Text after the last "go" is added to stmts here, so a script need not end with a "go"
        // line for its last statement to run.
        if(sb.length() > 0) {
            stmts.add(sb.toString());
        }
        if(stmts.size() > 0) {
            executeScripts(stmts);
        }
    }
}
