/*
 * Defines five training actions on the dispatcher: listing a curriculum's contents, creating or
 * updating an external-event item, checking a curriculum item's parent, and fetching or creating a
 * curriculum's resource folder. Each handler checks permissions through the Context before it
 * writes. Several pass the same request and response to other named actions through ctx.dispatch,
 * so keys set on the request are seen by the next action. ResourceFolderInfo falls back to
 * resource-folder-update when no folder exists, so a read may also create one.
 */
package com.lanvadex.breeze.training;

import com.adobe.connect.dal.TrainingDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.servlet.ui.XSLTExtensions;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Field;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.LearningPath;
import com.lanvadex.breeze.model.Sco;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CurriculumManager extends ActionDispatcher
{
	private static final Logger logger = LogManager.getLogger(CurriculumManager.class);
	
	private static class CurriculumContents extends ActionHandler
	{
			public String getName()
			{
				return "curriculum-contents";
			}
			
			public int getUpdate() 
			{
				return 1;
			}
			
			public long getAccess()
			{
				return 1L;
			}

			public String getModuleId()
			{
				return "TRAINING";
			}

				public void execute(Context ctx, ActionRequest req, ActionResponse resp)
						throws Exception 
				{
					// The curriculum Sco is built from the whole request, and only visibility in a
					// list is required before its contents are returned.
					Sco curriculum = new Sco(req);
					ctx.checkPermissions(Context.Perm.SEE_IN_LIST, curriculum);
					resp.add("curriculum-contents", "sco", TrainingDAL.getCurriculumContents(ctx, curriculum));
				}
	}
	
	private static class ExternalEventUpdate extends ActionHandler
	{
			public String getName()
			{
				return "external-event-update";
			}
			
			public int getUpdate() 
			{
				return 0;
			} 
			
			public long getAccess() 
			{
				return 5L;
			}

			public String getModuleId()
			{
				return "SCO";
			}
				
			public void execute(Context ctx, ActionRequest req, ActionResponse resp)
					throws Exception 
			{
				String folderId;
				// With an ID, the stored item must already be an external event; any other type
				// ends the action silently, and the stored folder ID replaces any folder ID sent
				// in the request.
				if (req.contains(Sco.ID))
				{
					Sco sco = new Sco();
					sco.set(Sco.ID, req.getString(Sco.ID));
					Row scoInfo = ctx.fetch(sco);
					
					if(scoInfo.getString(Sco.TYPE).equals(Sco.TYPE_EXT_EVENT) == false)
						return;
					
					req.set(Sco.FOLDER_ID, scoInfo.getString(Sco.FOLDER_ID));
				}
				
				folderId = req.getString(Sco.FOLDER_ID);
				String updatedScoId = req.contains(Sco.ID) ? req.getString(Sco.ID) : null;
				req.set(Sco.TYPE, Sco.TYPE_EXT_EVENT);
				req.set(Sco.FOLDER_ID, folderId);
				
				ctx.dispatch("sco-update", req, resp);
				
				// When sco-update puts a "sco" map in the response, its ID replaces the request
				// ID; on creation it is the only source of the new item's ID.
				HashMap extEventSco = (HashMap)(resp.getResultMap().get("sco"));
				if (extEventSco != null)
					updatedScoId = (String)extEventSco.get(Sco.ID);
					
				String extEventUrl = (req.contains(FieldName.AF_EXTERNAL_URL)) ? req.getString(FieldName.AF_EXTERNAL_URL) : null;
				if (extEventUrl != null)
				{
					String[] proto = extEventUrl.split("://");
					if(!extEventUrl.equals("") && ((proto[0].equals("http") == false) && (proto[0].equals("https") == false)) )				
						throw new StatusException.Invalid.Format(FieldName.AF_EXTERNAL_URL, 0);
						
					if(!extEventUrl.equals("") && ((extEventUrl.startsWith("http://") == false) && (extEventUrl.startsWith("https://") == false)) )					
						extEventUrl = "http://" + extEventUrl;
									
					req.set(AclField.ID, updatedScoId);
					req.set(AclField.FIELD_ID, FieldName.AF_EXTERNAL_URL);
					req.set(AclField.VALUE, extEventUrl);
					req.set("optional", "true");
					req.set(Field.OBJECT_TYPE, Field.OBJECT_TYPE_CONTENT);
					ctx.dispatch("acl-field-update", req, resp);
				}
				
				// A max-score key that is present but null fails with format code 1; an absent key
				// is not checked.
				if(req.contains(FieldName.AF_MAX_SCORE) && req.isNull(FieldName.AF_MAX_SCORE))
					throw new StatusException.Invalid.Format(FieldName.AF_MAX_SCORE, 1);
				
				// Any supplied path type is replaced by COMPLETION_REQUIRED, linking the
				// containing folder as current item to this item as target.
				if(req.contains(LearningPath.PATH_TYPE) == true)
				{
					req.set(LearningPath.CURRENT_SCO_ID, folderId);
					req.set(LearningPath.TARGET_SCO_ID, updatedScoId);
					req.set(LearningPath.PATH_TYPE, LearningPath.COMPLETION_REQUIRED);
					
					ctx.dispatch("learning-path-update", req, resp);
				}
			}
	}
	
	private static class CheckCurriculumItemParent extends ActionHandler
	{
			public String getName()
			{
				return "check-curriculum-item-parent";
			}
			
			public int getUpdate() 
			{
				return 1;
			}
			
			public long getAccess()
			{
				return 5L;
			}

			public String getModuleId()
			{
				return "TRAINING";
			}

				public void execute(Context ctx, ActionRequest req, ActionResponse resp)
						throws Exception 
				{
					// Modify rights on the curriculum are required even without a folder ID, in
					// which case this check is the whole action and nothing is added to the
					// response.
					ctx.checkPermissions(Context.Perm.MODIFY, new Sco(req.getId(LearningPath.CURRICULUM_ID)));
					
					if(req.contains(Sco.FOLDER_ID))
					{
						Sco container = new Sco(req.getId(Sco.FOLDER_ID));
						Row containerFolder = ctx.fetch(container);
						// Only a curriculum or a plain folder may hold the item; any other parent
						// type fails with IllegalParent code 4.
						if((containerFolder.getString(Sco.TYPE).equals(Sco.TYPE_CURRICULUM) == false) &&
							(containerFolder.getString(Sco.TYPE).equals(Sco.TYPE_FOLDER) == false))
							throw new StatusException.Invalid.IllegalParent(LearningPath.CURRICULUM_ID, 4);
					}
									
				}
	}
	
	private static class ResourceFolderInfo extends ActionHandler
	{
			public String getName()
			{
				return "resource-folder-info";
			}
			
			public int getUpdate() 
			{
				return 1;
			}
			
			public long getAccess()
			{
				return 5L;
			}

			public String getModuleId()
			{
				return "TRAINING";
			}

				public void execute(Context ctx, ActionRequest req, ActionResponse resp)
						throws Exception 
				{
					Sco curriculum = new Sco(req.getId(LearningPath.CURRICULUM_ID));
					ctx.checkPermissions(Context.Perm.MODIFY, curriculum);
					try
					{
						// NoData means no resource folder exists yet; the request then goes to
						// resource-folder-update, which creates it and adds it under the same
						// "resource-folder" key.
						Row resourceFolder = TrainingDAL.getCurriculumResourceFolder(ctx, curriculum);
						resp.add("resource-folder", resourceFolder);
					}
					catch(StatusException.NoData e)
					{
						ctx.dispatch("resource-folder-update", req, resp);
					}
				}
	}
	
	private static class ResourceFolderUpdate extends ActionHandler
	{
			public String getName()
			{
				return "resource-folder-update";
			}
			
			public int getUpdate() 
			{
				return 0;
			} 
			
			public long getAccess() 
			{
				return 5L;
			}

			public String getModuleId()
			{
				return "TRAINING";
			}

				public void execute(Context ctx, ActionRequest req, ActionResponse resp)
						throws Exception 
				{
					Sco curriculum = new Sco(req.getId(LearningPath.CURRICULUM_ID));
					ctx.checkPermissions(Context.Perm.MODIFY, curriculum);
					
					Row curriculumInfo = ctx.fetch(curriculum);
					
					String ellipsis = "... ";
					String resourceFolderMsg = (String)XSLTExtensions.getMessage(ctx.getLanguage(), 
																"resource-folder-name", 
																true, curriculumInfo.getString(Sco.NAME), 
																"", "", "");
					String resourceFolderName = resourceFolderMsg;
					// shorten long names to 60 characters, ending with the ellipsis
					if(resourceFolderName.length() >= 60)
					{
						// A 75-character message keeps its first 56 characters plus the
						// 4-character "... ", giving exactly 60; a message of exactly 60 is also
						// cut this way.
						int idx = 60 - ellipsis.length();
						resourceFolderName = resourceFolderMsg.substring(0,idx) + ellipsis;
					}
					
					Sco resourceFolder = new Sco();
					
					try
					{
						Row resourceFolderInfo = TrainingDAL.getCurriculumResourceFolder(ctx, curriculum);
						
						// The existing folder takes the request's fields, then its name, ID, type
						// and icon are forced over whatever the request held.
						resourceFolder = new Sco(req);
						resourceFolder.set(Sco.NAME, resourceFolderName);
						resourceFolder.set(Sco.ID, resourceFolderInfo.getId(Sco.ID));
						resourceFolder.set(Sco.TYPE, Sco.TYPE_FOLDER);
						resourceFolder.set(Sco.ICON, Sco.ICON_FOLDER);

						ctx.update(resourceFolder);
					}
					catch(StatusException.NoData e)
					{
						// no resource folder yet: create one in the curriculum's parent folder
						Row acl = new Acl();
						acl.set(Acl.PARENT_ID, curriculumInfo.getId(Sco.FOLDER_ID));
						// The Acl row is saved before the folder so that its ID, read back below,
						// can be reused as the folder's ID.
						ctx.update(acl);
						
						resourceFolder = new Sco();
						resourceFolder.set(Sco.ID, acl.getId(Acl.ID));
						resourceFolder.set(Sco.ACCOUNT_ID, curriculumInfo.getId(Sco.ACCOUNT_ID));
						resourceFolder.set(Sco.FOLDER_ID, curriculumInfo.getId(Sco.FOLDER_ID));
						resourceFolder.set(Sco.NAME, resourceFolderName);
						resourceFolder.set(Sco.VERSION, 0L);
						resourceFolder.set(Sco.TYPE, Sco.TYPE_FOLDER);
						resourceFolder.set(Sco.ICON, Sco.ICON_FOLDER);
						// The curriculum's ID becomes the folder's source, and its account and
						// language are copied so the folder matches the curriculum.
						resourceFolder.set(Sco.SOURCE_ID, curriculumInfo.getId(Sco.ID));
						resourceFolder.set(Sco.LANG, curriculumInfo.getId(Sco.LANG));
						resourceFolder.setURL();
						
						ctx.update(resourceFolder);
					}
					
					resp.add("resource-folder", resourceFolder);	 
				}
	}
	
	/**
	 * Creates one instance of each handler when the class is first loaded; no reference is kept
	 * here.
	 */
	static
	{	
		new CurriculumContents();
		new ExternalEventUpdate();
		new CheckCurriculumItemParent();
		new ResourceFolderInfo();
		new ResourceFolderUpdate();
	}

}
