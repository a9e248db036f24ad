/*
 * Records in a PPS_ENCODER_JOB_ERROR_RECORDS row that an encoder job hit an error. The row holds
 * the job id, an error id named like EncoderError's key, the encoder service's own job id bounded
 * at 1024, and a creation date. The Id constructor fills only the record id, and validation adds
 * no checks.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

public class EncoderJobErrorRecord extends Info
{
  private static final Fields fields = new Fields( "PPS_ENCODER_JOB_ERROR_RECORDS" );

  public static final String RECORD_ID                    = fields.primaryKey( "record-id" );
  public static final String JOB_ID                       = fields.addId( "job-id" );
  public static final String ERROR_ID                     = fields.addId( "error-id" );
  /**
   * Stored as a string rather than an id, with a lower bound of 0.
   */
  public static final String ENCODER_SERVICE_JOB_ID       = fields.addString( "encoder-service-job-id", 0, 1024 );
  public static final String DATE_CREATED                 = fields.addCreated();

  public EncoderJobErrorRecord()
  {
  }

  public EncoderJobErrorRecord( Context ctx, Row row )
  {
    super( ctx, row );
  }

  public EncoderJobErrorRecord( Row row )
  {
    super( row );
  }

  public EncoderJobErrorRecord( Id id ) throws StatusException
  {
    set( RECORD_ID, id );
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
