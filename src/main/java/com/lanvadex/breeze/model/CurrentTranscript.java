/*
 * Represents a PPS_CURRENT_TRANSCRIPTS row that tracks one attempt: asset, principal, session,
 * sco, status, score, byte counts, permission and a ticket. Validation treats a record without a
 * transcript id as new and seeds its ticket, status, score and byte counters.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.util.SecureHashUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CurrentTranscript extends Info
{
  private static final Logger logger = LogManager.getLogger( CurrentTranscript.class );
 
  private static final Fields fields = new Fields( "PPS_CURRENT_TRANSCRIPTS" );

  public static final String ID           = fields.primaryKey( "transcript-id" );
  public static final String ASSET_ID     = fields.addId( "asset-id" );
  public static final String PRINCIPAL_ID = fields.addId( "principal-id" );
  public static final String SESSION_ID   = fields.addSubkey( "session-id" );
  public static final String SCO_ID       = fields.addSubkey( "sco-id" );
  /**
   * Declared sensitive with a bound of 36, so the two-character marker leaves 34 for the random
   * part added in validate.
   */
  public static final String TICKET       = fields.addSensitiveString( "ticket", 1, 36 );
  public static final String STATUS       = fields.addChar( "status" );
  public static final String TIME_AICC    = fields.addLong( "time-aicc" );
  public static final String SCORE        = fields.addLong( "score" );
  public static final String BYTES_UP     = fields.addLong( "bytes-up" );
  public static final String BYTES_DOWN   = fields.addLong( "bytes-down" );
  public static final String PERMISSION   = fields.addId( "permission-id" );
  public static final String DATE_CREATED = fields.addCreated();
  public static final String DATE_CLOSED  = fields.addDate( "date-closed" );
  public static final String MAX_SCORE    = fields.addLong( "max-score" );
  public static final String DATA_FIELD_ID  = fields.addLong( "data-field-id" );
  public static final String AUDIT_ID       = fields.addLong( "audit_id" );

  /**
   * Prefix on every ticket generated in validate.
   */
  public static final String TICKET_MARKER_CURRENT = "c-";

  @Override
  protected Fields getFields()
  {
    return fields;
  }

  public CurrentTranscript()
  {
  }

  public CurrentTranscript( Row row )
  {
    super( row );
  }

  public CurrentTranscript( Id id ) throws StatusException
  {
    set( ID, id );
  }

  @Override
  protected void validate( Context ctx, List<StatusException> es ) throws StatusException.Invalid
  {
    // A missing transcript id marks a new record, and existing records pass through unchanged. A
    // ticket of "c-" followed by SecureHashUtil.getRandomString( 32 ) is added only when none was
    // given.
    if ( ! contains( ID ) )
    {
      // Creating a new record.
      if ( ! contains( TICKET ) ) set( TICKET, TICKET_MARKER_CURRENT + SecureHashUtil.getRandomString( 32 ) );
      // Like the ticket, status keeps a value the caller supplied and otherwise defaults to
      // Transcript.STATUS_NOT_ATTEMPTED. The score and both byte counts below are reset to 0 on
      // every new record, even if the caller set them.
      if ( ! contains( STATUS ) ) set( STATUS, Transcript.STATUS_NOT_ATTEMPTED );
      set( SCORE, 0L );
      set( BYTES_UP, 0L );
      set( BYTES_DOWN, 0L );
    }
  }
}
