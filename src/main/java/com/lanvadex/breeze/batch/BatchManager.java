/*
 * Creates, reschedules and reads the scheduled action rows that a batch job processes.
 * createNewAction is the common writer: for each new action it writes an ACL row, one field row
 * per detail entry, the Action row and, for email or notify types, an optional email detail row,
 * either at once or into a caller's pending list. The public schedulers first look for an existing
 * action of a type for an account or sco, then either reschedule that action or create a new one.
 * The read side turns a flat, field-per-row result from ActionDAL into BatchAction objects, capped
 * by MAX_ACTIONS and optionally filtered on the CQ email template field.
 */
package com.lanvadex.breeze.batch;

import com.adobe.connect.dal.AccountDAL;
import com.adobe.connect.dal.ActionDAL;
import com.adobe.connect.dorrivan.DorrivanManager;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.acl.ThresholdManager;
import com.lanvadex.breeze.builder.Scheduler;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.EmailDetail;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Preferences;
import com.lanvadex.breeze.model.Sco;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BatchManager
{
	private static final Logger logger = LogManager.getLogger(BatchManager.class);
	/**
	 * Row-count threshold, read once at class load from the config map with a default of 5000;
	 * createBatchActionList compares the number of result rows, not actions, against it.
	 */
	private static long MAX_ACTIONS;
	
	static {
		// Runs once at class load, so a non-numeric MAX_ACTIONS value makes Long.parseLong throw
		// during class initialisation.
		Map<String, String> config = ConfigProperty.getPropertyMap();
		
		if(config.containsKey("MAX_ACTIONS")) {
			MAX_ACTIONS = Long.parseLong(config.get("MAX_ACTIONS"));
		} else {
			MAX_ACTIONS = 5000;
		}
	}

	/**
	 * Passes a null pending list, so every row this creates is written through ctx at once.
	 */
	private static Action createNewAction(Context ctx, String body, String type, Id target, String status, Date scheduled,
			String schedule, Map details, Row emailDetailRow) throws Exception {
		return createNewAction(ctx, body, type, target, status, scheduled, schedule, details, null, emailDetailRow);
	}

	/**
	 * The new id is shared by the ACL, its field rows, the Action and any email detail. With a
	 * non-null pendingUpdateList nothing is written; rows are appended in the order ACL, fields,
	 * Action, email detail so the caller can persist them later. Example: two detail entries and
	 * no email detail append four rows.
	 */
	private static Action createNewAction(  Context ctx, String body, String type, Id target,
						String status, Date scheduled, String schedule, Map<String, String> details, List pendingUpdateList, Row emailDetailRow )
										throws Exception
	{
		Id actionId = ctx.getNextId();
		Row acl = new Acl( actionId );

		// The ACL's parent is the account that owns the target, not the target itself; the target
		// id goes into the Action's ACL_ID.
		Row data_account = AccountDAL.getActionTargetAccount( ctx, target );
		Id accountId = data_account.getId( Account.ID );
		acl.set( Acl.PARENT_ID, accountId );
		if( pendingUpdateList == null )
		{
			ctx.update( acl );
		}
		else
		{
			pendingUpdateList.add( acl );
		}

		// details must not be null; each entry becomes one AclField keyed by the new action id and
		// the entry name.
		Iterator<String> i = details.keySet().iterator();
		for( ;i.hasNext(); )
		{
			String name = i.next();
			String value = details.get( name );
			Row field = new AclField( actionId, name );
			field.set( AclField.VALUE, value );
			if( pendingUpdateList == null )
			{
				ctx.update( field );
			}
			else
			{
				pendingUpdateList.add( field );
			}
		}

		Action action = new Action( actionId );
		action.set( Action.TYPE, type );
		action.set( Action.ACL_ID, target );
		// A null scheduled date means run now, taken from the context's date.
		action.set( Action.DATE_SCHEDULED, scheduled == null ? ctx.getDate() : scheduled );
		action.set( Action.STATUS, status );
		action.set( Action.BODY, body );
		// SCHEDULE is left unset when no schedule string is given.
		if( schedule != null )
			action.set( Action.SCHEDULE, schedule );

		//Adding template id to the Action row.
		action.set(Action.TEMPLATE_ID,details.get(FieldName.AF_AD_EMAIL_TEMPLATE));

		if( pendingUpdateList == null )
		{
			ctx.update( action );
		}
		else
		{
			pendingUpdateList.add( action );
		}

		//This creates a new row in the EmailDetails table associating the action id with the given email details
		if( emailDetailRow != null && ( Action.TYPE_NOTIFY.equals( action.getString( Action.TYPE ) ) || Action.TYPE_EMAIL.equals( action.getString( Action.TYPE ) ) ) )
		{
			try
			{
				// The caller's row is copied into a new EmailDetail bound to this action's id; a
				// NoData status from this step is swallowed, so the action is still created
				// without email detail.
				EmailDetail emailDetail = new EmailDetail( emailDetailRow );
				emailDetail.set( EmailDetail.ACTION_ID, actionId );
				if( pendingUpdateList == null )
				{
					ctx.update( emailDetail );
				}
				else
				{
					pendingUpdateList.add( emailDetail );
				}
			}
			catch( StatusException.NoData ex )
			{
				// it is absolutely acceptable not to have email detail
			}
		}

		return action;
	}

	/**
	 * Rewrites an existing action in place and writes immediately. Field rows are keyed by the
	 * action itself; entries present in the map are overwritten, and fields missing from the map
	 * are not removed.
	 */
	private static void updateAction(Context ctx,  Action action, Date scheduled, Map<String, String> details )
										throws Exception
	{
		action.set( Action.DATE_SCHEDULED, scheduled == null ? ctx.getDate() : scheduled );
		//Updating with new template.
		action.set(Action.TEMPLATE_ID,details.get(FieldName.AF_AD_EMAIL_TEMPLATE));

		Iterator<String> i = details.keySet().iterator();
		for( ;i.hasNext(); )
		{
			String name = i.next();
			String value = details.get( name );
			Row field = new AclField( action, name );
			field.set( AclField.VALUE, value );
			ctx.update( field );
		}

		ctx.update( action );
	}

	/**
	 * Returns only new actions whose details contain the CQ email template field.
	 */
	public static List<BatchAction> getNewCQEmailActions(Context ctx, boolean incomplete)
	throws Exception
	{
		return getNewActions(ctx, incomplete, new String[]{FieldName.AF_CQ_EMAIL_TEMPLATE}, "include");
	}
	
    /**
     * Returns the complement of getNewCQEmailActions: new actions whose details lack the CQ email
     * template field.
     */
    public static List<BatchAction> getNewActions(Context ctx, boolean incomplete)
	throws Exception
	{
		return getNewActions(ctx, incomplete, new String[]{FieldName.AF_CQ_EMAIL_TEMPLATE}, "exclude");
	}
	
	public static List<BatchAction> getNewBuildActions(Context ctx, boolean incomplete)
	throws Exception
	{
		// Build actions are returned without any field filter.
		Rows actions = ActionDAL.getBuildActions(ctx, incomplete);
		return createBatchActionList(ctx, actions);
	}

	@SuppressWarnings("rawtypes")
	private static List<BatchAction> getNewActions(Context ctx, boolean incomplete, String[] filterfieldCriteria, String criteraType)
	throws Exception
	{
		Rows actions = ActionDAL.getActions(ctx, incomplete);
		List<BatchAction> batchActions = createBatchActionList(ctx, actions);
		
		//If the caller has not asked for any specific filter then return the createList batchAction list directly
		if (filterfieldCriteria == null) {
			return batchActions;
		}
		
		//Apply the filter on the list
		Iterator<BatchAction> itr = batchActions.iterator();
		// Removal goes through the iterator so the list can be pruned while it is walked; with the
		// single filter field used by the callers, each action is checked once.
		while(itr.hasNext()) {
			BatchAction currentAction = itr.next();
			for(String fieldFilter : filterfieldCriteria) {
				if("include".equalsIgnoreCase(criteraType) 
						&& !currentAction.m_details.containsKey(fieldFilter)) {
					itr.remove();
				}
				if("exclude".equalsIgnoreCase(criteraType) 
						&& currentAction.m_details.containsKey(fieldFilter)) {
					itr.remove();
				}
			}	
		}
		
		return batchActions;
	}
	

	/**
	 * Private helper function to convert the input ActionDAL function into list of BatchAction
	 * The function merely converts a flat recordset which has all the action details into list Batch actions.
	 * No decision or filter is applied at this step
	 * @param ctx -- Context object
	 * @param dbResultSet -- This is coming from ActionDAL flattened to include the field details 
	 * @return list of batch actions
	 * @throws Exception
     */
	private static List<BatchAction> createBatchActionList(Context ctx, Rows dbResultSet) throws Exception {
		// The result set holds one row per action-field pair, and a new BatchAction starts
		// whenever the action id differs from the previous row, so rows for one action must be
		// adjacent. Example: rows (A,f1), (A,f2), (B,f1) give two BatchActions, A with two details
		// and B with one.
		List<BatchAction> actionList = new LinkedList<BatchAction>();
		Row row;
		BatchAction action = null;
		int count=0;

		for( Iterator<Row> i = dbResultSet.iterator(); i.hasNext(); )
		{
			// Counts rows, not actions. When the count reaches MAX_ACTIONS the last BatchAction in
			// the list is dropped. Example: with the default 5000 and exactly 5000 rows, the final
			// action is dropped even if all its field rows arrived.
			count ++;
			row = i.next();
			if(action == null|| action.m_action.getDatabaseId() != row.getId(Action.ID).getDatabaseId())
			{
				// The language comes from the row's preference and falls back to the context's
				// language when that column is null.
				action = new BatchAction(new Action(ctx,row), row.isNull(Preferences.LANG) ? ctx.getLanguage() : row.getString(Preferences.LANG));
				actionList.add( action );//only when m_action is added the field details are added.
			}
			// An action row without a field id still yields a BatchAction, just with no details.
			if(row.contains(AclField.FIELD_ID))
			{
				String name  = row.getString(AclField.FIELD_ID);
				String value = row.getString(AclField.VALUE);
				action.m_details.put(name, value);
			}
		}

		//if the count of actions is more than thresthold, ignore the last action, we will
		//pick it up in the next iteration
		if( count >= MAX_ACTIONS)
			actionList.remove(actionList.size() - 1);

		return actionList;
	}

	/**
	 * A blocked action keeps its status and dates but is still written back through ctx. Otherwise
	 * a null newDate marks it complete, and a non-null date sets it back to new at that time;
	 * DATE_COMPLETED is stamped with the current date in both cases.
	 */
	public static void rescheduleAction( Context ctx, Action action, Date newDate )
										throws Exception
	{

		// we don't want to update the action which is being processed by other job
		if( !Action.STATUS_BLOCKED.equals( action.getString( Action.STATUS ) ) )
		{
			if( null == newDate )
			{
				action.set( Action.STATUS, Action.STATUS_COMPLETE );
				action.set( Action.DATE_COMPLETED, ctx.getDate() );
			}
			else
			{
				action.set( Action.STATUS, Action.STATUS_NEW );
				action.set( Action.DATE_SCHEDULED, newDate );
				action.set( Action.DATE_COMPLETED, ctx.getDate() );
			}
		}
		ctx.update( action );
	}


	public static void abortAction( Context ctx, Action action )
		throws Exception
		{
		// The status is written with the value it already holds, so only DATE_COMPLETED changes
		// before the write.
		action.set( Action.STATUS, action.getString( Action.STATUS ) );
		action.set( Action.DATE_COMPLETED, ctx.getDate() );
		ctx.update( action );
		}

	/**
	 * Queues one new email action, written at once; a null date means now.
	 */
	public static void sendEMail(Context ctx, String body, Id target, Map details, Date date, Row emailDetailRow)
										throws Exception
	{
		createNewAction( ctx, body, Action.TYPE_EMAIL, target, Action.STATUS_NEW, date, null, details, emailDetailRow);
	}

	public static void sendEMail( Context ctx, String body, Id target, Map details, Row emailDetailRow) throws Exception
	{
		createNewAction( ctx, body, Action.TYPE_EMAIL, target, Action.STATUS_NEW, ctx.getDate(), null, details, emailDetailRow );
	}

	/**
	 * The email action is created already complete and without email detail, and returned to the
	 * caller.
	 */
	public static Action prepareEMail(Context ctx, String body, Id target, Map details) throws Exception
	{
		return createNewAction( ctx, body, Action.TYPE_EMAIL, target, Action.STATUS_COMPLETE, ctx.getDate(), null, details, null);
	}

	public static void sendNotification( Context ctx, Action action,
					Date scheduled, Map details, Row emailDetailRow ) throws Exception
	{
		// An action that already has an id is updated in place unless the details mark it as a
		// preview. A preview, or an action without an id, gets a new notify action instead, unless
		// its status is aborted. A preview key mapped to null makes toString throw.
		if( action.contains( Action.ID )
			&& ( !details.containsKey( FieldName.AF_IS_PREVIEW )
				|| ( !"true".equalsIgnoreCase( details.get( FieldName.AF_IS_PREVIEW ).toString() ) ) ) )
		{
			updateAction( ctx, action, scheduled, details );
		}
		else if( !action.contains( Action.STATUS ) || !action.getString( Action.STATUS ).equals( Action.STATUS_ABORTED ) )
		{
			String body = action.contains( Action.BODY ) ? action.getString( Action.BODY ) : null;
			createNewAction( ctx, body, Action.TYPE_NOTIFY, action.getId( Action.ACL_ID ), Action.STATUS_NEW, scheduled,
							action.contains( Action.SCHEDULE ) ? action.getString( Action.SCHEDULE ) : null,
							details, emailDetailRow );
		}
	}

	/**
	 * Queues one email action per recipient into pendingActionUpdates, which must be non-null
	 * because add is called on it. The caller's actionDetails map is changed in place: its
	 * recipient entry ends holding the last address. Each returned Action is appended again after
	 * the rows createNewAction already queued.
	 */
	public static void sendEMail( Context ctx, String body, Collection recipientEmails, Id target,
		Map<String, String> actionDetails, List pendingActionUpdates, Row emailDetailRow) throws Exception
	{
		if( pendingActionUpdates != null && logger.isDebugEnabled() )
		{
			logger.debug( "Attempting to queue " + recipientEmails.size() + " emails for " + target.getDatabaseId() );
		}

		Iterator<String> iter = recipientEmails.iterator();
		while( iter.hasNext() )
		{
			// Called once for each recipient, before that recipient's email action is queued.
			Scheduler.updateJobProgress();
			actionDetails.put( FieldName.AF_AD_EMAIL_TO, iter.next() );
			pendingActionUpdates.add( createNewAction( ctx,
												body,
												Action.TYPE_EMAIL,
												target,
												Action.STATUS_NEW,
												ctx.getDate(),
												null,
												actionDetails,
												pendingActionUpdates,
												emailDetailRow ) );
		}

		if( pendingActionUpdates != null && logger.isDebugEnabled() )
		{
			logger.debug( "Queued " + recipientEmails.size() + " emails for " + target.getDatabaseId() );
		}
	}

	/**
	 * Does nothing if emails are suppressed for the account or a monthly threshold action already
	 * exists. A NoData status from the lookup means none exists, and only then is a new one
	 * created, dated from the account's creation date.
	 */
	public static void scheduleMonthlyMail( Context ctx, Id account ) throws Exception
	{
		if( AccountManager.areEmailsSuppressed( ctx, account ) )
			return;

		Row accountInfo = ctx.fetch( new Account( account ) );
		try
		{
			ActionDAL.getActionCheckStatus( ctx, account, Action.TYPE_THRESHOLD_MONTHLY_EMAIL );
		}
		catch( StatusException.NoData e )
		{
			Map<String, String> details = new HashMap<String, String>();
			details.put( FieldName.AF_AD_ACCOUNT_ID, String.valueOf( account.getDatabaseId() ) );
			createNewAction( ctx, "", Action.TYPE_THRESHOLD_MONTHLY_EMAIL,
				account, Action.STATUS_NEW,
				ThresholdManager.getMonthlyEmailsDate(ctx,accountInfo.getDate( Account.DATE_CREATED )),
				null, details, null );
		}
	}


	/**
	 * The status change goes through a separate, newly opened context rather than ctx, and that
	 * context is closed in finally whether or not the call fails; errors are logged and rethrown.
	 */
	public static void setActionInProgressStatus( Context ctx, BatchAction batchAction ) throws Exception
	{
		Context newCtx = null;
		try
		{
			newCtx = new Context( "ActionInProgressStatus" );
			ActionDAL.setActionInProgressStatus( newCtx, batchAction );
		}
		catch( Exception ex )
		{
			logger.error( ex.getMessage(), ex );
			throw ex;
		}
		finally
		{
			if( newCtx != null )
				newCtx.close();
		}
	}

	/**
	 * A NoData status from the lookup means no learner threshold action exists yet, and only then
	 * is one created; an existing one is left as is.
	 */
	public static void scheduleConcLearnerReminder( Context ctx, Id account ) throws Exception
	{//this code schedule the action for date+1 time at ConfigProperty.THRESHOLD_MAIL_TIME_OF_DAY in 24 hour format
		if( AccountManager.areEmailsSuppressed( ctx, account ) )
			return;
		try
		{
			ActionDAL.getActionCheckStatus( ctx, account, Action.TYPE_LEARNERS_THRESHOLD_NOTIFICATION );
		}
		catch( StatusException.NoData e )
		{
			Map<String, String> details = new HashMap<String, String>();
			details.put( FieldName.AF_AD_ACCOUNT_ID, String.valueOf( account.getDatabaseId() ) );

			// Builds the run time in UTC: tomorrow at the configured hour and minute, then one
			// hour earlier. Example: a configured 09:30 gives 08:30:00.001 UTC on the next day.
			Calendar calendar = GregorianCalendar.getInstance();
			calendar.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
			calendar.setTime( ctx.getDate() );
			calendar.add( Calendar.DATE, 1 );
			calendar.set( Calendar.HOUR_OF_DAY, ConfigProperty.THRESHOLD_MAIL_TIME_OF_DAY_HOURS );
			calendar.set( Calendar.MINUTE, ConfigProperty.THRESHOLD_MAIL_TIME_OF_DAY_MINUTES );
			calendar.set( Calendar.SECOND, 0 );
			calendar.set( Calendar.MILLISECOND, 1 );

			calendar.add( Calendar.HOUR, -1 );//one hour earlier than the configured time

			createNewAction( ctx, "", Action.TYPE_LEARNERS_THRESHOLD_NOTIFICATION,
				account, Action.STATUS_NEW,
				calendar.getTime(),
				null, details, null );

		}
	}

	public static void scheduleAccountExpiryReminder( Context ctx, Id account, Date date_expiry ) throws Exception
	{//30 days before account expiry time at ConfigProperty.THRESHOLD_MAIL_TIME_OF_DAY in 24 hour format
		// Uses a 30-day lead time.
		scheduleAccountExpiryReminder(ctx,account,date_expiry,30);
	}
	
	/**
	 * The target is expiry date minus numOfDays at the configured time in UTC, milliseconds 0.
	 * Example: 30 days and 09:30 give 09:30:00.000 on the day 30 days before expiry. An existing
	 * reminder is rescheduled only when its date differs, with its status copied so a blocked one
	 * is left alone; if none exists, a new one is created.
	 */
	public static void scheduleAccountExpiryReminder( Context ctx, Id account, Date date_expiry, long numOfDays ) throws Exception
	{//numOfDays days before account expiry time at ConfigProperty.THRESHOLD_MAIL_TIME_OF_DAY in 24 hour format
		if( AccountManager.areEmailsSuppressed( ctx, account ) )
			return;

		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		calendar.setTime( date_expiry );
		// numOfDays is narrowed to int before being subtracted as days.
		calendar.add( Calendar.DATE, (int)-numOfDays );
		calendar.set( Calendar.HOUR_OF_DAY, ConfigProperty.THRESHOLD_MAIL_TIME_OF_DAY_HOURS );
		calendar.set( Calendar.MINUTE, ConfigProperty.THRESHOLD_MAIL_TIME_OF_DAY_MINUTES );
		calendar.set( Calendar.SECOND, 0 );
		calendar.set( Calendar.MILLISECOND, 0 );

		try
		{
			Row row = ActionDAL.getAction( ctx, account, Action.TYPE_ACCOUNT_EXPIRY_REMINDER );

			if( !row.getDate( Action.DATE_SCHEDULED ).equals( calendar.getTime() ) )
			{
				Action action = new Action( row.getId( Action.ID ) );
				action.set( Action.STATUS, row.getString( Action.STATUS ) );
				rescheduleAction( ctx, action, calendar.getTime() );
			}
		}
		catch( StatusException.NoData e )
		{
			Map<String, String> details = new HashMap<String, String>();
			details.put( FieldName.AF_AD_ACCOUNT_ID, String.valueOf( account.getDatabaseId() ) );

			createNewAction( ctx, "", Action.TYPE_ACCOUNT_EXPIRY_REMINDER,
				account, Action.STATUS_NEW,
				calendar.getTime(),
				null, details, null );

		}
	}

	/**
	 * Like sendEMail, but writes no email detail and returns the created action.
	 */
	public static Action sendNotificationEmail( Context ctx, String body, Id target, Map details) throws Exception
	{
		return createNewAction( ctx, body, Action.TYPE_EMAIL, target, Action.STATUS_NEW, ctx.getDate(), null, details, null);
	}

	/**
	 * The action targets the sco, while the owning account's id is stored in the details; the body
	 * is null.
	 */
	public static Action schedulePostPopulateAction( Context ctx, Row sco, Date scheduledTime ) throws Exception
	{
		Map details = new HashMap();
		details.put( FieldName.AF_AD_ACCOUNT_ID, String.valueOf( sco.getId( Sco.ACCOUNT_ID ).getDatabaseId() ) );

		return createNewAction( ctx, null, Action.TYPE_POST_POPULATE_SEMINAR_TRANSCRIPT_TABLES,
			sco.getId( Sco.ID ), Action.STATUS_NEW, scheduledTime, null, details, null );
	}

	/**
	 * An existing event-activation action is rescheduled and returned as a bare Action holding
	 * only its id and status; a null scheduledTime would mark it complete rather than move it. If
	 * none exists, a new one is created for the sco.
	 */
	public static Action activateEventInAdvanceAction( Context ctx, Row sco, Date scheduledTime ) throws Exception
	{
		try
		{
			Row row = ActionDAL.getAction( ctx, sco.getId( Sco.ID ), Action.TYPE_ACTIVATE_EVENT_IN_ADVANCE );

			Action action = new Action( row.getId( Action.ID ) );
			action.set( Action.STATUS, row.getString( Action.STATUS ) );
			rescheduleAction( ctx, action, scheduledTime );
			return action;
		}
		catch( StatusException.NoData e )
		{
			Map details = new HashMap();
			details.put( FieldName.AF_AD_ACCOUNT_ID, String.valueOf( sco.getId( Sco.ACCOUNT_ID ).getDatabaseId() ) );

			return createNewAction( ctx, null, Action.TYPE_ACTIVATE_EVENT_IN_ADVANCE,
				sco.getId( Sco.ID ), Action.STATUS_NEW, scheduledTime, null, details, null );

		}
	}

	/**
	 * The report suite name becomes the action body. The user name, shared secret and endpoint go
	 * under the custom field names when the name equals DorrivanManager.CUSTOM_REPORTSUITE_ID, and
	 * under the other field set otherwise. A null name makes equals throw.
	 */
	public static Action activateDorrivanReportSuiteCreationConfirmationAction(Context ctx, Id accountId, String szReportSuiteName, String userName, String sharedSecret, String endPoint, Date scheduledTime) throws Exception
	{
		Map details = new HashMap();

		if(szReportSuiteName.equals(DorrivanManager.CUSTOM_REPORTSUITE_ID))
		{
			details.put( FieldName.AF_DORRIVAN_CUSTOM_USERNAME, userName);
			details.put( FieldName.AF_DORRIVAN_CUSTOM_SHAREDSECRET, sharedSecret );
			details.put( FieldName.AF_DORRIVAN_CUSTOM_ENDPOINT, endPoint );
		}
		else
		{
			details.put( FieldName.AF_DORRIVAN_ADOBE_USERNAME, userName);
			details.put( FieldName.AF_DORRIVAN_ADOBE_SHAREDSECRET, sharedSecret );
			details.put( FieldName.AF_DORRIVAN_ADOBE_ENDPOINT, endPoint );
		}

		details.put( FieldName.AF_AD_ACCOUNT_ID, String.valueOf( accountId.getDatabaseId() ) );
		return createNewAction( ctx, szReportSuiteName, Action.TYPE_CONFIRM_DORRIVAN_REPORT_SUITE_CREATION,
			accountId, Action.STATUS_NEW, scheduledTime, null, details, null );
	}
}
