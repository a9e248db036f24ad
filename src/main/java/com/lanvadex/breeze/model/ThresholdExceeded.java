/*
 * Records a threshold-exceeded entry in the PPS_THRESHOLD_EXCEEDED field set: the acl, quota and
 * sco ids involved, the record date, the peak used, the threshold-pct and threshold-absolute
 * limits, and a count.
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

public class ThresholdExceeded extends Info {

   private static final Logger logger = LogManager.getLogger( ThresholdExceeded.class );

   private static final Fields fields = new Fields( "PPS_THRESHOLD_EXCEEDED" );

   /**
    * Registered with addKey rather than primaryKey, unlike the other records here, and it is the
    * only field the Id constructor sets.
    */
   public static final String THRESHOLD_RECORD_ID =  fields.addKey( "threshold-record-id");
   public static final String ACL_ID =  fields.addId( "acl-id");
   public static final String QUOTA_ID =  fields.addId( "quota-id");
   public static final String RECORD_DATE =  fields.addDate( "record-date");
   public static final String SCO_ID =  fields.addId( "sco-id");
   public static final String PEAK_USED =  fields.addLong( "peak-used" );
   public static final String THRESHOLD_PCT =  fields.addLong( "threshold-pct" );
   public static final String THRESHOLD_ABSOLUTE =  fields.addLong( "threshold-absolute" );
   public static final String COUNT =  fields.addLong( "count" );

   @Override
   protected Fields getFields() {
      return fields;
   }

   public ThresholdExceeded(){
	   
   }
   
   /**
    * Builds from a stored Row; unlike most of its siblings, this record has no Context-taking
    * variant.
    */
   public ThresholdExceeded(Row row) {
      super( row );
   }

   public ThresholdExceeded(Id id) throws StatusException {
      set( THRESHOLD_RECORD_ID, id );
   }

   @Override
   protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {
   }

}
