/*
 * Action handlers for training enrollment and catalog listing. They report which training features
 * an account has disabled, let a user self-enroll or withdraw, keep an item's self-enrollment
 * settings and catalog shortcut locations in step, and write course and curriculum transcripts
 * through override sessions. Each nested ActionHandler reports an action name, an update number,
 * an access value and a module id, and does its work in execute against the shared Context, which
 * gives fetch, update, delete, permission checks and transactions. Handlers reach each other
 * through ctx.dispatch by action name: self-enroll-info can hand off to
 * training-catalog-settings-update, which deletes shortcuts through sco-delete, and
 * training-catalog-select-listing-location creates shortcuts through sco-update. Only self-enroll
 * opens and closes its own transaction. The static methods at the end pass straight through to
 * TrainingDAL.
 */
package com.lanvadex.breeze.training;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.AccountDAL;
import com.adobe.connect.dal.ScoDAL;
import com.adobe.connect.dal.TrainingDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.SecureHashUtil;
import com.lanvadex.breeze.batch.BatchManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.LearningPath;
import com.lanvadex.breeze.model.Permission;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Session;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.model.User;
import com.lanvadex.breeze.sco.NotificationManager;
import com.lanvadex.breeze.sco.ScoManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Has no instance fields; its only state is the static logger and the debug switch, both set when
 * the class loads.
 */
public class TrainingManager extends ActionDispatcher {

	private static final Logger logger = LogManager.getLogger(TrainingManager.class);
	/**
	 * Copied once at class load, so a later change to ConfigProperty.debugLogTraining does not
	 * reach this flag; it gates the trace logging in user-transcript-update.
	 */
	private static final boolean DEBUG = ConfigProperty.debugLogTraining;
	static {
		// Each of the eleven nested handlers is constructed once here and the instance is not kept
		// in any field, so a handler class added without a line in this block is never
		// instantiated.
		new TrainingFeatureInfo();
		new SelfEnroll();
		new SelfEnrollInfo();
		new TrainingCatalogUrlUpdate();
		new TrainingCatalogShortcutInfo();
		new TrainingCatalogSettingsUpdate();
		new TrainingCatalogShortcutInfoUpdate();
		new TrainingCatalogSelectListingLocation();
		new CheckCourseConversion();
		new UserCurriculumTranscriptCreate();
		new UserTranscriptUpdate();
	}

	/**
	 * Looks up the account id from the request when it is given, otherwise the caller's own
	 * account, and reports which of five training features are disabled for it.
	 */
	private static class TrainingFeatureInfo extends ActionHandler {
		public String getName() {
			return "training-feature-info";
		}

		public int getUpdate() {
			return 1;
		}

		public long getAccess() {
			return 5L;
		}

		public String getModuleId() {
			return "ACCOUNT";
		}

		public void execute(Context ctx, ActionRequest req,
				ActionResponse resp) throws Exception {
			Id accountId = req.contains(Account.ID) 
						 ? req.getId(Account.ID)
						 : ctx.getAccount();
			// This is the candidate set passed to AccountDAL, and the response lists under
			// disabled-features whatever that call returns for these names, so a new training
			// feature flag must be added here to be reported.
			HashSet<String> features = new HashSet<String>();
			features.add(AccountFeature.FEATURE_TRAINING_CATALOG);
			features.add(AccountFeature.FEATURE_TRAINING_OPENENROLL);
			features.add(AccountFeature.FEATURE_TRAINING_SELFENROLL);
			features.add(AccountFeature.FEATURE_TRAINING_HTML_CLIENT_LAUNCH);
			features.add(AccountFeature.FEATURE_TRAINING_LAUNCH_IN_ADDIN);

			resp.add(
				"disabled-features", "feature",
				AccountDAL.getSpecifiedFeatures(ctx, accountId, features));
		}
	}
	
	/**
	 * Enrolls the calling user in a training item, or withdraws an existing enrollment, all inside
	 * one transaction; a shortcut is first resolved to its source item so the settings and the
	 * enrollment entry belong to the source.
	 */
	private static class SelfEnroll extends ActionHandler {

		/**
		 * Request key for the withdraw flag; it is only read when the user already has an entry on
		 * the item that is not denied.
		 */
		public String WITHDRAW_ENROLLMENT = "withdrawEnrollment";
		
		public String getName() {
			return "self-enroll";
		}

		public int getUpdate() {
			return 2;
		}

		public long getAccess() {
			return 4L;
		}

		public String getModuleId() {
			return "EVENT";
		}

		@SuppressWarnings("squid:S3776")
		public void execute(Context ctx, ActionRequest req,
				ActionResponse resp) throws Exception {
			// Set in the catch below so the finally block fails the transaction on any exception
			// and commits otherwise, which includes the early return for a denied user.
			boolean error = false;
			try {
				ctx.beginTrans();

				Sco scoId = new Sco(req);
				// s - self-enroll sco
				Row sco = ctx.fetch(scoId);
				Sco s = new Sco(ctx, sco);
				// For a shortcut, s is swapped for the source item, while sco still holds the
				// requested row; that row is used later for its account id and its type.
				if (s.getString(Sco.TYPE).equals(Sco.TYPE_SHORTCUT)) {
					Row sourceSco = ctx.fetch(new Sco(s.getId(Sco.SOURCE_ID)));
					s = new Sco(ctx, sourceSco);
				}

				String selfEnrollEnabled = null;
				// A missing field raises StatusException, which is swallowed here so the setting
				// stays null and counts as off.
				try {
					selfEnrollEnabled = s.getString(FieldName.AF_SELF_ENROLL_ENABLED);
				} catch (StatusException e) {
					// do nothing
				}
				
				// Only an absent value or the exact string false blocks; any other stored value,
				// such as true, lets the enrollment go on.
				if (selfEnrollEnabled == null || selfEnrollEnabled.equals("false"))
				{
					throw new StatusException.NoAccess();
				}

				Row principalInfo = ctx.fetch(new Principal(ctx.getUser()));
				String requiresApproval = null;
				String sendNotificationManagers = null;
				String sendNotificationEnrollees = null;

				// When a shortcut was requested, the account id comes from the shortcut's row, not
				// from the source item.
				Id accountId = sco.getId(Sco.ACCOUNT_ID);
				// With open enrollment disabled for the account, every new enrollment is forced to
				// pending, whatever the item's own approval field says.
				if (FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_TRAINING_OPENENROLL)) {
					requiresApproval = "true";
				} else {
					try {
						requiresApproval = s.getString(FieldName.AF_REQ_REGISTRATION_APPROVAL);
					} catch (StatusException e) {
						// do nothing
					}
				}

				try {
					sendNotificationManagers = s.getString(FieldName.AF_REGISTRATION_EMAIL_NOTIFY);
				} catch (StatusException e) {
					// do nothing
				}

				try {
					sendNotificationEnrollees = s.getString(FieldName.AF_REGISTRATION_EMAIL_NOTIFY_ENROLLEE);
				} catch (StatusException e) {
					// do nothing
				}

				// check if enrollment has been requested or auto approved
				// previously.
				AclEntry myPermissions = new AclEntry();
				// Key of the caller's own entry on the resolved item; the entry's permission tells
				// whether the caller is already enrolled, pending or denied.
				myPermissions.set(AclEntry.ID, s.getId(Sco.ID));
				myPermissions.set(AclEntry.PRINCIPAL_ID, ctx.getUser());
				Row currentPerm = null;
				// NoData means there is no prior entry, leaving currentPerm null and sending
				// control into the enrollment branch; a denied entry ends the call with no change,
				// and the transaction still commits.
				try {
					currentPerm = ctx.fetch(myPermissions);
					if (AclEntry.DENIED.equals(currentPerm
							.getString(AclEntry.PERMISSION))) {
						// enrollment has been denied already
						return;
					}
				} catch (StatusException.NoData nd) {
					// DO NOTHING
				}

				// First-time enrollment stores pending when approval is required and view
				// otherwise, so without approval the user gets access at once.
				if (currentPerm == null) {

					AclEntry newPerms = new AclEntry(s.getId(Sco.ID),
							ctx.getUser());

					if (requiresApproval != null && requiresApproval.equals("true")) {
						newPerms.set(AclEntry.PERMISSION, AclEntry.PENDING);
					} else {
						newPerms.set(AclEntry.PERMISSION, AclEntry.VIEW);
					}

					// The permission cache is cleared right after the write so later permission
					// checks in this request see the new entry.
					ctx.update(newPerms);
					ctx.clearPermissionCache();

					String assetId = null;
					// Curriculum enrollments record asset 0; other items use the latest asset id
					// from ACLDAL, and a null from that call also falls back to 0.
					if (sco.getString("type").equals("curriculum")) {
						assetId = "0";
					} else {
						assetId = ACLDAL.getLatestAssetId(ctx, s.getString(Sco.ID));
					}

					if (assetId == null) {
						assetId = "0";
					}

					String activityType = "self-enrolled";
					String principalId = String.valueOf(ctx.getUser().getDatabaseId());
					// Records the activity as self-enrolled, with the caller's numeric database id
					// as a string.
					ACLDAL.recordPermissionActivity(ctx, s.getString(Sco.ID), assetId, principalId, activityType);

					// enrollers
					if (sendNotificationManagers != null && sendNotificationManagers.equals("true")) {
						Account account = new Account(s.getId(Sco.ACCOUNT_ID));
						Row accountInfo = ctx.fetch(account);
						Map<String, String> details = new HashMap<String, String>();
						String emailType;
						if (newPerms.getString(AclEntry.PERMISSION).equals(AclEntry.PENDING)) {
							emailType = Action.TEMPLATE_ENROLLMENT_REQUESTED;
						} else {
							emailType = Action.TEMPLATE_ENROLLMENT_AUTO_APPROVED;
						}						
						details.put(FieldName.AF_AD_EMAIL_TEMPLATE, emailType);
						details.put(FieldName.AF_AD_EMAIL_TO, ScoManager.getScoOwnerEmail(ctx, s.getId(Sco.ID)));
						details.put(FieldName.AF_AD_USER_FULL_NAME, principalInfo.getString(Principal.NAME));
						details.put(FieldName.AF_AD_DOCUMENT_NAME, s.getString(Sco.NAME));
						// Builds the admin link from the account's domain name. The path segment
						// is sco for course icons and the icon name otherwise, and curricula also
						// get a curriculum-id parameter equal to the sco id. Example: icon
						// curriculum and sco 123 give
						// /admin/course/curriculum/manage/edit?sco-id=123&curriculum-id=123 after
						// the domain.
						String manageEnrolleesUrl = 
						        "http://" + accountInfo.getString(Account.DOMAIN_NAME) + "/admin/course/"
						        + (s.getString(Sco.ICON).equals(Sco.ICON_COURSE) ? "sco" : s.getString(Sco.ICON))
								+ "/manage/edit?sco-id="
								+ s.getString(Sco.ID) + (
										s.getString(Sco.ICON).equals(Sco.ICON_CURRICULUM)
										?  "&curriculum-id="
										+ s.getString(Sco.ID) : "");
						
						details.put(FieldName.AF_AD_MANAGE_ENROLLEES_URL,
								manageEnrolleesUrl);
						BatchManager.sendEMail(ctx, null, ctx.getUser(),
								details, null, null);
					}

					// enrollees
					if (sendNotificationEnrollees != null &&
							sendNotificationEnrollees.equals("true")) {
						// Enrollee mail uses the course notification template and goes only to the
						// caller's own email address.
						Map<String, String> details = new HashMap<String, String>();
						details.put(FieldName.AF_AD_EMAIL_TEMPLATE, Action.COURSE_NOTIFICATION);
						details.put(FieldName.AF_AD_RECIPIENT_TYPE, "32");
			
						Set<String> recipientEmails = new HashSet<String>();
						Principal principal = new Principal(ctx,
								ctx.fetch(new Principal(principalInfo.getId(Principal.ID))));

						recipientEmails.add(principal.getString(FieldName.AF_EMAIL));
						// The caller's request object is reused as input for NotificationManager,
						// so these keys are written onto it; the recipient type written here
						// matches the one put in details.
						req.set(Action.ACL_ID, s.getId(Sco.ID));
						req.set(Acl.ID, s.getId(Sco.ID));
						req.set(Principal.ID, principalInfo.getId(Principal.ID));
						req.set(AclField.FIELD_ID, FieldName.AF_AD_RECIPIENT_TYPE);
						req.set(AclField.VALUE, "32");
						req.set(AclEntry.PERMISSION, newPerms.getString(AclEntry.PERMISSION));

						// The owner row is fetched again as a full Principal so its email field
						// can be read for the sender details.
						Row trainingHost = ScoDAL.getScoOwnerInfo(ctx, s.getId(Sco.ID));
						trainingHost = new Principal(ctx,
								ctx.fetch(new Principal(trainingHost.getId(Principal.ID))));
						details.put(FieldName.AF_AD_USER_EMAIL, trainingHost.getString(FieldName.AF_EMAIL));
						details.put(FieldName.AF_AD_USER_ID, trainingHost.getString(Principal.ID));

						// A StatusException from sending is logged and dropped, so a failed
						// enrollee mail does not roll back the enrollment; any other exception
						// still reaches the outer catch and fails the transaction.
						try {
							NotificationManager.composeAndSendEmailNotifications(ctx, req, details, recipientEmails);
						} catch (StatusException e) {
							logger.info("self-enroll Cannot notify enrollee " + principalInfo.getString(Principal.ID) + " for object " + s.getString(Sco.ID));
							logger.info(e);
						}
					}
				} else {
					// withdraw enrollment
					if (req.contains(WITHDRAW_ENROLLMENT)
							&& req.getBoolean(WITHDRAW_ENROLLMENT)) {
						
						// Withdrawal needs the key present and true; it deletes the existing entry
						// whether it was pending or granted, and clears the cache as after an
						// insert. Without the flag, a repeat call on an existing entry changes
						// nothing.
						ctx.delete(new AclEntry(currentPerm));
						ctx.clearPermissionCache();
					}
				}

			} catch (Exception ex) {
				// error is set before the rethrow so the finally block calls failTrans instead of
				// commitTrans.
				error = true;
				throw ex;
			} finally {
				if (error) {
					ctx.failTrans();
				} else {
					ctx.commitTrans();
				}
			}
		}

	}

	// support for Training Catalog shortcut location(s)
	private static class SelfEnrollInfo extends ActionHandler {
		public String getName() {
			return "self-enroll-info";
		}

		public int getUpdate() {
			return 1;
		}

		public long getAccess() {
			return 5L;
		}

		public String getModuleId() {
			return "SCO";
		}

		@SuppressWarnings("squid:S3776")
		public void execute(Context ctx, ActionRequest req,
				ActionResponse resp) throws Exception {

			// Reports a training item's URL, its effective approval setting and, for listed items,
			// its catalog folders. Unlike self-enroll, the requested row is used as it is, without
			// resolving a shortcut to its source.
			Sco scoId = new Sco(req);
			// s - self-enroll sco
			Row sco = ctx.fetch(scoId);
			Sco s = new Sco(ctx, sco);
						
			String selfEnrollEnabled = null;
			try {
				selfEnrollEnabled = s.getString(FieldName.AF_SELF_ENROLL_ENABLED);
			} catch (StatusException e) {
			}
			
			// enrollment approval required?
			String requiresApproval = null;
			Id accountId = sco.getId(Sco.ACCOUNT_ID);
			// Approval is reported as true when open enrollment is disabled for the account, as
			// the stored value when the field exists, and as false when it is missing. Self-enroll
			// leaves a missing field null instead.
			if (FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_TRAINING_OPENENROLL)) {
				requiresApproval = "true";
			} else {
				try {
					requiresApproval = s.getString(FieldName.AF_REQ_REGISTRATION_APPROVAL);
				} catch (StatusException se) {
					requiresApproval = "false";
				}
			}

			Row selfEnfollInfo = Row.emptyRow();
			selfEnfollInfo.set(Sco.URL, s.getString(Sco.URL));
			selfEnfollInfo.set(FieldName.AF_REQ_REGISTRATION_APPROVAL, requiresApproval);

			Row account = ctx.fetch(new Account(s.getId(Sco.ACCOUNT_ID)));
			Account accountInfo = new Account(ctx, account);
			// The login-same-as-email flag is copied only when the account row has it.
			if (accountInfo.contains(FieldName.AF_LOGIN_SAME_AS_EMAIL)){
				selfEnfollInfo.set(FieldName.AF_LOGIN_SAME_AS_EMAIL, accountInfo.getString(FieldName.AF_LOGIN_SAME_AS_EMAIL));
			}
			resp.add("self-enroll-info", selfEnfollInfo);

			try {
				// The quota is read for the caller's account, not the item's. A zero limit on a
				// curriculum adds the concurrent-learners-quota-reached flag, and a missing quota
				// row adds nothing.
				Row aclQuota = ACLDAL.getQuota(ctx, ctx.getAccount(), AclQuota.TYPE_TRAINING_USER);
				if ((aclQuota.getLong(AclQuota.LIMIT) == 0) && (sco.getString("icon").equals("curriculum"))) {
					resp.add("quota-limit-infos", Row.emptyRow().set("concurrent-learners-quota-reached", true));
				}
			} catch (StatusException.NoData nd) {
				// Do nothing; fall through
			}

			// support for Training Catalog shortcut location(s)
			if (s.contains(FieldName.AF_TC_SHORTCUT_SCO_ID)) {
				AclField shortcutSco = new AclField();
				Row shortcutScoInfo;
				// Re-reads the enabled flag straight from its AclField row rather than through the
				// Sco accessor; a missing row becomes null.
				shortcutSco.set(AclField.ID, s.getId(Sco.ID));
				shortcutSco.set(AclField.FIELD_ID, FieldName.AF_SELF_ENROLL_ENABLED);
				try {
					shortcutScoInfo = ctx.fetch(shortcutSco);
					selfEnrollEnabled = shortcutScoInfo.getString(AclField.VALUE);
				} catch (StatusException.NoData nd) {
					selfEnrollEnabled = null;
				}
				// Locations are listed when the request carries top-level or the
				// self-enroll-enabled key, where only the key's presence is tested, or when the
				// stored flag is anything but false.
				boolean isPopupWindow = req.contains("top-level");
				boolean isTcSettingsPage = req.contains(FieldName.AF_SELF_ENROLL_ENABLED);
				boolean enrollEnabledServer = selfEnrollEnabled != null && !selfEnrollEnabled.equals("false");
				// Otherwise the same request and response go to training-catalog-settings-update.
				// That request lacks the self-enroll-enabled key, so that handler checks modify
				// permission, deletes the catalog shortcuts and stores false for all four
				// settings.
				if (isPopupWindow || isTcSettingsPage || enrollEnabledServer) {

					List<Row> listFolders = new ArrayList<Row>();
					Row locationRow;
					Row defaultFolder = null;

					Rows rows = null;
					try {
						// Each location's folder-id is fetched as a full sco row. NoData from any
						// fetch, as from the lookup, jumps to the catch outside the loop, so no
						// folder list is added at all.
						rows = TrainingDAL.getTrainingCatalogLocationsForSco(ctx, s.getId(Sco.ID), null);
						if (rows != null && rows.rowCount() > 0) {

							Iterator<Row> iter = rows.iterator();
							while (iter.hasNext()) {
								locationRow = iter.next();

								Sco shortcutFolder = new Sco();
								shortcutFolder.set(Sco.ID, locationRow.getString(Sco.FOLDER_ID));
								Row folder = ctx.fetch(shortcutFolder);

								listFolders.add(folder);
							}

							resp.add("training-catalog-shortcut-folders", "sco", listFolders);
						}
					} catch (StatusException.NoData nd) {
						// no catalog locations
					}
				} else {
					// self-enrollment is off: bring the catalog settings up to date
					ctx.dispatch("training-catalog-settings-update", req, resp);
				}
			}
		}
	}

	private static class TrainingCatalogUrlUpdate extends ActionHandler {
		public String getName() {
			return "training-catalog-url-update";
		}

		public int getUpdate() {
			return 0;
		}

		public long getAccess() {
			return 5L;
		}

		public String getModuleId() {
			return "SCO";
		}

		public void execute(Context ctx, ActionRequest req,
				ActionResponse resp) throws Exception {
			// Needs modify permission on the item. A training-catalog tree row with the item's id
			// must exist; when it does not, the NoData is swallowed and the URL is left unchanged.
			Sco catalog = new Sco(req);
			
			ctx.checkPermissions(Context.Perm.MODIFY, catalog);
			try {
				Tree trainingCatalog = new Tree();
				trainingCatalog.set(Tree.TYPE, Tree.TYPE_TRAINING_CATALOG);
				trainingCatalog.set(Tree.ID, catalog.getId(Sco.ID));
				
				ctx.fetch(trainingCatalog);
				// The value stored is whatever Sco.validateUrlFragment returns for the request's
				// url.
				String url = Sco.validateUrlFragment(req.getString(Sco.URL));
				TrainingDAL.updateTrainingCatalogUrl(ctx, catalog, url);	
			} catch (StatusException.NoData nd) {
				// DO NOTHING
			}
		}
	}

	// support for Training Catalog shortcut location(s)
	private static class TrainingCatalogShortcutInfo extends ActionHandler {
		public String getName() {
			return "training-catalog-shortcut-info";
		}

		public int getUpdate() {
			return 1;
		}

		public long getAccess() {
			return 4L;
		}

		public String getModuleId() {
			return "SCO";
		}

		public void execute(Context ctx, ActionRequest req,
				ActionResponse resp) throws Exception {
			// Needs view permission. For a shortcut it reports the caller's enrollment status and
			// self-enrolled flag on the source item; for any other type the response gets nothing.
			Sco sco = new Sco(req.getId(Sco.ID));
			ctx.checkPermissions(Context.Perm.VIEW, sco);
			Row scoInfo = ctx.fetch(sco);
			if (scoInfo.getString(Sco.TYPE).equals(Sco.TYPE_SHORTCUT)) {
				Sco sourceSco = new Sco(scoInfo.getId(Sco.SOURCE_ID));
				String enrollmentStatus = TrainingDAL.getEnrollmentStatus(ctx,
						sourceSco, ctx.getUser());
				// The status string is stored under the permission id key, next to the boolean
				// self-enrolled flag.
				Row permissionRow = Row.emptyRow().set(Permission.ID, enrollmentStatus);

				// support for checking if learner self-enrolled
				boolean selfEnrolled = TrainingDAL.getSelfEnrollmentStatus(ctx, sourceSco, ctx.getUser());
				permissionRow.set("self-enrolled", selfEnrolled);

				// Insert the permission row into the result
				resp.add("permission", permissionRow);
			}
		}
	}

	// support for Training Catalog shortcut location(s)
	private static class TrainingCatalogSettingsUpdate extends ActionHandler {
		public String getName() {
			return "training-catalog-settings-update";
		}

		public int getUpdate() {
			return 0;
		}

		public long getAccess() {
			return 5L;
		}

		public String getModuleId() {
			return "SCO";
		}

		@SuppressWarnings("squid:S3776")
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

			/*
			 * Toggles self-enrollment for a Sco on / off along with the
			 * enrollment settings (approval required, notifications). For
			 * self-enrollment to be enabled, the Sco must be listed in the
			 * Training Catalog.
			 */

			// Get Sco Object
			Sco trainingSco = new Sco(req);
			// Every path below ends by rewriting the four settings fields, so this modify check
			// guards both enabling and disabling.
			ctx.checkPermissions(Context.Perm.MODIFY, trainingSco);
			Row trainingScoRow = ctx.fetch(trainingSco);
			Sco trainingScoInfo = new Sco(ctx, trainingScoRow);

			// Obtaining new settings values

			// Allow Self-Enrollment Enabled
			Boolean allowSelfEnrollment = req.contains(FieldName.AF_SELF_ENROLL_ENABLED)
					&& req.getBoolean(FieldName.AF_SELF_ENROLL_ENABLED);

			// Enrollment requires Approval - default to false
			Boolean enrollmentRequiresApproval = false;

			// Notify Training Manager - default to false
			Boolean notifyTrainingManager = false;

			// Notify Enrollee - default to false
			Boolean notifyEnrollee = false;

			// Enabling requires a catalog listing, given either in the request or on the stored
			// item. Without either, the Missing error is raised before any field is changed.
			if (allowSelfEnrollment) {
				// check quota limit
				try {
					// A zero training-user quota on the caller's account blocks enabling for items
					// with a course icon through NoQuota; a missing quota row counts as no limit.
					Row aclQuota = ACLDAL.getQuota(ctx, ctx.getAccount(), AclQuota.TYPE_TRAINING_USER);
					if (aclQuota.getLong(AclQuota.LIMIT) == 0) {
						if (trainingScoInfo.getString("icon").equals("course")) {
							throw new StatusException.NoAccess.NoQuota(AclQuota.TYPE_TRAINING_USER);
						}

						if (trainingScoInfo.getString("icon").equals("curriculum")) {
							// TODO: add curriculum exception
						}
					}
				} catch (StatusException.NoData nd) {
					// fall through
				}

				// Check if it is listed on Training Catalog
				if (trainingSco.contains(FieldName.AF_TC_SHORTCUT_SCO_ID)
						|| trainingScoInfo.contains(FieldName.AF_TC_SHORTCUT_SCO_ID)) {

					// If self-enrolled is enabled, we require that
					// 'enrollment requires approval' setting should be present
					// with valid values.

					// open enrollment may be disabled for the account
					Id accountId = req.contains(Account.ID) 
								 ? req.getId(Account.ID)
								 : ctx.getAccount();
					// With open enrollment allowed, the approval value is taken from the request.
					// With it disabled, an explicit false is rejected with a Format error, and
					// anything else, absence included, stores true.
					if (!FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_TRAINING_OPENENROLL)) {
						enrollmentRequiresApproval = req.getBoolean(FieldName.AF_REQ_REGISTRATION_APPROVAL);
					} else {
						// open enrollment was requested, but it is not
						// allowed in the service
						if (req.contains(FieldName.AF_REQ_REGISTRATION_APPROVAL)
								&& !req.getBoolean(FieldName.AF_REQ_REGISTRATION_APPROVAL)) {
							throw new StatusException.Invalid.Format(FieldName.AF_REQ_REGISTRATION_APPROVAL, 6);
						} else {
							enrollmentRequiresApproval = true;
						}
					}

					// Both notify flags are read from the request only on the enable path; on the
					// disable path they stay false.
					notifyTrainingManager = req.getBoolean(FieldName.AF_REGISTRATION_EMAIL_NOTIFY);
					notifyEnrollee = req.getBoolean(FieldName.AF_REGISTRATION_EMAIL_NOTIFY_ENROLLEE);

					// END if self-enrolled is enabled
				} else {
					throw new StatusException.Invalid.Missing(FieldName.AF_TC_SHORTCUT_SCO_ID, 4);
				}

			} // END if allow self-enroll

			else {
				// Check if sco is listed on Training Catalog
				try {
					// Disabling removes every catalog shortcut of the item by dispatching
					// sco-delete with a fresh request for each one. An item without the shortcut
					// field, or NoData from the lookup, skips the deletion.
					if (trainingScoInfo.contains(FieldName.AF_TC_SHORTCUT_SCO_ID)) {
						Rows rows = TrainingDAL.getTrainingCatalogLocationsForSco(ctx, trainingSco, null);
						Iterator<Row> iter = rows.iterator();
						while (iter.hasNext()) {
							Row row = iter.next();
							Id shortcutId = row.getId(Sco.ID);

							// Delete each catalog shortcut through sco-delete
							ActionRequest deleteReq = new ActionRequest(new HashMap(), ctx);
							ActionResponse deleteResp = new ActionResponse();

							// Dispatch shortcut delete
							deleteReq.set(Sco.ID, shortcutId);
							ctx.dispatch("sco-delete", deleteReq, deleteResp);
						}
					}
				} catch (StatusException.NoData nd) {
					// fall through
				}
			} // END if disallow self-enroll

			/*
			 * At this point, there are valid values for all the variables. To
			 * simplify edge cases, we simply just delete the AclField fields
			 * first before inserting them again.
			 */

			// Self-Enrollment Enabled
			AclField afAllowSelfEnrollment = new AclField();
			afAllowSelfEnrollment.set(AclField.ID, trainingSco);
			afAllowSelfEnrollment.set(AclField.FIELD_ID, FieldName.AF_SELF_ENROLL_ENABLED);
			ctx.delete(afAllowSelfEnrollment);

			// Enrollment requires Approval
			AclField afEnrollmentRequiresApproval = new AclField();
			afEnrollmentRequiresApproval.set(AclField.ID, trainingSco);
			afEnrollmentRequiresApproval.set(AclField.FIELD_ID, FieldName.AF_REQ_REGISTRATION_APPROVAL);
			ctx.delete(afEnrollmentRequiresApproval);

			// Notify Training Manager
			AclField afNotifyTrainingManager = new AclField();
			afNotifyTrainingManager.set(AclField.ID, trainingSco);
			afNotifyTrainingManager.set(AclField.FIELD_ID, FieldName.AF_REGISTRATION_EMAIL_NOTIFY);
			ctx.delete(afNotifyTrainingManager);

			// Notify Enrollee
			AclField afNotifyEnrollee = new AclField();
			afNotifyEnrollee.set(AclField.ID, trainingSco);
			afNotifyEnrollee.set(AclField.FIELD_ID, FieldName.AF_REGISTRATION_EMAIL_NOTIFY_ENROLLEE);
			ctx.delete(afNotifyEnrollee);

			// Recreate the Acl Row for Allow Self-Enrollment
			afAllowSelfEnrollment = new AclField();
			afAllowSelfEnrollment.set(AclField.ID, trainingSco);
			afAllowSelfEnrollment.set(AclField.FIELD_ID, FieldName.AF_SELF_ENROLL_ENABLED);
			// Stored as the strings true or false from Boolean.toString, which are the values
			// self-enroll and self-enroll-info compare against.
			afAllowSelfEnrollment.set(AclField.VALUE, allowSelfEnrollment.toString());
			ctx.update(afAllowSelfEnrollment);

			// Recreate the Acl Row for Enrollment requires Approval
			afEnrollmentRequiresApproval = new AclField();
			afEnrollmentRequiresApproval.set(AclField.ID, trainingSco);
			afEnrollmentRequiresApproval.set(AclField.FIELD_ID, FieldName.AF_REQ_REGISTRATION_APPROVAL);
			afEnrollmentRequiresApproval.set(AclField.VALUE, enrollmentRequiresApproval.toString());
			ctx.update(afEnrollmentRequiresApproval);

			// Recreate the Acl Row for Notify Training Manager
			afNotifyTrainingManager = new AclField();
			afNotifyTrainingManager.set(AclField.ID, trainingSco);
			afNotifyTrainingManager.set(AclField.FIELD_ID, FieldName.AF_REGISTRATION_EMAIL_NOTIFY);
			afNotifyTrainingManager.set(AclField.VALUE, notifyTrainingManager.toString());
			ctx.update(afNotifyTrainingManager);

			// Recreate the Acl Row for Notify Enrollee
			afNotifyEnrollee = new AclField();
			afNotifyEnrollee.set(AclField.ID, trainingSco);
			afNotifyEnrollee.set(AclField.FIELD_ID, FieldName.AF_REGISTRATION_EMAIL_NOTIFY_ENROLLEE);
			afNotifyEnrollee.set(AclField.VALUE, notifyEnrollee.toString());
			ctx.update(afNotifyEnrollee);
		}
	}

	// support for Training Catalog shortcut location(s)
	private static class TrainingCatalogShortcutInfoUpdate extends ActionHandler {
		public String getName() {
			return "training-catalog-shortcut-info-update";
		}

		public int getUpdate() {
			return 0;
		}

		public long getAccess() {
			return 5L;
		}

		public String getModuleId() {
			return "SCO";
		}

		public void execute(Context ctx, ActionRequest req,
				ActionResponse resp) throws Exception {
			// Pushes the source item's current state out to its catalog shortcuts, first through
			// TrainingDAL, where NoData means nothing was changed, then by copying AclFields to
			// each shortcut. Needs modify permission on the source id.
			Id sourceScoId = req.getId(Sco.ID);
			ctx.checkPermissions(Context.Perm.MODIFY, sourceScoId);

			try {
				TrainingDAL.updateTrainingCatalogShortcutBySourceSco(ctx, sourceScoId);
			} catch (StatusException.NoData nd) {
				// fall through
			}

			// Each location row's sco id is the shortcut that ACLDAL.updateExistingAclFields
			// updates from the source id.
			Rows rows = TrainingDAL.getTrainingCatalogLocationsForSco(ctx, sourceScoId, null);
			Iterator<Row> iter = rows.iterator();
			while (iter.hasNext()) {
				Row shortcutSco = iter.next();
				ACLDAL.updateExistingAclFields(ctx, sourceScoId, shortcutSco.getId(Sco.ID));
			}
		}
	}

	// support for Training Catalog shortcut location(s)
	private static class TrainingCatalogSelectListingLocation extends ActionHandler {
		public String getName() {
			return "training-catalog-select-listing-location";
		}

		public int getUpdate() {
			return 0;
		}

		public long getAccess() {
			return 5L;
		}

		public String getModuleId() {
			return "SCO";
		}

		@SuppressWarnings("squid:S3776")
		public void execute(Context ctx, ActionRequest req,
				ActionResponse resp) throws Exception {

			// Makes the item's shortcuts under one parent folder match the folders named in the
			// request rows. Shortcuts in folders no longer named are deleted, named folders
			// without one get a new shortcut, and the item's recorded shortcut is replaced if it
			// was lost. The item comes from source-id and needs modify permission.
			Sco trainingItem = new Sco(req.getId(Sco.SOURCE_ID));
			ctx.checkPermissions(Context.Perm.MODIFY, trainingItem);
			Row trainingItemInfo = ctx.fetch(trainingItem);
			String shortcutScoId = null;
			AclField shortcutSco = null;
			List<Row> duplicates = new ArrayList<Row>();

			// Reads the item's recorded shortcut id and checks that the sco still exists. A
			// recorded id that points at a deleted sco is treated the same as no record, which is
			// null.
			try {
				shortcutSco = new AclField();
				shortcutSco.set(AclField.ID, trainingItem.getId(Sco.ID));
				shortcutSco.set(AclField.FIELD_ID, FieldName.AF_TC_SHORTCUT_SCO_ID);
				Row shortcutScoInfo = ctx.fetch(shortcutSco);
				shortcutScoId = shortcutScoInfo.getString(AclField.VALUE);
				try {
					Sco isDeletedSco = new Sco();
					isDeletedSco.set(Sco.ID, shortcutScoId);
					ctx.fetch(isDeletedSco);
				} catch (StatusException.NoData nd1) {
					shortcutScoId = null;
				}
			} catch (StatusException.NoData nd) {
			}

			// The map holds locations under the requested parent, keyed by their folder id. The
			// stack gathers sco ids of locations elsewhere and, later, of kept or created
			// shortcuts.
			HashMap<String, Row> catalogLocationsUnderSpecifiedParent = new HashMap<String, Row>();
			Stack<String> updatedCatalogLocations = new Stack<String>();
			// The request is also passed as a Filter, so its filter parameters narrow which
			// locations are considered.
			Rows allCatalogLocations = TrainingDAL.getTrainingCatalogLocationsForSco(ctx, req.getId(Sco.SOURCE_ID), new Filter(req));
			Iterator<Row> rowIter = allCatalogLocations.iterator();
			while (rowIter.hasNext()) {
				Row row = rowIter.next();
				// Example: with folder-id 50 in the request, a location in folder 61 whose parent
				// is 50 goes into the map under 61, while a location whose parent is 70 only has
				// its sco id pushed.
				if (row.getString("parent").equals(req.getString(Sco.FOLDER_ID))) {
					catalogLocationsUnderSpecifiedParent.put(row.getString(Sco.FOLDER_ID),row);
				} else {
					updatedCatalogLocations.push(row.getString(Sco.ID));
				}
			}

			// Each request row names a target folder by its sco-id. A match is removed from the
			// map, so whatever remains in the map after the loop is exactly the set of locations
			// to delete.
			rowIter = req.getRows().iterator();
			while (rowIter.hasNext()) {
				Row row = rowIter.next();

				// a row without a sco-id ends the list
				Row catalogEntry = null;
				try {
					// A row whose sco-id cannot be read raises Invalid. With nothing gathered yet
					// this becomes a Missing error; otherwise the loop stops and later rows are
					// ignored.
					catalogEntry = catalogLocationsUnderSpecifiedParent.remove(row.getString(Sco.ID));
				} catch (StatusException.Invalid i) {
					if (updatedCatalogLocations.isEmpty()) {
						throw new StatusException.Invalid.Missing(FieldName.AF_TC_SHORTCUT_SCO_ID, 4);
					} else {
						break;
					}
				}

				// Keeps the existing shortcut in that folder and records its id as a current
				// listing.
				if (catalogEntry != null) {
					updatedCatalogLocations.push(catalogEntry.getString(Sco.ID));
				} else {
					// With no shortcut in the folder, a new shortcut sco is created there through
					// sco-update. Its name, icon, description, retries and dates are copied from
					// the item, and its source-id comes from the request row.
					ActionRequest updateReq = new ActionRequest(new HashMap(), ctx);
					ActionResponse updateResp = new ActionResponse();

					updateReq.set(Sco.ACCOUNT_ID, trainingItemInfo.getString(Sco.ACCOUNT_ID));
					updateReq.set(Sco.FOLDER_ID, row.getId(Sco.ID));
					updateReq.set(Sco.SOURCE_ID, row.getId(Sco.SOURCE_ID));
					updateReq.set(Sco.TYPE, Sco.TYPE_SHORTCUT);
					updateReq.set(Sco.ICON, trainingItemInfo.getString(Sco.ICON));
					updateReq.set(Sco.NAME, trainingItemInfo.getString(Sco.NAME));
					updateReq.set(Sco.DESCRIPTION, trainingItemInfo.getString(Sco.DESCRIPTION));
					updateReq.set(Sco.MAX_RETRIES, trainingItemInfo.getString(Sco.MAX_RETRIES));
					updateReq.set(Sco.DATE_BEGIN, trainingItemInfo.getDate(Sco.DATE_BEGIN));
					updateReq.set(Sco.DATE_END,   trainingItemInfo.getDate(Sco.DATE_END));
					updateReq.set(FieldName.AF_SCO_TAG, "");

					// A Duplicate from sco-update is gathered instead of thrown, so the remaining
					// folders are still handled; all duplicates are reported together after the
					// loop.
					try {
						ctx.dispatch("sco-update", updateReq, updateResp);
					} catch (StatusException.Invalid.Duplicate d) {
						duplicates.add(updateReq);
						continue;
					}

					
					// The new shortcut's id is read from the sco entry in sco-update's result map.
					@SuppressWarnings("unchecked")
					HashMap<String, String> newShortcutSco = (HashMap<String, String>) updateResp
							.getResultMap().get("sco");
					String newScoId = newShortcutSco.get(Sco.ID);
					updatedCatalogLocations.push(newScoId);

					// Remove AF_TC_SHORTCUT_SCO_ID from sco in
					// case we were a pre-existing shortcut:
					AclField cleanupShortcutScoId = new AclField();
					cleanupShortcutScoId.set(AclField.ID, newScoId);
					cleanupShortcutScoId.set(AclField.FIELD_ID, FieldName.AF_TC_SHORTCUT_SCO_ID);
					ctx.deleteRows(cleanupShortcutScoId);
					
					// Add tree location
					Acl acl = new Acl();
					// Links the new shortcut into the tree, with the request row's folder as its
					// parent.
					acl.set(Acl.ID, newScoId);
					acl.set(Acl.PARENT_ID, row.getId(Sco.ID));
					ctx.update(acl);
				}
			}

			// The throw comes before the deletion step, so on duplicates no unselected location is
			// deleted and the recorded shortcut is left as it was; shortcuts already created in
			// this call are not removed here.
			if (!duplicates.isEmpty()) {
				resp.add("training-catalog-shortcut-folder-duplicates", "sco", duplicates);
				throw new StatusException.Invalid.Duplicate(Sco.NAME, 0);
			}

			Map.Entry<String, Row> entry = null;
			Iterator<Map.Entry<String, Row>> iter = catalogLocationsUnderSpecifiedParent.entrySet().iterator();
			// When the deleted location is the recorded shortcut, the record is cleared so the
			// step below chooses a replacement.
			while (iter.hasNext()) {
				entry = iter.next();
				// delete locations no longer selected
				Sco sco = new Sco();
				String id = entry.getValue().getString(Sco.ID);
				sco.set(Sco.ID, id);
				ctx.delete(sco);
				if (id.equals(shortcutScoId)) {
					shortcutScoId = null;
				}
			}

			// no valid shortcut recorded: use the most recent catalog location
			if (shortcutScoId == null) {
				// The top of the stack is the last id pushed: the last kept or created shortcut
				// from the request rows, or else the last location outside the parent. Example:
				// keeping 201 and then creating 305 leaves 305 on top. An empty stack makes peek
				// throw EmptyStackException.
				shortcutScoId = updatedCatalogLocations.peek();
				shortcutSco = new AclField();
				shortcutSco.set(AclField.ID, trainingItem.getId(Sco.ID));
				shortcutSco.set(AclField.VALUE, shortcutScoId);
				shortcutSco.set(AclField.FIELD_ID, FieldName.AF_TC_SHORTCUT_SCO_ID);
				ctx.update(shortcutSco);
			}
		}
	}

	private static class CheckCourseConversion extends ActionHandler {
		public String getName() {
			return "check-course-conversion";
		}

		public int getUpdate() {
			return 1;
		}

		public long getAccess() {
			return 5L;
		}

		public String getModuleId() {
			return "TRAINING";
		}

		public void execute(Context ctx, ActionRequest req,
				ActionResponse resp) throws Exception {
			// Needs modify permission on the curriculum, then see-in-list permission on each
			// request row's sco. Returns the full rows in request order, and a failure on any row
			// means no rows are returned.
			Sco curriculum = new Sco(req.getId(LearningPath.CURRICULUM_ID));
			ctx.checkPermissions(Context.Perm.MODIFY, curriculum);

			List list = new LinkedList();

			for (Iterator i = req.getRows().iterator(); i.hasNext();) {
				Sco s = new Sco(ctx, (Row) i.next());
				ctx.checkPermissions(Context.Perm.SEE_IN_LIST, s);
				list.add(ctx.fetch(s));
			}
			resp.add("check-course-conversion", "sco", Rows.getRows(list));
		}
	}

	private static class UserCurriculumTranscriptCreate extends ActionHandler {
		public String getName() {
			return "user-curriculum-transcript-create";
		}

		public int getUpdate() {
			return 0;
		}

		public long getAccess() {
			return 5L;
		}

		public String getModuleId() {
			return "TRAINING";
		}

		public void execute(Context ctx, ActionRequest req,
				ActionResponse resp) throws Exception {
			// We need to manage session id, so we don't want user to give us
			// one.
			//

			// Id of the user passed in
			//
			final long pId = req.getLong(Principal.ID);
			// An anonymous Id that carries only the numeric principal id from the request, for
			// passing to the session call.
			Id userId = new Id() {
				public long getDatabaseId() {
					return pId;
				}
			};

			long curriculumId = req.getLong(Sco.ID);
			// Modify permission on the curriculum is the only check made before the transcript is
			// written.
			ctx.checkPermissions(Context.Perm.MODIFY, new Sco(req.getId(Sco.ID)));

			// Save transcript information
			String curStatus = req.getString(Transcript.STATUS);
			long score = req.getLong(Transcript.SCORE);

			long maxScore = req.getLong(Transcript.MAX_SCORE);

			// Create session using override logic, with a session id
			// outside the table id range
			//
			long sessionIdValue = (ctx.getNextId().getDatabaseId() + 10000000);
			// The session name is tsovr followed by 16 random characters from SecureHashUtil.
			String overrideSession = "tsovr" + SecureHashUtil.getRandomString(16);
			Row sessionInfo = TrainingDAL.evilCreateOverrideSession(ctx, sessionIdValue, userId, overrideSession);

			Transcript newCurrTranscript = new Transcript();
			// Asset id is set to null. Status, score and max score are stored exactly as sent,
			// with no comparison of score against max score as user-transcript-update makes.
			newCurrTranscript.setNull(Transcript.ASSET_ID);
			newCurrTranscript.set(Transcript.SESSION_ID, sessionInfo.getId(Session.ID));
			newCurrTranscript.set(Transcript.SCO_ID, curriculumId);
			newCurrTranscript.set(Transcript.PRINCIPAL_ID, pId);
			newCurrTranscript.set(Transcript.STATUS, curStatus);
			newCurrTranscript.set(Transcript.SCORE, score);
			newCurrTranscript.set(Transcript.MAX_SCORE, maxScore);
			ctx.update(newCurrTranscript);
		}
	}

	private static class UserTranscriptUpdate extends ActionHandler {
		public String getName() {
			return "user-transcript-update";
		}

		public int getUpdate() {
			return 0;
		}

		public long getAccess() {
			return 1L;
		}

		public String getModuleId() {
			return "TRAINING";
		}

		@SuppressWarnings("squid:S3776")
		public void execute(Context ctx, ActionRequest req,
				ActionResponse resp) throws Exception {
			Row lastCourseTr;
			// A reset option, a not-attempted status or a live-user-quota-exceeded status all turn
			// the request into a reset to not attempted with score 0. Because && binds tighter
			// than ||, the status-option test guards only the reset comparison, and the status is
			// read in every case.
			if (req.contains("status-option") && req.getString("status-option").equals("reset")
					|| req.getString(Transcript.STATUS).equals(Transcript.STATUS_NOT_ATTEMPTED)
					|| req.getString(Transcript.STATUS).equals(Transcript.STATUS_LIVE_USER_QUOTA_EXCEEDED)) {
				lastCourseTr = null;
				try {
					// With no earlier transcript there is nothing to reset, and the call returns
					// without writing anything.
					lastCourseTr = TrainingDAL.fetchLastTranscript(ctx, req.getId(Principal.ID), req.getId(Sco.ID), false);
				} catch (StatusException.NoData nd) {
					return;
				}
				// When the last transcript is already not attempted, disableTranscripts is called
				// with its id and the call ends without writing a new transcript.
				if (Transcript.STATUS_NOT_ATTEMPTED.equals(lastCourseTr.getString(Transcript.STATUS))) {
					// Avoid duplicates -- mark previous as disabled
					TrainingDAL.disableTranscripts(ctx, req.getId(Transcript.SCO_ID), req.getId(Principal.ID), lastCourseTr.getId(Transcript.ID));
					return;
				}
				req.set(Transcript.STATUS, Transcript.STATUS_NOT_ATTEMPTED);
				req.set(Transcript.SCORE, 0L);
			}

			// AICC time starts at 0. destTranscript is built from the request after the reset
			// rewrite above, so it carries the reset status and score.
			req.set(Transcript.TIME_AICC, 0L);
			Transcript destTranscript = new Transcript(req);

			User user = new User(req.getId(Principal.ID));

			Sco curriculum = null;
						
			// With a curriculum id, permission is checked on the curriculum and the completion
			// step runs at the end; otherwise it is checked on the transcript's sco.
			if (req.contains(LearningPath.CURRICULUM_ID)) {
				curriculum = new Sco(req.getId(LearningPath.CURRICULUM_ID));
				ctx.checkPermissions(Context.Perm.MODIFY, curriculum);
			} else {
				ctx.checkPermissions(Context.Perm.MODIFY, new Sco(destTranscript
						.getId(Transcript.SCO_ID)));
			}

			if (DEBUG) {
				logger.info("### ====================================== ");
				logger
						.info("### sco-id="
								+ destTranscript.getString(Transcript.SCO_ID));
				logger
						.info("### status="
								+ destTranscript.getString(Transcript.STATUS));
				logger.info("### score="
						+ destTranscript.getString(Transcript.SCORE));
				logger.info("### time="
						+ destTranscript.getString(Transcript.TIME_AICC));
				logger.info("### ====================================== ");
			}
			// The type is read from the requested sco; folders and curricula fall to the
			// IllegalOperation at the end.
			Sco sco = new Sco(req);
			Row scoInfo = ctx.fetch(sco);
			if (!scoInfo.getString(Sco.TYPE).equals(Sco.TYPE_FOLDER) && !scoInfo.getString(Sco.TYPE).equals(Sco.TYPE_CURRICULUM)) {

				// Insert Update record: avoid duplicates
				TrainingDAL.disableTranscripts(ctx, destTranscript.getId(Transcript.SCO_ID), destTranscript.getId(Transcript.PRINCIPAL_ID));

				// Max score: from the sco, else its source sco, else its transcripts
				long maxScore = 0;
				// Max score is resolved in three steps, each NoData falling through to the next,
				// with a null stored value counted as NoData: the item's max-score field, then the
				// source item's field, then TrainingDAL.getMaxScoreFromTrans for this sco and
				// principal. If all three fail it stays 0.
				try {
					AclField maxScoreField = new AclField(scoInfo.getId(Sco.ID));
					maxScoreField.set(AclField.FIELD_ID, FieldName.AF_MAX_SCORE);
					Row maxScoreInfo = ctx.fetch(maxScoreField);
					if (maxScoreInfo.isNull(AclField.VALUE))
					{
						throw new StatusException.NoData();
					}
					maxScore = maxScoreInfo.getLong(AclField.VALUE);
				} catch (StatusException.NoData nd) {
					try {
						AclField sourceMaxScoreField = new AclField(scoInfo.getId(Sco.SOURCE_ID));
						sourceMaxScoreField.set(AclField.FIELD_ID, FieldName.AF_MAX_SCORE);
						Row sourceMaxScoreInfo = ctx.fetch(sourceMaxScoreField);
						if (sourceMaxScoreInfo.isNull(AclField.VALUE))
						{
							throw new StatusException.NoData();
						}
						maxScore = sourceMaxScoreInfo.getLong(AclField.VALUE);
					} catch (StatusException.NoData scoNd) {
						String maxScoreVal = null;
						try {
							maxScoreVal = TrainingDAL.getMaxScoreFromTrans(ctx, 
									destTranscript.getId(Transcript.SCO_ID), 
									req.getId(Principal.ID));
							if (maxScoreVal == null)
							{
								throw new StatusException.NoData();
							}
							// A stored value that is not a whole number throws
							// NumberFormatException, which none of these catches handle.
							maxScore = Long.parseLong(maxScoreVal);
						} catch (StatusException.NoData trNd) {
							// do nothing
						}
					}
				}
			   
				long score = destTranscript.getLong(Transcript.SCORE);
				String status = destTranscript.getString(Transcript.STATUS);
				long time = destTranscript.getLong(Transcript.TIME_AICC);
				// Example: when max score falls back to 0, any positive score fails this Range
				// check, while a score of 0 passes.
				if (score > maxScore) {
					throw new StatusException.Invalid.Range(Transcript.SCORE,
							1, null, String.valueOf(maxScore));
				}

				// Setup for generating session information
				long sessionIdValue = (ctx.getNextId().getDatabaseId() + 10000000);
				String overrideSession = "tsovr" + SecureHashUtil.getRandomString(16);

				// The override session is created for the principal from the request, with an id
				// and name formed as in user-curriculum-transcript-create.
				Row sessionInfo = TrainingDAL.evilCreateOverrideSession(ctx, sessionIdValue, user, overrideSession);

				// Step 1: Plug info into current transcript so that we can do things like
				// write it to the DB to indicated that it should be processed
				destTranscript.setNull(Transcript.ASSET_ID);
				destTranscript.set(Transcript.SESSION_ID, sessionInfo.getId(Session.ID));

				// Step 2 : we save here so that we have values saved and ready when we
				// do cascade updates for completing courses
				ctx.update(destTranscript);

				// Finally overwrite transcript with info we want
				destTranscript.set(Transcript.STATUS, status);
				// The locals captured before the first write are set back, with the resolved max
				// score added, before the second update.
				destTranscript.set(Transcript.SCORE, score);
				destTranscript.set(Transcript.MAX_SCORE, maxScore);
				destTranscript.set(Transcript.TIME_AICC, time);

				ctx.update(destTranscript);

				// For a curriculum, nothing more happens once the user's last curriculum
				// transcript is completed. With no curriculum transcript, lastCurrTr stays null
				// and the requirement step runs.
				if (curriculum != null) {
					Row lastCurrTr = null;
					try {
						lastCurrTr = TrainingDAL.fetchLastTranscript(ctx, destTranscript.getId(Transcript.PRINCIPAL_ID), curriculum.getId(Sco.ID), false);
					} catch (StatusException.NoData nd) {
						if (lastCurrTr != null)
						{
							throw new StatusException.NoData();
						}
					}
					if (lastCurrTr != null && lastCurrTr.getString(Transcript.STATUS).equals(Transcript.STATUS_COMPLETED)) {
						return;
					}

					// Receives the curriculum, the course sco, the override session just created
					// and the principal, with null as the last argument.
					LearningPathManager
							.setCompletionRequirement(
									ctx,
									new Sco(curriculum.getId(Sco.ID)),
									new Sco(destTranscript.getId(Transcript.SCO_ID)),
									destTranscript.getId(Transcript.SESSION_ID), new Principal(
											destTranscript.getId(Transcript.PRINCIPAL_ID)), null);
				}
			} else {
				// Requests for a folder or curriculum sco end here, with IllegalOperation on the
				// type field.
				throw new StatusException.Invalid.IllegalOperation(Sco.TYPE, 0);
			}
		}
		
	}

	
	/**
	 * Public static pass-through to TrainingDAL; it makes no permission check and passes
	 * includeReviewTranscripts on unchanged.
	 */
	public static Row fetchLastTranscript(Context ctx, Id user, Id sco, boolean includeReviewTranscripts) throws Exception  {
		return TrainingDAL.fetchLastTranscript(ctx, user, sco, includeReviewTranscripts);
	}

	/**
	 * Pass-through to TrainingDAL with no permission check of its own.
	 */
	public static Row fetchCurriculumBySco(Context ctx, Id sco) throws Exception  {
		return TrainingDAL.fetchCurriculumBySco(ctx, sco);
	}

	/**
	 * Pass-through to TrainingDAL with no permission check of its own.
	 */
	public static Row fetchVirtualClassroomBySco(Context ctx, Id sco) throws Exception  {
		return TrainingDAL.fetchVirtualClassroomBySco(ctx, sco);
	}
}
