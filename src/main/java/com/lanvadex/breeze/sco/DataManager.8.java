package com.lanvadex.breeze.sco;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.AccountDAL;
import com.adobe.connect.dal.CommServerDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.CryptoUtil;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.acl.AclManager;
import com.lanvadex.breeze.acts.ACTSServiceManager;
import com.lanvadex.breeze.builder.Scheduler;
import com.lanvadex.breeze.cache.vo.HostInfo;
import com.lanvadex.breeze.meeting.RoomAssetManager;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.IdentityTicket;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Transcript;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*<DataManager> is a librarian for all data including the <Transcript>.<p>
 The <Transcript> creation depends on the <Sco> nature; defining
 the <Application> URL's augmenting the Application GET
 parameters; and building it into a complex HTTP GET <Transcript>
 using the <Host> that stores this kind of <Sco>.
 An authenticated properly formed target <Transcript> allows the
 viewing of a <Sco>.
 */
@SuppressWarnings("unchecked")
public class DataManager extends ActionDispatcher
{
	private static final Logger logger = LogManager.getLogger(DataManager.class);

	private static LastLocalEdgeChosen m_lastLocalPrimaryEdge = new LastLocalEdgeChosen();
	private static LastLocalEdgeChosen m_lastLocalBackupEdge = new LastLocalEdgeChosen();
	private static LastLocalEdgeChosen m_lastLocalPrimaryEdgeDedicatedForSeminar = new LastLocalEdgeChosen();
	private static LastLocalEdgeChosen m_lastLocalBackupEdgeDedicatedForSeminar = new LastLocalEdgeChosen();

	// Index of the last edge host handed out; -1 until one has been chosen.
	private static class LastLocalEdgeChosen {
		int index = -1;
	}

	private static class MapInfo extends ActionHandler{
		
		private static void appendFcsInfo(Context ctx, ActionRequest req, ActionResponse resp, StringBuilder url, Row sco, Row extra, String appInst, String accountId) throws Exception
        {
        	Row param=Row.emptyRow();
        	resp.add("shell", param);
        	if (ConfigProperty.disableFCS) return;
            
            if (url.indexOf("?") == -1) {
                url.append("?"); 
            } else { 
                url.append("&"); 
            }

            
            boolean isMeeting = Sco.TYPE_MEETING.equals(sco.getString(Sco.TYPE));

            boolean isArchive = (extra.contains("fcs-content") 
                                 && extra.getString("fcs-content").equals("indexstream.flv"));
                                
            boolean pacProxyFlag = false;
            boolean archiveHasHTMLContent = false;
                
            String rtmpToken = "";
            // generate OT token
            if(ConfigProperty.useOneTimeTokensForRTMPConnection) {
                ctx.dispatch("provide-identity-ticket", req, resp);
                rtmpToken = ((Map)resp.getResultMap().get("identity-ticket")).get(IdentityTicket.TOKEN).toString();
            }
            
            String path = req.contains("path") ? req.getString("path") : "";

            url.append("room=").append(sco.getString(Sco.ID)).append(";session=").append(ctx.getCookie()).append("&ticket=").append(URLEncoder.encode(req.getString(Transcript.TICKET), "utf-8"))
            .append("&proxy=false").append("&appInstance="+appInst);
            if(ConfigProperty.useOneTimeTokensForRTMPConnection)
                url.append("&ott=").append(rtmpToken);
            url.append("&css=").append(ConfigProperty.connectSharedSecret);
            param.set("ticket", req.getString(Transcript.TICKET));
            param.set("proxy", "false");
            param.set("appInstance", appInst);
            if(ConfigProperty.useOneTimeTokensForRTMPConnection) {
                param.set("ott", rtmpToken);
            }
            
            StringBuilder params = new StringBuilder(200);
            boolean offlineRec = false;
            
            String pacProxyFlagValue = "false";
            try {
                pacProxyFlagValue = AclManager.getAclFieldValue(ctx,sco.getId(Sco.ACCOUNT_ID), "pac-proxy-flag");
            } catch (Exception e1) {
                pacProxyFlagValue = "false";
            }
            if (pacProxyFlagValue == null) pacProxyFlagValue = "false";
            pacProxyFlag = pacProxyFlagValue.equals("true");
            
            if (!isMeeting) {
                params.append("&fcsContent=true");
                if(req.contains("pbMode")){
                    params.append("&pbMode="+URLEncoder.encode(req.getString("pbMode"), "utf-8"));
                    if(req.getString("pbMode").equals("offline")){
                        offlineRec = true;
                        if(req.contains("enableAudio")){
                            params.append("&enableAudio="+URLEncoder.encode(req.getString("enableAudio"), "utf-8"));
                        }
                    }
                }
                else params.append("&pbMode=normal");
                if(req.contains("pbEIOpen")) params.append("&pbEIOpen="+URLEncoder.encode(req.getString("pbEIOpen"), "utf-8"));
                if(req.contains("pbEIOverlay")) params.append("&pbEIOverlay="+URLEncoder.encode(req.getString("pbEIOverlay"), "utf-8"));
                
                if(req.contains("startPaused")) params.append("&startPaused="+URLEncoder.encode(req.getString("startPaused"), "utf-8"));
                if(req.contains("nsTimeBasis")) params.append("&nsTimeBasis="+URLEncoder.encode(req.getString("nsTimeBasis"), "utf-8"));
                if(req.contains("height") && req.contains("width")){
                    params.append("&height="+URLEncoder.encode(req.getString("height"), "utf-8")+"&width="+URLEncoder.encode(req.getString("width"), "utf-8"));
                }
                if(req.contains("bufferTime") && (req.getString("bufferTime") != null && !req.getString("bufferTime").isEmpty())){
                    params.append("&bufferTime="+URLEncoder.encode(req.getString("bufferTime"), "utf-8"));
                }
                if(req.contains("smartPause") && req.getString("smartPause").equals("true"))
                {
                    params.append("&smartPause="+URLEncoder.encode(req.getString("smartPause"), "utf-8"));
                }
                
                String hasHTMLContent = "false";
                try {
                    hasHTMLContent = AclManager.getAclFieldValue(ctx, sco.getId(Sco.ID),"recording-has-html-content");
                } catch (Exception e1) {
                    hasHTMLContent = "false";
                }
                if (hasHTMLContent == null) hasHTMLContent = "false";
                archiveHasHTMLContent = hasHTMLContent.equals("true");

            }
            if(req.contains("disclaimer-consent")) params.append("&disclaimer-consent="+URLEncoder.encode(req.getString("disclaimer-consent"), "utf-8"));
            if(req.contains(FieldName.AF_MEETING_PASSCODE))
                params.append("&"+FieldName.AF_MEETING_PASSCODE+"="+URLEncoder.encode(req.getString(FieldName.AF_MEETING_PASSCODE),"utf-8"));
            if(req.contains("override:meeting-passcode"))
            {
            	String reqPassCode = req.getStringValue("override:meeting-passcode");
            	if (!reqPassCode.startsWith("$$")) 
            	{
	            	String initVector = ACLDAL.getPasscodeInitVectorValue(ctx, sco.getId(Sco.ID));
	            	String encryptedPasscode = "$$::" +
	            								CryptoUtil.encryptAESStringByInitVectorOrDefault(String.valueOf(ctx.getSession().getDatabaseId()), initVector) +
	            								"::" +
	            								CryptoUtil.encryptAESStringByInitVectorOrDefault(reqPassCode, initVector);
	            	params.append("&override:meeting-passcode="+URLEncoder.encode(encryptedPasscode,"utf-8"));
            	} else
            		params.append("&override:meeting-passcode="+URLEncoder.encode(reqPassCode,"utf-8"));
            }
            if(req.contains("recording-passcode"))
            {
            	String recPasscode =req.getString("recording-passcode");
            	if (!recPasscode.startsWith("$$")) 
            	{
            		String initVector = ACLDAL.getPasscodeInitVectorValue(ctx, sco.getId(Sco.ID));
	            	recPasscode = "$$::" +
	            								CryptoUtil.encryptAESStringByInitVectorOrDefault(String.valueOf(ctx.getSession().getDatabaseId()), initVector) +
	            								"::" +
	            								CryptoUtil.encryptAESStringByInitVectorOrDefault(recPasscode, initVector);
            	}
                params.append("&recording-passcode="+URLEncoder.encode(recPasscode,"utf-8"));
            }
            if(req.contains("query")) params.append("&query="+URLEncoder.encode(req.getString("query"), "utf-8"));
            if(req.contains("archiveOffset")) params.append("&").append("archiveOffset").append("=").append(URLEncoder.encode(req.getString("archiveOffset"), "utf-8"));
            if(req.contains("editMode")) params.append("&").append("editMode").append("=").append(URLEncoder.encode(req.getString("editMode"), "utf-8"));
            
            url.append(params);

            // Begin URL generation.
            if (!isMeeting) {

                Id scoAccountId = sco.getId(Sco.ACCOUNT_ID);
                String connectionString = getNextContentHostConnectionString(ctx, scoAccountId);

                url.append("&conStrings=" + connectionString);
                param.set("conStrings", connectionString);

            } else {
                url.append("&").append(evilGetAiccUrl(ctx, req, null, sco));

                // Now find the server where this file is installed.
                // get the external hostname
                Row hosts = CommServerDAL.getHostIds(ctx, sco.getId(Sco.ID));

                String externalHostName = "";
                String hostName = "";
                String externalBackupHostName = "";
                String backupHostName = "";
                
                try {
                    externalHostName = Scheduler.getHostInfo(hosts.getString("primary-host-id"), Host.EXTERNAL_NAME);
                    hostName = Scheduler.getHostInfo(hosts.getString("primary-host-id"), Host.NAME);
                    
                    externalBackupHostName = "";
                    backupHostName = "";
                } catch (StatusException.NoAccess.NoServer ne) {
                    logger.info("Primary host " + hosts.getString("primary-host-id") + " is down for sco " + sco.getId(Sco.ID).getDatabaseId());
                    logger.info("Exception thrown", ne);
                    throw ne;
                }
                
                //get the back up host name; a backup host that is down is only logged.
                try{
                	externalBackupHostName = hosts.isNull("backup-host-id")?
                                       "": Scheduler.getHostInfo(hosts.getString("backup-host-id"), Host.EXTERNAL_NAME);
                    backupHostName = hosts.isNull("backup-host-id")?
                                         "": Scheduler.getHostInfo(hosts.getString("backup-host-id"), Host.NAME);
                } catch(StatusException.NoAccess.NoServer e) {
                    logger.info("Backup host " + hosts.getString("backup-host-id") + " is down for sco " + sco.getId(Sco.ID).getDatabaseId());
                    logger.info("Exception thrown", e);
                }
				logger.info("DataManager: assign {" + externalHostName + ", " + externalBackupHostName + "}");

                // A '?' in the primary host's RTMP sequence marks a local edge setup
                boolean fcsLocalEdge = Scheduler.getHostInfo(hosts.getString("primary-host-id"), Host.RTMP_SEQUENCE).indexOf(63) != -1;
                if(fcsLocalEdge) {
                	String strippedRtmpSeq = secureRtmp(sco.getId(Sco.ACCOUNT_ID),
                			Scheduler.getHostInfo(hosts.getString("primary-host-id"), Host.RTMP_SEQUENCE),
                			Scheduler.getHostInfo(hosts.getString("primary-host-id"), Host.EXTERNAL_NAME));
                	
                	//get rid of the query parameters.
                	StringTokenizer t = new StringTokenizer(strippedRtmpSeq, ",");
                	StringBuilder result = new StringBuilder();
                	while(t.hasMoreTokens()) {
                		String s = t.nextToken();
                		if(result.length() > 0) result.append(',');
                		result.append(s.substring(0, s.indexOf('?')));
                	}
                	strippedRtmpSeq = result.toString();

                	// drop slashes from the sequence
                	strippedRtmpSeq = TextUtil.replace(strippedRtmpSeq, "/", "");
                	// remove the primary host's external name
                	strippedRtmpSeq = TextUtil.replace(strippedRtmpSeq, Scheduler.getHostInfo(hosts.getString("primary-host-id"), Host.EXTERNAL_NAME) + ":", "");
                	url.append("&protos=" + strippedRtmpSeq);
                	param.set("protos", strippedRtmpSeq);
                } else {
                	String strippedRtmpSeq = secureRtmp(sco.getId(Sco.ACCOUNT_ID),
                			Scheduler.getHostInfo(hosts.getString("primary-host-id"), Host.RTMP_SEQUENCE),
                			Scheduler.getHostInfo(hosts.getString("primary-host-id"), Host.EXTERNAL_NAME));
                	
                	// drop slashes from the sequence
                	strippedRtmpSeq = TextUtil.replace(strippedRtmpSeq, "/", "");
                	strippedRtmpSeq = TextUtil.replace(strippedRtmpSeq, Scheduler.getHostInfo(hosts.getString("primary-host-id"), Host.EXTERNAL_NAME) + ":", "");
                	url.append("&protos=" + strippedRtmpSeq);
                	param.set("protos", strippedRtmpSeq);
                }
                
                StringBuilder edges = new StringBuilder();
                StringBuilder origins = new StringBuilder();
                String proxy = getProxy(ctx, sco.getId(Sco.ID));
                if(externalBackupHostName.length() > 0) {
					//check if the seminar is using dedicated servers.
                    boolean isSeminarWithDedicatedServer = RoomAssetManager.isSeminarWithDedicatedServer(ctx, sco.getId(Sco.ID));
                    
                    ConfigProperty.enableDesignatedServers.booleanValue();
                    //a room whose primary host is designated for webinars keeps using the webinar hosts
                    if(!isSeminarWithDedicatedServer) {
                    	boolean alreadyLaunchedAtDedicatedServer = Scheduler.getHostInfo(hosts.getString("primary-host-id"), Host.DESIGNATED_FUNCTION) == Host.DESIGNATED_FUNCTION_WEBINAR;
                    	if(alreadyLaunchedAtDedicatedServer) {	//just reuse the same dedicated server
                    		isSeminarWithDedicatedServer = alreadyLaunchedAtDedicatedServer;
                    	}
                    }
                    //Fetched before the edges are locked.
					List activeHosts = null;
					if (isSeminarWithDedicatedServer) {
                    	if(ConfigProperty.enableDesignatedServers)
                    		activeHosts = Scheduler.getActiveHosts(Host.DESIGNATED_FUNCTION_WEBINAR);
                    	else
                    		activeHosts = Scheduler.getActiveHosts(true);
                    } else {
                    	if(ConfigProperty.enableDesignatedServers)
                    		activeHosts = Scheduler.getActiveHosts(Host.DESIGNATED_FUNCTION_MEETING);
                    	else
                    		activeHosts = Scheduler.getActiveHosts(false);
                    }

					LastLocalEdgeChosen lastPrimaryEdge;
					LastLocalEdgeChosen lastBackupEdge;
					if (isSeminarWithDedicatedServer) {
						lastPrimaryEdge = m_lastLocalPrimaryEdgeDedicatedForSeminar;
						lastBackupEdge = m_lastLocalBackupEdgeDedicatedForSeminar;
					} else {
						lastPrimaryEdge = m_lastLocalPrimaryEdge;
						lastBackupEdge = m_lastLocalBackupEdge;
					}
					//Round-robin choice of the primary and backup edges among the active hosts.
					synchronized (lastPrimaryEdge) {
						int numEdgeHosts = activeHosts.size();
						if (lastPrimaryEdge.index == -1 || lastBackupEdge.index == -1 ||
								lastPrimaryEdge.index >= numEdgeHosts || lastBackupEdge.index >= numEdgeHosts ||
								(lastPrimaryEdge.index == (numEdgeHosts -2) && lastBackupEdge.index == (numEdgeHosts -1))) {
							lastPrimaryEdge.index = numEdgeHosts <=1 ? 0 : 1;
							lastBackupEdge.index = 0;
						} else { // just increment the index
							//Increment backup endpoint only if primary endpoint has reached the end of the list of active servers to be chosen
							if (lastPrimaryEdge.index < numEdgeHosts - 1) {
								lastPrimaryEdge.index++;
								if (lastPrimaryEdge.index == lastBackupEdge.index) //don't want to have the same primary and backup edges though must proceed to the next edge
									lastPrimaryEdge.index++;
							}
							else {
								lastBackupEdge.index++; //if the backup edge points to the last
								lastPrimaryEdge.index = 0;//have the primary to point to the first
							}
						}
						Row host = (Row)activeHosts.get(lastPrimaryEdge.index);
						String primaryLocalEdge;
						String backupLocalEdge;
						if (proxy == null) {
							if (fcsLocalEdge) {
								primaryLocalEdge = host.getString(Host.EXTERNAL_NAME);
								host = (Row)activeHosts.get(lastBackupEdge.index);
								backupLocalEdge = host.getString(Host.EXTERNAL_NAME);
								origins.append(hostName).append(":").append(ConfigProperty.fcsOriginPort).append(",").append(backupHostName).append(":").append(ConfigProperty.fcsOriginPort);
							} else {
								primaryLocalEdge = "";
								backupLocalEdge = "";
								origins.append(externalHostName).append(":").append(ConfigProperty.fcsOriginPort).append(",").append(externalBackupHostName).append(":").append(ConfigProperty.fcsOriginPort);
							}
						} else {
							if (ConfigProperty.fmsLocalEdgeWithProxy && fcsLocalEdge) {
								primaryLocalEdge = proxy + "/?rtmp://" + host.getString(Host.EXTERNAL_NAME);
								host = (Row)activeHosts.get(lastBackupEdge.index);
								backupLocalEdge = proxy + "/?rtmp://" + host.getString(Host.EXTERNAL_NAME);
								origins.append(hostName).append(":").append(ConfigProperty.fcsOriginPort).append(",").append(backupHostName).append(":").append(ConfigProperty.fcsOriginPort);
							} else {
								primaryLocalEdge = proxy;
								backupLocalEdge = proxy;
								origins.append(externalHostName).append(":").append(ConfigProperty.fcsOriginPort).append(",").append(externalBackupHostName).append(":").append(ConfigProperty.fcsOriginPort);
							}
						}
						edges.append(primaryLocalEdge).append(",").append(backupLocalEdge);
						
						if(isSeminarWithDedicatedServer){
							//Save pointers for edge servers so that they can be re-used by the next call for the same dedicated server.
							m_lastLocalPrimaryEdge = m_lastLocalPrimaryEdgeDedicatedForSeminar;
	                        m_lastLocalBackupEdge = m_lastLocalBackupEdgeDedicatedForSeminar;
						} else {
							//Save pointers for edge servers so that they can be re-used by the next call for the designated servers.
							m_lastLocalPrimaryEdge = lastPrimaryEdge;
	                        m_lastLocalBackupEdge = lastBackupEdge;
						}
					}
                } else {
                    if (proxy == null) {
                        if (fcsLocalEdge) {
                            edges.append(externalHostName);
                            origins.append("localhost:").append(ConfigProperty.fcsOriginPort);
                        } else {
                            origins.append(externalHostName).append(":").append(ConfigProperty.fcsOriginPort);
                        }
                    } else {
                        if (ConfigProperty.fmsLocalEdgeWithProxy && fcsLocalEdge) {
                            edges.append(proxy).append("/?rtmp://").append(externalHostName);
                            origins.append("localhost:").append(ConfigProperty.fcsOriginPort);
                        } else {
                            edges.append(proxy);
                            origins.append(externalHostName).append(":").append(ConfigProperty.fcsOriginPort);
                        }
                    }
                }
                url.append("&origins=" + origins.toString());
                param.set("origins", origins.toString());
                
                //If edges are absent then the client only gets the origins.
                if(edges.length() > 0){
                	url.append("&edges=" + edges.toString());
                	param.set("edges", edges.toString());
                }
            }
            if(ConfigProperty.htmlClientLaunchEnabled)
            {
                StringBuilder connectors = new StringBuilder();
                Rows freeConnectorHosts = ACTSServiceManager.getFreeACTS(ctx, null, null, ConfigProperty.connectorCountReqdForMeetingApp.intValue());                
                Iterator<Row> connectorHostIterator = freeConnectorHosts.iterator();
                while(connectorHostIterator.hasNext())
                {
                    Row hostRow = connectorHostIterator.next();
                    HostInfo hostInfo = new HostInfo(hostRow);
                    connectors.append(hostInfo.getExternalName());
                    connectors.append(",");
                }
                
                if (connectors.length() > 0)
                {
                    String connectorsString = connectors.toString();
                    connectorsString = connectorsString.substring(0, connectors.length() - 1);
                    url.append("&connectors=" + connectorsString);
                    param.set("connectors", connectorsString);
                    
                    String actsProtoString = ConfigProperty.actsProtocol.replaceAll("\\s+","");
                    url.append("&connector_proto=" + actsProtoString);
                    param.set("connector_proto", actsProtoString);
                }
            }
            url.append("&lang="+ctx.getLanguage());
            url.append("&account_id="+accountId);
            param.set("lang", ctx.getLanguage());
            param.set("account_id", accountId);

            if (extra.contains("fcs-content")) {
                String fcsContent = "";
                
                if (!isArchive) { 
                    fcsContent = extra.getString("fcs-content");
                }

                url.append("&streamName=/content/" + appInst +
                           URLEncoder.encode(fcsContent, "utf-8"));
            }
                    
            Id accId = sco.getId(Sco.ACCOUNT_ID);
            boolean useAddin = true;
            if (isArchive) {
                if (FeatureManager.isDisabled(accId, AccountFeature.FEATURE_MEETING_PLAYBACK_USEADDIN)) {
                    useAddin = false;
                    url.append("&useAddin=false");
                    param.set("useAddin", "false");
                }
                if (ConfigProperty.spFixFlashPlayerVersion != null) {
                    url.append("&spFixFlashPlayerVersion=" + URLEncoder.encode(ConfigProperty.spFixFlashPlayerVersion));
                    param.set("spFixFlashPlayerVersion", ConfigProperty.spFixFlashPlayerVersion);
                }
            }
                        
            if (isMeeting || 
                (req.contains("launcher") && req.getBoolean("launcher")) || 
                offlineRec || 
                (isArchive && useAddin)) 
            {
            
                if (!isMeeting) {
                    url.append("&hasHTMLContent=" + archiveHasHTMLContent);
                }
                String htmlParam = "";
                String reconnectParam = "";
                if (req.contains("reconnect") && req.getBoolean("reconnect"))
                {
                    reconnectParam = "&reconnect=true";
                }
                
                if (req.contains("html-view") && !req.getBoolean("html-view")) {
                    htmlParam = "&html-view=false";
                }

                StringBuilder swfParam = new StringBuilder(200);
                url.append("&pacProxyFlag="+pacProxyFlag);
                
                swfParam.append("swfUrl=")
                    .append(URLEncoder.encode(ctx.getProto() + url))
                        .append(reconnectParam).append("&pacProxyFlag="+pacProxyFlag)
                    .append("&htmlUrl=").append(URLEncoder.encode(ctx.getProto() + path + "?launcher=false" + htmlParam + reconnectParam + params))
                    .append("&mode=auto").append("&lang=").append(ctx.getLanguage());
                    

                if(req.contains("session")) {
                    swfParam.append("&close_meeting=javascript:window.close();");
				}

                if (ConfigProperty.htmlClientLaunchEnabled) {
                    String htmlLaunchFeature = AccountFeature.FEATURE_CUSTOM_POD_IN_HTML_CLIENT;
                    Id scoAccountId = sco.getId(Sco.ACCOUNT_ID);
                    Rows customPodFeatureRows = AccountDAL.getSpecificFeature(ctx, scoAccountId, htmlLaunchFeature);

                    swfParam.append("&isHTMLCustomPodEnabled=");
                    if (customPodFeatureRows != null && customPodFeatureRows.rowCount() == 1) {
                        swfParam.append("true");
                    } else {
                        swfParam.append("false");
                    }
                }
                
                if (!isMeeting) {
                    swfParam.append("&msg=view");
                    swfParam.append("&hasHTMLContent=" + archiveHasHTMLContent);
                }
                  
                extra.set("swf-param", swfParam.toString());
                extra.set("fallback-url",path + "?launcher=false");
                extra.set("use-launcher", "true");
                extra.set("custom-typekit-id", ConfigProperty.customTypekitId);
                extra.set("chrome-flash-warning-timeout", ConfigProperty.chromeFlashWarningTimeout);
            }

            extra.set("version", "6,0,65,0");
        }
	}

}
