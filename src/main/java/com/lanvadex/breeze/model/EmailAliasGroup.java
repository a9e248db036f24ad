/*
 * Maps a PPS_EMAIL_ALIAS_GROUPS row: a described group of email aliases that belongs to an account
 * and can be disabled. Its type column is an enum whose single value, 0, is named
 * "event-email-aliases". The static block marks the type column as a subkey.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;

import java.util.List;

public class EmailAliasGroup extends Info
{
  private static final Fields fields = new Fields( "PPS_EMAIL_ALIAS_GROUPS" );
  public static final String GROUP_ID = fields.primaryKey( "group-id" );
  public static final String ACCOUNT_ID = fields.addKey( "account-id" );
  public static final String ALIAS_GROUP_TYPE = fields.addLong( "alias-group-type" );
  public static final String GROUP_DESCRIPTION = fields.addString( "group-desc", 1, 254 );
  public static final String DISABLED = fields.addDisabled();

  public static Info.Enum ENUM_ALIAS_GROUP_TYPE = fields.addEnum( ALIAS_GROUP_TYPE );
  /**
   * Set from the String that add returns for code 0. Static fields initialize in order, so the
   * enum already exists at this point.
   */
  public static final String GROUP_EVENT = ENUM_ALIAS_GROUP_TYPE.add( 0, "event-email-aliases" );
  static
  {
    fields.fields.get( ALIAS_GROUP_TYPE ).special = Info.Field.SUBKEY;
  }

  public EmailAliasGroup() throws Exception
  {
  }

  public EmailAliasGroup( Row row )
  {
    super( row );
  }

  public EmailAliasGroup( Context ctx, Row row )
  {
    super( ctx, row );
  }
  public EmailAliasGroup( Id groupID ) throws Exception
  {
    set( GROUP_ID, groupID );
  }

  @Override
  protected Fields getFields()
  {
    return fields;
  }

  @Override
  protected void validate( Context ctx, List es ) throws Exception
  {
  }
}
