/*
 * Holds a named telephony profile record in PPS_TELE_USER_PROFILES through Info, carrying the ids
 * of a provider and a principal as plain id fields rather than keys. profile-id is the only
 * primary key and no setKey calls are made. Status is a single character code with an enum naming
 * two codes, "disabled" and "enabled".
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

public class TeleUserProfile extends Info {   
   
   private static final Logger logger = LogManager.getLogger( TeleUserProfile.class );

   private static final Fields fields = new Fields( "PPS_TELE_USER_PROFILES" );
   
   public static final String PROFILE_ID = fields.primaryKey( "profile-id" );
   public static final String PROVIDER_ID = fields.addId( "provider-id" );
   public static final String PRINCIPAL_ID = fields.addId( "principal-id" );
   public static final String PROFILE_NAME = fields.addString( "profile-name", 1, 64 );
   public static final String PROFILE_STATUS = fields.addChar( "profile-status" );
   public static final String DISABLED = fields.addDisabled();
   /**
    * Boolean flag; the number records of a profile carry a matching toll-free field.
    */
   public static final String HIDE_TOLL_FREE = fields.addBoolean( "hide-toll-free" );

   public static final Enum ENUM_STATUS = fields.addEnum(PROFILE_STATUS);
   public static final String STATUS_DISABLED = ENUM_STATUS.add(68L, "disabled");
   public static final String STATUS_ENABLED = ENUM_STATUS.add( 69L, "enabled" );
   
   public TeleUserProfile(){
	   
   }
   
   public TeleUserProfile(Context ctx, Row row) {
      super( ctx, row );
   }
   
   public TeleUserProfile(Row row) {
      super( row );
   }
   
   /**
    * Delegates to the id-only constructor so profile-id is set first, then adds the name; a
    * StatusException from either set aborts construction.
    */
   public TeleUserProfile(Id id, String name) throws StatusException {
      this(id);
      set( PROFILE_NAME, name );
   }

   public TeleUserProfile(Id id) throws StatusException{
      set(PROFILE_ID, id);
   }

   @Override
   protected Fields getFields() {
      return fields;
   }

   @Override
   protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {
   }

}
