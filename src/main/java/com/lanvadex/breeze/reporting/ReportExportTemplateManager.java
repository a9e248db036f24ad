/*
 * Serves the report-export template actions: creating and updating templates and their ordered
 * columns, soft-deleting them, choosing an account's default, and listing or describing templates
 * and the default header set. Each nested ActionHandler reads an ActionRequest, checks rules and
 * permissions through the Context, and writes Rows to the ActionResponse. The public static
 * helpers do the shared writes. createOrUpdateReportExportTemplate creates or updates the template
 * row and hands column work to createOrUpdateReportExportTemplateColumns, which replaces every
 * column of a template. Templates flagged as system-defined or default are guarded against client
 * changes in several handlers.
 */
package com.lanvadex.breeze.reporting;

import com.adobe.connect.dal.ReportExportWizardDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.ReportExportTemplateColumns;
import com.lanvadex.breeze.model.ReportExportTemplates;
import com.lanvadex.breeze.principal.PrincipalManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReportExportTemplateManager extends ActionDispatcher {

	/**
	 * Used only by createDefaultReportExportTemplate, to report whether a system default template
	 * was found.
	 */
	private static final Logger logger = LogManager.getLogger(ReportExportTemplateManager.class);

	private static class ReportExportTemplateUpdate extends ActionHandler {
		@Override
		public String getName() {
			return "report-export-template-update";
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
			return "REPORTEXPORTTEMPLATEMANAGER";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

			// Clients may not set the default or system-defined flags through this action; only
			// createDefaultReportExportTemplate sets them.
			if (req.contains(ReportExportTemplates.IS_DEFAULT_TEMPLATE)) {
				throw new StatusException.Invalid.NotAllowed(ReportExportTemplates.IS_DEFAULT_TEMPLATE, 0);
			}

			if (req.contains(ReportExportTemplates.IS_SYSTEM_DEFINED_TEMPLATE)) {
				throw new StatusException.Invalid.NotAllowed(ReportExportTemplates.IS_SYSTEM_DEFINED_TEMPLATE, 0);
			}

			// When the request names no account, the caller's own account from the context is
			// used.
			Id accountId = (req.contains(Account.ID)) ? req.getId(Account.ID) : ctx.getAccount();
			ReportExportTemplates reportTemplate = new ReportExportTemplates();
			reportTemplate.set(ReportExportTemplates.ACCOUNT_ID, accountId);
			reportTemplate.set(ReportExportTemplates.REPORT_TYPE, req.getString(ReportExportTemplates.REPORT_TYPE));
			reportTemplate.set(ReportExportTemplates.TEMPLATE_NAME,
					req.getString(ReportExportTemplates.TEMPLATE_NAME));

			// A present template id means an update of an existing template. Its stored row is
			// read first so that system-defined templates can be refused before anything is
			// written. Without an id, createOrUpdateReportExportTemplate creates a new template.
			if (req.contains(ReportExportTemplates.TEMPLATE_ID)) {
				ReportExportTemplates templateCheck = new ReportExportTemplates(
						req.getId(ReportExportTemplates.TEMPLATE_ID));
				Row templateCheckInfo = ctx.fetch(templateCheck);
				if (templateCheckInfo.getBoolean(ReportExportTemplates.IS_SYSTEM_DEFINED_TEMPLATE)) {
					throw new StatusException.NoAccess();
				}
				reportTemplate.set(ReportExportTemplates.TEMPLATE_ID, req.getId(ReportExportTemplates.TEMPLATE_ID));
			}

			if (req.contains(ReportExportTemplates.EXCLUDE_HEADER)) {
				reportTemplate.set(ReportExportTemplates.EXCLUDE_HEADER,
						req.getBoolean(ReportExportTemplates.EXCLUDE_HEADER));
			}

			if (req.contains(ReportExportTemplates.DELIMITER_TO_MERGE_COLUMNS)) {
				reportTemplate.set(ReportExportTemplates.DELIMITER_TO_MERGE_COLUMNS,
						req.getString(ReportExportTemplates.DELIMITER_TO_MERGE_COLUMNS));
			}

			// When the flag is absent or false, updateColumns stays false and the map stays null,
			// so the helper leaves existing columns untouched and never reads the null map.
			Boolean updateColumns = false;
			HashMap<Integer, ReportExportTemplateColumns> templateColumnsMap = null;
			if (req.contains("update-template-columns") && req.getBoolean("update-template-columns")) {
				updateColumns = true;
				Rows templateColumns = req.getRows();
				Iterator<Row> it = templateColumns.iterator();
				templateColumnsMap = new HashMap<Integer, ReportExportTemplateColumns>();
				while (it.hasNext()) {
					Row row = it.next();
					ReportExportTemplateColumns templateColumn = new ReportExportTemplateColumns(row);
					// Columns are keyed by their sequence number. A repeated number overwrites the
					// earlier row, so rows numbered 1, 1, 2 leave a map of size 2 holding only the
					// second row for 1.
					int sequenceNum = (int) templateColumn.getLong(ReportExportTemplateColumns.COLUMN_SEQUENCE_NUMBER);
					templateColumnsMap.put(sequenceNum, templateColumn);
				}
			}

			// Looks up the account's event super admin group and event admins group. Their ids are
			// only used when a new template is created, to grant manage and view rights.
			ReportExportTemplateManager.createOrUpdateReportExportTemplate(ctx, reportTemplate, updateColumns,
					templateColumnsMap,
					PrincipalManager.getGroupByType(ctx, Principal.TYPE_EVENT_SUPER_ADMIN, accountId)
							.getId(Principal.ID),
					PrincipalManager.getGroupByType(ctx, Principal.TYPE_EVENT_ADMINS, accountId).getId(Principal.ID));

		}

	}

	/**
	 * Soft-deletes each requested template. Its static block also instantiates the info and list
	 * handlers nested inside it.
	 */
	private static class ReportExportTemplateDelete extends ActionHandler {
		static {
			new ReportExportTemplateInfo();
			new ReportExportTemplatesList();
		}

		@Override
		public String getName() {
			return "report-export-template-delete";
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
			return "REPORTEXPORTTEMPLATEMANAGER";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

			Rows rows = req.getRows();
			Iterator<Row> it = rows.iterator();

			while (it.hasNext()) {
				Row row = it.next();
				Id templateId = row.getId(ReportExportTemplates.TEMPLATE_ID);
				// Both MODIFY and DELETE must pass for each template before its flags are read.
				ctx.checkPermissions(Context.Perm.MODIFY, templateId);
				ctx.checkPermissions(Context.Perm.DELETE, templateId);
				ReportExportTemplates templateCheck = new ReportExportTemplates(templateId);
				Row templateCheckInfo = ctx.fetch(templateCheck);
				// System-defined and default templates cannot be deleted. Rows are handled in
				// order, so when a later row is refused, the earlier rows have already been passed
				// to ctx.update.
				if (templateCheckInfo.getBoolean(ReportExportTemplates.IS_SYSTEM_DEFINED_TEMPLATE)
						|| templateCheckInfo.getBoolean(ReportExportTemplates.IS_DEFAULT_TEMPLATE)) {
					throw new StatusException.NoAccess();
				}

				// Deleting only sets DISABLED on the template row; the row, its columns and its
				// ACL are not removed.
				ReportExportTemplates template = new ReportExportTemplates();
				template.set(ReportExportTemplates.TEMPLATE_ID, templateId);
				template.set(ReportExportTemplates.DISABLED, true);
				ctx.update(template);
			}
		}

		private static class ReportExportTemplateInfo extends ActionHandler {
			@Override
			public String getName() {
				return "report-export-template-info";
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
				return "REPORTEXPORTTEMPLATEMANAGER";
			}

			@Override
			public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

				// Returns one fetched template row per requested id, in request order, under
				// "report-export-template-infos".
				Rows rows = req.getRows();
				Iterator<Row> it = rows.iterator();
				List<Row> templateLists = new LinkedList<Row>();
				while (it.hasNext()) {
					Row row = it.next();
					Id templateId = row.getId(ReportExportTemplates.TEMPLATE_ID);
					ReportExportTemplates template = new ReportExportTemplates(row);
					// Named virtual managers, named webinar managers and seminar admins skip the
					// per-template VIEW check; every other caller needs VIEW on each template.
					if (!ctx.isNamedVirtualManager() && !ctx.isNamedWebinarManager() && !ctx.isSeminarAdmin()) {
						ctx.checkPermissions(Context.Perm.VIEW, templateId);
					}
					Row templateInfo = ctx.fetch(template);
					templateLists.add(templateInfo);
				}

				resp.add("report-export-template-infos", "template-info", Rows.getRows(templateLists));
			}
		}

		private static class ReportExportTemplatesList extends ActionHandler {
			@Override
			public String getName() {
				return "report-export-templates-list";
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
				return "REPORTEXPORTTEMPLATEMANAGER";
			}

			@Override
			public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

				// Lists all templates of the requested account, or of the caller's account when
				// none is given, with no report-type filter.
				Id accountId = (req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount());
				Rows templatesRows = ReportExportWizardDAL.listReportTemplates(ctx, accountId, null);

				Iterator<Row> it = templatesRows.iterator();
				// A null account id makes ownAccount false, so every row then gets a VIEW check.
				boolean ownAccount = accountId != null && accountId.equals(ctx.getAccount());

				while (it.hasNext()) {
					Row row = it.next();
					ReportExportTemplates template = new ReportExportTemplates(row);

					// The VIEW check is skipped only when the account is the caller's own and the
					// caller holds one of the three manager roles. The loop only checks; it does
					// not add or remove rows from templatesRows.
					if (!ownAccount
							|| (!ctx.isNamedVirtualManager() && !ctx.isNamedWebinarManager() && !ctx.isSeminarAdmin())) {
						ctx.checkPermissions(Context.Perm.VIEW, template.getId(ReportExportTemplates.TEMPLATE_ID));
					}
				}

				resp.add("templates-list", "template-info", templatesRows);
			}
		}
	}

	/**
	 * Marks one template as the default of its account.
	 */
	private static class SetDefaultReportExportTemplate extends ActionHandler {

		@Override
		public String getName() {
			return "report-export-set-default-template";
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
			return "REPORTEXPORTTEMPLATEMANAGER";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Id templateId = req.getId(ReportExportTemplateColumns.TEMPLATE_ID);
			Id accountId = (req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount());
			ReportExportTemplates template = new ReportExportTemplates(templateId);
			// The template is fetched before any permission check, because its stored ACCOUNT_ID
			// is needed for the ownership test below.
			Row templateInfo = ctx.fetch(template);

			ctx.checkPermissions(Context.Perm.EVENT_SUPER_ADMIN, accountId);
			// Compares the database ids of the requested account and the template's owning
			// account. A template of another account is refused even when the caller is event
			// super admin of the requested account.
			if (accountId.getDatabaseId() != templateInfo.getId(ReportExportTemplates.ACCOUNT_ID).getDatabaseId()) {
				throw new StatusException.NoAccess();
			}
			ReportExportWizardDAL.setDefaultExportTemplate(ctx, templateId);
		}

	}

	/**
	 * Describes the fixed header set that a template column can refer to, with localized labels.
	 */
	private static class ReportTemplateDefaultHeadersInfo extends ActionHandler {
		@Override
		public String getName() {
			return "report-template-default-headers-info";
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
			return "REPORTEXPORTTEMPLATEMANAGER";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

			String reportType = req.getString(ReportExportTemplates.REPORT_TYPE);
			Id accountId = (req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount());
			ctx.checkPermissions(Context.Perm.EVENT_SUPER_ADMIN, accountId);

			// Only the event-export report type has a header set. Any other value fails as
			// "report-Type=<value>".
			if (!reportType.equals(ReportExportTemplates.REPORT_TYPE_EVENT_EXPORT)) {
				throw new StatusException.Invalid.NoSuchItem(("report-Type=" + reportType), 0);
			}
			Map<String, Integer> headersDisplayOrder = ReportExportTemplateColumns.getHeadersDisplayOrder();

			List<Row> headersList = new LinkedList<Row>();
			// Rows follow the key order of the returned map. The intended order travels in each
			// row's "header-display-order" field, so clients should sort on that field.
			Iterator iter = headersDisplayOrder.keySet().iterator();

			while (iter.hasNext()) {
				String headerId = (String) iter.next();
				Integer headerOrder = headersDisplayOrder.get(headerId);
				// The header id doubles as the message key, looked up in the caller's language.
				String localizedHeaderName = (String) LocalizedMessages.getMessage(ctx.getLanguage(), headerId, true);
				Row row = Row.emptyOrderRow();
				row.set("header-id", headerId);
				row.set("header-display-order", headerOrder.intValue());
				row.set("header-label", localizedHeaderName);
				headersList.add(row);
			}
			resp.add("report-template-default-headers", "headers-info", Rows.getRows(headersList));
		}

	}

	/**
	 * Replaces all columns of an existing template without touching the template row itself.
	 */
	private static class ReportExportTemplateColumnsUpdate extends ActionHandler {
		@Override
		public String getName() {
			return "report-export-template-columns-update";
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
			return "REPORTEXPORTTEMPLATEMANAGER";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Id templateId = req.getId(ReportExportTemplateColumns.TEMPLATE_ID);
			Row templateCheckInfo = ctx.fetch(new ReportExportTemplates(templateId));
			// System-defined templates keep their columns. The helper called below fetches the
			// template again and checks MODIFY.
			if (templateCheckInfo.getBoolean(ReportExportTemplates.IS_SYSTEM_DEFINED_TEMPLATE)) {
				throw new StatusException.NoAccess();
			}
			Rows columnRows = req.getRows();
			Iterator<Row> it = columnRows.iterator();

			// Built the same way as in ReportExportTemplateUpdate: keyed by sequence number, with
			// later duplicates overwriting earlier ones.
			HashMap<Integer, ReportExportTemplateColumns> templateColumnsMap = new HashMap<Integer, ReportExportTemplateColumns>();
			while (it.hasNext()) {
				Row row = it.next();
				ReportExportTemplateColumns templateColumn = new ReportExportTemplateColumns(row);
				int sequenceNum = (int) templateColumn.getLong(ReportExportTemplateColumns.COLUMN_SEQUENCE_NUMBER);
				templateColumnsMap.put(sequenceNum, templateColumn);
			}

			ReportExportTemplateManager.createOrUpdateReportExportTemplateColumns(ctx, templateId, templateColumnsMap);
		}

	}

	private static class ReportExportTemplateColumnsInfo extends ActionHandler {
		@Override
		public String getName() {
			return "report-export-template-columns-info";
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
			return "REPORTEXPORTTEMPLATEMANAGER";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

			Id templateId = req.getId(ReportExportTemplates.TEMPLATE_ID);
			if (!ctx.isNamedVirtualManager() && !ctx.isNamedWebinarManager() && !ctx.isSeminarAdmin()) {
				ctx.checkPermissions(Context.Perm.VIEW, templateId);
			}
			// When the template has stored columns they are returned. Otherwise the template row
			// itself is returned under "template-info", so callers must handle both response
			// shapes.
			Rows columnsInfo = ReportExportWizardDAL.getReportTemplateColumnsInfo(ctx, templateId);
			if (columnsInfo.rowCount() != 0) {
				resp.add("report-export-template-columns", "column-info", columnsInfo);

			} else {
				ReportExportTemplates template = new ReportExportTemplates(templateId);
				Row templateInfo = ctx.fetch(template);
				resp.add("template-info", templateInfo);

			}
		}
	}

	/**
	 * Callers pass a reportTemplate that already holds ACCOUNT_ID, and TEMPLATE_ID only for an
	 * update. The two principal ids are used only on the create path. When updateTemplateColumns
	 * is true, templateColumnsMap must be non-null and keyed 1..n.
	 */
	public static void createOrUpdateReportExportTemplate(Context ctx, ReportExportTemplates reportTemplate,
			Boolean updateTemplateColumns, HashMap<Integer, ReportExportTemplateColumns> templateColumnsMap,
			Id eventSuperAdmin, Id eventAdmin) throws Exception {
		Id accountId = reportTemplate.getId(ReportExportTemplates.ACCOUNT_ID);

		if (reportTemplate.contains(ReportExportTemplates.TEMPLATE_ID)) {
			// Update path: the existing template is fetched and MODIFY is checked on its id before
			// anything is written.
			ReportExportTemplates templateCheck = new ReportExportTemplates(
					reportTemplate.getId(ReportExportTemplates.TEMPLATE_ID));
			ctx.fetch(templateCheck);
			ctx.checkPermissions(Context.Perm.MODIFY, reportTemplate.getId(ReportExportTemplates.TEMPLATE_ID));
		} else {
			// Create path: creating a template requires event super admin on the owning account.
			ctx.checkPermissions(Context.Perm.EVENT_SUPER_ADMIN, accountId);
			reportTemplate.set(ReportExportTemplates.ACCOUNT_ID, accountId);

			// A new ACL, parented to the account, is written first. Its id, read back after
			// ctx.update, becomes the template id, so the manage and view grants on that id apply
			// to the new template.
			Acl templateAcl = new Acl();
			templateAcl.set(Acl.PARENT_ID, accountId);
			ctx.update(templateAcl);

			setPermissionsForReportExportTemplate(ctx, templateAcl.getId(Acl.ID), eventSuperAdmin, eventAdmin);
			reportTemplate.set(ReportExportTemplates.TEMPLATE_ID, templateAcl.getId(Acl.ID));
		}

		// trim whitespace of report name
		if (reportTemplate.contains(ReportExportTemplates.TEMPLATE_NAME)) {
			reportTemplate.set(ReportExportTemplates.TEMPLATE_NAME,
					reportTemplate.getString(ReportExportTemplates.TEMPLATE_NAME).trim());
		}

		// Read before the update. After the branches above it is set in both cases, and the column
		// write needs it.
		Id templateId = reportTemplate.getId(ReportExportTemplates.TEMPLATE_ID);
		ctx.update(reportTemplate);

		if (updateTemplateColumns) {
			createOrUpdateReportExportTemplateColumns(ctx, templateId, templateColumnsMap);
		}
	}

	/**
	 * Writes two ACL entries on the template id: MANAGE for the event super admin principal and
	 * VIEW for the event admin principal.
	 */
	public static void setPermissionsForReportExportTemplate(Context ctx, Id templateId, Id eventSuperAdmin,
			Id eventAdmin) throws Exception {

		AclEntry eventSuperAdminAclEntry = new AclEntry();
		eventSuperAdminAclEntry.set(AclEntry.ID, templateId);
		eventSuperAdminAclEntry.set(AclEntry.PRINCIPAL_ID, eventSuperAdmin);
		eventSuperAdminAclEntry.set(AclEntry.PERMISSION, AclEntry.MANAGE);
		ctx.update(eventSuperAdminAclEntry);

		AclEntry eventAdminAclEntry = new AclEntry();
		eventAdminAclEntry.set(AclEntry.ID, templateId);
		eventAdminAclEntry.set(AclEntry.PRINCIPAL_ID, eventAdmin);
		eventAdminAclEntry.set(AclEntry.PERMISSION, AclEntry.VIEW);
		ctx.update(eventAdminAclEntry);
	}

	public static void createOrUpdateReportExportTemplateColumns(Context ctx, Id templateId,
			HashMap<Integer, ReportExportTemplateColumns> templateColumnsMap) throws Exception {
		// Fetches the template and checks MODIFY even when the caller has just created or checked
		// it, so that direct callers such as the columns-update handler are covered.
		ReportExportTemplates templateCheck = new ReportExportTemplates(templateId);
		ctx.fetch(templateCheck);
		ctx.checkPermissions(Context.Perm.MODIFY, templateId);

		// Every existing column of the template is deleted before the new set is written, so the
		// map must describe the complete column list.
		ReportExportTemplateColumns templateColumnDel = new ReportExportTemplateColumns();
		templateColumnDel.set(ReportExportTemplateColumns.TEMPLATE_ID, templateId);
		ctx.deleteRows(templateColumnDel);

		// Sequence numbers must run 1..n with no gaps, where n is the map size. For example, keys
		// {1, 2, 4} give n = 3; the loop finds 1 and 2, finds no entry for 3, and throws Missing
		// "column-number-3" after the old columns were already deleted. Keys beyond n are only
		// reachable through such a gap, which always throws.
		int numberOfColumns = templateColumnsMap.size();
		for (int colSeqNum = 1; colSeqNum <= numberOfColumns; colSeqNum++) {
			ReportExportTemplateColumns templateColumn = templateColumnsMap.get(colSeqNum);
			if (templateColumn == null) {
				throw new StatusException.Invalid.Missing("column-number-" + colSeqNum, 0);
			}
			templateColumn.set(ReportExportTemplateColumns.TEMPLATE_ID, templateId);

			if (templateColumn.contains(ReportExportTemplateColumns.HEADER_ID)) {
				String headerId = templateColumn.getString(ReportExportTemplateColumns.HEADER_ID);
				// The stored HEADER_ID is the numeric value of the named enum entry, so a header
				// name such as "csv-name" is replaced by its long code. An unknown name fails as
				// "header-id=<name>".
				Map<String, Long> headersMap = ReportExportTemplateColumns.ENUM_EVENT_CSV_HEADER_TYPE.getMap();
				if (!headersMap.containsKey(headerId)) {
					throw new StatusException.Invalid.NoSuchItem(("header-id=" + headerId), 0);
				}
				templateColumn.set(ReportExportTemplateColumns.HEADER_ID, headersMap.get(headerId).longValue());
			}

			if (templateColumn.contains(ReportExportTemplateColumns.HEADER_CUSTOM_NAME)) {
				templateColumn.set(ReportExportTemplateColumns.HEADER_CUSTOM_NAME,
						templateColumn.getString(ReportExportTemplateColumns.HEADER_CUSTOM_NAME).trim());
			}

			// Every column gets a fresh id from the context, because the old rows were deleted
			// rather than updated.
			Id templateColumnId = ctx.getNextId();
			templateColumn.set(ReportExportTemplateColumns.TEMPLATE_COLUMN_ID, templateColumnId);
			ctx.update(templateColumn);
		}
	}

	/**
	 * Creates the system default event-export template for an account, unless one with the
	 * reserved name already exists.
	 */
	public static void createDefaultReportExportTemplate(Context ctx, Id accountId, Id eventSuperAdmin, Id eventAdmin)
			throws Exception {

		String systemDefaultTemplateName = "{default-event-report-export-template}";

		// A non-null row means the default exists and nothing is written. A StatusException from
		// the lookup is logged and treated as "not found", so creation continues. Any other
		// exception propagates.
		try {
			/* if there is already a system default template, return. */
			Row existingSystemDefaultTemplate = ReportExportWizardDAL.getReportTemplateFromTemplateName(ctx, accountId,
					ReportExportTemplates.REPORT_TYPE_EVENT_EXPORT, systemDefaultTemplateName);
			if (existingSystemDefaultTemplate != null) {
				logger.info(
						"createDefaultReportExportTemplate: System default template already exists in DB. Returning.");
				return;
			}
		} catch (StatusException ex) {
			logger.debug("No existing system default template, create a new one: " + ex.getMessage());
		}

		ReportExportTemplates defaultReportTemplate = new ReportExportTemplates();
		defaultReportTemplate.set(ReportExportTemplates.ACCOUNT_ID, accountId);
		defaultReportTemplate.set(ReportExportTemplates.REPORT_TYPE, ReportExportTemplates.REPORT_TYPE_EVENT_EXPORT);
		defaultReportTemplate.set(ReportExportTemplates.TEMPLATE_NAME, systemDefaultTemplateName);
		defaultReportTemplate.set(ReportExportTemplates.EXCLUDE_HEADER, false);
		// Marked both default and system-defined. The update, delete and columns-update handlers
		// refuse to change or remove templates carrying these flags.
		defaultReportTemplate.set(ReportExportTemplates.IS_DEFAULT_TEMPLATE, true);
		defaultReportTemplate.set(ReportExportTemplates.IS_SYSTEM_DEFINED_TEMPLATE, true);

		// Keys 1 to 16, plus 17 when the installation is not enterprise, form a gap-free run, so
		// the contiguity check in createOrUpdateReportExportTemplateColumns always passes for this
		// map.
		HashMap<Integer, ReportExportTemplateColumns> templateColumnsMap = new HashMap<Integer, ReportExportTemplateColumns>();
		templateColumnsMap.put(new Integer(1),
				new ReportExportTemplateColumns(Long.valueOf(1L), "csv-principal-id"));
		templateColumnsMap.put(new Integer(2),
				new ReportExportTemplateColumns(Long.valueOf(2L), "csv-permissions"));
		templateColumnsMap.put(new Integer(3),
				new ReportExportTemplateColumns(Long.valueOf(3L), "csv-name"));
		templateColumnsMap.put(new Integer(4),
				new ReportExportTemplateColumns(Long.valueOf(4L), "csv-login"));
		templateColumnsMap.put(new Integer(5), new ReportExportTemplateColumns(
				Long.valueOf(5L), "csv-registration-date"));
		templateColumnsMap.put(new Integer(6), new ReportExportTemplateColumns(
				Long.valueOf(6L), "csv-attendance-status"));
		templateColumnsMap.put(new Integer(7),
				new ReportExportTemplateColumns(Long.valueOf(7L), "csv-first-in-time"));
		templateColumnsMap.put(new Integer(8),
				new ReportExportTemplateColumns(Long.valueOf(8L), "csv-last-out-time"));
		templateColumnsMap
				.put(new Integer(9), new ReportExportTemplateColumns(Long.valueOf(9L), "csv-duration"));
		templateColumnsMap
				.put(new Integer(10), new ReportExportTemplateColumns(Long.valueOf(10L), "csv-is-lead"));
		templateColumnsMap.put(new Integer(11),
				new ReportExportTemplateColumns(Long.valueOf(11L), "csv-campaign-id"));
		templateColumnsMap.put(new Integer(12),
				new ReportExportTemplateColumns(Long.valueOf(12L), "csv-campaign-alias"));
		templateColumnsMap.put(new Integer(13),
				new ReportExportTemplateColumns(Long.valueOf(13L), "csv-registration-questions"));
		templateColumnsMap.put(new Integer(14),
				new ReportExportTemplateColumns(Long.valueOf(14L), "csv-poll-questions"));
		templateColumnsMap.put(new Integer(15),
				new ReportExportTemplateColumns(Long.valueOf(15L), "csv-QandA-header"));
		templateColumnsMap.put(new Integer(16),
				new ReportExportTemplateColumns(Long.valueOf(16L), "csv-FilesDownload-header"));
		if (!AccountManager.isEnterprise()) {
			templateColumnsMap.put(new Integer(17),
					new ReportExportTemplateColumns(Long.valueOf(17L), "csv-Social-header"));
		}

		// No TEMPLATE_ID is set, so this always takes the create path: it checks event super admin
		// on the account, creates the ACL and grants, and writes all columns.
		ReportExportTemplateManager.createOrUpdateReportExportTemplate(ctx, defaultReportTemplate, true,
				templateColumnsMap, eventSuperAdmin, eventAdmin);
	}

	/**
	 * Returns the template's stored columns keyed by their Long sequence number. When the DAL
	 * returns null, the map comes back empty rather than null.
	 */
	public static HashMap<Long, ReportExportTemplateColumns> getReportExportTemplateColumns(Context ctx, Id templateId)
			throws Exception {
		HashMap<Long, ReportExportTemplateColumns> templateColumnsMap = new HashMap<Long, ReportExportTemplateColumns>();
		Rows columnsRows = ReportExportWizardDAL.getReportTemplateColumnsInfo(ctx, templateId);
		if (columnsRows != null) {
			Iterator<Row> it = columnsRows.iterator();
			while (it.hasNext()) {
				Row row = it.next();
				ReportExportTemplateColumns templateColumn = new ReportExportTemplateColumns(row);
				templateColumnsMap.put(templateColumn.getLong(ReportExportTemplateColumns.COLUMN_SEQUENCE_NUMBER),
						templateColumn);
			}
		}
		return templateColumnsMap;
	}

	public static ReportExportTemplates getDefaultReportTemplate(Context ctx, Id accountId, String reportType)
			throws Exception {
		// Wraps whatever row the DAL returns for the account and report type, with no check of its
		// own.
		Row row = ReportExportWizardDAL.getDefaultReportTemplate(ctx, accountId, reportType);
		return new ReportExportTemplates(row);
	}

	static {
		// Instantiates each top-level handler once when this class is initialized. The info and
		// list handlers are instantiated by the static block of ReportExportTemplateDelete, which
		// runs when that class is first instantiated here.
		new ReportExportTemplateUpdate();
		new ReportExportTemplateDelete();
		new SetDefaultReportExportTemplate();
		new ReportTemplateDefaultHeadersInfo();
		new ReportExportTemplateColumnsUpdate();
		new ReportExportTemplateColumnsInfo();
	}

}
