package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Settings are specific to each provider. These values are defined for the particular needs of each provider and may not be required by all providers. 
 * Eg. username. password etc 
 *
 */
public class TeleProviderSetting extends Info {

   private static final Logger logger = LogManager.getLogger( TeleProviderSetting.class );

   /**
    * This table name is the same as the one TeleProviderConfNumber uses.
    */
   private static final Fields fields = new Fields( "PPS_TELE_PROVIDER_CONF_NUMBERS" );

   public static final String PROVIDER_ID = fields.primaryKey( "provider-id" );
   public static final String SETTING_NAME = fields.addString( "setting-name", 1, 128 );
   /**
    * The value is stored under the column name "location", which may be empty up to 512
    * characters.
    */
   public static final String SETTING_VALUE = fields.addString( "location", 0, 512 );

   static {
      fields.setKey( SETTING_NAME );
      // The value is also set as a key column, so the same name with a different value counts as a
      // separate row.
      fields.setKey( SETTING_VALUE );
   }

   public TeleProviderSetting(){
	   
   }
   
   public TeleProviderSetting(Context ctx, Row row) {
      super( ctx, row );
   }
   
   public TeleProviderSetting(Row row) {
      super( row );
   }

   public TeleProviderSetting(Id providerId, String settingName, String settingValue) throws StatusException{
      set( PROVIDER_ID, providerId);
	   //specify the setting name
      set( SETTING_NAME, settingName);
      set( SETTING_VALUE, settingValue );
   }

   @Override
   protected Fields getFields() {
      return fields;
   }

   @Override
   protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {
   }

}
