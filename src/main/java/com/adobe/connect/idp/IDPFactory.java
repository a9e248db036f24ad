/*
 * Resolves the identity provider for a request. The id comes either from the account's ACL field
 * or from a field name and value pair, then that IDP's field rows are loaded into a name-to-value
 * map and an OAuth instance is built when the type field is "oauth". Only the ACL path goes
 * through the static cache, keyed by database id; the field-value path builds a new instance on
 * each call. clearIDPCache removes one entry so the next ACL lookup reloads it.
 */
package com.adobe.connect.idp;

import com.adobe.connect.dal.IDPDAL;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FieldManager;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.IDPField;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IDPFactory {
	private static final Logger logger = LogManager.getLogger( IDPFactory.class );
	/**
	 * Keyed by the IDP database id and shared across threads through a synchronized HashMap; entries stay
	 * until clearIDPCache removes them.
	 */
	private static Map<Long, IDP> m_idpMap = Collections.synchronizedMap(new HashMap<Long, IDP>()); 
	
	public static IDP getIDP(Context ctx) throws Exception{
		Id IDPId;
		try
		{			
			// A missing IDP id is logged and the NoData exception rethrown unchanged.
			IDPId = IDPDAL.getIdpIDFromAclField(ctx);	
		}
		catch(StatusException.NoData e)
		{
			logger.error("IDP exception - This account-id(acl-id) is not configured with a valid idp-id");
			throw e;
		}
		
		return getCachedIDPById(ctx, IDPId);
	}
	
	public static IDP getIDP(Context ctx, String fieldName, String fieldValue) throws Exception{
		Id IDPId;
		try
		{
			// Turns the field name into its numeric id; an unknown name raises Invalid.Format,
			// which is logged and rethrown below.
			long val = FieldManager.getId(fieldName, new StatusException.Invalid.Format("field-id", 4));
			// Wraps the raw long in an Id, since getIdpId takes an Id.
			Id fieldId=new com.lanvadex.airspeed.Id() {
				private final long value = val;
				public long getDatabaseId() {
					return value;
				}
			};
			
			Rows ids = IDPDAL.getIdpId(ctx, fieldId, fieldValue);
			// More than one matching configuration is rejected with TooMuchData rather than
			// picking one.
			if (ids.rowCount() > 1){
				String errMsg = "IDP exception - More than one IDP configuration" +
						" fulfil the condition: " + fieldName + " = " + fieldValue;
				logger.error(errMsg);
				throw new StatusException.TooMuchData();
			}
			
			IDPId = ids.getRow().getId(FieldName.AF_IDP_ID);
		}
		catch(StatusException.Invalid.Format e)
		{
			logger.error("IDP exception - Reqired field does not exist: " + fieldName);
			throw e;
		}
		catch(StatusException.NoData e)
		{
			logger.error("IDP exception - Not found IDP configuration which fulfill the condition: " + fieldName + " = " + fieldValue);
			throw e;
		}
		
		// This path skips m_idpMap and builds a new instance each time.
		return getIDPById(ctx, IDPId);
	}
	
	private static IDP getIDPById(Context ctx, Id IDPId) throws Exception{
		IDP idpInfo = null;
		Rows IDPProps = IDPDAL.getIdpFieldInfo(ctx, IDPId);
		Iterator<Row> IDPPropIterator=IDPProps.iterator();
		Map<String,String> IDPPropsMap = new HashMap<String,String>();
		while (IDPPropIterator.hasNext()){
			Row IDPProp=IDPPropIterator.next();
			// Each row maps its FIELD_ID to its VALUE; if a field id repeats, the last row wins.
			IDPPropsMap.put(IDPProp.getString(IDPField.FIELD_ID), IDPProp.getString(IDPField.VALUE));
		}
		// Any type other than "oauth" leaves idpInfo null, and null is returned.
		if (IDPPropsMap.get(FieldName.AF_IDP_TYPE).equals( IDP.SupportedTypes )) {
			idpInfo = new OAuth(IDPPropsMap);
		}
		return idpInfo;
	}
	
	private static IDP getCachedIDPById(Context ctx, Id IDPId) throws Exception{
		IDP idpInfo = m_idpMap.get( IDPId.getDatabaseId() );
		
		try
		{
			if(idpInfo == null)
			{
				idpInfo = getIDPById(ctx, IDPId);

				// Stored under the database id, the same key clearIDPCache takes.
				m_idpMap.put(IDPId.getDatabaseId(), idpInfo);
			}
			
			return idpInfo;
		}
		catch(IDPException exception)
		{
			throw exception;
		}
		
	}
	
	public static void clearIDPCache( Long idpID ) throws Exception
	{
		// Removing an id that is not cached does nothing.
		m_idpMap.remove( idpID );
	}
	
}
