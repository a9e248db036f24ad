/*
 * Describes export templates in PPS_REPORT_EXPORT_TEMPLATES, keyed by TEMPLATE_ID, which the
 * column records reference through their own TEMPLATE_ID field. A template belongs to an account
 * and holds a report type, a name, flags for header exclusion, default status and system-defined
 * status, a delimiter string for merging columns, and a disabled marker. Only one report type is
 * declared: event-export, with code 0. The constructors load a row or set the template id, and
 * validate never adds an error.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;

import java.util.List;

/**
 * Stores master data for report templates
 *
 */
public class ReportExportTemplates extends Info {

    private static final Fields fields = new Fields("PPS_REPORT_EXPORT_TEMPLATES");

    public static final String TEMPLATE_ID = fields.primaryKey("template-id");
    /**
     * ACCOUNT_ID is registered with addId, not addKey, unlike TEMPLATE_ID on the column records.
     */
    public static final String ACCOUNT_ID = fields.addId("account-id");
    public static final String REPORT_TYPE = fields.addLong("report-type");
    public static final String TEMPLATE_NAME = fields.addString("template-name", 1, 126);
    // whether to exclude the header from the export data
    public static final String EXCLUDE_HEADER = fields.addBoolean("exclude-header");
    public static final String IS_DEFAULT_TEMPLATE = fields.addBoolean("is-default-template");
    public static final String IS_SYSTEM_DEFINED_TEMPLATE = fields.addBoolean("is-system-defined-template");
    public static final String DELIMITER_TO_MERGE_COLUMNS = fields.addString("delimiter-to-merge-columns", 0, 14);
    public static final String DISABLED = fields.addDisabled();
  
     
    /**
     * Adding a report type means adding a code to this enum, since REPORT_TYPE is bound to it and
     * event-export is currently its only value.
     */
    public static final Enum ENUM_REPORT_TYPE = fields.addEnum(REPORT_TYPE);
    public static final String REPORT_TYPE_EVENT_EXPORT = ENUM_REPORT_TYPE.add(0, "event-export");
    
    protected Fields getFields() { 
        return fields; 
    }

    protected void validate(Context ctx, List es) throws Exception {
        // nothing to validate
    }

    public ReportExportTemplates() {
    }

    public ReportExportTemplates(Row row) {
        super(row);
    }

    public ReportExportTemplates(Context ctx, Row row) {
        super(ctx, row);
    }

    /**
     * The signature declares the broad Exception rather than StatusException, so callers have to
     * handle Exception.
     */
    public ReportExportTemplates(Id templateId) throws Exception {
        set(TEMPLATE_ID, templateId);
    }

}
