package com.lanvadex.breeze.principal;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.AccountDAL;
import com.adobe.connect.dal.PrincipalDAL;
import com.adobe.connect.dal.ScoDAL;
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
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.Mail;
import com.lanvadex.airspeed.util.SecureHashUtil;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.acl.AclManager;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.batch.BatchManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.Config;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.GroupMember;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoShortcut;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.sco.ScoManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.EmailValidator;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Element;

public class PrincipalManager extends ActionDispatcher {
  private final static Logger logger = LogManager.getLogger(PrincipalManager.class);

  
  private static class PrincipalsDelete extends ActionHandler {
    public String getName() {
      return "principals-delete";
    }
    
    public int getUpdate() {
      return 2;
    }
    
    public long getAccess() {
      return 1L;
    }
    
    @Override
    public String getModuleId() {
      return "PRINCIPAL";
    }
    
    public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
      List<Row> principalsToDelete = new ArrayList<>();
      boolean accountDeleteMode = ctx.isDeleteAccount();
      boolean purge = req.contains("purge") && req.getBoolean("purge");
      boolean obfuscate = !purge && req.contains("obfuscate") && req.getBoolean("obfuscate");
      
      boolean success = true;
      Set primaryGroups = null;
      boolean tryingToDeleteSelf = false;
      
      Id accountId = null;
      
      //Collect and pre-check all passed principals before the actual deletion
      for (Iterator<Row> i = req.getRows().iterator(); i.hasNext(); ) {
        Id principalId = (i.next()).getId(Principal.ID);
        Row toBeDeleted = PrincipalDAL.getPrincipalById(ctx, principalId, null);
        // Do not delete account's primary admin user if primary admin group is being deleted
        if (toBeDeleted.getLong(Principal.IS_PRIMARY) == 1L && !accountDeleteMode) {
          throw new StatusException.Invalid.IllegalOperation("primary-principal-id-selected", 4);
        }
        principalsToDelete.add(toBeDeleted);
      }

      // Go over the same list for actual deletion
      for (Row principalInfo : principalsToDelete) {
        Id principalId = principalInfo.getId(Principal.ID);
        accountId = principalInfo.getId(Principal.ACCOUNT_ID);

        if (purge) {
          try {
            ctx.checkPermissions(16384L, principalId);
          } catch (Exception ex) {
            logger.warn("Principal purge attempt was dropped due to insufficient rights. User: "
                + ctx.getUser().getDatabaseId() + " Target principal: " + principalId.getDatabaseId());
            throw ex;
          }
        }
        String parentType;
        Principal toBeDeleted = new Principal(principalId);
        boolean memberOfEcommerceProvisioningGroups = PrincipalDAL.isMemberOfEcommerceProvisioningGroups(ctx, req.getId(Principal.ID));
        boolean isEcommerce = principalInfo.getString(Principal.IS_ECOMMERCE) != null && principalInfo.getBoolean(Principal.IS_ECOMMERCE);
        if (AccountDAL.isEcommerceAccount(ctx, ctx.getAccount()) && !ctx.isEcommercePowerUser()
            && (memberOfEcommerceProvisioningGroups || isEcommerce)) {
          throw new StatusException.ECommerceException.InvalidOperation();
        }
        // The admin is trying to delete himself: he is skipped and a warning
        // is added to the response after all other principals are handled.
        if (ctx.isLoggedIn() && toBeDeleted.getDatabaseId() == ctx.getUser().getDatabaseId()) {
          tryingToDeleteSelf = true;
          continue;
        }
        Rows groups = null;
        try {
          ctx.beginTrans();
          try {
            ctx.checkPermissions(8L, principalId);
            // Limited admins always go through the stricter checks below
            if (ctx.isLimitedAdmin()) {
              throw new StatusException.NoAccess.Denied();
            }
          } catch (Exception e) {
            if (!ctx.isLimitedAdmin()) {
              if (ctx.isTrainingManager()) {
                Map<String, String[]> params = new HashMap<>();
                params.put("group-type", new String[]{req.getString("group-type")});

                ActionResponse trGroups = new ActionResponse();
                ctx.dispatch("principal-list-created-by", new ActionRequest(params, ctx), trGroups);
                Object[] grps = (Object[]) (Object[]) trGroups.getResultMap().get("principal-list");
                boolean isTrainingGroup = false;
                p:
                for (Iterator<Row> p = req.getRows().iterator(); p.hasNext(); ) {
                  ActionRequest rr = (ActionRequest) p.next();
                  long pId = rr.getLong(Principal.ID);
                  for (Object m : grps) {
                    String id = (String) ((Map) m).get(Principal.ID);
                    if (Long.parseLong(id) == pId) {
                      isTrainingGroup = true;
                      break p;
                    }
                  }
                  if (isTrainingGroup == false) {
                    ctx.checkPermissions(8L, principalId);
                  }
                }
              } else {
                throw e;
              }
            } else {
              // A limited admin may never delete a member of the administrator groups
              ctx.checkPermissions(4398046511104L, ctx.getAccount());
              Row grpAdm = null;
              Row grpHostAdm = null;
              try {
                grpAdm = getGroupByType(ctx, Principal.TYPE_ADMINS, ctx.getAccount());
                grpHostAdm = getGroupByType(ctx, Principal.TYPE_HOSTED_ADMINS, ctx.getAccount());
              } catch (Exception Ex) {
                if (grpAdm == null) {
                  throw e;
                }
              }
              if (isMemberOf(ctx, principalId, grpAdm.getId(Principal.ID)) == true
                  || grpHostAdm != null && isMemberOf(ctx, principalId, grpHostAdm.getId(Principal.ID)) == true) {
                throw e;
              }
            }
          }

          // Cache the id's of the primary groups to be able to lookup later.
          if (primaryGroups == null) {
            primaryGroups = PrincipalDAL.getPrimaryGroupsByPrincipalAccount(ctx, principalId);
          }

          PrincipalDAL.deletePrincipalPermissions(ctx, principalId);

          groups = PrincipalDAL.getPrincipalGroups(ctx, principalId);
          for (Iterator<Row> g = groups.iterator(); g.hasNext(); ) {
            Row group = g.next();
            try {
              if (primaryGroups.contains(group.getString(Principal.ID)) && !purge) {
                // Adjust the group's host license and check it is valid.
                long memberCount = PrincipalDAL.getUserMembersCount(ctx, group.getId(Principal.ID));
                QuotaManager.updateQuota(ctx, group.getId(Principal.ID), null, 0, memberCount);
              }
            } catch (StatusException.NoAccess.NoQuota | StatusException.NoData e) {
              // No quota to adjust for this group.
            }

            // delete Webinar license
            parentType = group.getString(Principal.TYPE);
            if (((parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_100))
                || (parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_500))
                || (parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_1000))
                || (parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_25)))) {

              ScoManager.addRemoveWebinarLicense(ctx, principalId, group.getId(Principal.ID), accountId, false);
            }

            try { // Delete associated 'my events' folder relation.
              if (group.getString(Principal.TYPE).equals(Principal.TYPE_EVENT_GROUP)) {
                ScoShortcut shortcut = new ScoShortcut();
                shortcut.set(ScoShortcut.ACL_ID, principalId);
                shortcut.set(ScoShortcut.TYPE, Tree.TYPE_MY_SCO);
                ctx.fetch(shortcut);
                PrincipalDAL.deleteEventGroupRelation(ctx, principalId);
              }
            } catch (Exception e) {
            }

          }
        } catch (Exception e) {
          success = false;
          throw e;
        } finally {
          if (success) {
            ctx.commitTrans();
          } else {
            ctx.failTrans();
          }
        }

        for (Iterator<Row> g = groups.iterator(); g.hasNext(); ) {
          Row group = (Row) g.next();

          GroupMember gm = new GroupMember();
          gm.set(GroupMember.GROUP_ID, group.getId(Principal.ID));
          gm.set(GroupMember.PRINCIPAL_ID, principalId);
          ctx.delete(gm);

          try {
            if (primaryGroups.contains(group.getString(Principal.ID)) && !purge) {
              // Adjust the group's host license and check it is valid.
              long memberCount = PrincipalDAL.getUserMembersCount(ctx, group.getId(Principal.ID));
              QuotaManager.updateQuota(ctx, group.getId(Principal.ID), null, 0, memberCount);
            }
          } catch (StatusException.NoAccess.NoQuota quota) {
            // No quota to adjust for this group.
          }
        }

        GroupMember gm = new GroupMember();
        gm.set(GroupMember.GROUP_ID, principalId);
        gm.set(GroupMember.PRINCIPAL_ID, principalId);
        ctx.delete(gm);

        if (principalInfo.getBoolean(Principal.HAS_CHILDREN)) {
          Rows members = PrincipalDAL.getGroupPrincipals(ctx, principalId);
          for (Iterator<Row> m = members.iterator(); m.hasNext(); ) {
            Row member = (Row) m.next();
            gm = new GroupMember();
            gm.set(GroupMember.GROUP_ID, principalId);
            gm.set(GroupMember.PRINCIPAL_ID, member.getId(Principal.ID));
            ctx.delete(gm);
          }
        }

        if (success) {
          if (purge) {
            purgePrincipal(ctx, principalId);
          } else if (obfuscate) {
            obfuscatePrincipal(ctx, principalId);
            disablePrincipal(ctx, principalId);
          } else {
            disablePrincipal(ctx, principalId);
          }
        }
      }

      // When all requested principals are handled, find out if the user tried to delete himself
      // and in that case check if more data should be set in the result
      if (req.contains("group-type")) {
        ActionRequest r = new ActionRequest(new HashMap(), ctx);
        r.set("filter-is-primary", true);
        Row adminGroup = PrincipalDAL.getGroupByType(ctx, req.getString("group-type"), ctx.getAccount(), new Filter(r));
        long nrAdmins = PrincipalDAL.getUserMembersCount(ctx, adminGroup.getId("principal-id"));
        logger.info("Check admins group: Number of admin accounts remaining = " + nrAdmins);
        // Account has only one Account admin or Administrator left, user tries to delete himself
        if (tryingToDeleteSelf) {
          if (nrAdmins <= 1) {
            resp.add(new Element("deleteinfo").addContent("warning-delete-self-last-admin"));
          } else {
            resp.add(new Element("deleteinfo").addContent("warning-delete-self"));
          }
        }
      }
    }

    /**
     * Disables the given principal.
     * @param ctx
     * @param principalId
     * @throws StatusException
     * @throws Exception
     */
    private void disablePrincipal(Context ctx, Id principalId) throws StatusException, StatusException.Invalid, Exception {
//      Disable the principal
      Principal updatePrincipal = new Principal(principalId);
      updatePrincipal.set(Principal.DISABLED, true);
      ctx.update(updatePrincipal);
    }

    /**
     * Obfuscates the given user's info.
     *
     * @param ctx
     * @param principalId
     * @throws Exception
     * @throws StatusException
     */
    private void obfuscatePrincipal(Context ctx, Id principalId) throws StatusException.Invalid, Exception, StatusException {
      Principal updatePrincipal = new Principal(principalId);
      String obfuscatedName = "principal-" + principalId.getDatabaseId();
      updatePrincipal.set(Principal.LOGIN, obfuscatedName);
      updatePrincipal.set(Principal.EXT_LOGIN, obfuscatedName);
      updatePrincipal.set(Principal.NAME, obfuscatedName);
      ctx.update(updatePrincipal);

      // Remove personal info (AclField objects)
      Rows aclFields = ACLDAL.getFields(ctx, principalId);
      Iterator<Row> iterator = aclFields.iterator();
      while (iterator.hasNext()) {
        AclField aclField;
        Row aclFieldRow = iterator.next();
        String value = aclFieldRow.getString(AclField.VALUE);
        if (StringUtils.isEmpty(value)) {
          continue;
        }
        String fieldName = aclFieldRow.getString("name");
        // Obfuscate only fields that are listed in the system configuration
        if (!ConfigProperty.obfuscateAclFieldNames.contains(fieldName)) {
          continue;
        }
        aclField = new AclField(principalId, fieldName);
        aclField.set(AclField.VALUE, obfuscatedName);
        ctx.update(aclField);
      }
      
      // Remove user's folder names (Sco names)
      Rows scoShorcuts = ScoDAL.getScoShortcutsByOwner(ctx, principalId, true);
      Iterator<Row> scoIterator = scoShorcuts.iterator();
      while (scoIterator.hasNext()) {
        Row sco = scoIterator.next();
        if (StringUtils.isEmpty(sco.getString(Sco.NAME))) {
          continue;
        }
        Sco obfuscatedSco = new Sco(sco.getId(Sco.ID));
        obfuscatedSco.set(Sco.NAME, ConfigProperty.obfuscatePrefixForUserFolders + obfuscatedSco.getDatabaseId());
        ctx.update(obfuscatedSco);
      }

      // Remove personal info from PrincipalSessions
      PrincipalDAL.obfuscateUserSessions(ctx, principalId, obfuscatedName);
    }

    /**
     * Removes a given Principal from the database together with its ACL data.
     *
     * @param ctx           Context to work.
     * @param principalId   Id of the Principal to delete.
     *
     * @throws Exception
     * @throws StatusException.Invalid
     * @throws StatusException
     */
    private void purgePrincipal(Context ctx, Id principalId) throws Exception, StatusException.Invalid, StatusException {
      ctx.checkPermissions(16384L, principalId);

      long startTime = System.currentTimeMillis();

      //Purge the principal and its ACL data
      PrincipalDAL.purgePrincipal(ctx, principalId);
      AclManager.purgeAcl(ctx, principalId);

      logger.info("Purge Principal " + principalId.getDatabaseId() + " has been purged ["
          + (System.currentTimeMillis() - startTime) / 1000 + " sec]");
    }
  }
  
  private static class ResetPassword extends ActionHandler {
    public String getName() {
      return "reset-password";
    }
    
    public int getUpdate() {
      return 0;
    }
    
    public long getAccess() {
      return 0L;
    }
    
    @Override
    public String getModuleId() {
      return "PRINCIPAL";
    }
    
    public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
      Principal loginTest = new Principal(req);
      loginTest.validate(ctx);

      if(ctx.isLimitedAdmin()){
        ctx.checkPermissions(65536L, loginTest);
      }
      
      String passwordKey = SecureHashUtil.getRandomString(12);
      
      Principal principal;
      Rows rows;
      Iterator<Row> iter;
      Row principalInfo = null;
      Id principalId = null;
      String email = null;
      String login = null;
      Id account = null;
      try {
        account = (req.contains(Account.ID)) ? req.getId(Account.ID) : ctx.getAccount();
      } catch (Exception ex) {
        // The account stays null when it cannot be determined.
      }

      if (req.contains(Principal.ID)) {
        principalId = req.getId(Principal.ID);
        principal = new Principal(principalId);
        principalInfo = new Principal(ctx, ctx.fetch(principal));
        email = principalInfo.getString(FieldName.AF_EMAIL);
        PrincipalDAL.updateUserPasswordKeyByPrincipal(ctx, principalId, passwordKey);

        sendPasswordResetEmail(ctx, req, loginTest, principalId, principalInfo, passwordKey, account,  email);
      } else if (req.contains(FieldName.AF_EMAIL)) {
        email = req.getString(FieldName.AF_EMAIL);
        if(account != null){
          rows = PrincipalDAL.getPrincipalIdsByEmailAndAccountId(ctx, email, account);
          if (rows.rowCount() > 0) {
            iter = rows.iterator();
            while (iter.hasNext()) {
              principalId = (iter.next()).getId(Principal.ID);
              passwordKey = SecureHashUtil.getRandomString(12);
              if (PrincipalDAL.updateUserPasswordKeyByPrincipal(ctx, principalId, passwordKey) != null) {
                principal = new Principal(principalId);
                principalInfo = new Principal(ctx, ctx.fetch(principal));
                sendPasswordResetEmail(ctx, req, loginTest, principalId, principalInfo, passwordKey, account,  email);
              }
            }
          }
        } else {
          logger.info("Could not find Account ID from Context. updateUserPasswordKeyByPrincipal not called.");
        }
      } else {
        // Validate email from the login value
        login = req.getString(Principal.LOGIN);
        if(!Mail.validateEmail(login) || !EmailValidator.getInstance().isValid(login)){
          throw new StatusException.Invalid.Format("email", 0);
        }
        if (account != null){
          principalId = PrincipalDAL.updateUserPasswordKeyByLogin(ctx, login, passwordKey, account);
        } else {
          logger.info("Could not find Account ID from Context. updateUserPasswordKeyByLogin not called.");
        }
        if (principalId != null){
          //find email from principal id
          principal = new Principal(principalId);
          principalInfo = new Principal(ctx, ctx.fetch(principal));
          email = principalInfo.getString(FieldName.AF_EMAIL);
        }
        sendPasswordResetEmail(ctx, req, loginTest, principalId, principalInfo, passwordKey, account,  email);
      }
      //Return the email address the reset was sent to
      //for display in the UI
      Element emailElement = new Element("email");
      emailElement.addContent(email);
      resp.add(emailElement);
    }
  }

  /**
   *  Sends a password-reset-email to the given principal.
   * @param ctx
   * @param req
   * @param loginTest
   * @param principalId
   * @param principalInfo
   * @param passwordKey
   * @param account
   * @param email
   * @throws Exception
   */
  private static void sendPasswordResetEmail(Context ctx, ActionRequest req, Principal loginTest, Id principalId, Row principalInfo, String passwordKey, Id account, String email) throws Exception  {
    //Nothing is sent when no principal was found
    if (principalId == null) {
      return;
    }
    //If external user and configured to not allow password reset, do nothing
    if (!ConfigProperty.externalUserPasswordChange && Principal.TYPE_EXTERNAL_USER.equals(principalInfo.getString(Principal.TYPE))) {
      logger.info("Reset not allowed for external user " + email);
      return;
    }
  
    if(!loginTest.contains(Principal.ID)) {
      // set the id if it is not already set from the verified login
      loginTest.set(Principal.ID, principalId);
    }
    String noReplyAddress = Mail.getNoreplyEmailAddress();
    String supportUrl = "http://www.adobe.com/go/ct_support_center_" + ctx.getLanguage();
    String supportContact = ConfigProperty.systemEmail;
    if (AccountManager.isEnterprise() == true) {
      Row accountInfo = ctx.fetch(new Account(account));
      String prefix = ConfigProperty.adminProtocol;
      supportUrl = prefix + accountInfo.getString(Account.DOMAIN_NAME) + "/system/help/support?set-lang=" + ctx.getLanguage();
      
      Row nameRow = Row.emptyRow();
      nameRow.set("name", "config-support-admin-name");
      nameRow.set("section", "main");
      Config nameConfig = new Config(nameRow);
      Row nameRes = ctx.fetch(nameConfig);
      
      Row mailRow = Row.emptyRow();
      mailRow.set("name", "config-support-email-address");
      mailRow.set("section", "main");
      Config mailConfig = new Config(mailRow);
      Row mailRes = ctx.fetch(mailConfig);
      
      supportContact = "\"" + nameRes.getString(Config.VALUE) + "\" <" + mailRes.getString(Config.VALUE) + ">";
    }
    
    String supportContactEmail = null;
    String supportContactAdminName = null;
    Map<String, String> supportContactDetails = supportContactDetails(ctx, account);
    if (supportContactDetails != null) {
      supportContactEmail = supportContactDetails.get("support-contact-email");
      supportContactAdminName = supportContactDetails.get("support-contact-admin-name");
    
      supportContact = "\"" + supportContactAdminName + "\" <" + supportContactEmail + ">";
    }
    
    Map<String, String> details = new HashMap<>();
    details.put(FieldName.AF_AD_EMAIL_TEMPLATE, Action.PASSWORD_RESET);
    details.put(FieldName.AF_AD_PASSWORD_KEY, passwordKey);
    details.put(FieldName.AF_AD_EMAIL_TO, email);
    details.put(FieldName.AF_AD_USER_FULL_NAME, principalInfo.getString(Principal.NAME));
    details.put(FieldName.AF_AD_USER_LOGIN, principalInfo.getString(Principal.LOGIN));
    details.put(FieldName.AF_AD_FROM_NAME, "Adobe Connect Notifications");
    details.put(FieldName.AF_AD_REPLY_TO, noReplyAddress);
    details.put(FieldName.AF_AD_SUPPORT_URL, supportUrl);
    details.put(FieldName.AF_AD_SUPPORT_CONTACT, supportContact);
    
    Row accountObj = ctx.fetch(new Account(principalInfo.getId(Principal.ACCOUNT_ID)));
    Account accountInfo = new Account(ctx, accountObj);
    String baseUrl = ConfigProperty.adminProtocol + accountInfo.getString(Account.DOMAIN_NAME);
    details.put(FieldName.AF_AD_BASE_URL, baseUrl);
    
    if (account != null && account.getDatabaseId() != 7) {
      AclField aclField = new AclField();
      aclField.set(AclField.ID, account);
      aclField.set(AclField.FIELD_ID, FieldName.AF_EMAIL);
      details.put(FieldName.AF_AD_USER_EMAIL, ctx.fetch(aclField).getString(AclField.VALUE));
    } else {
      details.put(FieldName.AF_AD_USER_EMAIL, ConfigProperty.systemEmail);
    }
    
    if (req.contains("login-url")) {
      String loginUrl = req.getString("login-url");
      if (isUnderBaseUrl(loginUrl, baseUrl)) {
        details.put(FieldName.AF_AD_DOCUMENT_URL, loginUrl);
      } else {
        logger.warn("Ignoring login-url outside of the account domain in password reset request");
      }
    }

    BatchManager.sendEMail(ctx, null, principalId, details, null, null);
  }

  /**
   * Tells whether the given URL points to a location under the given base URL.
   */
  private static boolean isUnderBaseUrl(String url, String baseUrl) {
    if (url == null || baseUrl == null || url.length() < baseUrl.length()
        || !url.regionMatches(true, 0, baseUrl, 0, baseUrl.length())) {
      return false;
    }
    if (url.length() == baseUrl.length()) {
      return true;
    }
    char next = url.charAt(baseUrl.length());
    return next == '/' || next == '?' || next == '#';
  }
}
