package com.lanvadex.breeze.sco;

import com.adobe.connect.dal.ScoDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Transcript;
import java.util.HashMap;
import java.util.Map;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataManager extends ActionDispatcher {

	private static final Logger logger = LogManager.getLogger(DataManager.class);

	private static class MapContent extends ActionHandler {

		// Audit ID records which rule picked the cost-center value for the chargebacks data
		// account setting (or disabled) auditId=1
		// each attendee cost center (account setting) auditId=2
		// first entering meeting host cost center (account setting) auditId=3
		// each attendee cost center (per meeting) auditId=4
		// meeting host cost center (per meeting) auditId=5
		// specific field of the meeting (per meeting) auditId=6
		private static Row getMeetingChargebacks(Context ctx, Row sco, Row transcript, boolean useCurrentTranscript) throws Exception {
			Row row = null;
			String returnValue = null;
			long auditId = 1;

			try {
				// get the chargebacks account setting
				ActionResponse resp2 = new ActionResponse();
				ActionRequest req2 = new ActionRequest(new HashMap(), ctx);
				req2.set("account-id", ctx.getAccount());

				ctx.dispatch("chargebacks-settings", req2, resp2);

				Map info = resp2.getResultMap();

				// Every early return below carries only DATA_FIELD_ID and no AUDIT_ID; only the
				// disabled setting, a disabled cost center and the success path set one.
				if (info.size() != 1)
					return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));

				Map fields = (Map) info.get("chargebacks-settings");
				String setting = (String) fields.get("setting");

				if ("disabled".equals(setting)) {
					Row r = Row.emptyRow();
					r.set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));
					r.set(Transcript.AUDIT_ID, 1L);
					return r;
				}
				else if (setting == null)
					return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));

				if ("enabled-per-meeting".equals(setting)) {
					logger.info("Chargebacks enabled per meeting");

					resp2 = new ActionResponse();
					req2 = new ActionRequest(new HashMap(), ctx);
					req2.set("acl-id", sco.getId(Sco.ID));
					req2.set("filter-field-id", "chargebacks");

					ctx.dispatch("acl-field-info", req2, resp2);
					info = resp2.getResultMap();

					// Exactly one field row is required; zero or several matches are treated as
					// unset rather than picking one.
					if (info.size() != 1 || ((Object[])info.get("acl-fields")).length != 1)
						return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));

					String value = (String) ((Map) ((Object[])info.get("acl-fields"))[0]).get("value");

					if ("bill-each-user".equals(value)) {
						// Guests have no user record to read a cost center from.
						if (!ctx.isLoggedIn()) {
							logger.info("Chargebacks billed to each user: guest");
							return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));
						}

						logger.info("Chargebacks billed to each user: acl-id = " + ctx.getUser().getDatabaseId());

						resp2 = new ActionResponse();
						req2 = new ActionRequest(new HashMap(), ctx);
						req2.set("acl-id", ctx.getUser());
						req2.set("filter-field-id", "cost-center");

						ctx.dispatch("acl-field-info", req2, resp2);
						info = resp2.getResultMap();

						if (info.size() != 1 || ((Object[])info.get("acl-fields")).length != 1)
							return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));

						returnValue = (String) ((Map) ((Object[])info.get("acl-fields"))[0]).get("value");

						auditId = 4;

						logger.info("Chargebacks billed per attendee: " + returnValue);
					}
					else if ("bill-my-cost-center".equals(value)) {
						logger.info("Chargebacks billed to host cost center");
						returnValue = getMeetingHostCostCenter(ctx, sco.getId(Sco.ID), transcript, useCurrentTranscript);

						// A null means the host or owner had a field row with a null value.
						if (returnValue == null) return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));
						auditId = 5;

						logger.info("Chargebacks cost center: " + returnValue);
					}
					else if (value != null && value.startsWith("bill-specific-")) {
						logger.info("Chargebacks billed to " + value);
						resp2 = new ActionResponse();
						req2 = new ActionRequest(new HashMap(), ctx);
						req2.set("acl-id", sco.getId(Sco.ID));
						// Strips the 14-character "bill-specific-" prefix, so
						// "bill-specific-project" looks up the meeting's "project" field.
						req2.set("filter-field-id", value.substring(14));

						ctx.dispatch("acl-field-info", req2, resp2);
						info = resp2.getResultMap();

						if (info.size() != 1 || ((Object[])info.get("acl-fields")).length != 1)
							return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));

						returnValue = (String) ((Map) ((Object[])info.get("acl-fields"))[0]).get("value");

						auditId = 6;
						logger.info("Chargebacks billed : " + returnValue);
					}
					else
						return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));

					// Catches a null field value from the per-attendee or specific-field branches.
					if (returnValue == null) {
						return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));
					}
				}
				else if ("enabled".equals(setting)) {
					resp2 = new ActionResponse();
					req2 = new ActionRequest(new HashMap(), ctx);
					req2.set("acl-id", ctx.getAccount());
					req2.set("filter-field-id", "chargebacks");

					ctx.dispatch("acl-field-info", req2, resp2);
					info = resp2.getResultMap();

					if (info.size() != 1 || ((Object[])info.get("acl-fields")).length != 1)
						return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));

					String value = (String) ((Map) ((Object[])info.get("acl-fields"))[0]).get("value");

					if ("to-each-attendee".equals(value)) {
						if (!ctx.isLoggedIn()) {
							logger.info("Chargebacks billed to each user: guest");
							return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));
						}

						resp2 = new ActionResponse();
						req2 = new ActionRequest(new HashMap(), ctx);
						req2.set("acl-id", ctx.getUser());
						req2.set("filter-field-id", "cost-center");

						ctx.dispatch("acl-field-info", req2, resp2);
						info = resp2.getResultMap();

						if (info.size() != 1 || ((Object[])info.get("acl-fields")).length != 1)
							return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));

						returnValue = (String) ((Map) ((Object[])info.get("acl-fields"))[0]).get("value");

						auditId = 2;
						logger.info("Chargebacks billed per attendee: " + returnValue);
					}
					else if ("to-meeting-host".equals(value)) {
						returnValue =
						getMeetingHostCostCenter(ctx, sco.getId(Sco.ID), transcript, useCurrentTranscript);

						if (returnValue == null) return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));
						auditId = 3;
						logger.info("Chargebacks billed to meeting host: " + returnValue);
					}
					else if (value != null && "cost-center".equals(value) || "company".equals(value)) {
						resp2 = new ActionResponse();
						req2 = new ActionRequest(new HashMap(), ctx);
						req2.set("acl-id", ctx.getAccount());
						req2.set("filter-field-id", value);

						ctx.dispatch("acl-field-info", req2, resp2);
						info = resp2.getResultMap();

						if (info.size() != 1 || ((Object[])info.get("acl-fields")).length != 1)
							return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));

						// No audit ID is set on this path, so the row keeps the default auditId of
						// 1.
						returnValue = (String) ((Map) ((Object[])info.get("acl-fields"))[0]).get("value");
					}
					else
						return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));
				}

				// Catches a null field value from the "enabled" branches.
				if (returnValue == null) {
					return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));
				}

				// Assign to not-assigned if the billing code is disabled.
				String disabled = null;
				ActionResponse ccresp = new ActionResponse();
				ActionRequest ccreq = new ActionRequest(new HashMap(), ctx);
				ccreq.set("acl-id", ctx.getAccount());
				ccreq.set("filter-field-id", "cost-center");
				ccreq.set("filter-df-id", returnValue);

				// Looks up the chosen cost center among the account's cost-center entries by
				// df-id, to read its disabled flag.
				ctx.dispatch("acl-multi-field-list", ccreq, ccresp);
				Map ccinfo = ccresp.getResultMap();

				// A missing or empty entry list means the chosen value is not a known cost center,
				// so it is not assigned.
				if (ccinfo.size() != 1 || ccinfo.get("acl-multi-field-list") == null
								|| ((Object[])ccinfo.get("acl-multi-field-list")).length == 0
								|| ((Object[])ccinfo.get("acl-multi-field-list"))[0] == null) {
					return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));
				}

				// Any non-empty "disabled" string counts as disabled; the audit ID of the rule
				// that chose the cost center is still recorded.
				disabled = (String) ((Map) ((Object[])ccinfo.get("acl-multi-field-list"))[0]).get("disabled");
				logger.info("Cost center " + returnValue + " has disabled value of " + disabled);
				if (disabled != null && disabled.length() > 0) {
					Row disabledRow = Row.emptyRow();
					disabledRow.set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));
					disabledRow.set(Transcript.AUDIT_ID, auditId);
					return disabledRow;
				}

				row = Row.emptyRow().set(Transcript.DATA_FIELD_ID, returnValue);
				row.set(Transcript.AUDIT_ID, auditId);
				return row;
			}
			catch (StatusException.NoData nd) {
				logger.info("Setting chargebacks to unassigned " + transcript.getString(Transcript.ID)
												+ " as chargebacks hasn't been set up for the account.");
				return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));
			}
			catch (Exception e) {
				logger.error("Setting chargebacks to unassigned because of exception during determining settings");
				logger.error(e.getMessage());
				return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));
			}
		}

		// useCurrentTranscript is passed on to ScoDAL.getFirstMeetingHost to pick the first meeting host.
		// If that lookup fails, the cost center of the sco owner is used instead.
		private static String getMeetingHostCostCenter(Context ctx, Id scoId, Row transcript,
																									 boolean useCurrentTranscript) throws Exception {
			String returnValue = null;

			try {
				Row host = ScoDAL.getFirstMeetingHost(ctx, scoId, transcript, useCurrentTranscript);
				ActionResponse resp = new ActionResponse();
				ActionRequest req = new ActionRequest(new HashMap(), ctx);
				req.set("acl-id", host.getLong(Transcript.PRINCIPAL_ID));
				req.set("filter-field-id", "cost-center");

				ctx.dispatch("acl-field-info", req, resp);
				Map info = resp.getResultMap();

				if (info.size() != 1 || ((Object[])info.get("acl-fields")).length != 1)
					return Long.toString(getNotAssignedValue(ctx));

				returnValue = (String) ((Map) ((Object[])info.get("acl-fields"))[0]).get("value");

				logger.info("Cost Center of first meeting host to enter: " + returnValue);
			}
			catch (Exception e) {
				ActionRequest req = new ActionRequest(new HashMap(), ctx);
				req.set("acl-id", scoId);

				Row sco = ctx.fetch(new Acl(req));

				String value = sco.getString("owner-principal-id");

				logger.info("Chargebacks enabled per meeting:" + value);
				ActionResponse resp2 = new ActionResponse();
				ActionRequest req2 = new ActionRequest(new HashMap(), ctx);
				req2.set("acl-id", value);
				req2.set("filter-field-id", "cost-center");

				ctx.dispatch("acl-field-info", req2, resp2);
				Map info = resp2.getResultMap();

				if (info.size() != 1 || ((Object[])info.get("acl-fields")).length != 1)
					return Long.toString(getNotAssignedValue(ctx));

				returnValue = (String) ((Map) ((Object[])info.get("acl-fields"))[0]).get("value");
			}

			return returnValue;
		}

		/**
		 * Gets the not assigned dfid of account
		 *
		 * @throws StatusException.NoData if the account has no not-assigned entry
		 */
		private static long getNotAssignedValue(Context ctx) throws Exception {
			ActionResponse resp2 = new ActionResponse();
			ActionRequest req2 = new ActionRequest(new HashMap(), ctx);
			req2.set("acl-id", ctx.getAccount());
			req2.set("filter-field-id", "chargebacks");
			req2.set("filter-value", "not-assigned");

			// Login is switched off only around this dispatch so guests can still resolve the
			// not-assigned entry; if the dispatch throws, the flag is not restored to true here.
			ctx.setIsLoginRequired(false);
			ctx.dispatch("acl-multi-field-list", req2, resp2);
			ctx.setIsLoginRequired(true);

			Map info = resp2.getResultMap();

			if (info.size() != 1 || info.get("acl-multi-field-list") == null
							|| ((Object[])info.get("acl-multi-field-list")).length == 0
							|| ((Object[])info.get("acl-multi-field-list"))[0] == null) {
				throw new StatusException.NoData();
			}

			// df-id arrives as a string; a non-numeric value makes parseLong throw
			// NumberFormatException.
			String value = (String) ((Map) ((Object[])info.get("acl-multi-field-list"))[0]).get("df-id");

			return Long.parseLong(value);
		}
	}
}
