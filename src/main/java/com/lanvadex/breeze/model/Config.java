/*
 * Holds a PPS_CONFIG row: one named setting inside a section, with a value and an optional init
 * vector. The static block makes the section column the primary key and marks section and name as
 * key and subkey, so a setting is addressed by the pair. The string constants give database
 * setting names and the section names callers use. Validation adds no checks.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Config extends Info
{
  private static final Logger logger = LogManager.getLogger( Config.class );

  private static final Fields fields = new Fields( "PPS_CONFIG" );

  public static final String SECTION      = fields.addString( "section", 1, 16 );
  public static final String NAME         = fields.addString( "name", 1, 128 );
  /**
   * Value and init vector are declared with a lower bound of 0, unlike section and name, which use
   * 1.
   */
  public static final String VALUE        = fields.addString( "value", 0, 2048);
  public static final String INIT_VECTOR  = fields.addString( "init-vector", 0, 256);

  public final static String CONFIG_DB_HOST                             = "DB_HOST";
  public final static String CONFIG_DB_DEST                             = "DB_DEST";
  public final static String CONFIG_DB_NAME                             = "DB_NAME";
  public final static String CONFIG_DB_USER                             = "DB_USER";
  public final static String CONFIG_DB_PASSWORD                         = "DB_PASSWORD";
  public final static String CONFIG_DB_PORT                             = "DB_PORT";
  public final static String CONFIG_DB_URL_CONNECTION_RETRY_COUNT       = "DB_URL_CONNECTION_RETRY_COUNT";
  public final static String CONFIG_DB_URL_CONNECTION_RETRY_DELAY       = "DB_URL_CONNECTION_RETRY_DELAY";

  public final static String SECTION_MAIN             = "main";
  public final static String SECTION_DIRECTORY        = "directory";
  public final static String SECTION_SEARCH           = "search";
  public final static String SECTION_BUILD            = "build";
  public final static String SECTION_HOSTED           = "hosted";
  public final static String SECTION_FMG              = "fmg";
  public final static String SECTION_REC_SERVICES     = "rec-services";

  static
  {
    // This runs after the fields above exist. No field here is declared through fields.primaryKey,
    // so this assignment is where the key is chosen.
    fields.primaryKey = fields.fields.get( SECTION );
    fields.primaryKey.special = Info.Field.KEY;
    fields.fields.get( NAME ).special = Info.Field.SUBKEY;
  }

  @Override
  protected Fields getFields()
  {
    return fields;
  }

  public Config()
  {
  }

  public Config( Row row )
  {
    super( row );
  }

  @Override
  protected void validate( Context ctx, List<StatusException> es ) throws StatusException.Invalid
  {
  }
}
