/*
 * Defines a configurable input field belonging to a provider, stored in the
 * PPS_TELE_PROVIDER_FIELDS field set through Info. field-id is the primary key and provider-id a
 * subkey tying the field to its provider; unlike the other provider records, no setKey calls are
 * made here. Enums map the numeric input-type and display-in-meeting codes to labels, and flags
 * such as required, hidden and xml-configured are boolean fields.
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

public class TeleProviderField extends Info {

   private static final Logger logger = LogManager.getLogger( TeleProviderField.class );

   private static final Fields fields = new Fields( "PPS_TELE_PROVIDER_FIELDS" );

   public static final String FIELD_ID = fields.primaryKey("field-id");
   public static final String PROVIDER_ID = fields.addSubkey("provider-id");
   public static final String DISPLAY_IN_MEETING = fields.addLong("display-in-meeting");
   public static final String REQUIRED = fields.addBoolean("required");
   public static final String USER_SPECIFIED = fields.addBoolean("user-specified");
   public static final String INPUT_TYPE = fields.addLong("input-type");
   public static final String IS_HIDDEN = fields.addBoolean("is-hidden");
   public static final String NAME = fields.addString("name", 1, 64);
   public static final String IS_XML_CONFIGURED = fields.addBoolean("is-xml-configured");
   public static final String DISABLED = fields.addDisabled();

   /**
    * Codes 0 to 3 map to labels, for example code 2 to "textarea" even though the constant is
    * named INPUT_TYPE_LONG_TEXT.
    */
   public static final Enum ENUM_INPUT_TYPE = fields.addEnum(INPUT_TYPE);
   public static final String INPUT_TYPE_TEXT = ENUM_INPUT_TYPE.add(0L, "text");
   public static final String INPUT_TYPE_PASSWORD = ENUM_INPUT_TYPE.add(1L, "password");
   public static final String INPUT_TYPE_LONG_TEXT = ENUM_INPUT_TYPE.add(2L, "textarea");
   public static final String INPUT_TYPE_URL = ENUM_INPUT_TYPE.add(3L, "url");

   public static final Enum ENUM_DISPLAY_IN_MEETING = fields.addEnum(DISPLAY_IN_MEETING);
   public static final String DISPLAY_IN_MEETING_NONE = ENUM_DISPLAY_IN_MEETING.add(0L, "none");
   public static final String DISPLAY_IN_MEETING_HOSTS = ENUM_DISPLAY_IN_MEETING.add(1L, "hosts");
   public static final String DISPLAY_IN_MEETING_PARTICIPANTS = ENUM_DISPLAY_IN_MEETING.add(2L, "participants");

   public TeleProviderField(){
	   
   }
   
   public TeleProviderField(Context ctx, Row row) {
      super( ctx, row );
   }
   
   public TeleProviderField(Row row) {
      super( row );
   }

   /**
    * Sets only the two identifying ids, leaving every descriptive field unset.
    */
   public TeleProviderField(Id fieldId, Id providerId) throws StatusException {
      set(FIELD_ID, fieldId);
      set(PROVIDER_ID, providerId);
   }

   /**
    * displayInMeeting and inputType are Strings handed to set for long fields that carry enums,
    * and the enums above define the labels available for them. isRequired and userSpecified become
    * 1 or 0. is-hidden, is-xml-configured and disabled are not set here.
    */
   public TeleProviderField(Id fieldId, Id providerId, String displayInMeeting, boolean isRequired, boolean userSpecified, String inputType, String name) throws StatusException {
      set(PROVIDER_ID, providerId);
      set(FIELD_ID, fieldId);
      set(DISPLAY_IN_MEETING, displayInMeeting);
      set(REQUIRED, isRequired ? 1L : 0L);
      set(USER_SPECIFIED, userSpecified ? 1L : 0L);
      set(INPUT_TYPE, inputType);
      set(NAME, name);
   }

   @Override
   protected Fields getFields() {
      return fields;
   }

   @Override
   protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {
   }

}
