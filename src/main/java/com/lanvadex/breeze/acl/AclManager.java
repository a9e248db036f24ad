/*
 * Exposes ACL web actions as handlers created in the static block: creating an ACL, reading it and
 * its custom fields, and updating or deleting those fields. It also offers static helpers to copy,
 * query and purge ACLs. Each handler first checks permissions through the request Context, falling
 * back to narrower account-level permissions for limited administrators, then reads or writes rows
 * through Context and ACLDAL. Field updates run a long chain of per-field checks; some failures
 * throw at once, while others are collected and thrown together after every row is processed.
 * Meeting passcodes are stored AES-encrypted with a "#V1#" prefix and a random init vector kept in
 * a companion field, which the info and list actions decrypt or mask on the way out.
 */
package com.lanvadex.breeze.acl;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.IDPDAL;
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
import com.lanvadex.airspeed.util.CryptoUtil;
import com.lanvadex.airspeed.util.Mail;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Field;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.IDPField;
import com.lanvadex.breeze.model.Permission;
import com.lanvadex.breeze.model.Sco;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.commons.validator.routines.EmailValidator;
import org.apache.commons.validator.routines.UrlValidator;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AclManager extends ActionDispatcher
{

	private static final Logger logger = LogManager.getLogger(AclManager.class);
	
	static 
	{
		// register the ACL actions
		new AclCreate();
		new AclInfo();
		new AclFieldList();
		new AclFieldInfo();
		new AclFieldUpdate();
		new AclFieldDelete();
	}

	/**
	 * Handles acl-create: builds an Acl from the request, checks that the caller may modify it
	 * (when an id is given) and its parent, then writes it and returns the stored database id.
	 */
	private static class AclCreate extends ActionHandler
	{
		public String getName()
		{
			return "acl-create";
		}

		public int getUpdate()
		{
			return 0;
		}

		public long getAccess()
		{
			return 1L;
		}

		public String getModuleId()
		{
			return "ACL";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
				throws Exception
		{
			Acl acl = new Acl(req);

			// Only an update of an existing ACL carries an ID; a new one is checked solely against
			// its parent below.
			if (acl.contains(Acl.ID))
			{
				try
				{
					ctx.checkPermissions(Context.Perm.MODIFY, acl);
				}
				catch (Exception e)
				{
					// A limited admin who lacks MODIFY on this ACL may still proceed if they hold
					// ADD_USERS_GROUPS_WEBUI on the account; anyone else gets the original
					// exception.
					if (!ctx.isLimitedAdmin())
					{
						throw e;
					}
					
					ctx.checkPermissions(Context.Perm.ADD_USERS_GROUPS_WEBUI, ctx.getAccount());
				}
			}

			try
			{
				ctx.checkPermissions(Context.Perm.MODIFY, acl.getId(Acl.PARENT_ID));
			}
			catch (Exception e)
			{
				// Training managers creating a training ACL skip the parent check and only produce
				// a log entry; all three conditions must hold, so training=false falls through to
				// the limited-admin rule.
				if (req.contains("training") && req.getBoolean("training") && ctx.isTrainingManager())
				{
					logger.info("Allowing training manager " + ctx.getUserDesc() + " to create acl");
				}
				else
				{
					if (!ctx.isLimitedAdmin())
					{
						throw e;
					}

					ctx.checkPermissions(Context.Perm.ADD_USERS_GROUPS_WEBUI, ctx.getAccount());
				}
			}

			ctx.update(acl);
			// getReturnValue reads the ACL id back from this response entry, so the object added
			// here must be the same one passed to ctx.update.
			resp.add("acl", acl);
		}

		public String getReturnValue(ActionResponse resp) throws Exception
		{
			// Returns the database id of the written ACL as a decimal string, taken from the "acl"
			// entry that execute added.
			long aclId = ((Acl)resp.getResponse("acl")).getId(Acl.ID).getDatabaseId();
			
			return Long.toString(aclId);
		}
	}

	/**
	 * Handles acl-info: requires VIEW on the ACL named in the request and returns the fetched row
	 * under "acl".
	 */
	private static class AclInfo extends ActionHandler
	{
		public String getName()
		{
			return "acl-info";
		}

		public int getUpdate()
		{
			return 1;
		}

		public long getAccess()
		{
			return 2L;
		}

		public String getModuleId()
		{
			return "ACL";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
				throws Exception
		{
			Acl acl = new Acl(req);

			ctx.checkPermissions(Context.Perm.VIEW, acl);
			resp.add("acl", ctx.fetch(acl));
		}
	}

	/**
	 * Handles acl-field-list: for a caller with MODIFY on their own account, it lists one field's
	 * values across ACLs. The meeting passcode goes through a decrypting query, and the init
	 * vector field is refused outright.
	 */
	private static class AclFieldList extends ActionHandler
	{
		public String getName()
		{
			return "acl-field-list";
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
			return "ACL";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
				throws Exception
		{
			ctx.checkPermissions(Context.Perm.MODIFY, ctx.getAccount());
			Rows rows = null;
		
			String fieldId = req.getString(AclField.FIELD_ID);
			// The field id may arrive either as the name constant or as the value
			// FieldName.ENUM_FIELDS maps it to, so both forms are compared.
			boolean isMeetingPasscode =   (fieldId.equals(FieldName.ENUM_FIELDS.getMap().get(FieldName.AF_MEETING_PASSCODE).toString())) ||  fieldId.equals(FieldName.AF_MEETING_PASSCODE) ? true : false; 
		
			boolean isMeetingPasscodeInitVector =   (fieldId.equals(FieldName.ENUM_FIELDS.getMap().get(FieldName.AF_MEETING_PASSCODE_INIT_VECTOR).toString())) ||  fieldId.equals(FieldName.AF_MEETING_PASSCODE_INIT_VECTOR) ? true : false; 
			
			// The init vector field is never listed; asking for it fails with a format error on
			// field-id.
			if(isMeetingPasscodeInitVector)
			{
				logger.error("ignoring acl-field-list call for INIT_VECTOR");
				 throw new StatusException.Invalid.Format(AclField.FIELD_ID, 0);
			}
			
			if(isMeetingPasscode)
			{
				
				// The decrypting query takes no field id; it is chosen by isMeetingPasscode alone.
				rows = ACLDAL.decryptedFieldList(ctx, new Filter(req));
				resp.add("acl-field-list", "acl", rows);
			}
			else
			{
				rows = ACLDAL.fieldList(ctx,req.getString(AclField.FIELD_ID), new Filter(req));
				resp.add("acl-field-list", "acl", rows);
			}
		}
	}

	/**
	 * Handles acl-field-info: fetches one exact field, fields matching a like-pattern, or all
	 * fields of an ACL. It then decrypts passcode rows and masks init vector rows before
	 * responding.
	 */
	private static class AclFieldInfo extends ActionHandler
	{
		public String getName()
		{
			return "acl-field-info";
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
			return "ACL";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
				throws Exception
		{
			Rows rows = null;
			if (req.contains("filter-field-id"))
			{
				// These six field ids can be read without VIEW on the ACL; any other exact field
				// id requires it. For example, asking for the chargebacks field skips the check,
				// while asking for the passcode field does not.
				if(!req.getString("filter-field-id").equals(FieldName.AF_TEL_SIGNUP_TEXT) &&
						!req.getString("filter-field-id").equals(FieldName.AF_TEL_MSG_ENABLE_TEXT) &&
						!req.getString("filter-field-id").equals(FieldName.AF_EVENT_GUEST_POLICY) &&
						!(req.getString("filter-field-id").equals(FieldName.AF_AD_COMPANY)) &&
						!(req.getString("filter-field-id").equals(FieldName.AF_CHARGEBACKS)) &&
						!(req.getString("filter-field-id").equals(FieldName.AF_AD_COST_CENTER)))
				{
					ctx.checkPermissions(Context.Perm.VIEW, req.getId(Acl.ID));
				}
				rows = ctx.fetchRows(new AclField(req.getId(Acl.ID), req.getString("filter-field-id")));
			} 
			else if (req.contains("filter-like-field-id"))
			{
				// In like-mode, only the literal pattern "sign-up-text" is exempt from the VIEW
				// check.
				if(!req.getString("filter-like-field-id").equals("sign-up-text"))
					{
					ctx.checkPermissions(Context.Perm.VIEW, req.getId(Acl.ID));
				}
				rows = ACLDAL.getAclFieldInfo(ctx, req.getId(Acl.ID), req.getString("filter-like-field-id"));
			}
			else
			{
				ctx.checkPermissions(Context.Perm.VIEW, req.getId(Acl.ID));
				rows = ctx.fetchRows(new AclField(req.getId(Acl.ID)));
			}
			
			// The fetched rows are changed in place before being added to the response.
			Iterator<Row> iter = rows.iterator();
			
			while(iter.hasNext())
			{
				Row row = iter.next();
				
				if(row.contains(AclField.FIELD_ID) && row.getString(AclField.FIELD_ID).equals(FieldName.AF_MEETING_PASSCODE))
				{
					String meetingPasscode =  row.getString(AclField.VALUE);
					// The init vector is looked up once per passcode row; when no vector is
					// stored, the encrypted text is returned unchanged.
					String initVector = ACLDAL.getPasscodeInitVectorValue(ctx,req.getId(Acl.ID));
					if(initVector !=null)
					{
						
						// Only values carrying the "#V1#" prefix that validateMeetingPasscode
						// writes are decrypted; other values pass through as stored.
						if(meetingPasscode.startsWith("#V1#")) 
						{
							String decryptedValue = CryptoUtil.decryptAESString(meetingPasscode, initVector);
						
							row.set(AclField.VALUE, decryptedValue);
						}
					}
				}
				else if(row.contains(AclField.FIELD_ID) && row.getString(AclField.FIELD_ID).equals(FieldName.AF_MEETING_PASSCODE_INIT_VECTOR))
				{
					// The init vector itself is replaced by a fixed mask, so callers never receive
					// it.
					row.set(AclField.VALUE, "xxxx");
				}
				
			}
			resp.add("acl-fields", "field", rows);
		
		}
	}
	
	/**
	 * Reports whether the first character is '0', and returns false for null. Callers pass a
	 * non-empty string; the seminar-load check rejects empty values before calling it and uses
	 * this to refuse values like "05" or "0".
	 */
	public static boolean isLeadingZero(String source)
	{
		if(source==null)
			return false;
		char[] c = source.toCharArray();
		if(c[0]=='0')
			return true;
		return false;
	}

	/**
	 * Handles acl-field-update. Each request row names an ACL, a field id and a value, and rows
	 * are permission-checked, validated, transformed and written one at a time. Afterwards,
	 * request-level flags for passcode requirement, HTML launch and opt-out are applied to the
	 * SCO, linked SCOs are refreshed, and any collected validation errors are thrown.
	 */
	private static class AclFieldUpdate extends ActionHandler
	{
		public String getName()
		{
			return "acl-field-update";
		}

		public int getUpdate()
		{
			return 0;
		}

		public long getAccess()
		{
			return 1L;
		}

		public String getModuleId()
		{
			return "ACL";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
				throws Exception
		{
			// In optional mode the row list ends at the first row without a field id, and the SCO
			// permission check after the loop runs only in this mode.
			boolean optional = req.contains("optional") ?req.getBoolean("optional") : false;
			// Errors added here do not stop the loop: the row is skipped with continue, later rows
			// are still written, and all errors are thrown together near the end of execute.
			List<StatusException> validationErrors =  new ArrayList<StatusException>();
			// A set, so identical log lines from repeated profile rows are written once; they are
			// logged only if no validation error is thrown.
			Set<String> profileAssociationLogs = new HashSet<String>();
			
			boolean toCheckApplicationSharingRestriction = false;
			/** flag to see if this a telephony adaptor update call **/
			boolean isTelephonyFields = req.contains("adaptor") ? true : false; 
			boolean isDisableTelephonyAdaptor = req.contains("disable-adaptor") ? req.getBoolean("disable-adaptor") : false;
			// Records whether any row set the passcode, so the removal step after the loop does
			// not undo it.
			boolean containsPasscode = false;
			
			for (Iterator<Row> i = req.getRows().iterator(); i.hasNext();)
			{
				Row row = i.next();
				if (optional)
				{
					if (!row.contains(AclField.FIELD_ID))
					{
						// break, not continue: every row after the first id-less one is ignored.
						break;
					}
				}
				
				String fName = row.getString(AclField.FIELD_ID);
				if(isDisableTelephonyAdaptor && fName.contains("x-tel-"))
				{
					// Skip the telephony settings if a audioconference adaptor is disabled
					continue;
				}

				Id acl = row.getId(Acl.ID);

				// A logged-in user whose own user id equals the row's ACL id skips these checks;
				// everyone else must pass them.
				if (!ctx.isLoggedIn() || ctx.getUser().getDatabaseId() != row.getLong(Acl.ID))
				{
					try
					{
						// On the account's own ACL, the remote CQ publish server field needs
						// EVENT_SUPER_ADMIN instead of MODIFY.
						if(ctx.getAccount().getDatabaseId() == row.getId(Acl.ID).getDatabaseId() && FieldName.AF_REMOTE_CQ_PUBLISH_SERVER.equals(row.getString(AclField.FIELD_ID)))
						{
							 ctx.checkPermissions(Context.Perm.EVENT_SUPER_ADMIN, ctx.getAccount());
						}
						else
						{
							ctx.checkPermissions(Context.Perm.MODIFY, row.getId(Acl.ID));
						}
					}
					catch (Exception e)
					{
						// On the account's own ACL, limited admins need CHARGEBACKS for field id
						// 166 and CUSTOMIZATION for anything else. On other ACLs they need the
						// wizard or current-users-groups permission. Non-limited callers get the
						// original failure.
						if (ctx.getAccount().getDatabaseId() == row.getId(Acl.ID).getDatabaseId() && ctx.isLimitedAdmin())
						{
							if(row.contains(AclField.FIELD_ID) && row.getLong(AclField.FIELD_ID)==166L)
							{
								ctx.checkPermissions(Context.Perm.CHARGEBACKS, ctx.getAccount());
							}
							else
							{
								ctx.checkPermissions(Context.Perm.CUSTOMIZATION, ctx.getAccount());
							}
						}
						else
						{
							if (!ctx.isLimitedAdmin())
							{
								throw e;
							}

							if(req.contains("in-wizard") && req.getBoolean("in-wizard"))
							{
								ctx.checkPermissions(Context.Perm.ADD_USERS_GROUPS_WEBUI, ctx.getAccount());
							}
							else
							{
								ctx.checkPermissions(Context.Perm.MODIFY_CURRENT_USERS_GROUPS, ctx.getAccount());
							}
						}
					}
				}

				//Following Field is used to get or set the OktaAuth Field
				if(fName.equals(FieldName.AF_OKTA_AUTH)) {
					// Sits outside the permission block above, so it applies even to users editing
					// their own ACL.
					ctx.checkPermissions(Context.Perm.HOSTED_SUPER_ADMIN, ctx.getAccount());
				}
				
				String value = row.getString(AclField.VALUE);
				
				// These quality options must parse as integers; a value such as "high" fails with
				// IllegalValue before this row is written.
				if(fName.equalsIgnoreCase(FieldName.AF_MEETING_SCREEN_SHARE_QUALITY_OPTION) || fName.equalsIgnoreCase(FieldName.AF_MEETING_VIDEO_QUALITY_OPTION))				{
					try
					{
						Integer.parseInt(value);
					}
					catch (NumberFormatException e)
					{
						throw new StatusException.Invalid.IllegalValue(fName, 1);
					}
				}
				
				// Only rows carrying an object type are checked against their field definition,
				// and only when the value is blank, whitespace-only or over 254 characters. For
				// example, a 300-character value on a non-required field yields a Range(0..254)
				// error and the row is skipped.
				if ((value == null || value.trim().length() == 0 || value.equals("") || value.length() > 254) && row.contains(Field.OBJECT_TYPE))
				{
					Field f = new Field(row.getId(Field.ID));
					f.set(Field.OBJECT_TYPE, row.getString(Field.OBJECT_TYPE));
					f.set(Field.ACCOUNT_ID, ctx.getAccount());

					Row fieldInfo = null;
					try
					{
						// A missing field definition is not an error; the row then skips these
						// definition-based checks and is written normally.
						fieldInfo = ctx.fetch(f);
					}
					catch (StatusException.NoData e)
					{
					}

					if (fieldInfo != null)
					{
						if (fieldInfo.getBoolean(Field.IS_REQUIRED))
						{
							String fieldName = row.realName(AclField.FIELD_ID);

							if (isTelephonyFields && fieldName.contains("x-tel"))
							{
								validationErrors.add(new StatusException.Invalid.TelephonyField(fieldName, 0, req.getString("adaptor")));
								continue;
							}
							else
							{
								validationErrors.add(new StatusException.Invalid.Range(fieldName, 0, 1, 254));
								continue;
							}
						}
						else if (value != null && value.length() > 254)
						{
							String fieldName = row.realName(AclField.FIELD_ID);

							if (isTelephonyFields && fieldName.contains("x-tel"))
							{
								validationErrors.add(new StatusException.Invalid.TelephonyField(fieldName, 0, req.getString("adaptor")));
								continue;
							}
							else
							{
								validationErrors.add(new StatusException.Invalid.Range(fieldName, 0, 0, 254));
								continue;
							}
						}
						else if((req.contains("audio-settings") && req.getBoolean("audio-settings")) || 
						   (req.contains("inherit-telephony-settings") && "0".equals(req.getString("inherit-telephony-settings"))))
						{
							// This may be an acl-field-update from the audio conferencing settings page. Instead of
							// reporting every telephony field that is not set, report a single audioconference-details error.
							String fieldName = row.realName(AclField.FIELD_ID);
							// check if this fieldName is for a telephony field.
							if(fieldName.contains("x-tel"))
							{
								// Thrown at once, so the first unset telephony field aborts the
								// whole request with a single audioconference-details error.
								throw new StatusException.Invalid.Missing("audioconference-details", 0);
							}
						}
					}
				}
				
				// validation for CQ event template id: reject a non-numeric
				// CQ event template id
				
				if (fName.equals(FieldName.AF_CQ_EVENT_TEMPLATE)) 
				{	
					try 
					{
						// A non-numeric CQ event template id is collected as an error and the row
						// is skipped.
						Long.parseLong(value);
					}
					catch (NumberFormatException e)
					{
						validationErrors.add(new StatusException.Invalid.IllegalValue(fName, 4));
						continue;
					}
				}
			
				// The field is keyed by the row's ACL and field id; its value is set further down,
				// after the per-field transformations.
				AclField field = new AclField();
				field.set(AclField.ID, acl);
				field.set(AclField.FIELD_ID, row.getId(AclField.FIELD_ID));
				
				//if user sets inherit-telephony-settings to 0 then telephony profile should be cleared
				if((fName.equals(FieldName.AF_TELEPHONY_PROFILE)) && req.contains("inherit-telephony-settings"))
				{
					// With inheritance on, a blank profile is rejected. With it off, the row's
					// value is cleared here, so the empty string is what gets copied into the
					// field below; the local value still holds what was sent, and that is what the
					// log line shows.
					if(req.getBoolean("inherit-telephony-settings") && value.trim().equals(""))
					{
						throw new StatusException.Invalid.Missing("telephony-profile", 0);
					}
					else if(!req.getBoolean("inherit-telephony-settings"))
					{
						row.set(AclField.VALUE, "");
					}
				}
				
				if(fName.equals(FieldName.AF_MEETING_PILL_LOGO_URL))
				{
					if (value!=null) {
						if(value.length()>1)
						{
							// A "javascript" prefix is refused, and values of one character skip
							// all URL checks.
							if(value.toLowerCase().startsWith("javascript"))
							{
								throw new StatusException.Invalid.IllegalOperation(fName, 0);
							}
							else if(!value.toLowerCase().startsWith("http"))
							{
								// a URL without a scheme is validated as an http URL
								value = "http://"+value;
							}
							
							String[] schemes ={"http","https"};
							UrlValidator urlValidator = new UrlValidator(schemes);
			 
							if(!urlValidator.isValid(value))
							{
								// url is  invalid
								throw new StatusException.Invalid.IllegalValue(fName, 0);
							}
						}
					}
				}
				if(fName.equals(FieldName.AF_MEETING_APPLICATION_SHARING_RESTRICTION_WIN)
						|| fName.equals(FieldName.AF_MEETING_APPLICATION_SHARING_RESTRICTION_MAC)
						|| fName.equals(FieldName.AF_MEETING_APPLICATION_SHARING_RESTRICTION_OPTION))
				{
					// The restriction fields are cross-checked together after the loop, because
					// their rules depend on each other.
					toCheckApplicationSharingRestriction = true;
				}
				
				if(fName.equals(FieldName.AF_PDF2SWF_PAGE_TIMEOUT))
				{
					if(value ==null || value.length() ==0)
					{
						// An empty timeout deletes the stored value instead of writing "", and the
						// row goes no further. If the request also carries a blank custom-value
						// parameter, a format error follows the delete.
						ctx.delete(field);
						if(req.contains("pdf2swf-page-timeout-custom-value"))
						{
							if(TextUtil.isBlankOrNull(req.getString("pdf2swf-page-timeout-custom-value")))
							{
								throw new StatusException.Invalid.Format(FieldName.AF_PDF2SWF_PAGE_TIMEOUT, 1);
							}
						}
						continue;
					}
					try
					{
						// Zero is accepted; negatives and non-numbers get the same format error.
						int timeout = Integer.parseInt(value);
						if (timeout <0)
						{
							throw new StatusException.Invalid.Format(FieldName.AF_PDF2SWF_PAGE_TIMEOUT, 1);
						}
					}
					catch (NumberFormatException e)
					{
						throw new StatusException.Invalid.Format(FieldName.AF_PDF2SWF_PAGE_TIMEOUT, 1);
					}
				}
				/** Get the field id name and value */
				Row r = ACLDAL.getFieldName(ctx, row.getId(AclField.FIELD_ID));
				String xmlName = r.getString(FieldName.XML_NAME);
				field.set(AclField.VALUE, row.getString(AclField.VALUE));
				/** In case this is telephony password field then store the value encrypted */
				if(xmlName.startsWith("x-tel-"))
				{
					if(xmlName.endsWith("-password"))
					{
						String fieldValue = row.getString(AclField.VALUE);
						/** If the telephony field is already encrypted then no need to encrypt it again*/
						if(!fieldValue.startsWith("#C$F%P@E!"))
						{
							field.set(AclField.VALUE, "#C$F%P@E!"+CryptoUtil.encryptAESString(row.getString(AclField.VALUE), ConfigProperty.customIniInitializationVector));
						}
					}
				}					
				/** End of telephony changes */
				
				
				if(fName.equals(FieldName.AF_IDP_ID))
				{
					// The IdP id must resolve to both a name and a type field; NoData from either
					// lookup becomes NoSuchItem.
					Id idpId = row.getId(IDPField.VALUE);
					IDPField idpFieldObj = new IDPField();	

					try{
						IDPDAL.getIdpName(ctx,idpId, idpFieldObj.getFieldId(FieldName.AF_IDP_NAME));
						IDPDAL.getIdpName(ctx,idpId, idpFieldObj.getFieldId(FieldName.AF_IDP_TYPE));
					}
					catch(StatusException.NoData nd) {
						throw new StatusException.Invalid.NoSuchItem(IDPField.VALUE,1);
					}
				}
				
				/**
				 * if admin-email is blank it should be successful
				 */			
				if(fName.equals(FieldName.AF_EMAIL) && (value!=null && value.length()>0)  ){					
					// The primary email must pass both Mail.validateEmail and the
					// commons-validator check; empty values skip validation.
					if(!Mail.validateEmail(value) || (!EmailValidator.getInstance().isValid(value))){
						throw new StatusException.Invalid.Format(fName, 0);
					}
				}				
				/**
				 * secondary-email is allowed to be blank 
				 */				
				if((fName.equals(FieldName.AF_EMAIL2) || fName.equals(FieldName.AF_EMAIL3)) && (value!=null && value.length()>0)  ){
					// Secondary and tertiary emails are checked only by Mail.validateEmail.
					if(!Mail.validateEmail(value)){
						throw new StatusException.Invalid.Format(fName, 0);
					}
				}

				if(fName.equals(FieldName.AF_SEMINAR_EXPECTED_LOAD)){
					
					// The expected seminar load applies only to seminar ACLs and is capped by
					// their concurrent-users-per-meeting quota; a quota lookup failure is reported
					// as an illegal parent.
					if(!QuotaManager.isSeminar(ctx, acl)){
						throw new StatusException.Invalid.IllegalParent(FieldName.AF_SEMINAR_EXPECTED_LOAD, 0);
					}
					Row quota = null;
					try
					{
						quota = QuotaManager.getSeminarQuota(ctx, acl, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
					}
					catch (Exception e)
					{
						throw new StatusException.Invalid.IllegalParent(FieldName.AF_SEMINAR_EXPECTED_LOAD, 0);
					}
					long max = quota.getLong(AclQuota.LIMIT);
					// Every failure reports the same 1..max error. With max 500, the values "",
					// "12a", "050" and "600" all fail, while "300" passes.
					if(value == null || value.length() == 0)	{
						throw new StatusException.Invalid.ValueLessThanOrEqual(FieldName.AF_SEMINAR_EXPECTED_LOAD, 1, max);
					}
					if(!value.matches("[\\p{Digit}]*")){
						throw new StatusException.Invalid.ValueLessThanOrEqual(FieldName.AF_SEMINAR_EXPECTED_LOAD, 1, max);
					}
					if(isLeadingZero(value))
					{
						throw new StatusException.Invalid.ValueLessThanOrEqual(FieldName.AF_SEMINAR_EXPECTED_LOAD, 1, max);
					}
					if(Integer.parseInt(value) > max )
					{
						throw new StatusException.Invalid.ValueLessThanOrEqual(FieldName.AF_SEMINAR_EXPECTED_LOAD, 1, max);
					}
					else if(Integer.parseInt(value) <= max && Integer.parseInt(value) > ConfigProperty.quotaValueSemLicenseViolationThreshold)
					{
						// Values above the configured threshold but within the quota are raised to
						// the quota itself. For example, with a threshold of 400 and max 500,
						// "450" is stored as 500.
						field.set(AclField.VALUE, max);//auto adjust seminar load to the seminar quota limit
					}
				}

					
				if(fName.equals(FieldName.AF_MEETING_PASSCODE))
				{
					containsPasscode = true;
					// Depending on the SCO type and the passcode-required flag, this may replace
					// the field value with its encrypted form and write a new init vector, or
					// delete the field.
					validateMeetingPasscode (ctx, req, field, value,acl);
				
				}
				ctx.update(field);
					
				// Phone fields also get a companion field, named with "-key" appended, that holds
				// the number stripped of separators; "(555) 010-2000" is stored there as
				// "5550102000".
				if (row.getString(AclField.FIELD_ID).endsWith("-phone"))
				{
					field.set(AclField.FIELD_ID, row.getString(AclField.FIELD_ID) + "-key");
					
					field.set(AclField.VALUE, formatPhoneNumber(row.getString(AclField.VALUE)));
					ctx.update(field);
				}
				if(fName.equals(FieldName.AF_TELEPHONY_PROFILE))
				{
					// Collected here and logged only after the validation errors are checked.
					profileAssociationLogs.add("Updated telephony profile association for ACl: "+String.valueOf(acl.getDatabaseId())+", By Principal: "+String.valueOf(ctx.getUser().getDatabaseId())+", New Profile Value: "+value);
				}
				if(FieldName.AF_WEB_SESSION_TIMEOUT_MINUTES.equals(fName))
				{
					try
					{
						// Range bounds come from ConfigProperty; non-integers and out-of-range
						// values abort the request.
						if ( (Integer.parseInt(value)<ConfigProperty.MIN_WEB_SESSION_TIMEOUT_MINUTES) || (Integer.parseInt(value)>ConfigProperty.MAX_WEB_SESSION_TIMEOUT_MINUTES) )
						{
							throw new StatusException.Invalid.Range(fName, 1,
									ConfigProperty.MIN_WEB_SESSION_TIMEOUT_MINUTES,
									ConfigProperty.MAX_WEB_SESSION_TIMEOUT_MINUTES);
						}
					}
					catch (NumberFormatException e)
					{
						throw new StatusException.Invalid.Format(fName, 1);
					}
				}
				if(FieldName.AF_CONNECT_APP_SESSION_TIMEOUT_MINUTES.equals(fName))
				{
					try
					{
						if ( (Integer.parseInt(value)<ConfigProperty.MIN_CONNECT_APP_SESSION_TIMEOUT_MINUTES) || (Integer.parseInt(value)>ConfigProperty.MAX_CONNECT_APP_SESSION_TIMEOUT_MINUTES) )
						{
							throw new StatusException.Invalid.Range(fName, 1,
									ConfigProperty.MIN_CONNECT_APP_SESSION_TIMEOUT_MINUTES,
									ConfigProperty.MAX_CONNECT_APP_SESSION_TIMEOUT_MINUTES);
						}
					}
					catch (NumberFormatException e)
					{
						throw new StatusException.Invalid.Format(fName, 1);
					}
				}
				if(FieldName.AF_ACCOUNT_DEFAULT_MP4_CONVERSION_WIDTH.equals(fName))
				{
					try {
						int intValue = Integer.parseInt(value);
						// Width and height share the range 200..1920; 1280 passes, while 100 fails
						// with Range.
						if (intValue < 200 || intValue > 1920) {
							throw new StatusException.Invalid.Range(fName, 1,
									200, 1920);
						}
					} catch (NumberFormatException e) {
						throw new StatusException.Invalid.Format(fName, 1);
					}
				}
				if(FieldName.AF_ACCOUNT_DEFAULT_MP4_CONVERSION_HEIGHT.equals(fName))
				{
					try {
						int intValue = Integer.parseInt(value);
						if (intValue < 200 || intValue > 1920) {
							throw new StatusException.Invalid.Range(fName, 1,
									200, 1920);
						}
					} catch (NumberFormatException e) {
						throw new StatusException.Invalid.Format(fName, 1);
					}
				}
				if(FieldName.AF_ACCOUNT_DEFAULT_MP4_CONVERSION_OVERALL_BITRATE.equals(fName))
				{
					try {
						Long longValue = Long.parseLong(value);
						// The bitrate must be one of ConfigProperty.conversionBitrate; parse
						// failures give Format, and numbers not in the set give IllegalValue.
						if (!ConfigProperty.conversionBitrate.contains(longValue)) {
							throw new StatusException.Invalid.IllegalValue(fName, 1);
						}
					} catch (NumberFormatException e) {
						throw new StatusException.Invalid.Format(fName, 1);
					}
				}
			}
			
			// In optional mode the SCO itself must be modifiable; a limited admin passes only for
			// a customization SCO and with CUSTOMIZATION on the account.
			if (optional && req.contains(Sco.ID))
			{
				try
				{
					ctx.checkPermissions(Context.Perm.MODIFY, req.getId(Sco.ID));
				}
				catch (Exception e)
				{
					Id sco = req.getId(Sco.ID);
					
					if (!ctx.isLimitedAdmin() || !ScoDAL.isCustomizationSCO(ctx, sco))
					{
						throw e;
					}
					
					ctx.checkPermissions(Context.Perm.CUSTOMIZATION, ctx.getAccount());
				}
			}
			
			/**
			 * If the passcode is no longer required and no passcode field was sent,
			 * remove the stored passcode.
			 * */
			
			if(!containsPasscode && req.contains("is-mtg-passcode-req") && (!req.getBoolean("is-mtg-passcode-req")))
			{
				// With no passcode row and the passcode not required, validateMeetingPasscode gets
				// an empty value, which deletes the passcode in both its recording and
				// non-recording paths; the init vector is deleted next.
				AclField field = new AclField();
				
				field.set(AclField.ID, req.getId(Sco.ID));
				field.set(AclField.FIELD_ID, FieldName.AF_MEETING_PASSCODE);
			
				validateMeetingPasscode(ctx, req, field, "",req.getId(Sco.ID));		
				
				//the init vector belongs to the passcode, so delete it as well
			
				AclField initVectorField = new AclField(req.getId(Sco.ID),FieldName.AF_MEETING_PASSCODE_INIT_VECTOR);
				
				ctx.delete(initVectorField);
			}

			if(req.contains("is-mtg-htmllaunch-allowed"))
			{
				// These flags are written verbatim from request parameters onto the SCO's ACL
				// fields, without the per-row checks above.
				AclField field = new AclField();
				field.set(AclField.ID, req.getId(Sco.ID));
				field.set(AclField.FIELD_ID, FieldName.AF_MEETING_HTML_LAUNCH_NOTALLOWED);
				field.set(AclField.VALUE, req.getString("is-mtg-htmllaunch-allowed"));
				ctx.update(field);
			}
			if(req.contains("is-training-htmllaunch-allowed"))
			{
				AclField field = new AclField();
				field.set(AclField.ID, req.getId(Sco.ID));
				field.set(AclField.FIELD_ID, FieldName.AF_TRAINING_HTML_LAUNCH_NOTALLOWED);
				field.set(AclField.VALUE, req.getString("is-training-htmllaunch-allowed"));
				ctx.update(field);
				
			}
			if(req.contains("is-webinar-htmllaunch-allowed"))
			{
				AclField field = new AclField();
				field.set(AclField.ID, req.getId(Sco.ID));
				field.set(AclField.FIELD_ID, FieldName.AF_WEBINAR_HTML_LAUNCH_NOTALLOWED);
				field.set(AclField.VALUE, req.getString("is-webinar-htmllaunch-allowed"));
				ctx.update(field);
				
			}
			
			if(req.contains("is-mtg-optOut-allowed"))
			{
				AclField field = new AclField();
				field.set(AclField.ID, req.getId(Sco.ID));
				field.set(AclField.FIELD_ID, FieldName.AF_MEETING_OPTOUT);
				field.set(AclField.VALUE, req.getString("is-mtg-optOut-allowed"));
				ctx.update(field);
			}

			if(req.contains("is-event-optOut-allowed"))
			{
				AclField field = new AclField();
				field.set(AclField.ID, req.getId(Sco.ID));
				field.set(AclField.FIELD_ID, FieldName.AF_EVENT_OPTOUT);
				field.set(AclField.VALUE, req.getString("is-event-optOut-allowed"));
				ctx.update(field);
			}

			if(toCheckApplicationSharingRestriction)
			{
				// The restriction lists are read from the whole request, but only when one of
				// their fields appeared in a processed row.
				validateApplicationSharingRestrictionFields(req, validationErrors);
			}
			if (req.contains (Sco.ID)) 
			{
				// Runs before the collected errors are thrown, so linked SCOs are refreshed even
				// when the request then fails.
				updateLinks (ctx, req.getId (Sco.ID));
			}
			// Only now do collected errors surface, as one Invalid wrapping the list; every row
			// written above has already been passed to ctx.update.
			if (validationErrors.size()>0)
			{
				throw new StatusException.Invalid(validationErrors);
			}
			if (profileAssociationLogs.size()>0)
			{
				Iterator<String> logsItr=profileAssociationLogs.iterator();
				while(logsItr.hasNext())
				{
					logger.info(logsItr.next());
				}
			}
		}

		/** Local function to take care of link updations for acl fields */
		private static void updateLinks (Context ctx, Id sco) throws Exception{
			// Calls ACLDAL.updateExistingAclFields for this SCO and each SCO linked to it; a
			// duplicate from any link is reported as a sco-link duplicate and stops the remaining
			// links.
			Iterator<Row> iter = ScoDAL.getScoLinks (ctx, sco).iterator();
			while (iter.hasNext()) {
				try {
					Row row = iter.next();
					ACLDAL.updateExistingAclFields (ctx, sco, row.getId (Sco.ID));
				} catch (StatusException.Invalid.Duplicate e) {
					throw new StatusException.Invalid.Duplicate("sco-link", 0);
				}
			}
		}
		
		
		/**
		 * Decides from the SCO's icon and the request flags whether the passcode is encrypted,
		 * rejected or deleted. It changes field in place and may clear is-mtg-passcode-req in the
		 * request.
		 */
		private void validateMeetingPasscode (Context ctx, ActionRequest req, AclField field, String value, Id acl) throws Exception
		{
			Sco sco = new Sco();
			sco.set(Sco.ID, acl);

			Row scoInfo = ctx.fetch(sco);

			// Archive and MP4 archive icons mark recordings, which follow stricter rules.
			boolean isRecording = Sco.ICON_ARCHIVE.equals(scoInfo.getString(Sco.ICON)) || Sco.ICON_MP4_ARCHIVE.equals(scoInfo.getString(Sco.ICON));
			
			if(isRecording)
			{
				/**
				* Passcodes are not allowed on denied permissions or for non-public access,
				* so in those cases the passcode field is deleted.
				**/
				if (req.contains("is-mtg-passcode-req") && req.getBoolean("is-mtg-passcode-req")) 
				{	
					// On a recording, a required passcode is kept only for the public-access
					// principal when the permission is not denied or view-denied; otherwise the
					// field is deleted and the flag cleared.
					if("denied".equals(req.getString(Permission.ID)) || "view-denied".equals(req.getString(Permission.ID)) || !("public-access".equals(req.getString("principal-id"))))
					{
						ctx.delete(field);
						req.set("is-mtg-passcode-req", false);
					}
					else
					{
						// Recording passcodes must be 4 to 12 alphanumeric characters; "abc" and
						// "ab-12" both fail with Range.
						if (value ==null || value.length()<4 || value.length()>12 || !value.matches("[\\p{Alnum}]*") ) 
						{
							throw new StatusException.Invalid.Range(FieldName.AF_MEETING_PASSCODE, 0, 4, 12);
						}
						
						// A fresh random init vector on each write, stored in its own field, lets
						// AclFieldInfo decrypt the "#V1#"-prefixed value later.
						String nextInitVector = CryptoUtil.getRandomInitVector();
						
						field.set(AclField.VALUE, "#V1#" +CryptoUtil.encryptAESString(value, nextInitVector));
						
						updateAclField (ctx,acl,FieldName.AF_MEETING_PASSCODE_INIT_VECTOR,nextInitVector);
					}
				}
				else 
				{
					ctx.delete(field);
				}
				
				// Cleared after every recording path, so later request-level steps see the
				// passcode as not required.
				req.set("is-mtg-passcode-req", false);
			}
			else if(value == null  || value.length() == 0)
			{
				// A required flag with an empty passcode is an error; otherwise an empty passcode
				// removes the field.
				if (req.contains("is-mtg-passcode-req") && req.getBoolean("is-mtg-passcode-req")) 
				{
					throw new StatusException.Invalid.Missing(FieldName.AF_MEETING_PASSCODE, 0 );
				}
				else
				{
					ctx.delete(field);
				}	
			}
			else if (req.contains("is-mtg-passcode-req") && (!req.getBoolean("is-mtg-passcode-req")))
			{
				ctx.delete(field);
			}
			else 
			{
				// Non-recordings allow up to MAX_MEETING_PASSCODE_LENGTH alphanumeric characters
				// with no minimum; violations report a missing-passcode error.
				if( value.length()>ConfigProperty.MAX_MEETING_PASSCODE_LENGTH || !value.matches("[\\p{Alnum}]*"))
				{
					throw new StatusException.Invalid.Missing(FieldName.AF_MEETING_PASSCODE, 0 );
				}
				else
				{
					String nextInitVector = CryptoUtil.getRandomInitVector();
					
					value = CryptoUtil.encryptAESString(value, nextInitVector);
					
					field.set(AclField.VALUE, "#V1#" +value);
					
					updateAclField (ctx,acl,FieldName.AF_MEETING_PASSCODE_INIT_VECTOR,nextInitVector);
					
				}
			}
		}
		
		/**
		 * Writes one field value for an ACL through ctx.update; used here for the passcode init
		 * vector.
		 */
		private void updateAclField (Context ctx,Id acl,String fieldId,String fieldValue) throws Exception
		{
			AclField aclField = new AclField();
			
			aclField.set(AclField.ID, acl);
			
			aclField.set(AclField.FIELD_ID, fieldId);
			
			aclField.set(AclField.VALUE, fieldValue);
			
			ctx.update(aclField);
		}
		
		/**
		 * Gathers the Windows, Mac and option values from all request rows and checks that the
		 * option is blacklist or whitelist. It then validates each list present and appends
		 * failures to validationErrors instead of throwing.
		 */
		private void validateApplicationSharingRestrictionFields(ActionRequest req,List<StatusException> validationErrors)  throws Exception
		{
			String windowsApplicationRestrictionValue = "";
			// No row fills this value, so it stays empty when passed to the blacklist check.
			String nixApplicationRestrictionValue = "";
			String macApplicationRestrictionValue = "";
			String applicationSharingRestrictionOptionValue="";
			
			boolean toCheckWindowsApplicationRestriction = false ;
			boolean toCheckMacApplicationRestriction = false;
			boolean toCheckApplicationSharingRestrictionOption = false;
			
			for (Iterator<Row> i = req.getRows().iterator(); i.hasNext();)
			{
				Row row = i.next();
				String fName = row.getString(AclField.FIELD_ID);
				String value = row.getString(AclField.VALUE);
				if(fName.equals(FieldName.AF_MEETING_APPLICATION_SHARING_RESTRICTION_WIN))
				{
					toCheckWindowsApplicationRestriction = true;
					windowsApplicationRestrictionValue = value;
				} else if(fName.equals(FieldName.AF_MEETING_APPLICATION_SHARING_RESTRICTION_MAC))
				{
					toCheckMacApplicationRestriction = true;
					macApplicationRestrictionValue = value;
				} else if(fName.equals(FieldName.AF_MEETING_APPLICATION_SHARING_RESTRICTION_OPTION))
				{
					toCheckApplicationSharingRestrictionOption = true;
					applicationSharingRestrictionOptionValue = value;
				}	
			}
			
				// An unknown option adds one format error and skips list validation; case is
				// ignored, so "BlackList" is accepted.
				if(toCheckApplicationSharingRestrictionOption && 
						 ! (applicationSharingRestrictionOptionValue.equalsIgnoreCase("blacklist") || applicationSharingRestrictionOptionValue.equalsIgnoreCase("whitelist")))
				{
					validationErrors.add (new StatusException.Invalid.Format(FieldName.AF_MEETING_APPLICATION_SHARING_RESTRICTION_OPTION, 0));
					return;
				}
				
				if(toCheckWindowsApplicationRestriction || toCheckMacApplicationRestriction )
				{
					boolean isBlankValueAllowed = false;
				
					// Only blacklist permits empty lists; whitelist or an absent option requires
					// them non-empty, subject to the relaxation below.
					if(applicationSharingRestrictionOptionValue.equalsIgnoreCase("blacklist"))
					{
						isBlankValueAllowed = true;
					}
					
					/*** Validation of Windows list field */
					StatusException.Invalid winException = null;
					StatusException.Invalid macException = null;
					
					if(toCheckWindowsApplicationRestriction)
					{
						try
						{
							validateApplicationRestrictionList(FieldName.AF_MEETING_APPLICATION_SHARING_RESTRICTION_WIN, 
									windowsApplicationRestrictionValue, isBlankValueAllowed);
						} catch(StatusException.Invalid ex)
						{
							winException = ex;
						}
					}
					
					
					/*** Validation of Mac list field */
					if(toCheckMacApplicationRestriction)
					{
						try
						{
							validateApplicationRestrictionList( FieldName.AF_MEETING_APPLICATION_SHARING_RESTRICTION_MAC, 
									macApplicationRestrictionValue, isBlankValueAllowed);
						} catch(StatusException.Invalid ex)
						{
							macException = ex;
						}
					}
					
					/** When blank lists are not allowed but at least one list is non-blank,
					 ignore the error of the list that is blank **/
					
					if (!isBlankValueAllowed && (winException !=null || macException !=null))
					{
						// For example, with whitelist, a Windows list of "app.exe" and an empty
						// Mac list, the Mac Range error is dropped because another list is
						// non-empty; with both lists empty, both errors stay.
						if (windowsApplicationRestrictionValue.trim().length() !=0 || macApplicationRestrictionValue.trim().length() !=0)
						{
							if(winException !=null && windowsApplicationRestrictionValue.trim().length() == 0)
							{
								winException= null;
							}
							if(macException !=null && macApplicationRestrictionValue.trim().length() == 0)
							{
								macException= null;
							}
						}
					}
					
					if(winException !=null) validationErrors.add(winException);
					if(macException !=null) validationErrors.add(macException);
					
					/***** Raise an error when all lists are blank but option is blacklist */
					try
					{
						// Runs even after list errors, so a blacklist whose every list is empty
						// also reports its own format error.
						validateApplicationRestrictionOption(applicationSharingRestrictionOptionValue,
								windowsApplicationRestrictionValue, 
								macApplicationRestrictionValue, nixApplicationRestrictionValue);
					}catch(StatusException.Invalid ex)
					{
						validationErrors.add (ex);
					}
					
				}

		}
	}

	/**
	 * Handles acl-field-delete: after the permission check, it deletes each named field from the
	 * request's ACL, stopping at the first row without a field id.
	 */
	private static class AclFieldDelete extends ActionHandler
	{
		public String getName()
		{
			return "acl-field-delete";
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
			return "ACL";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
				throws Exception
		{
			try
			{
				ctx.checkPermissions(Context.Perm.MODIFY, req.getId(Acl.ID));
			}
			catch (Exception e)
			{
				// The limited-admin fallback covers only the account's own ACL and requires
				// CUSTOMIZATION on the account.
				if (ctx.getAccount().getDatabaseId() != req.getId(Acl.ID).getDatabaseId() || !ctx.isLimitedAdmin())
				{
					throw e;
				}

				ctx.checkPermissions(Context.Perm.CUSTOMIZATION, ctx.getAccount());
			}

			Id acl = req.getId(Acl.ID);

			for (Iterator<Row> i = req.getRows().iterator(); i
					.hasNext();)
			{
				Row row = i.next();
				if (!row.contains(AclField.FIELD_ID)) break;
				AclField field = new AclField();
				// Every row deletes from the request-level ACL id; ACL ids inside rows are not
				// used.
				field.set(AclField.ID, acl);
				field.set(AclField.FIELD_ID, row.getId(AclField.FIELD_ID));
				ctx.delete(field);
			}
		}
	}

	private static String formatPhoneNumber(String phoneNumber)
	{
		// Removes spaces, tabs, newlines, parentheses, dots, hyphens and square brackets by
		// joining the remaining tokens, so "+1 (555) 010-2000" becomes "+15550102000"; letters and
		// other characters are kept.
		StringTokenizer tokenizer = new StringTokenizer(phoneNumber, " \t\n().-[]");
		StringBuilder cleanedPhoneNumber = new StringBuilder();
		
		while (tokenizer.hasMoreTokens())
		{
			cleanedPhoneNumber.append(tokenizer.nextToken());
		}
		
		return cleanedPhoneNumber.toString();
	}
	
	public static boolean isChildAcl(Context ctx, Id parent, Id child) throws Exception
	{
		return ACLDAL.isChildAcl(ctx, parent, child);
	}
	
	public static TimeZone getTimeZone(Context ctx, Id aclId) throws Exception 
	{
		return ACLDAL.getTimeZone(ctx, aclId);
	}

	public static void copyAclFields (Context ctx, Id srcAcl, Id destAcl) throws Exception
	{
		ACLDAL.copyAclFields (ctx, srcAcl, destAcl);
	}
	
	public static void purgeAcl (Context ctx, Id acl) throws Exception
	{
		// Starts the recursive purge at depth 0.
		AclManager.purgeAcl(ctx, acl, 0);
	}
	
	public static String getAclFieldValue(Context ctx, Id acl, String filter) throws Exception
	{
		return ACLDAL.getAclFieldValue(ctx, acl, filter);
	}

	
	// Purges the children recursively before the acl itself; the depth limit
	// guards against cyclic or very deep parent relationships.
	private static void purgeAcl(Context ctx, Id acl, int depth) throws Exception
	{
		// More than 30 nested levels aborts with IllegalParent, so a chain 32 ACLs deep fails on
		// reaching its last level.
		if(depth > 30){
			logger.error("AclManager Acl " + acl.getDatabaseId() + 
			" cannot be purged because of either cyclic parent relationships or deep parenting.");
			throw new StatusException.Invalid.IllegalParent(Acl.ID, 4);
		}
		
		// Loop to delete their children
		for(int j = 0; j < 100; j++){
			// Children are re-read on each pass, since purging changes them; the loop ends early
			// once none remain, for at most 100 passes.
			Rows children = ACLDAL.getChildren(ctx, acl, true);
			
			if(children.rowCount() == 0) break;
			
			Iterator<Row> iter = children.iterator();
			while(iter.hasNext())
			{
				Row ch = iter.next();
				// A row listing the ACL as its own child would recurse without end, so it is
				// rejected.
				if (ch.getId(Acl.ID).getDatabaseId() == acl.getDatabaseId())
				{
					logger.error("AclManager Acl " + ch.getString(Acl.ID) + " is a parent of itself");
					throw new StatusException.Invalid.IllegalParent(Acl.ID, 4);
				}
				
				purgeAcl(ctx, ch.getId(Acl.ID), depth+1);
			}
		}
		
		// Reached only after the child loop, so each ACL is purged after its descendants.
		ACLDAL.purgeAcl(ctx, acl);
	}
	/**
	 * Raises an error when the option is blacklist and all application lists are blank.
	 * @param applicationSharingRestrictionOptionValue
	 * @param windowsApplicationRestrictionValue
	 * @param macApplicationRestrictionValue
	 * @param nixApplicationRestrictionValue
	 * @throws Exception
	 */
	private static void validateApplicationRestrictionOption(String applicationSharingRestrictionOptionValue, 
			String windowsApplicationRestrictionValue, String macApplicationRestrictionValue, String nixApplicationRestrictionValue) throws Exception
	{
		// Uses raw length, so lists holding only spaces count as non-empty here.
		if( applicationSharingRestrictionOptionValue.equalsIgnoreCase("blacklist") && 
				( (windowsApplicationRestrictionValue.length()==0) && (macApplicationRestrictionValue.length()==0) 
						&& (nixApplicationRestrictionValue.length()==0)))
		{
			throw new StatusException.Invalid.Format(FieldName.AF_MEETING_APPLICATION_SHARING_RESTRICTION_OPTION, 0);
		}
	}
	
	/**
	 * Validates a ":" separated application restriction list
	 * @param fieldName
	 * @param value
	 * @param isBlankListAllowed
	 * @throws Exception
	 */
	private static void validateApplicationRestrictionList(String fieldName, String value, boolean isBlankListAllowed) throws Exception
	{
		final String SEPERATOR =  ":";
		// Checks run in this order: null gives Missing; empty is allowed or gives Range(0..450);
		// over 450 characters gives Range; a leading or trailing ":" gives Format; then each entry
		// is checked.
		if(value==null)
		{
			throw new StatusException.Invalid.Missing(fieldName, 0);
		} 
		else if (value.length()==0)
		{
			if(isBlankListAllowed)
			{
				return ;
			}
			else
			{
				throw new StatusException.Invalid.Range(fieldName, 0, 0, 450); // to avoid blank list
			}
		} 
		else if (value.length()>450)
		{
			throw new StatusException.Invalid.Range(fieldName, 0, 0, 450);
		} 
		else if(value.startsWith(SEPERATOR) || value.endsWith(SEPERATOR))
		{
			throw new StatusException.Invalid.Format(fieldName, 0);
		} 
		else
		{
			// "a::b" splits into "a", "", "b", and "a: :b" yields a blank entry; both are rejected
			// with Format, while "a:b" passes.
			String[] listArray = value.split(SEPERATOR);
			
			for(String entry: listArray)
			{
				  if(entry.trim().equals("")) // possible only if other tokens are non blank
				  {
					  throw new StatusException.Invalid.Format(fieldName, 0);
				  }	
			}
			if(fieldName.equals(FieldName.AF_MEETING_APPLICATION_SHARING_RESTRICTION_WIN))
			{
				// Windows entries may not contain these characters, so "tool*.exe" fails; Mac
				// lists skip this check.
				char[] windowsEscapeCharactors = {'\\','/','?','*','"','<','>','|'};
				for (char windowsEscapeChar: windowsEscapeCharactors)
				{
					if(value.indexOf(windowsEscapeChar)>-1)
					{
						throw new StatusException.Invalid.Format(fieldName, 0);
					}
				}	
			}
			return;
		}
	}
}
