/*
 * Maps a PPS_CUSTOM_REPORT row: a saved report keyed by custom-report id, with a name bounded at
 * 100 and an XML definition. The Id constructor fills only the key, and validation adds no checks.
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

public class CustomReport extends Info
{
  private static final Logger logger = LogManager.getLogger( CustomReport.class );

  private static final Fields fields = new Fields( "PPS_CUSTOM_REPORT" );

  public static final String ID         = fields.primaryKey( "custom-report-id" );
  public static final String NAME       = fields.addString( "custom-report-name", 1, 100 );
  /**
   * Declared through addXML rather than addString, so no length bounds are given here.
   */
  public static final String DEFINITION = fields.addXML( "custom-report-definition" );

  @Override
  protected Fields getFields()
  {
    return fields;
  }

  public CustomReport()
  {
  }

  public CustomReport( Row row )
  {
    super( row );
  }

  public CustomReport( Id id ) throws StatusException
  {
    set( ID, id );
  }

  @Override
  protected void validate( Context ctx, List<StatusException> es ) throws StatusException.Invalid
  {
  }
}
