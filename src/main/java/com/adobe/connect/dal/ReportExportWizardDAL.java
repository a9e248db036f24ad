/*
 * Reads and updates report export templates and their column definitions, skipping disabled
 * templates (DISABLED is NULL) on every read. Each static method prepares one statement from the
 * given Context, binds its parameters by position and returns the rows. String report types are
 * turned into their stored numeric code through the ReportExportTemplates.ENUM_REPORT_TYPE map
 * before binding. Changing the default runs two updates in order: clear the old default, then mark
 * the new one.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.breeze.model.ReportExportTemplates;

public class ReportExportWizardDAL {

	public static Rows listReportTemplates(Context ctx, Id accountId, Filter filter) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT TEMPLATE_ID, REPORT_TYPE, TEMPLATE_NAME, EXCLUDE_HEADER"
				+ ", IS_DEFAULT_TEMPLATE, IS_SYSTEM_DEFINED_TEMPLATE, DELIMITER_TO_MERGE_COLUMNS " 
				+ " FROM PPS_REPORT_EXPORT_TEMPLATES  WHERE ACCOUNT_ID =  ? " + " AND DISABLED is NULL " +  " ORDER BY TEMPLATE_NAME ASC", filter);
		ps.setId(1, accountId);
		return ps.getRows();
	}

	public static void setDefaultExportTemplate(Context ctx, Id templateId) throws Exception {
		
		// The subquery finds the account that owns the given template, so the flag is cleared on
		// that account's templates across every report type. This reset must run before the set
		// below, otherwise it would clear the new default as well.
		Statement psReset = ctx.prepareStatement("UPDATE PPS_REPORT_EXPORT_TEMPLATES  SET IS_DEFAULT_TEMPLATE=0 " + " WHERE ACCOUNT_ID = "
				+ " (SELECT ACCOUNT_ID FROM PPS_REPORT_EXPORT_TEMPLATES  WHERE TEMPLATE_ID=? )" + " AND IS_DEFAULT_TEMPLATE"
				+ " <> 0 AND DISABLED is NULL ");

		psReset.setId(1, templateId);
		psReset.executeUpdates();

		// Set new default template
		Statement psSet = ctx.prepareStatement("UPDATE PPS_REPORT_EXPORT_TEMPLATES  SET IS_DEFAULT_TEMPLATE=1 " + " WHERE TEMPLATE_ID = " 
				+ " ? ");

		psSet.setId(1, templateId);
		psSet.executeUpdate();
	}
	
	public static Rows getReportTemplateColumnsInfo(Context ctx, Id templateId) throws Exception{
		
		// Both placeholders take the same template id. The result has one row per column of that
		// template, with the template fields repeated on every row. It is empty if the template is
		// disabled or has no columns.
		Statement ps = ctx.prepareStatement("SELECT t.TEMPLATE_ID, t.ACCOUNT_ID, t.REPORT_TYPE, t.TEMPLATE_NAME, t.EXCLUDE_HEADER" +
				 ", t.IS_DEFAULT_TEMPLATE, t.DELIMITER_TO_MERGE_COLUMNS, " + " tc.TEMPLATE_COLUMN_ID, tc.COLUMN_SEQUENCE_NUMBER, tc.HEADER_ID, tc.HEADER_CUSTOM_NAME" + 
		 		", tc.COLUMN_DEFAULT_VALUE, tc.IS_USER_DEFINED_COLUMN " +
		 		" FROM PPS_REPORT_EXPORT_TEMPLATES t, PPS_REPORT_EXPORT_TEMPLATE_COLUMNS tc " + " WHERE t.TEMPLATE_ID = " + " ? " + " AND tc.TEMPLATE_ID = " + " ? " + " AND t.DISABLED is NULL ");
		  
		ps.setId(1, templateId); ps.setId(2, templateId);
		return ps.getRows();
	}
	
	public static Row getDefaultReportTemplate(Context ctx, Id accountId, String reportType) throws Exception{		
		Statement ps = ctx.prepareStatement("SELECT TEMPLATE_ID, REPORT_TYPE, TEMPLATE_NAME, EXCLUDE_HEADER"
				+ ", IS_DEFAULT_TEMPLATE, IS_SYSTEM_DEFINED_TEMPLATE, DELIMITER_TO_MERGE_COLUMNS " 
				+ " FROM PPS_REPORT_EXPORT_TEMPLATES  WHERE IS_DEFAULT_TEMPLATE =  1" + " AND ACCOUNT_ID =  ? "
				+ " AND REPORT_TYPE =  ? " + " AND DISABLED is NULL ");
		ps.setId(1, accountId);
		// The report type string is mapped to its numeric code. If the lookup yields null, the
		// cast to long throws NullPointerException before the query runs.
		ps.setLong(2,(long)ReportExportTemplates.ENUM_REPORT_TYPE.getMap().get(reportType));
		return ps.getRow();
	}
	
	public static Row getReportTemplateFromTemplateName(Context ctx, Id accountId, String reportType, String templateName) throws Exception{
		Statement ps = ctx.prepareStatement("SELECT TEMPLATE_ID, REPORT_TYPE, TEMPLATE_NAME, EXCLUDE_HEADER"
				+ ", IS_DEFAULT_TEMPLATE, IS_SYSTEM_DEFINED_TEMPLATE, DELIMITER_TO_MERGE_COLUMNS " 
				+ " FROM PPS_REPORT_EXPORT_TEMPLATES  WHERE ACCOUNT_ID =  ? "
				+ " AND REPORT_TYPE =  ? " + " AND TEMPLATE_NAME = ?" 
				+ " AND DISABLED is NULL ");		
		ps.setId(1, accountId);
		ps.setLong(2,(long)ReportExportTemplates.ENUM_REPORT_TYPE.getMap().get(reportType));
		ps.setString(3, templateName);		
		return ps.getRow();
	}	
}
