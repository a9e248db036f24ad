/*
 * Represents a PPS_CURRENT_TRANSCRIPT_DETAILS row holding one interaction's result within a
 * current transcript. The transcript id is the primary key and the interaction id a subkey, so
 * rows are told apart by the two together. Each row carries a score, a raw score, maximum and
 * minimum scores and a response bounded at 2048.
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

public class CurrentTranscriptInteraction extends Info
{
  private static final Logger logger = LogManager.getLogger( CurrentTranscriptInteraction.class );

  private static final Fields fields = new Fields( "PPS_CURRENT_TRANSCRIPT_DETAILS" );

  public static final String ID              = fields.primaryKey( "transcript-id" );
  public static final String INTERACTION_ID  = fields.addSubkey( "interaction-id" );
  public static final String SCORE           = fields.addLong( "score" );
  public static final String SCORE_RAW       = fields.addLong( "score-raw" );
  public static final String SCORE_MAX       = fields.addLong( "score-max" );
  public static final String SCORE_MIN       = fields.addLong( "score-min" );
  public static final String RESPONSE        = fields.addString( "response", 0, 2048 );
  public static final String DATE_CREATED    = fields.addCreated();

  @Override
  protected Fields getFields()
  {
    return fields;
  }

  public CurrentTranscriptInteraction()
  {
  }

  public CurrentTranscriptInteraction( Row row )
  {
    super( row );
  }

  /**
   * Sets only the transcript id and leaves the interaction subkey unset.
   */
  public CurrentTranscriptInteraction( Id id ) throws StatusException
  {
    set( ID, id );
  }

  @Override
  protected void validate( Context ctx, List<StatusException> es ) throws StatusException.Invalid
  {
  }
}
