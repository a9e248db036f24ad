package com.lanvadex.breeze.account;

import com.adobe.connect.dal.AccountDAL;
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
import com.lanvadex.airspeed.util.Mail;
import com.lanvadex.airspeed.util.SAXParserFactory;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Field;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.sco.ScoManager;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.validator.routines.EmailValidator;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.CDATA;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.xml.sax.DocumentHandler;
import org.xml.sax.InputSource;

public class AccountManager extends ActionDispatcher
{
	
	private static final Logger logger = LogManager.getLogger(AccountManager.class);

	
	public static final String[] meetingFeatures;


	private static class MeetingFeatureInfo extends ActionHandler
	{
		public String getName()
		{
			return "meeting-feature-info";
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
			return "ACCOUNT";
		}


		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
			throws Exception
		{
			// Without an account id in the request, the caller's own account is used.
			Id accountId = (req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount());
			HashSet<String> features = new HashSet<String>();
			features.add(AccountFeature.FEATURE_ARCHIVE);
			features.add(AccountFeature.FEATURE_ARCHIVE_FORCE);
			features.add(AccountFeature.FEATURE_ARCHIVE_DISCLAIMER);
			features.add(AccountFeature.FEATURE_MEETING_PASSCODE_NOTALLOWED);
			features.add(AccountFeature.FEATURE_MEETING_PASSCODE_NOTREQUIRED);
			features.add(AccountFeature.FEATURE_RECORDING_SERVICE_DISABLED);
			features.add(AccountFeature.FEATURE_MP4_ENCODER_DISABLED);
			features.add(AccountFeature.FEATURE_TRACKING_MEETINGOPTOUT_NOTALLOWED);
			features.add(AccountFeature.FEATURE_TRACKING_MEETINGOPTOUT_OVERRIDE_NOTALLOWED);
			features.add(AccountFeature.FEATURE_MEETING_LAUNCH_IN_ADDIN);
			features.add(AccountFeature.FEATURE_TRAINING_LAUNCH_IN_ADDIN);
			features.add(AccountFeature.FEATURE_WEBINAR_LAUNCH_IN_ADDIN);
			// The HTML client launch features are only queried when HTML client launch is enabled
			// in the configuration.
			if (ConfigProperty.htmlClientLaunchEnabled)
			{
				features.add(AccountFeature.FEATURE_MEETING_HTML_CLIENT_LAUNCH);
				features.add(AccountFeature.FEATURE_TRAINING_HTML_CLIENT_LAUNCH);
				features.add(AccountFeature.FEATURE_WEBINAR_HTML_CLIENT_LAUNCH);
				features.add(AccountFeature.FEATURE_MEETING_HTML_CLIENT_LAUNCH_ENABLEALL);
				features.add(AccountFeature.FEATURE_TRAINING_HTML_CLIENT_LAUNCH_ENABLEALL);
				features.add(AccountFeature.FEATURE_WEBINAR_HTML_CLIENT_LAUNCH_ENABLEALL);
			}
			// Only the features in this set are looked up and listed under "disabled-features".
			resp.add("disabled-features", "feature", AccountDAL.getSpecifiedFeatures(ctx, accountId, features));
		}
	}


	private static class EventFeatureInfo extends ActionHandler
	{
		public String getName()
		{
			return "event-feature-info";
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
			return "ACCOUNT";
		}


		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
			throws Exception
		{
			Id accountId = (req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount());
			HashSet<String> features = new HashSet<String>();
			features.add(AccountFeature.FEATURE_TRACKING_EVENTOPTOUT_NOTALLOWED);
			features.add(AccountFeature.FEATURE_TRACKING_EVENTOPTOUT_OVERRIDE_NOTALLOWED);
			resp.add("disabled-features", "feature", AccountDAL.getSpecifiedFeatures(ctx, accountId, features));
		}
	}


	private static class AccountContactUpdate extends ActionHandler
	{
		public String getName()
		{
			return "account-contact-update";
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
			return "ACCOUNT";
		}


		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
			throws Exception
		{
			// The permission check runs before any field is copied from the request.
			ctx.checkPermissions(8L, req.getId(Account.ID));
			Account account = new Account();
			account.set(Account.ID, req.getId(Account.ID));
			account.set(FieldName.AF_FIRST_NAME, req.getString(FieldName.AF_FIRST_NAME));
			account.set(FieldName.AF_LAST_NAME, req.getString(FieldName.AF_LAST_NAME));
			String email = req.getString(FieldName.AF_EMAIL);
			// The email must be non-empty and pass both validators; the error is raised before
			// anything is updated.
			if (email == null || email.isEmpty() || !Mail.validateEmail(email, false) || !EmailValidator.getInstance().isValid(email))
				throw new StatusException.Invalid.Format(FieldName.AF_EMAIL, 0);
			account.set(FieldName.AF_EMAIL, email);
			ctx.update(account);
			resp.add("account", account);
		}
	}


	private static class ContentSanitizationInfo extends ActionHandler
	{
		public String getName()
		{
			return "content-sanitization-info";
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
			return "ACCOUNT";
		}


		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
			throws Exception
		{
			Id accountId = (req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount());
			// The caller needs access to the account even though the value returned comes from the
			// server configuration.
			ctx.checkPermissions(4L, accountId);
			Row sanitisationSettingInfo = Row.emptyRow();
			sanitisationSettingInfo.set("content-sanitization-config", ConfigProperty.sanitizationOnHTMLContentUpload);
			resp.add("contentSanitizationInfo", sanitisationSettingInfo);
		}
	}


	private static class PasswordPolicyUpdate extends ActionHandler
	{
		public String getName()
		{
			return "password-policy-update";
		}


		public int getUpdate()
		{
			return 0;
		}


		public long getAccess()
		{
			return 2L;
		}


		public String getModuleId()
		{
			return "ACCOUNT";
		}


		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
			throws Exception
		{
			Account account = new Account();
			account.set(Account.ID, req.getId(Account.ID));
			try
			{
				ctx.checkPermissions(8L, account);
				// A limited admin is refused here even when the check above passes, so it always
				// lands in the catch and must hold this other right on its own account instead.
				if (ctx.isLimitedAdmin())
					throw new StatusException.NoAccess.Denied();
			}
			catch (Exception e)
			{
				// Anyone who is not a limited admin fails with the first error unchanged.
				if (!ctx.isLimitedAdmin())
					throw e;
				ctx.checkPermissions(2199023255552L, ctx.getAccount());
			}

			// A missing or empty value skips validation; only a non-negative number is accepted.
			if (req.contains(FieldName.AF_PWD_DAYS_TO_EXPIRE) && !req.getString(FieldName.AF_PWD_DAYS_TO_EXPIRE).equals(""))
			{
				long daysToExpire = req.getLong(FieldName.AF_PWD_DAYS_TO_EXPIRE);
				if (daysToExpire >= 0 == false)
					throw new StatusException.Invalid.Format(FieldName.AF_PWD_DAYS_TO_EXPIRE, 1);
			}
			account.set(FieldName.AF_LOGIN_SAME_AS_EMAIL, req.getString(FieldName.AF_LOGIN_SAME_AS_EMAIL));

			Field field = new Field();
			field.set(Field.ID, ((Long)FieldName.ENUM_FIELDS.getMap().get(FieldName.AF_EMAIL)).toString());
			field.set(Field.ACCOUNT_ID, req.getId(Account.ID));
			// The email field becomes required exactly when logins must equal the email address;
			// any value but "yes", in any case, makes it optional.
			if (req.getString(FieldName.AF_LOGIN_SAME_AS_EMAIL).equalsIgnoreCase("yes"))
			{
				field.set(Field.IS_REQUIRED, true);
			}
			else
			{
				field.set(Field.IS_REQUIRED, false);
			}
			ctx.update(field);
			// Number fields are stored without leading zeros; non-numeric values pass through
			// unchanged.
			account.set(FieldName.AF_PWD_DAYS_TO_EXPIRE, removeLeadingZeros(req.getString(FieldName.AF_PWD_DAYS_TO_EXPIRE)));
			account.set(FieldName.AF_PWD_MAX_LENGTH, removeLeadingZeros(req.getString(FieldName.AF_PWD_MAX_LENGTH)));
			account.set(FieldName.AF_PWD_MIN_LENGTH, removeLeadingZeros(req.getString(FieldName.AF_PWD_MIN_LENGTH)));
			account.set(FieldName.AF_PWD_REQUIRES_CAP_LETTER, req.getString(FieldName.AF_PWD_REQUIRES_CAP_LETTER));
			account.set(FieldName.AF_PWD_REQUIRES_DIGIT, req.getString(FieldName.AF_PWD_REQUIRES_DIGIT));
			account.set(FieldName.AF_PWD_REQUIRES_SPECIAL_CHAR, req.getString(FieldName.AF_PWD_REQUIRES_SPECIAL_CHAR));
			account.set(FieldName.AF_PWD_REQUIRES_SPECIAL_CHARACTERS, req.getString(FieldName.AF_PWD_REQUIRES_SPECIAL_CHARACTERS));
			// Turning off password tracking clears the stored count and also deletes the account's
			// password history.
			if (req.contains("passwords-tracked") && req.getBoolean("passwords-tracked"))
			{
				account.set(FieldName.AF_PWD_NUMBER_TRACKED, req.getString(FieldName.AF_PWD_NUMBER_TRACKED));
			}
			else
			{
				account.setNull(FieldName.AF_PWD_NUMBER_TRACKED);
				AccountDAL.clearAccountPasswordHistory(ctx, req.getId(Account.ID));
			}
			account.set(FieldName.AF_PWD_SUSPEND_USER_LOGIN, req.getString(FieldName.AF_PWD_SUSPEND_USER_LOGIN));

			ctx.update(account);
			resp.add("account", account);
		}
	}


	/**
	 * Normalizes a numeric string, e.g. "007" becomes "7". Null or non-numeric input such as "abc"
	 * fails to parse and is returned as given.
	 */
	private static String removeLeadingZeros(String val)
	{
		String str = null;
		try
		{
			str = String.valueOf(Long.parseLong(val));
		}
		catch (Throwable e)
		{
			// not a number: the value is returned as given
		}
		// The original value is kept whenever parsing did not yield a number.
		return ((str != null) && !"null".equals(str) ? str : val);
	}


	public static boolean isMeetingFeature(String featureId)
	{
		// Arrays.binarySearch needs meetingFeatures sorted in natural String order; an unsorted
		// array can report a listed feature as missing.
		if (Arrays.binarySearch(meetingFeatures, featureId) >= 0)
			return true;
		return false;
	}


	private static class MeetingFeatureUpdate extends ActionHandler
	{
		public String getName()
		{
			return "meeting-feature-update";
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
			return "ACCOUNT";
		}


		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
			throws Exception
		{
			// The TreeSet keeps each account once, so applyFeatures runs a single time per
			// distinct account after all rows are stored.
			Set<String> accountIds = new TreeSet<String>();
			for (Iterator<Row> i = req.getRows().iterator(); i.hasNext();)
			{
				ActionRequest curRequest = (ActionRequest)i.next();
				Id accountId = (curRequest.contains(Account.ID) ? curRequest.getId(Account.ID) : ctx.getAccount());
				accountIds.add(String.valueOf(accountId.getDatabaseId()));
				String featureId = curRequest.getString(AccountFeature.FEATURE_ID);
				// Only features listed in meetingFeatures may be changed through this action.
				if (!isMeetingFeature(featureId))
					throw new StatusException.Invalid.IllegalOperation(featureId, 0);

				// Each row is checked and stored on its own; an error on any row stops the loop
				// before applyFeatures runs.
				AccountFeature feature = new AccountFeature(accountId, featureId);
				try
				{
					ctx.checkPermissions(8L, feature);
				}
				catch (Exception e)
				{
					// Only a limited admin gets a second chance, and only through one of the two
					// narrower rights below; with neither, the first error is rethrown.
					if (!ctx.isLimitedAdmin())
						throw e;

					boolean hasPerms = false;
					// These two checks read the outer request, not the current row.
					if (req.contains("feature-name") && "compliance".equals(req.getString("feature-name")))
					{
						ctx.checkPermissions(35184372088832L, feature);
						hasPerms = true;
					}
					if (req.contains(FieldName.AF_LOGIN_SAME_AS_EMAIL))
					{
						ctx.checkPermissions(2199023255552L, ctx.getAccount());
						hasPerms = true;
					}

					if (!hasPerms)
						throw e;
				}

				boolean enable = curRequest.getBoolean("enable");
				// A stored feature row marks the feature as disabled, so enabling deletes the row
				// and disabling writes one.
				if (enable)
				{
					logger.info("Enabling feature: acl-id = " + feature.getString(AccountFeature.ID) + "; feature-id = " + feature.getString(AccountFeature.FEATURE_ID));
					ctx.delete(feature);
					continue;
				}
				logger.info("Disabling feature: acl-id = " + feature.getString(AccountFeature.ID) + "; feature-id = " + feature.getString(AccountFeature.FEATURE_ID));
				// A disabled feature starts now and runs until the quota end date.
				feature.set(AccountFeature.DATE_BEGIN, ctx.getDate());
				feature.set(AccountFeature.DATE_END, AclQuota.QUOTA_END_DATE);
				ctx.update(feature);
			}

			applyFeatures(ctx, accountIds);
		}
	}


	private static class ForcedRecordingsInfo extends ActionHandler
	{
		public String getName()
		{
			return "forced-recordings-info";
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
			return "ACCOUNT";
		}


		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
			throws Exception
		{
			Id accountId = (req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount());

			// The configuration holds a "disabled" flag, so the reported value is its inverse,
			// "true" or "false".
			final String meetingForcedRecordingsEnabledString = String.valueOf(!ConfigProperty.meetingForcedRecordingsDisabled);
			resp.add("forced-recordings-enabled", new ActionResponse.Response()
			{
				public void parse(DocumentHandler dh, String name)
					throws Exception
				{
					dh.startElement("forced-recordings-enabled", ActionResponse.Atts.NONE);
					dh.characters(meetingForcedRecordingsEnabledString.toCharArray(), 0, meetingForcedRecordingsEnabledString.length());
					dh.endElement("forced-recordings-enabled");
				}
			});

			// A missing tree or missing access to it is not an error; the response then holds only
			// the enabled flag.
			try
			{
				Row forcedRecordingTree = ScoManager.getTreeByType(ctx, Tree.TYPE_FORCED_ARCHIVES, accountId);
				ctx.checkPermissions(4L, forcedRecordingTree.getId(Tree.ID));
				resp.add("forced-recordings-tree", forcedRecordingTree);
			}
			catch (StatusException.NoData | StatusException.NoAccess e)
			{
				// no tree or no access to it: the tree is left out of the response
			}
		}
	}


	private static class InviteePresenceInfo extends ActionHandler
	{
		public String getName()
		{
			return "invitee-presence-info";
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
			return "ACCOUNT";
		}


		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
			throws Exception
		{
			// The reported value is the inverse of the configured "disabled" flag.
			final String meetingInviteePresenceEnabledString = String.valueOf(!ConfigProperty.meetingInviteePresenceDisabled);
			resp.add("invitee-presence-enabled", new ActionResponse.Response()
			{
				public void parse(DocumentHandler dh, String name)
					throws Exception
				{
					dh.startElement("invitee-presence-enabled", ActionResponse.Atts.NONE);
					dh.characters(meetingInviteePresenceEnabledString.toCharArray(), 0, meetingInviteePresenceEnabledString.length());
					dh.endElement("invitee-presence-enabled");
				}
			});
		}
	}


	private static class MeetingDisclaimerInfo extends ActionHandler
	{
		public String getName()
		{
			return "meeting-disclaimer-info";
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
			return "ACCOUNT";
		}


		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
			throws Exception
		{
			Id accountId = (req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount());
			Rows accountFields = ctx.fetchRows(new AclField(accountId));
			final int partCount = 6;
			String disclaimer[] = new String[partCount];

			boolean parse = req.contains("parse-xml") ? req.getBoolean("parse-xml") : false;
			for (Iterator<Row> accountFieldsIterator = accountFields.iterator(); accountFieldsIterator.hasNext();)
			{
				Row accountField = (Row)accountFieldsIterator.next();
				String fieldName = accountField.getString(AclField.FIELD_ID);
				String value = accountField.getString(AclField.VALUE);
				if (fieldName.startsWith("recording-disclaimer-message-on-part"))
				{
					// The text after the prefix is the part number, e.g.
					// "recording-disclaimer-message-on-part3" is stored at index 2. Parts above 6
					// are ignored.
					int partNumber = Integer.parseInt(fieldName.substring("recording-disclaimer-message-on-part".length()));
					if (partNumber <= partCount)
					{
						disclaimer[partNumber - 1] = value;
					}
				}
			}

			// Nothing is added to the response unless part 1 exists. Missing later parts are
			// skipped, so the remaining parts join in number order.
			if (disclaimer[0] != null)
			{
				StringBuilder disclaimerOnStringBuilder = new StringBuilder();
				for (String disclaimerPart : disclaimer)
				{
					if (disclaimerPart != null)
					{
						disclaimerOnStringBuilder.append(disclaimerPart);
					}
				}
				// Wrapping in one root element lets the parser accept text with several top-level
				// nodes or plain text around markup.
				String disclaimerOnString = "<disclaimer>" + disclaimerOnStringBuilder.toString() + "</disclaimer>";
				Element disclaimerElement = null;

				if (parse)
				{
					try
					{
						InputSource input = new InputSource(new ByteArrayInputStream(disclaimerOnString.getBytes("utf-8")));
						input.setEncoding("utf-8");
						disclaimerElement = (Element)SAXParserFactory.getSAXBuilder().build(input).getRootElement().detach();
					}
					catch (JDOMException e)
					{
						// not well-formed: falls back to CDATA below
					}
				}
				// Used when parsing was not asked for or the text was not well-formed; the joined
				// text goes out unparsed as CDATA.
				if (disclaimerElement == null)
				{
					disclaimerElement = new Element("disclaimer");
					disclaimerElement.addContent(new CDATA(disclaimerOnStringBuilder.toString()));
				}
				resp.add(disclaimerElement);
			}
		}
	}


	private static class MeetingDisclaimerPreview extends ActionHandler
	{
		public String getName()
		{
			return "meeting-disclaimer-preview";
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
			return "ACCOUNT";
		}


		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
			throws Exception
		{
			String previewDisclaimer = req.getString("disclaimer");
			if (previewDisclaimer == null)
				throw new StatusException.Invalid.Missing("disclaimer", 0);

			// The length limit of 1 to 1500 applies to the raw text, before it is wrapped in the
			// preview element.
			if (previewDisclaimer.length() == 0 || previewDisclaimer.length() > 1500)
				throw new StatusException.Invalid.Range("disclaimer", 0, 1, 1500);

			String disclaimerString = "<disclaimer-preview>" + previewDisclaimer + "</disclaimer-preview>";
			Element previewDisclaimerElement = null;
			try
			{
				InputSource input = new InputSource(new ByteArrayInputStream(disclaimerString.getBytes("utf-8")));
				input.setEncoding("utf-8");
				previewDisclaimerElement = (Element)SAXParserFactory.getSAXBuilder().build(input).getRootElement().detach();
			}
			catch (JDOMException je)
			{
				previewDisclaimerElement = new Element("disclaimer-preview");
				previewDisclaimerElement.addContent(new CDATA(previewDisclaimer));
			}
			resp.add(previewDisclaimerElement);
		}
	}


}
