/*
 * Maps a PPS_ENCODER_ERRORS row: a named encoder error with a retry number and a retry wait in
 * minutes, keyed by error id. EncoderJobErrorRecord refers to these rows through its own error-id
 * column. The Id constructor fills only the key, and validation adds no checks.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

public class EncoderError extends Info
{
  private static final Fields fields = new Fields( "PPS_ENCODER_ERRORS" );

  public static final String ERROR_ID             = fields.primaryKey( "error-id" );
  public static final String ERROR_NAME           = fields.addString( "error-name", 0, 64 );
  public static final String RETRY_NUMBER         = fields.addId( "retry-number" );
  public static final String RETRY_WAIT_MINUTES   = fields.addId( "retry-wait-minutes" );

  public EncoderError()
  {
  }

  public EncoderError( Context ctx, Row row )
  {
    super( ctx, row );
  }

  public EncoderError( Row row )
  {
    super( row );
  }

  public EncoderError( Id id ) throws StatusException
  {
    set( ERROR_ID, id );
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
