/*
 * Describes saved report definitions in PPS_REPORT_DESCRIPTORS: a primary key, an owner id held as
 * a long, a name, a description, the report body and a creation stamp. Instances are built empty
 * or from a row, and there is no constructor taking an id. validate adds no errors and declares
 * only StatusException.Invalid.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReportDescriptor extends Info {
  private static final Logger logger = LogManager.getLogger(ReportDescriptor.class);
  private static final Fields fields = new Fields("PPS_REPORT_DESCRIPTORS");
  public static final String ID = fields.primaryKey("report-id");
  /**
   * OWNER_ID is registered with addLong, not addId or addKey.
   */
  public static final String OWNER_ID = fields.addLong("owner-id");
  public static final String NAME = fields.addString("name", 1, 256);
  public static final String DESCRIPTION = fields.addString("description", 1, 256);
  /**
   * The report body is bounded 1 to 3500 by addString, while the name and description are bounded
   * 1 to 256.
   */
  public static final String REPORT = fields.addString("report", 1, 3500);
  public static final String DATE_CREATED = fields.addCreated();

  @Override
  protected Fields getFields() {
    return fields;
  }
  
  public ReportDescriptor() {
  }
  
  public ReportDescriptor(Row row) {
    super(row);
  }

  /* (non-Javadoc)
   * @see com.lanvadex.airspeed.Info#validate(com.lanvadex.airspeed.Context, java.util.List)
   */
  @Override
  protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {

  }
}
