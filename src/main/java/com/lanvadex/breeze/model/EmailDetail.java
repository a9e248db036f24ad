/*
 * Holds a PPS_EMAIL_DETAILS row keyed by action id, which points at an email alias and carries ICS
 * text. The Id constructor fills only the action id, and validation adds no checks.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

public class EmailDetail extends Info
{
  private static final Fields fields = new Fields( "PPS_EMAIL_DETAILS" );

  public static final String ACTION_ID = fields.primaryKey( "action-id" );
  public static final String EMAIL_ALIAS_ID = fields.addId( "email-alias-id" );
  /**
   * Its bound of 200000 is the largest string bound among these models.
   */
  public static final String ICS_TEXT = fields.addString( "ics-text", 0, 200000 );

  public EmailDetail() throws Exception
  {
  }

  public EmailDetail( Row row )
  {
    super( row );
  }

  public EmailDetail( Context ctx, Row row )
  {
    super( ctx, row );
  }

  public EmailDetail( Id actionID ) throws Exception
  {
    set( ACTION_ID, actionID );
  }

  @Override
  protected Fields getFields()
  {
    return fields;
  }

  @Override
  protected void validate( Context ctx, List<StatusException> es ) throws Exception
  {
  }
}
