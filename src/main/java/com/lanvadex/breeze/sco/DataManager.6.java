package com.lanvadex.breeze.sco;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.AccountDAL;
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
import com.lanvadex.airspeed.servlet.filter.ExternalAuthenticationInfo;
import com.lanvadex.airspeed.servlet.filter.HeaderAuthenticationFilter;
import com.lanvadex.breeze.acl.AccessKeyManager;
import com.lanvadex.breeze.acl.PermissionManager;
import com.lanvadex.breeze.model.AccessKey;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.training.LearningPathManager;
import com.lanvadex.breeze.training.TrainingManager;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import org.apache.logging.log4j.LogManager;
import org.xml.sax.DocumentHandler;

public class DataManager extends ActionDispatcher {

    private final static org.apache.logging.log4j.Logger logger = LogManager
            .getLogger(DataManager.class);

    private static class MapInfo extends ActionHandler {

        private static boolean isClassroomLocked(Context ctx, Row sco,
                final ActionResponse resp) throws Exception {
            try {

                Row isLocked = ACLDAL.getAclFieldValueById(ctx,
                        sco.getId(Sco.ID), FieldName.AF_SUSPEND_ROOM);
                if (isLocked.getBoolean("value")) {
                    try {

                        Rows assets = ScoDAL.getScoAssetsAllVersions(ctx,sco.getId(Sco.ID));

                        if (assets.next() == null) {
                            return true;
                        }
                    } catch (StatusException.NoData ae) {

                    }
                }
            } catch (StatusException.NoData ne) {

            }
            return false;
        }

        private static boolean checkGuestsAllowed(Context ctx, Row sco,
                final ActionResponse resp) throws Exception {
            boolean allowGuests = !PermissionManager.isExplicitlyDenied(ctx,sco.getId(Sco.ID), Principal.ID_PUBLIC,4L);
            resp.add("allowGuests", new ActionResponse.Response() {
                @Override
                public void parse(DocumentHandler handler, String path)
                        throws Exception {
                    String allowGuestsString = String.valueOf(allowGuests);
                    handler.startElement("allowGuests", ActionResponse.Atts.NONE);
                    handler.characters(allowGuestsString
                            .toCharArray(), 0, allowGuestsString.length());
                    handler.endElement("allowGuests");
                }
            });
            return allowGuests;
        }

        private static void mapInfoEvent(Context ctx, Row eventSco, Row extra,
                ActionRequest req, ActionResponse resp) throws Exception {
            if (!eventSco.isNull(Sco.SOURCE_ID)) {
                ctx.getUser();
                String eventName =  eventSco.getString (Sco.NAME);
                Row sco = ctx.fetch(new Sco(eventSco
                        .getId(Sco.SOURCE_ID)));
                resp.add("sco", sco);
                
                String campaignId = ScoDAL.getCampaignId(ctx, eventSco.getId(Sco.ID));
                
                if (Sco.TYPE_MEETING.equals(sco.getString(Sco.TYPE))) {

                    mapInfoMeeting(ctx, sco, extra, req, resp, campaignId);
                } else if (Sco.TYPE_LINK.equals(sco.getString(Sco.TYPE))) {
                    mapInfoLink(ctx, sco, extra, req, resp);
                } else if (Sco.TYPE_CONTENT.equals(sco.getString(Sco.TYPE))) {
                    mapInfoContent(ctx, sco, extra, req, resp);
                }

                appendDorrivanTrackingInfo(ctx, req, resp, sco.getId(Sco.ACCOUNT_ID), eventName, campaignId, eventSco.getId(Sco.ID));
            }else {
                throw new StatusException.NoData();
            }
        }

        private static void mapInfoLink(Context ctx, Row sco, Row extra,
                ActionRequest req, ActionResponse resp) throws Exception {
            if (!sco.isNull(Sco.SOURCE_ID)) {
                Row scoInfo = ctx.fetch(new Sco(sco.getId(Sco.SOURCE_ID)));
                sco = scoInfo;
                resp.add("sco", sco);
                
                if (Sco.TYPE_MEETING.equals(sco.getString(Sco.TYPE))) {
                    mapInfoMeeting(ctx, sco, extra, req, resp);
                }else {
                	mapInfoContent(ctx, sco, extra, req, resp);
                }
            }else {
                throw new StatusException.NoData();
            }
        }

        private static void mapInfoContent(Context ctx, Row sco, Row extra,
                ActionRequest req, ActionResponse resp) throws Exception {
            if (req.contains(AccessKey.ACCESS_KEY)) {
                // User has access key method of access.
                AccessKeyManager
                        .checkAccessKey(ctx, sco.getId(Sco.ID), req
                                .getString(AccessKey.ACCESS_KEY));
            } else if (req.getString("path").indexOf(".") == -1) {
                // if path specifies a file then skip the permission check
                ctx.checkPermissions(4L, sco
                        .getId(Sco.ID));
            }

            // Start constructing URL
            String path = req.getString("path");
            if (!path.endsWith("/")) {
                path += "/";
            }

            if (req.contains(Transcript.TICKET)) {
                StringBuilder url = null;
                Row tr = TrackingManager.getTranscriptByTicket(ctx, req
                        .getString(Transcript.TICKET));
                url = new StringBuilder(path);

                String file = getFileName(ctx, req, sco, extra);
                if (file.startsWith("/")) {
                    path = file;
                    url = new StringBuilder(file);
                } else {
                    extra.set("base", url.toString()
                            + extra.getString("base"));
                    url.append(file);
                }

                extra.set("base", path.substring(0, path
                        .lastIndexOf('/') + 1));
                extra.set("base-path", url.toString());

                String aiccURL = evilGetAiccUrl(ctx, req, url.toString(),
                        sco);

                if (url.indexOf("?")==-1){
                    url.append("?");
                }else{
                    url.append("&");
                }
                url.append( aiccURL );

                extra.set("base-path-aicc", url.toString() );
				
				// Adding parameters set on the content
				if(extra.contains("content-parameters") && extra.getString("content-parameters") != null
						&& !extra.getString("content-parameters").isEmpty()) {
					
					String contentParameters = setContentParameters(extra.getString("content-parameters"), extra);
					if(!contentParameters.equals("")) {
						url.append("&" + contentParameters);
					}
				}
                url.append("&isLive=false");

                Asset asset = new Asset(ScoDAL.getAsset(ctx, sco
                        .getId(Sco.ID), ScoAsset.TYPE_OUTPUT));
                boolean requiresFcsInfo = true;

                if (sco.getString(Sco.ICON).equals(Sco.ICON_COURSE)) {
                    Row sourceScoInfo = ctx.fetch(new Sco(sco
                            .getId(Sco.SOURCE_ID)));

                    // A course whose source is a PDF needs no FCS info
                    if (sourceScoInfo.getString(Sco.ICON).equals(
                            Sco.ICON_PDF)) {
                        requiresFcsInfo = false;
                    }
                }

                if (requiresFcsInfo) {
                    appendFcsInfo(ctx, req, resp, url, sco, extra, asset
                            .getString(Asset.PHYSICAL_PATH), asset
                            .getString(Sco.ACCOUNT_ID));
                }

                // Append tracking info for recordings.
                boolean passcodeRedirect = false;
                if (Sco.ICON_ARCHIVE == sco.getString(Sco.ICON)) {
                    appendInternalTrackingInfo(ctx, req, resp, url, sco);

                    // Append the Recording Passcodes Information
                    if ((!req.contains("launcher") || req
                            .getBoolean("launcher"))
                            && req.contains("recording-passcode")
                            && tr.getString(Transcript.STATUS).equals(
                                    Transcript.STATUS_NOT_ATTEMPTED)) {
                        // Redirect to the passcode page when a passcode is given
                        // and the recording has not been attempted yet.
                        passcodeRedirect = true;
                    }
                }
                if (req.contains("download")) {
                    url.append("&download=" + req.getString("download"));
                }

                extra.set("url", url.toString());
                extra.set("is-review", tr.getString(
                        Transcript.STATUS).equals(Transcript.STATUS_REVIEW));
                if ( !extra.getBoolean("is-review") && !passcodeRedirect  ) {
                    // Update Transcript status to completed...
                    Row trInfo = TrackingManager.getTranscriptByTicket(ctx,
                            req.getString(Transcript.TICKET));
                    boolean hasAssetInteractions = ScoDAL.hasAssetInteractions(ctx, trInfo.getId(Transcript.ASSET_ID));
                    if (!hasAssetInteractions) {
                        Row newTranscriptInfo = new Transcript(trInfo
                                .getId(Transcript.ID)).set(
                                Transcript.STATUS,
                                Transcript.STATUS_COMPLETED);

                        Date transcriptDateClosed = null;

                        ctx.update(newTranscriptInfo);

                        // Update the link transcript
                        try {

                            Row linkTrInfo = TrackingManager
                                    .getTranscriptByTicket(ctx,"l-" + req.getString(Transcript.TICKET));

                            // Update Status for the link to completed
                            Row newLingTrInfo = new Transcript(linkTrInfo
                                    .getId(Transcript.ID)).set(
                                    Transcript.STATUS,
                                    Transcript.STATUS_COMPLETED);

                            ctx.update(newLingTrInfo);

                            // Learning Path
                            try {
                                Sco link = new Sco();
                                link.set(Sco.ID, linkTrInfo
                                        .getId(Transcript.SCO_ID));
                                Row curriculum = TrainingManager
                                        .fetchCurriculumBySco(ctx, link);

                                Transcript tr1 = new Transcript(trInfo
                                        .getId(Transcript.ID));
                                tr1.set(Transcript.BYTES_UP, 0L);
                                tr1.set(Transcript.BYTES_DOWN, 0L);
                                tr1.set(Transcript.SESSION_ID, trInfo
                                        .getString(Transcript.SESSION_ID));
                                tr1.set(Transcript.PRINCIPAL_ID, trInfo
                                        .getString(Transcript.PRINCIPAL_ID));
                                tr1.set(Transcript.SESSION_ID, trInfo
                                        .getString(Transcript.SESSION_ID));
                                tr1.set(Transcript.STATUS,
                                        Transcript.STATUS_COMPLETED);
                                LearningPathManager.setLearningObjectTranscript(
                                        ctx, linkTrInfo, curriculum, tr1);
                            } catch (StatusException.NoData sa3) {

                            }

                        } catch (StatusException.NoData ne) {

                        }

                    }
                }
                mapExtAuthInfo(ctx, extra);
            }
        }

		private static void mapExtAuthInfo(Context ctx, Row extra) throws Exception {
			ExternalAuthenticationInfo extAuthInfo = ctx.getExtAuthInfo();
			if(extAuthInfo != null &&  2 == extAuthInfo.getState() && 
			        HeaderAuthenticationFilter.getAuthType().equals(extAuthInfo.getMethod())) {
			    String user = extAuthInfo.getUser();
			    extra.set("custom-header",  URLEncoder.encode(HeaderAuthenticationFilter.getHeaderName() + '=' + user));
			    logger.info("SSO custom header enabled with header (" + HeaderAuthenticationFilter.getHeaderName() + '=' + user + ')');
			    
			    Set st = extAuthInfo.getHeaders().keySet();
                Iterator itr = st.iterator();
                StringBuilder keysValues = new StringBuilder();
                int i = 0;
                
                while(itr.hasNext())
                {
                    String headerKey = (String) itr.next();
                    String headerValue = (String) extAuthInfo.getHeaders().get(headerKey);
                    if(  headerKey != null && 
                            headerValue != null && 
                            (headerKey.equalsIgnoreCase("cookie") || headerKey.equalsIgnoreCase(HeaderAuthenticationFilter.getHeaderName()))
                    ) {
                        keysValues = keysValues.append("custom_header").append(i).append("=").append(headerKey).append("=").append(URLEncoder.encode(headerValue)).append("&");
                        i++;
                    }
                    
                }
                
                //To add the custom headers to flash link
                if(keysValues.length()!=0) {
                    keysValues = keysValues.append("custom_header_count=").append(i);
                    // Header values may hold cookies, so only their count is logged
                    logger.info("All the headers from extAuth added as custom-header, count: " + i);
                    
                    String upSwfParams = null;
                    try {
                        upSwfParams = extra.getString("swf-param");
                        if(upSwfParams!=null)
                            upSwfParams = upSwfParams + '&' + keysValues;
                        else
                            upSwfParams = keysValues.toString();
                    } catch (StatusException.Invalid e) {
                        upSwfParams = keysValues.toString(); 
                    }
                    
                    extra.set("swf-param", upSwfParams);
                }
			}
		}

        private static void mapMeetingLaunchInfo(Context ctx, Row sco, ActionRequest req,
		                                         ActionResponse resp, Row extra, Row meetingLaunch,
				                                 boolean scoIsSeminar, boolean scoIsTraining, 
				                                 boolean scoIsMeeting, Id scoID) throws Exception{
			if (ConfigProperty.withoutFlashMeetingLaunchDisabled) {
				meetingLaunch.set("withoutflash", false);
			} else {
                Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();
				Rows row = null;
				if (scoIsSeminar) {
					row = AccountDAL.getSpecificFeature(ctx, accountId, AccountFeature.FEATURE_WEBINAR_LAUNCH_IN_ADDIN);
				} else if (scoIsTraining) {
					row = AccountDAL.getSpecificFeature(ctx, accountId, AccountFeature.FEATURE_TRAINING_LAUNCH_IN_ADDIN);
				} else if (scoIsMeeting) {
					row = AccountDAL.getSpecificFeature(ctx, accountId, AccountFeature.FEATURE_MEETING_LAUNCH_IN_ADDIN);
				}
				if (row != null && row.rowCount() == 1) {
					meetingLaunch.set("inAddin", true);
				}
			}

            isHTMLClientEnable(ctx, sco, req, resp, meetingLaunch, scoIsSeminar, scoIsTraining,  scoIsMeeting, scoID);
			
			Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();
            String showLoginLogo = ACLDAL.getAclFieldValue(ctx,accountId,FieldName.AF_SHOW_LOGIN_LOGO);
            
            try {
                String swfParam = extra.getString("swf-param");
                swfParam = swfParam +"&showLoginLogo="+showLoginLogo;
                extra.set("swf-param", swfParam);
            }catch (StatusException.Invalid e) 
            {
                
            }
		}
		
		private static void isHTMLClientEnable(Context ctx, Row sco, ActionRequest req,
                ActionResponse resp, Row meetingLaunch, 
                boolean scoIsSeminar, boolean scoIsTraining, 
                boolean scoIsMeeting, Id scoID)throws Exception{
		    
		    
		    boolean recordingKillSwitch = sco.getString(Sco.ICON).equals(Sco.ICON_ARCHIVE);
		    Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();
		    Id scoId = sco.getId(Sco.ID);
		    
		    if (recordingKillSwitch && ConfigProperty.htmlRecordingPlaybackEnabled){
		        
                //for Account level Custom Recording Folder
                boolean accountLevelRecordingPlaybackValue = true;
                try{
    	            if( accountId != null) {
    	                try{
    	                    Row accountLevelRecordingPlaybackFeature = ACLDAL.getAclFieldValueById(ctx, accountId, FieldName.AF_RECORDING_PLAYBACK_LAUNCH_ACCOUNT_LEVEL);
    	                    accountLevelRecordingPlaybackValue = accountLevelRecordingPlaybackFeature.getBoolean("value");
    	                }catch(Exception e) {
    	                    logger.info("Entry is not there in ACLField Database.");
    	                }
    
    	                Id recordingScoID = req.getId(Sco.ID);
    	                Row RecordingInfo = ScoDAL.getScoInfo( ctx, recordingScoID );
    	                Id recordingFolderID = RecordingInfo.getId(Sco.FOLDER_ID);
    	                if(recordingFolderID != null){
    	                    Row accountLevelRecordingParentFolderFeature =  ScoDAL.getScoInfo( ctx, recordingFolderID );
                            String accountLevelRecordingParentFolderTypeValue = accountLevelRecordingParentFolderFeature.getString(Sco.ICON);
                            if(! (accountLevelRecordingParentFolderTypeValue.equals(Sco.ICON_MEETING) || accountLevelRecordingParentFolderTypeValue.equals(Sco.ICON_SEMINAR) 
                                            || accountLevelRecordingParentFolderTypeValue.equals(Sco.ICON_VIRTUAL_CLASSROOM)) ){
                                meetingLaunch.set("recordingPlaybackHasAnyParent", "false");
                            }else{
                                meetingLaunch.set("recordingPlaybackHasAnyParent", "true");
                                scoId=recordingFolderID;
                                scoIsSeminar = ScoManager.isSeminar(ctx,  scoId);
                                scoIsTraining =  (accountLevelRecordingParentFolderTypeValue.equals(Sco.ICON_VIRTUAL_CLASSROOM));
                                scoIsMeeting = (accountLevelRecordingParentFolderTypeValue.equals(Sco.ICON_MEETING));
                            }
    	                }
    	            }
                }catch(Exception e) {
                    logger.info("Account Level Recoring Playback Feature is not configured for this accont.");
                }
                meetingLaunch.set("isHTMLRecordingPlayback",  String.valueOf(accountLevelRecordingPlaybackValue) );
		    }
		    
			if (!recordingKillSwitch && !ConfigProperty.htmlClientLaunchEnabled) {
				meetingLaunch.set("htmlClientDisabled", true);
			} else {

				AclField field = new AclField();
				field.set(AclField.ID, scoId);

				String aclField = null;
				String htmlLaunchFeature = null;
				String enableAllFeature = null;
				if (scoIsSeminar) {
					aclField = FieldName.AF_WEBINAR_HTML_LAUNCH_NOTALLOWED;
					htmlLaunchFeature = AccountFeature.FEATURE_WEBINAR_HTML_CLIENT_LAUNCH;
					enableAllFeature = AccountFeature.FEATURE_WEBINAR_HTML_CLIENT_LAUNCH_ENABLEALL;
				} else if (scoIsTraining) {
					aclField = FieldName.AF_TRAINING_HTML_LAUNCH_NOTALLOWED;
					htmlLaunchFeature = AccountFeature.FEATURE_TRAINING_HTML_CLIENT_LAUNCH;
					enableAllFeature = AccountFeature.FEATURE_TRAINING_HTML_CLIENT_LAUNCH_ENABLEALL;
				} else if (scoIsMeeting) {
					aclField = FieldName.AF_MEETING_HTML_LAUNCH_NOTALLOWED;
					htmlLaunchFeature = AccountFeature.FEATURE_MEETING_HTML_CLIENT_LAUNCH;
					enableAllFeature = AccountFeature.FEATURE_MEETING_HTML_CLIENT_LAUNCH_ENABLEALL;
				}

				if (aclField != null) {
					// Fetch feature for account
					Rows row1 = AccountDAL.getSpecificFeature(ctx, accountId, htmlLaunchFeature);
					if (row1!=null && row1.rowCount() == 1) {
						Rows enableAllrow = AccountDAL.getSpecificFeature(ctx,accountId, enableAllFeature);
						if (enableAllrow!=null && enableAllrow.rowCount() == 1) {
							meetingLaunch.set("inHtmlClient", true);
						} else {
							try {
								field.set(AclField.FIELD_ID, aclField);
								Row htmlField = ctx.fetch(field);
								if ("true".equals(htmlField.getString(AclField.VALUE))) {
									meetingLaunch.set("inHtmlClient", true);
								}
							} catch (StatusException.NoData e) {
								meetingLaunch.set("inHtmlClient", true);
							}
						}
					}
				}

			}
		}

        private static void mapHTMLViewBeforeLogin(Context ctx, Row sco, ActionRequest req, ActionResponse resp, Row meetingLaunch, boolean scoIsSeminar, boolean scoIsTraining, boolean scoIsMeeting, Id sourceScoId) throws Exception{
			
            isHTMLClientEnable(ctx, sco, req, resp, meetingLaunch, scoIsSeminar, scoIsTraining, scoIsMeeting, sourceScoId);
            
        }

        private static void mapInfoMeeting(Context ctx, Row sco, Row extra,
                ActionRequest req, ActionResponse resp) throws Exception {
        	mapInfoMeeting(ctx, sco, extra, req, resp, null);
        }
    }
}
