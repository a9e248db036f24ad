/*
 * Describes stored responses in PPS_RESUME_DATA. Each record is keyed by a transcript id, with
 * interaction-id as a subkey, and holds a response string bounded up to 64000 plus a creation
 * stamp. The constructors are empty, from a row, or with the transcript id. validate adds nothing.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResumeData extends Info {
  private static final Logger logger = LogManager.getLogger(ResumeData.class);
  private static final Fields fields = new Fields("PPS_RESUME_DATA");
  public static final String ID = fields.primaryKey("transcript-id");
  /**
   * INTERACTION_ID is a subkey under ID; the Id constructor fills only ID, so the subkey stays
   * unset until a caller sets it.
   */
  public static final String INTERACTION_ID = fields.addSubkey("interaction-id");
  /**
   * RESPONSE allows up to 64000 by its addString bounds, far more than any other string field
   * here.
   */
  public static final String RESPONSE = fields.addString("response", 0, 64000);
  public static final String DATE_CREATED = fields.addCreated();

  @Override
  protected Fields getFields() {
      return fields;
  }
  
  public ResumeData() {
  }
  
  public ResumeData(Row row) {
      super(row);
  }
  
  public ResumeData(Id id) throws StatusException {
      set(ID, id);
  }

  /* (non-Javadoc)
   * @see com.lanvadex.airspeed.Info#validate(com.lanvadex.airspeed.Context, java.util.List)
   */
  @Override
  protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {

  }
}
