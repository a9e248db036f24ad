package com.lanvadex.breeze.account;

import com.adobe.connect.dal.AccountDAL;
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
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.ProductNotification;
import java.text.ParseException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dispatcher for the account support-link action and the create, update and delete actions on
 * product notification messages.
 */
public class AccountManager extends ActionDispatcher {
	private static final Logger logger = LogManager.getLogger(AccountManager.class);

	/**
	 * Sets or clears the partner support link of an account. The account comes from the request's
	 * account id, or else the caller's account.
	 */
	private static class AccountSupportUpdate extends ActionHandler {
        public String getName() { return "account-support-link-update"; }
        public int getUpdate() { return 0; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "ACCOUNT"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // input: enable, support-link

            // permission checking
            Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) :
                ctx.getAccount();

            // Modify rights are needed on the account and on its feature row. A failure is logged
            // and then rethrown unchanged.
            try {
                ctx.checkPermissions(8L, accountId);
            } catch (Exception e) {
                logger.warn("Permission check on account MODIFY failed: Account administrator previlege is required!");
                throw e;
            }

            AccountFeature feature = new AccountFeature(accountId, AccountFeature.FEATURE_NON_PARTNER_SUPPORT_LINK);
            try {
                ctx.checkPermissions(8L, feature);
            } catch (Exception e) {
                logger.warn("Permission check on account feature MODIFY failed: Account administrator previlege is required!");
                throw e;
            }

            //let's process
            boolean enablePartnerSupportLink = req.getBoolean("enable");
            // applyFeatures takes account database ids as strings. Only this one account is ever
            // in the set.
            Set<String> accountIds = new TreeSet<>();
            accountIds.add(String.valueOf(accountId.getDatabaseId()));

            // With the partner link enabled, the non-partner feature row is written with a date
            // range. With it disabled, that row and the stored link are deleted.
            if (enablePartnerSupportLink) {
                // disable the following feature
                logger.info("Disabling feature: acl-id = " + feature.getString(AccountFeature.ID)
                        +"; feature-id = " + feature.getString(AccountFeature.FEATURE_ID));
                feature.set(AccountFeature.DATE_BEGIN, ctx.getDate());
                feature.set(AccountFeature.DATE_END, AclQuota.QUOTA_END_DATE);
                ctx.update(feature);

                String supportLink = req.getString("support-link");
                if (supportLink == null || ((!supportLink.equals("")) && (!supportLink.toLowerCase().startsWith("http://"))
                                             && (!supportLink.toLowerCase().startsWith("https://")))) {
                    throw new StatusException.Invalid.NotAllowed("support-link", 0);
                }

                // store the partner support link field of the account
                Row supportLinkField = new AclField(accountId, FieldName.AF_PARTNER_SUPPORT_LINK);
                supportLinkField.set(AclField.VALUE, supportLink);
                ctx.update(supportLinkField);
            } else {
                // enable the following feature
                logger.info("Enabling feature: acl-id = "+feature.getString(AccountFeature.ID)
                            + "; feature-id = " + feature.getString(AccountFeature.FEATURE_ID));
                ctx.delete(feature);

                // delete the partner support link field of the account
                Row supportLinkField = new AclField(accountId, FieldName.AF_PARTNER_SUPPORT_LINK);
                ctx.delete(supportLinkField);
            }

            // Runs on both branches, so the account's features are reapplied after every change.
            applyFeatures(ctx, accountIds);
        }
    }

	/**
	 * Deletes a notification. With purge it removes the row for good; otherwise it only ends it
	 * now.
	 */
	private static class ProductNotificationMessageDelete extends ActionHandler {
        @Override
	    public String getName() { return "product-notification-message-delete"; }
        public int getUpdate() { return 0; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "ACCOUNT"; }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id notifId = req.getId(ProductNotification.ID);

            // Permission is checked against the account that owns the notification. If the
            // notification does not exist, the check uses the caller's account, and the delete
            // paths below then quietly do nothing.
            Id accountId = ctx.getAccount();
            try {
                ProductNotification existingNotif = new ProductNotification(ctx.fetch(new ProductNotification(notifId)));
                accountId = existingNotif.getId(ProductNotification.ACCOUNT_ID);
            } catch (StatusException.NoData e) {
                // a missing notification is reported below
            }

            try {
                ctx.checkPermissions(8L, accountId);
            } catch (Exception e) {
                logger.warn("MODIFY Permission failed: Account administrator previlege is required for account product deletion!");
                throw e;
            }

            // purge defaults to false, so a request without it does a soft delete.
            boolean purge = (req.contains("purge")) ? req.getBoolean("purge") : false;

            ProductNotification productNotif = new ProductNotification(notifId);
            if (purge) {
                try {

                    // User status rows for the notification are purged before the notification row
                    // itself.
                    AccountDAL.purgeUserProductNotifStatus(ctx, notifId);
                    // permenant delete
                    ctx.delete(productNotif);
                } catch (StatusException.NoData e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("product-notification-message-delete: product notification " + notifId + "doesn't exist!");
                    }
                }
            } else {
                try {
                    // soft delete
                    productNotif = new ProductNotification(ctx.fetch(productNotif));
                    // getTime gives the current instant, whatever the calendar's zone, so the end
                    // date becomes now.
                    GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                    productNotif.set(ProductNotification.END_DATE, calendar.getTime());
                    ctx.update(productNotif);
                } catch (StatusException.NoData e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("product-notification-message-delete: product notification " + notifId + "doesn't exist!");
                    }
                }
            }
        }
	}

	/**
	 * Creates a notification, or reuses the one this account already has for the same type.
	 */
	private static class ProductNotificationMessageCreate extends ActionHandler {
        @Override
        public String getName() { return "product-notification-message-create"; }
        public int getUpdate() { return 0; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "ACCOUNT"; }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
	        // do nothing if it's optional and an id is given or no message is given
            if (req.contains("optional")) {
                boolean optional = req.getBoolean("optional");
                if (optional) {
                    if (req.contains(ProductNotification.ID) ||
                        !req.contains(ProductNotification.MESSAGE)) {
                        return;
                    }
                }
            }

            Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();
            try {
                ctx.checkPermissions(8L, accountId);
            } catch (Exception e) {
                logger.warn("MODIFY Permission failed: Account administrator previlege is required for account product notification!");
                throw e;
            }

            // Product notification could be turned off via config property or feature
            if (!ConfigProperty.productNotification ||
                    FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_PRODUCT_NOTIFICATION)) {
                logger.info("ProductNotificationUpdate: product notification feature is not enabled for account:" + accountId);
                resp.setStatus(new StatusException.NoAccess.NotAvailable());
                return;
            }
            // A maintenance type is allowed only for the account with database id 1. Any type
            // other than maintenance or product fails as a format error, and so does a missing
            // type, because equalsIgnoreCase(null) is false.
            String type = req.getString(ProductNotification.TYPE);
            if (type != null && ProductNotification.TYPE_MAINTENANCE_NOTIF.equalsIgnoreCase(type)) {
                if (accountId.getDatabaseId() != Long.valueOf("1").longValue()) {
                    throw new StatusException.Invalid.NotAllowed(ProductNotification.TYPE, 0);
                }
            } else if (!ProductNotification.TYPE_MAINTENANCE_NOTIF.equalsIgnoreCase(type)
                    && !ProductNotification.TYPE_PRODUCT_NOTIF.equalsIgnoreCase(type)) {
                throw new StatusException.Invalid.Format(ProductNotification.TYPE, 0);
            }

            Date startDate = null;
            Date endDate = null;
            // Without an end-date, the configured next deploy date is used. Parse errors in a
            // request date are format errors. A bad config value is an internal error.
            if (req.contains("end-date")) {
                String dateStr = req.getString("end-date");
                try {
                    endDate = Row.toDate(dateStr, ctx.getTimezone());
                } catch (ParseException e) {
                    logger.info("product-notification-message-create - invalid end-date: " + dateStr);
                    throw new StatusException.Invalid.Format("end-date", 2);
                }
            } else {
                try {
                    endDate = Row.toDate(ConfigProperty.nextProductDeployDate, ctx.getTimezone());
                } catch (ParseException e) {
                    logger.error("product-notification-message-create - invalid next product deploy date: " + ConfigProperty.nextProductDeployDate);
                    throw new StatusException.InternalError(e);
                }
            }

            if (req.contains("start-date")) {
                String dateStr = req.getString("start-date");
                try {
                    startDate = Row.toDate(dateStr, ctx.getTimezone());
                } catch (ParseException e) {
                    logger.info("product-notification-message-create - invalid start-date: " + dateStr);
                    throw new StatusException.Invalid.Format("start-date", 2);
                }
            } else {
                if (endDate != null) {
                    // The period is taken as days and turned into milliseconds. For example, a
                    // period of 7 gives 7 * 86,400,000 = 604,800,000 ms before the end date.
                    long notifPeriodInMinSec = ConfigProperty.nextProductNotificationPeriod * 24L
                                                * 60L * 60L * 1000L;
                    startDate = new Date(endDate.getTime() - notifPeriodInMinSec);
                }
            }

            // before is strict, so equal start and end dates are accepted.
            if (endDate != null && startDate != null && endDate.before(startDate)) {
                throw new StatusException.Invalid.Range("end-date", 2, "start-date", null);
            }

            String productNotifStr = req.getString(ProductNotification.MESSAGE);
            if (productNotifStr != null) {
                // The message must be 1 to 1000 characters, and whitespace only counts as empty. A
                // missing message is not checked here.
                if (productNotifStr.length() > 1000 || productNotifStr.trim().length() == 0) {
                    throw new StatusException.Invalid.Range(ProductNotification.MESSAGE, 0, 1, 1000);
                }
            }

            ProductNotification productNotif = new ProductNotification();
            productNotif.set(ProductNotification.ACCOUNT_ID, accountId);
            productNotif.set(ProductNotification.END_DATE, endDate);
            productNotif.set(ProductNotification.START_DATE, startDate);
            productNotif.set(ProductNotification.MESSAGE, productNotifStr);
            productNotif.set(ProductNotification.TYPE, type);
	        // The row is fetched again, so the response shows the stored values.
	        Id notifId = createAccountProductNotifMsg(ctx, productNotif);
	        ProductNotification notif = new ProductNotification(notifId);
	        Row productNotifInfo = ctx.fetch(notif);
	        notif = new ProductNotification(productNotifInfo);
	        resp.add("product-notification", notif);
        }

        private Id createAccountProductNotifMsg(Context ctx, ProductNotification productNotif)
                throws Exception {
            long nextVersion = 0;
            // Any failure while getting the version leaves nextVersion at 0.
            try {
                AccountDAL.getNextProductNotificationVersion(ctx,
                        productNotif.getId(ProductNotification.ACCOUNT_ID),
                        productNotif.getString(ProductNotification.TYPE));
            } catch (Exception e) {
                nextVersion = 0;
            }

            Id notifId = null;
            Row notifInfo = null;
            try {
                // look up an existing notification of this type, except for maintenance ones or the host account
                if (productNotif == null || productNotif.getString(ProductNotification.TYPE) == ProductNotification.TYPE_MAINTENANCE_NOTIF
                    || productNotif.getLong(ProductNotification.ACCOUNT_ID) == 1) {
                    // do nothing
                } else {
                    // NoData here means the account has no notification of this type yet, so a new
                    // row is created below.
                    notifInfo = AccountDAL.getProductNotificationByAccountAndType(ctx, productNotif.getLong(ProductNotification.ACCOUNT_ID),
                        productNotif.getString(ProductNotification.TYPE));
                }
            } catch (StatusException.NoData e) {
                // do nothing
            }

            productNotif.set(ProductNotification.MESSAGE, productNotif.getString(ProductNotification.MESSAGE));
            // Reusing the existing id keeps a single row per account and type. The version is set
            // only when the message differs, ignoring case; otherwise the stored version stays.
            if (notifInfo != null) {
                notifId = notifInfo.getId(ProductNotification.ID);
                productNotif.set(ProductNotification.ID, notifId);
                String oldProductMsg = notifInfo.getString(ProductNotification.MESSAGE);

                if (oldProductMsg.equalsIgnoreCase(productNotif.getString(ProductNotification.MESSAGE))) {
                    logger.info("Product Noitfication message is unchanged for product notification during update: " + notifId.getDatabaseId());
                    ctx.update(productNotif);
                } else {
                    // Set a new version when the product message content changes
                    productNotif.set(ProductNotification.VERSION, nextVersion);
                    ctx.update(productNotif);
                }
            } else {
                // A new notification gets its id from ctx.getNextId.
                notifId = ctx.getNextId();
                productNotif.set(ProductNotification.ID, notifId);
                productNotif.set(ProductNotification.VERSION, nextVersion);
                ctx.update(productNotif);
            }
            return notifId;
        }
    }

	/**
	 * Updates the dates and message of an existing notification. Only fields present in the
	 * request overwrite the stored values.
	 */
	private static class ProductNotificationMessageUpdate extends ActionHandler {
        @Override
	    public String getName() { return "product-notification-message-update"; }
        public int getUpdate() { return 0; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "ACCOUNT"; }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            // The request's account is used only for the optional check below. After the fetch,
            // permission is checked against the notification's owner.
            Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();

            if (req.contains("optional")) {
                boolean optional = req.getBoolean("optional");
                if (optional) {
                    // When optional is true, the request returns silently if there is no id or
                    // notifications are off.
                    if (!req.contains(ProductNotification.ID) ||
                        !ConfigProperty.productNotification ||                      // Product notification could be turned off via config property or feature
                        FeatureManager.isDisabled(accountId,
                                        AccountFeature.FEATURE_PRODUCT_NOTIFICATION)
                        ) {
                        return;  // do nothing if it's optional and there is nothing to update
                    }
                }
            }

            Id notifId = req.getId(ProductNotification.ID);
            ProductNotification productNotif = new ProductNotification(notifId);
            try {
                productNotif = new ProductNotification(ctx.fetch(productNotif));
            } catch (StatusException.NoData e) {
                throw new StatusException.Invalid.NoSuchItem(ProductNotification.ID, 4);
            }

            accountId = productNotif.getId(ProductNotification.ACCOUNT_ID);
            try {
                ctx.checkPermissions(8L, accountId);
            } catch (Exception e) {
                logger.warn("MODIFY Permission failed: Account administrator previlege is required for account product notification!");
                throw e;
            }

            // Product notification could be turned off via config property or feature
            if (!ConfigProperty.productNotification ||
                    FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_PRODUCT_NOTIFICATION)) {
                logger.info("ProductNotificationUpdate: product notification feature is not enabled for account:" + accountId);
                resp.setStatus(new StatusException.NoAccess.NotAvailable());
                return;
            }

            // isUpdate turns true only for a parsed date or a non-empty message. With neither,
            // nothing is written, but the stored row is still returned.
            boolean isUpdate = false;
            Date startDate = null;
            Date endDate = null;

            if (req.contains("end-date")) {
                String dateStr = req.getString("end-date");
                try {
                    endDate = Row.toDate(dateStr, ctx.getTimezone());
                    isUpdate = true;
                } catch (ParseException e) {
                    logger.info("product-notification-message-update - invalid end-date: " + dateStr);
                    throw new StatusException.Invalid.Format("end-date", 2);
                }
            }

            if (req.contains("start-date")) {
                String dateStr = req.getString("start-date");
                try {
                    startDate = Row.toDate(dateStr, ctx.getTimezone());
                    isUpdate = true;
                } catch (ParseException e) {
                    logger.info("product-notification-message-update - invalid start-date: " + dateStr);
                    throw new StatusException.Invalid.Format("start-date", 2);
                }
            }

            // The date order is checked only when both dates are given in this request.
            if (endDate != null && startDate != null && endDate.before(startDate)) {
                throw new StatusException.Invalid.Range("end-date", 2, "start-date", null);
            }

            String productNotifStr = null;
            if (req.contains(ProductNotification.MESSAGE)) {
                productNotifStr = req.getString(ProductNotification.MESSAGE);
                // Same 1 to 1000 character rule as create. A message key that is present with a
                // null value is allowed.
                if (productNotifStr != null && (productNotifStr.length() > 1000 || productNotifStr.trim().length() == 0)) {
                    throw new StatusException.Invalid.Range(ProductNotification.MESSAGE, 0, 1, 1000);
                }
            }

            if (productNotifStr != null && productNotifStr.length() > 0) {
                isUpdate = true;
            }

            if (endDate != null) {
                productNotif.set(ProductNotification.END_DATE, endDate);
            }

            if (startDate != null) {
                productNotif.set(ProductNotification.START_DATE, startDate);
            }

            if (productNotifStr != null) {
                productNotif.set(ProductNotification.MESSAGE, productNotifStr);
            }

            if (isUpdate) {
                updateAccountProductNotifMsg(ctx, productNotif);
            }

            ProductNotification notif = new ProductNotification(notifId);
            Row productNotifInfo = ctx.fetch(notif);
            notif = new ProductNotification(productNotifInfo);
            resp.add("product-notification", notif);
        }

        /**
         * The type is copied from the stored row. The version changes only when the message
         * differs from the stored one, ignoring case.
         */
        private Id updateAccountProductNotifMsg(Context ctx, ProductNotification productNotif)
                throws Exception {

            Id notifId = productNotif.getId(ProductNotification.ID);
            long nextVersion = AccountDAL.getNextProductNotificationVersion(ctx, productNotif.getId(ProductNotification.ACCOUNT_ID), productNotif.getString(ProductNotification.TYPE));
            Row notifInfo = ctx.fetch(productNotif);
            if (notifInfo != null) {
                productNotif.set(ProductNotification.TYPE, notifInfo.getString(ProductNotification.TYPE));
                String oldProductMsg = notifInfo.getString(ProductNotification.MESSAGE);
                if (oldProductMsg != null &&
                    oldProductMsg.equalsIgnoreCase(productNotif.getString(ProductNotification.MESSAGE))) {
                    logger.info("Product Noitfication message is unchanged for product notification: " + notifId.getDatabaseId());
                    ctx.update(productNotif);
                } else {
                    // Set a new version when the product message content changes
                    productNotif.set(ProductNotification.VERSION, nextVersion);
                    ctx.update(productNotif);
                }
            } else {
                // A missing row is reported as NoSuchItem, the same error the handler uses when
                // its first fetch fails.
                throw new StatusException.Invalid.NoSuchItem(ProductNotification.ID, 4);
            }
            return notifId;
        }
    }

}
