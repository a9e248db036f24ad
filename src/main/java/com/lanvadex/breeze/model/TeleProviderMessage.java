/*
 * Stores localised message text for a provider in the PPS_TELE_PROVIDER_MESSAGES field set, with
 * provider-id as the primary key and message-code and lang-id flagged as keys. No Row or
 * no-argument constructor is declared, so every instance is built from explicit values.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

public class TeleProviderMessage extends Info {

   private static final Fields fields = new Fields( "PPS_TELE_PROVIDER_MESSAGES" );

   public static final String PROVIDER_ID = fields.primaryKey("provider-id");
   public static final String MESSAGE_CODE = fields.addString("message-code", 1, 128);
   public static final String LANG_ID = fields.addString("lang-id", 1, 32);
   public static final String MESSAGE_TEXT = fields.addString("message-text", 1, 512);

   static {
      fields.setKey( MESSAGE_CODE );
      fields.setKey( LANG_ID );
   }

   public TeleProviderMessage(Id messageId, Id providerId, String messageCode, String langId, String messageText) throws StatusException{
      set(PROVIDER_ID, providerId);
      set(MESSAGE_CODE, messageCode);
      set(LANG_ID, langId);
      set(MESSAGE_TEXT, messageText);
   }

   /**
    * Sets provider, code, language and text, which are all four fields this record declares.
    */
   public TeleProviderMessage(Id providerId, String messageCode, String langId, String messageText) throws StatusException{
      set(PROVIDER_ID, providerId);
      set(MESSAGE_CODE, messageCode);
      set(LANG_ID, langId);
      set(MESSAGE_TEXT, messageText);
   }

   @Override
   protected Fields getFields() {
      return fields;
   }

   /**
    * Declared with a raw List and throws Exception, unlike the generic form used by the sibling
    * records.
    */
   @Override
   protected void validate(Context ctx, List es) throws Exception {

   }
}
