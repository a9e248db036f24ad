/*
 * Maps a PPS_CLOUD_STOR_REQUEST row that ties a session or signed-in user to a cloud storage key,
 * its expiry, provider, access token and transcript. Each column is declared once on a shared
 * static Fields set, and the names it returns are what callers pass to get and set. Validation
 * fills in a missing consumer id. The static helpers build and test ids in the same "u-"/"g-" form
 * and compute key expiry dates.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CloudStorRequest extends Info
{
  private static final Fields fields = new Fields( "PPS_CLOUD_STOR_REQUEST" );
  public static final String CLOUD_STOR_REQUEST_ID     = fields.primaryKey( "cloud-stor-request-id" );
  public static final String SESSION_ID                = fields.addId( "session-id" );
  public static final String USER_ID                   = fields.addId( "user-id" );
  /**
   * The 13-character bound fits the two-character marker plus up to 11 digits, so "u-12345678901"
   * is the longest id within it.
   */
  public static final String CLOUD_STOR_CONSUMER_ID    = fields.addString( "cloud-stor-consumer-id", 1, 13 );
  public static final String CLOUD_STOR_KEY            = fields.addString( "cloud-stor-key", 1, 30 );
  public static final String CLOUD_STOR_KEY_EXPIRES    = fields.addDate( "cloud-stor-key-expires" );
  public static final String CLOUD_STOR_PROVIDER       = fields.addString( "cloud-stor-provider", 1, 30 );
  public static final String CLOUD_STOR_ACCESS_TOKEN   = fields.addString( "cloud-stor-access-token", 1, 200 );
  public static final String TRANSCRIPT_ID             = fields.addId( "transcript-id" );
  public static final String CLOUD_STOR_CREATED        = fields.addCreated();
  public static final String CLOUD_STOR_MODIFIED       = fields.addModified();
    
  /**
   * Evaluates to 300 seconds, which generateKeyExpiryDate adds to the current time.
   */
  public static final int CLOUD_STOR_KEY_TTL = (int)TimeUnit.MINUTES.toSeconds( 5 ); // default 5 minutes

  public static final String CLOUD_STOR_KEY_VALID = "key-valid";

  /**
   * Static initializers run in textual order, so every field above already exists when these
   * lookups run. The key and access token are flagged hidden, and the consumer id and provider are
   * flagged key and subkey.
   */
  static
  {
    fields.fields.get( CLOUD_STOR_KEY ).special = Info.Field.HIDDEN;
    fields.fields.get( CLOUD_STOR_ACCESS_TOKEN ).special = Info.Field.HIDDEN;
    fields.fields.get( CLOUD_STOR_CONSUMER_ID ).special = Info.Field.KEY;
    fields.fields.get( CLOUD_STOR_PROVIDER ).special = Info.Field.SUBKEY;
  }
  
  private static final String CONSUMER_MARKER_USER = "u-";
  private static final String CONSUMER_MARKER_GUEST = "g-";
  private static final String CONSUMER_ID_FORMAT = "%s%d";
  
  @Override
  protected Fields getFields()
  {
    return fields;
  }

  public CloudStorRequest()
  {
  }

  public CloudStorRequest( Row row )
  {
    super( row );
  }
  
  @Override
  protected void validate( Context ctx, List<StatusException> es ) throws Exception
  {
    // A consumer id that is already set is kept as is; one is generated only when the value is
    // absent or null.
    if ( ! contains( CLOUD_STOR_CONSUMER_ID ) || isNull( CLOUD_STOR_CONSUMER_ID ) )
    {
      setConsumerId();
    }
  }

  public void setConsumerId() throws StatusException.Invalid
  {
    String consumerId;
    // The user id wins over the session id. User 42 gives "u-42", and with no user id, session 7
    // gives "g-7".
    if ( contains( USER_ID ) && ! isNull( USER_ID ) )
    {
      consumerId = String.format( CONSUMER_ID_FORMAT, CONSUMER_MARKER_USER, getLong( USER_ID ) );
    }
    else
    {
      consumerId = String.format( CONSUMER_ID_FORMAT, CONSUMER_MARKER_GUEST, getLong( SESSION_ID ) );
    }
    set( CLOUD_STOR_CONSUMER_ID, consumerId );
  }

  /**
   * Follows the same scheme as setConsumerId for callers that hold Id objects instead of a record.
   * A null userId selects the guest form, which then needs a non-null sessionId.
   */
  public static String buildConsumerId( Id sessionId, Id userId ) throws StatusException.Invalid
  {
    String consumerId;
    if( userId == null )
    {
      consumerId = String.format( CONSUMER_ID_FORMAT, CONSUMER_MARKER_GUEST, sessionId.getDatabaseId() );
    }
    else
    {
      consumerId = String.format( CONSUMER_ID_FORMAT, CONSUMER_MARKER_USER, userId.getDatabaseId() );
    }
    return consumerId;
  }
  
  public static Date generateKeyExpiryDate()
  {
    // The calendar uses the default time zone, so a call at 10:00:00 returns 10:05:00.
    Calendar cal = Calendar.getInstance();
    cal.add( Calendar.SECOND, CLOUD_STOR_KEY_TTL );
    return cal.getTime();
  }

  public static boolean isConsumerGuest( CloudStorRequest request ) throws StatusException.Invalid
  {
    // Only the prefix is tested, so for an id built by this class exactly one of isConsumerGuest
    // and isConsumerUser is true.
    return request.getString( CLOUD_STOR_CONSUMER_ID ).startsWith( CONSUMER_MARKER_GUEST );
  }

  public static boolean isConsumerUser( CloudStorRequest request ) throws StatusException.Invalid
  {
    return request.getString( CLOUD_STOR_CONSUMER_ID ).startsWith( CONSUMER_MARKER_USER );
  }
}
