/*
 * Models a social sign-in provider in PPS_IDP_SOCIAL_PROVIDER, keyed by social id and carrying a
 * name and a scope. The static block marks both NAME and SCOPE as subkeys after they are
 * registered. Instances come from a Row or an id, and validate adds no errors.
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

public class IDPSocialProvider extends Info
{
	@Override protected Fields getFields() { return fields; }
	
	static private final Logger logger = LogManager.getLogger(IDPSocialProvider.class);
	
	public IDPSocialProvider() {super(); }	
	public IDPSocialProvider(Row row) { super(row); }
	public IDPSocialProvider(Id socialProviderId) throws StatusException { set(ID, socialProviderId); }
	
	@Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {}
	
	private static final Fields fields = new Fields("PPS_IDP_SOCIAL_PROVIDER");
	public static final String ID			     = fields.primaryKey("social-id");
	public static final String NAME		   		 = fields.addString("name",1,60); //unique name for auth plugin service like "FACEBOOK"
	public static final String SCOPE			 = fields.addString("scope",1,60); //scope in plugin service for e.g. USER_FRIEND for facebook, userName etc

	static{
		// Runs after NAME and SCOPE are declared, since Java runs static code in textual order. It
		// changes the already registered entries by assignment rather than registering new ones.
		fields.fields.get(NAME).special = Info.Field.SUBKEY;
		fields.fields.get(SCOPE).special = Info.Field.SUBKEY;
	}	
}
