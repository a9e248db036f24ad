/*
 * Defines a report over a curriculum "meeting not taken" view, joined to a users dimension and a
 * user-groups dimension. Both dimensions join on the fact's dim_users_user_id. getFactTable
 * returns the root table, and getAllColumnConditions lists each selectable column together with
 * the join conditions needed to reach it. Fact columns carry no join at all. Both methods share
 * the same Table and JoinCondition instances, which are built in field initialisers.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Condition;
import com.lanvadex.breeze.reporting.dw.sqlengine.JoinCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;
import com.lanvadex.breeze.reporting.dw.sqlengine.TableColumn;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CurriculumMeetingNotTakenReport extends TrainingReport {

    private static final Logger logger = LogManager.getLogger(CurriculumMeetingNotTakenReport.class);

    /**
     * Field initialisers run after the TrainingReport constructor, so the inherited
     * getTableNameForEnvironment is usable here. The second argument is the short name that the
     * join conditions and columns below are attached to.
     */
    private Table curriculumMeetingsFact = new Table( this.getTableNameForEnvironment("reporting_view_curriculum_meeting_not_taken"), "curriculum_meetings_fact");
    private Table userDimension = new Table(this.getTableNameForEnvironment("reporting_dim_users"), "users");
    private Table groupDimension = new Table(this.getTableNameForEnvironment("reporting_dim_user_groups"), "groups");
    /**
     * Links each fact row to its user by matching the fact's dim_users_user_id with users.user_id.
     */
    private JoinCondition userCondition = new JoinCondition( new TableColumn(curriculumMeetingsFact, "dim_users_user_id"), new TableColumn(userDimension, "user_id"));
    /**
     * The group dimension is keyed by user_id as well. It therefore joins straight from the same
     * fact column rather than going through the users table, so group columns work without the
     * users join.
     */
    private JoinCondition groupCondition = new JoinCondition( new TableColumn(curriculumMeetingsFact, "dim_users_user_id"), new TableColumn(groupDimension, "user_id"));

    @Override
    public Table getFactTable()
    {
        return curriculumMeetingsFact;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // A new list and new ColumnConditions objects are built on every call. Within one call,
        // every column of a dimension shares that dimension's single join list.
        List<ColumnConditions> columnConditions = new ArrayList<>();

        List<Condition> userJoin = new ArrayList<>();
        userJoin.add(userCondition);

        List<Condition> groupJoin = new ArrayList<>();
        groupJoin.add(groupCondition);

        // Fact columns are added without join conditions because they are read directly from the
        // fact table.
        columnConditions.add(new ColumnConditions(new TableColumn(curriculumMeetingsFact, "curriculum_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(curriculumMeetingsFact, "dim_users_user_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(curriculumMeetingsFact, "sco_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(curriculumMeetingsFact, "sco_type")));
        columnConditions.add(new ColumnConditions(new TableColumn(curriculumMeetingsFact, "current_status")));
        columnConditions.add(new ColumnConditions(new TableColumn(curriculumMeetingsFact, "account_id")));

        // Every users column carries userJoin, so selecting any one of them brings in the users
        // dimension. account_id here belongs to the users table and is a separate entry from the
        // fact's account_id above.
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "user_id"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "login"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "first_name"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "last_name"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "email"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "user_description"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "user_type"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "disabled"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "manager_name"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "disabled"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "custom_field_1"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "custom_field_2"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "custom_field_3"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "custom_field_4"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "custom_field_5"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "custom_field_6"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "custom_field_7"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "custom_field_8"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "custom_field_9"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "custom_field_10"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "account_id"), userJoin));

        // Group columns carry only groupJoin, because groupCondition already starts from the fact
        // table.
        columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "user_id"), groupJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "group_id"), groupJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "group_name"), groupJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "account_id"), groupJoin));

        return columnConditions;
    }

}
