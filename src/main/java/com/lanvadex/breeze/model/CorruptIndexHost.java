/*
 * Maps a PPS_CORRUPT_INDEX_HOSTS row that pairs an asset id with an account and a host and carries
 * a modified date. The Id constructor sets the asset id and copies the host id from the global
 * ConfigProperty.hostId. A record built that way therefore carries whatever host id is configured
 * when the constructor runs.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.Dictionary;
import com.lanvadex.airspeed.main.ConfigProperty;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CorruptIndexHost extends Info
{
  private static final Logger logger = LogManager.getLogger( CorruptIndexHost.class );

  private static final Fields fields = new Fields( "PPS_CORRUPT_INDEX_HOSTS" );
  /**
   * An empty enum set, returned by getExtraFields; nothing is added to it here.
   */
  private static final Dictionary.FieldEnums extra = new Dictionary.FieldEnums();

  public static final String ID               = fields.primaryKey( "asset-id" );
  public static final String ACCOUNT_ID       = fields.addSubkey( "account-id" );
  public static final String HOST_ID          = fields.addSubkey( "host-id" );
  public static final String DATE_MODIFIED    = fields.addModified();

  @Override
  protected Fields getFields()
  {
    return fields;
  }

  @Override
  protected Dictionary.FieldEnums getExtraFields()
  {
    return extra;
  }

  public CorruptIndexHost()
  {
  }

  public CorruptIndexHost( Context ctx, Row row )
  {
    super( ctx, row );
  }

  public CorruptIndexHost( Row row )
  {
    super( row );
  }

  public CorruptIndexHost( Id id ) throws StatusException
  {
    set( ID, id );
    set( HOST_ID, ConfigProperty.hostId );
  }

  /**
   * Adds no checks, so records are accepted as built.
   */
  @Override
  protected void validate( Context ctx, List<StatusException> es ) throws StatusException.Invalid
  {
  }
}
