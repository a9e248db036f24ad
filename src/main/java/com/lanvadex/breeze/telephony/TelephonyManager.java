/*
 * Serves the telephony actions: audio providers, their fields, dial-in steps, conference numbers
 * and messages, per-user audio profiles and remote-recording settings, plus static helpers for
 * meetings and recordings. Loading the class constructs one instance of each nested ActionHandler.
 * Most handlers check a permission through ctx.checkPermissions, but several skip it when the
 * request carries a "shared-secret" equal to ConfigProperty.telephonyServiceSharedSecret, then
 * read and write through TelephonyDAL and ctx.update. Profile updates for integrated providers are
 * validated by the telephony service, whose reply supplies the stored field values and conference
 * numbers. updateDB raises a flag for one schema version, and startup acts on it afterwards, so
 * updateDB must run before startup.
 */
package com.lanvadex.breeze.telephony;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.AccountDAL;
import com.adobe.connect.dal.MeetingDAL;
import com.adobe.connect.dal.PrincipalDAL;
import com.adobe.connect.dal.ScoDAL;
import com.adobe.connect.dal.TelephonyDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.DBConnection;
import com.lanvadex.airspeed.db.ModuleDBUpdator;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.ui.LocalizedTelephonyMessages;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.builder.ActionManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclTeleProvider;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.Field;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.TeleDialInInfo;
import com.lanvadex.breeze.model.TeleProfileConfNumber;
import com.lanvadex.breeze.model.TeleProvider;
import com.lanvadex.breeze.model.TeleProviderConfNumber;
import com.lanvadex.breeze.model.TeleProviderField;
import com.lanvadex.breeze.model.TeleProviderMessage;
import com.lanvadex.breeze.model.TeleUserProfile;
import com.lanvadex.breeze.sco.ScoManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Element;
import org.owasp.esapi.ESAPI;

/**
 * Is both an action dispatcher and a database-update hook; the handler logic lives in the nested
 * classes and the shared static helpers below them.
 */
public class TelephonyManager extends ActionDispatcher implements ModuleDBUpdator {
    private static final Logger logger = LogManager.getLogger(TelephonyManager.class);
    public static final String TELEPHONY_ID = "x-tel-user-id";
    public static final String TELEPHONY_PASSWORD = "x-tel-password";
    public static final String TELEPHONY_PASSWORD_PREFIX = "#C$F%P@E!";
    public static final int MAX_DB_MULTIPLE_DIALIN_FIELDS = 6;
    /**
     * Request key read by updateProviderField: when true and no xml name is given, the field's xml
     * name is built as "x-tel-" followed by the field id.
     */
    private static final String AUTO_GENERATE_XMLNAME = "auto-generate-xmlname";
    /**
     * Same key name as the literal "new-provider" flag that ProviderConfNumberUpdate and
     * ProviderDialInInfoUpdate read to decide whether existing rows are deleted first.
     */
    private static final String IS_NEW_PROVIDER = "new-provider";
    /**
     * Holds the first TelephonyManager built; null until the constructor has run once, and later
     * instances do not replace it.
     */
    private static TelephonyManager m_defaultInstance = null;
    /**
     * Set only by updateDB when it sees the migration version, and read by startup to decide
     * whether the migration runs.
     */
    private boolean m_doRunWhitestoneTelephonyMigration = false;

    /**
     * Asks the telephony service to fetch a recording's audio, then schedules a build action for
     * the sco whatever the outcome. URLs that fail the ESAPI HTTPURL check are logged and dropped;
     * the rest go to the service with the sco id, headers and adaptor id. The host actually used
     * (or null when both attempts fail) is stored on the scheduled action, so later code can find
     * the server that holds the audio.
     */
    public static void addPendingAudioDownload(String telephonyHost, Context ctx, Id scoId, String[] downloadURLs, String[] headers, String adaptorId) throws Exception {
        ArrayList<String> validdownloadURLs = new ArrayList<>();
        // A null URL throws inside the try when its length is read, so it is logged as invalid
        // instead of aborting the loop.
        for (String url : downloadURLs) {
            try {
                if (!ESAPI.validator().isValidInput("URLContext", url, "HTTPURL", url.length(), false)) {
                    logger.warn(
                            ("adaptorId: " + adaptorId) + "  " + "Calling doPendingAudioDownload() with invalid filename=" +
                                    url);
                } else {
                    validdownloadURLs.add(url);
                }
            } catch (Exception e) {
                logger.warn(
                        ("adaptorId: " + adaptorId) + " " + "Calling doPendingAudioDownload() with invalid filename=" +
                                url);
            }
        }
        // Accepted URLs keep their request order; if every URL is rejected an empty array is still
        // sent to the service.
        String[] validDownloadURLs = validdownloadURLs.toArray(new String[validdownloadURLs.size()]);
        Map<String, Object> serviceCallParameters = new HashMap();
        serviceCallParameters.put("adaptor-id", adaptorId);
        serviceCallParameters.put("sco-id", Long.toString(scoId.getDatabaseId()));
        serviceCallParameters.put("download-urls", validDownloadURLs);
        serviceCallParameters.put("headers", headers);
        try {
            // The service's return value replaces telephonyHost, so the host saved on the action
            // is the one the service reports, not necessarily the one passed in.
            telephonyHost = TelephonyServiceManager.callTelephonyService(telephonyHost, ctx, "add-pending-audio-download",
                    serviceCallParameters);
        } catch (Exception ex) {
            try {
                // Second attempt passes a null host, leaving the choice of server to
                // TelephonyServiceManager.
                telephonyHost = TelephonyServiceManager.callTelephonyService(null, ctx, "add-pending-audio-download",
                        serviceCallParameters);
            } catch (Exception ex2) {
                // A null host is what gets written to the action field when both calls fail.
                telephonyHost = null;
                logger.info(ex2);
            }
        } finally {
            // The finally block runs after success or after both failures, so a build action is
            // scheduled in every case where the service errors are caught; an exception thrown
            // here still propagates.
            Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone("GMC"));
            calendar.setTime(ctx.getDate());
            // Delay in hours from TELEPHONY_RECORDING_RECOVERY_TIME, default 3. Example: context
            // date 10:00 with the property absent gives a scheduled time of 13:00; a value of "5"
            // gives 15:00. A non-numeric value throws NumberFormatException.
            int retryHours =
                    ConfigProperty.getPropertyMap().containsKey("TELEPHONY_RECORDING_RECOVERY_TIME") ? Integer.parseInt(ConfigProperty.getPropertyMap().get("TELEPHONY_RECORDING_RECOVERY_TIME")) :
                            3;
            calendar.add(Calendar.HOUR, retryHours);
            // The build action is created through the "action-update" dispatch with the sco as its
            // ACL id, type build and status new.
            ActionRequest req = new ActionRequest(new HashMap(), ctx);
            ActionResponse resp = new ActionResponse();
            req.set(Action.DATE_SCHEDULED, calendar.getTime());
            req.set(Action.ACL_ID, scoId);
            req.set(Action.TYPE, Action.TYPE_BUILD);
            req.set(Action.STATUS, Action.STATUS_NEW);
            ctx.dispatch("action-update", req, resp);
            // The action created by the dispatch provides the id that keys the AclField below.
            Action action = (Action) resp.getResponse("action");
            // Stores the telephony host as the AF_TELE_SERVER field of the new action, not of the
            // sco.
            AclField aclField = new AclField();
            aclField.set(AclField.ID, action.getId(Action.ID));
            aclField.set(AclField.FIELD_ID, FieldName.AF_TELE_SERVER);
            aclField.set(AclField.VALUE, telephonyHost);
            ctx.update(aclField);
        }
    }

    static {
        // Runs once when the class loads and constructs one instance of each of the 22 nested
        // handler classes; the instances are not stored in this class.
        new ProviderList();
        new ProviderInfo();
        new ProviderDelete();
        new ProviderUpdate();
        new ProviderConfNumberUpdate();
        new ProviderDialInInfoUpdate();
        new TelephonyManager.ProviderFieldDelete();
        new TelephonyManager.ProviderFieldUpdate();
        new TelephonyManager.ProviderFieldList();
        new ProfileList();
        new ProfileInfo();
        new ProfileDelete();
        new ProfileUpdate();
        new TelephonyManager.ProviderFieldsUpdate();
        new TelephonyManager.AudioDownloadComplete();
        new TelephonyManager.EnabledProviderList();
        new TelephonyManager.TelephonyMessageUpdate();
        new TelephonyManager.ProfileConfNumberOrderUpdate();
        new TelephonyManager.ProfileDialInNumberUpdate();
        new TelephonyManager.ProviderRemoteRecordingUpdate();
        new TelephonyManager.ProviderRemoteRecordingList();
        new TelephonyManager.TelephonyCustomFields();
    }

    /**
     * Only the first constructed instance becomes the default; any later instance leaves
     * m_defaultInstance unchanged.
     */
    public TelephonyManager() {
        if (m_defaultInstance == null) {
            m_defaultInstance = this;
        }
    }

    /**
     * Fills resp with a profile and, on request, its provider details. The profile info is first
     * looked up for the given account; if that yields NoData the profile's own principal is used
     * instead, and whichever owner worked is reused for the provider lookup. With
     * list-provider-details true it adds provider info, filtered provider fields and dial-in
     * numbers: the profile's own numbers, sorted, or the provider's numbers when the profile has
     * none.
     */
    public static void addProfileDetails(Context ctx, Id profileId, Id accountId, ActionRequest req,
                                         ActionResponse resp) throws Exception {
        Row profileFetchRow = ctx.fetch(new TeleUserProfile(profileId));
        TeleUserProfile profile = new TeleUserProfile(ctx, profileFetchRow);
        profile.getResultMap();
        Row profileRow = null;
        Id principalId = null;
        // principalId stays null when the account lookup succeeds; that null is what later selects
        // the account-based provider lookup.
        try {
            profileRow = TelephonyDAL.getProfileInfoById(ctx, profileId, accountId);
        } catch (StatusException.NoData nde) {
            principalId = profileFetchRow.getId(TeleUserProfile.PRINCIPAL_ID);
            profileRow = TelephonyDAL.getProfileInfoById(ctx, profileId, principalId);
        }
        resp.add("telephony-profile", profileRow);
        resp.add("telephony-profile-fields", profile);
        if (req.contains("list-provider-details") && req.getBoolean("list-provider-details")) {
            Id providerId = profileRow.getId(TeleUserProfile.PROVIDER_ID);
            Row providerRow = null;
            if (principalId == null) {
                providerRow = TelephonyDAL.getProviderInfo(ctx, providerId, accountId);
            } else {
                providerRow = TelephonyDAL.getProviderInfo(ctx, providerId, principalId);
            }
            resp.add("telephony-provider-info", providerRow);
            Rows providerRows = TelephonyDAL.getProviderFields(ctx, providerId, new Filter(req));
            resp.add("telephony-provider-fields", "field", providerRows);
            Row profileInfoRow = ctx.fetch(new TeleUserProfile(profileId));
            // Toll-free numbers are hidden according to the stored profile unless the request
            // supplies override-tollfree, which wins.
            Boolean bExcludeTollFree = profileInfoRow.getBoolean(TeleUserProfile.HIDE_TOLL_FREE);
            if (req.contains("override-tollfree")) {
                bExcludeTollFree = req.getBoolean("override-tollfree");
            }
            Rows numberRows = TelephonyDAL.getProfileDialInNumbers(ctx, profileId, bExcludeTollFree);
            if (numberRows.rowCount() > 0) {
                // Orders numbers by LIST_ORDER ascending, places rows with an order before rows
                // without, and breaks ties (or both unordered) by location, case-insensitive, with
                // a null location first. Example: orders 2 and 1 give 1 first; order 1 versus no
                // order puts the ordered row first; two unordered rows "berlin" and "Athens" give
                // "Athens" first.
                Comparator<Row> rowComparator = new Comparator<Row>() {
                    public int compare(Row row1, Row row2) {
                        try {
                            Boolean bHasListIdx1 = !row1.isNull(TeleProfileConfNumber.LIST_ORDER);
                            Boolean bHasListIdx2 = !row2.isNull(TeleProfileConfNumber.LIST_ORDER);
                            Boolean bUseLocationComparison = false;
                            if (bHasListIdx1 && bHasListIdx2) {
                                long listIdx1 = row1.getLong(TeleProfileConfNumber.LIST_ORDER);
                                long listIdx2 = row2.getLong(TeleProfileConfNumber.LIST_ORDER);
                                if (listIdx1 < listIdx2) {
                                    return -1;
                                }
                                if (listIdx1 > listIdx2) {
                                    return 1;
                                }
                                bUseLocationComparison = true;
                            } else if (bHasListIdx1 || bHasListIdx2) {
                                return bHasListIdx1.booleanValue() ? -1 : 1;
                            }
                            if ((bHasListIdx1 || bHasListIdx2) && !bUseLocationComparison) {
                                return 0;
                            }
                            String value1 = row1.getString(TeleProfileConfNumber.LOCATION);
                            String value2 = row2.getString(TeleProfileConfNumber.LOCATION);
                            // Both locations null compare equal; a single null location sorts
                            // before any text.
                            if (null == value1 && null == value2) {
                                return 0;
                            }
                            if (null == value1) {
                                return -1;
                            }
                            if (null == value2) {
                                return 1;
                            }
                            return String.CASE_INSENSITIVE_ORDER.compare(value1, value2);
                        } catch (Exception ex) {
                            TelephonyManager.logger.warn("Failed to compare rows!!",
                                    ex);
                        }
                        return 0;
                    }
                };
                // sort returns the sorted Rows, which replaces the unsorted list before it is
                // added.
                numberRows = numberRows.sort(rowComparator);
                resp.add("telephony-provider-conf-numbers", "number", numberRows);
            } else {
                // Fallback when the profile has no numbers of its own: the provider's numbers,
                // added only if there are any.
                numberRows = TelephonyDAL.getDialInNumbers(ctx, providerId);
                if (numberRows.rowCount() > 0) {
                    resp.add("telephony-provider-conf-numbers", "number", numberRows);
                }
            }
        }
    }

    /**
     * Encodes only spaces, as %20; other characters are left as they are. Example: "dial in.wav"
     * becomes "dial%20in.wav". A null url throws NullPointerException.
     */
    public static String fixTelephonyURLFieldValue(String url) {
        return url.replace(" ", "%20");
    }

    /**
     * Returns null until a TelephonyManager has been constructed.
     */
    public static TelephonyManager getDefaultInstance() {
       return m_defaultInstance;
    }

    /**
     * Parses a decimal string into an Id whose database id is that number; "42" gives an Id
     * returning 42, while non-numeric text throws NumberFormatException before any Id is built.
     */
    public static Id getIdFromString(String idString) throws Exception {
        long longValue = Long.parseLong(idString);
        return new Id() {
            public long getDatabaseId() throws StatusException.Invalid {
                return longValue;
            }
        };
    }

    /**
     * Passes no filter and true as the last argument, the same as the handlers' list calls.
     */
    public static Rows getProvidersByAclAndStatus(Context ctx, String aclId,
                                                  String providerStatus) throws Exception {
        return TelephonyDAL.getProvidersByAclAndStatus(ctx, aclId, providerStatus, null, true);
    }

    public static Rows getProvidersByAclStatusAndAdaptorId(Context ctx, String aclId, String providerStatus,
                                                           String adaptorId) throws Exception {
        return TelephonyDAL.getProvidersByAclStatusAndAdaptorId(ctx, aclId, providerStatus, adaptorId, null, true);
    }

    /**
     * Returns the text "true" or "false": the sco's account id is used to ask whether its meeting
     * profile is active.
     */
    public static String getTelephonyStatus(Context ctx, Id scoId) throws Exception {
        String status = "true";
        Row scoInfo = ctx.fetch(new Sco(scoId));
        if (!hasActiveTelephonyProfile(ctx, scoId, scoInfo.getString(Sco.ACCOUNT_ID))) {
            status = "false";
        }
        return status;
    }

    /**
     * A meeting counts as having active telephony only when its AF_TELEPHONY_PROFILE field exists,
     * is non-null and TelephonyDAL reports that profile active for the account; a missing field
     * row is logged and answers false.
     */
    public static boolean hasActiveTelephonyProfile(Context ctx, Id meetingScoId, String accountId) throws Exception {
        String profileId = null;
        try {
            profileId = ctx.fetch(new AclField(meetingScoId, FieldName.AF_TELEPHONY_PROFILE)).getString(AclField.VALUE);
            if (profileId == null) {
                return false;
            }
        } catch (StatusException.NoData nde) {
            logger.info(nde);
            return false;
        }
        return TelephonyDAL.isActiveProfile(ctx, profileId, accountId);
    }

    /**
     * Thin wrapper that lets other code detach meetings from the profiles of one provider within
     * one account.
     */
    public static void removeMeetingAssociationOfProfileByProviderAndAccountId(Context ctx, Id providerId,
                                                                               Id accountId) throws Exception {
        TelephonyDAL.removeMeetingAssociationOfProfileByProviderAndAccountId(ctx, providerId, accountId);
    }

    /**
     * Thin wrapper that sets the status of the profiles of one provider within one account.
     */
    public static void setStatusOfProfilesByProviderAndAccountId(Context ctx, Id providerId, Id accountId,
                                                                 String status) throws Exception {
        TelephonyDAL.setStatusOfProfilesByProviderAndAccountId(ctx, providerId, accountId, status);
    }

    /**
     * The migration runs only when updateDB flagged the migration version earlier in the same
     * process, so updateDB must be called before startup.
     */
    @Override
    public void startup(Context ctx) throws Exception {
        if (m_doRunWhitestoneTelephonyMigration) {
            runWhitestoneTelephonyMigration(ctx);
        }
    }

    /**
     * Only records that the migration is due; the actual work waits for startup, when a Context is
     * available. The match is exact equality with the configured version.
     */
    @Override
    public void updateDB(long version, DBConnection connection) {
        if (version == ConfigProperty.whitestoneTelephonyUpdateVersion) {
            m_doRunWhitestoneTelephonyMigration = true;
        }
    }

    /**
     * Sends the profile's field values to the telephony service for checking. Each request row
     * contributes FIELD_ID mapped to VALUE, alongside adaptor-id; a later row with the same field
     * id overwrites an earlier one in the map. The returned element is what ProfileUpdate parses
     * for field values and conference numbers.
     */
    public static Element validateProfileUsingService(Context ctx, ActionRequest req,
                                                      String adaptorId) throws Exception {
        Map<String, Object> serviceCallParameters = new HashMap();
        serviceCallParameters.put("adaptor-id", adaptorId);
        req.getString(AclField.ID);
        Iterator i = req.getRows().iterator();
        while (i.hasNext()) {
            Row row = (Row) i.next();
            String fieldId = row.getString(AclField.FIELD_ID);
            String value = row.getString(AclField.VALUE);
            serviceCallParameters.put(fieldId, value);
        }
        return TelephonyServiceManager.callTelephonyService(ctx, "validate-profile",
                serviceCallParameters);
    }

    /**
     * A meeting with no profile field, or a profile whose provider cannot be found, raises NoData,
     * which is turned into IllegalOperation on Sco.ID.
     */
    protected static String getAdaptorIdForMeeting(Context ctx, Id meetingScoId) throws Exception {
        try {
            Row adaptorRow = getProviderForMeeting(ctx, meetingScoId);
            return adaptorRow.getString(TeleProvider.ADAPTOR_ID);
        } catch (StatusException.NoData e) {
            throw new StatusException.Invalid.IllegalOperation(Sco.ID, 4);
        }
    }

    /**
     * Creates a profile for a principal in the same order ProfileUpdate uses: an Acl parented and
     * owned by the principal (its generated id becomes the profile id), a MANAGE entry for the
     * principal, then an enabled TeleUserProfile naming the provider. The Acl must be stored first
     * because its id keys the other two records.
     */
    private Id createProfile(Context ctx, Id principalId, String profileName, Id providerId) throws Exception {
        Acl profileAcl = new Acl();
        profileAcl.set(Acl.PARENT_ID, principalId);
        profileAcl.set(Acl.OWNER_PRINCIPAL_ID, principalId);
        ctx.update(profileAcl);
        Id profileId = profileAcl.getId(Acl.ID);
        AclEntry aclEntry = new AclEntry();
        aclEntry.set(AclEntry.PRINCIPAL_ID, principalId);
        aclEntry.set(AclEntry.ID, profileId);
        aclEntry.set(AclEntry.PERMISSION, AclEntry.MANAGE);
        ctx.update(aclEntry);
        TeleUserProfile profile = new TeleUserProfile(profileId);
        profile.set(TeleUserProfile.PROVIDER_ID, providerId);
        profile.set(TeleUserProfile.PRINCIPAL_ID, principalId);
        profile.set(TeleUserProfile.PROFILE_NAME, profileName);
        profile.set(TeleUserProfile.PROFILE_STATUS, TeleUserProfile.STATUS_ENABLED);
        ctx.update(profile);
        return profileId;
    }

    /**
     * Disables a provider's profiles when a field update makes a required, user-specified field
     * appear or change. Only a new row with both flags true can trigger it: with no stored field
     * it always triggers; with a stored field it triggers when the stored REQUIRED or
     * USER_SPECIFIED differs. Example: stored required=true, user-specified=false, new both true
     * disables; a new row with required=false never does. Triggering detaches meetings and marks
     * the profiles "disabled".
     */
    private static void disableProfilesIfProviderFieldChanged(Context ctx, Row providerFieldRow,
                                                              Row newFieldRow) throws Exception {
        boolean disableProfileFlag = false;
        boolean isReqiredField = false;
        boolean isUserSpecified = false;
        // A flag missing from the new row counts as false, so the row cannot trigger disabling.
        if (newFieldRow.contains(TeleProviderField.REQUIRED)) {
            isReqiredField = newFieldRow.getBoolean(TeleProviderField.REQUIRED);
        }
        if (newFieldRow.contains(TeleProviderField.USER_SPECIFIED)) {
            isUserSpecified = newFieldRow.getBoolean(TeleProviderField.USER_SPECIFIED);
        }
        if (providerFieldRow != null) {
            if (isReqiredField && isUserSpecified) {
                if (isReqiredField != providerFieldRow.getBoolean(TeleProviderField.REQUIRED)) {
                    disableProfileFlag = true;
                }
                if (isUserSpecified != providerFieldRow.getBoolean(TeleProviderField.USER_SPECIFIED)) {
                    disableProfileFlag = true;
                }
            }
        } else if (isReqiredField && isUserSpecified) {
            disableProfileFlag = true;
        }
        if (disableProfileFlag) {
            TelephonyDAL.removeMeetingAssociationOfProfileByProviderID(ctx, newFieldRow.getId(TeleProvider.PROVIDER_ID));
            TelephonyDAL.setStatusOfProfilesByProviderID(ctx, newFieldRow.getId(TeleProvider.PROVIDER_ID),
                    "disabled");
        }
    }

    /**
     * Returns the id of an existing profile of the principal matching the required field ids, or
     * null when the lookup raises NoData.
     */
    private Id findMatchingProfile(Context ctx, Id scoId, Id principalId,
                                   List<Long> requiredFieldIds) throws Exception {
        try {
            return TelephonyDAL.getMatchingProfile(ctx, scoId, principalId, requiredFieldIds).getId(TeleUserProfile.PROFILE_ID);
        } catch (StatusException.NoData nde) {
            return null;
        }
    }

    /**
     * Finds the sco owner by three lookups in turn: the ACL owner, then a shortcut owner, then an
     * owner by permissions. The first lookup that returns a row wins; null means all three raised
     * NoData and the caller skips the sco.
     */
    private Id findScoOwnerPrincipal(Context ctx, Id scoId) throws Exception {
        try {
            return ACLDAL.getScoOwnerPrincipal(ctx, scoId).getId(Acl.OWNER_PRINCIPAL_ID);
        } catch (StatusException.NoData nde) {
            try {
                return ScoDAL.getScoOwnerByShortcut(ctx, scoId).getId(Principal.ID);
            } catch (StatusException.NoData ndeShortcuts) {
                try {
                    return ACLDAL.getScoOwnerByPermissions(ctx, scoId).getId(Principal.ID);
                } catch (StatusException.NoData ndeHostPermission) {
                    return null;
                }
            }
        }
    }

    /**
     * Returns true for any provider; the arguments are not read.
     */
    private static boolean getDisableOnDisableFlag(Context ctx, Id providerId) throws Exception {
        return true;
    }

    /**
     * Returns true for any provider; the arguments are not read.
     */
    private static boolean getDisableOnEditFlag(Context ctx, Id providerId) throws Exception {
        return true;
    }

    /**
     * Returns the stored provider-field row, or null when fieldId is null or no row exists;
     * callers treat null as a new field.
     */
    private static Row getExistingFieldRow(Context ctx, Id fieldId, Id providerId) throws Exception {
        if (fieldId == null) {
            return null;
        }
        Row providerFieldRow = null;
        try {
            providerFieldRow = ctx.fetch(new TeleProviderField(fieldId, providerId));
        } catch (StatusException.NoData nde) {
            providerFieldRow = null;
        }
        return providerFieldRow;
    }

    /**
     * Returns the id of the first field with this xml name, or null when the name is null or no
     * field has it.
     */
    private static Id getFieldIdByXMLName(Context ctx, String fieldName) throws Exception {
        if (fieldName == null) {
            return null;
        }
        Rows fields = AccountDAL.getFieldByXmlName(ctx, fieldName);
        if (fields.rowCount() > 0) {
            Row field = fields.iterator().next();
            return field.getId(FieldName.ID);
        }
        return null;
    }

    /**
     * Raises NoData when the meeting has no profile field; getAdaptorIdForMeeting relies on that.
     */
    private static String getProfileIdForMeeting(Context ctx, Id meetingScoId) throws Exception {
        return ctx.fetch(new AclField(meetingScoId, FieldName.AF_TELEPHONY_PROFILE)).getString(AclField.VALUE);
    }

    private static Row getProviderForMeeting(Context ctx, Id meetingScoId) throws Exception {
        String profileId = getProfileIdForMeeting(ctx, meetingScoId);
        return getProviderForProfile(ctx, profileId);
    }

    private static Row getProviderForProfile(Context ctx, String profileId) throws Exception {
        return TelephonyDAL.getProviderByProfileId(ctx, profileId);
    }

    /**
     * Reports whether replacing the provider's fields would change what users must enter. Only new
     * fields that are both required and user-specified count: such a field not found among the old
     * ones (by field id resolved from its xml name) is a change, and so is a matching old field
     * whose REQUIRED or USER_SPECIFIED flag differs. The first change found returns true. A new
     * field whose xml name resolves to no id never matches.
     */
    private static boolean isChangeOldAndNewFieldsInfo(Context ctx, Rows oldFields, List<Row> newFields) throws Exception {
        for (Row newField : newFields) {
            boolean match = false;
            Id newFieldId = getFieldIdByXMLName(ctx, newField.getString(FieldName.XML_NAME));
            // The whole old list is scanned without stopping at the first match, comparing
            // database ids as decimal strings.
            for (Iterator<Row> oldFieldIterator = oldFields.iterator(); oldFieldIterator.hasNext(); ) {
                Row oldField = oldFieldIterator.next();
                if (newFieldId != null) {
                    if ((Long.toString(oldField.getId(TeleProviderField.FIELD_ID).getDatabaseId())).equals(
                            Long.toString(newFieldId.getDatabaseId()))
                            ) {
                        match = true;
                        if (newField.getBoolean(TeleProviderField.REQUIRED) &&
                                newField.getBoolean(TeleProviderField.USER_SPECIFIED)) {
                            if (oldField.getBoolean(TeleProviderField.REQUIRED) !=
                                    newField.getBoolean(TeleProviderField.REQUIRED)) {
                                return true;
                            }
                            if (oldField.getBoolean(TeleProviderField.USER_SPECIFIED) !=
                                    newField.getBoolean(TeleProviderField.USER_SPECIFIED)) {
                                return true;
                            }
                        }
                    }
                }
            }
            if (!match &&
                    (newField.getBoolean(TeleProviderField.USER_SPECIFIED) &&
                            (newField.getBoolean(TeleProviderField.REQUIRED)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Delegates to AccountManager; ctx is not used.
     */
    private static boolean isEnterprise(Context ctx) throws Exception, StatusException.Invalid {
        return AccountManager.isEnterprise();
    }

    /**
     * For each principal the DAL returns for this class name, creates one profile named after the
     * provider and moves all the provider's field values from the principal's ACL onto it.
     */
    private void migratePrincipalProfiles(Context ctx, Id providerId, String className,
                                          List<Long> allFieldIds, String providerName) throws Exception {
        Iterator<Row> principalRowIterator =
                PrincipalDAL.getPrincipalProfileRowsForMigration(ctx, className).iterator();
        while (principalRowIterator.hasNext()) {
            Row principalRow = principalRowIterator.next();
            Id principalId = principalRow.getId(Principal.ID);
// Create the profile
            Id profileId = createProfile(ctx, principalId, providerName, providerId);
// Move the profile fields
            migrateProfileFields(ctx, principalId, profileId, allFieldIds);
        }
    }

    /**
     * Skips the DAL call when the provider has no fields.
     */
    private void migrateProfileFields(Context ctx, Id aclId, Id profileId,
                                      List<Long> allFieldIds) throws Exception {
        if (allFieldIds.size() > 0) {
            ACLDAL.moveProfileFields(ctx, aclId, profileId, allFieldIds);
        }
    }

    /**
     * For each sco the DAL returns for this class name, finds the owner (scos without one are
     * skipped), reuses the owner's profile that matches the required fields, or else creates one
     * named provider name plus sco id, for example "Audio 1234", and moves the sco's field values
     * onto it. The sco is then linked to that profile. A reused profile receives no field values
     * from the sco.
     */
    private void migrateScoProfiles(Context ctx, Id providerId, String className,
                                    List<Long> allFieldIds, List<Long> requiredFieldIds, String providerName) throws
            Exception {
        Iterator<Row> scoRowIterator = ScoDAL.getScoProfileRowsForMigration(ctx, className).iterator();
        while (scoRowIterator.hasNext()) {
            Row scoRow = scoRowIterator.next();
            Id scoId = scoRow.getId(Sco.ID);
// Get the principal_id of the owner of sco
            Id principalId = findScoOwnerPrincipal(ctx, scoId);
            if (principalId != null) {
// See if there is an existing profile
                Id profileId = findMatchingProfile(ctx, scoId, principalId, requiredFieldIds);
                if (profileId == null) {
// No matching profile found, create a new profile and move all the fields
                    profileId = createProfile(ctx, principalId, providerName + " " + scoId.getDatabaseId(), providerId);
                    migrateProfileFields(ctx, scoId, profileId, allFieldIds);
                }
// Associate the profile with this meeting
                MeetingDAL.associateProfileWithMeeting(ctx, profileId, scoId);
            }
        }
    }

    private void runWhitestoneTelephonyMigration(Context ctx) throws Exception {
    }

    /**
     * Collects every provider field id, and separately those both required and user-specified,
     * which findMatchingProfile compares. Principal profiles are created first, so they already
     * exist when migrateScoProfiles looks for a matching profile of each sco owner.
     */
    private void runWhitestoneTelephonyMigration(Context ctx, Id providerId, String className,
                                                 String providerName) throws Exception {
        // A null filter lists all of the provider's fields.
        Rows providerFields = TelephonyDAL.getProviderFields(ctx, providerId, null);
        List<Long> allFieldIds = new ArrayList();
        List<Long> requiredFieldIds = new ArrayList();
        for (Iterator<Row> fieldIterator = providerFields.iterator(); fieldIterator.hasNext(); ) {
            Row fieldRow = fieldIterator.next();
            allFieldIds.add(fieldRow.getId(TeleProviderField.FIELD_ID).getDatabaseId());
            if (fieldRow.getBoolean(TeleProviderField.REQUIRED) &&
                    fieldRow.getBoolean(TeleProviderField.USER_SPECIFIED)) {
                requiredFieldIds.add(fieldRow.getId(TeleProviderField.FIELD_ID).getDatabaseId());
            }
        }
        migratePrincipalProfiles(ctx, providerId, className, allFieldIds, providerName);

        migrateScoProfiles(ctx, providerId, className, allFieldIds, requiredFieldIds, providerName);


    }

    /**
     * Creates or updates one provider field and returns its field id. The provider comes from
     * PROVIDER_ID or, failing that, from ADAPTOR_ID plus NAME, and is written back into row.
     * MODIFY on the provider is required unless the shared secret matches. When the field is new
     * to this provider, a FieldName record is stored first; the TeleProviderField is stored in
     * every case. row is modified in place, which is why both callers pass copies.
     */
    private static Id updateProviderField(Context ctx, Row row, boolean disableProfilesOnChange) throws Exception {
        Id providerId = null;
        Row providerFieldRow = null;
        TeleProviderField providerField = null;
        if ((!row.contains(TeleProviderField.PROVIDER_ID)) &&
                (row.contains(TeleProvider.ADAPTOR_ID)) && (row.contains(TeleProvider.NAME))) {
            providerId = TelephonyDAL.getProviderByAdaptorIdAndName(ctx,
                    row.getString(TeleProvider.ADAPTOR_ID), row.getString(TeleProvider.NAME)).getId(TeleProvider.PROVIDER_ID);
            row.set(TeleProviderField.PROVIDER_ID, providerId);
        } else {
            providerId = row.getId(TeleProviderField.PROVIDER_ID);
        }
        // The shared secret replaces the permission check; any other value, or none, needs MODIFY
        // on the provider.
        if ((!row.contains("shared-secret")) ||
                (!ConfigProperty.telephonyServiceSharedSecret.equals(row.getString("shared-secret")))) {
            ctx.checkPermissions(Context.Perm.MODIFY, providerId);
        }
        // The existing provider-field row is found by explicit field id first, else by the id
        // behind the xml name; with neither, it stays null.
        if (row.contains(FieldName.ID)) {
            providerFieldRow = getExistingFieldRow(ctx, row.getId(FieldName.ID), providerId);
        } else if ((!row.contains(FieldName.ID)) && (row.contains(FieldName.XML_NAME))) {
            providerFieldRow = getExistingFieldRow(ctx, getFieldIdByXMLName(ctx, row.getString(FieldName.XML_NAME)),
                    providerId);
        }

        if (disableProfilesOnChange) {
            disableProfilesIfProviderFieldChanged(ctx, providerFieldRow, row);
        }
        // Entered when the row has no field id or the field is not yet attached to this provider.
        // A row with both an id and an xml name skips the inner block and stores FieldName with
        // the given id.
        if ((!row.contains(FieldName.ID)) || (providerFieldRow == null)) {
            if ((!row.contains(FieldName.XML_NAME)) || (!row.contains(FieldName.ID))) {
                if (row.contains(FieldName.XML_NAME)) {
                    Rows fields = AccountDAL.getFieldByXmlName(ctx,
                            row.getString(FieldName.XML_NAME));
                    // An unknown xml name gets a fresh id; a known one reuses that field's id, so
                    // providers sharing an xml name share one FieldName.
                    if (fields.rowCount() == 0) {
                        row.set(FieldName.ID, ctx.getNextId());
                    } else {
                        row.set(FieldName.ID, fields.getRow().getId(FieldName.ID));
                    }
                } else {
                    // Without an xml name, a field id is taken or generated, and the auto-generate
                    // flag must be true. Example: generated id 5000 gives xml name "x-tel-5000";
                    // without the flag Missing is thrown even when an id was supplied.
                    if (!row.contains(FieldName.ID)) {
                        row.set(FieldName.ID, ctx.getNextId());
                    }
                    if ((row.contains(AUTO_GENERATE_XMLNAME)) &&
                            (row.getBoolean(AUTO_GENERATE_XMLNAME))) {
                        row.set(FieldName.XML_NAME, (
                                "x-tel-" + row.getString(FieldName.ID)));
                    } else {
                        throw new StatusException.Invalid.Missing(FieldName.XML_NAME, 0);
                    }
                }
            }
            // DISABLED is set on the row before both records are built from it, so the new
            // FieldName and the provider field both start enabled.
            row.set(TeleProviderField.DISABLED, false);
            ctx.update(new FieldName(row));
        }
        providerField = new TeleProviderField(row);
        ctx.update(providerField);
        return providerField.getId(FieldName.ID);
    }

    protected static class AudioDownloadComplete extends ActionHandler {
        @Override
        public String getName() {
            return "audio-download-complete";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "TELEPHONY";
        }

        /**
         * Finishes a recording's audio download. Unless the caller is "builder", local-only mode
         * demands a local request. The handler then works in its own Context, closed in finally:
         * it finds the sco's input asset at its highest version and reinstalls it; on success it
         * validates the file name and temp path, then copies the audio into the asset folder. Last
         * it dispatches the build with or without audio. A request without "success" does nothing.
         */
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (ConfigProperty.localhostRequestsOnly && !ctx.getCallerName().equals("builder")) {
                try {
                    ctx.checkLocalRequest();
                } catch (Exception e) {
                    logger.info("audio-download-complete can only be called locally");
                    throw e;
                }
            }
            try {
                // The passed-in context is replaced by a new one; the finally block closes this
                // replacement.
                ctx = new Context("telephony-audio-download");
                Id scoId = req.getId(Sco.ID);
                String successString = req.getString("success");
                boolean success = false;
                if (successString != null) {
                    // Any value other than exactly "true" counts as failure; the asset is still
                    // installed and the build runs without audio.
                    success = "true".equals(successString);
                    ScoAsset scoAsset = new ScoAsset(scoId);
                    long version = ScoManager.getMaxVersion(ctx, scoId);
                    scoAsset.set(ScoAsset.TYPE, ScoAsset.TYPE_INPUT);
                    scoAsset.set(ScoAsset.VERSION, version);
                    Asset inputAsset = null;
                    // The input asset is found from the sco's INPUT asset row at the highest
                    // version; a NoData here is outside the inner try and propagates.
                    Row inputAssetInfo = ctx.fetch(scoAsset);
                    inputAsset = new Asset(ctx.fetch(new Asset(inputAssetInfo.getId(Asset.ID))));
                    try {
                        if (inputAsset != null) {
                            ActionRequest installReq = new ActionRequest(inputAsset, ctx);
                            ctx.dispatch("asset-install", installReq, new ActionResponse());
                            if (success) {
                                String audioFilePath = ConfigProperty.contentPath +
                                        inputAsset.getString(Asset.PHYSICAL_PATH);
                                String targetFileName = req.getString("file");
                                String target = audioFilePath + File.separator + targetFileName;
                                String source = req.getString("tempfile");
                                // The target file name must pass the ESAPI FileName rule (at most
                                // 255 characters) unless skipAudioDownloadFileNameCheck is set.
                                if ((!ConfigProperty.skipAudioDownloadFileNameCheck) &&
                                        (!ESAPI.validator().isValidInput(ctx.getCallerName(), targetFileName,
                                                "FileName", 255, false))) {
                                    throw new StatusException.Invalid.Format("file", 0);
                                }
                                // The audio comes as an upload, kept in the content temp folder
                                if (!new File(source).getCanonicalPath().startsWith(
                                        new File(ConfigProperty.contentTempPath).getCanonicalPath() + File.separator)) {
                                    // Canonical paths resolve ".." and links before the prefix
                                    // test, and the appended separator keeps a sibling folder from
                                    // passing: with temp path /data/tmp, /data/tmp2/a.wav fails
                                    // while /data/tmp/a.wav passes.
                                    throw new StatusException.Invalid.IllegalValue("tempfile", 0);
                                }
                                // The audio lands in the asset's physical path under contentPath,
                                // under the requested file name.
                                ShellUtil.copyFile(new File(source), new File(target));
                            }
                            dispatchBuildInput(ctx, scoId, success);
                        }
                    } catch (StatusException.NoData e) {
                        logger.info("Exception thrown", e);
                    }
                }
            } finally {
                if (ctx != null) {
                    ctx.close();
                }
            }
        }

        /**
         * Dispatches "build-input" with include-audio set to the success flag, runs the queued
         * actions, then updates the sco's pending actions with the same flag. Any Throwable is
         * logged and swallowed, so a failed build does not fail the download notice.
         */
        private static void dispatchBuildInput(Context ctx, Id scoId, boolean success) throws Exception {
            try {
                ActionResponse resp = new ActionResponse();
                ActionRequest req = new ActionRequest(new HashMap(),
                        ctx);
                req.set(Sco.ID, scoId);
                req.set("include-audio", success);
                ctx.dispatch("build-input", req, resp);
                ctx.runQueuedActions();
                ActionManager.updateActionsByAclId(ctx, scoId, success);
            } catch (Throwable t) {
                logger.info(t);
            }
        }
    }

    protected static class ProfileDelete extends ActionHandler {
        @Override
        public String getName() {
            return "telephony-profile-delete";
        }

        @Override
        public int getUpdate() {
            return 0;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "TELEPHONY";
        }

        /**
         * Handles each request row in turn: MODIFY on the profile, then the profile is disabled
         * through TelephonyDAL rather than removed, and its meeting associations are dropped. Log
         * lines are collected in a set and written after the loop, so duplicate profile ids log
         * once, the order is the set's, and a failure on a later row leaves earlier rows changed
         * but unlogged.
         */
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Rows rows = req.getRows();
            Iterator<Row> itr = rows.iterator();
            Set<String> deleteLogs = new HashSet<>();
            while (itr.hasNext()) {
                Row row = itr.next();
                ctx.checkPermissions(Context.Perm.MODIFY, row.getId(TeleUserProfile.PROFILE_ID));
                TelephonyDAL.disableProfileByProfileId(ctx, row.getString(TeleUserProfile.PROFILE_ID));
                TelephonyDAL.removeMeetingAssociationOfProfileByProfileID(ctx, row.getId(TeleUserProfile.PROFILE_ID));

                deleteLogs.add("TelephonyManager, Deleted profile with Id:" +
                        row.getString(TeleUserProfile.PROFILE_ID) + ", by principal: " +
                        String.valueOf(ctx.getUser().getDatabaseId()));
            }

            for(String deleteLog : deleteLogs){
                logger.info(deleteLog);
            }
        }
    }

    protected static class ProfileInfo extends ActionHandler {
        @Override
        public String getName() {
            return "telephony-profile-info";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "TELEPHONY";
        }

        /**
         * Needs a profile id; the account comes from the request or the context. VIEW on the
         * profile is checked before addProfileDetails adds anything to resp.
         */
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (!req.contains(TeleUserProfile.PROFILE_ID)) {
                logger.info("TelephonyManager Request doesn't contain " + TeleUserProfile.PROFILE_ID);
                throw new StatusException.Invalid.Missing(TeleUserProfile.PROFILE_ID, 4);
            }
            Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();
            ctx.checkPermissions(Context.Perm.VIEW, req.getId(TeleUserProfile.PROFILE_ID));
            Id profileId = req.getId(TeleUserProfile.PROFILE_ID);
            addProfileDetails(ctx, profileId, accountId, req, resp);
        }
    }

    protected static class ProfileConfNumberOrderUpdate extends ActionHandler {
        @Override
        public String getName() {
            return "telephony-profile-conf-number-order-update";
        }

        @Override
        public int getUpdate() {
            return 0;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "TELEPHONY";
        }

        /**
         * Rewrites the display order of a profile's conference numbers. The order is reset first,
         * then each row sets its listOrder for the number and location code, tried first as the
         * code in braces, for example "{US}", then as plain "US" if that call fails. A failure of
         * the second call propagates. NoData while reading the rows resets the order again.
         * listOrder is narrowed from long to int.
         */
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id profileId = req.getId(TeleUserProfile.PROFILE_ID);
            ctx.checkPermissions(Context.Perm.MODIFY, profileId);
            TelephonyDAL.resetConfNumberListOrder(ctx, profileId);

            try {
                Iterator i = req.getRows().iterator();
                while (i.hasNext()) {
                    Row row = (Row) i.next();
                    String locCode = "{" + row.getString("loccode") + "}";
                    String confNumber = row.getString("number");
                    int nListOrder = (int) row.getLong("listOrder");
                    try {
                        TelephonyDAL.setConfNumberListOrder(ctx, profileId, locCode, confNumber, nListOrder);
                    } catch (Exception exp) {
                        locCode = row.getString("loccode");
                        TelephonyDAL.setConfNumberListOrder(ctx, profileId, locCode, confNumber, nListOrder);
                    }
                }
            } catch (StatusException.NoData nde) {
                // Nothing to order, fall back to the default list order
                TelephonyDAL.resetConfNumberListOrder(ctx, profileId);
            }
        }
    }

    protected static class ProfileList extends ActionHandler {
        @Override
        public String getName() {
            return "telephony-profile-list";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "TELEPHONY";
        }

        /**
         * Lists the profiles of the given principal, or of the current user when none is given,
         * after a VIEW check; an optional status narrows the list and the request's filter
         * applies.
         */
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id principalId = null;
            if (!req.contains(Principal.ID)) {
                principalId = ctx.getUser();
            } else {
                principalId = req.getId(Principal.ID);
            }
            ctx.checkPermissions(Context.Perm.VIEW, principalId);
            Rows profileRows = TelephonyDAL.getProfileListByPrincipalID(ctx,
                    String.valueOf(principalId.getDatabaseId()),
                    req.contains(TeleUserProfile.PROFILE_STATUS) ?
                            req.getString(TeleUserProfile.PROFILE_STATUS) :
                            null,
                    new Filter(req));

            resp.add("telephony-profiles", "profile", profileRows);
        }
    }

    protected static class ProfileUpdate extends ActionHandler {
        @Override
        public String getName() {
            return "telephony-profile-update";
        }

        @Override
        public int getUpdate() {
            return 0;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "TELEPHONY";
        }

        /**
         * Creates a profile when the request has no profile id, else updates it, then stores its
         * fields and numbers. The owner is the given principal or the current user. Creation needs
         * MODIFY_MY_INFO on the owner, a provider id and a name; the status defaults to enabled.
         * An update needs MODIFY on the profile. Disabling a profile detaches it from meetings.
         * Only a new profile is returned in resp.
         */
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            String profileId = null;
            Id principalId = null;
            boolean newProfile = false;
            if (req.contains(TeleUserProfile.PRINCIPAL_ID)) {
                principalId = req.getId(TeleUserProfile.PRINCIPAL_ID);
            } else {
                principalId = ctx.getUser();
            }
            if (!req.contains(TeleUserProfile.PROFILE_ID)) {
                ctx.checkPermissions(Context.Perm.MODIFY_MY_INFO, principalId);
            } else {
                ctx.checkPermissions(Context.Perm.MODIFY, req.getId(TeleUserProfile.PROFILE_ID));
            }
            if (!req.contains(TeleUserProfile.PROFILE_ID)) {
                if (!req.contains(TeleUserProfile.PROVIDER_ID)) {
                    throw new StatusException.Invalid.Missing(TeleUserProfile.PROVIDER_ID, 4);
                }
                if (!req.contains(TeleUserProfile.PROFILE_NAME)) {
                    throw new StatusException.Invalid.Missing(TeleUserProfile.PROFILE_NAME,
                            0);
                }
                if (!req.contains(TeleUserProfile.PROFILE_STATUS)) {
                    req.set(TeleUserProfile.PROFILE_STATUS, TeleUserProfile.STATUS_ENABLED);
                }
                // Same Acl, MANAGE entry order as createProfile; the generated Acl id is written
                // back into the request so the TeleUserProfile built from req carries it.
                newProfile = true;
                Acl profileAcl = new Acl();
                profileAcl.set(Acl.PARENT_ID, principalId);
                profileAcl.set(Acl.OWNER_PRINCIPAL_ID, principalId);
                ctx.update(profileAcl);
                profileId = profileAcl.getString(Acl.ID);
                req.set(TeleUserProfile.PROFILE_ID, profileId);
                AclEntry aclEntry = new AclEntry();
                aclEntry.set(AclEntry.PRINCIPAL_ID, principalId);
                aclEntry.set(AclEntry.ID, profileId);
                aclEntry.set(AclEntry.PERMISSION, AclEntry.MANAGE);
                ctx.update(aclEntry);
            } else {
                profileId = req.getString(TeleUserProfile.PROFILE_ID);
            }
            // AclField.ID is set to the profile so the request's field rows, and the rows
            // parseProfileFields builds, are stored on the profile's ACL.
            req.set(AclField.ID, profileId);
            if (!req.contains(TeleUserProfile.PRINCIPAL_ID)) {
                req.set(TeleUserProfile.PRINCIPAL_ID, principalId);
            }

            TeleUserProfile teleUserProfile = new TeleUserProfile(req);
            ctx.update(teleUserProfile);

            // A disabled profile loses its meeting associations right away.
            if (TeleUserProfile.DISABLED.equals(teleUserProfile.getString(TeleUserProfile.PROFILE_STATUS))) {
                TelephonyDAL.removeMeetingAssociationOfProfileByProfileID(ctx,
                        teleUserProfile.getId(TeleUserProfile.PROFILE_ID));
            }

            Row providerRow = ctx.fetch(new TeleProvider(req.getId(TeleProvider.PROVIDER_ID)));
            // Four paths. With field values and an integrated provider, the service validates them
            // and its reply supplies the stored values and conference numbers. With field values
            // and another provider type, the request goes straight to acl-field-update. Without
            // field values, a non-integrated provider's numbers are copied to the profile, while
            // an integrated provider is only validated and the reply is not used.
            if (req.contains(AclField.FIELD_ID)) {
                if (providerRow.getString(TeleProvider.PROVIDER_TYPE).equals(TeleProvider.TYPE_INTEGRATED)) {
                    Element serviceResponse = validateProfileUsingService(ctx, req, providerRow.getString(
                            TeleProvider.ADAPTOR_ID));
                    Rows newFieldRows = parseProfileFields(req, serviceResponse);
                    ActionRequest fieldUpdateRequest = new ActionRequest(newFieldRows, ctx);
                    ctx.dispatch("acl-field-update", fieldUpdateRequest, resp);
                    updateProfileConferenceNumbers(serviceResponse, ctx, req);
                } else {
                    ctx.dispatch("acl-field-update", req, resp);
                }
            } else if (!providerRow.getString(TeleProvider.PROVIDER_TYPE).equals(TeleProvider.TYPE_INTEGRATED)) {
                TelephonyDAL.copyTelephonyNumbersFromProvider(ctx,
                        req.getId(TeleUserProfile.PROFILE_ID), req.getId(TeleProvider.PROVIDER_ID));
            } else {
                validateProfileUsingService(ctx, req, providerRow.getString(TeleProvider.ADAPTOR_ID));
            }

            // Numbers supplied in the request are applied last; for an existing profile they
            // replace the stored list.
            updateProfileDialNumbersList(ctx, req, newProfile);

            if (newProfile) {
                logger.info("TelephonyManager Created profile with Id:" + profileId +
                        ", by Principal: " + String.valueOf(ctx.getUser().getDatabaseId()) +
                        ", For Principal: " + String.valueOf(principalId.getDatabaseId()));

                resp.add("telephony-profile", teleUserProfile);
            } else {
                logger.info("TelephonyManager Updated profile with Id:" + profileId +
                        ", by Principal: " + String.valueOf(ctx.getUser().getDatabaseId()));
            }
        }

        /**
         * Acts only when the reply has a conference-number-list. The profile's numbers are deleted
         * even if that list is empty; with entries present the legacy number fields are deleted
         * too, and each entry is stored with list order 0, 1, 2 in reply order. is-toll-free is
         * false unless its text is "true" ignoring case, so a missing element gives false.
         */
        private void updateProfileConferenceNumbers(Element serviceResponse, Context ctx,
                                                    ActionRequest req) throws Exception {
            Element conferenceNumbersElement = serviceResponse.getChild("conference-number-list");
            if (conferenceNumbersElement != null) {
                Id profileId = req.getId(TeleUserProfile.PROFILE_ID);
                TelephonyDAL.deleteProfileConferenceNumbers(ctx, profileId);
                List conferenceNumberElementList = conferenceNumbersElement.getChildren();
                int listorder = 0;
                if ((conferenceNumberElementList != null) && (conferenceNumberElementList.size() > 0)) {
                    TelephonyDAL.deleteLegacyConferenceNumberFields(ctx, profileId);
                    for (Iterator iter = conferenceNumberElementList.iterator(); iter.hasNext(); ) {
                        Object conferenceNumberElement = iter.next();
                        String location = ((Element) conferenceNumberElement).getChildText("location");
                        String number = ((Element) conferenceNumberElement).getChildText("conference-number");
                        String numberType = ((Element) conferenceNumberElement).getChildText("number-type");
                        Boolean isTollFree = Boolean.parseBoolean(
                                ((Element) conferenceNumberElement).getChildText("is-toll-free"));
                        TeleProfileConfNumber profileConfNumber = new TeleProfileConfNumber(profileId, number,
                                location, numberType, isTollFree, listorder);
                        ctx.update(profileConfNumber);
                        listorder++;
                    }
                }
            }
        }

        /**
         * Turns the validation reply into field rows or errors. A status other than ok throws:
         * ext-error becomes ExtError audio-bridge-unavailable or audio-bridge-unknown-error by
         * subcode; any other code throws Invalid holding one TelephonyField error per
         * invalid-field entry, an empty list if none. With ok, each child of profile-values
         * becomes a row on the profile's ACL: element name as field id, text as value, so
         * <pin>1234</pin> gives field "pin" with value "1234".
         */
        private Rows parseProfileFields(ActionRequest req,
                                        Element serviceResponse) throws StatusException.Invalid, StatusException.ExtError {
            List<Row> rowList = new ArrayList();
            String aclId = req.getString(AclField.ID);
            if (!"ok".equals(serviceResponse.getChild("status").getAttributeValue("code"))) {
                if ("ext-error".equals(serviceResponse.getChild("status").getAttributeValue("code"))) {
                    if ("audio-bridge-unavailable".equals(
                            serviceResponse.getChild("status").getAttributeValue("subcode"))) {
                        throw new StatusException.ExtError("audio-bridge-unavailable");
                    } else {
                        throw new StatusException.ExtError("audio-bridge-unknown-error");
                    }
                }
                Element invalidFieldsElement = serviceResponse.getChild("invalid-field-list");
                List exceptions = new ArrayList();
                if (invalidFieldsElement != null) {
                    List invalidFieldElementList = invalidFieldsElement.getChildren("invalid-field");
                    for (Iterator iter = invalidFieldElementList.iterator(); iter.hasNext(); ) {
                        exceptions.add(new StatusException.Invalid.TelephonyField(
                                "field-id=" + ((Element) iter.next()).getText() + ",value", 0));
                    }
                }
                throw new StatusException.Invalid(exceptions);
            }
            Element profileValuesElement = serviceResponse.getChild("profile-values");
            if (profileValuesElement != null) {
                List valueElementList = profileValuesElement.getChildren();
                for (Iterator iter = valueElementList.iterator(); iter.hasNext(); ) {
                    Object childElement = iter.next();
                    Row fieldValueRow = Row.emptyRow();
                    fieldValueRow.set(AclField.ID, aclId);
                    fieldValueRow.set(AclField.FIELD_ID, ((Element) childElement).getName());
                    fieldValueRow.set(AclField.VALUE, ((Element) childElement).getText());
                    rowList.add(fieldValueRow);
                }
            }
            return Rows.getRows(rowList);
        }
    }

    protected static class ProviderConfNumberUpdate extends ActionHandler {
        @Override
        public String getName() {
            return "telephony-provider-conf-number-update";
        }

        @Override
        public int getUpdate() {
            return 0;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "TELEPHONY";
        }

        /**
         * Needs a provider id; MODIFY on the provider is required unless the shared secret
         * matches. Existing numbers are deleted unless new-provider is true. New rows are stored
         * only when the request contains CONF_NUMBER, each row becoming one provider number.
         */
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (!req.contains(TeleProviderField.PROVIDER_ID)) {
                throw new StatusException.Invalid.Missing(TeleProviderField.PROVIDER_ID, 0);
            }
            if ((!req.contains("shared-secret")) ||
                    (!ConfigProperty.telephonyServiceSharedSecret.equals(req.getString("shared-secret")))) {
                ctx.checkPermissions(Context.Perm.MODIFY, req.getId(TeleProviderField.PROVIDER_ID));
            }
            if ((!req.contains("new-provider")) ||
                    ((req.contains("new-provider")) && (!req.getBoolean("new-provider")))) {
                TelephonyDAL.deleteProviderConferenceNumbers(ctx, req.getId(TeleProviderField.PROVIDER_ID));
            }
            if (req.contains(TeleProviderConfNumber.CONF_NUMBER)) {
                Iterator i = req.getRows().iterator();
                while (i.hasNext()) {
                    Row row = (Row) i.next();
                    TeleProviderConfNumber teleNumber = new TeleProviderConfNumber(row);
                    ctx.update(teleNumber);
                }
            }
        }
    }

    /**
     * Changes nothing unless the request contains CONF_NUMBER. Then an existing profile's numbers
     * are deleted first, and each request row is stored as a profile number, so the request
     * replaces the whole list.
     */
    private static void updateProfileDialNumbersList(Context ctx, ActionRequest req, boolean newProfile) throws Exception, StatusException.Invalid {
        if (req.contains(TeleProfileConfNumber.CONF_NUMBER)) {
            if (!newProfile) {
                TelephonyDAL.deleteProfileConferenceNumbers(ctx, req.getId(TeleUserProfile.PROFILE_ID));
            }

            Iterator i = req.getRows().iterator();
            while (i.hasNext()) {
                Row row = (Row) i.next();
                TeleProfileConfNumber teleNumber = new TeleProfileConfNumber(row);
                ctx.update(teleNumber);
            }
        }
    }

    protected static class ProfileDialInNumberUpdate extends ActionHandler {
        @Override
        public String getName() {
            return "telephony-profile-dial-in-number-update";
        }

        @Override
        public int getUpdate() {
            return 0;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "TELEPHONY";
        }

        /**
         * Needs a profile id; MODIFY on the profile is required unless the shared secret matches.
         * newProfile is passed as false, so stored numbers are deleted before the request's rows
         * are added.
         */
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (!req.contains(TeleProfileConfNumber.PROFILE_ID)) {
                throw new StatusException.Invalid.Missing(TeleProfileConfNumber.PROFILE_ID, 0);
            }
            if ((!req.contains("shared-secret")) ||
                    (!ConfigProperty.telephonyServiceSharedSecret.equals(req.getString("shared-secret")))) {
                ctx.checkPermissions(Context.Perm.MODIFY, req.getId(TeleProfileConfNumber.PROFILE_ID));
            }
            boolean newProfile = false;
            updateProfileDialNumbersList(ctx, req, newProfile);
        }
    }

    protected static class ProviderDelete extends ActionHandler {
        @Override
        public String getName() {
            return "telephony-provider-delete";
        }

        @Override
        public int getUpdate() {
            return 0;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "TELEPHONY";
        }

        /**
         * For each row, after MODIFY on the provider: meeting associations are removed first, then
         * the provider, its profiles, fields, conference numbers and dial-in steps. Log lines are
         * collected and written after the loop, as in ProfileDelete.
         */
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Rows rows = req.getRows();
            Iterator<Row> itr = rows.iterator();
            Set<String> deleteLogs = new HashSet<>();
            while (itr.hasNext()) {
                Row row = itr.next();
                ctx.checkPermissions(Context.Perm.MODIFY, row.getId(TeleProvider.PROVIDER_ID));
                Id providerId = row.getId(TeleProvider.PROVIDER_ID);
                TelephonyDAL.removeMeetingAssociationOfProfileByProviderID(ctx, providerId);
                TelephonyDAL.deleteProvider(ctx, providerId);
                TelephonyDAL.deleteProfilesOfProvider(ctx, providerId);
                TelephonyDAL.deleteProviderFields(ctx, null, providerId, false);
                TelephonyDAL.deleteProviderConferenceNumbers(ctx, providerId);
                TelephonyDAL.deleteProviderDialInInfoFields(ctx, providerId);
                deleteLogs.add("TelephonyManager, Deleted provider with Id:" +
                        String.valueOf(providerId.getDatabaseId()) + ", by principal: " +
                        String.valueOf(ctx.getUser().getDatabaseId()));
            }

            for(String deleteLog : deleteLogs){
                logger.info(deleteLog);
            }
        }
    }

    protected static class ProviderInfo extends ActionHandler {
        @Override
        public String getName() {
            return "telephony-provider-info";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "TELEPHONY";
        }

        /**
         * Reads provider info by the principal (is-meeting-host) or by the account. The permission
         * check follows the fetch because it depends on the provider type: user-conf providers
         * need VIEW on the provider, others VIEW on the account. Dial-in steps, fields and numbers
         * are added only when non-empty.
         */
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            boolean isMeetingHost = false;
            if ((req.contains("is-meeting-host")) && (req.getBoolean("is-meeting-host"))) {
                isMeetingHost = true;
            }

            Id providerId = req.getId(TeleProvider.PROVIDER_ID);
            Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();

            Row providerRow = null;
            if (isMeetingHost) {
                Id principalId = null;
                if (!req.contains(Principal.ID)) {
                    principalId = ctx.getUser();
                } else {
                    principalId = req.getId(Principal.ID);
                }
                providerRow = TelephonyDAL.getProviderInfo(ctx, providerId, principalId);
            } else {
                providerRow = TelephonyDAL.getProviderInfo(ctx, providerId, accountId);
            }

            if (providerRow.getString(TeleProvider.PROVIDER_TYPE).equals(TeleProvider.TYPE_USER_CONF)) {
                ctx.checkPermissions(Context.Perm.VIEW, providerId);
            } else {
                ctx.checkPermissions(Context.Perm.VIEW, accountId);
            }

            resp.add("telephony-provider", providerRow);

            Rows stepRows = TelephonyDAL.getSequenceByProviderId(ctx, providerId);
            if (stepRows.rowCount() > 0) {
                resp.add("telephony-provider-dial-in-info", "step", stepRows);
            }
            Rows fieldRows = TelephonyDAL.getProviderFields(ctx, providerId, new Filter(req));
            if (fieldRows.rowCount() > 0) {
                resp.add("telephony-provider-fields", "field", fieldRows);
            }
            Rows numberRows = TelephonyDAL.getDialInNumbers(ctx, providerId);
            if (numberRows.rowCount() > 0) {
                resp.add("telephony-provider-conf-numbers", "number", numberRows);
            }
        }
    }

    protected static class ProviderList extends ActionHandler {
        @Override
        public String getName() {
            return "telephony-provider-list";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "TELEPHONY";
        }

        /**
         * Returns up to three provider lists. A principal id yields providers-user after VIEW on
         * the principal; a meeting host without one gets Missing. Non-host requests also get
         * providers-account, with VIEW checked only when the account differs from the context's
         * (compared as decimal text), plus providers-system for the "1" ACL when not enterprise. A
         * non-host request with a principal gets both user and account lists.
         */
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            String providerStatus = null;
            boolean isMeetingHost = false;
            if (req.contains(AclTeleProvider.PROVIDER_STATUS)) {
                providerStatus = req.getString(AclTeleProvider.PROVIDER_STATUS);
            }
            if ((req.contains("is-meeting-host")) && (req.getBoolean("is-meeting-host"))) {
                isMeetingHost = true;
            }
            if (req.contains(Principal.ID)) {
                Id principalId = req.getId(Principal.ID);
                ctx.checkPermissions(Context.Perm.VIEW, principalId);
                Rows userRows = TelephonyDAL.getProvidersByAclAndStatus(ctx,
                        String.valueOf(principalId.getDatabaseId()), providerStatus, new Filter(req), true);
                userRows.rowCount();
                resp.add("providers-user", "provider", userRows);
            } else if (isMeetingHost) {
                throw new StatusException.Invalid.Missing(Principal.ID, 4);
            }
            if (!isMeetingHost) {
                Id accountId = null;
                if (req.contains(Account.ID)) {
                    accountId = req.getId(Account.ID);
                    if (!String.valueOf(accountId.getDatabaseId()).equals(String.valueOf(ctx.getAccount().getDatabaseId())))
                    {
                        ctx.checkPermissions(Context.Perm.VIEW, accountId);
                    }
                } else {
                    accountId = ctx.getAccount();
                }
                Rows accountRows = TelephonyDAL.getProvidersByAclAndStatus(ctx,
                        String.valueOf(accountId.getDatabaseId()), providerStatus, new Filter(req), true);
                accountRows.rowCount();
                resp.add("providers-account", "provider", accountRows);

                if (!isEnterprise(ctx)) {
                    Rows systemRows = TelephonyDAL.getProvidersByAclAndStatus(ctx, "1",
                            providerStatus, new Filter(req), true);
                    systemRows.rowCount();
                    resp.add("providers-system", "provider", systemRows);
                }
            }
        }
    }

    protected static class EnabledProviderList extends ActionHandler {
        @Override
        public String getName() {
            return "telephony-enabled-provider-list";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "TELEPHONY";
        }

        /**
         * Answers only callers presenting the matching shared secret, with the enabled providers
         * of ACL "7" in enterprise mode or "1" otherwise, unfiltered; anyone else gets
         * NotAvailable.
         */
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if ((req.contains("shared-secret")) &&
                    (ConfigProperty.telephonyServiceSharedSecret.equals(req.getString("shared-secret")))) {
                Rows providerRows = TelephonyDAL.getProvidersByAclAndStatus(ctx,
                        AccountManager.isEnterprise()? "7" : "1", AclTeleProvider.STATUS_ENABLED, null, false);
                resp.add("provider-list", "provider", providerRows);
            } else {
                throw new StatusException.NoAccess.NotAvailable();
            }
        }
    }

    protected static class ProviderUpdate extends ActionHandler {
        @Override
        public String getName() {
            return "telephony-provider-update";
        }

        @Override
        public int getUpdate() {
            return 0;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "TELEPHONY";
        }

        /**
         * Creates or updates a provider. The provider is found by id, else by adaptor id plus
         * name; if none is found, or the id has no stored provider, one is created under the
         * account or, for a meeting host, under the principal. Fields come from the request, and
         * an AclTeleProvider link records the owner's status; disabling it can also disable its
         * profiles. Callers without the shared secret get type user-conf and a log line.
         */
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id providerId = null;
            // A NoData from the name lookup is ignored; providerId stays null, which leads to
            // creation below.
            if ((!req.contains(TeleProviderField.PROVIDER_ID)) && (req.contains(TeleProvider.ADAPTOR_ID)) &&
                    (req.contains(TeleProvider.NAME))) {
                try {
                    providerId = TelephonyDAL.getProviderByAdaptorIdAndName(ctx,
                            req.getString(TeleProvider.ADAPTOR_ID), req.getString(TeleProvider.NAME)).getId(TeleProvider.PROVIDER_ID);
                } catch (StatusException.NoData noData) {
                }
            }

            // ACL "7" or "1" is the owner only for shared-secret callers; everyone else uses the
            // request's or context's account.
            final long longId = Long.parseLong(isEnterprise(ctx) ? "7" : "1");
            Id accountId = new Id() {
                public long getDatabaseId() throws StatusException.Invalid {
                    return longId;
                }
            };

            if ((!req.contains("shared-secret")) ||
                    (!ConfigProperty.telephonyServiceSharedSecret.equals(req.getString("shared-secret")))) {
                accountId = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();
            }
            boolean isMeetingHost = false;
            if ((req.contains("is-meeting-host")) && (req.getBoolean("is-meeting-host"))) {
                isMeetingHost = true;
            }
            Id principalId = null;
            if (isMeetingHost) {
                if (!req.contains(Principal.ID)) {
                    principalId = ctx.getUser();
                } else {
                    principalId = req.getId(Principal.ID);
                }
            }

            // An explicit provider id overrides the adaptor and name lookup.
            if (req.contains(TeleProvider.PROVIDER_ID)) {
                providerId = req.getId(TeleProvider.PROVIDER_ID);
            }
            boolean createProvider = false;
            if (providerId != null) {
                try {
                    ctx.fetch(new TeleProvider(providerId));
                } catch (StatusException.NoData nde) {
                    createProvider = true;
                }
            } else {
                createProvider = true;
            }
            if (createProvider) {
                // Non-host creation without the secret needs MODIFY on the account; host creation
                // instead needs membership of one of the listed admin groups, else Denied.
                if ((!isMeetingHost) &&
                        ((!req.contains("shared-secret")) ||
                                (!ConfigProperty.telephonyServiceSharedSecret.equals(req.getString("shared-secret"))))) {
                    ctx.checkPermissions(Context.Perm.MODIFY, accountId);
                }
                // When an id was supplied but no provider exists, the new Acl reuses that id.
                Acl providerAcl = providerId != null ? new Acl(providerId) : new Acl();
                if (isMeetingHost) {
                    boolean isNamedWebinarManager = ctx.isMemberOfGroup(Principal.TYPE_NAMED_WEBINAR_ADMINS_100)
                            || ctx.isMemberOfGroup(Principal.TYPE_NAMED_WEBINAR_ADMINS_500)
                            || ctx.isMemberOfGroup(Principal.TYPE_NAMED_WEBINAR_ADMINS_1000);
                    if ((ctx.isMemberOfGroup(Principal.TYPE_LIVE_ADMINS)) ||
                            (ctx.isMemberOfGroup(Principal.TYPE_ADMINS)) || isNamedWebinarManager ||
                            (ctx.isMemberOfGroup(Principal.TYPE_NAMED_VC_ADMINS))) {
                        providerAcl.set(Acl.PARENT_ID, principalId);
                    } else {
                        throw new StatusException.NoAccess.Denied();
                    }
                } else {
                    providerAcl.set(Acl.PARENT_ID, accountId);
                }
                ctx.update(providerAcl);
                providerId = providerAcl.getId(Acl.ID);
                req.set(TeleProvider.PROVIDER_ID, providerId);
                // A host-created provider also gets a MANAGE entry for the principal, so later
                // MODIFY checks on the provider can pass.
                if (isMeetingHost) {
                    AclEntry aclEntry = new AclEntry();
                    aclEntry.set(AclEntry.PRINCIPAL_ID, principalId);
                    aclEntry.set(AclEntry.ID, providerId);
                    aclEntry.set(AclEntry.PERMISSION, AclEntry.MANAGE);
                    ctx.update(aclEntry);
                }
            } else if ((!req.contains("shared-secret")) ||
                    (!ConfigProperty.telephonyServiceSharedSecret.equals(req.getString("shared-secret")))) {
                ctx.checkPermissions(Context.Perm.MODIFY, providerId);
            }

            TeleProvider providerInfo = new TeleProvider(req);
            if (providerId != null) {
                providerInfo.set(TeleProvider.PROVIDER_ID, providerId);
            }
            // A new provider without an adaptor id gets its provider id plus "-adaptor", for
            // example "1234-adaptor".
            if ((!req.contains(TeleProvider.ADAPTOR_ID)) && (createProvider)) {
                providerInfo.set(TeleProvider.ADAPTOR_ID, providerInfo.getString(TeleProvider.PROVIDER_ID)
                        + "-adaptor");
            }
            // Non-secret callers cannot set the provider type; it is forced to user-conf on every
            // call.
            if ((!req.contains("shared-secret")) ||
                    (!ConfigProperty.telephonyServiceSharedSecret.equals(req.getString("shared-secret")))) {
                providerInfo.set(TeleProvider.PROVIDER_TYPE, TeleProvider.TYPE_USER_CONF);
            }
            if ((!req.contains(TeleProvider.PROVIDER_STATUS)) && (createProvider)) {
                providerInfo.set(TeleProvider.PROVIDER_STATUS, TeleProvider.STATUS_ENABLED);
            }
            ctx.update(providerInfo);

            AclTeleProvider aclTeleProvider = null;
            // A new provider's link to its owner is always enabled; on update the link takes
            // PROVIDER_STATUS only when the request has it.
            if (createProvider) {
                if (isMeetingHost) {
                    aclTeleProvider = new AclTeleProvider(principalId, providerId);
                } else {
                    aclTeleProvider = new AclTeleProvider(accountId, providerId);
                }
                aclTeleProvider.set(AclTeleProvider.PROVIDER_STATUS, AclTeleProvider.STATUS_ENABLED);
                ctx.update(aclTeleProvider);
            } else {
                if (isMeetingHost) {
                    aclTeleProvider = new AclTeleProvider(principalId, providerId);
                } else {
                    aclTeleProvider = new AclTeleProvider(accountId, providerId);
                }
                if (req.contains(TeleProvider.PROVIDER_STATUS)) {
                    aclTeleProvider.set(AclTeleProvider.PROVIDER_STATUS, req.getString(TeleProvider.PROVIDER_STATUS));
                }
                ctx.update(aclTeleProvider);
                // Setting status disabled also detaches and disables the provider's profiles,
                // unless disable-profiles is present and not "true" ignoring case.
                if ((req.contains(TeleProvider.PROVIDER_STATUS)) &&
                        (req.getString(TeleProvider.PROVIDER_STATUS).equals(TeleProvider.STATUS_DISABLED)) &&
                        ((!req.contains("disable-profiles")) ||
                                (req.getString("disable-profiles").equalsIgnoreCase("true")))) {
                    TelephonyDAL.removeMeetingAssociationOfProfileByProviderID(ctx, providerId);
                    TelephonyDAL.setStatusOfProfilesByProviderID(ctx, providerId,
                            "disabled");
                }
            }
            if ((!req.contains("shared-secret")) ||
                    (!ConfigProperty.telephonyServiceSharedSecret.equals(req.getString("shared-secret")))) {
                if (createProvider) {
                    logger.info("TelephonyManager Created provider with Id:" +
                            String.valueOf(providerId.getDatabaseId()) + ", by principal: " +
                            String.valueOf(ctx.getUser().getDatabaseId()) +
                            (isMeetingHost ? ", For Principal: " + String.valueOf(principalId.getDatabaseId()) :
                                    ", For Account: " + String.valueOf(accountId.getDatabaseId())));
                } else {
                    logger.info("TelephonyManager Updated provider with Id:" +
                            String.valueOf(providerId.getDatabaseId()) + ", by principal: " +
                            String.valueOf(ctx.getUser().getDatabaseId()));
                }
            }
            resp.add("telephony-provider", providerInfo);
        }
    }

    /*Other Action Handler Classes*/

    private static class ProviderDialInInfoUpdate extends ActionHandler {
        @Override
        public String getName() {
            return "telephony-provider-dial-in-info-udpate";
        }

        @Override
        public int getUpdate() {
            return 0;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "ACCOUNT";
        }

        /**
         * Replaces a provider's dial-in steps. The provider comes from its id or from adaptor id
         * plus name (a failed name lookup propagates); MODIFY on it is required unless the shared
         * secret matches. Old steps are deleted unless new-provider is true. With STEP_TYPE
         * present each row becomes a step numbered 1, 2, 3 in request order; an empty field id,
         * value or name is stored as null.
         */
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id providerId = null;
            Row row = null;
            if ((!req.contains(TeleProviderField.PROVIDER_ID)) && (req.contains(TeleProvider.ADAPTOR_ID)) &&
                    (req.contains(TeleProvider.NAME))) {
                providerId = TelephonyDAL.getProviderByAdaptorIdAndName(ctx,
                        req.getString(TeleProvider.ADAPTOR_ID), req.getString(TeleProvider.NAME)).getId(TeleProvider.PROVIDER_ID);
            } else {
                providerId = req.getId(TeleProviderField.PROVIDER_ID);
            }
            if ((!req.contains("shared-secret")) ||
                    (!ConfigProperty.telephonyServiceSharedSecret.equals(req.getString("shared-secret")))) {
                ctx.checkPermissions(Context.Perm.MODIFY, providerId);
            }
            int sequenceNumber = 0;
            if ((!req.contains("new-provider")) ||
                    ((req.contains("new-provider")) && (!req.getBoolean("new-provider")))) {
                TelephonyDAL.deleteProviderDialInInfoFields(ctx, providerId);
            }
            if (req.contains(TeleDialInInfo.STEP_TYPE)) {
                Iterator i = req.getRows().iterator();
                while (i.hasNext()) {
                    Id fieldId = null;
                    String value = null;
                    String name = null;
                    row = (Row) i.next();
                    if (row.contains(TeleDialInInfo.FIELD_ID)) {
                        if (!row.getString(TeleDialInInfo.FIELD_ID).equals("")) {
                            fieldId = row.getId(TeleDialInInfo.FIELD_ID);
                        }
                    }
                    if (row.contains(TeleDialInInfo.VALUE)) {
                        if (!row.getString(TeleDialInInfo.VALUE).equals("")) {
                            value = row.getString(TeleDialInInfo.VALUE);
                        }
                    }
                    if (row.contains(TeleDialInInfo.NAME)) {
                        if (!row.getString(TeleDialInInfo.NAME).equals("")) {
                            name = row.getString(TeleDialInInfo.NAME);
                        }
                    }
                    TeleDialInInfo dialInStepInfo = new TeleDialInInfo(providerId, ++sequenceNumber, fieldId, value, row.getString(TeleDialInInfo.STEP_TYPE), name);
                    ctx.update(dialInStepInfo);
                }
            }
        }
    }

    private static class ProviderFieldDelete extends ActionHandler {
        @Override
        public String getName() {
            return "telephony-provider-field-delete";
        }

        @Override
        public int getUpdate() {
            return 0;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "ACCOUNT";
        }

        /**
         * Removes fields from providers, one per row after MODIFY on that row's provider. The
         * field is named by FIELD_ID or by xml name; an unknown xml name gives NoSuchItem and a
         * row with neither gives Missing, leaving earlier rows already deleted.
         */
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Iterator i = req.getRows().iterator();
            while (i.hasNext()) {
                Row row = (Row) i.next();
                ctx.checkPermissions(Context.Perm.MODIFY, row.getId(TeleProviderField.PROVIDER_ID));
// ACL Fields can specify an ID or XMLNAME
                String fieldId = null;
                if (row.contains(TeleProviderField.FIELD_ID)) {
                    fieldId = row.getString(TeleProviderField.FIELD_ID);
                } else if (row.contains(FieldName.XML_NAME)) {
                    Id xmlNameFieldId = getFieldIdByXMLName(ctx, row.getString(FieldName.XML_NAME));
                    if (xmlNameFieldId == null) {
                        throw new StatusException.Invalid.NoSuchItem(FieldName.XML_NAME, 0);
                    }
                    fieldId = String.valueOf(xmlNameFieldId.getDatabaseId());
                } else {
                    throw new StatusException.Invalid.Missing(TeleProviderField.FIELD_ID, 4);
                }
                TelephonyDAL.deleteProviderFieldByID(ctx, fieldId, row.getId(TeleProviderField.PROVIDER_ID));
            }
        }
    }

    private static class ProviderFieldList extends ActionHandler {
        @Override
        public String getName() {
            return "telephony-provider-field-list";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "ACCOUNT";
        }

        /**
         * Needs a provider id; user-conf providers need VIEW on the provider, others VIEW on the
         * context's account, then the filtered field list is returned.
         */
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (!req.contains(TeleProviderField.PROVIDER_ID)) {
                throw new StatusException.Invalid.Missing(TeleProviderField.PROVIDER_ID, 0);
            }
            Id providerId = req.getId(TeleProviderField.PROVIDER_ID);
            if (TeleProvider.TYPE_USER_CONF.equals(ctx.fetch(new TeleProvider(providerId)).getString(TeleProvider.PROVIDER_TYPE))) {
                ctx.checkPermissions(Context.Perm.VIEW, providerId);
            } else {
                ctx.checkPermissions(Context.Perm.VIEW, ctx.getAccount());
            }
            Rows fieldRows = TelephonyDAL.getProviderFields(ctx,
                    providerId,
                    new Filter(req));

            resp.add("telephony-provider-fields", "field", fieldRows);
        }
    }

    /**
     * telephony-custom-fields - the fields of the account's provider of a telephony adaptor (its class
     * name), grouped under each object type asked for: hidden fields (object-type-hidden), fields the
     * user fills in (object-type-principal) and the others (object-type-read-only).
     */
    private static class TelephonyCustomFields extends ActionHandler {
        public String getName() { return "telephony-custom-fields"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "TELEPHONY"; }

        /**
         * Finds the account's provider whose class name equals the request's AF_TELEPHONY_ADAPTOR,
         * then sorts its fields into the requested object types: hidden fields win over
         * user-specified ones, and the rest are read-only. Types absent from the comma list are
         * skipped; the list is split without trimming, so " object-type-hidden" with a space does
         * not match. A type element appears only once a field of that type is found, in field
         * order.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ActionRequest filterReq = new ActionRequest(new HashMap<String, String[]>(), ctx);
            filterReq.set("filter-class-name", req.getString(FieldName.AF_TELEPHONY_ADAPTOR));
            Row provider = TelephonyDAL.getProvidersByAcl(ctx, String.valueOf(ctx.getAccount().getDatabaseId()),
                    new Filter(filterReq), false).getRow();
            Element adaptor = new Element("telephony-adaptor");
            adaptor.setAttribute(TeleProvider.ADAPTOR_ID, provider.getString(TeleProvider.ADAPTOR_ID));
            List<String> types = Arrays.asList(req.getString(Field.OBJECT_TYPE).split(","));
            Map<String, Element> typeElements = new HashMap<String, Element>();
            for (Iterator<Row> i = TelephonyDAL.getProviderFields(ctx, provider.getId(TeleProvider.PROVIDER_ID), null).iterator(); i.hasNext();) {
                Row field = i.next();
                String type = field.getBoolean(TeleProviderField.IS_HIDDEN) ? Field.OBJECT_TYPE_HIDDEN
                        : field.getBoolean(TeleProviderField.USER_SPECIFIED) ? Field.OBJECT_TYPE_PRINCIPAL : Field.OBJECT_TYPE_READ_ONLY;
                if (!types.contains(type)) {
                    continue;
                }
                if (!typeElements.containsKey(type)) {
                    typeElements.put(type, new Element(Field.OBJECT_TYPE).setAttribute("type", type));
                    adaptor.addContent(typeElements.get(type));
                }
                typeElements.get(type).addContent(new Element("field")
                        .setAttribute(TeleProviderField.FIELD_ID, field.getString(TeleProviderField.FIELD_ID))
                        .setAttribute(TeleProviderField.NAME, field.getString(TeleProviderField.NAME)));
            }
            resp.add(new Element("telephony-fields").addContent(adaptor));
        }
    }

    private static class ProviderFieldUpdate extends ActionHandler {
        @Override
        public String getName() {
            return "telephony-provider-field-update";
        }

        @Override
        public int getUpdate() {
            return 0;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "ACCOUNT";
        }

        /**
         * Each row is copied before updateProviderField writes into it, and profiles are disabled
         * per field when a required, user-specified field appears or changes.
         */
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Iterator i = req.getRows().iterator();
            while (i.hasNext()) {
                Row row = (Row) i.next();
                row = Row.copyRow(row);
                updateProviderField(ctx, row, true);
            }
        }
    }

    private static class ProviderFieldsUpdate extends ActionHandler {
        @Override
        public String getName() {
            return "telephony-provider-fields-update";
        }

        @Override
        public int getUpdate() {
            return 0;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "ACCOUNT";
        }

        /**
         * Replaces all of a provider's fields with the request's rows, so fields left out are
         * removed. The provider comes from its id unless adaptor id and name are both given
         * without one. The change check runs once over the whole set before anything is deleted;
         * then each field is re-added with per-field disabling off, since that check already ran.
         * Profiles are disabled only when a change is found and disable-on-edit is absent or
         * "true".
         */
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id providerId = null;
            if ((req.contains(TeleProviderField.PROVIDER_ID)) || (!req.contains(TeleProvider.ADAPTOR_ID)) ||
                    (!req.contains(TeleProvider.NAME))) {
                providerId = req.getId(TeleProviderField.PROVIDER_ID);
            } else {
                providerId = TelephonyDAL.getProviderByAdaptorIdAndName(ctx,
                        req.getString(TeleProvider.ADAPTOR_ID), req.getString(TeleProvider.NAME)).getId(TeleProvider.PROVIDER_ID);
                req.set(TeleProviderField.PROVIDER_ID, providerId);
            }
            if ((!req.contains("shared-secret")) ||
                    (!ConfigProperty.telephonyServiceSharedSecret.equals(req.getString("shared-secret")))) {
                ctx.checkPermissions(Context.Perm.MODIFY, providerId);
            }
            List<Row> newFields = new ArrayList();
            Rows oldFields = TelephonyDAL.getProviderFields(ctx, providerId, new Filter(req));
            for (Iterator reqIterator = req.getRows().iterator(); reqIterator.hasNext(); ) {
                Row row = (Row) reqIterator.next();
                newFields.add(Row.copyRow(row));
            }
            if ((isChangeOldAndNewFieldsInfo(ctx, oldFields, newFields)) &&
                    ((!req.contains("disable-on-edit")) ||
                            (req.getString("disable-on-edit").equalsIgnoreCase("true")))) {
                TelephonyDAL.removeMeetingAssociationOfProfileByProviderID(ctx, providerId);
                TelephonyDAL.setStatusOfProfilesByProviderID(ctx, providerId,
                        "disabled");
            }
            TelephonyDAL.deleteProviderFields(ctx, null, providerId, false);
            for (Row newField : newFields) {
                updateProviderField(ctx, newField, false);
            }
        }
    }

    private static class ProviderRemoteRecordingUpdate extends ActionHandler {
        public ProviderRemoteRecordingUpdate() {
        }

        public String getName() {
            return "telephony-provider-remote-recording-update";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 2L;
        }

        public String getModuleId() {
            return "ACCOUNT";
        }

        /**
         * Sets remote recording on provider links of an account. A request without a provider id
         * and with optional true returns quietly. The account must exist (the fetch throws
         * otherwise) and the caller needs MODIFY on it; each row is read as a request giving a
         * provider id and its flag.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (!req.contains(AclTeleProvider.PROVIDER_ID) && req.contains("optional") && req.getBoolean("optional")) {
                return;
            }
            Id accountId;
            if (req.contains(Account.ID)) {
                accountId = req.getId(Account.ID);
            } else {
                accountId = ctx.getAccount();
            }
            new Account(ctx.fetch(new Account(accountId)));
            ctx.checkPermissions(Context.Perm.MODIFY, accountId);
            Iterator requestIterator = req.getRows().iterator();
            while (requestIterator.hasNext()) {
                ActionRequest curRequest = (ActionRequest) requestIterator.next();
                updateRemoteRecording(ctx, accountId, curRequest.getId(AclTeleProvider.PROVIDER_ID),
                        curRequest.getBoolean(AclTeleProvider.REMOTE_RECORDING));
            }
        }
    }

    /**
     * Writes only the remote-recording flag of the account's link to the provider; a null flag
     * throws NullPointerException when unboxed.
     */
    public static void updateRemoteRecording(Context ctx, Id accountId, Id providerID,
                                             Boolean remoteRecording) throws Exception {
        AclTeleProvider aclTeleProvider = new AclTeleProvider(accountId, providerID);
        aclTeleProvider.set(AclTeleProvider.REMOTE_RECORDING, remoteRecording.booleanValue());
        ctx.update(aclTeleProvider);
    }

    /**
     * Writes only the recording source of the account's link to the provider.
     */
    public static void updateProviderRecordingSource(Context ctx, Id accountId, Id providerID,
                                                     String recordingSource) throws Exception {
        AclTeleProvider aclTeleProvider = new AclTeleProvider(accountId, providerID);
        aclTeleProvider.set(AclTeleProvider.RECORDING_SOURCE, recordingSource);
        ctx.update(aclTeleProvider);
    }

    private static class ProviderRemoteRecordingList extends ActionHandler {

        public ProviderRemoteRecordingList() {
        }

        public String getName() {
            return "telephony-provider-remote-recording-list";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 2L;
        }

        public String getModuleId() {
            return "ACCOUNT";
        }

        /**
         * Lists recording settings for the given or context account, which must exist, after VIEW
         * on it.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id accountId;
            if (req.contains(Account.ID)) {
                accountId = req.getId(Account.ID);
            } else {
                accountId = ctx.getAccount();
            }
            new Account(ctx.fetch(new Account(accountId)));
            ctx.checkPermissions(Context.Perm.VIEW, accountId);
            Rows recordingSourceList = TelephonyManager.listProviderRecordingSource(ctx,
                    new Filter(req), accountId);
            resp.add("telephony-provider-remote-recording-list", "provider", recordingSourceList);
        }
    }

    /**
     * Performs no permission check itself; the list handler checks VIEW before calling it.
     */
    public static Rows listProviderRecordingSource(Context ctx, Filter filter,
                                                   Id accountId) throws Exception {
        return TelephonyDAL.getRemoteRecordingList(ctx, accountId, filter);
    }

    /**
     * Reads from a different DAL query than listProviderRecordingSource and performs no permission
     * check itself.
     */
    public static Rows listAllProviderRecordingSource(Context ctx, Filter filter,
                                                      Id accountId) throws Exception {
        return TelephonyDAL.getProviderRecordingSourceList(ctx, accountId,
                filter);
    }

    protected static class TelephonyMessageUpdate extends ActionHandler {
        @Override
        public String getName() {
            return "telephony-message-update";
        }

        @Override
        public int getUpdate() {
            return 0;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "TELEPHONY";
        }

        /**
         * Replaces all messages of a provider. MESSAGE_TEXT is required, and MODIFY on the
         * provider unless the shared secret matches. Stored messages are deleted before each row
         * is added by language and code, then LocalizedTelephonyMessages is refreshed from the new
         * set; a failing row leaves the provider with only the rows stored so far.
         */
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            logger.info("Received telephony-message-update");

            Id providerId = req.getId(TeleProviderMessage.PROVIDER_ID);
            if (!req.contains(TeleProviderMessage.MESSAGE_TEXT)) {
                throw new StatusException.Invalid.Missing(TeleProviderMessage.MESSAGE_TEXT, 0);
            }
            if ((!req.contains("shared-secret")) ||
                    (!ConfigProperty.telephonyServiceSharedSecret.equals(req.getString("shared-secret")))) {
                ctx.checkPermissions(Context.Perm.MODIFY, providerId);
            }
            TelephonyDAL.deleteProviderMessages(ctx, providerId);
            Rows rows = req.getRows();
            Iterator itr = rows.iterator();
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                String langId = row.getString(TeleProviderMessage.LANG_ID);
                String messageCode = row.getString(TeleProviderMessage.MESSAGE_CODE);
                String message = row.getString(TeleProviderMessage.MESSAGE_TEXT);
                TeleProviderMessage teleProviderMessage = null;
                teleProviderMessage = new TeleProviderMessage(providerId, messageCode, langId, message);
                ctx.update(teleProviderMessage);
            }
            LocalizedTelephonyMessages.populate(providerId, ctx);
        }
    }
}
