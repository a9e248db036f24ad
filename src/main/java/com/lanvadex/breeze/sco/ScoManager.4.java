package com.lanvadex.breeze.sco;
import com.adobe.connect.dal.ScoDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.acl.AclManager;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Preferences;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoShortcut;
import com.lanvadex.breeze.model.Tree;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScoManager extends ActionDispatcher {
  private static final Logger logger = LogManager.getLogger(ScoManager.class);

  private static class ScoUpdate extends ActionHandler{

    // do not allow renaming a folder whose source is a curriculum
    // throws StatusException.Invalid.NotAllowed if action not allowed
    private void blockRenamingCurrResourceFolder(Context ctx, Sco sco) throws Exception {
      Row originalSco = null;
      try {
        // If the stored sco cannot be fetched for any reason, the check is skipped and the rename
        // goes through. A missing source sco (NoData at 57) also counts as not a curriculum.
        originalSco = ctx.fetch(new Sco(sco.getId(Sco.ID)));
      } catch (Exception e) {
        return;
      }

      // Only a folder whose request carries a name different from the stored one is checked.
      // Updates that leave the name unchanged pass.
      if (Sco.TYPE_FOLDER.equals(originalSco.getString(Sco.TYPE)) && sco.contains(Sco.NAME) &&
          !originalSco.getString(Sco.NAME).equals(sco.getString(Sco.NAME))) {
        Row sourceSco = null;
        try {
          sourceSco = ctx.fetch(new Sco(originalSco.getId(Sco.SOURCE_ID)));
        } catch (StatusException.NoData e) {
        }

        if (null != sourceSco
                && Sco.TYPE_CURRICULUM.equals(sourceSco.getString(Sco.TYPE))
                && Sco.TYPE_FOLDER.equals(originalSco.getString(Sco.TYPE)))
          throw new StatusException.Invalid.NotAllowed("name", 0);
      }
    }


  }

  /*
    create or update the sco of a seminar session
    */

  private static class SeminarSessionScoUpdate extends ActionHandler {

    public String getName(){ return "seminar-session-sco-update"; }
    public int getUpdate(){ return 0; }
    public long getAccess(){ return 1L; }
    public String getModuleId() { return "SCO"; }

    public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception{

      boolean newSco = false;
      long maxQuota = 0;
      
      req  = new ActionRequest(req.getMap(),ctx);
      Sco sco = new Sco(req);

      // The ACL parent of the session serves as the seminar license below: its id drives the
      // large-seminar and quota lookups, and its account id is copied onto the session.
      Row aclSco = ctx.fetch(new Acl((Id) sco));
      Row parentSco = ctx.fetch(new Sco(aclSco.getId(Acl.PARENT_ID)));


      // Without an id in the request, the context language is the default. Line 168 still takes
      // the source sco's language whenever the request itself carries none.
      if (sco.contains(Sco.LANG) == false) {
        if (!req.contains(Sco.ID)) {
          sco.set(Sco.LANG, ctx.getLanguage());
        }
      }
 
      // Permission is checked on the source sco the session is placed under, before the request is
      // checked for a seminar source at 130.
      ctx.checkPermissions(8L, new Sco(sco.getId(Sco.SOURCE_ID)));

      Date datebegin = null;
      Date dateend = null;


      datebegin = req.getDate(Sco.DATE_BEGIN);
      dateend = req.getDate(Sco.DATE_END);

      // Request key of the expected-load ACL field value: field id, "=", the field name id, ",",
      // then the value key.
      String paramRegRequired = AclField.FIELD_ID +
                                "=" + String.valueOf(FieldName.AF_SEMINAR_EXPECTED_LOAD) + "," + AclField.VALUE;

      // large seminars can be scheduled only after the schedule buffer
      if(req.contains(paramRegRequired) && isLargeSeminar(ctx, parentSco.getId(Sco.ID)))
      {
        if(ConfigProperty.licenseQuotaBasedSessionType)
        {
        long ct = System.currentTimeMillis();
        // The buffer is in minutes and is converted to milliseconds. For example, 30 minutes gives
        // 30 * 60 * 1000 = 1,800,000 ms. A large session must begin at least that far after now,
        // so datebegin must be present whenever the expected-load field is sent.
        long closeTimeInt = (long) (ConfigProperty.largeSeminarScheduleBuffer * 60 * 1000);

        String lrgSemLimitMessage = Integer.toString(ConfigProperty.quotaValueSemLicenseViolationThreshold);
        String lrgSemBufferSchedule = Integer.toString(ConfigProperty.largeSeminarScheduleBuffer);

        if(datebegin.getTime() < (ct + closeTimeInt))
          {
            throw new StatusException.Invalid.LargrSessionScheduleError(Sco.DATE_BEGIN, 0, lrgSemLimitMessage, lrgSemBufferSchedule);
          }
        }
      }

      if(sco.contains(Sco.SOURCE_ID) && QuotaManager.isSeminar(ctx,sco.getId(Sco.SOURCE_ID))) {
          Row sourceSco = ctx.fetch(new Sco(sco.getId(Sco.SOURCE_ID)));
        // check seminar quota / load available
        Row quota = null;
        try {
          quota = QuotaManager.getSeminarQuota(ctx, parentSco.getId(Sco.ID), AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
        } catch(Exception e) {
          // Any failure to find the quota is reported as an illegal parent, except expiry, which
          // is rethrown as a new QuotaExpired.
          logger.info("Unexpected error, no-quota, no-license for this seminar license id: " +
            parentSco.getId(Sco.ID).getDatabaseId() + " " + e.getMessage());
          if (e instanceof StatusException.NoAccess.QuotaExpired) {
             throw new StatusException.NoAccess.QuotaExpired();
          }
          throw new StatusException.Invalid.IllegalParent(Sco.NAME, 0);
        }

        String quotaId =quota.getString(AclQuota.QUOTA_ID);
         if (quotaId.equals(AclQuota.TYPE_NAMED_WEBINAR)) {

            Id webinarLicense = ScoDAL.getMyWebinarLicenseId(ctx, ctx.getUser());
            // A named webinar license must belong to the calling user. Its id must equal the quota
            // row's id, otherwise access is denied.
            if (webinarLicense == null || webinarLicense.getDatabaseId() != quota.getLong(AclQuota.ID)) {
               // user doesn't own webinar license
                 throw new StatusException.NoAccess.Denied();
            }
         }
        
        maxQuota = quota.getLong(AclQuota.LIMIT);
        long expSeminarLoad = getNewSeminarLoad(ctx, req, parentSco, false);
        
        checkSessionConflictAndLoad(ctx, sco, expSeminarLoad, datebegin, dateend);
        // Type, icon, folder and account are always forced here, whatever the request sent. The
        // folder is the source sco and the account comes from the license parent.
        sco.set(Sco.TYPE, Sco.TYPE_SEMINAR_SESSION);
        sco.set(Sco.ICON, Sco.TYPE_MEETING);
        sco.set(Sco.FOLDER_ID,sco.getId(Sco.SOURCE_ID));
        sco.set(Sco.ACCOUNT_ID,parentSco.getId(Sco.ACCOUNT_ID));
 
            if (sco.contains(Sco.NAME)) {
              sco.set(Sco.NAME, sco.getString(Sco.NAME).trim());
            }

            if (req.contains(Sco.LANG) == false) {
                  sco.set(Sco.LANG, sourceSco.getString(Sco.LANG));
              }

            //update the sco directly (do not call dispatch so the resp is not overridden)
            String type = null;
            String icon = null;
           
            // Fetching the session decides between update and create. NoData means it does not
            // exist yet, and the catch block creates it.
            try{
                Row scoInfo = ctx.fetch(sco);
                type = scoInfo.getString(Sco.TYPE);
                icon = scoInfo.getString(Sco.ICON);
                
                if(req.contains(Sco.TYPE)){
                    // A session's type cannot be changed. Sending a different type fails with
                    // Format.
                    if(req.getString(Sco.TYPE).equals(type) == false){
                        throw new StatusException.Invalid.Format(Sco.TYPE, 0);
                    }
                }
                
                //update under the sco's time zone when one is given
                if(req.contains(Preferences.TIME_ZONE_ID)){
                   // The update runs under the sco's own time zone, and the caller's zone is set
                   // back afterwards.
                   TimeZone originalTz = ctx.getTimezone();
                   ctx.setTimezone(AclManager.getTimeZone(ctx, sco.getId(Sco.ID)));
                   ctx.update(sco);
                   ctx.setTimezone(originalTz);
                } else {
                    ctx.update(sco);
                }
            }catch(StatusException.NoData e){
                newSco = true;
                sco.set(Sco.VERSION, 0L);
                sco.setURL(); //need to set url for sco
                
                // New session preferences copy the logged-in user's preferences, or the license
                // account's when nobody is logged in. A time zone in the request then overrides
                // the copied one.
                Row accountPreferences = ctx.fetch(new Preferences(ctx.isLoggedIn() ? ctx.getUser() : parentSco.getId ( Sco.ACCOUNT_ID )));
                Preferences scoPreferences = new Preferences(accountPreferences);
                scoPreferences.set(Preferences.ID, sco.getId(Sco.ID));
                
                if(req.contains(Preferences.TIME_ZONE_ID)){
                    scoPreferences.set(Preferences.TIME_ZONE_ID, req.getId(Preferences.TIME_ZONE_ID));
                }
                ctx.update(scoPreferences);

                TimeZone originalTz = ctx.getTimezone();
                ctx.setTimezone(AclManager.getTimeZone(ctx, sco.getId(Sco.ID)));
                ctx.update(sco);
                ctx.setTimezone(originalTz);

               String param1 = AclField.FIELD_ID +
                               "=" + String.valueOf(FieldName.AF_SEMINAR_EXPECTED_LOAD) + "," + AclField.VALUE;
               if (!req.contains(param1)) {
                  // The default expected load is the smaller of the license limit and the
                  // violation threshold. For example, a limit of 500 and a threshold of 100 give
                  // 100, while a limit of 50 gives 50. It is written only on creation, and only
                  // when the request carries no expected load.
                  long expSeminarLoad1 = (maxQuota > ConfigProperty.quotaValueSemLicenseViolationThreshold)?
                                          ConfigProperty.quotaValueSemLicenseViolationThreshold : maxQuota;
                  AclField seminarExpectedLoadField = new AclField();
                  seminarExpectedLoadField.set(AclField.FIELD_ID, FieldName.AF_SEMINAR_EXPECTED_LOAD);
                  seminarExpectedLoadField.set(AclField.ID, sco.getId(Sco.ID));
                  seminarExpectedLoadField.set(AclField.VALUE, "" + expSeminarLoad1);
                  ctx.update(seminarExpectedLoadField);
               }
            }

            // Only a newly created session is returned in the response. An update adds nothing.
            if(newSco){
                Row newScoInfo = ctx.fetch(sco);
                Sco s = new Sco(ctx, newScoInfo);
                s.contains("");
                resp.add("sco", s);
            }

      }else{
        // Reached when the request has no source id, or when the source is not a seminar.
        throw new StatusException.Invalid.NotAllowed(Sco.SOURCE_ID, 1);
      }
    }
  }
  
  /**
   * set all of sco-links properties with the properties of base-sco
   * Note that this method set the values only for 4 properties (name,description, maxRetries,tag)
   * if you want to set values for other properties, you need to change this method.
   */
  private static void updateLinks (Context ctx, Sco sco) throws Exception{
    // Each link always gets the base name. Description, max retries and tag are copied only when
    // the base sco carries them.
    Rows links = ScoDAL.getScoLinks(ctx, sco);
    Iterator<Row> iter = links.iterator();
    while (iter.hasNext()){
      try {
        Row row = iter.next();
        Sco editLink = new Sco();
        editLink.set(Sco.ID, row.getId(Sco.ID));
        editLink.set(Sco.NAME,sco.getString(Sco.NAME));
        if (sco.contains(Sco.DESCRIPTION))
          editLink.set(Sco.DESCRIPTION,sco.getString(Sco.DESCRIPTION));
        if (sco.contains(Sco.MAX_RETRIES))
          editLink.set(Sco.MAX_RETRIES,sco.getString(Sco.MAX_RETRIES));
        if (sco.contains(FieldName.AF_SCO_TAG))
          editLink.set(FieldName.AF_SCO_TAG, sco.getString(FieldName.AF_SCO_TAG));
        ctx.update(editLink);
      } catch (StatusException.Invalid.Duplicate e){
        throw new StatusException.Invalid.Duplicate ("sco-link", 0);
      }
    }
  }

  private static class ScoUpdates extends ActionHandler{
    
    public String getName(){ return "sco-updates"; }
    public int getUpdate(){ return 0; }
    public long getAccess(){ return 5L; }
    public String getModuleId(){ return "SCO"; }
    
    public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception{
      List<Row> updatedScos = new ArrayList<Row>();
      // With the increment flag, rows get consecutive display sequences starting at the given
      // value. For example, 5 with three rows gives 5, 6 and 7.
      boolean incDisplaySeq = req.getBoolean("increment-display-seq");
      long displaySeq = req.getLong(Sco.DISPLAY_SEQ);
      
      Iterator<Row> i = req.getRows().iterator();
      while(i.hasNext()){
        ActionResponse updateResp = new ActionResponse();
        ActionRequest updateReq = new ActionRequest((ActionRequest)i.next());
        if(incDisplaySeq) updateReq.set(Sco.DISPLAY_SEQ, displaySeq++);
        ctx.dispatch("sco-update", updateReq, updateResp);
        // Only the sco-id of each dispatched update is kept for the response.
        Map sco = (HashMap)updateResp.getResultMap().get("sco");
        Sco updatedSco = new Sco();
        updatedSco.set(Sco.ID, (String)sco.get("sco-id"));
        updatedScos.add(updatedSco);
      }
      
      Rows scos = Rows.getRows(updatedScos);
      resp.add("scos","sco",scos);
    }
  }
  
  private static class ScoCustomUpdate extends ActionHandler{
    
    public String getName(){ return "sco-custom-update"; }
    public int getUpdate(){ return 0; }
    public long getAccess(){ return 1L; }
    public String getModuleId(){ return "SCO"; }
    
    public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception{
      logger.info("sco-custom-update");
      logger.info("account-id=" + req.getId("account-id"));
      logger.info("customization-type=" + req.getString("customization-type"));

      Id accountId = req.getId(Account.ID);
      // A limited admin who lacks the account permission may still proceed with the account-level
      // permission on the context's account.
      try {
        ctx.checkPermissions(8L,accountId);
      } catch (Exception e) {
        if (ctx.isLimitedAdmin()) {
          //
          // for limited admins check if has access at account level
          //
            ctx.checkPermissions(17592186044416L, ctx.getAccount());
        } else {
          throw e;
        }
      }

      // The customization feature row must not exist. If the fetch succeeds, the Denied thrown
      // here is not a NoData, so it leaves the method; only NoData enters the creation path below.
      try {
        ctx.fetch(new AccountFeature(req.getId("account-id"), AccountFeature.FEATURE_CUSTOMIZATION));
        throw new StatusException.NoAccess.Denied();
      } catch (StatusException.NoData e) {
        //good to go - forbidden if exists

        if (!req.contains("customization-type"))
        {
          throw new StatusException.Invalid.Missing("customization-type", 0);
        }

        //Allowing only 3 customization types
        String customizationType = req.getString("customization-type");
        if (!customizationType.equals("webappBanner")
         && !customizationType.equals("loginPage")
         && !customizationType.equals("customMeeting")) {
          throw new StatusException.Invalid.Format("customization-type", 0);
        }

        ScoShortcut sc = new ScoShortcut();
        sc.set(ScoShortcut.ACL_ID,accountId);
        Rows scRows = ScoDAL.getShortcuts(ctx, null);
        Row scRow=null;

        Iterator<Row> iter = scRows.iterator();
        // The last shortcut of type account-custom wins. Without one, access is denied.
        while(iter.hasNext()) {
          Row curRow = iter.next();
          if (curRow.getString(ScoShortcut.TYPE).equals("account-custom")) {
            //account-custom folder
            scRow = curRow;
          }
        }

        if (null == scRow) {
          throw new StatusException.NoAccess.Denied();
        }

        Row sco = null;


        //creating custom folder with new context to escape AclAnt
        Context ctx1 = null;
        try {
          ActionResponse updateResp = new ActionResponse();
          ActionRequest updateReq = new ActionRequest(new HashMap(), ctx);
          //first create new sco
          updateReq.set(Sco.URL, customizationType);
          updateReq.set(Sco.FOLDER_ID, scRow.getId(Sco.ID));
          updateReq.set(Sco.TYPE,Sco.TYPE_CONTENT);
          updateReq.set(Sco.ICON,Sco.ICON_LOGOS);
          
          if (customizationType.equals("webappBanner")) {
            updateReq.set(Sco.NAME, "{custom-webapp-banner}");
          } else if (customizationType.equals("loginPage")) {
            updateReq.set(Sco.NAME, "{custom-login-page}");
          } else if (customizationType.equals("customMeeting")) {
            updateReq.set(Sco.NAME, "{custom-meeting}");
          }
          ctx1 = new Context("test-ctx");
          ctx1.dispatch("sco-update",updateReq,updateResp);
        } catch (StatusException.Invalid.Duplicate duplicate) {
        }
        finally{
            // The separate context is closed even when sco-update fails.
            if (ctx1 != null){
                ctx1.close();
            }
        }
       
        // The custom sco is found by its URL path, built from the customization type. For example,
        // "loginPage" gives "/loginPage/".
        sco = ScoDAL.getCustomSco(ctx, "/" + customizationType + "/", accountId);

        //grant public view access to the custom content folder
        AclEntry aclEntry = new AclEntry();
        aclEntry.set(AclEntry.ID, sco.getId(Sco.ID));
        aclEntry.set(AclEntry.PRINCIPAL_ID, Principal.ID_PUBLIC);
        aclEntry.set(AclEntry.PERMISSION, AclEntry.VIEW);
        // Public view access is granted on every call, including when the custom sco already
        // existed.
        ctx.update(aclEntry);

        resp.add("sco", sco);
      }
    }
  }

  /**
   * Get sco tree
   * 
   * Input:
   * <ul>
   * <li>Sco.ID
   * </ul>
   * 
   * Output:
   * <ul>
   * <li>Sco trees
   * </ul>
   */
  private static class ScoNav extends ActionHandler{
    
    public String getName(){ return "sco-nav"; }
    public int getUpdate(){ return 1; }
    public long getAccess(){ return 1L; }
    public String getModuleId(){ return "SCO"; }
    
    public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception{
      
      // A response that already holds sco-nav is left as it is.
      if(resp.contains("sco-nav")) return;
      
      if(req.contains(Sco.ID)){
        try{
          // A non-numeric sco id is replaced by 0 rather than failing the request.
          req.getLong(Sco.ID);
        }catch(Exception e){
          logger.error("Exception thrown",e);
          req.set(Sco.ID, 0L);
        }
      }

      boolean userFolder = false;
      if(req.contains("user-webinar-selected"))
        userFolder = req.getBoolean("user-webinar-selected");
      Sco sco = new Sco(req);

      //Error Tolerant
      try
      {
        Row scoRow = ScoDAL.getScoInfo(ctx, sco);
        String type = scoRow.getString(Sco.TYPE);
        
        boolean isNamedWebinarChild = ScoDAL.isNamedWebinarChild(ctx, sco);
        
        try
        {
           // The hide-new-seminar-room-button row is added unless the named-webinar quota lookup
           // throws.
           if(type.equals(Sco.TYPE_FOLDER) && isNamedWebinarChild){
               QuotaManager.getSeminarQuota(ctx, sco, AclQuota.TYPE_NAMED_WEBINAR);
           }
           resp.add("hide-buttons", Row.emptyRow().set("hide-new-seminar-room-button", false));
        }
        catch(Exception e)
        {
            
        }

        // Because && binds tighter than ||, the folder-with-event-select-content alternative is
        // already covered by the plain folder test, so any folder qualifies whatever
        // event-select-content says.
        if (!userFolder && (type.equals(Sco.TYPE_SEMINAR_SESSION) || type.equals(Sco.TYPE_MEETING)
                || type.equals(Sco.TYPE_FOLDER) 
                || type.equals(Sco.TYPE_FOLDER) && req.contains("event-select-content") 
                                                && req.getBoolean("event-select-content")
                || req.contains("sizes-search"))) {
            if (isNamedWebinarChild)
            {
                //highlight in tree for user
                userFolder = true;
                resp.add("override", Row.emptyRow().set("user-webinar-selected", true)); // for nav
            }
            else {
                // not in the user webinar just turn off for select event
                resp.add("override", Row.emptyRow().set("user-webinar-selected", false)); // for nav
            }
        }
      }
      catch(Exception e)
      {
         //ignore exception error tolerant code
      }

      if (!userFolder) {
        resp.add("hide-tabs",Row.emptyRow().set("hide-level-2", false)); // for nav
      } else if (req.contains("hide-tabs") && req.getString("hide-tabs").equals("false") && !resp.contains("hide-tabs")) {
        resp.add("hide-tabs", Row.emptyRow().set("hide-level-2", false));
      }
      
      // The permission check is skipped only when training is requested and true and the user is a
      // training manager.
      if(!req.contains("training") || !req.getBoolean("training") || !ctx.isTrainingManager())
        ctx.checkPermissions(2L, sco);

      Rows navs;
      if (userFolder )
      {
            // User folders are navigated against the account's tree of type "11".
            Id sharedFolder = ScoDAL.getTreeByType(ctx,"11",
                                              ctx.getAccount()).getId(Tree.ID);
            navs = ScoDAL.getEvilScoNav(ctx, sco, sharedFolder);
      } else{
            navs = ScoDAL.getScoNav(ctx, sco);
      }
      
      resp.add("sco-nav","sco",navs);
    
      if(req.contains("source") &&  req.getBoolean("source"))
      {
         Rows navs1 = navs;
         navs1.rowCount();
         Row scoInfo = ctx.fetch(new Sco(req.getId(Sco.ID)));
         // With userFolder the source nav repeats the same user-folder nav; otherwise it is built
         // from the sco's source id.
         if (userFolder) {
            Id sharedFolder = ScoDAL.getTreeByType(ctx,"11",
                                              ctx.getAccount()).getId(Tree.ID);
            navs = ScoDAL.getEvilScoNav(ctx, sco, sharedFolder);
         } else {
            navs = ScoDAL.getScoNav(ctx, scoInfo.getId(Sco.SOURCE_ID));
         }
         navs1 = navs;
         navs1.rowCount();
         resp.add("source-sco-nav","sco",navs);
      }
    }
  }

    private static class SourceScoNav extends ActionHandler{

        public String getName(){ return "source-sco-nav"; }
        public int getUpdate(){ return 1; }
        public long getAccess(){ return 5L; }
        public String getModuleId(){ return "SCO"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception{

            Row scoInfo = ctx.fetch(new Sco(req.getId(Sco.ID)));
            Id sco = scoInfo.getId(Sco.SOURCE_ID);
            boolean isNamedWebinarChild = ScoDAL.isNamedWebinarChild(ctx, sco);
            Rows navs = null;
            // The nav kind follows whether the source sco, not the requested sco, is a named
            // webinar child.
            if (isNamedWebinarChild )
            {
                Id sharedFolder = ScoDAL.getTreeByType(ctx,"11",
                                              ctx.getAccount()).getId(Tree.ID);
                navs = ScoDAL.getEvilScoNav(ctx, sco, sharedFolder);
            }
            else {
                navs = ScoDAL.getScoNav(ctx, sco);
            }

            navs.rowCount();
            resp.add("source-sco-nav","sco",navs);
        }
    }
    
    
    /**
     * Create a listing of shortcuts
     */
    private static class ScoShortcuts extends ActionHandler{
        public static final String LOG_HEADER = "ScoShortcuts";
        
        public String getName(){ return "sco-shortcuts"; }
        public int getUpdate(){ return 1; }
        public long getAccess(){ return 1L; }
        public String getModuleId(){ return "SCO"; }
        
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception{
            
            ctx.getUser();
            Rows shortcutsIndexed = null;
            // The request is validated before shortcuts are listed.
            ScoManager.validateScoIdEventType(req, LOG_HEADER);
            
            shortcutsIndexed = ScoDAL.getShortcuts(ctx, null);
            resp.add("shortcuts","sco",shortcutsIndexed);

        }
    }

    private static class ScoShortcutsBySco extends ActionHandler{
      public String getName(){ return "sco-shortcuts-by-sco"; }
      public int getUpdate(){ return 1; }
      public long getAccess(){ return 1L; }
      public String getModuleId(){ return "SCO"; }

      public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception{
        Id scoId = req.getId (Sco.ID);
        // The caller needs this permission on the sco before its shortcuts are listed.
        ctx.checkPermissions(4L,scoId);
        Rows shortcutsIndexed = null;
        shortcutsIndexed = ScoDAL.getShortcuts(ctx, scoId);
        resp.add("shortcuts-by-sco","sco",shortcutsIndexed);
      }
    }


 }
