/*
 * Describes a plain user listing report that reads only the users dimension table, with no joins
 * or aggregates. checkReportAccess gates who may run it: full, named-VC and course admins pass at
 * once, limited admins pass only with a permission check, and anyone else is denied.
 * getAllColumnConditions lists 20 user columns straight from that table.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;
import com.lanvadex.breeze.reporting.dw.sqlengine.TableColumn;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserReport extends Report {        
    private static final Logger logger = LogManager.getLogger(UserReport.class);
    /**
     * The dimension table also serves as this report's fact table, so no join conditions are
     * needed.
     */
    private Table userDimension = new Table(getTableNameForEnvironment("reporting_dim_users"), "users");
    
    public UserReport() {
    }

    /**
     * Returns the users dimension Table, the one the column entries reference.
     */
    public Table getFactTable() {
        return userDimension;
    }

    /**
     * Returns normally when access is allowed; otherwise throws, directly for users outside every
     * admin group.
     */
    public void checkReportAccess(Context ctx) throws Exception {
        // Membership in any one of the three admin groups skips all further checks.
        if(!ctx.isMemberOfGroup(Principal.TYPE_ADMINS) && !ctx.isMemberOfGroup(Principal.TYPE_NAMED_VC_ADMINS) && !ctx.isMemberOfGroup(Principal.TYPE_COURSE_ADMINS)) {
            // Callers in none of the admin groups, limited admins included, are rejected with
            // NoAccess.Denied.
            if(!ctx.isMemberOfGroup(Principal.TYPE_ADMINS_LIMITED))
                throw new StatusException.NoAccess.Denied();
            else
                // limited admins must also hold this permission on the account
                ctx.checkPermissions(Context.Perm.VIEW_SYSTEM_USAGE_REPORTS, ctx.getAccount());
        }
    }
    
    /**
     * Builds a new list on each call; no entry carries a join. Unlike the usage reports, it omits
     * most_recent_session and session_status.
     */
    public List<ColumnConditions> getAllColumnConditions() {
        List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();
        
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "user_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension,"login")));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "first_name")));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "last_name")));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "email")));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "user_description")));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "user_type")));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "manager_name")));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "disabled")));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "custom_field_1")));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "custom_field_2")));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "custom_field_3")));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "custom_field_4")));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "custom_field_5")));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "custom_field_6")));             
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "custom_field_7")));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "custom_field_8")));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "custom_field_9")));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "custom_field_10")));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "account_id")));                        
        
        return columnConditions;
    }
    
}
