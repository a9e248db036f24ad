/*
 * Sends log lines to four log4j loggers through three shared instances, access, custError and
 * customer. Each method checks which instance it was called on to pick the target logger. Status
 * codes are turned into comments from localized messages and written as tab-separated fields.
 * Exceptions are written with their stack traces, and chained SQL exceptions are followed.
 */
package com.lanvadex.airspeed;

import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;
import com.lanvadex.airspeed.util.TextUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.BindException;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class Log
{
    private static final Logger logger = LogManager.getLogger(Log.class);
    private static final Logger customer_logger = LogManager.getLogger("CUSTOMER");
    private static final Logger custError_logger = LogManager.getLogger("CUST_ERROR");
    private static final Logger access_logger = LogManager.getLogger("ACCESS");
    
    /**
     * The only instances; they are told apart by equals, which is identity here, so each method
     * can route by instance.
     */
    public static Log access = new Log();
    public static Log custError = new Log();
    public static Log customer = new Log();
    
    private Log()
    {

    }

    public void log(String msg)
    {
        // The customer instance also writes to the CUSTOMER logger; the general logger gets every
        // message.
        if(equals(customer)) {
            customer_logger.info(msg);
        }
        logger.info(msg);
    }

    public void log(String module, String status, String[] commentParams)
    {
        log(module, status, null, null, null, commentParams, null, null);
    }
    
    public void log(String module, String status, String user, String accessRequest, String timeTaken, 
        String[] commentParams, String dbLogicalIO, String dbTransUpdateCount)
    {
        String comment = null;
        // A null status defaults to IA_OK.
        if (status == null) {
            status = "IA_OK";
        }
        try
        {
            // Builds two message keys, module-specific first: module "Login" with status "IA_OK"
            // gives log-login-ia-ok, falling back to log-ia-ok.
            String langId1 = "log-" + (module == null? "" : module.toLowerCase() + "-") + status.toLowerCase();
            String langId2 = "log-" + status.toLowerCase();
            langId1 = TextUtil.replace(langId1, "_", "-");
            langId2 = TextUtil.replace(langId2, "_", "-");
            comment = (String)LocalizedMessages.getMessage(ConfigProperty.lang, langId1, false);
            if(comment == null)
            {
                comment = (String)LocalizedMessages.getMessage(ConfigProperty.lang, langId2, false);
            }
            
            // Parameters fill numbered placeholders in order, so the first one replaces {1}.
            if(comment != null && commentParams != null)
            {
                for(int i=0; i < commentParams.length; i++)
                {
                    comment = TextUtil.replace(comment, "{"+(i+1)+"}", commentParams[i]);
                }
            }
        } catch(Throwable e) {
            // If the message lookup fails, the raw parameters become the comment: a single one as
            // it is, several joined through arrayToString.
            if (commentParams != null) {
                comment = (commentParams.length == 1) ? commentParams[0] : TextUtil.arrayToString(commentParams);
            }
            else {
                comment = null;
            }
        }
        // custError and access go to their own loggers; customer and any other instance use the
        // general logger.
        if(equals(Log.access))
        {
            access_logger.info(buildLogString(comment, module, status, user, accessRequest, timeTaken, dbLogicalIO, dbTransUpdateCount));
        }
        else if(equals(Log.custError))
        {
            custError_logger.info(buildLogString(comment, module, status, user, accessRequest, timeTaken, dbLogicalIO, dbTransUpdateCount));
        }
        else
        {
            logger.info(buildLogString(comment, module, status, user, accessRequest, timeTaken, dbLogicalIO, dbTransUpdateCount));
        }
    }


    public void log(String module, String status, String user, String accessRequest, String timeTaken, String dbReads, String dbTransUpdateCount)
    {
        log(module, status, user, accessRequest, timeTaken, null, dbReads, dbTransUpdateCount);
    }

    
    public void log(Throwable e)
    {
        String msg, cmsg;
        String errorCode;
        String localizedMsg;

        // Counts chained SQL exceptions: the check runs before the increment, so at most twelve
        // exceptions are logged.
        int i = 0;
        while(e!=null)
        {
            msg = "";
            errorCode = "";
            localizedMsg = null;
            // SQL errors map to a key built from their vendor code and bind failures to a fixed
            // key; any other exception uses an empty key.
            if(e instanceof SQLException)
            {
                errorCode = "error-"+((SQLException)e).getErrorCode();
            }
            else if(e instanceof BindException)
            {
                errorCode = "error-2000";
            }
            try
            {
                localizedMsg = (String)LocalizedMessages.getMessage(ConfigProperty.lang, errorCode, false);
            } 
            catch(Throwable ex) {
                localizedMsg = null;
            }
            
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            if (e.getMessage() != null)
                pw.println(e.getMessage());
            
            e.printStackTrace(pw);
            pw.flush();
            msg += sw.toString();
            
            // The customer log gets the short localized form when one exists, while the general
            // log always gets the full stack trace.
            if(null != localizedMsg)
                cmsg = errorCode + ":   " + localizedMsg;
            else
                cmsg = msg;
                
            if(equals(Log.customer))
            {
                customer_logger.info(cmsg);
            }
            logger.error(msg);
            if(e instanceof SQLException)
            {
                log("SQLException SQLState="+((SQLException)e).getSQLState()+", ErrorCode="+((SQLException)e).getErrorCode());
                e = ((SQLException)e).getNextException();
                
                // For safety so the log doesn't get out of control
                if(i>10)
                    break;
                ++i;
            } else
                break;
        }
    }
    
    /**
     * Returns the same shared instance; the header argument is ignored.
     */
    public Log clone(String header)
    {
        // Logs are shared; the same instance is returned
        return this;
    }

    public String buildLogString(String comment, String module, String status, String user, String accessRequest, String timeTaken, String dbLogicalIO, String dbTransUpdateCount)
    {
        // Every optional field that is null becomes "-", so the column count stays fixed; status
        // is not defaulted and needs at least three characters.
        comment = (comment == null ? "-" : comment);
        timeTaken = (timeTaken == null ? "-" : timeTaken);
        module = (module == null ? "-" : module);
        user = (user == null ? "-" : user);
        accessRequest = (accessRequest == null ? "-" : accessRequest);
        dbLogicalIO = (dbLogicalIO == null ? "-" : dbLogicalIO);
        dbTransUpdateCount = (dbTransUpdateCount == null ? "-" : dbTransUpdateCount);
        
        StringBuilder print_builder = new StringBuilder();
        // Status is split into columns: "IA_OK" writes "OK" from index 3, then "I" and "A" from
        // its first two characters.
        print_builder.append("\t").append("\"").append(csvEscape(comment)).append("\"")
            .append("\t").append(module)
            .append("\t").append(status.substring(3))
            .append("\t").append(status.substring(0, 1))
            .append("\t").append(status.substring(1, 2))
            .append("\t").append(csvEscape(user))
            .append("\t\"").append(csvEscape(accessRequest)).append("\"")
            .append("\t").append(timeTaken)
            .append("\t").append(dbLogicalIO)
            .append("\t").append(dbTransUpdateCount);
        
        return print_builder.toString();
    }
    
    /**
     * Replaces tabs and line breaks with spaces, so one entry stays on one line with its
     * tab-separated columns intact.
     */
    private String csvEscape(String input) {
        if (input != null) {
            input = TextUtil.replace(input, "\t", " ");
            input = TextUtil.replace(input, "\r", " ");
            input = TextUtil.replace(input, "\n", " ");
        }
        return input;
    }
}
