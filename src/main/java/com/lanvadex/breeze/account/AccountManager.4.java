package com.lanvadex.breeze.account;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.AccountTOS;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.ProductNotification;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dispatcher for the account actions below: chargeback settings update and read, account
 * terms-of-service acceptance, and product notification info.
 */
public class AccountManager extends ActionDispatcher {

    private static final Logger logger = LogManager.getLogger(AccountManager.class);

    /**
     * Stores an account's chargeback setting as a single acl-field value, the most specific option
     * given. A data-field choice also stores the data field's own value, and overage allocation
     * settings are stored alongside it.
     */
    private static class ChargebacksSettingsUpdate extends ActionHandler {
        public String  getName()         { return "chargebacks-settings-update"; }
        public int     getUpdate()       { return 0; }
        public long    getAccess()       { return 1L; }
        public String getModuleId() {
            return "ACCOUNT";
        }

        public void    execute( Context ctx,
                                ActionRequest req,
                                ActionResponse resp )
            throws Exception
        {
            // Chargebacks can be updated for your own or (in
            // principle) another account. Find out the one for which
            // the change is being made.

            Id accountId;

            if (req.contains("account-id")) {
                accountId = req.getId("account-id");
            } else {
                accountId = ctx.getAccount();
            }

            // check with the authorization module that the user can
            // update account information.
            //
            try
            {
                // If this check fails, only a limited admin gets a second chance, through the
                // narrower permission checked in the catch. Everyone else sees the original
                // exception.
                ctx.checkPermissions( 8L, accountId );
            }
            catch ( Exception ex )
            {
                if ( !ctx.isLimitedAdmin() )
                    throw ex;

                ctx.checkPermissions( 70368744177664L, accountId );
            }



            // The supplied values need to be validated for
            // correctness. The overall settings is a hierarchical
            // setting, and therefore if the setting indicated that
            // chargebacks are disabled or enabled per meeting, then
            // the other settings are ignored.
            //
            String  chargebacksValue, primaryOption, secondaryOption;

            chargebacksValue = req.getString( "chargebacks-setting" );
            primaryOption    = null;
            secondaryOption  = null;

            // "disabled" and "enabled-per-meeting" are complete settings on their own. Any other
            // value, including an absent one, makes the "enabled" option the deciding one.
            if ( !"disabled".equals( chargebacksValue ) &&
                 !"enabled-per-meeting".equals( chargebacksValue ) )
            {
                primaryOption = req.getString( "enabled" );
            }

            // Any primary option other than the two per-user targets is treated as a data-field
            // choice. It then requires a non-empty data-field-id and fails with Missing before
            // anything is written.
            if ( primaryOption != null &&
                 !"to-meeting-host".equals( primaryOption ) &&
                 !"to-each-attendee".equals( primaryOption ) )
            {
                secondaryOption = req.getString( "data-field-id" );

                if ( secondaryOption == null || secondaryOption.length() == 0 )
                    throw new StatusException.Invalid.Missing( "data-field-id", 0 );

                // also if this is a valid option, then store this
                // setting in the acl-field table
                //
                ActionRequest  updateReq;

                updateReq = new ActionRequest( new HashMap(), ctx );

                updateReq.set( AclField.ID, accountId.getDatabaseId() );

                // Only the company field is matched by name. Every other data-field-id is stored
                // as the cost center field.
                if ( FieldName.AF_AD_COMPANY.equals( secondaryOption ) )
                {
                    updateReq.set( AclField.FIELD_ID, FieldName.AF_AD_COMPANY );
                    updateReq.set( AclField.VALUE,    req.getString( FieldName.AF_AD_COMPANY ) );
                }
                else
                {
                    updateReq.set( AclField.FIELD_ID, FieldName.AF_AD_COST_CENTER );
                    updateReq.set( AclField.VALUE,    req.getString( FieldName.AF_AD_COST_CENTER ) );
                }

                // The data field value is written before the chargebacks setting that refers to
                // it.
                ctx.dispatch( "acl-field-update", updateReq, new ActionResponse() );
            }

            // Set the overage allocation settings before the
            // chargebacks setting.
            if ( !"disabled".equals( chargebacksValue )
                 && req.contains( "overage-allocation-scheme" ) ) {
                String overageAllocationScheme = req.getString( "overage-allocation-scheme" );

                if ( !"divide".equals( overageAllocationScheme )
                     && !"particular-cost-center".equals( overageAllocationScheme ) ) {
                    throw new StatusException.Invalid.Format( "overage-allocation-scheme", 0 );
                }
                AclField aclField;
                {
                    aclField = new AclField( accountId );

                    aclField.set( AclField.FIELD_ID, FieldName.AF_OVERAGE_ALLOCATION_SCHEME );
                    aclField.set( AclField.VALUE, overageAllocationScheme );

                    ctx.update( aclField );
                }
                if ( req.contains( "overage-allocation-to-id" ) ) {
                    AclField aclField2;
                    {
                        aclField2 = new AclField( accountId );

                        aclField2.set( AclField.FIELD_ID, FieldName.AF_OVERAGE_ALLOCATED_TO );
                        aclField2.set( AclField.VALUE, req.getString( "overage-allocation-to-id" ) );

                        ctx.update( aclField2 );
                    }
                }
            }


            // The most specific option given is the one stored as
            // the chargebacks setting.
            //
            String settingToSave;

            // Example: setting "enabled", enabled "data-field-id", data-field-id the company field
            // name. The stored value is then the company field name, and the read action maps that
            // name back to the three options.
            if ( primaryOption == null )
            {
                settingToSave = chargebacksValue;
            } else if ( secondaryOption == null ) {
                settingToSave = primaryOption;
            } else if ( primaryOption != null && secondaryOption != null ) {
                settingToSave = secondaryOption;
            }
            else
            {
                throw new StatusException.Invalid.NoSuchItem(FieldName.AF_CHARGEBACKS, 5);
            }

            ActionRequest  updateReq;

            updateReq = new ActionRequest( new HashMap(), ctx );

            updateReq.set( AclField.ID, accountId.getDatabaseId() );
            updateReq.set( AclField.FIELD_ID, FieldName.AF_CHARGEBACKS );
            updateReq.set( AclField.VALUE, settingToSave );

            ctx.dispatch( "acl-field-update", updateReq, new ActionResponse() );
        }
    }  // ChargebacksSettingsUpdate



    /**
     * Reads the stored chargeback setting and expands it back into the setting, enabled and
     * data-field-id options that the update action accepts. Overage allocation settings are added
     * to the same row.
     */
    private static class ChargebacksSettings extends ActionHandler {
        public String  getName()         { return "chargebacks-settings"; }
        public int     getUpdate()       { return 1; }
        public long    getAccess()       { return 1L; }

        public String getModuleId() {
            return "ACCOUNT";
        }

        public void    execute( Context ctx,
                                ActionRequest req,
                                ActionResponse resp )
            throws Exception
        {
            Id              accountId;

            // Chargebacks settings can be read for your own or (in
            // principle) another account. If we are not requested
            // explicitly what we are to return, then use the account
            // of the current principal.
            //
            if (req.contains("account-id")) {
                accountId = req.getId("account-id");
            } else {
                accountId = ctx.getAccount();
            }

            // internal dispatch to get the info
            //
            ActionResponse resp2 = new ActionResponse();
            ActionRequest  req2;

            req2 = new ActionRequest( new HashMap(), ctx );
            req2.set( "filter-field-id", FieldName.AF_CHARGEBACKS );
            req2.set( "acl-id", accountId );
            ctx.dispatch( "acl-field-info", req2, resp2 );

            Map  info, fields, m;
            Row  row;

            info = resp2.getResultMap();
            // With no stored chargebacks field, the account reports "disabled" and no overage
            // settings.
            if ( info.size() != 1 || ((Object[])info.get( "acl-fields" )).length < 1 )
            {
                // No settings in the acl-field table, return default value
                //
                row  = Row.emptyRow();
                row.set( "setting", "disabled" );
                resp.add( "chargebacks-settings", row );
                return;
            }
            // Only the first returned acl-field is used.
            fields = (Map)((Object[])info.get( "acl-fields" ))[0];

            // Retrieve the relevant options: opt1 is the account-wide
            // option, opt2 the data field it refers to and dfov the
            // data field value.
            //
            String  value, opt1, opt2, dfov;

            value = (String)fields.get( "value" );
            opt1 = null;
            opt2 = null;
            dfov = null;
            // A stored data field name means a data-field choice. The row then reports setting
            // "enabled", enabled "data-field-id", which as the field name, and data-field-id as
            // that field's own stored value.
            if ( FieldName.AF_AD_COST_CENTER.equals( value ) )
            {
                resp2 = new ActionResponse();
                req2 = new ActionRequest( new HashMap(), ctx );
                req2.set( "filter-field-id", FieldName.AF_AD_COST_CENTER );
                req2.set( "acl-id", accountId );
                ctx.dispatch( "acl-field-info", req2, resp2 );

                info = resp2.getResultMap();
                // If the data field's value was never stored, the raw field name is returned as
                // the setting, with no other options.
                if ( info.size() != 1 || ((Object[])info.get( "acl-fields" )).length < 1 )
                {
                    // No settings in the acl-field table, return the stored value
                    //
                    row  = Row.emptyRow();
                    row.set( "setting", value );
                    resp.add( "chargebacks-settings", row );
                    return;
                }
                fields = (Map)((Object[])info.get( "acl-fields" ))[0];
                opt1 = "data-field-id";
                opt2 = FieldName.AF_AD_COST_CENTER;
                dfov = (String)fields.get( "value" );
                value = "enabled";
            }
            else if ( FieldName.AF_AD_COMPANY.equals( value ) )
            {
                resp2 = new ActionResponse();
                req2 = new ActionRequest( new HashMap(), ctx );
                req2.set( "filter-field-id", FieldName.AF_AD_COMPANY );
                req2.set( "acl-id", accountId );
                ctx.dispatch( "acl-field-info", req2, resp2 );

                info = resp2.getResultMap();
                if ( info.size() != 1 || ((Object[])info.get( "acl-fields" )).length < 1 )
                {
                    // No settings in the acl-field table, return the stored value
                    //
                    row  = Row.emptyRow();
                    row.set( "setting", value );
                    resp.add( "chargebacks-settings", row );
                    return;
                }
                fields = (Map)((Object[])info.get( "acl-fields" ))[0];
                opt1 = "data-field-id";
                opt2 = FieldName.AF_AD_COMPANY;
                dfov = (String)fields.get( "value" );
                value = "enabled";
            }
            else if ( "to-meeting-host".equals( value ) ||
                      "to-each-attendee".equals( value ) )
            {
                // A stored per-user target is reported as setting "enabled" with that target as
                // the enabled option.
                opt1 = value;
                value = "enabled";
            }



            // Build the response row
            //
            row  = Row.emptyRow();
            // Any other stored value, such as "disabled" or "enabled-per-meeting", is returned
            // unchanged.
            row.set( "setting", value );

            if (opt1 != null &&
                "data-field-id".equals( opt1 ) )
            {
                row.set( "enabled", opt1 );
                row.set( "data-field-id", dfov );
                row.set( "which", opt2 );

                // Try to get the display name of the data-field-id
                //
                if ( dfov != null && dfov.length() > 0 )
                {
                    // A failed display-name lookup leaves data-field-name out of the row but keeps
                    // the other options.
                    try
                    {
                        resp2 = new ActionResponse();
                        req2 = new ActionRequest( new HashMap(), ctx );
                        req2.set( "filter-field-id", opt2 );
                        req2.set( "filter-df-id", dfov );
                        ctx.dispatch( "acl-multi-field-list", req2, resp2 );

                        info = resp2.getResultMap();
                        if ( info.size() == 1 )
                        {
                            fields = (Map)((Object[])info.get( "acl-multi-field-list" ))[0];
                            row.set( "data-field-name", (String)fields.get( "value" ) );
                        }
                    }
                    catch ( Exception ignore )
                    {
                        // It doesn't matter if we fail to get the display name
                    }
                }
            }
            else if ( opt1 != null && ( "to-meeting-host".equals( opt1 ) ||
                                        "to-each-attendee".equals( opt1 ) ) )
            {
                row.set( "enabled", opt1 );
            }


            // Get overage allocation settings.
            try {
                AclField aclField;

                aclField = new AclField( accountId );
                aclField.set( AclField.FIELD_ID, FieldName.AF_OVERAGE_ALLOCATION_SCHEME );

                // Throws NoData when no scheme is stored. The catch below then reports "divide".
                Row aclFieldInfo = ctx.fetch( aclField );

                row.set( "overage-allocation-scheme", aclFieldInfo.getString( AclField.VALUE ) );


                if ( "particular-cost-center".equals(
                         aclFieldInfo.getString( AclField.VALUE ) )) {

                    AclField aclField2;

                    aclField2 = new AclField( accountId );
                    aclField2.set( AclField.FIELD_ID, FieldName.AF_OVERAGE_ALLOCATED_TO );

                    Row aclFieldInfo2 = ctx.fetch( aclField2 );

                    // The allocated-to id is only read for the particular-cost-center scheme.
                    row.set( "overage-allocation-to-id", aclFieldInfo2.getString( AclField.VALUE ) );

                    // get the cost center name
                    try
                    {
                        resp2 = new ActionResponse();
                        req2 = new ActionRequest( new HashMap(), ctx );
                        req2.set( "filter-field-id", FieldName.AF_AD_COST_CENTER );
                        req2.set( "filter-df-id", aclFieldInfo2.getString( AclField.VALUE ) );
                        ctx.dispatch( "acl-multi-field-list", req2, resp2 );

                        info = resp2.getResultMap();
                        if ( info.size() == 1 )
                        {
                            fields = (Map)((Object[])info.get( "acl-multi-field-list" ))[0];
                            row.set( "overage-allocation-to-name", (String)fields.get( "value" ) );
                        }
                    }
                    catch ( Exception ignore )
                    {
                        // It doesn't matter if we fail to get the display name
                    }
                }
            }
            catch ( StatusException.NoData ignore )
                {
                    // If there is no overage allocation scheme stored,
                    // report the divide scheme.
                    //
                    row.set( "overage-allocation-scheme", "divide" );
                }

                // Drop the allocated-to id when the name of its cost
                // center could not be found.
                if ( !row.contains( "overage-allocation-to-name" ) &&
                     row.contains( "overage-allocation-to-id" ) ) {
                    // The allocated-to id is reported only together with its cost center name, so
                    // a failed name lookup hides the id as well.
                    row.remove( "overage-allocation-to-id" );
                }

            // Build the response
            //
            resp.add( "chargebacks-settings", row );

        }
    }  // ChargebacksSettings


    /**
     * Records whether the principal named in the request accepted the terms of service, on both
     * the TOS record and the account.
     */
    private static class AccountTOSUpdate
        extends ActionHandler
    {
        public String  getName()         { return "account-tos-update"; }
        public int     getUpdate()       { return 1; }
        public long    getAccess()       { return 5L; }

        public String getModuleId() {
            return "ACCOUNT";
        }

        public void    execute( Context ctx,
                                ActionRequest req,
                                ActionResponse resp )
            throws Exception
        {
            Row  PrincipalRow;
            Row  AccountRow;

            // get the principal info
            //
            PrincipalRow = ctx.fetch( new Principal( req ) );
            // The account comes from the principal in the request, not from the session, so the
            // permission check below applies to that account.
            AccountRow   = ctx.fetch( new Account( PrincipalRow.getId( Principal.ACCOUNT_ID ) ) );

            // Check to see that the TOS feature is enabled for this
            // account; If the TOS feature is disabled, that's a
            // no-op
            if ( FeatureManager.isDisabled(
                     AccountRow.getId( Account.ID ),
                     AccountFeature.FEATURE_PRINCIPAL_TOS_DISABLED ) ) {
                // With the TOS feature disabled for the account, nothing is checked or written.
                return;
            }

            // make sure that current user has the permission to do this update
            ctx.checkPermissions( 8L,
                                  AccountRow.getId( Account.ID ) );

            // get input param
            boolean isAccept = req.getBoolean("is-accept");

            Id  accountId = AccountRow.getId( Account.ID );
            AccountTOS  tos = new AccountTOS( accountId );

            // make sure we have a TOS record there already
            try {
                // This is only an existence check. Any failure ends the action quietly, without
                // writing either record.
                ctx.fetch( new AccountTOS( accountId ) );
            } catch (Exception e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("account-tos-update API: Exception when retrieving TOS record for account " +
                                 accountId);
                }

                // without an existing TOS record there is nothing to update.
                return;
            }

            // the account's TOS status is updated as well.
            Account account = new Account( AccountRow.getId( Account.ID ) );

            // update the TOS accept date
            if (isAccept) {

                java.util.GregorianCalendar cal = new java.util.GregorianCalendar( java.util.TimeZone.getTimeZone( "UTC" ) );

                tos.set (AccountTOS.DATE_ACCEPTED, cal.getTime());

                account.set( Account.TOS_STATUS, Account.TOS_STATUS_ACCEPTED );
            } else {

                // update the TOS record to the farfar away future
                java.util.GregorianCalendar cal = new java.util.GregorianCalendar( java.util.TimeZone.getTimeZone( "UTC" ) );

                // A declined acceptance is recorded as a date in the year 3000, not as an empty
                // date.
                cal.set( 3000, GregorianCalendar.JANUARY, 1, 0, 0, 0 );
                tos.set (AccountTOS.DATE_ACCEPTED, cal.getTime());

                // clear the session info if the user decides not to accept the TOS.
                account.set( Account.TOS_STATUS, Account.TOS_STATUS_NOT_ACCEPTED );
                // The session is invalidated before the TOS and account updates below are written.
                ctx.invalidateSession();
            }

            // update the TOS record
            tos.set( AccountTOS.PRINCIPAL_ID, PrincipalRow.getId( Principal.ID ) );
            // Both outcomes record the currently required TOS version.
            tos.set( AccountTOS.VERSION_ACCEPTANCE, ConfigProperty.tosRequiredVersion );

            ctx.update( tos );
            // The TOS record is written before the account status.
            ctx.update( account );
        }
    } // class AccountTOSUpdate


    /**
     * Reports whether product notifications are enabled for an account and, when they are, its
     * notification messages with start and end dates filled in.
     */
    private static class ProductNotificationInfo extends ActionHandler {

        public String  getName()         { return "product-notification-info"; }
        public int     getUpdate()       { return 1; }
        public long    getAccess()       { return 1L; }
        public String getModuleId() { return "ACCOUNT"; }

        public void    execute( Context ctx,
                                ActionRequest req,
                                ActionResponse resp )
            throws Exception
        {

            Id reqAccountId = req.contains( Account.ID ) ? req.getId( Account.ID ) : ctx.getAccount();
            Id notifId = req.contains( ProductNotification.ID ) ? req.getId( ProductNotification.ID ) : null;

            boolean localAccountOnly = req.contains("local-account-only") ? req.getBoolean("local-account-only") : false;
            Row row = null;

            // A given notification id takes precedence over any account id. The account is read
            // from the notification row, so the permission check applies to the notification's
            // owner. An unknown id fails with NoSuchItem.
            if (notifId != null) {
                try {
                    ProductNotification prouductNotif = new ProductNotification( notifId );
                    row = ctx.fetch( prouductNotif );
                }
                catch ( StatusException.NoData ignore ) {
                    throw new StatusException.Invalid.NoSuchItem( ProductNotification.ID, 4 );
                }

                reqAccountId = row.getId( ProductNotification.ACCOUNT_ID );
            }

            // make sure current principal has access to the account's notifications
            try
            {
                // A denial is reported as a status on the response rather than thrown.
                ctx.checkPermissions( 4L, reqAccountId );
            }
            catch ( StatusException se )
            {
                logger.info( "ProductNotificationInfo: only account admin can view product notification info." );
                resp.setStatus( new StatusException.NoAccess.Denied() );
                return;
            }

            // 1. check if product notification feature is disabled at either sytem or account level
            boolean isFeatureEnabled = false;

            // The system-wide property and the account-level feature must both allow
            // notifications.
            if ( ConfigProperty.productNotification &&
                 !FeatureManager.isDisabled( reqAccountId, AccountFeature.FEATURE_PRODUCT_NOTIFICATION)  ) {
                isFeatureEnabled = true;
            }

            // 2. get the production notification messages from DB table, and put into list
            ProductNotification productNotif = null;
            List<ProductNotification> pNotifList = new ArrayList<ProductNotification>();

            if (isFeatureEnabled) {
                if (notifId != null) {
                    productNotif = getProductNotificationById(ctx, notifId);
                    pNotifList.add(productNotif);
                } else if ( localAccountOnly ) {
                    // With local-account-only, at most one message is kept: the first whose
                    // account is the requested account.
                    List<ProductNotification> notifList = getProductNotificationByType(ctx, reqAccountId.getDatabaseId(), ProductNotification.TYPE_PRODUCT_NOTIF, false);
                    for (ProductNotification notif : notifList) {
                        if (notif.getId(ProductNotification.ACCOUNT_ID).getDatabaseId() == reqAccountId.getDatabaseId()) {
                            pNotifList.add(notif);
                            break;
                        }
                    }
                } else {
                    pNotifList.addAll(getProductNotifications(ctx, reqAccountId.getDatabaseId()));
                }
            }

            // 3. do a sanity check if production notification feature is missing message
            if (isFeatureEnabled &&
                ( pNotifList == null || pNotifList.size() == 0 )) {

                logger.warn("ProductNotificationInfo: product notifiation is on, but not configured properly: no production message data available for all accounts");
            }

            // 4. fill in missing start and end dates
            for (ProductNotification notif : pNotifList) {
                java.util.Date startDate = notif.getDate( ProductNotification.START_DATE );
                java.util.Date endDate = notif.getDate( ProductNotification.END_DATE );

                if (endDate == null) {
                    try {
                        // A missing end date falls back to the configured next deploy date, read
                        // in GMT. An unparsable value fails the whole request with InternalError.
                        endDate = Row.toDate( ConfigProperty.nextProductDeployDate, TimeZone.getTimeZone( "GMT" ) );
                    } catch (java.text.ParseException exc) {
                        logger.error( "product-notification-message-update - invalid next product deoploy date: " +
                                      ConfigProperty.nextProductDeployDate);
                        throw new StatusException.InternalError( exc );
                }

                    // Dates are filled in on the fetched objects for this response only. Nothing
                    // here writes them back.
                    notif.set( ProductNotification.END_DATE, endDate );
                }

                if (startDate == null) {
                    // The cast makes the product long. Example: 25 days is 25 * 86,400,000 =
                    // 2,160,000,000 ms, which exceeds the int limit of 2,147,483,647. A missing
                    // start date is the end date minus this period, so 7 days puts the start
                    // 604,800,000 ms before the end.
                    long notifPeriodInMinSec = (long)ConfigProperty.nextProductNotificationPeriod * 24*60*60*1000;
                    startDate = new java.util.Date( endDate.getTime() - notifPeriodInMinSec );
                    notif.set( ProductNotification.START_DATE, startDate );
                }
            }

            // 5. return the saved info to client
            final Id accountId = reqAccountId;
            // Kept as "true" or "false" and compared as text when the response is written.
            final String featureStatus = String.valueOf(isFeatureEnabled);
            final java.util.List<ProductNotification> productNotifList = pNotifList;
            // Dates are written in the session's timezone, captured now because writing happens
            // later.
            final java.util.TimeZone  timeZone = ctx.getTimezone();

            // The element is produced when the response is serialized, from the final copies
            // above.
            resp.add( "product-notification",
                      new ActionResponse.Response() {
                              public void    parse( org.xml.sax.DocumentHandler dh,
                                                    String                     ns )
                                  throws Exception
                              {
                                  // The outer element is always written, carrying the resolved
                                  // account and the enabled flag, even when there are no messages.
                                  dh.startElement( "product-notification",
                                                   new ActionResponse.Atts(
                                                           new String[] {
                                                               "account-id", "enabled"
                                                           },
                                                           new String[] {
                                                               String.valueOf(accountId.getDatabaseId()),
                                                               featureStatus
                                                           }) );

                                  // Messages are only written while the feature is enabled.
                                  if (featureStatus.equalsIgnoreCase("true") ) {
                                      if (productNotifList != null && productNotifList.size() > 0 ) {
                                          for (ProductNotification pNotif : productNotifList) {
                                              dh.startElement( "product-notification-message",
                                                               new ActionResponse.Atts
                                                               (
                                                                       new String[] {
                                                                           "account-id","notification-id", "type", "version", "start-date", "end-date"
                                                                       },
                                                                       new String[] {

                                                                           String.valueOf( pNotif.getId( ProductNotification.ACCOUNT_ID ).getDatabaseId() ),
                                                                           String.valueOf( pNotif.getId( ProductNotification.ID ).getDatabaseId() ),
                                                                           String.valueOf( pNotif.getString( ProductNotification.TYPE ) ),
                                                                           String.valueOf( pNotif.getString( ProductNotification.VERSION )),
                                                                           Row.toISO8601(pNotif.getDate( ProductNotification.START_DATE ).getTime(), timeZone, true),
                                                                           Row.toISO8601(pNotif.getDate( ProductNotification.END_DATE ).getTime(), timeZone, true),
                                                                       }
                                                               ) );

                                              // The message text becomes the element body, not an
                                              // attribute.
                                              dh.characters(pNotif.getString( ProductNotification.MESSAGE ).toCharArray(), 0,
                                                            pNotif.getString( ProductNotification.MESSAGE).length() );

                                              dh.endElement( "product-notification-message" );
                                          }
                                      }
                                  }

                                  // end of the notificaiton element
                                  dh.endElement( "product-notification" );
                              }
                          } );
        }
    } // class ProductNotificationInfo
}
