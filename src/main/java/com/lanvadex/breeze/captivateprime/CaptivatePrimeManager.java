/*
 * Registers two action handlers: one reads an account's linked-account URL and label, and the
 * other writes them. Both values are stored as ACL field values on the account. Each handler
 * defaults the target account to the caller's own account when the request carries no account id.
 * It then checks VIEW or MODIFY permission on that account before touching data. The read path
 * builds one response row per field, holding either the value or an error text, instead of
 * failing. The write path validates and stores the URL before the label and rethrows any failure
 * to the dispatcher.
 */
package com.lanvadex.breeze.captivateprime;

import com.adobe.connect.dal.ACLDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.FieldName;

import java.net.MalformedURLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Manager for Captivate prime
 */
public class CaptivatePrimeManager extends ActionDispatcher {

	private static final Logger logger = LogManager.getLogger(CaptivatePrimeManager.class);

	static {
		// Each handler is instantiated once when the class loads, and the instance is not kept
		// here. Whatever ties a handler to the dispatcher therefore happens during its
		// construction.
		new CaptivatePrimeAccountInfo();
		new UpdateCaptivatePrimeAccount();
	}

	/**
	 * Returns the linked account name and url for passed account. if passed
	 * account is not set then it returns them for user account
	 * <p>
	 * Security constraint - View
	 */
	private static class CaptivatePrimeAccountInfo extends ActionHandler {
		@Override
		public String getName() {
			return "linked-account-info";
		}

		@Override
		public int getUpdate() {
			return 1;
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
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

			Id accountId = null;
			// With no account id in the request, the caller's own account is read, so a request
			// without parameters returns the caller's linked account.
			accountId = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();
			// The permission check sits outside the try block, so a denial propagates to the
			// dispatcher instead of being logged and swallowed.
			ctx.checkPermissions(Context.Perm.VIEW, accountId);

			// Each helper catches its own lookup errors and reports them inside its row. Anything
			// that still escapes is only logged, leaving the response without the rows not yet
			// added.
			try {

				Row linkedURLRow = getLinkedURLRow(ctx, accountId);
				Row linkedLabelRow = getLinkedLabelRow(ctx, accountId);
				// A stored null value gives an empty row under its key rather than a missing key.
				resp.add("LinkedAccntName", linkedLabelRow);
				resp.add("LinkedAccntURL", linkedURLRow);
			} catch (Exception e) {
				logger.warn(e.getMessage(), e);
			}

		}
		
		/**
		 * Returns a row with AccntName set to the stored label, or an empty row when the value is
		 * null. When the lookup throws, the row instead carries an Error text: StatusException is
		 * reported as no record, and any other exception as a database issue.
		 */
		private Row getLinkedLabelRow(Context ctx,Id accountId) throws Exception {

			Row linkedLabelRow = Row.emptyRow();
			String linkedlabel ="";
			try {
				Row rowAccntInfo = ACLDAL.getAclFieldValueById(ctx, accountId, FieldName.LINKED_ACCOUNT_LABEL);
				if (!rowAccntInfo.isNull("value")) {

					String value = rowAccntInfo.getString("value");
					linkedlabel=value;
					linkedLabelRow.set("AccntName", value);
				}

			} catch (StatusException e) {
				linkedLabelRow.set("Error", "No record exists");
				logger.info("no label name exsists for " + accountId);
			} catch (Exception e) {
				linkedLabelRow.set("Error", "DB related issue");
				logger.warn(e.getMessage(), e);
			}
			// Runs in every case; when no value was found it logs the empty string.
			logger.info("linked account label name for" + accountId + " is" +linkedlabel );
			return linkedLabelRow;
		}
	}
	/**
	 * returns the linked url for given account
	 */
	private static Row getLinkedURLRow(Context ctx,Id accountId) throws Exception {
		// Follows the same pattern as the label lookup, but for the URL field, storing the value
		// under URL.
		String url = "";
		Row linkedUrlRow = Row.emptyRow();
		try {
			Row rowAccntInfo = ACLDAL.getAclFieldValueById(ctx, accountId, FieldName.LINKED_ACCOUNT_URL);
			if (!rowAccntInfo.isNull("value")) {

				String linkedUrl = rowAccntInfo.getString("value");
				linkedUrlRow.set("URL", linkedUrl);
				url = linkedUrl;
			}

		} catch (StatusException e) {
			linkedUrlRow.set("Error", "No record exists");
			logger.info("no linked account exsists for " + accountId);
		} catch (Exception e) {
			linkedUrlRow.set("Error", "DB related issue");
			logger.warn(e.getMessage(), e);
		}
		logger.info("linked account url for" + accountId + " is" + url);
		return linkedUrlRow;
	}

	/**
	 * Update Captivate prime account details.
	 * <p>
	 * Security constraint - Update
	 */
	private static class UpdateCaptivatePrimeAccount extends ActionHandler {
		@Override
		public String getName() {
			return "update-linked-account";
		}

		@Override
		public int getUpdate() {
			return 1;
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
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

			// Updating requires MODIFY on the target account, which defaults to the caller's
			// own account.
			Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();
			ctx.checkPermissions(Context.Perm.MODIFY, accountId);

			// The URL is read unconditionally, unlike the name, and is trimmed and validated
			// inside updateLinkedURL.
			String url = req.getString("account-url");
			// A missing name becomes the empty string, which updateLinkedLabel treats as leaving
			// the stored label unchanged.
			String labelName = req.contains("account-name") ? req.getString("account-name") : "";

			// The URL goes first, so if its validation or write throws, the label update is never
			// attempted.
			updateLinkedURL(accountId, ctx, url);
			updateLinkedLabel(accountId, ctx, labelName);

		}

		/**
		 * Updates the linked label for account id. if label given is empty
		 * then label is not updated
		 */
		private void updateLinkedLabel(Id accountId, Context ctx, String labelName) throws Exception {

			// Trimming before the blank test means a label of only spaces, such as "   ", is
			// skipped rather than stored.
			labelName = labelName.trim();

			if (TextUtil.isBlankOrNull(labelName))
				return;
			try {

				// The field is addressed by account id plus field id, and ctx.update writes the
				// new value for that pair.
				AclField linkedLabelField = new AclField();
				linkedLabelField.set(AclField.ID, accountId);
				linkedLabelField.set(AclField.FIELD_ID, FieldName.LINKED_ACCOUNT_LABEL);
				linkedLabelField.set(AclField.VALUE, labelName);
				ctx.update(linkedLabelField);
				logger.info("update linked account  for account " + accountId + " with  lmsname " + labelName);
			} catch (Exception e) {
				// Only the message is logged; the exception is rethrown so the dispatcher sees the
				// failure.
				logger.error(e.getMessage());
				throw e;
			}

		}

	}

	/**
	 * Unlike the label, a blank URL is not skipped. After trimming, an empty string reaches
	 * validation, where java.net.URL rejects it for having no protocol.
	 */
	private static void updateLinkedURL(Id accountId, Context ctx, String url) throws Exception {
		
		url = url.trim();

		try {

			// Validation runs before any field is built, so a string with no scheme throws
			// MalformedURLException and nothing is written.
			CaptivateUtils.validateURL(url);
			AclField linkedUrlField = new AclField();
			linkedUrlField.set(AclField.ID, accountId);
			linkedUrlField.set(AclField.FIELD_ID, FieldName.LINKED_ACCOUNT_URL);
			linkedUrlField.set(AclField.VALUE, url);
			ctx.update(linkedUrlField);
			logger.info("update linked account  for account " + accountId + " with  url " + url);

		} catch (MalformedURLException e) {
			// A URISyntaxException raised by toURI is not caught here; it falls through to the
			// general catch below.
			logger.error("invalid url  " + url);
			throw e;
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw e;
		}

	}

}
