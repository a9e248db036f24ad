/*
 * Holds one conference phone number offered by a provider, kept in the
 * PPS_TELE_PROVIDER_CONF_NUMBERS field set through Info. Its shape matches the profile-level
 * number record, but it has no type, toll-free or ordering fields.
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

public class TeleProviderConfNumber extends Info {

   private static final Logger logger = LogManager.getLogger( TeleProviderConfNumber.class );

   private static final Fields fields = new Fields( "PPS_TELE_PROVIDER_CONF_NUMBERS" );

   public static final String PROVIDER_ID = fields.primaryKey( "provider-id" );
   public static final String CONF_NUMBER = fields.addString( "conf-number", 1, 64 );
   public static final String LOCATION = fields.addString( "location", 1, 64 );

   static {
      // conf-number and location are flagged as keys alongside the provider-id primary key.
      fields.setKey( CONF_NUMBER );
      fields.setKey( LOCATION );
   }

   public TeleProviderConfNumber(){
	   
   }
   
   public TeleProviderConfNumber(Context ctx, Row row) {
      super( ctx, row );
   }
   
   public TeleProviderConfNumber(Row row) {
      super( row );
   }

   /**
    * Sets the three fields that make up the primary key and the setKey fields; any failure from
    * set propagates as a StatusException and aborts construction.
    */
   public TeleProviderConfNumber(Id providerId, String teleNumber, String location) throws StatusException{
      set( PROVIDER_ID, providerId);
	   //specify the teleconference number
      set( CONF_NUMBER, teleNumber);
      set( LOCATION, location );
   }

   @Override
   protected Fields getFields() {
      return fields;
   }

   @Override
   protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {
   }

}
