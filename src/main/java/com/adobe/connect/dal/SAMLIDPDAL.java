/*
 * Runs SAML identity-provider queries: an account's IdP settings joined with its template, the
 * list of all IdPs, the templates an account may pick, a check for an already recorded nonce, and
 * a purge of expired assertion records.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;

public class SAMLIDPDAL {

	public static Row getIDPDetails(Context ctx,long accountID)throws Exception{
		String query = "select a.ACCOUNT_ID ,a.LOGIN_URL ,a.ENTITY_ID ,a.IDP_CERTIFICATE ,a.SSO_DOMAIN,";
		query += "a.ON_DEMAND_USER_PROVISIONING, a.SAML_TEMPLATE_ID as id , b.TEMPLATE_URL as template, a.DISABLED, ";
		query += "b.SAML_NAME from PPS_SAML_IDP a  inner join PPS_SAML_IDP_TEMPLATES b on a.SAML_TEMPLATE_ID = b.TEMPLATE_ID ";
		// The account filter sits in the inner join's ON clause, which for an inner join acts like
		// a WHERE condition. An IdP without a matching template row returns nothing.
		query += "and a.ACCOUNT_ID = ?";
		Statement ps = ctx.prepareStatement(query);
		ps.setLong(1,accountID);
		return ps.getRow();				
	}
	
	public static Rows getIDPList(Context ctx)throws Exception{
		Statement ps = ctx.prepareStatement("SELECT LOGIN_URL," +
				"ENTITY_ID,SSO_DOMAIN,ACCOUNT_ID,DISABLED,ON_DEMAND_USER_PROVISIONING from PPS_SAML_IDP");
		return ps.getRows();				
	}
	
	public static Rows getTemplatesDetails(Context ctx,long accountID)throws Exception{		
		// Templates owned by account 1 are returned alongside the given account's own, excluding
		// disabled ones.
		Statement ps = ctx.prepareStatement("SELECT TEMPLATE_ID as id , SAML_NAME from PPS_SAML_IDP_TEMPLATES where disabled is null and account_ID in (1,?)");
		ps.setLong(1,accountID);
		return ps.getRows();				
	}
	
	
	public static Row getNonceForReplayAttack(Context ctx , String accountID , String nonce)throws Exception{
		Statement ps = ctx.prepareStatement("SELECT ACCOUNT_ID " +
				" from PPS_SAML_ASSERTIONS where account_id = ? and saml_nonce = ?");
		ps.setLong(1,accountID);
		ps.setSensitiveString(2, nonce);
		return ps.getRow();
	}
	
	public static void cleanSAMLNonce(Context ctx)throws Exception{
		// GETUTCDATE compares expiry against the database's UTC clock, so every assertion past its
		// expiration time is deleted.
		Statement ps = ctx.prepareStatement("delete from PPS_SAML_ASSERTIONS where EXPIRATION_TIME < GETUTCDATE()");
		ps.executeUpdates();
	}
	
}
