/*
 * Describes a telephony provider as a record in the PPS_TELE_PROVIDERS field set, built on Info.
 * The static initialisers register every field and then attach enums, each pairing a stored
 * numeric code with a label whose String is kept in a public constant. adaptor-id is flagged with
 * setKey beside the provider-id primary key. Constructors either load a stored Row or set the id,
 * and optionally the name and class name, for a new record.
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

public class TeleProvider extends Info  {

   private static final Logger logger = LogManager.getLogger( TeleProvider.class );

   private static final Fields fields = new Fields( "PPS_TELE_PROVIDERS" );

   public static final String PROVIDER_ID = fields.primaryKey("provider-id");
   public static final String CLASSNAME = fields.addString("class-name", 0, 256);
   public static final String ADAPTOR_ID = fields.addString("adaptor-id", 1, 64);
   public static final String NAME = fields.addString("name", 1, 64);
   public static final String INFO_URL = fields.addString("info-url", 0, 1024);
   public static final String PROVIDER_TYPE = fields.addLong("provider-type");
   public static final String DISABLED = fields.addDisabled();
   /**
    * Stored as a single character code; ENUM_STATUS below lists the two codes it may take.
    */
   public static final String PROVIDER_STATUS = fields.addChar("provider-status");
   public static final String DEFAULT_RECORDING_SOURCE = fields.addLong("default-recording-source");
   public static final String TOKEN_PREFIX = fields.addString("token-prefix", 1, 8);
   public static final String TOKEN_POSTFIX = fields.addString("token-postfix", 1, 8);
   public static final String TOKEN_LENGTH = fields.addLong("token-length");
   public static final String MAX_SUB_CONFS = fields.addLong("max-sub-confs");
   public static final String MAX_USERS_PER_SUB_CONF = fields.addLong("max-users-per-sub-conf");
   public static final String USE_PROVIDER_UV = fields.addLong("use-provider-uv");
   public static final String USE_BACKUP_PROVIDER = fields.addLong("use-backup-provider");

   /**
    * Each add pairs a stored code with a label, for example code 1 with "xml-conf", and the String
    * it returns is kept as the public constant.
    */
   public static final Enum ENUM_TYPE = fields.addEnum(PROVIDER_TYPE);
   public static final String TYPE_INTEGRATED = ENUM_TYPE.add(0L, "integrated");
   public static final String TYPE_XML_CONF = ENUM_TYPE.add(1L, "xml-conf");
   public static final String TYPE_USER_CONF = ENUM_TYPE.add(2L, "user-conf");

   public static final Enum ENUM_STATUS = fields.addEnum(PROVIDER_STATUS);
   public static final String STATUS_ENABLED = ENUM_STATUS.add(69L, "enabled");
   public static final String STATUS_DISABLED = ENUM_STATUS.add(68L, "disabled");

   public static final Enum ENUM_DEFAULT_RECORDING_SOURCE = fields.addEnum(DEFAULT_RECORDING_SOURCE);
   public static final String RECORDING_SOURCE_AUDIO_BRIDGE = ENUM_DEFAULT_RECORDING_SOURCE.add(0L, "audio-bridge");
   public static final String RECORDING_SOURCE_ADAPTOR = ENUM_DEFAULT_RECORDING_SOURCE.add(1L, "adaptor");

   /**
    * use-provider-uv and use-backup-provider are long fields whose enums name code 0 "false" and
    * code 1 "true", so they act as yes-or-no settings while being stored as numbers.
    */
   public static final Enum ENUM_USE_PROVIDER_UV = fields.addEnum(USE_PROVIDER_UV);
   public static final String STATUS_DISABLE_PROVIDER_UV = ENUM_USE_PROVIDER_UV.add(0L, "false");
   public static final String STATUS_ENABLE_PROVIDER_UV = ENUM_USE_PROVIDER_UV.add(1L, "true");

   public static final Enum ENUM_BACKUP_PROVIDER = fields.addEnum(USE_BACKUP_PROVIDER);
   public static final String DISABLE_BACKUP_SIP_PROVIDER = ENUM_BACKUP_PROVIDER.add(0L, "false");
   public static final String ENABLE_BACKUP_SIP_PROVIDER = ENUM_BACKUP_PROVIDER.add(1L, "true");

   static {
      // Flags adaptor-id as a key in addition to the provider-id primary key; it runs only after
      // the field initialisers above, because static initialisers execute in textual order.
      fields.setKey( ADAPTOR_ID );
   }

   public TeleProvider(){
	   
   }
   
   public TeleProvider(Context ctx, Row row) {
      super( ctx, row );
   }
   
   public TeleProvider(Row row) {
      super( row );
   }
   
   public TeleProvider(Id providerId, String providerName) throws StatusException{
	   
      set(PROVIDER_ID, providerId);
	   //specify the name of the provider
      set(NAME, providerName);
   }

   /**
    * Takes the id as a String, handing set a different argument type than the Id overloads;
    * nothing else is set.
    */
   public TeleProvider(String providerId) throws StatusException{
      set(PROVIDER_ID, providerId);
   }

   public TeleProvider(Id providerId) throws StatusException{
      set(PROVIDER_ID, providerId);
   }

   /**
    * Extends the id-and-name form by also setting class-name.
    */
   public TeleProvider(Id providerId, String providerName, String classname) throws StatusException{
      set(PROVIDER_ID, providerId);
      //specify the name of the provider
      set(NAME, providerName);
      set(CLASSNAME, classname);
   }

   @Override
   protected Fields getFields() {
      return fields;
   }

   @Override
   protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {
   }

}
