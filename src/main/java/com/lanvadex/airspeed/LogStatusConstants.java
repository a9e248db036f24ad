/*
 * Defines the fixed catalogue of status codes used when writing log entries. It has a
 * one-character severity scale, a one-character category scale, and, under Status, one nested
 * class per code. Each nested class serves only as a namespace holding three constants: the string
 * recorded as the status name, its severity char and its category char. Callers reach an entry by
 * naming the nested class directly, as in Status.DB_CONNECTION_ERROR.name. There is no lookup
 * table, enumeration or shared interface, and nothing here checks that names or classes are
 * unique. All values are static final literals or references to the outer char constants, so the
 * Java compiler inlines them into every class that reads them.
 */
package com.lanvadex.airspeed;

/**
 * This class encapsulates all generic info messages which is used in
 * accesslog for tracking the admin actions and any error messages to be used in
 * error messages
 * 
 */
public class LogStatusConstants
{
    // severity levels
    public static final char SEVERITY_INFORMATION = 'I';

    /**
     * The four severity chars must stay distinct, because each Status entry carries exactly one of
     * them and a log reader can tell the levels apart only by this single letter. W is also the
     * leading letter of many warning names, such as WS_MEETING_FAILOVER and WA_NO_DATA.
     */
    public static final char SEVERITY_WARNING = 'W';

    /**
     * Error level is used by both categories, for example ES_DB_CONNECTION_ERROR for a system
     * entry and EA_INTERNAL_ERROR for an access entry. The severity scale and the category scale
     * are therefore independent, and any pairing of the two can occur.
     */
    public static final char SEVERITY_ERROR = 'E';

    /**
     * In this file, critical is given only to system-category entries: FMS_CON_BROKEN,
     * SERVER_EXPIRED, NO_DISKSPACE, LICENSE_EXPIRED, BACKUP_DISK_ERROR and
     * MASTER_THREAD_TIMED_OUT. No access-category entry uses C.
     */
    public static final char SEVERITY_CRITICAL = 'C';

    // type levels
    public static final char TYPE_ACCESS = 'A';

    /**
     * The system category covers the first block of Status, from FMS_CON_BROKEN through
     * FMS_NOT_FOUND, plus AUDIO_DOWNLOAD_ABORTED at the very end. Every other entry uses
     * TYPE_ACCESS. With only these two values, a new entry must pick one of them.
     */
    public static final char TYPE_SYSTEM = 'S';

    /**
     * This class encapsulate different status (HTTP error statuses and business
     * status)
     * 
     * 
     */
    public static class Status
    {
        // System error codes
        public static class FMS_CON_BROKEN
        {
            /**
             * The name string is what gets recorded as the status. Here its prefix CS_ lines up
             * with SEVERITY_CRITICAL ('C') and TYPE_SYSTEM ('S'), as the prefixes of many entries
             * do. The severity and category fields give the level and kind for every entry,
             * whereas slicing the name does not, because names such as LIMIT_REACHED or
             * ECOMMERCE_ERROR carry no such prefix.
             */
            public static final String name = "CS_FMS_CON_BROKEN";
            /**
             * Pointing at the outer constant instead of writing 'C' keeps this entry tied to the
             * shared scale. The reference is still a compile-time constant expression, so the char
             * is copied into each reader at compile time. If SEVERITY_CRITICAL is changed, callers
             * built against the old value keep the old letter until they are recompiled.
             */
            public static final char severity = LogStatusConstants.SEVERITY_CRITICAL;
            /**
             * Category is the second axis of every entry. Together with severity it gives eight
             * possible pairs. The same shape of three fields is repeated in each nested class,
             * because no common parent or interface declares them.
             */
            public static final char category = LogStatusConstants.TYPE_SYSTEM;
        };

        /**
         * SERVER_EXPIRED and LICENSE_EXPIRED are logged as critical. LICENSE_EXPIRY_WARNING
         * further down is only error level, so a licence nearing its end is recorded one step
         * lower than one that has lapsed.
         */
        public static class SERVER_EXPIRED
        {
            public static final String name = "CS_SERVER_EXPIRED";
            public static final char severity = LogStatusConstants.SEVERITY_CRITICAL;
            public static final char category = LogStatusConstants.TYPE_SYSTEM;
        };

        public static class NO_DISKSPACE
        {
            /**
             * Disk-space exhaustion is critical and system-wide. The quota entries further down
             * (QUOTA_EXPIRED, NO_ACCESS_NO_QUOTA) are access entries at warning and error level,
             * so a storage limit is logged differently depending on whether it concerns the whole
             * server or a single request.
             */
            public static final String name = "CS_NO_DISKSPACE";
            public static final char severity = LogStatusConstants.SEVERITY_CRITICAL;
            public static final char category = LogStatusConstants.TYPE_SYSTEM;
        };

        public static class LICENSE_EXPIRED
        {
            public static final String name = "CS_LICENSE_EXPIRED";
            public static final char severity = LogStatusConstants.SEVERITY_CRITICAL;
            public static final char category = LogStatusConstants.TYPE_SYSTEM;
        };

        /**
         * A backup disk fault is a critical system entry, while MEETING_BACKUP_ERROR further down
         * is an error-level access entry. Choosing between them depends on which log the event
         * belongs in, not on the shared word backup.
         */
        public static class BACKUP_DISK_ERROR
        {
            public static final String name = "CS_BACKUP_DISK_ERROR";
            public static final char severity = LogStatusConstants.SEVERITY_CRITICAL;
            public static final char category = LogStatusConstants.TYPE_SYSTEM;
        };

        public static class LICENSE_EXPIRY_WARNING
        {
            /**
             * The prefix ES_ pairs error severity with the system category. It is the most common
             * prefix in this first block, running from LICENSE_EXPIRY_WARNING through
             * DB_CONNECTION_TIME_OUT.
             */
            public static final String name = "ES_LICENSE_EXPIRY_WARNING";
            public static final char severity = LogStatusConstants.SEVERITY_ERROR;
            public static final char category = LogStatusConstants.TYPE_SYSTEM;
        };

        /**
         * CLUSTER_CON_BROKEN and CLUSTER_FILE_TRANSFER_ERROR are error-level system entries.
         * CLUSTER_CAPACITY_OVERLOAD, declared among the access entries, is a warning, so the three
         * cluster codes do not share one level.
         */
        public static class CLUSTER_CON_BROKEN
        {
            public static final String name = "ES_CLUSTER_CON_BROKEN";
            public static final char severity = LogStatusConstants.SEVERITY_ERROR;
            public static final char category = LogStatusConstants.TYPE_SYSTEM;
        };

        public static class CLUSTER_FILE_TRANSFER_ERROR
        {
            public static final String name = "ES_CLUSTER_FILE_TRANSFER_ERROR";
            public static final char severity = LogStatusConstants.SEVERITY_ERROR;
            public static final char category = LogStatusConstants.TYPE_SYSTEM;
        };

        /**
         * START_UP_ERROR_UNKNOWN and START_UP_ERROR have identical severity and category and
         * differ only in their name strings. A filter on level or category cannot separate them;
         * only the name can.
         */
        public static class START_UP_ERROR_UNKNOWN
        {
            public static final String name = "ES_START_UP_ERROR_UNKNOWN";
            public static final char severity = LogStatusConstants.SEVERITY_ERROR;
            public static final char category = LogStatusConstants.TYPE_SYSTEM;
        };

        public static class TEL_DOWNLOAD_FAILED
        {
            /**
             * Telephony download failure is an error. The two TEL_CONNECTION entries below are
             * warnings, and AUDIO_DOWNLOAD_ABORTED at the end of the file is again an error-level
             * system entry.
             */
            public static final String name = "ES_TEL_DOWNLOAD_FAILED";
            public static final char severity = LogStatusConstants.SEVERITY_ERROR;
            public static final char category = LogStatusConstants.TYPE_SYSTEM;
        };

        public static class START_UP_ERROR
        {
            public static final String name = "ES_START_UP_ERROR";
            public static final char severity = LogStatusConstants.SEVERITY_ERROR;
            public static final char category = LogStatusConstants.TYPE_SYSTEM;
        };

        /**
         * The three database entries share error severity and the system category. Their names are
         * the only way a log reader tells a failed connection from a version mismatch or a
         * timeout.
         */
        public static class DB_CONNECTION_ERROR
        {
            public static final String name = "ES_DB_CONNECTION_ERROR";
            public static final char severity = LogStatusConstants.SEVERITY_ERROR;
            public static final char category = LogStatusConstants.TYPE_SYSTEM;
        };

        public static class DB_VERSION_ERROR
        {
            public static final String name = "ES_DB_VERSION_ERROR";
            public static final char severity = LogStatusConstants.SEVERITY_ERROR;
            public static final char category = LogStatusConstants.TYPE_SYSTEM;
        };

        public static class DB_CONNECTION_TIME_OUT
        {
            public static final String name = "ES_DB_CONNECTION_TIME_OUT";
            public static final char severity = LogStatusConstants.SEVERITY_ERROR;
            public static final char category = LogStatusConstants.TYPE_SYSTEM;
        };

        public static class MASTER_THREAD_TIMED_OUT
        {
            /**
             * This entry is critical even though it sits between error-level and warning-level
             * neighbours. An entry's position in the file says nothing about its level; only its
             * severity field does.
             */
            public static final String name = "CS_MASTER_THREAD_TIMED_OUT";
            public static final char severity = LogStatusConstants.SEVERITY_CRITICAL;
            public static final char category = LogStatusConstants.TYPE_SYSTEM;
        };

        /**
         * Failover of a meeting is recorded as a warning, while the failed cleanup declared next
         * is recorded as an error. A successful hand-over is therefore logged one level below a
         * cleanup that went wrong.
         */
        public static class MEETING_FAILOVER
        {
            public static final String name = "WS_MEETING_FAILOVER";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_SYSTEM;
        };

        public static class MEETING_FAIL_CLEANUP
        {
            public static final String name = "ES_MEETING_FAIL_CLEANUP";
            public static final char severity = LogStatusConstants.SEVERITY_ERROR;
            public static final char category = LogStatusConstants.TYPE_SYSTEM;
        };

        public static class TEL_CONNECTION_BROKEN
        {
            /**
             * A broken telephony connection and its recovery are both logged at warning level.
             * Level alone does not show whether the link went down or came back; the name string
             * does.
             */
            public static final String name = "WS_TEL_CONNECTION_BROKEN";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_SYSTEM;
        };

        public static class TEL_CONNECTION_RECOVERY
        {
            public static final String name = "WS_TEL_CONNECTION_RECOVERY";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_SYSTEM;
        };

        public static class BECAME_MASTER
        {
            /**
             * BECAME_MASTER is the only information-level entry in the system category. All other
             * system entries are warning or above.
             */
            public static final String name = "IS_BECAME_MASTER";
            public static final char severity = LogStatusConstants.SEVERITY_INFORMATION;
            public static final char category = LogStatusConstants.TYPE_SYSTEM;
        };

        public static class FMS_NOT_FOUND
        {
            /**
             * FMS_NOT_FOUND is a warning, while FMS_CON_BROKEN at the top of the block is
             * critical. A missing FMS is thus logged two levels below a broken connection to it.
             */
            public static final String name = "WS_FMS_NOT_FOUND";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_SYSTEM;
        };

        // Access Error Codes
        public static class OK
        {
            /**
             * IA_OK is the information-level access entry, the plain success status among the
             * access codes. Other IA_ entries, such as the RTMP_SVC and MEETING_TMP groups, are
             * also information level.
             */
            public static final String name = "IA_OK";
            public static final char severity = LogStatusConstants.SEVERITY_INFORMATION;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class NO_ACCESS_DENIED
        {
            /**
             * Entries whose class names begin with NO_ACCESS_ are split between warning and error.
             * For example, NO_ACCESS_DENIED and NO_ACCESS_NO_LOGIN are warnings, while
             * NO_ACCESS_NO_SERVER and NO_ACCESS_PASSWORD_EXPIRED are errors. Picking the right one
             * sets the level recorded for a refused request.
             */
            public static final String name = "WA_NO_ACCESS_DENIED";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class NO_ACCESS_MAXEXTENSION
        {
            public static final String name = "WA_NO_ACCESS_MAXEXTENSION";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class NO_DORRIVAN_ACCOUNT
        {
            public static final String name = "WA_NO_DORRIVAN_ACCOUNT";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class NO_DATA
        {
            /**
             * NO_DATA is a warning, as is TOO_MUCH_DATA further down. Both an empty result and an
             * oversized one are logged at the same level, while OPERATION_SIZE_ERROR is an error.
             */
            public static final String name = "WA_NO_DATA";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class DNS_EXCEPTION
        {
            public static final String name = "WA_DNS_EXCEPTION";
            public static final char severity = LogStatusConstants.SEVERITY_ERROR;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class IDP_EXCEPTION
        {
            public static final String name = "WA_IDP_EXCEPTION";
            public static final char severity = LogStatusConstants.SEVERITY_ERROR;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class INTERNAL_ERROR
        {
            /**
             * INTERNAL_ERROR is an error-level access entry not tied to any specific subsystem.
             * Other error-level access entries in this file, such as EXT_ERROR, carry their own
             * names.
             */
            public static final String name = "EA_INTERNAL_ERROR";
            public static final char severity = LogStatusConstants.SEVERITY_ERROR;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class REQUEST_RETRY
        {
            /**
             * REQUEST_RETRY and NO_ACCESS_NO_RETRY, further down, are both error-level access
             * entries. They differ only by name, so the retry outcome shows up in the name string,
             * not in the level.
             */
            public static final String name = "EA_REQUEST_RETRY";
            public static final char severity = LogStatusConstants.SEVERITY_ERROR;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class NO_ACCESS_NO_CONSENT
        {
            public static final String name = "WA_NO_ACCESS_NO_CONSENT";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class NO_ACCESS_NO_PASSCODE
        {
            public static final String name = "WA_NO_ACCESS_NO_PASSCODE";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class NO_ACCESS_TERMS_REJECTED
        {
            /**
             * The consent, passcode, terms and TOS refusals that sit together here are all
             * warnings. INVALID_PASSCODE further down is also a warning, so passcode problems
             * never reach error level in this file.
             */
            public static final String name = "WA_NO_ACCESS_TERMS_REJECTED";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class NO_ACCESS_TOS_EXCEPTION
        {
            public static final String name = "WA_NO_ACCESS_TOS_EXCEPTION";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class NO_ACCESS_NO_LOGIN
        {
            public static final String name = "WA_NO_ACCESS_NO_LOGIN";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class NO_ACCESS_INVALID_DOMAIN
        {
            public static final String name = "WA_NO_ACCESS_INVALID_DOMAIN";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class NO_ACCESS_USER_SUSPENDED
        {
            /**
             * A suspended user is recorded as a warning. NO_ACCESS_ACCOUNT_SUSPENDED and
             * NO_ACCESS_ACCOUNT_SUSPENDED_BY_HOSTED are errors, so suspension of a single user is
             * logged lower than suspension of an account.
             */
            public static final String name = "WA_NO_ACCESS_USER_SUSPENDED";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class NO_ACCESS_SESSION_EXPIRED
        {
            public static final String name = "WA_NO_ACCESS_SESSION_EXPIRED";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class NO_ACCESS_TICKET_EXPIRED
        {
            public static final String name = "WA_NO_ACCESS_TICKET_EXPIRED";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class QUOTA_EXPIRED
        {
            /**
             * Quota appears twice among the access entries: QUOTA_EXPIRED here at warning level,
             * and NO_ACCESS_NO_QUOTA further down at error level.
             */
            public static final String name = "WA_QUOTA_EXPIRED";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class NOT_AVAILABLE
        {
            public static final String name = "EA_NOT_AVAILABLE";
            public static final char severity = LogStatusConstants.SEVERITY_ERROR;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class NO_ACCESS_NO_SERVER
        {
            /**
             * NO_ACCESS_NO_SERVER, NO_ACCESS_NOT_SECURE and NO_ACCESS_WRONG_ZONE form a run of
             * error-level access refusals. Together with NOT_AVAILABLE and EXT_ERROR they make up
             * the error entries between the warning groups.
             */
            public static final String name = "EA_NO_ACCESS_NO_SERVER";
            public static final char severity = LogStatusConstants.SEVERITY_ERROR;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class NO_ACCESS_NOT_SECURE
        {
            public static final String name = "EA_NO_ACCESS_NOT_SECURE";
            public static final char severity = LogStatusConstants.SEVERITY_ERROR;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class NO_ACCESS_WRONG_ZONE
        {
            public static final String name = "EA_NO_ACCESS_WRONG_ZONE";
            public static final char severity = LogStatusConstants.SEVERITY_ERROR;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class EXT_ERROR
        {
            public static final String name = "EA_EXT_ERROR";
            public static final char severity = LogStatusConstants.SEVERITY_ERROR;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class INVALID_RANGE
        {
            /**
             * From INVALID_RANGE through INVALID_MP4_CREDIT_REFUND, every entry is a warning-level
             * access code, including the scheduling and cluster-capacity entries placed among
             * them. Callers choose within this run only by the kind of input problem, because
             * level and category never vary inside it.
             */
            public static final String name = "WA_INVALID_RANGE";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class SESSION_SCHEDULE_CONFLICT
        {
            public static final String name = "WA_SESSION_SCHEDULE_CONFLICT";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class LARGE_SESSION_SCHEDULE_ERROR
        {
            public static final String name = "WA_LARGE_SESSION_SCHEDULE_ERROR";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class INVALID_VALUE_GTE
        {
            /**
             * INVALID_VALUE_GTE and INVALID_VALUE_LTE share level and category, and their names
             * differ only in the final suffix. Swapping them changes nothing but the recorded
             * name.
             */
            public static final String name = "WA_INVALID_VALUE_GTE";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class INVALID_VALUE_LTE
        {
            public static final String name = "WA_INVALID_VALUE_LTE";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class INVALID_DUPLICATE
        {
            public static final String name = "WA_INVALID_DUPLICATE";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class INVALID_NO_SUCH_ITEM
        {
            public static final String name = "WA_INVALID_NO_SUCH_ITEM";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class INVALID_NOT_ALLOWED
        {
            public static final String name = "WA_INVALID_NOT_ALLOWED";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class INVALID_COMMAND
        {
            public static final String name = "WA_INVALID_COMMAND";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class INVALID_ILLEGAL_VALUE
        {
            public static final String name = "WA_INVALID_ILLEGAL_VALUE";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class INVALID_ILLEGAL_OPERATION
        {
            public static final String name = "WA_INVALID_ILLEGAL_OPERATION";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class CLUSTER_CAPACITY_OVERLOAD
        {
            public static final String name = "WA_CLUSTER_CAPACITY_OVERLOAD";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class INVALID_ILLEGAL_PARENT
        {
            public static final String name = "WA_INVALID_ILLEGAL_PARENT";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class INVALID
        {
            /**
             * INVALID is the entry whose name has no suffix beyond WA_. The suffixed INVALID_*
             * entries around it give a more specific name at the same warning level.
             */
            public static final String name = "WA_INVALID";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class INVALID_FORMAT
        {
            public static final String name = "WA_INVALID_FORMAT";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class INVALID_MISSING
        {
            public static final String name = "WA_INVALID_MISSING";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class INVALID_MP4_CREDIT_REFUND
        {
            public static final String name = "WA_INVALID_MP4_CREDIT_REFUND";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class NO_USER_FOUND
        {
            /**
             * NO_USER_FOUND is a warning, while INVALID_NO_SUCH_ITEM is also a warning. A missing
             * user and a missing item are logged at the same level under different names.
             */
            public static final String name = "WA_NO_USER_FOUND";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class SOME_ERRORS_TERMINATED
        {
            /**
             * SOME_ERRORS_TERMINATED, NO_ACCESS_NOT_AVAILABLE and the two RECORDING entries below
             * it are error-level access codes, unlike the warning run before them.
             */
            public static final String name = "EA_SOME_ERRORS_TERMINATED";
            public static final char severity = LogStatusConstants.SEVERITY_ERROR;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class NO_ACCESS_NOT_AVAILABLE
        {
            public static final String name = "EA_NO_ACCESS_NOT_AVAILABLE";
            public static final char severity = LogStatusConstants.SEVERITY_ERROR;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class TOO_MUCH_DATA
        {
            public static final String name = "WA_TOO_MUCH_DATA";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class OPERATION_SIZE_ERROR
        {
            public static final String name = "EA_OPERATION_SIZE_ERROR";
            public static final char severity = LogStatusConstants.SEVERITY_ERROR;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class RECORDING_TOO_OLD
        {
            /**
             * RECORDING_TOO_OLD and RECORDING_DURATION_ZERO are both error level.
             * RECORDING_DOWNLOAD_IN_PROGRESS and RECORDING_IS_IN_PROGRESS further down are
             * warnings, so an in-progress recording is logged below an unusable one.
             */
            public static final String name = "EA_RECORDING_TOO_OLD";
            public static final char severity = LogStatusConstants.SEVERITY_ERROR;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class RECORDING_DURATION_ZERO
        {
            public static final String name = "EA_RECORDING_DURATION_ZERO";
            public static final char severity = LogStatusConstants.SEVERITY_ERROR;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class OPERATION_CANCELED_ERROR
        {
            public static final String name = "EA_OPERATION_CANCELED_ERROR";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class NOT_SUPPORTED_ERROR
        {
            public static final String name = "EA_NOT_SUPPORTED_ERROR";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class RESPONSE_ABORTED
        {
            /**
             * RESPONSE_ABORTED is an access-category error. AUDIO_DOWNLOAD_ABORTED at the end of
             * the file shares its error level but belongs to the system category.
             */
            public static final String name = "EA_RESPONSE_ABORTED";
            public static final char severity = LogStatusConstants.SEVERITY_ERROR;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class INVALID_PORT
        {
            /**
             * Every class named INVALID_* in this file is a warning except INVALID_PORT, which is
             * error level with an EA_ name. Code grouping entries by class-name prefix will
             * therefore not find one uniform level.
             */
            public static final String name = "EA_INVALID_PORT";
            public static final char severity = LogStatusConstants.SEVERITY_ERROR;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class NO_ACCESS_PASSWORD_EXPIRED
        {
            /**
             * The password, external user modification, quota, account, licence and activation
             * refusals from here through NO_ACCESS_ACCOUNT_SUSPENDED all use error severity. Each
             * one differs from its neighbours only by name.
             */
            public static final String name = "EA_NO_ACCESS_PASSWORD_EXPIRED";
            public static final char severity = LogStatusConstants.SEVERITY_ERROR;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class NO_ACCESS_NO_EXTERNAL_USER_MODIFICATION
        {
            public static final String name = "EA_NO_ACCESS_NO_EXTERNAL_USER_MODIFICATION";
            public static final char severity = LogStatusConstants.SEVERITY_ERROR;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class NO_ACCESS_NO_QUOTA
        {
            public static final String name = "EA_NO_ACCESS_NO_QUOTA";
            public static final char severity = LogStatusConstants.SEVERITY_ERROR;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class NO_ACCESS_ACCOUNT_EXPIRED
        {
            public static final String name = "EA_NO_ACCESS_ACCOUNT_EXPIRED";
            public static final char severity = LogStatusConstants.SEVERITY_ERROR;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class NO_ACCESS_PENDING_LICENSE
        {
            public static final String name = "EA_NO_ACCESS_PENDING_LICENSE";
            public static final char severity = LogStatusConstants.SEVERITY_ERROR;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class NO_ACCESS_PENDING_ACTIVATION
        {
            public static final String name = "EA_NO_ACCESS_PENDING_ACTIVATION";
            public static final char severity = LogStatusConstants.SEVERITY_ERROR;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class NO_ACCESS_NO_LICENSE_FILE
        {
            public static final String name = "EA_NO_ACCESS_NO_LICENSE_FILE";
            public static final char severity = LogStatusConstants.SEVERITY_ERROR;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class NO_ACCESS_ACCOUNT_SUSPENDED_BY_HOSTED
        {
            public static final String name = "EA_NO_ACCESS_ACCOUNT_SUSPENDED_BY_HOSTED";
            public static final char severity = LogStatusConstants.SEVERITY_ERROR;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class NO_ACCESS_ACCOUNT_SUSPENDED
        {
            public static final String name = "EA_NO_ACCESS_ACCOUNT_SUSPENDED";
            public static final char severity = LogStatusConstants.SEVERITY_ERROR;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class NO_ACCESS_LEARNER
        {
            /**
             * NO_ACCESS_LEARNER is a warning, placed between error-level entries. The two SCO
             * entries that follow it are also warnings.
             */
            public static final String name = "WA_NO_ACCESS_LEARNER";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class NO_ACCESS_NO_RETRY
        {
            public static final String name = "EA_NO_ACCESS_NO_RETRY";
            public static final char severity = LogStatusConstants.SEVERITY_ERROR;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class NO_ACCESS_SCO_NOT_STARTED
        {
            public static final String name = "WA_NO_ACCESS_SCO_NOT_STARTED";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class NO_ACCESS_SCO_EXPIRED
        {
            public static final String name = "WA_NO_ACCESS_SCO_EXPIRED";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class NO_ACCESS_LEARNING_PATH_BLOCKED
        {
            /**
             * NO_ACCESS_LEARNING_PATH_BLOCKED is error level, unlike the SCO timing refusals just
             * before it, which are warnings.
             */
            public static final String name = "EA_NO_ACCESS_LEARNING_PATH_BLOCKED";
            public static final char severity = LogStatusConstants.SEVERITY_ERROR;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class INVALID_EMAIL_ACTION_IN_PROGRESS
        {
            /**
             * INVALID_EMAIL_ACTION_IN_PROGRESS and INVALID_RECORDING_JOB_IN_PROGRESS both signal
             * that work is still running, and both are warnings. The same holds for
             * RECORDING_IS_IN_PROGRESS and SEMINAR_SESSION_IS_RUNNING further down.
             */
            public static final String name = "WA_INVALID_EMAIL_ACTION_IN_PROGRESS";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class INVALID_TELEPHONY_FIELD
        {
            public static final String name = "WA_INVALID_TELEPHONY_FIELD";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class INVALID_RECORDING_JOB_IN_PROGRESS
        {
            public static final String name = "WA_INVALID_RECORDING_JOB_IN_PROGRESS";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class INVALID_PASSCODE
        {
            public static final String name = "WA_INVALID_PASSCODE";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class RTMP_SVC_BLOCKED
        {
            /**
             * All four RTMP_SVC entries are information level. Even the BLOCKED outcome is
             * recorded as information, not as a warning.
             */
            public static final String name = "IA_RTMP_SVC_BLOCKED";
            public static final char severity = LogStatusConstants.SEVERITY_INFORMATION;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class RTMP_SVC_REQUEST
        {
            public static final String name = "IA_RTMP_SVC_REQUEST";
            public static final char severity = LogStatusConstants.SEVERITY_INFORMATION;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class RTMP_SVC_START
        {
            public static final String name = "IA_RTMP_SVC_START";
            public static final char severity = LogStatusConstants.SEVERITY_INFORMATION;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class RTMP_SVC_CLOSED
        {
            public static final String name = "IA_RTMP_SVC_CLOSED";
            public static final char severity = LogStatusConstants.SEVERITY_INFORMATION;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class MEETING_TMP_READ
        {
            /**
             * The MEETING_TMP and MEETING_BACKUP_START/END entries are information level. Of the
             * meeting access entries here, only MEETING_BACKUP_ERROR raises the level to error.
             */
            public static final String name = "IA_MEETING_TMP_READ";
            public static final char severity = LogStatusConstants.SEVERITY_INFORMATION;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class MEETING_TERMS_ACCEPTED
        {
            public static final String name = "IA_MEETING_TERMS_ACCEPTED";
            public static final char severity = LogStatusConstants.SEVERITY_INFORMATION;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class MEETING_TMP_WRITTEN
        {
            public static final String name = "IA_MEETING_TMP_WRITTEN";
            public static final char severity = LogStatusConstants.SEVERITY_INFORMATION;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class MEETING_BACKUP_START
        {
            public static final String name = "IA_MEETING_BACKUP_START";
            public static final char severity = LogStatusConstants.SEVERITY_INFORMATION;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class MEETING_BACKUP_END
        {
            public static final String name = "IA_MEETING_BACKUP_END";
            public static final char severity = LogStatusConstants.SEVERITY_INFORMATION;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class MEETING_BACKUP_ERROR
        {
            public static final String name = "EA_MEETING_BACKUP_ERROR";
            public static final char severity = LogStatusConstants.SEVERITY_ERROR;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class CQ_CONTENT
        {
            /**
             * The name CQ_CONTENT begins with two letters that do not pair a severity char with a
             * category char the way IA_ or ES_ do. Its level comes only from its severity field,
             * which is information.
             */
            public static final String name = "CQ_CONTENT";
            public static final char severity = LogStatusConstants.SEVERITY_INFORMATION;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class LIMIT_REACHED
        {
            /**
             * From LIMIT_REACHED onward, many name strings carry no two-letter prefix. The
             * severity and category fields are then the only place where level and kind appear.
             */
            public static final String name = "LIMIT_REACHED";
            public static final char severity = LogStatusConstants.SEVERITY_ERROR;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class CANCELLED
        {
            /**
             * CANCELLED is error level, while OPERATION_CANCELED_ERROR, declared earlier, is a
             * warning. The two cancellation entries are not interchangeable if the recorded level
             * matters.
             */
            public static final String name = "CANCELLED";
            public static final char severity = LogStatusConstants.SEVERITY_ERROR;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class NO_ACCESS_OVER_SOURCE_SCO
        {
            /**
             * The recorded name is NO_ACCESS_SOURCE_SCO, which lacks the OVER in the class name.
             * Searching logs for the class name will not match entries written with it.
             */
            public static final String name = "NO_ACCESS_SOURCE_SCO";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class NAMED_HOST_MEETING_LIMIT
        {
            /**
             * NAMED_HOST_MEETING_LIMIT and NAMED_HOST_VIRTUALCLASSROOM_LIMIT are warnings, while
             * LIMIT_REACHED just above is an error. A limit code's level depends on which entry a
             * caller picks.
             */
            public static final String name = "NAMED_HOST_MEETING_LIMIT";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class NAMED_HOST_VIRTUALCLASSROOM_LIMIT
        {
            public static final String name = "NAMED_HOST_VIRTUALCLASSROOM_LIMIT";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class RECORDING_DOWNLOAD_IN_PROGRESS
        {
            public static final String name = "WA_RECORDING_DOWNLOAD_IN_PROGRESS";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };
        
        public static class RECORDING_IS_IN_PROGRESS
        {
            public static final String name = "WA_RECORDING_IS_IN_PROGRESS";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class INVALID_TYPE
        {
            public static final String name = "WA_INVALID_TYPE";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        }
        /**
         * Some entries are declared final and most are not. Since each nested class holds only
         * static constants and is used as a namespace, final only blocks subclassing and changes
         * no value.
         */
        public static final class ILLEGAL_CURR_RESOURCE_FOLDER
        {
            public static final String name = "WA_ILLEGAL_CURR_RESOURCE_FOLDER";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        }

        public static final class ILLEGAL_MOVING_LINKED_COURSE_NOT_ALLOWED
        {
            /**
             * The name string drops the ILLEGAL_ that the class name has, so a log line reads
             * WA_MOVING_LINKED_COURSE_NOT_ALLOWED.
             */
            public static final String name = "WA_MOVING_LINKED_COURSE_NOT_ALLOWED";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        }

        public static class NAMED_WEBINAR_GROUP_OPERATION_ERROR
        {
            /**
             * The named-webinar-group, authentication service, cloud storage and licence-model
             * entries from here on are all warning-level access codes. Failures of those services
             * are therefore not logged at error level.
             */
            public static final String name = "NAMED_WEBINAR_GROUP_OPERATION_ERROR";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };
        
        public static class OKTA_AUTHENTICATION_SERVICE_ERROR
        {
            public static final String name = "OKTA_AUTHENTICATION_SERVICE_ERROR";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };
        public static class CLOUD_STOR_SERVICE_ERROR
        {
            public static final String name = "CLOUD_STOR_SERVICE_ERROR";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class LICENSE_MODEL_FEATURE_OPERATION_ERROR
        {
            public static final String name = "LICENSE_MODEL_FEATURE_OPERATION_ERROR";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };
         public static class LICENSE_MODEL_MEETING_FEATURE_OPERATION_ERROR
        {
            /**
             * The meeting-specific licence-model entry has the same level and category as the
             * general one above it. Only the name separates a meeting feature failure from any
             * other feature failure.
             */
            public static final String name = "LICENSE_MODEL_MEETING_FEATURE_OPERATION_ERROR";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static final class ILLEGAL_ADDING_GROUP_TO_NAMED_GROUP_NOT_ALLOWED
        {
            /**
             * As with the linked-course entry, the name omits the ILLEGAL_ of the class name, so
             * logs show WA_ADDING_GROUP_TO_NAMED_GROUP_NOT_ALLOWED.
             */
            public static final String name = "WA_ADDING_GROUP_TO_NAMED_GROUP_NOT_ALLOWED";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        }

        public static final class SEMINAR_SESSION_IS_RUNNING
        {
            public static final String name = "SEMINAR_SESSION_IS_RUNNING";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        }
        
        public static class ECOMMERCE_ERROR
        {
            /**
             * ECOMMERCE_ERROR is a warning-level access code, despite ERROR in its name. Its level
             * comes from the severity field alone.
             */
            public static final String name = "ECOMMERCE_ERROR";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class MEETING_USERS_SEMINAR_MOVE_ERROR
        {
            public static final String name = "MEETING_USERS_SEMINAR_MOVE_ERROR";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class VERIFY_MEETING_USERS_SEMINAR_MOVE
        {
            /**
             * VERIFY_MEETING_USERS_SEMINAR_MOVE is information level, while the two seminar move
             * failures around it are warnings. A check and a failed move can therefore be told
             * apart by level as well as by name.
             */
            public static final String name = "VERIFY_MEETING_USERS_SEMINAR_MOVE";
            public static final char severity = LogStatusConstants.SEVERITY_INFORMATION;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class SEMINAR_MOVE_ERROR
        {
            public static final String name = "SEMINAR_MOVE_ERROR";
            public static final char severity = LogStatusConstants.SEVERITY_WARNING;
            public static final char category = LogStatusConstants.TYPE_ACCESS;
        };

        public static class AUDIO_DOWNLOAD_ABORTED
        {
            /**
             * This is the only system-category entry declared after the access block. Code or
             * readers that treat the first block as the complete set of system codes will miss it.
             */
            public static final String name = "ES_AUDIO_DOWNLOAD_ABORTED";
            public static final char severity = LogStatusConstants.SEVERITY_ERROR;
            public static final char category = LogStatusConstants.TYPE_SYSTEM;
        };
    }
}
