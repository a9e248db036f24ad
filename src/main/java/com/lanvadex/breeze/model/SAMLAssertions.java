/*
 * Describes records in PPS_SAML_ASSERTIONS, keyed by response id, each holding an account id, a
 * nonce declared with addSensitiveString, and an expiration time. Unlike the other records here,
 * it declares no creation or modification stamp. The constructors are empty, from a row, or with a
 * response id, and validate adds no errors.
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

public class SAMLAssertions extends Info {
  private static final Logger logger = LogManager.getLogger(SAMLAssertions.class);
  private static final Fields fields = new Fields("PPS_SAML_ASSERTIONS");
  public static final String RESPONSE_ID = fields.primaryKey("response-id");
  public static final String ACCOUNT_ID = fields.addId("account-id");
  /**
   * The nonce is bounded 1 to 100 and is the only field in these classes registered as sensitive.
   */
  public static final String SAML_NONCE = fields.addSensitiveString("saml-nonce", 1, 100);
  /**
   * EXPIRATION_TIME is a plain date, and nothing in this class compares it with the current time.
   */
  public static final String EXPIRATION_TIME = fields.addDate("expiration-time");

  @Override
  protected Fields getFields() {
    return fields;
  }
  
  public SAMLAssertions() { }
  
  public SAMLAssertions(Row row) { super(row); }
  
  public SAMLAssertions(Id id) throws StatusException {
      set(RESPONSE_ID, id);
  }

  /* (non-Javadoc)
   * @see com.lanvadex.airspeed.Info#validate(com.lanvadex.airspeed.Context, java.util.List)
   */
  @Override
  protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {

  }

}
