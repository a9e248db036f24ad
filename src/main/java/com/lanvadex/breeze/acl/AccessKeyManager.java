/*
 * Registers three access-key actions and offers two static key checks. accesskey-update fills in a
 * missing key value, parent ACL and expiry before storing the key. temp-accesskey-info derives a
 * value from the shared secret and the session cookie. accesskey-info lists an ACL's keys along
 * with each key's parent group. The two checkAccessKey overloads look a key up through ACLDAL and
 * either return it or throw a no-access status.
 */
package com.lanvadex.breeze.acl;

import com.adobe.connect.dal.ACLDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.SecureHashUtil;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.model.AccessKey;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;

import java.util.Date;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AccessKeyManager
    extends ActionDispatcher
{
    private static final Logger logger = LogManager.getLogger(AccessKeyManager.class);

    // handlers register themselves on construction
    static
    {
        new AccessKeyUpdate();
        new TemporaryAccessKeyInfo();
        new AccessKeyInfo();
    }

	private static class AccessKeyUpdate
	    extends ActionHandler
	{
		public String getName()
        {
            return "accesskey-update";
        }

        public int getUpdate()
        {
            return 0;
        }

        public long getAccess()
        {
            return 2;
        }

        public String getModuleId()
        {
            return "ACCESS_KEY";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
            throws Exception
        {
            // If the ACL resolves to a fetchable sco, MODIFY is checked against it; if no
            // sco exists, the NoData branch checks HOSTED_ADMIN instead.
            try
            {
                Sco sco = new Sco(new Acl(req).getId(Acl.ID));
                ctx.fetch(sco);
                ctx.checkPermissions(Context.Perm.MODIFY, new Acl(req));
            }
            
            catch (StatusException.NoData nd)
            {
                ctx.checkPermissions(Context.Perm.HOSTED_ADMIN, new Acl(req));
            }
            
            AccessKey accessKey = new AccessKey(req);
            
            // A missing or empty key value is replaced by a 16-character random string, so a
            // request may leave the key out and still store one.
            if (!accessKey.contains(AccessKey.ACCESS_KEY) || accessKey.getString(AccessKey.ACCESS_KEY).equals(""))
            {
                accessKey.set(AccessKey.ACCESS_KEY, SecureHashUtil.getRandomString(16));
            }
            
            // The check runs only when "optional" is present and false. In that case at least one
            // of the expiry date or the parent ACL id must be non-empty. For example,
            // optional=false with no expiry and an empty parent id throws Missing, and the error
            // names the parent ACL field.
            if (req.contains("optional") && !req.getBoolean("optional") && 
                    !(req.contains(AccessKey.DATE_EXPIRED) 
                        && req.getString(AccessKey.DATE_EXPIRED).length() != 0)
                        && !(req.contains(AccessKey.PARENT_ACL_ID)
                                && req.getString(AccessKey.PARENT_ACL_ID).length() != 0)
                        )
            {
                throw new StatusException.Invalid.Missing(req.realName(AccessKey.PARENT_ACL_ID), 4);
            }
            
            
            // The request, not accessKey, is tested here. A blank parent id defaults to the key's
            // own ACL id.
            if (!req.contains(AccessKey.PARENT_ACL_ID) || req.getString(AccessKey.PARENT_ACL_ID).equals(""))
            {
                accessKey.set(AccessKey.PARENT_ACL_ID, accessKey.getId(AccessKey.ACL_ID));
            }
            
            // An absent or empty expiry is stored as an explicit null date rather than left unset.
            if (!req.contains(AccessKey.DATE_EXPIRED) || req.getString(AccessKey.DATE_EXPIRED).equals(""))
            {
            	accessKey.set(AccessKey.DATE_EXPIRED,(Date)null);
            }

            ctx.update(accessKey);
        }
	}
    
	private static class TemporaryAccessKeyInfo
	    extends ActionHandler
	{
		
		@Override
		public String getName()
		{
            return "temp-accesskey-info";
		}

		@Override
        public int getUpdate()
        {
            return 1;
        }

        @Override
        public long getAccess()
        {
            return 5;
        }

        @Override
        public String getModuleId()
        {
            return "ACCESS_KEY";
        }
        
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception 
        {
            // The output is SHA-256 of the shared secret, a space and the cookie. The same cookie
            // and secret therefore always produce the same value.
            String ticket = ctx.getCookie();
            Row tempKey = Row.emptyRow();
            tempKey.set("temp-access-key",
                    TextUtil.generateMessageDigest(
                            ConfigProperty.connectSharedSecret+" "+ticket,
                            "SHA-256")
            );
            resp.add("temp-access-key", tempKey);
        }
	}
	
    private static class AccessKeyInfo
        extends ActionHandler
    {
        public String getName()
        {
            return "accesskey-info";
        }

        public int getUpdate()
        {
            return 1;
        }

        public long getAccess()
        {
            return 1L;
        }

        public String getModuleId()
        {
            return "ACCESS_KEY";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
            throws Exception
        {
            AccessKey key = new AccessKey(req);
            Id acl = key.getId(AccessKey.ACL_ID);

            ctx.checkPermissions(Context.Perm.VIEW, acl);

            // The VIEW check above must pass before any rows are read.
            Rows keys = ctx.fetchRows(key);
            for (Iterator iter = keys.iterator(); iter.hasNext();)
            {
                Row row = (Row)iter.next();
                // Each row's parent ACL id is fetched as a principal. Any StatusException is
                // swallowed, so a key whose parent cannot be fetched is still listed, just without
                // a group entry.
                Principal group = new Principal(row.getId(AccessKey.PARENT_ACL_ID));
                try
                {
                    resp.add("access-key-group", ctx.fetch(group));
                }
                
                catch (StatusException se)
                {
                }
            }
            
            // The group rows are added one per key during the loop, before this single access-keys
            // list.
            resp.add("access-keys", "access-key", keys);
        }
    }
    

    /**
     * this will cross check if the access key ues is with corresponing action
     * @param ctx context
     * @param key user supplied key
     * @param action action that he wnats to perform
     * @return access key row
     * @throws Exception will throw status exception on exception
     */
    public static AccessKey checkAccessKey( Context ctx, String key, String action) throws Exception
	{
    	// Any failure in the lookup or while reading ACTION leaves ak_action null. That case ends
    	// in NoAccess instead of propagating the original exception.
    	AccessKey row = null;
        String ak_action = null;
    	try
    	{
    	    row =  ACLDAL.getAccessKey( ctx , key);
    	    ak_action = row.getString(AccessKey.ACTION);
    	}
    	catch (Exception e)
    	{
    	    ak_action = null;
    	}
    	    
		// A null action accepts a key whose action is anything non-null. Otherwise the two actions
		// must be equal. For example, action "view" against a stored "edit" throws NoAccess.
		if ( ak_action != null  && (action == null || action.equals(ak_action)))
		{
		    return row;
		}
		else
            throw new StatusException.NoAccess();
	}
    
    /**
     * this will check if the access key exists and belongs to the given acl
     * 
     */
    public static AccessKey checkAccessKey(Context ctx, Id aclId, String key) throws Exception
    {
    	// A key that is not found (NoData) becomes Denied. Other exceptions from the lookup
    	// propagate unchanged.
    	try
		{
    	    AccessKey accessKey = ACLDAL.getAccessKey(ctx,key);
    	    // A key that belongs to an ACL other than aclId is rejected with Denied even though it
    	    // exists.
    	    if(accessKey.getId(AccessKey.ACL_ID).getDatabaseId()!= aclId.getDatabaseId()) throw new StatusException.NoAccess.Denied();
    	    return accessKey;
    	}
    	catch (StatusException.NoData nd)
    	{
    	    throw new StatusException.NoAccess.Denied();
    	}
	    
    }

}
