/*
 * Models one conference phone number attached to a profile as a record in the
 * PPS_TELE_PROFILE_CONF_NUMBERS field set, inheriting storage and access from Info. The public
 * String constants name each field and are what the constructors pass to set. conf-number and
 * location are flagged with setKey next to the profile-id primary key. Rows load through the Row
 * constructors, while the value constructors fill the fields directly.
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

public class TeleProfileConfNumber extends Info {

   private static final Logger logger = LogManager.getLogger( TeleProfileConfNumber.class );

   private static final Fields fields = new Fields( "PPS_TELE_PROFILE_CONF_NUMBERS" );

   public static final String PROFILE_ID = fields.primaryKey( "profile-id" );
   public static final String CONF_NUMBER = fields.addString( "conf-number", 1, 64 );
   public static final String LOCATION = fields.addString( "location", 1, 64 );
   public static final String NUMBER_TYPE = fields.addString( "number-type", 0, 64 );
   public static final String TOLL_FREE = fields.addBoolean( "toll-free" );
   public static final String LIST_ORDER = fields.addLong( "list-order" );
   static {
      fields.setKey( CONF_NUMBER );
      fields.setKey( LOCATION );
   }

   public TeleProfileConfNumber(){
	   
   }
   
   public TeleProfileConfNumber(Context ctx, Row row) {
      super( ctx, row );
   }
   
   public TeleProfileConfNumber(Row row) {
      super( row );
   }

   public TeleProfileConfNumber(Id profileId, String teleNumber, String location, String numberType) throws StatusException {
      this(profileId, teleNumber, location, numberType, false, -1);
   }

   /**
    * Booleans are stored as longs, 1 for true and 0 for false. A negative listOrder leaves
    * list-order unset, so the four-argument form, which passes -1, creates a number with no
    * ordering, while a listOrder of 0 is stored.
    */
   public TeleProfileConfNumber(Id profileId, String teleNumber, String location, String numberType, boolean tollFree, int listOrder) throws StatusException {
      set(PROFILE_ID, profileId);
      set(CONF_NUMBER, teleNumber);
      set(LOCATION, location);
      set(NUMBER_TYPE, numberType);
      set(TOLL_FREE, tollFree ? 1L : 0L);
      if (listOrder >= 0) {
         set(LIST_ORDER, listOrder);
      }
   }

   @Override
   protected Fields getFields() {
      return fields;
   }

   @Override
   protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {
   }

}
