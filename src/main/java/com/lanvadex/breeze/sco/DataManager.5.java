package com.lanvadex.breeze.sco;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.ScoDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Log;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.CryptoUtil;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.airspeed.util.SwfFileParser;
import com.lanvadex.breeze.acl.AccessKeyManager;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.model.AccessKey;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetHost;
import com.lanvadex.breeze.model.CurrentTranscript;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.model.Tree;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataManager extends ActionDispatcher {
    private static final Logger logger = LogManager.getLogger(DataManager.class);

    private static boolean isInsideFolder(String basePath, String relativePath) throws IOException {
        File baseDir = new File(ConfigProperty.contentPath + basePath).getCanonicalFile();
        File target = new File(ConfigProperty.contentPath + basePath + relativePath).getCanonicalFile();
        return target.toPath().startsWith(baseDir.toPath());
    }

    private static class ScoUpload extends ActionHandler {
        public String getName() { return "sco-upload"; }
        public int getUpdate() { return 0; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "SCO"; }

        /*
         * creates an input asset for the sco and returns the server paths
         * of the uploaded files
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (req.contains("sco-ext") && req.getString("sco-ext") != null) {
                boolean isValidExt = false;
                int extStart = req.getString("file").lastIndexOf('.');
                if (extStart > 0) {
                    String ext = req.getString("file").substring(extStart).toLowerCase();
                    String valids = req.getString("sco-ext").toLowerCase() + ", *.zip";
                    isValidExt = (valids.indexOf(ext) > 0);
                }
                if (!isValidExt) { throw new StatusException.Invalid.Format("file", 0); }
            }
            Sco sco = new Sco(req);
            try {
                ctx.checkPermissions(8L, sco);
            } catch (Exception e) {
                // maybe the user is limited admin, see if they have the ability to upload into their own account
                if (req.contains("acl-id") && req.getLong("acl-id")==ctx.getAccount().getDatabaseId() && ctx.isLimitedAdmin()){
                    ctx.checkPermissions(17592186044416L, ctx.getAccount());
                } else {
                    throw e;
                }
            }

            QuotaManager.checkQuotaAvailable(ctx, sco.getId(Sco.ID), null, 0, 1L);

            long version = (req.contains("no-version-in-path") && req.getBoolean("no-version-in-path"))
                               ? -1L : 0L;
            boolean buildAssets = (!req.contains("build") || req.getBoolean("build"));
            Asset asset = createAsset(ctx, sco, ScoAsset.TYPE_INPUT, version);
            if (req.contains("optional") && req.getBoolean("optional") && !req.contains("file")) {
                // an asset is optional, and so is its upload - but build can still be performed 
                if (buildAssets) { ctx.dispatch("build-input", req, resp); }
                return;
            }
            AssetHost aHost = new AssetHost(asset.getId(Asset.ID));
            aHost.set(AssetHost.HOST_ID, ConfigProperty.hostId);
            aHost.set(AssetHost.STATUS, AssetHost.STATUS_READY);
            ctx.update(aHost);

            List files = new LinkedList();
            String serverBasePath = asset.getString(Asset.PHYSICAL_PATH);
            String clientBasePath = getClientBasePath(req);
            Iterator i = req.getRows().iterator();
            for (int j=0; j < req.getCount("file"); j++) {
                Row file = Row.emptyRow();
                Row row2 = (Row)i.next();
                String filePath = row2.contains("target-file") ? row2.getString("target-file") : 
                                     row2.contains("file-name-from-field") ? row2.getString("fieldName") : row2.getString("file");
                if (ConfigProperty.contentInvalidTypes.contains(FilenameUtils.getExtension(filePath).toLowerCase())) {
                    throw new StatusException.Invalid.InvalidType(filePath);
                }
                String uploadPath = getUploadPath(clientBasePath, filePath);
                if (!isInsideFolder(serverBasePath, uploadPath)) {
                    throw new StatusException.Invalid.Format("file", 0);
                }
                file.set("path", serverBasePath + uploadPath);
                files.add(file);
            }
            resp.add("files", "file", Rows.getRows(files));
            if (buildAssets) { ctx.dispatch("build-input", req, resp); }
        }
    }

    private static class scoArchiveEdit extends ActionHandler {
        public String getName() { return "sco-archive-edit"; }
        public int getUpdate() { return 0; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "SCO"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco sco = new Sco(req);
            try {
                ctx.checkPermissions(8L, sco);
            } catch (Exception e) {
                throw e;
            }
            if (!req.contains(Transcript.TICKET)) {
                throw new StatusException.NoAccess.Denied();
            }
            try {
                QuotaManager.checkQuotaAvailable(ctx, sco.getId(Sco.ID), null, 0, 1L);

                long version = 0L;
                boolean buildAssets = true;
                Asset asset = createAsset(ctx, sco, ScoAsset.TYPE_INPUT, version);
                String dest = asset.getString(Asset.PHYSICAL_PATH);
                String source = getAsset(ctx, sco, ScoAsset.TYPE_OUTPUT).getString(Asset.PHYSICAL_PATH);
                File fd = new File(ConfigProperty.contentPath + dest);
                File fs = new File(ConfigProperty.contentPath + source);

                ShellUtil.copyFiles(fs, fd, null);
                AssetHost aHost = new AssetHost(asset.getId(Asset.ID));
                aHost.set(AssetHost.HOST_ID, ConfigProperty.hostId);
                aHost.set(AssetHost.STATUS, AssetHost.STATUS_READY);
                ctx.update(aHost);
                if (buildAssets) { ctx.dispatch("build-input", req, resp); }
                if(req.contains("edit-info")){
                    req.set(AclField.ID, sco.getId(Sco.ID));
                    req.set(AclField.FIELD_ID, "171");
                    if("false".equals(req.getString("edit-info"))){
                        req.set(AclField.VALUE, "false");
                    }else{
                        req.set(AclField.VALUE, "true");
                    }
                    ctx.dispatch("acl-field-update",req,resp);
                    req.set(AclField.ID, sco.getId(Sco.ID));
                    req.set(AclField.FIELD_ID, "189");
                    if("false".equals(req.getString("edit-info"))){
                        req.setNull(AclField.VALUE);
                        ctx.dispatch("acl-field-update",req,resp);
                    } else if(req.contains("edited-duration")){
                        req.set(AclField.VALUE, req.getString("edited-duration"));
                        ctx.dispatch("acl-field-update",req,resp);
                    }
                }
            } catch (Exception e) {
                throw e;
            }
        }
    }

    private static class MapUpload extends ActionHandler {
        public String getName() { return "map-upload"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "SCO"; }

        /*
         * map passed-in files to an active asset, returning paths
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco sco = new Sco(req);
            ctx.checkPermissions(524288L, sco);
            ctx.checkPermissions(8L, sco);

            List files = new LinkedList();
            String clientBasePath = getClientBasePath(req);
            Rows assets = ScoDAL.getScoAssets(ctx, sco, false);
            Iterator r = req.getRows().iterator();
            while (r.hasNext()) {
                String uploadFile = ((Row)r.next()).getString("file");
                String file = getUploadPath(clientBasePath, uploadFile);
                String retFile = null;
                for (Iterator i = assets.iterator(); i.hasNext(); ) {
                    Asset asset = new Asset((Row)i.next());
                    if (!isInsideFolder(asset.getString(Asset.PHYSICAL_PATH), file)) {
                        throw new StatusException.Invalid.Format("file", 0);
                    }
                    String filePath = asset.getString(Asset.PHYSICAL_PATH) +file;
                    File f = new File(ConfigProperty.contentPath + filePath);
                    if (f.exists()) {
                        retFile = filePath;
                        break;
                    }
                }
                files.add(Row.emptyRow().set("path", retFile));
            }
            resp.add("files", "file", Rows.getRows(files));
        }
    }

    private static class MeetingPasscodeValidate extends ActionHandler {
        public String getName() { return "meeting-passcode-validate"; }
        public int getUpdate() { return 2; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "SCO"; }

        /*
         * verifies the meeting passcode and returns it encrypted, along with
         * the next url stripped of the passcode
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            Row sco = req.contains(Sco.ID) ?
                    ctx.fetch(new Sco(req.getId(Sco.ID))) :
                    ScoManager.getScoByURL(ctx, req.getString("path"));

            Id accountId = sco.getId(Sco.ACCOUNT_ID);

            //Check if feature is disabled
            if(FeatureManager.isDisabled(accountId,
                    AccountFeature.FEATURE_MEETING_PASSCODE_NOTALLOWED))
            {
                //Get the passcode from db
                String validPassCode = ScoDAL.getPasscodeValue(ctx, sco.getId(Sco.ID));

                //Pull passcode initVector
                String initVectorPassCode = ACLDAL.getPasscodeInitVectorValue(ctx, sco.getId(Sco.ID));
                //Decrypt the passcode by using initVector
                if(initVectorPassCode != null && validPassCode != null && validPassCode.startsWith("#V1#")){
                    validPassCode = CryptoUtil.decryptAESString(validPassCode, initVectorPassCode);
                }

                if (validPassCode != null) {
                    String reqPassCode = req.getStringValue("meeting-passcode");

                    validateEncryptedPasscode(ctx, req, String.valueOf(ctx.getSession().getDatabaseId()), validPassCode, reqPassCode);

                    if (!reqPassCode.startsWith("$$")) {
                        // passcode encryption scheme
                        // pc value:  $$::xyz::abc...
                        // xyz = {encrypted sessionId}
                        // abc = {encrypted passcode}

                        //Get initVector
                        String initVector = ACLDAL.getPasscodeInitVectorValue(ctx, sco.getId(Sco.ID));

                        //Encrypt with the initVector, or the default if there is none
                        String encryptedPasscode = "$$::" +
                                CryptoUtil.encryptAESStringByInitVectorOrDefault(String.valueOf(ctx.getSession().getDatabaseId()), initVector) +
                                "::" + CryptoUtil.encryptAESStringByInitVectorOrDefault(reqPassCode, initVector);

                        Row passcodeRow = Row.emptyRow();
                        passcodeRow.set("passcode", encryptedPasscode);
                        resp.add("passcode", passcodeRow);

                        // Return updated next string to allow passcode
                        // to be removed from URL
                        String next = req.getString("next");
                        boolean needsHandling = (next != null &&
                                (next.contains("meeting-passcode=") || next.contains("override:meeting-passcode")));

                        if (needsHandling) {
                            int delimiterIndex = next.indexOf("?");
                            String queryString = next.substring(delimiterIndex + 1);
                            queryString = removeMeetingPassCode(queryString);

                            Row updatedNext = Row.emptyRow();
                            updatedNext.set("updatedNext",
                                    (next.substring(0, delimiterIndex) + "?" + queryString));

                            resp.add("updatedNext", updatedNext);
                        }
                    }
                }
            }
        }//End execute

        private static String removeMeetingPassCode(final String query) {
            String[] params = query.split("&");
            StringBuilder updatedQuery = new StringBuilder();
            for (String param : params) {
                String name;
                String value;

                try {
                    name = param.split("=")[0];
                    value = param.split("=")[1];
                } catch (ArrayIndexOutOfBoundsException e) {
                    //
                    // not a name value pair, skip
                    //
                    continue;
                }

                if (!name.equals("meeting-passcode") && !name.equals("override:meeting-passcode")) {
                    updatedQuery.append("&");
                    updatedQuery.append(name);
                    updatedQuery.append("=");
                    updatedQuery.append(value);
                }
            }
            return updatedQuery.length() > 0 ? updatedQuery.substring(1) : "";
        }
    }

    private static class LogDisclaimerConsent extends ActionHandler {
        public String getName() { return "log-disclaimer-consent"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "SCO"; }

        /*
         * Log whether the user accepted or rejected the disclaimer
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
                if (!req.getBoolean("disclaimer-consent")) {
                    Log.access.log("SCO", "WA_NO_ACCESS_TERMS_REJECTED",
                            (!ctx.isLoggedIn() && req.contains("guestName") ?
                                            "GUEST=" + req.getString("guestName").trim() + "," : "") +
                                            ctx.getUserDesc(),
                                    null, null,
                                    new String[] {
                                    req.contains("disclaimer") ? req.getString("disclaimer") : "" },
                                    null, null);
                } else {
                    Log.access.log("SCO", "IA_MEETING_TERMS_ACCEPTED",
                            (!ctx.isLoggedIn() && req.contains("guestName") ?
                                            "GUEST=" + req.getString("guestName").trim() + "," : "") +
                                            ctx.getUserDesc(),
                                    null, null,
                                    new String[] {
                                    req.contains("disclaimer") ? req.getString("disclaimer") : "" },
                                    null, null);
                }
        }
    }

    private static class MapInfo extends ActionHandler {
        public String getName() { return "map-info"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "SCO"; }

        /*
         * returns the sco with extra details that depend on its type,
         * after checking the user's access to it
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            logger.info("XXXXXX ====================================== ");
            logger.info("XXXXXX action: map-info");
            logger.info("XXXXXX ====================================== ");

            Row sco = req.contains(Sco.ID) ?
                    ctx.fetch(new Sco(req.getId(Sco.ID))) :
                    ScoManager.getScoByURL(ctx, req.getString("path"));
            if (!Sco.TYPE_LINK.equals(sco.getString(Sco.TYPE)) && !Sco.TYPE_EVENT.equals(sco.getString(Sco.TYPE))) {
                 resp.add("sco", sco);
            }

            if (!sco.isNull(Sco.SOURCE_ID)) {
                try {
                    List<Row> list = new ArrayList<>();
                    Row sourceScoInfo = ctx.fetch(new Sco(sco.getId(Sco.SOURCE_ID)));
                    Sco sourceScoWithFields = new Sco(ctx, sourceScoInfo);
                    sourceScoWithFields.contains("");
                    list.add(sourceScoWithFields);
                    Rows rows = Rows.getRows(list);
                    resp.add("source-sco", "source-sco", rows);
                } catch (StatusException.NoData e) {
                    // proceed if no result found
                }
            }

            SwfFileParser.setIsIconCaptivateHybrid((sco.getString(Sco.ICON).equals(Sco.ICON_CAPTIVATE_HYBRID)));
            SwfFileParser.setIsIconMp3Mp4((sco.getString(Sco.ICON).equals(Sco.ICON_MP4) || (sco.getString(Sco.ICON).equals(Sco.ICON_MP3))));
            if (Sco.TYPE_MEETING.equals(sco.getString(Sco.TYPE))) {
                if (FeatureManager.isDisabled(sco.getId(Sco.ACCOUNT_ID),
                        AccountFeature.FEATURE_MEETING_PASSCODE_NOTALLOWED)) {
                    // Get the passcode from db
                    String passcodeValue = ScoDAL.getPasscodeValue(ctx, sco.getId(Sco.ID));
                    if (passcodeValue != null) {
                        Row isPasscodeProtected = Row.emptyRow();
                        isPasscodeProtected.set("is-passcode-protected", "true");
                        resp.add("isPasscodeProtected", isPasscodeProtected);
                    }
                }
            }

            boolean scoIsEvent = sco.getString(Sco.ICON).equals(Sco.ICON_EVENT);
            Id acutualScoId = null;
            Id sourceScoId = (sco.getId(Sco.SOURCE_ID));
            boolean scoIsSeminar, scoIsTraining, scoIsMeeting;
            if (!scoIsEvent || sourceScoId == null) {
                scoIsSeminar = ScoManager.isSeminar(ctx, sco.getId(Sco.ID));
                scoIsTraining = sco.getString(Sco.ICON).equals(Sco.ICON_VIRTUAL_CLASSROOM) ;
                scoIsMeeting = sco.getString(Sco.ICON).equals(Sco.ICON_MEETING);
                acutualScoId = sco.getId(Sco.ID);
            } else {
                Row sourceSco = ScoDAL.getScoInfo(ctx, sourceScoId);
                scoIsSeminar = ScoManager.isSeminar(ctx, sourceSco.getId(Sco.ID));
                scoIsTraining = sourceSco.getString(Sco.ICON).equals(Sco.ICON_VIRTUAL_CLASSROOM);
                scoIsMeeting = sourceSco.getString(Sco.ICON).equals(Sco.ICON_MEETING);
                acutualScoId = sourceScoId;
            }

            Row extra = Row.emptyRow();

            // map HTML view details before authentication
            Row meetingLaunch = Row.emptyRow();
            resp.add("meetingLaunch", meetingLaunch);

            mapHTMLViewBeforeLogin(ctx, sco, req, resp, meetingLaunch, scoIsSeminar, scoIsTraining, scoIsMeeting,acutualScoId);

            if (req.contains("check-guests-allowed")) {
                if (Sco.TYPE_MEETING.equals(sco.getString(Sco.TYPE))) {
                    checkGuestsAllowed(ctx, sco, resp);
                }
                return;
            }

            // Check the private archive passcode for recording playback
            if ((Sco.TYPE_CONTENT.equalsIgnoreCase(sco.getString(Sco.TYPE)) ||
                Sco.TYPE_LINK.equalsIgnoreCase(sco.getString(Sco.TYPE))) &&
                Sco.ICON_ARCHIVE.equalsIgnoreCase(sco.getString(Sco.ICON))) {
                checkRecordingPasscode(ctx, req, resp, sco);
            }

            //get the Archive connect-version in mapInfo call
            if (Sco.ICON_ARCHIVE.equals(sco.getString(Sco.ICON))) {
                Id versionScoId;
                if (Sco.TYPE_LINK.equals(sco.getString(Sco.TYPE))) {
                    versionScoId = sco.getId(Sco.SOURCE_ID);
                } else {
                    versionScoId = sco.getId(Sco.ID);
                }
                String scoConnectVersion = ScoDAL.getScoConnectVersion(ctx, versionScoId);
                if (scoConnectVersion != null && !"".equals(scoConnectVersion)) {
                    Row connectVersion = Row.emptyRow();
                    connectVersion.set("connect-version", scoConnectVersion);
                    resp.add("connectVersion", connectVersion);
                }
            }

            if (req.contains(AccessKey.ACCESS_KEY)) {
                AccessKeyManager.checkAccessKey(ctx, sco.getId(Sco.ID), req.getString(AccessKey.ACCESS_KEY));
            } else if (Sco.TYPE_FOLDER.equals(sco.getString(Sco.TYPE))) {
                ctx.checkPermissions(4L, sco.getId(Sco.ID));
            } else if (Sco.TYPE_CURRICULUM.equals(sco.getString(Sco.TYPE))) {
                ctx.checkPermissions(4L, sco.getId(Sco.ID));
            } else if (Sco.TYPE_EVENT.equals(sco.getString(Sco.TYPE))) {
                mapInfoEvent(ctx, sco, extra, req, resp);
            } else if (Sco.TYPE_LINK.equals(sco.getString(Sco.TYPE))) {
                mapInfoLink(ctx, sco, extra, req, resp);
            } else if (Sco.TYPE_CONTENT.equals(sco.getString(Sco.TYPE))) {
                mapInfoContent(ctx, sco, extra, req, resp);
                ScoDAL.checkSurvey(ctx, sco, extra);
            } else if (Sco.TYPE_MEETING.equals(sco.getString(Sco.TYPE))) {
                mapInfoMeeting(ctx, sco, extra, req, resp);
                ScoDAL.checkSurvey(ctx, sco, extra);
            } else if (Sco.TYPE_TREE.equals(sco.getString(Sco.TYPE))) {
                boolean isTrainingCatalog = false;
                try {
                    Tree trainingCatalog = new Tree();
                    trainingCatalog.set(Tree.TYPE, Tree.TYPE_TRAINING_CATALOG);
                    trainingCatalog.set(Tree.ID, sco.getId(Sco.ID));
                    ctx.fetch(trainingCatalog);
                    isTrainingCatalog = true;
                } catch (StatusException.NoData e) {
                    //row does not contains training catalog data
                }
                extra.set("is-training-catalog", isTrainingCatalog);
            }

            // Protocol details
            extra.set("proto", ctx.getProto().substring(0, ctx.getProto().indexOf(':')));

            resp.add("extra", extra);

            // Map meeting launch details
            mapMeetingLaunchInfo(ctx, sco, req, resp, extra, meetingLaunch, scoIsSeminar, scoIsTraining, scoIsMeeting, acutualScoId);

            // Link the transcript to the logged-in user
            if (ctx.isLoggedIn()) {
                if (req.contains(Transcript.TICKET)) {
                    String ticket = req.getString(Transcript.TICKET);
                    Row tr = TrackingManager.getTranscriptByTicket(ctx, ticket);
                    if (ticket.contains("c-")) {
                        ctx.update(new CurrentTranscript().
                                   set(Transcript.ID, tr.getId(Transcript.ID)).
                                   set(Transcript.PRINCIPAL_ID, ctx.getUser()));
                    } else {
                        ctx.update(new Transcript().
                                   set(Transcript.ID, tr.getId(Transcript.ID)).
                                   set(Transcript.PRINCIPAL_ID, ctx.getUser()));
                    }
                }
                if (req.contains("link-transcript-id")) {
                    ctx.update((req.getString(Transcript.TICKET).contains("c-") ? new CurrentTranscript() : new Transcript()).
                               set(Transcript.ID, req.getId("link-transcript-id")).
                               set(Transcript.PRINCIPAL_ID, ctx.getUser()));
                }
             }
        }
    }

} // class
