/*
 * Keeps a per-account cache of disabled feature ids and sets up the account-module action handlers
 * that read or change account feature rows. isDisabled first drops expired cache entries, then
 * loads any missing account through updateFeatureSet from AccountDAL, and then answers by set
 * membership. The map and m_featureLock are shared with the feature-check handler, which evicts
 * named accounts. The update handlers write or delete AccountFeature rows through the Context but
 * never touch the cache, so isDisabled sees their changes only after expiry or an explicit
 * feature-check flush. The static initializer reads the expiry interval before it constructs the
 * handlers.
 */
package com.lanvadex.airspeed;

import com.adobe.connect.dal.AccountDAL;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.AclTeleProvider;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FeatureManager extends ActionDispatcher {

  private static final Logger logger = LogManager.getLogger(FeatureManager.class);

  /**
   * Cache keyed by the account's database id as a string. The LinkedHashMap keeps insertion order,
   * and entries are put only on a miss, so iteration runs from oldest m_date to newest; the flush
   * loop in isDisabled depends on that. Every read and write goes through m_featureLock.
   */
  private static Map<String, AccountFeatures> m_disabledFeaturesMap = new LinkedHashMap<String, AccountFeatures>();
  private static Object m_featureLock = new Object();
  /**
   * Cache lifetime in milliseconds, from the FEATURE_EXPIRY property or 600000 (10 × 60 × 1000) by
   * default.
   */
  private static int FEATURE_CHECK_INTERVAL;

  private static class AccountFeatures {
    private String m_accountId;
    private Set<String> m_features;
    /**
     * Creation time in epoch milliseconds, compared against FEATURE_CHECK_INTERVAL to expire the
     * entry.
     */
    private long m_date;

    private AccountFeatures (String accountId, Set<String> features) {
      m_accountId = accountId;
      m_features = features;
      m_date = System.currentTimeMillis();
    }
  }

  static {

    Map<String,String> properties = ConfigProperty.getPropertyMap();
    if (properties.containsKey("FEATURE_EXPIRY")) {
      // A non-integer FEATURE_EXPIRY makes parseInt throw NumberFormatException, and class
      // initialization fails with it.
      FEATURE_CHECK_INTERVAL = Integer.parseInt(properties.get("FEATURE_EXPIRY"));
    }
    else {
      FEATURE_CHECK_INTERVAL = 10 * 60 * 1000; // 10 mins
      // Writes the default back into the map returned by getPropertyMap so the property reads as
      // set.
      properties.put("FEATURE_EXPIRY", "600000");
    }

    // Each handler is constructed once, here, after FEATURE_CHECK_INTERVAL is set.
    new FeatureCheck();
    new FeatureIsDisabled();

    new ShowSecuritySettingsApi();
    new CSRFFeatureUpdate();
    new XFramesFeatureUpdate();
    new SSLFeatureUpdate();
    new TelephonyProviderSourceList();
    new ProviderSourceUpdate();
    new SocialForEventsUpdate();
  }
  
  /**
   * Answers whether featureId is in the account's cached disabled set. The flush, the lookup and
   * any database load on a miss all run under one lock, so a slow load blocks every other caller.
   * If the load throws, nothing is cached and the exception propagates.
   */
  public static boolean isDisabled(Id accountId, String featureId) throws Exception {

    long currentTime = System.currentTimeMillis();
    // Same key format as FeatureCheck uses for eviction, so a flush hits the matching entry.
    String key = String.valueOf(accountId.getDatabaseId());
    AccountFeatures targetAccountFeatures = null;
    
    synchronized (m_featureLock) {
      
      // Flush old cache entries
      
      for (Iterator<String> iter = m_disabledFeaturesMap.keySet().iterator(); iter.hasNext();) {
        AccountFeatures features = m_disabledFeaturesMap.get(iter.next());
        // Stops at the first entry that is still fresh, since all later ones are newer. Example:
        // with 600000 ms and an entry made at t=1000000, a check at t=1600000 gives 600000 ≤
        // 600000 and keeps it, while t=1600001 removes it.
        if (currentTime - features.m_date <= FEATURE_CHECK_INTERVAL)
          break;
        iter.remove();
      }

      if (m_disabledFeaturesMap.containsKey(key)) { // cache hit
        targetAccountFeatures = m_disabledFeaturesMap.get(key);
      }
      else { // cache miss
        targetAccountFeatures = updateFeatureSet(accountId);
        m_disabledFeaturesMap.put(key, targetAccountFeatures);
      }
 
      // updateFeatureSet stores each feature both by name and by numeric database id, so either
      // form of featureId matches.
      return targetAccountFeatures.m_features.contains(featureId);
    }
  }

  public static boolean sslOnly (Id accountId) throws Exception {
    
    // True only on an https admin protocol, and then if the global sslOnly setting is "yes" or
    // enhanced security is not disabled for the account. Short-circuiting means isDisabled, with
    // its possible database load, runs only when https is set and the global flag is not "yes".
    return (ConfigProperty.adminProtocol.equals("https://"))
      && (ConfigProperty.sslOnly.equals("yes") || !isDisabled(accountId, AccountFeature.FEATURE_ENHANCED_SECURITY));
  }

  public static boolean sslOnlyApp (Id accountId) throws Exception {

    // Same rule as sslOnly, but driven by the boolean sslOnlyApp setting.
    return (ConfigProperty.adminProtocol.equals("https://"))
      && (ConfigProperty.sslOnlyApp || !isDisabled(accountId, AccountFeature.FEATURE_ENHANCED_SECURITY));
  }

  private static class FeatureCheck extends ActionHandler {

    public String getName() {
      return "feature-check";
    }

    public int getUpdate() {
      return 1;
    }

    public long getAccess() {
      return 5L;
    }

    public String getModuleId() {
      return "ACCOUNT";
    };

    public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

      // Each request row names one account to evict. The next isDisabled call for that account
      // reloads it from the database. Rows must be ActionRequest instances or the cast throws.
      for (Iterator<Row> i = req.getRows().iterator(); i.hasNext(); ) {
          ActionRequest curRequest = (ActionRequest)i.next();
        Id accountId = curRequest.getId(Account.ID);
        String key = String.valueOf(accountId.getDatabaseId());

        // Remove accounts if flush is requested.

        synchronized (m_featureLock) {
          m_disabledFeaturesMap.remove(key);
        }
      }
    }
  }

  private static class FeatureIsDisabled extends ActionHandler {

    public String getName() {
      return "feature-is-disabled";
    }

    public int getUpdate() {
      return 1;
    }

    public long getAccess() {
      return 5L;
    }

    public String getModuleId() {
      return "ACCOUNT";
    }

    public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

      // Uses the context's account, not one from the request, and reports the result as a single
      // row.
      Id accountId = ctx.getAccount();
      String featureId = req.getString(AccountFeature.FEATURE_ID);

      Row row = Row.emptyRow();
      row.set(Account.ID, accountId);
      row.set(AccountFeature.FEATURE_ID, featureId);
      row.set("is-disabled", isDisabled(accountId, featureId));
      resp.add("feature-is-disabled", row);
    };
  }

  /**
   * Builds a fresh AccountFeatures for one account from database rows. It opens its own Context
   * and closes it in the finally block even when the query fails. Errors are logged and rethrown,
   * so isDisabled caches nothing on failure.
   */
  private static AccountFeatures updateFeatureSet (Id accountId) throws Exception {

    try {
      Context ctx = null;
      try {
        Set<String> disabledFeatures = null;
        ctx = new Context("feature-set-update");

        List<String> specialFeatures = new ArrayList<String>();
        // The list is filled by updateSpecialFeaturesList and handed to the DAL query along with
        // the account.
        updateSpecialFeaturesList(specialFeatures);

        Rows rows = AccountDAL.getDisabledFeatures(ctx, accountId, specialFeatures);

        disabledFeatures = new HashSet<String>();
        for (Iterator<Row> iter = rows.iterator(); iter.hasNext(); ) {
          Row row = iter.next();
          disabledFeatures.add(row.getString("feature-id"));
          // Adds the numeric database id next to the name, so both spellings are stored in one
          // set.
          disabledFeatures.add(String.valueOf(row.getId("feature-id").getDatabaseId()));
        }
        return new AccountFeatures(String.valueOf(accountId.getDatabaseId()), disabledFeatures);
      }
      finally {
        if (ctx != null)
          ctx.close();
      }
    }
    catch (Exception e) {
      logger.info("Error updating feature set: " + e.getMessage(), e);
      throw e;
    }
  }
  
  /**
   * Mutates the caller's list: it appends the enhanced-security feature id only when
   * enhancedSecurityDefault is false, and leaves the list unchanged otherwise.
   */
  public static void updateSpecialFeaturesList(List<String> specialFeatures) {
    if (!ConfigProperty.enhancedSecurityDefault) {
      specialFeatures.add(AccountFeature.FEATURE_ENHANCED_SECURITY);
    }  
  }


  private static class ShowSecuritySettingsApi extends ActionHandler {

    public String getName() {
      return "show-security-settings-api";
    }

    public int getUpdate() {
      return 1;
    }

    public long getAccess() {
      return 2L;
    }

    public String getModuleId() {
      return "ACCOUNT";
    };

    protected void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
    
      List<Row> list = new ArrayList<Row>();
      Row row = Row.emptyRow();
      
      // CSRF is reported as visible only when token protection and the API view flag are both on.
      boolean isCSRFVisible = ConfigProperty.csrfTokenProtection && ConfigProperty.showCsrfApiView;
      row.set("csrf", isCSRFVisible);
      
      boolean isXFramesVisible = ConfigProperty.enableXFrameOptions;
      row.set("xframes-visible", isXFramesVisible);
      
      boolean isXFramesForced = ConfigProperty.forceXFrameOptions;
      row.set("xframes-forced", isXFramesForced);
     
      list.add(row);
      // The response holds one row under "show"/"security".
      resp.add ("show", "security", list);
    }
  }

  private static class CSRFFeatureUpdate extends ActionHandler {

    public String getName() {
      return "csrf-feature-update";
    }
 
    public int getUpdate() {
      return 0;
    }

    public long getAccess() {
      return 2L;
    }

    public String getModuleId() {
      return "ACCOUNT";
    };

    protected void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
      
      Id accountId = ctx.getAccount();
      
      // Parameter is not available.
      if (!req.contains(AccountFeature.FEATURE_CSRF_TOKEN_PROTECTION)) {
        return;
      }
      
      // A true value deletes the feature row; false writes a row running from today to the quota
      // end date.
      boolean enabled = req.getBoolean(AccountFeature.FEATURE_CSRF_TOKEN_PROTECTION);

      AccountFeature feature = new AccountFeature();
      feature.set(AccountFeature.FEATURE_ID, AccountFeature.FEATURE_CSRF_TOKEN_PROTECTION);
      feature.set(AccountFeature.ID, accountId);
      if (enabled) 
        ctx.delete(feature);
      else {
        feature.set(AccountFeature.DATE_BEGIN, ctx.getDate());
        feature.set(AccountFeature.DATE_END, AclQuota.QUOTA_END_DATE);
        ctx.update(feature);
      }
    };
  }
  
  private static class XFramesFeatureUpdate extends ActionHandler {

    public String getName() {
      return "xframes-feature-update";
    }
 
    public int getUpdate() {
      return 0;
    }

    public long getAccess() {
      return 2L;
    }

    public String getModuleId() {
      return "ACCOUNT";
    };

    public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
      
      // Parameter is not available.
      if (!req.contains(AccountFeature.FEATURE_X_FRAME_OPTIONS_FOR_ACCOUNT)) {
        logger.info("fid-xframe-options-for-account feature unavailable, returning");
        return;
      }

      // X-Frame feature can be updated only if it is not forced
      if (ConfigProperty.forceXFrameOptions) return;

      Id accountId = ctx.getAccount();
    
      // The permission check runs only after both early returns, so a missing parameter or forced
      // X-Frame options ends the call without one.
      ctx.checkPermissions(Context.Perm.VIEW, accountId);
      boolean enableXFrames = req.getBoolean(AccountFeature.FEATURE_X_FRAME_OPTIONS_FOR_ACCOUNT);

      AccountFeature feature = new AccountFeature();
      feature.set(AccountFeature.FEATURE_ID, AccountFeature.FEATURE_X_FRAME_OPTIONS_FOR_ACCOUNT);
      feature.set(AccountFeature.ID, accountId);
      // Reversed from the other handlers: true writes the feature row and false deletes it.
      if (enableXFrames) {
        feature.set(AccountFeature.DATE_BEGIN, ctx.getDate());
        feature.set(AccountFeature.DATE_END, AclQuota.QUOTA_END_DATE);
        ctx.update(feature);
      }
      else {
        ctx.delete(feature);
      }
    }
  }

  private static class SSLFeatureUpdate extends ActionHandler {

    public String getName() {
      return "ssl-feature-update";
    }

    public int getUpdate() {
      return 0;
    }

    public long getAccess() {
      return 2L;
    }

    public String getModuleId() {

      return "ACCOUNT";
    };

    public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

      Id accountId = ctx.getAccount();
      
      ctx.checkPermissions(Context.Perm.VIEW, accountId);
      // The insecure-connection flag follows the delete-on-true, write-on-false pattern.
      boolean enabled = req.getBoolean(AccountFeature.FEATURE_INSECURE_CONNECTION);

      AccountFeature feature = new AccountFeature();
      feature.set(AccountFeature.FEATURE_ID, AccountFeature.FEATURE_INSECURE_CONNECTION);
      feature.set(AccountFeature.ID, accountId);

      if (enabled)
        ctx.delete(feature);
      else {
        feature.set(AccountFeature.DATE_BEGIN, ctx.getDate());
        feature.set(AccountFeature.DATE_END, AclQuota.QUOTA_END_DATE);
        ctx.update(feature);
      }

      // Both flags are read from the same request, and both rows are written in one call, in this
      // order.
      enabled = req.getBoolean(AccountFeature.FEATURE_ENHANCED_SECURITY);

      feature = new AccountFeature();
      feature.set(AccountFeature.FEATURE_ID, AccountFeature.FEATURE_ENHANCED_SECURITY);
      feature.set(AccountFeature.ID, accountId);

      // If enabled, the ENHANCED_SECURITY entry ends today; otherwise it lasts until the quota end date.

      if (enabled) {
        feature.set(AccountFeature.DATE_BEGIN, ctx.getDate());
        feature.set(AccountFeature.DATE_END, ctx.getDate());
        ctx.update(feature);
      }
      else {
        feature.set(AccountFeature.DATE_BEGIN, ctx.getDate());
        feature.set(AccountFeature.DATE_END, AclQuota.QUOTA_END_DATE);
        ctx.update(feature);
      }
    }
  }

  private static class TelephonyProviderSourceList extends ActionHandler {

    public String getName() {
      return "telephony-provider-source-list";
    }

    public int getUpdate() {
      return 1;
    }

    public long getAccess() {
      return 2L;
    }

    public String getModuleId() {

      return "ACCOUNT";
    };

    public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
      Id accountId = null;

      // If no account-id is given, use ctx.getAccount() instead.

      if (req.contains(Account.ID))
        accountId = req.getId(Account.ID);
      else
        accountId = ctx.getAccount();

      // The check applies to the resolved account, whether it came from the request or the
      // context.
      ctx.checkPermissions(Context.Perm.VIEW, accountId);

      // Add an account-is-enterprise Row to the response.

      Row row = Row.emptyRow();
      // isEnterprise takes no account argument, so this value does not depend on the resolved
      // account.
      row.set("is-enterprise", AccountManager.isEnterprise());
      resp.add("account-is-enterprise", row);

      // Add a telephony-provider-recording-source-list Rows to the response.

      Rows recordingSourceList = TelephonyManager.listAllProviderRecordingSource(ctx, new Filter(req), accountId);
      // The rows come from TelephonyManager, filtered by a Filter built from the same request.
      resp.add("telephony-provider-recording-source-list", "provider", recordingSourceList);
    }
  }

  private static class ProviderSourceUpdate extends ActionHandler {

    public String getName() {
      return "telephony-provider-source-update";
    }

    public int getUpdate() {
      return 0;
    }

    public long getAccess() {
      return 2L;
    }

    public String getModuleId() {

      return "ACCOUNT";
    };

    public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

      // Skips the update silently only when the provider id is absent and "optional" is present
      // and true. Otherwise the call goes on and needs provider ids in the rows.
      if (!req.contains(AclTeleProvider.PROVIDER_ID) && req.contains("optional") && req.getBoolean("optional"))
        return;

      Id accountId = null;

      // If no account-id is given, use ctx.getAccount() instead.

      if (req.contains(Account.ID))
        accountId = req.getId(Account.ID);
      else
        accountId = ctx.getAccount();

      ctx.checkPermissions(Context.Perm.VIEW, accountId);
      // Every row updates one provider's recording source for the same resolved account, under the
      // single permission check above.
      for (Iterator<Row> i = req.getRows().iterator(); i.hasNext(); ) {
          ActionRequest curRequest = (ActionRequest)i.next();
        Id providerId = curRequest.getId(AclTeleProvider.PROVIDER_ID);
        String recordingSource = curRequest.getString(AclTeleProvider.RECORDING_SOURCE);
        TelephonyManager.updateProviderRecordingSource(ctx, accountId, providerId, recordingSource);
      }
    }
  }

  private static class SocialForEventsUpdate extends ActionHandler {

    public String getName() {
      return "social-for-events-update";
    }

    public int getUpdate() {
      return 0;
    }

    public long getAccess() {
      return 2L;
    }

    public String getModuleId() {
      return "ACCOUNT";
    };

    public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

      if (!req.contains(AccountFeature.FEATURE_SOCIAL_FOR_EVENTS_DISABLED)) {
        return;
      }

      Id accountId = ctx.getAccount();
      
      try {
        // When the MODIFY check fails, a limited admin whose request includes the
        // login-same-as-email field is checked for CHANGE_LOGIN_PW_POLICY instead. If that check
        // throws, its exception propagates. Any other caller gets the original exception after it
        // is logged.
        ctx.checkPermissions(Context.Perm.MODIFY, accountId);
      } catch (Exception e) {
        // Lets a limited admin update the social-for-events-disabled feature.
        if (ctx.isLimitedAdmin() && req.contains(FieldName.AF_LOGIN_SAME_AS_EMAIL)) {
          ctx.checkPermissions(Context.Perm.CHANGE_LOGIN_PW_POLICY, ctx.getAccount());
        }
        else {
            logger.info(getName() + ": checkPermissions failed");
            throw e;
          }
      }
      
      boolean enabled = req.getBoolean(AccountFeature.FEATURE_SOCIAL_FOR_EVENTS_DISABLED);

      AccountFeature feature = new AccountFeature();
      feature.set(AccountFeature.FEATURE_ID, AccountFeature.FEATURE_SOCIAL_FOR_EVENTS_DISABLED);
      feature.set(AccountFeature.ID, accountId);

      // True deletes the feature row; false writes it from today to the quota end date.
      if (enabled)
        ctx.delete(feature);
      else {
        feature.set(AccountFeature.DATE_BEGIN, ctx.getDate());
        feature.set(AccountFeature.DATE_END, AclQuota.QUOTA_END_DATE);
        ctx.update(feature);
      }
    }
  }

}
