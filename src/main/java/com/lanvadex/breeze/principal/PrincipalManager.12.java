package com.lanvadex.breeze.principal;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.PrincipalDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.ui.XSLTExtensions;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.cache.key.MeetingUserKey;
import com.lanvadex.breeze.cache.vo.MeetingUserInfo;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclMultiField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.TeleUserProfile;
import com.lanvadex.breeze.model.User;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PrincipalManager extends ActionDispatcher
{
	private static final Logger logger = LogManager.getLogger(PrincipalManager.class);
	
	// Reads an uploaded CSV file and creates or updates principals, group
	// memberships, training enrollments and telephony profiles from each row.
	private static class CSVImport extends ActionHandler
	{
		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
				throws Exception
		{
			if(!ctx.isLoggedIn())
			{
				logger.error("csv-import can only be called with a valid login session");
				throw new StatusException.NoAccess.NoLogin();
			}
            
            if(ctx.isLimitedAdmin()) {
                ctx.checkPermissions(274877906944L, ctx.getAccount());
            }
			
			//validate the file upload
			List<Row> badData = new ArrayList<Row>();
			boolean usersAlreadyExist = false;
			int maxErrorsReported = 10;
			
			if(req.contains("tempfile") && req.contains("import-task"))
			{
				String importTask = req.getString("import-task");
				
				if(importTask.equals("enroll-existing-users-to-training"))
				{
					String aclId = req.getString(Acl.ID);
					Sco sco = new Sco();
					sco.set(Sco.ID, aclId);
					Row scoInfo = ctx.fetch(sco);
					try
					{
						Row aclQuota = ACLDAL.getQuota(ctx, ctx.getAccount(), AclQuota.TYPE_TRAINING_USER);
						if(aclQuota.getLong(AclQuota.LIMIT) == 0)
						{
							if(scoInfo.getString("icon").equals("course"))
								throw new StatusException.NoAccess.NoQuota(AclQuota.TYPE_TRAINING_USER);
							else if(scoInfo.getString("icon").equals("curriculum"))
							{
								Row concurrentLearnersQuotaRow = Row.emptyRow().set("concurrent-learners-quota", true);
								resp.add("quota-limit-infos", concurrentLearnersQuotaRow);
							}
						}
					}
					catch (StatusException.NoData n){}
				}
				
				String filename = req.getString("tempfile");
				if(!ConfigProperty.inContentPath(filename))
				{
					logger.warn("csv-import called with invalid filename="+filename);
					throw new StatusException.Invalid.IllegalValue("filename", 0);
				}
				File csvFile = new File(filename);
				
				byte[] bom = new byte[4];
				FileInputStream fis = new FileInputStream(csvFile);
				fis.read(bom);

				String charset = null;
				boolean bomSkip = false;
				
				if((bom[0] & 0xFF) == 0xFF 
						&& (bom[1] & 0xFF) == 0xFE)
				{
					charset = "UTF-16LE";
					bomSkip = true;
				}
				else if ((bom[0] & 0xFF) == 0xEF
						&& (bom[1] & 0xFF) == 0xBB
						&& (bom[2] & 0xFF) == 0xBF)
				{
					charset = "UTF-8";
					bomSkip = true;
				}
				else if(req.contains("encoding")) 
					charset = req.getString("encoding");

				LineNumberReader reader = new LineNumberReader(charset == null ?
						new InputStreamReader(new FileInputStream(csvFile),"UTF-8") :
						new InputStreamReader(new FileInputStream(csvFile),charset));

				String line = reader.readLine();

				if ( bomSkip ) {
					char[] bomLine = line.toCharArray();
					line = new String(bomLine,1,bomLine.length - 1);
				}

				List<String> fieldNames = null;
				
				try 
				{
					fieldNames = TextUtil.csvParse(line);
				}
				catch(Exception e) 
				{
					logger.info("Exception thrown", e);
					throw new StatusException.Invalid.Format("fileformat", 0);
				}
				
				// check that the headings are right
				// if import-users is selected, the five user fields must be present
				if(importTask.startsWith("import-users"))
				{
					if(!fieldNames.contains(FieldName.AF_FIRST_NAME) ||
					   !fieldNames.contains(FieldName.AF_LAST_NAME) ||
					   !fieldNames.contains(Principal.LOGIN) ||
					   !fieldNames.contains(FieldName.AF_EMAIL) ||
					   !fieldNames.contains(User.PASSWORD))
					{
						throw new StatusException.Invalid.Format("csv-headings", 0);
					}
				}
				// if import-groups is selected, the name and description fields must be present
				
				else if(importTask.equals("import-groups"))
				{
					if(!fieldNames.contains(Principal.NAME) ||
					   !fieldNames.contains(Principal.DESCRIPTION))	
					{
						throw new StatusException.Invalid.Format("csv-headings-group", 0);
					}
				}
				else if((importTask.equals("add-existing-users-to-group") ||
						importTask.equals("enroll-existing-users-to-training")) && !fieldNames.contains(Principal.LOGIN))
				{
					throw new StatusException.Invalid.Format("csv-headings-existing-users", 0);
				}
				else if(importTask.equals("import-training-groups"))
				{
					if(!fieldNames.contains(Principal.LOGIN) || !fieldNames.contains(Principal.NAME))
						throw new StatusException.Invalid.Format("csv-headings-training-groups", 0);
				}
				
				if(!importTask.equals("import-training-groups"))
				{
					if((importTask.startsWith("import-users")) && ctx.isTrainingManager()){
						if (!ctx.isLimitedAdmin()) {
							throw new StatusException.NoAccess.Denied();
						} else {
							ctx.checkPermissions(274877906944L, ctx.getAccount());
						}
					}
					Map<MeetingUserKey,MeetingUserInfo> cache = null;
					
					if(importTask.equals("enroll-existing-users-to-training"))
					{
						cache = new HashMap<MeetingUserKey,MeetingUserInfo>();
						cachePermissions(ctx,cache,req.getLong(Acl.ID));
					}
					

					while((line = reader.readLine()) != null && line.trim().length() > 0) 
					{
						boolean foundError = false;
						
						List<String> tokens = null;
						
						try 
						{
							tokens = TextUtil.csvParse(line);
						} catch(Exception e) 
						{
							logger.info("Exception thrown", e);
							Row lineRow = Row.emptyRow().set("data", line);
							badData.add(lineRow);
							if ( badData.size() >= maxErrorsReported )
								break;	
							continue;
						}
						
						if(tokens.size() != fieldNames.size()) 
						{
							Row lineRow = Row.emptyRow().set("data", line);
							badData.add(lineRow);
							if ( badData.size() >= maxErrorsReported )
								break;	
							
							continue;
						}
						
						Map<String, String> customFields = new HashMap<String, String>();
	
						Map<String, String[]> updateParams = new HashMap<String, String[]>();

						//Principal id and password taken from the row
						String principalId = null; 
						String password = null;
						
						//Shall be set to true if telephony-fields present in the csv file
						boolean createTelephonyProfile = false;
						boolean telephonyFieldInputError = false;
						
						Map<String, String[]> telephonyProfileParameters = new HashMap<String, String[]>();
						List<String> telephonyProfileFields = new ArrayList<String>();
						List<String> telephonyProfileValues = new ArrayList<String>();
						
						for(Iterator<String> fieldsIter = fieldNames.iterator(), tokensIter = tokens.iterator(); 
								fieldsIter.hasNext();) 
						{
							String nextField = fieldsIter.next();
							String nextToken = tokensIter.next();
							
							if(nextField.equals(FieldName.AF_FIRST_NAME) ||
							   nextField.equals(FieldName.AF_LAST_NAME) ||
							   nextField.equals(Principal.LOGIN) ||
							   nextField.equals(FieldName.AF_EMAIL) ||
							   nextField.equals(User.PASSWORD) ||
							   nextField.equals(Principal.NAME) ||
							   nextField.equals(Principal.DESCRIPTION))
							{
								updateParams.put(nextField, new String[] { nextToken });
							}
							else if (isTelephonyProfileField(nextField))
							{
								createTelephonyProfile = true;
								if(nextField.toLowerCase().startsWith("telephony-field-"))
								{
									String[] teleFieldValue = nextToken.split("=");
									if (teleFieldValue.length != 2) {
										logger.info("Error: CVS-IMPORT: Invalid telephony-field value: "+nextToken+" Only one = delimeter is expected in the value. \nLine number:" +reader.getLineNumber()); 										
										telephonyFieldInputError = true;
										break;
									} else {
										telephonyProfileFields.add(teleFieldValue[0].trim());
										telephonyProfileValues.add(teleFieldValue[1].trim());
									}
								}
								else
								{
									telephonyProfileParameters.put(nextField, new String[] { nextToken });
								}
								
							}
							else if (nextField.equals(Principal.ID)) 
							{
								principalId = nextToken;
							}
							else
							{
								customFields.put(nextField, nextToken);
							}
							
							if (nextField.equals(User.PASSWORD))
								password = nextToken;
						}
						if (telephonyFieldInputError) {
							Row lineRow = Row.emptyRow().set("data", line);
							badData.add(lineRow);
							if ( badData.size() >= maxErrorsReported )
								break;	
							
							continue;
						}
						
						if(importTask.startsWith("import-users"))
						{
							updateParams.put("has-children", new String[] {"false"});
							updateParams.put(Principal.TYPE, new String[] {Principal.TYPE_USER});
						}
						else if(!importTask.equals("add-existing-users-to-group") && !importTask.equals("enroll-existing-users-to-training"))
						{
							updateParams.put("has-children", new String[] {"true"});
							updateParams.put(Principal.TYPE, new String[] {Principal.TYPE_GROUP});
						}
							
						// always validate the password
						updateParams.put("password-verify", new String[] { password });
						
						ActionRequest actionReq = new ActionRequest(updateParams, ctx);
						
						//Existing users are looked up, new groups or users are created
						if(importTask.equals("add-existing-users-to-group") || importTask.equals("enroll-existing-users-to-training"))
						{
							//Assuming that the user principal exists, get the principal and principalId
							try
							{
								principalId = PrincipalDAL.getPrincipalIDByLogin(ctx, String.valueOf(ctx.getAccount().getDatabaseId()), actionReq.getString(Principal.LOGIN));
							}
							catch (Exception e) 
							{
								logger.info("Exception thrown", e);
								Row lineRow = Row.emptyRow().set("data", line);
								badData.add(lineRow);
								if ( badData.size() >= maxErrorsReported )
									break;
								
								continue;
							}
							
							//if the user is already enrolled into the course/curriculum then skip
							if(importTask.equals("enroll-existing-users-to-training") && cache != null && isPermissionCached(cache, Long.parseLong(principalId), req.getLong(Acl.ID)))
							{
								logger.info("Principal with "+principalId+" is already enrolled.");
								Row lineRow = Row.emptyRow().set("data", line);
								badData.add(lineRow);
								if ( badData.size() >= maxErrorsReported )
									break;	
								
								continue;
							}
							
						}
						else
						{
							try
							{
								if(!importTask.equals("import-groups"))
								{
									Row rules = PrincipalDAL.getPasswordRules(ctx, ctx.getAccount());
									validatePassword(ctx, actionReq, rules);
								}
								
								if(importTask.equals("import-groups"))
								{
									//validate for duplicate groups
									String groupId = null;
									boolean existingGroup = false;
									
									try
									{
										groupId = PrincipalDAL.getPrincipalIDByLogin(ctx, String.valueOf(ctx.getAccount().getDatabaseId()), actionReq.getString(Principal.NAME));
										existingGroup = true;
									}
									catch (Exception e) 
									{
										//compare the group name with the primary groups, also by their localised names
										Set<String> primaryGroups = PrincipalDAL.getPrimaryGroupsByPrincipalAccount(ctx, ctx.getUser());
										
										for(String id: primaryGroups){
											Row pInfo = ctx.fetch(new Principal(Row.emptyRow().set("principal-id", id)));
											
											Principal p = new Principal(ctx, pInfo);
											String ln = p.getString("login");
											
											String group = actionReq.getString(Principal.NAME);
											
											if(group.equals(ln))
											{
												existingGroup = true;
												break;
											}
											// compare against the localised login
											else if (ln!=null && ln.contains("{") && ln.contains("}"))
											{
												try
												{
													String xlateName = (String) XSLTExtensions.getMessage(ctx.getLanguage(),
																	ln.substring(1, ln.length()-1),true);
													if (group.equals(xlateName))
														existingGroup = true;
												}
												catch(Exception xe)
												{
													logger.info("Import: Couldn't translate group name " + group);
												}
											}
										}
									
									}
									//skip this group from creation
									if(existingGroup)
									{
										Row lineRow = Row.emptyRow().set("data", line);
										badData.add(lineRow);
										continue;
									}
								}
									
								ActionResponse principalUpdateResp = new ActionResponse();
								//expire the password right away
								if(req.contains("force-expire-password") && req.getBoolean("force-expire-password"))
								{
									GregorianCalendar gc = new GregorianCalendar();
							        gc.setTime(ctx.getDate());
									actionReq.set("password-expires", gc.getTime());
								}
								
								if(req.contains("training") && req.getBoolean("training"))
									actionReq.set("training", true);
								
								if(req.contains("send-email") && req.getBoolean("send-email"))
									actionReq.set("send-email", true);
								
								ctx.dispatch("principal-update", actionReq, principalUpdateResp);
								Row principal = (Row)principalUpdateResp.getResponse("principal");
								principalId = principal.getString("principal-id");
								
							}
							catch(StatusException.Invalid.Duplicate d) 
							{
								logger.info(d);
								usersAlreadyExist = true;
								principalId = PrincipalDAL.getPrincipalIDByLogin(ctx, String.valueOf(ctx.getAccount().getDatabaseId()), actionReq.getString(Principal.LOGIN));
							}
							catch(Exception e) 
							{
								logger.info("Exception thrown", e);
								Row lineRow = Row.emptyRow().set("data", line);
								badData.add(lineRow);
								if ( badData.size() >= maxErrorsReported )
									break;	
								
								continue;
							}
						}
						
						if(createTelephonyProfile)
						{
							telephonyProfileParameters.put(TeleUserProfile.PRINCIPAL_ID, new String[] { principalId });
							telephonyProfileParameters.put(AclField.FIELD_ID, telephonyProfileFields.toArray(new String[telephonyProfileFields.size()]));
							telephonyProfileParameters.put(AclField.VALUE, telephonyProfileValues.toArray(new String[telephonyProfileFields.size()]));

							try {
								createTelephonyProfileForUser(telephonyProfileParameters, ctx);
							} catch(Exception e) {
								logger.info("Exception thrown", e);
								Row lineRow = Row.emptyRow().set("data", line);
								badData.add(lineRow);
								if ( badData.size() >= maxErrorsReported )
									break;	
								
								continue;	
							}
						}
						
						if(importTask.equals("import-users-add-to-group") || importTask.equals("add-existing-users-to-group"))
						{
							String groupId = null;
							
							if(importTask.equals("add-existing-users-to-group"))
								groupId = req.getString("existing-user-group-id");
							else
								groupId = req.getString("new-user-group-id");
							
							foundError = foundError || !addToGroup(ctx, principalId, groupId);
						}
						else if (importTask.equals("enroll-existing-users-to-training"))
						{
							String aclId = req.getString(Acl.ID);
							
							boolean sendNotifications = req.contains("send-email") && req.getBoolean("send-email");
							
							foundError = foundError || !updatePermissions(ctx,principalId,aclId,"view",sendNotifications);
						}

						if(customFields.size() > 0)
						{
							for(Iterator<String> fieldsIter = customFields.keySet().iterator(); fieldsIter.hasNext();) 
							{
								String fieldId = fieldsIter.next();
								
								ActionRequest fieldReq = new ActionRequest(new HashMap(), ctx);
								fieldReq.set(AclField.FIELD_ID, fieldId);
								fieldReq.set(AclField.ID, principalId);
								fieldReq.set(AclField.VALUE, (String)customFields.get(fieldId));
								ActionResponse fieldUpdateResp = new ActionResponse();
								
								try
								{
									//check if the custom field is cost-center
									if("cost-center".equals(fieldId))
									{
										logger.info("Getting cost center "+(String)customFields.get(fieldId));
										String cc = null;
										try
										{
											ActionResponse resp2 = new ActionResponse();
											ActionRequest req2 = new ActionRequest(new HashMap(), ctx);
											req2.set("filter-acl-id", ctx.getAccount());
											req2.set("filter-field-id", "cost-center");
											req2.set("filter-value", (String)customFields.get(fieldId));
											
											// check if the cost center exists
											ctx.dispatch("acl-multi-field-list", req2, resp2);
											Map info = resp2.getResultMap();
											
											if(info.size() == 1 && ((Object[])info.get("acl-multi-field-list")).length != 0 && ((Object[])info.get("acl-multi-field-list"))[0] != null)
											{
												cc = (String)((Map)((Object[])info.get("acl-multi-field-list"))[0]).get("df-id");
											}
											else //create cost center, if it doesn't exist
											{
												ActionRequest req3 = new ActionRequest(new HashMap(), ctx);
												ActionResponse resp3 = new ActionResponse();
												req3.set(AclMultiField.FIELD_ID, "cost-center");
												req3.set(AclMultiField.VALUE, (String)customFields.get(fieldId));
												ctx.dispatch("acl-multi-field-update", req3, resp3);
												cc = (String)((Map)resp3.getResultMap().get("acl-multi-field")).get(AclMultiField.ID);
											}
											
											//The field value should be cost center id
											fieldReq.set(AclField.VALUE, cc);
											
										}
										catch(Exception e)
										{
											logger.error("Could not find the cost center",e);
											Row lineRow = Row.emptyRow().set("data", line);
											badData.add(lineRow);
											
											continue;
										}
									}
									//check if the custom field is x-manager
									else if("x-manager".equals(fieldId))
									{
										ActionResponse mgrResp = new ActionResponse();
										ActionRequest mgrReq = new ActionRequest(new HashMap(), ctx);
										mgrReq.set("principal-id", principalId);
										String mgrId = PrincipalDAL.getPrincipalIDByLogin(ctx, String.valueOf(ctx.getAccount().getDatabaseId()), (String)customFields.get(fieldId));
										mgrReq.set("manager-id", mgrId);
										ctx.dispatch("user-manager-update", mgrReq, mgrResp);
										
										//The field value should be principal id of the manager
										fieldReq.set(AclField.VALUE, mgrId);
									}
									
									ctx.dispatch("acl-field-update", fieldReq, fieldUpdateResp);
								}
								catch(StatusException e2)
								{
									logger.info(e2);
									logger.info("CSV IMPORT Cannot set field " + fieldId + " for principal " + (String)fieldReq.getString(AclField.ID));
									
									foundError = true;
								}
							}
							
						}
						
						if(foundError)
						{
							Row lineRow = Row.emptyRow().set("data", line);
							badData.add(lineRow);
							
							if ( badData.size() >= maxErrorsReported )
								break;
						}
					}
				}
				else
					importTrainingGroups(ctx, resp, reader, badData, maxErrorsReported, fieldNames, req.contains("create-new-training-groups") ? req.getBoolean("create-new-training-groups") : false);
				
				// handle the errors
				if(badData.size() == maxErrorsReported)
				{
					resp.add("invalid-data", "row", Rows.getRows(badData));					
					throw new StatusException.Invalid.Format("maxerrorsinfile", 0);
				}
				else if (badData.size()>0)
				{
					resp.add("invalid-data", "row", Rows.getRows(badData));
					throw new StatusException.Invalid.Format("errorsinfile", 0);
				}
				
				if(usersAlreadyExist)
					throw new StatusException.Invalid.Format("duplicate", 0);
			}
			else
			{
				throw new StatusException.Invalid.Missing("file", 0);
			}
		}
	}
}
