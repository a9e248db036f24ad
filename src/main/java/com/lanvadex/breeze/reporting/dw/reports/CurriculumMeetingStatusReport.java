/*
 * Defines a report over a curriculum meeting status view. The view is joined to sco details,
 * users, user groups, cost centers, and a second copy of the users table for content owners.
 * getAllColumnConditions pairs each selectable column with the join conditions that reach it. It
 * also appends two aggregate columns built from SQL text, number_of_attendees and
 * number_of_registered_attendees. These declare the raw fact columns their expressions read as
 * dependent columns, and those columns are held in locals for that purpose. Owner columns are
 * reached in two hops, from the fact through sco_details to owners.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.AdhocColumn;
import com.lanvadex.breeze.reporting.dw.sqlengine.CaseStatementColumn;
import com.lanvadex.breeze.reporting.dw.sqlengine.Condition;
import com.lanvadex.breeze.reporting.dw.sqlengine.ElseClause;
import com.lanvadex.breeze.reporting.dw.sqlengine.JoinCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Sum;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;
import com.lanvadex.breeze.reporting.dw.sqlengine.TableColumn;
import com.lanvadex.breeze.reporting.dw.sqlengine.WhenClause;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Both overrides work from the Table and JoinCondition instances created in the field initialisers
 * below.
 */
public class CurriculumMeetingStatusReport extends TrainingReport {

    private static final Logger logger = LogManager.getLogger(CurriculumMeetingStatusReport.class);

    private Table meetingStatusFact = new Table( this.getTableNameForEnvironment("reporting_view_curriculum_meeting_status"), "meeting_status_fact");
    private Table scoDetailsDimension = new Table(this.getTableNameForEnvironment("reporting_dim_sco_details"), "sco_details");
    private Table userDimension = new Table(this.getTableNameForEnvironment("reporting_dim_users"), "users");
    private Table groupDimension = new Table(this.getTableNameForEnvironment("reporting_dim_user_groups"), "groups");
    private Table costCenterDimension = new Table(this.getTableNameForEnvironment("reporting_dim_cost_centers"), "cost_center");
    /**
     * The same users table is opened a second time under the name "owners". This lets the content
     * owner be joined independently of the attendee join on "users".
     */
    private Table ownerUserDimension = new Table(this.getTableNameForEnvironment("reporting_dim_users"), "owners");

    /**
     * Sco details are matched on id and version together, and both conditions always travel in the
     * same join list.
     */
    private JoinCondition scoIdCondition = new JoinCondition( new TableColumn(meetingStatusFact, "dim_sco_details_sco_id"), new TableColumn(scoDetailsDimension, "sco_id"));
    private JoinCondition scoVersionCondition = new JoinCondition( new TableColumn(meetingStatusFact, "dim_sco_details_sco_version"), new TableColumn(scoDetailsDimension, "sco_version"));
    private JoinCondition userCondition = new JoinCondition( new TableColumn(meetingStatusFact, "dim_users_user_id"), new TableColumn(userDimension, "user_id"));
    private JoinCondition groupCondition = new JoinCondition( new TableColumn(meetingStatusFact, "dim_users_user_id"), new TableColumn(groupDimension, "user_id"));
    private JoinCondition costCenterCondition = new JoinCondition( new TableColumn(meetingStatusFact, "dim_cost_center_id"), new TableColumn(costCenterDimension, "cost_center_id"));
    /**
     * This join starts from sco_details rather than from the fact table. It only makes sense in a
     * list that also joins sco_details, which is why ownerUserJoin repeats the sco conditions.
     */
    private JoinCondition ownerUserCondition = new JoinCondition( new TableColumn(scoDetailsDimension, "owner_user_id"), new TableColumn(ownerUserDimension, "user_id" ));

    /**
     * Returns the meeting status view, which every join list starts from, either directly or
     * through sco_details.
     */
    @Override
    public Table getFactTable()
    {
        return meetingStatusFact;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        List<ColumnConditions> columnConditions = new ArrayList<>();

        List<Condition> scoJoin = new ArrayList<>();
        scoJoin.add(scoIdCondition);
        scoJoin.add(scoVersionCondition);

        List<Condition> userJoin = new ArrayList<>();
        userJoin.add(userCondition);

        List<Condition> groupJoin = new ArrayList<>();
        groupJoin.add(groupCondition);

        List<Condition> costCenterJoin = new ArrayList<>();
        costCenterJoin.add(costCenterCondition);

        // ownerUserCondition reads sco_details.owner_user_id, so both sco conditions are listed
        // ahead of it in the same list, giving the path fact to sco_details to owners.
        List<Condition> ownerUserJoin = new ArrayList<>();
        ownerUserJoin.add(scoIdCondition);
        ownerUserJoin.add(scoVersionCondition);
        ownerUserJoin.add(ownerUserCondition);

        columnConditions.add(new ColumnConditions(new TableColumn(meetingStatusFact, "curriculum_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(meetingStatusFact, "dim_sco_details_sco_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(meetingStatusFact, "dim_sco_details_sco_version")));
        // Kept in a local because both derived columns at the end name it as a dependent column.
        ColumnConditions userIdColumn = new ColumnConditions(new TableColumn(meetingStatusFact, "dim_users_user_id"));
        columnConditions.add(userIdColumn);
        columnConditions.add(new ColumnConditions(new TableColumn(meetingStatusFact, "certificate_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(meetingStatusFact, "entry_role")));
        columnConditions.add(new ColumnConditions(new TableColumn(meetingStatusFact, "total_time_seconds")));
        columnConditions.add(new ColumnConditions(new TableColumn(meetingStatusFact, "average_time_seconds")));
        // Kept in a local because the CASE behind number_of_registered_attendees reads attended.
        ColumnConditions attendedColumn = new ColumnConditions(new TableColumn(meetingStatusFact, "attended"));
        columnConditions.add(attendedColumn);
        columnConditions.add(new ColumnConditions(new TableColumn(meetingStatusFact, "peak_session_users")));
        columnConditions.add(new ColumnConditions(new TableColumn(meetingStatusFact, "date_first_session")));
        columnConditions.add(new ColumnConditions(new TableColumn(meetingStatusFact, "date_last_session")));
        columnConditions.add(new ColumnConditions(new TableColumn(meetingStatusFact, "average_session_duration_seconds")));
        columnConditions.add(new ColumnConditions(new TableColumn(meetingStatusFact, "average_session_users")));
        columnConditions.add(new ColumnConditions(new TableColumn(meetingStatusFact, "total_content_bytes_kb")));
        columnConditions.add(new ColumnConditions(new TableColumn(meetingStatusFact, "date_first_attendance")));
        columnConditions.add(new ColumnConditions(new TableColumn(meetingStatusFact, "date_last_attendance")));
        columnConditions.add(new ColumnConditions(new TableColumn(meetingStatusFact, "sessions_attended")));
        columnConditions.add(new ColumnConditions(new TableColumn(meetingStatusFact, "distinct_sessions")));
        columnConditions.add(new ColumnConditions(new TableColumn(meetingStatusFact, "dim_cost_center_id")));
        // Kept in a local because number_of_attendees adds this value after its SUM.
        ColumnConditions guestAttendeesColumn = new ColumnConditions(new TableColumn(meetingStatusFact, "number_of_guest_attendees"));
        columnConditions.add(guestAttendeesColumn);
        columnConditions.add(new ColumnConditions(new TableColumn(meetingStatusFact, "account_id")));

        // Every sco details column carries scoJoin. owner_user_id here is the raw id stored in
        // sco_details. The owner columns further down are instead read from the owners table
        // through ownerUserJoin.
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_id"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_version"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_name"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_description"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_type"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "url"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "language"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "parent_sco_id"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "date_sco_created"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "date_sco_modified"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_start_date"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_end_date"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "version_start_date"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "version_end_date"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_tag_id"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "passing_score"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "max_possible_score"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "linked_type"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "linked_course_contents"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "owner_user_id"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "account_id"), scoJoin));

        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "user_id"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "login"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "first_name"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "last_name"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "email"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "user_description"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "user_type"), userJoin));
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

        columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "user_id"), groupJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "group_id"), groupJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "group_name"), groupJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "account_id"), groupJoin));

        // Only name and description come from the cost center table. The id itself is already
        // available as the fact's dim_cost_center_id.
        columnConditions.add(new ColumnConditions(new TableColumn(costCenterDimension, "cost_center_name"), costCenterJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(costCenterDimension, "cost_center_description"), costCenterJoin));

        TableColumn ownerUserIdColumn = new TableColumn(ownerUserDimension, "user_id");
        // The alias separates this column from users.user_id. Each owner column below is given an
        // owner_ prefix for the same reason, since both tables expose the same column names.
        ownerUserIdColumn.setAlias("owner_user_id");
        columnConditions.add(new ColumnConditions(ownerUserIdColumn, ownerUserJoin));

        TableColumn ownerLoginColumn = new TableColumn(ownerUserDimension, "login");
        ownerLoginColumn.setAlias("owner_login");
        columnConditions.add(new ColumnConditions(ownerLoginColumn, ownerUserJoin));

        TableColumn ownerFirstNameColumn = new TableColumn(ownerUserDimension, "first_name");
        ownerFirstNameColumn.setAlias("owner_first_name");
        columnConditions.add(new ColumnConditions(ownerFirstNameColumn, ownerUserJoin));

        TableColumn ownerLastNameColumn = new TableColumn(ownerUserDimension, "last_name");
        ownerLastNameColumn.setAlias("owner_last_name");
        columnConditions.add(new ColumnConditions(ownerLastNameColumn, ownerUserJoin));

        TableColumn ownerEmailColumn = new TableColumn(ownerUserDimension, "email");
        ownerEmailColumn.setAlias("owner_email");
        columnConditions.add(new ColumnConditions(ownerEmailColumn, ownerUserJoin));


        // The base column is the fact's attended. The user id and guest count are added as
        // dependents because the expression below reads all three by bare column name.
        ColumnConditions numberAttendedColumnConditions = new ColumnConditions(new TableColumn(meetingStatusFact, "attended"));
        numberAttendedColumnConditions.addDependentColumn(userIdColumn);
        numberAttendedColumnConditions.addDependentColumn(guestAttendeesColumn);

        // roll up & special case lives here
        String numberAttendedExpression = "(SUM(CASE WHEN dim_users_user_id IS NOT NULL AND attended = '{true}' THEN 1 ELSE 0 END) + number_of_guest_attendees)";
        // Adds 1 for each row whose user id is not null and whose attended equals '{true}', then
        // adds number_of_guest_attendees. For example, rows (u1, '{true}'), (u2, other value) and
        // (null, '{true}') with 4 guests give 1 + 0 + 0 + 4 = 5.
        AdhocColumn numberAttendedColumn = new AdhocColumn( numberAttendedExpression , "number_of_attendees");
        // No owning table is passed, because the expression already names its columns without a
        // table prefix.
        TableColumn numberAttendedTableColumn = new TableColumn(null, numberAttendedColumn);
        // Flagged as an aggregate because the expression wraps a SUM.
        numberAttendedTableColumn.setAggregateColumn(true);

        // The expression is set as this entry's outer select column. setColumnInOuterSelect(false)
        // is passed for the raw attended column it is built on.
        numberAttendedColumnConditions.setOuterSelectColumn(numberAttendedTableColumn);
        numberAttendedColumnConditions.setColumnInOuterSelect(false);
        columnConditions.add(numberAttendedColumnConditions);


        // Follows the same pattern, keyed on the fact's user id. attended is added as a dependent
        // column because the CASE condition reads it.
        ColumnConditions numberRegisteredColumnConditions = new ColumnConditions(new TableColumn(meetingStatusFact, "dim_users_user_id"));
        numberRegisteredColumnConditions.addDependentColumn(attendedColumn);

        // case statement
        CaseStatementColumn numberRegisteredCase = new CaseStatementColumn("", null);
        // A row scores 1 only when the user id is present and attended equals '{true}'. A null
        // user id or any other attended value falls through to the else branch and scores 0.
        numberRegisteredCase.addWhenClause(new WhenClause("dim_users_user_id IS NOT NULL AND attended = '{true}'", "1"));
        numberRegisteredCase.setElseClause(new ElseClause("0"));

        // convert to table column
        TableColumn numberOfRegisteredColumn = new TableColumn(null, numberRegisteredCase);
        // Sum is applied to the CASE result. For rows (u1, '{true}'), (u2, other value) and (null,
        // '{true}') the total is 1 + 0 + 0 = 1.
        numberOfRegisteredColumn.addFunction(new Sum());
        numberOfRegisteredColumn.setAlias("number_of_registered_attendees");
        // Marked as an aggregate, like number_of_attendees, because of the Sum function added
        // above.
        numberOfRegisteredColumn.setAggregateColumn(true);


        // As with number_of_attendees, the derived column becomes the outer select column, and the
        // raw user id entry is marked with setColumnInOuterSelect(false).
        numberRegisteredColumnConditions.setOuterSelectColumn(numberOfRegisteredColumn);
        numberRegisteredColumnConditions.setColumnInOuterSelect(false);
        columnConditions.add(numberRegisteredColumnConditions);

        // Entries are returned in the order added: fact columns first, then sco details, users,
        // groups, cost center and owner columns, then the two derived aggregates.
        return columnConditions;
    }

}
