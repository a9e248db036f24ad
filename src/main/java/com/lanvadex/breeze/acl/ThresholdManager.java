package com.lanvadex.breeze.acl;

import com.adobe.connect.dal.ACLDAL;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.batch.BatchManager;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.ThresholdExceeded;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Quota threshold alerts: when usage crosses a quota's threshold (limit times threshold-pct over
 * 100, rounded up) the crossing is recorded in PPS_THRESHOLD_EXCEEDED and, where the quota asks
 * for it, the account is mailed.
 */
public class ThresholdManager {
    private static final Logger logger = LogManager.getLogger(ThresholdManager.class);
    /**
     * A limit equal to this value means unlimited, and such quotas never raise alerts.
     */
    private static final long UNLIMITED = 1000000000L;

    /**
     * The first monthly mail date after now: the account's creation day of the month, at the
     * configured UTC time of day.
     */
    public static Date getMonthlyEmailsDate(Context ctx, Date created) throws Exception {
        // The day of month and the time are taken in UTC, so the mail day is the UTC day of
        // creation.
        Calendar calendar = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(created);
        calendar.set(Calendar.HOUR_OF_DAY, ConfigProperty.THRESHOLD_MAIL_TIME_OF_DAY_HOURS);
        calendar.set(Calendar.MINUTE, ConfigProperty.THRESHOLD_MAIL_TIME_OF_DAY_MINUTES);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date now = ctx.getDate();
        Calendar base = (Calendar) calendar.clone();
        int months = 0;
        // A date equal to now does not count as after it, so the result is always strictly later.
        while (!calendar.getTime().after(now)) {
            // Months are always added to the base, never to the last result, so a day clamped in a
            // short month comes back later: created on 31 January gives 28 or 29 February, then 31
            // March.
            calendar = (Calendar) base.clone();
            calendar.add(Calendar.MONTH, ++months);
        }
        return calendar.getTime();
    }

    /**
     * Usage of the quota went from previous to its stored used value; a previous of -1 means the
     * earlier usage is unknown, so any usage at or above the threshold counts as a crossing.
     */
    public static void checkThresholdExceeded(Context ctx, Id acl, String type, long previous) throws Exception {
        // From here on, acl is the ACL that holds the quota, and that ACL is recorded and mailed.
        acl = ACLDAL.getQuotaAcl(ctx, acl, type);
        AclQuota quota = new AclQuota(acl);
        quota.set(AclQuota.QUOTA_ID, type);
        Row quotaInfo = ctx.fetch(quota);
        long limit = quotaInfo.getLong(AclQuota.LIMIT);
        // Without a percentage there is no threshold to cross.
        if (limit == UNLIMITED || !quotaInfo.contains(AclQuota.THRESHOLD_PCT) || quotaInfo.isNull(AclQuota.THRESHOLD_PCT))
            return;
        long used = quotaInfo.getLong(AclQuota.USED);
        // limit 50 with 85% gives 42.5, rounded up to 43. The product is computed in long before
        // the division.
        long threshold = (long) Math.ceil((limit * quotaInfo.getLong(AclQuota.THRESHOLD_PCT)) / 100.0);
        // Fires only on the crossing: 40 to 43 alerts, 43 to 45 does not. With previous -1, any
        // usage of 43 or more alerts.
        if (used >= threshold && (previous < 0 || previous < threshold)) {
            sendNotificationEmail(ctx, acl, ctx.getDate(), quotaInfo, null, ctx.getDate());
        }
    }

    /**
     * For packs charged from a balance (limit minus used): the alert goes out when the balance
     * falls to or below the quota's absolute threshold.
     */
    public static void checkThresholdExceeded(Context ctx, Id account, String type, long previousBalance, Row quotaInfo)
            throws Exception {
        if (!quotaInfo.contains(AclQuota.THRESHOLD_ABSOLUTE) || quotaInfo.isNull(AclQuota.THRESHOLD_ABSOLUTE))
            return;
        long threshold = quotaInfo.getLong(AclQuota.THRESHOLD_ABSOLUTE);
        long balance = quotaInfo.getLong(AclQuota.LIMIT) - quotaInfo.getLong(AclQuota.USED);
        // limit 100, used 92 and threshold 10 give balance 8. This alerts when the previous
        // balance was above 10, such as 12, but not when it was already 10 or less.
        if (balance <= threshold && previousBalance > threshold) {
            sendNotificationEmail(ctx, account, ctx.getDate(), quotaInfo, null, ctx.getDate());
        }
    }

    /**
     * Records the crossing and, unless the quota turned notices off or the account suppresses
     * mail, mails the account's address.
     */
    public static void sendNotificationEmail(Context ctx, Id account, Date now, Row quota, Id sco, Date date)
            throws Exception {
        // The quota id is the type name in a fetched quota and its number in a quota row built
        // from the cached room count.
        String quotaId = quota.getString(AclQuota.QUOTA_ID);
        // A name found in the enum map gives its number. Otherwise the id must already be numeric,
        // or parseLong throws.
        Object mapped = AclQuota.ENUM_TYPE.getMap().get(quotaId);
        long quotaTypeId = (mapped != null) ? ((Long) mapped).longValue() : Long.parseLong(quotaId);
        ThresholdExceeded record = new ThresholdExceeded();
        record.set(ThresholdExceeded.ACL_ID, account);
        record.set(ThresholdExceeded.QUOTA_ID, quotaTypeId);
        record.set(ThresholdExceeded.RECORD_DATE, date);
        if (sco != null)
            record.set(ThresholdExceeded.SCO_ID, sco);
        if (quota.contains(AclQuota.USED))
            record.set(ThresholdExceeded.PEAK_USED, quota.getLong(AclQuota.USED));
        if (quota.contains(AclQuota.THRESHOLD_PCT) && !quota.isNull(AclQuota.THRESHOLD_PCT))
            record.set(ThresholdExceeded.THRESHOLD_PCT, quota.getLong(AclQuota.THRESHOLD_PCT));
        // The crossing is recorded before the mail checks below, so it is kept even when no mail
        // goes out.
        record.set(ThresholdExceeded.COUNT, 1L);
        ctx.update(record);

        // Only an explicit false turns notices off. A missing or null setting still mails.
        if (quota.contains(AclQuota.EMAIL_NOTIF) && !quota.isNull(AclQuota.EMAIL_NOTIF) && !quota.getBoolean(AclQuota.EMAIL_NOTIF))
            return;
        if (AccountManager.areEmailsSuppressed(ctx, account))
            return;

        AclField email = new AclField();
        email.set(AclField.ID, account);
        email.set(AclField.FIELD_ID, FieldName.AF_EMAIL);
        Map<String, String> details = new HashMap<String, String>();
        details.put(FieldName.AF_AD_EMAIL_TO, ctx.fetch(email).getString(AclField.VALUE));
        details.put(FieldName.AF_AD_ACCOUNT_ID, String.valueOf(account.getDatabaseId()));
        // MP4 conversion packs have their own template; every other quota uses the general one.
        boolean mp4 = AclQuota.ENUM_TYPE.getMap().get(AclQuota.TYPE_MP4_CONVERSION_PACKS).longValue() == quotaTypeId;
        details.put(FieldName.AF_AD_EMAIL_TEMPLATE, mp4
                ? Action.MP4_THRESHOLD_NOTIFICATION_MAIL : Action.THRESHOLD_NOTIFICATION_MAIL);
        details.put("quota-id", String.valueOf(quotaTypeId));
        details.put("limit", quota.getString(AclQuota.LIMIT));
        if (sco != null)
            details.put("sco-id", String.valueOf(sco.getDatabaseId()));
        logger.info("quota " + quotaId + " of account " + account.getDatabaseId() + " crossed its threshold");
        BatchManager.sendEMail(ctx, "", account, details, now, null);
    }
}
