/*
 * Describes a SIP device: device id, name, SIP address, account id, user name, password, a
 * disabled field and a resolution string, declared on one static Fields schema that getFields
 * returns to Info.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;

import java.util.List;

public class SipDevice extends Info {

   // ----------------------------------------------------------------------

   private static final Fields fields = new Fields("PPS_SIP_DEVICES");

   public  static final String DEVICE_ID        = fields.primaryKey("device-id");
   public  static final String DEVICE_NAME      = fields.addString("device-name",1,128);
   public  static final String SIP_ADDRESS      = fields.addString("sip-address",1,128);
   public  static final String ACCOUNT_ID       = fields.addId("account-id");
   public  static final String USER_NAME        = fields.addString("user-name",0,128);
   public  static final String PASSWORD         = fields.addString("password",0,128);
   /**
    * addDisabled takes no name, like the same call in Tag and TagGroup.
    */
   public  static final String DISABLED         = fields.addDisabled();
   public  static final String RESOLUTION       = fields.addString("resolution",0,64);
   // ----------------------------------------------------------------------
   // implementation

   @Override protected Info.Fields getFields() { return fields; }

   // ----------------------------------------------------------------------
   // construction

   public SipDevice() {}
   public SipDevice(Row row) { super(row); }

   /**
    * Declares the broad Exception rather than StatusException, and sets only DEVICE_ID.
    */
   public SipDevice(Id deviceId) throws Exception { set(DEVICE_ID,deviceId); }
   

   // ----------------------------------------------------------------------

   @Override protected void validate(Context ctx, List es) throws java.lang.Exception {}

}
