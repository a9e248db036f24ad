package com.lanvadex.breeze.account;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.AccountDAL;
import com.adobe.connect.dal.IDPDAL;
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
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.SipDevice;
import java.util.Iterator;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.owasp.esapi.ESAPI;

public class AccountManager extends ActionDispatcher {
	private static final Logger logger = LogManager
			.getLogger(AccountManager.class);

	private static class SipDeviceInfo extends ActionHandler {
		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
				throws Exception {
			if (!ctx.isLoggedIn()) {
				throw new StatusException.NoAccess.NoLogin();
			}
			Id accountId;
			if (!req.contains(SipDevice.ACCOUNT_ID)) {
				accountId = ctx.getAccount();
			} else {
				accountId = req.getId(SipDevice.ACCOUNT_ID);
			}
			Row sipDeviceInfo = null;
			if (req.contains(SipDevice.DEVICE_ID)) {
				sipDeviceInfo = ctx.fetch(new SipDevice(req
						.getId(SipDevice.DEVICE_ID)));
			} else if (req.contains(SipDevice.DEVICE_NAME)) {
				String deviceName = req.getString(SipDevice.DEVICE_NAME);
				sipDeviceInfo = AccountDAL.getSipDeviceByName(ctx, accountId,
						deviceName);
			} else {
				throw new StatusException.Invalid.Missing(SipDevice.DEVICE_ID,
						4);
			}
			if (sipDeviceInfo != null) {
				ctx.checkPermissions(4L,
						sipDeviceInfo.getId(SipDevice.DEVICE_ID));
				resp.add("sip-device", sipDeviceInfo);
			}
		}

		@Override
		public long getAccess() {
			return 1L;
		}

		@Override
		public String getModuleId() {
			return "ACCOUNT";
		}

		@Override
		public String getName() {
			return "sip-device-info";
		}

		@Override
		public int getUpdate() {
			return 1;
		}
	}

	private static class AccountIDPInfo extends ActionHandler {
		@Override
		public String getName() {
			return "account-idp-info";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public long getAccess() {
			return 0L;
		}

		@Override
		public String getModuleId() {
			return "ACCOUNT";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
				throws Exception {
			Id accountId = req.contains(com.lanvadex.breeze.model.Account.ID)
					? req.getId(com.lanvadex.breeze.model.Account.ID) : ctx
					.getAccount();
			Row IDPAuth = Row.emptyRow();
			IDPAuth.set("enabled", "false");

			if (accountId != null
					&& FeatureManager.isDisabled(accountId,
							AccountFeature.FEATURE_IDP_AUTH_DISABLED)) {
				try {
					// throws NoData when the account has no identity provider
					IDPDAL.getIdpIDFromAccountId(ctx, accountId);
					IDPAuth.set("enabled", "true");
					String idpEndProviderName = null;
					try {
						idpEndProviderName = IDPDAL
								.getIdpEndProviderNameFromAccountId(ctx,
										accountId);
					} catch (StatusException.NoData nd) {
					}
					IDPAuth.set("name", idpEndProviderName);
					IDPAuth.set(FieldName.AF_IDP_AUTHENTICATED_USER,
							ctx.isIDPAuthenticated());

					if (FeatureManager
							.isDisabled(
									accountId,
									AccountFeature.FEATURE_IDP_CONNECT_MANAGED_USERS_DISABLED)) {
						IDPAuth.set("adobeconnect-managed-users-allowed", "true");
					} else {
						IDPAuth.set("adobeconnect-managed-users-allowed", "false");
					}
				} catch (StatusException.NoData nd) {
					IDPAuth.set("enabled", "false");
				}
			}

			resp.add("idpauth", IDPAuth);
		}
	}

	private static class AccountXFramesInfo extends ActionHandler {
		@Override
		public String getName() {
			return "account-xframes-info";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public long getAccess() {
			return 0L;
		}

		@Override
		public String getModuleId() {
			return "ACCOUNT";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
				throws Exception {
			Id accountId = req.contains(com.lanvadex.breeze.model.Account.ID)
					? req.getId(com.lanvadex.breeze.model.Account.ID) : ctx
					.getAccount();
			Row XFramesInfo = Row.emptyRow();

			if (accountId != null) {
				try {
					Rows XFramesRows = null;
					try {
						XFramesRows = AccountDAL.getAccountXFramesInfo(ctx,
								accountId);
					} catch (StatusException.NoData nd) {
						logger.warn("XFrames information unavailable for account!");
					}
					if (XFramesRows != null) {
						for (final Iterator iter = XFramesRows.iterator(); iter
								.hasNext();) {
							final Row XFramesRow = (Row) iter.next();
							if (XFramesRow.getString(AclField.FIELD_ID).equals(
									FieldName.AF_XFRAMES_OPTIONS)) {
								XFramesInfo.set("allow-from-choice",
										XFramesRow.getString(AclField.VALUE));
							}
							if (XFramesRow.getString(AclField.FIELD_ID).equals(
									FieldName.AF_XFRAMES_OPTIONS_ALLOWFROM_URI)) {
								XFramesInfo.set("allow-from-text",
										XFramesRow.getString(AclField.VALUE));
							}
							if (XFramesRow.getString(AclField.FIELD_ID).equals(
									FieldName.AF_XFRAMES_OPTIONS_DIFFERENT_FOR_CPS_AND_CQ)) {
								XFramesInfo.set(
										"xframe-different-for-cps-and-cq",
										XFramesRow.getString(AclField.VALUE));
							}
							if (XFramesRow.getString(AclField.FIELD_ID).equals(
									FieldName.AF_XFRAMES_OPTIONS_CQ)) {
								XFramesInfo.set("allow-from-choice-cq",
										XFramesRow.getString(AclField.VALUE));
							}
							if (XFramesRow.getString(AclField.FIELD_ID).equals(
									FieldName.AF_XFRAMES_OPTIONS_ALLOWFROM_URI_CQ)) {
								XFramesInfo.set("allow-from-text-cq",
										XFramesRow.getString(AclField.VALUE));
							}
						}
					}
				} catch (StatusException.NoData nd) {
					logger.warn("XFrames information unavailable for account!");
				}
			}

			resp.add("xframesinfo", XFramesInfo);
		}
	}

	private static class AccountXFrameOptionsCQ extends ActionHandler {
		@Override
		public String getName() {
			return "account-xframe-options-cq";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public long getAccess() {
			return 0L;
		}

		@Override
		public String getModuleId() {
			return "ACCOUNT";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
				throws Exception {
			Id accountId = req.contains(com.lanvadex.breeze.model.Account.ID)
					? req.getId(com.lanvadex.breeze.model.Account.ID) : ctx
					.getAccount();
			Row returnValue = Row.emptyRow();

			boolean enableXFrame = false;
			String allowFrom = null;
			String allowFromURI = null;
			String xframeDifferentForCpsAndCQ = null;
			String allowFromCQ = null;
			String allowFromURICQ = null;
			String cqPublishURI = ConfigProperty.cqPublishServerURL;
			String adminProtocol = ConfigProperty.adminProtocol
					.equalsIgnoreCase("http://") ? "http://" : "https://";
			String accountURI = ctx.getAccountDomain(accountId);
			accountURI = adminProtocol + accountURI;

			if (ConfigProperty.enableXFrameOptions
					&& ConfigProperty.enableXFrameOptionsCQ) {
				enableXFrame = (null != accountId)
						&& (ConfigProperty.forceXFrameOptions || FeatureManager
								.isDisabled(accountId,
										AccountFeature.FEATURE_X_FRAME_OPTIONS_FOR_ACCOUNT));

				if (enableXFrame) {
					allowFrom = "0";
					try {
						final Rows XFrameRows = AccountDAL.getAccountXFramesInfo(
								ctx, accountId);
						for (final Iterator<Row> iter = XFrameRows.iterator(); iter
								.hasNext();) {
							final Row XFrameRow = iter.next();
							if (XFrameRow.getString(AclField.FIELD_ID).equals(
									FieldName.AF_XFRAMES_OPTIONS)) {
								allowFrom = XFrameRow
										.getString(AclField.VALUE);
							}
							if (XFrameRow
									.getString(AclField.FIELD_ID)
									.equals(FieldName.AF_XFRAMES_OPTIONS_ALLOWFROM_URI)) {
								allowFromURI = XFrameRow
										.getString(AclField.VALUE);
							}
							if (XFrameRow
									.getString(AclField.FIELD_ID)
									.equals(FieldName.AF_XFRAMES_OPTIONS_DIFFERENT_FOR_CPS_AND_CQ)) {
								xframeDifferentForCpsAndCQ = XFrameRow
										.getString(AclField.VALUE);
							}
							if (XFrameRow.getString(AclField.FIELD_ID).equals(
									FieldName.AF_XFRAMES_OPTIONS_CQ)) {
								allowFromCQ = XFrameRow.getString(AclField.VALUE);
							}
							if (XFrameRow
									.getString(AclField.FIELD_ID)
									.equals(FieldName.AF_XFRAMES_OPTIONS_ALLOWFROM_URI_CQ)) {
								allowFromURICQ = XFrameRow
										.getString(AclField.VALUE);
							}
						}
					} catch (StatusException.NoData nd) {
						logger.warn("XFrame information unavailable for account!");
					}

					if ("true".equalsIgnoreCase(xframeDifferentForCpsAndCQ)) {
						allowFrom = allowFromCQ;
						if (allowFromURICQ == null) {
							allowFromURICQ = "SAMEORIGIN";
						}
						allowFromURI = allowFromURICQ;
					}
				}
			}

			returnValue.set("enable-xframe", enableXFrame);
			returnValue.set("allow-from", allowFrom);
			returnValue.set("allow-from-uri", allowFromURI);
			returnValue.set("cq-publish-uri", cqPublishURI);
			returnValue.set("account-uri", accountURI);

			resp.add("account-xframe-options", returnValue);
		}
	}

	private static class XFramesSettingsUpdate extends ActionHandler {
		@Override
		public String getName() {
			return "xframes-settings-update";
		}

		@Override
		public int getUpdate() {
			return 0;
		}

		@Override
		public long getAccess() {
			return 1L;
		}

		@Override
		public String getModuleId() {
			return "ACCOUNT";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
				throws Exception {
			if (!req.contains(AccountFeature.FEATURE_X_FRAME_OPTIONS_FOR_ACCOUNT)) {
				logger.info("fid-xframe-options-for-account feature unavailable, returning");
				return;
			}
			Id accountId = req.contains(com.lanvadex.breeze.model.Account.ID)
					? req.getId(com.lanvadex.breeze.model.Account.ID) : ctx
					.getAccount();

			try {
				ctx.checkPermissions(8L, accountId);
			} catch (final Exception e) {
				logger.warn("Permission check on account MODIFY failed: Account administrator previlege is required!");
				throw e;
			}

			if (!ConfigProperty.forceXFrameOptions) {
				boolean enableXFrames = req
						.getBoolean(AccountFeature.FEATURE_X_FRAME_OPTIONS_FOR_ACCOUNT);
				if (enableXFrames == false) {
					try {
						AccountDAL.deleteAccountXFramesFeature(ctx, accountId);
					} catch (final Exception e) {
						logger.warn("Error while deleting XFrames options!");
						throw e;
					}
					return;
				}
			}

			String xframeHeaderChoice = req.getString("allow-from-choice"); // CPS
																			// XFrames
																			// option
			String xframeHeaderAllowFromURI = null;
			if (req.contains("allow-from-text")) {
				xframeHeaderAllowFromURI = req.getString("allow-from-text");
				if (xframeHeaderChoice.equals("1")
						&& !ESAPI.validator().isValidInput(
								"ALLOWFROM_URI_Context",
								xframeHeaderAllowFromURI, "ALLOWFROMURI",
								xframeHeaderAllowFromURI.length(), false)) {
					logger.warn("Invalid Allow-From URI; Setting to SAMEORIGIN");
					throw new StatusException.Invalid.Format("Allow-From",
							0);
				}
			}

			final AclField aclField = new AclField(accountId,
					FieldName.AF_XFRAMES_OPTIONS);
			aclField.set(AclField.VALUE, xframeHeaderChoice);
			ctx.update(aclField);

			if (xframeHeaderChoice.equals("0")) {
				final AclField aclField2 = new AclField(accountId,
						FieldName.AF_XFRAMES_OPTIONS_ALLOWFROM_URI);
				ctx.delete(aclField2);
			}

			if (xframeHeaderChoice.equals("1")) { // ALLOW-FROM
				final AclField aclField3 = new AclField(accountId,
						FieldName.AF_XFRAMES_OPTIONS_ALLOWFROM_URI);
				aclField3.set(AclField.VALUE, xframeHeaderAllowFromURI);
				ctx.update(aclField3);
			}

			// Now we process the CQ scenario
			String xframeOptionsDifferentForCpsAndCQ = req
					.getString("xframe-different-for-cps-and-cq");
			final AclField aclField4 = new AclField(accountId,
					FieldName.AF_XFRAMES_OPTIONS_DIFFERENT_FOR_CPS_AND_CQ);
			aclField4.set(AclField.VALUE, xframeOptionsDifferentForCpsAndCQ);
			ctx.update(aclField4);

			String xframeHeaderAllowFromURICQ = null;
			if (req.contains("allow-from-text-cq")) {
				xframeHeaderAllowFromURICQ = req.getString("allow-from-text-cq");
				if (!ESAPI.validator().isValidInput("ALLOWFROM_URI_Context",
						xframeHeaderAllowFromURICQ, "ALLOWFROMURI",
						xframeHeaderAllowFromURICQ.length(), false)) {
					logger.warn("Invalid Allow-From URI; Setting to SAMEORIGIN");
					throw new StatusException.Invalid.Format("Allow-From-CQ",
							0);
				}
			} else if (xframeOptionsDifferentForCpsAndCQ
					.equalsIgnoreCase("false")
					&& xframeHeaderChoice.equals("1")) {
				xframeHeaderAllowFromURICQ = xframeHeaderAllowFromURI;
			}

			String xframeHeaderChoiceCQ = null;
			if ((xframeHeaderAllowFromURICQ != null)
					&& !xframeHeaderAllowFromURICQ
							.equalsIgnoreCase("SAMEORIGIN")) {
				xframeHeaderChoiceCQ = "1"; // Save it as ALLOWFROM;
			} else {
				xframeHeaderChoiceCQ = "0"; // SAMEORIGIN
			}

			final AclField aclField5 = new AclField(accountId,
					FieldName.AF_XFRAMES_OPTIONS_CQ);
			aclField5.set(AclField.VALUE, xframeHeaderChoiceCQ);
			ctx.update(aclField5);

			if ((xframeHeaderAllowFromURICQ != null)
					&& !xframeHeaderAllowFromURICQ
							.equalsIgnoreCase("SAMEORIGIN")) {
				final AclField aclField7 = new AclField(accountId,
						FieldName.AF_XFRAMES_OPTIONS_ALLOWFROM_URI_CQ);
				aclField7.set(AclField.VALUE, xframeHeaderAllowFromURICQ);
				ctx.update(aclField7);
			} else {
				final AclField aclField6 = new AclField(accountId,
						FieldName.AF_XFRAMES_OPTIONS_ALLOWFROM_URI_CQ);
				ctx.delete(aclField6);
			}
		}
	}

	private static class AccountHSTSHeaderAEMInfo extends ActionHandler {
		@Override
		public String getName() {
			return "hsts-header-info";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public long getAccess() {
			return 0L;
		}

		@Override
		public String getModuleId() {
			return "ACCOUNT";
		}

		@Override
		protected void execute(Context ctx, ActionRequest req, ActionResponse resp)
				throws Exception {
			Id accountId = req.contains(com.lanvadex.breeze.model.Account.ID)
					? req.getId(com.lanvadex.breeze.model.Account.ID) : ctx
					.getAccount();
			boolean clusterLevelHSTSHeaderValue = false;
			if (ConfigProperty.enableHSTS && FeatureManager.sslOnlyApp(accountId)) {
				clusterLevelHSTSHeaderValue = true;
			}
			Row returnValue = Row.emptyRow();
			returnValue.set("account-hsts-value",
					clusterLevelHSTSHeaderValue);
			resp.add("account-hsts-header-options", returnValue);
		}
	}

	private static class AccountAccessLevelOptions extends ActionHandler {

		@Override
		public String getName() {
			return "account-access-level-options";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public long getAccess() {
			return 5L;
		}

		@Override
		public String getModuleId() {
			return "ACCOUNT";
		}

		@Override
		protected void execute(Context ctx, ActionRequest req, ActionResponse resp)
				throws Exception {
			final Id accountId = req.contains(com.lanvadex.breeze.model.Account.ID) ? req
					.getId(com.lanvadex.breeze.model.Account.ID)
					: ctx.getAccount();
			boolean aclValue = false;
			String optionValue;
			try {
				Row fetchedRow = ACLDAL.getAclFieldValueById(ctx, accountId,
						FieldName.AF_ACCESS_LEVEL_ALL_ACCOUNT_MEMBERS_DISABLED);
				aclValue = fetchedRow.getBoolean(AclField.VALUE);
			} catch (StatusException.NoData noData) {
				// do nothing
			} catch (StatusException.Invalid invalid) {
				// do nothing
			}
			optionValue = (aclValue) ? "disabled" : "enabled";
			Row returnValue = Row.emptyRow();
			returnValue.set("all-account-members", optionValue);
			resp.add("account-access-level-options", returnValue);
		}
	}

	public static Row getAccountByDomainName(Context ctx, String domainName)
			throws Exception {
		return AccountDAL.getAccountByDomainName(ctx, domainName);
	}

	public static Rows getFeatureInfos(Context ctx, Id accountId)
			throws Exception {
		Rows rows = AccountDAL.getFeatures(ctx, accountId);
		return rows;
	}
}
