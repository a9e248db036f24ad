/*
 * Describes the columns of report export templates in PPS_REPORT_EXPORT_TEMPLATE_COLUMNS. Each
 * column is tied to a template by TEMPLATE_ID and placed by COLUMN_SEQUENCE_NUMBER. HEADER_ID
 * holds a header type from ENUM_EVENT_CSV_HEADER_TYPE, and a column may also carry a custom header
 * name, a default value and a user-defined flag. A static LinkedHashMap, filled once in the static
 * initializer and exposed through getHeadersDisplayOrder, gives each header type name a display
 * rank. The constructors load a row, set the column id, or set a sequence number and a header
 * type.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores the columns of report export templates
 *
 */
public class ReportExportTemplateColumns extends Info {

    private static final Fields fields = new Fields("PPS_REPORT_EXPORT_TEMPLATE_COLUMNS");

    public static final String TEMPLATE_COLUMN_ID = fields.primaryKey("template-column-id");
    // id of the template in PPS_REPORT_EXPORT_TEMPLATES
    public static final String TEMPLATE_ID = fields.addKey("template-id");
    /**
     * The sequence number is a key, so a column is found by template and position together.
     */
    public static final String COLUMN_SEQUENCE_NUMBER = fields.addKey("column-sequence-number");
    public static final String HEADER_ID = fields.addLong("header-id");
    public static final String HEADER_CUSTOM_NAME = fields.addString("header-custom-name", 0, 126);
    public static final String COLUMN_DEFAULT_VALUE = fields.addString("column-default-value", 0, 510);
    public static final String IS_USER_DEFINED_COLUMN = fields.addBoolean("is-user-defined-column");
     
    /**
     * The codes are not contiguous: 0 to 12, 28 to 30, 50, and 70 to 72. As a result, display
     * position cannot be read from the code; the headersDisplayOrder map below sets it instead.
     */
    public static final Enum ENUM_EVENT_CSV_HEADER_TYPE = fields.addEnum(HEADER_ID);
    public static final String EVENT_CSV_HEADER_TYPE_BLANK_COLUMN = ENUM_EVENT_CSV_HEADER_TYPE.add(0, "csv-blank-column");
    public static final String EVENT_CSV_HEADER_TYPE_PRINCIPAL_ID = ENUM_EVENT_CSV_HEADER_TYPE.add(1, "csv-principal-id");
    public static final String EVENT_CSV_HEADER_TYPE_PERMISSIONS = ENUM_EVENT_CSV_HEADER_TYPE.add(2, "csv-permissions");
    public static final String EVENT_CSV_HEADER_TYPE_NAME = ENUM_EVENT_CSV_HEADER_TYPE.add(3, "csv-name");
    public static final String EVENT_CSV_HEADER_TYPE_LOGIN = ENUM_EVENT_CSV_HEADER_TYPE.add(4, "csv-login");
    public static final String EVENT_CSV_HEADER_TYPE_REGISTRATION_DATE = ENUM_EVENT_CSV_HEADER_TYPE.add(5, "csv-registration-date");
    public static final String EVENT_CSV_HEADER_TYPE_ATTENDANCE_STATUS = ENUM_EVENT_CSV_HEADER_TYPE.add(6, "csv-attendance-status");
    public static final String EVENT_CSV_HEADER_TYPE_FIRST_IN_TIME = ENUM_EVENT_CSV_HEADER_TYPE.add(7, "csv-first-in-time");
    public static final String EVENT_CSV_HEADER_TYPE_LAST_OUT_TIME = ENUM_EVENT_CSV_HEADER_TYPE.add(8, "csv-last-out-time");
    public static final String EVENT_CSV_HEADER_TYPE_DURATION = ENUM_EVENT_CSV_HEADER_TYPE.add(9, "csv-duration");
    public static final String EVENT_CSV_HEADER_TYPE_IS_LEAD = ENUM_EVENT_CSV_HEADER_TYPE.add(10, "csv-is-lead");
    public static final String EVENT_CSV_HEADER_TYPE_FIRST_NAME = ENUM_EVENT_CSV_HEADER_TYPE.add(11, "csv-first-name");
    public static final String EVENT_CSV_HEADER_TYPE_LAST_NAME = ENUM_EVENT_CSV_HEADER_TYPE.add(12, "csv-last-name");
    /**
     * Campaign id uses code 28 but is ranked 13 in headersDisplayOrder, ahead of registration
     * questions, which uses code 30 and is ranked 15.
     */
    public static final String EVENT_CSV_HEADER_TYPE_CAMPAIGN_ID = ENUM_EVENT_CSV_HEADER_TYPE.add(28, "csv-campaign-id");
    public static final String EVENT_CSV_HEADER_TYPE_CAMPAIGN_ALIAS = ENUM_EVENT_CSV_HEADER_TYPE.add(29, "csv-campaign-alias");
    public static final String EVENT_CSV_HEADER_TYPE_REGISTRATION_QUESTIONS = ENUM_EVENT_CSV_HEADER_TYPE.add(30, "csv-registration-questions");
    public static final String EVENT_CSV_HEADER_TYPE_POLL_QUESTIONS = ENUM_EVENT_CSV_HEADER_TYPE.add(50, "csv-poll-questions");
    public static final String EVENT_CSV_HEADER_TYPE_QANDA_HEADER = ENUM_EVENT_CSV_HEADER_TYPE.add(70, "csv-QandA-header");
    public static final String EVENT_CSV_HEADER_TYPE_FILESDOWNLOAD_HEADER = ENUM_EVENT_CSV_HEADER_TYPE.add(71, "csv-FilesDownload-header");
    public static final String EVENT_CSV_HEADER_TYPE_SOCIAL_HEADER = ENUM_EVENT_CSV_HEADER_TYPE.add(72, "csv-Social-header");

    /**
     *  This map defines the expected order of headers to be shown in the user interface
     */
    private static Map<String, Integer> headersDisplayOrder = new LinkedHashMap<String, Integer>();
   
    static {
    	// Normal Values
    	headersDisplayOrder.put(EVENT_CSV_HEADER_TYPE_PRINCIPAL_ID, 1);
    	// Ranks 1 to 19 are inserted in ascending order, so iterating the LinkedHashMap gives the
    	// same sequence as sorting by value.
    	headersDisplayOrder.put(EVENT_CSV_HEADER_TYPE_PERMISSIONS, 2);
    	// First name is ranked 3 although its code is 11, so it is shown before NAME, which has
    	// code 3 and rank 5.
    	headersDisplayOrder.put(EVENT_CSV_HEADER_TYPE_FIRST_NAME, 3);
    	headersDisplayOrder.put(EVENT_CSV_HEADER_TYPE_LAST_NAME, 4);
    	headersDisplayOrder.put(EVENT_CSV_HEADER_TYPE_NAME, 5);
    	headersDisplayOrder.put(EVENT_CSV_HEADER_TYPE_LOGIN, 6);
    	headersDisplayOrder.put(EVENT_CSV_HEADER_TYPE_REGISTRATION_DATE, 7);
    	headersDisplayOrder.put(EVENT_CSV_HEADER_TYPE_ATTENDANCE_STATUS, 8);
    	headersDisplayOrder.put(EVENT_CSV_HEADER_TYPE_FIRST_IN_TIME, 9);
    	headersDisplayOrder.put(EVENT_CSV_HEADER_TYPE_LAST_OUT_TIME, 10);
    	headersDisplayOrder.put(EVENT_CSV_HEADER_TYPE_DURATION, 11);
    	headersDisplayOrder.put(EVENT_CSV_HEADER_TYPE_IS_LEAD, 12);
    	headersDisplayOrder.put(EVENT_CSV_HEADER_TYPE_CAMPAIGN_ID, 13);
        headersDisplayOrder.put(EVENT_CSV_HEADER_TYPE_CAMPAIGN_ALIAS, 14);
        headersDisplayOrder.put(EVENT_CSV_HEADER_TYPE_REGISTRATION_QUESTIONS, 15);
    	headersDisplayOrder.put(EVENT_CSV_HEADER_TYPE_POLL_QUESTIONS, 16);
    	headersDisplayOrder.put(EVENT_CSV_HEADER_TYPE_QANDA_HEADER, 17);
    	headersDisplayOrder.put(EVENT_CSV_HEADER_TYPE_FILESDOWNLOAD_HEADER, 18);
    	// Social is the last normal rank at 19. The blank column added next gets 30, which places
    	// it after every normal header when sorted by value.
    	headersDisplayOrder.put(EVENT_CSV_HEADER_TYPE_SOCIAL_HEADER, 19);

    	// Dynamic Values
    	headersDisplayOrder.put(EVENT_CSV_HEADER_TYPE_BLANK_COLUMN, 30);
    	
    }
    
    /**
     * The static map itself is returned, not a copy, so a put or remove made through the result
     * changes the order seen by every later caller.
     */
    public static Map<String, Integer> getHeadersDisplayOrder() {
    	return headersDisplayOrder;
    }

    protected Fields getFields() { 
        return fields; 
    }

    protected void validate(Context ctx, List es) throws Exception {
        // nothing to validate
    }

    public ReportExportTemplateColumns() {
    }

    public ReportExportTemplateColumns(Row row) {
        super(row);
    }

    public ReportExportTemplateColumns(Context ctx, Row row) {
        super(ctx, row);
    }

    public ReportExportTemplateColumns(Id templateColumnId) throws Exception {
        set(TEMPLATE_COLUMN_ID, templateColumnId);
    }
    
    /**
     * columnSeqNumber is unboxed, so a null Long throws NullPointerException before either field
     * is set. The header is passed as a String, in the same form as the EVENT_CSV_HEADER_TYPE_*
     * constants.
     */
    public ReportExportTemplateColumns(Long columnSeqNumber, String headerId) throws Exception {
    	set(COLUMN_SEQUENCE_NUMBER, columnSeqNumber.longValue());
    	set(HEADER_ID,headerId);
    }
}
