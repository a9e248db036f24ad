/*
 * Holds a PPS_EMAIL_ALIASES row: a named email address with a disabled flag, tied to an alias
 * group by its group id. That column shares its name with EmailAliasGroup's primary key.
 * Validation adds no checks.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;

import java.util.List;

public class EmailAlias extends Info
{
  private static final Fields fields = new Fields( "PPS_EMAIL_ALIASES" );
  public static final String EMAIL_ALIAS_ID = fields.primaryKey( "email-alias-id" );
  /**
   * Declared as a key, unlike the plain id columns in the other models.
   */
  public static final String GROUP_ID       = fields.addKey( "group-id" );
  public static final String NAME           = fields.addString( "name", 1, 60 );
  public static final String EMAIL          = fields.addString( "email", 1, 60 );
  public static final String DISABLED       = fields.addDisabled();

  public EmailAlias()
  {
  }

  public EmailAlias( Row row )
  {
    super( row );
  }

  public EmailAlias( Context ctx, Row row )
  {
    super( ctx, row );
  }

  public EmailAlias( Id emailAliasId ) throws Exception
  {
    set( EMAIL_ALIAS_ID, emailAliasId );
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
