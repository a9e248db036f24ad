/*
 * Exposes identity-provider settings and social-login links as named request actions: each nested
 * handler declares its action name, an update flag, an access level and the "ACL" module, and its
 * execute method reads the request, checks permissions through Context, calls IDPDAL or
 * IDPSocialProviderDAL, and writes through ctx.update, insert or delete. Handlers that take rows
 * stop at the first row missing a required key; earlier rows have already been written by then. A
 * social link is keyed by account, social provider and event, where an event database id of -1
 * means the link applies to the whole account. idp-social-update checks every row first, then
 * sends the rows it wants added to idp-social-create and the rows it wants removed to
 * idp-social-delete through ctx.dispatch, so those handlers check permissions again. The static
 * block creates one instance of each handler when the class loads.
 */
package com.adobe.connect.idp;

import com.adobe.connect.dal.IDPDAL;
import com.adobe.connect.dal.IDPSocialProviderDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.IDPField;
import com.lanvadex.breeze.model.IDPSocialProvider;
import com.lanvadex.breeze.model.IDPSocialProviderDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class list all API related to IDP
 */
public class IDPManager extends ActionDispatcher
{
	/**
	 * Used by idp-field-update and by the permission fallback in idp-social-create and
	 * idp-social-delete, which logs before it rethrows.
	 */
	private final static Logger logger = LogManager.getLogger(IDPManager.class);
    /**
     * Row key read as a boolean by idp-social-update to choose between enabling and disabling a
     * link; idp-social-create and idp-social-delete only test whether it is present, as one of two
     * keys that open the limited-admin permission fallback.
     */
    public static final String SOC_ENABLE = "socEnable";

	/**
	 * oauth-fields
	 */
	private static class OAuthFields extends ActionHandler
	{
		public String getName()
		{
			return "oauth-fields";
		}


		public int getUpdate()
		{
			return 1;
		}


		public long getAccess()
		{
			return 1L;
		}

        @Override
        public String getModuleId() {
            return "ACL";
        }


		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
		    throws Exception
		{
			// Returns every field IDPDAL.getFieldsLike matches for the pattern "oauth", under the
			// "oauth-fields" container.
			resp.add("oauth-fields", "field", IDPDAL.getFieldsLike(ctx, "oauth"));
		}
	}


	/**
	 * idp-create
	 */
	private static class IDPCreate extends ActionHandler
	{
		public String getName()
		{
			return "idp-create";
		}


		public int getUpdate()
		{
			return 1;
		}


		public long getAccess()
		{
			return 5L;
		}

        @Override
        public String getModuleId() {
            return "ACL";
        }


		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
		    throws Exception
		{
			// Check permissions
			ctx.checkPermissions(Context.Perm.MODIFY, ctx.getAccount());

			// Set values
			IDPField field = new IDPField();
			String fName = req.getString(IDPField.FIELD_ID);
			String value = req.getString(IDPField.VALUE);
			IDPDAL.getFieldName(ctx, req.getId(IDPField.FIELD_ID));

			// Only the IdP-name field with a non-empty value is accepted; any other field, or a
			// null or empty value, is reported as a missing IdP name.
			if (fName.equals(FieldName.AF_IDP_NAME) && (value != null) && (value.length() > 0))
			{
                // Looks for an IdP that already has this name and returns it, so repeating the
                // call with the same name never stores a second copy.
                try {
                    resp.add("idp-fields", "field", IDPDAL.getIdpId(ctx, req.getId(IDPField.FIELD_ID),
                            value));
                } catch (StatusException.NoData nd) {
                    // NoData means no IdP has this name yet: a new id is taken from ctx.getNextId,
                    // the name is stored, and the same lookup runs again so the response looks the
                    // same as when the IdP already existed. Example: creating "corp" twice inserts
                    // on the first call and only reads on the second.
                    field.set(IDPField.ID, ctx.getNextId());
                    field.set(IDPField.FIELD_ID, fName);
                    field.set(IDPField.VALUE, value);
                    ctx.update(field);
                    resp.add("idp-fields", "field", IDPDAL.getIdpId(ctx, req.getId(IDPField.FIELD_ID),
                            value));
                }
			} else
			{
			    throw new StatusException.Invalid.Missing(FieldName.AF_IDP_NAME, 0);
            }
		}
	}


	/**
	 * idp-field-info
	 */
	private static class IdpFieldInfo extends ActionHandler
	{
		public String getName()
		{
			return "idp-field-info";
		}


		public int getUpdate()
		{
			return 1;
		}


		public long getAccess()
		{
			return 1L;
		}

        @Override
        public String getModuleId() {
            return "ACL";
        }


		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
		    throws Exception
		{
			// The IdP is picked by the request's IDPField.ID value.
			resp.add("idp-fields", "field", IDPDAL.getIdpFieldInfo(ctx, req.getId(IDPField.ID)));
		}
	}


	/**
	 * idp-info
	 */
	private static class IdpInfo extends ActionHandler
	{
		public String getName()
		{
			return "idp-info";
		}


		public int getUpdate()
		{
			return 1;
		}


		public long getAccess()
		{
			return 2L;
		}

        @Override
        public String getModuleId() {
            return "ACL";
        }


		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
		    throws Exception
		{
			// Takes no request parameters; what is returned depends only on the context.
			resp.add("idp-info", "idp", IDPDAL.getIdpInfo(ctx));
		}
	}


	/**
	 * idp-field-update
	 */
	private static class IDPFieldUpdate extends ActionHandler
	{
		public String getName()
		{
			return "idp-field-update";
		}


		public int getUpdate()
		{
			return 0;
		}


		public long getAccess()
		{
			return 5L;
		}

        @Override
        public String getModuleId() {
            return "ACL";
        }


		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
		    throws Exception
		{
			// Check permissions
			ctx.checkPermissions(Context.Perm.MODIFY, ctx.getAccount());

            // When "optional" is true, the loop stops at the first row with no "field-id", so any
            // rows after it are ignored instead of being checked.
            boolean optional = (req.contains("optional") && req.getBoolean("optional"));

			List<StatusException> validationErrors = new ArrayList<StatusException>();
            Set<String> profileAssociationLogs = new HashSet<String>();

			// Set values
			Iterator i = req.getRows().iterator();
			// Each row is checked and written before the next row is read, so a row that throws
			// leaves the earlier rows already stored.
			while ( i.hasNext() )
			{
				Row row = (Row)i.next();
                if (optional && !row.contains("field-id"))
                    break;

				Id idpId = row.getId(IDPField.ID);
				Id fieldId = row.getId(IDPField.FIELD_ID);
				String fName = row.getString(IDPField.FIELD_ID);
				String value = row.getString(IDPField.VALUE);

				IDPField field = new IDPField();

				// validate IdpId
				try
				{
					// A lookup that finds nothing is reported as "no such item" for the IdP id; it
					// is not passed back to the caller as NoData.
					IDPDAL.getIdpName(ctx, idpId, field.getFieldId(FieldName.AF_IDP_NAME));
				}
				catch (StatusException.NoData e)
				{
					throw new StatusException.Invalid.NoSuchItem(FieldName.AF_IDP_ID, 1);
				}

				// Validate Fieldname
				Row fieldName = IDPDAL.getFieldName(ctx, fieldId);

				fieldName.getString(FieldName.XML_NAME);

				// Only OAuth fields, the IdP type and the IdP name may be changed; any other field
				// name fails with NotAllowed, which names that field.
				if (OAuth.isOAuthField(fName) || fName.equals(FieldName.AF_IDP_TYPE) || fName.equals(FieldName.AF_IDP_NAME))
				{
					field.set(IDPField.ID, idpId);
					field.set(IDPField.FIELD_ID, fieldId);
					field.set(IDPField.VALUE, value);

					if (fName.equals(FieldName.AF_IDP_TYPE))
					{
						// The type is checked before ctx.update, so a type other than "oauth" is
						// never stored.
						if (!value.equals("oauth"))
						{
							throw new StatusException.Invalid.NotAllowed(FieldName.AF_IDP_TYPE, 0);
						}
					}
					ctx.update(field);
                    // The cache for this IdP's database id is cleared after every write, so later
                    // reads pick up the new value.
                    IDPFactory.clearIDPCache(idpId.getDatabaseId());
				}
				else
				{
					throw new StatusException.Invalid.NotAllowed(fName, 0);
				}
			}

			if (validationErrors.size() > 0)
			{
				throw new StatusException.Invalid(validationErrors);
			}

            if (profileAssociationLogs.size() > 0)
            {
                for (String logMessage : profileAssociationLogs) {
                    logger.info(logMessage);
                }
            }
		}
	}


	/**
	 * idp-social-providers-info
	 */
	private static class IDPSocialProvidersInfo extends ActionHandler
	{
		public String getName()
		{
			return "idp-social-providers-info";
		}


		public int getUpdate()
		{
			return 1;
		}


		public long getAccess()
		{
			return 1L;
		}

        @Override
        public String getModuleId() {
            return "ACL";
        }

		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
		    throws Exception
		{
			// The Filter is built from the caller's own request, so its filter parameters narrow
			// the list.
			resp.add("idp-social-providers", "idp-social-provider", IDPSocialProviderDAL.getAllSupportedSocialProviders(ctx, new Filter(req)));
		}
	}


	/**
	 * idp-social-provider-delete
	 */
	private static class IDPSocialProviderDelete extends ActionHandler
	{
		public String getName()
		{
			return "idp-social-provider-delete";
		}


		public int getUpdate()
		{
			return 0;
		}


		public long getAccess()
		{
			return 2L;
		}

        @Override
        public String getModuleId() {
            return "ACL";
        }


		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
		    throws Exception
		{
			// Stops at the first row without a provider ID. Before each delete, the provider's
			// existence is checked, and a missing provider becomes "no such item" instead of
			// NoData.
			Iterator i = req.getRows().iterator();
			while ( i.hasNext() )
			{
				Row row = (Row)i.next();
				if (!row.contains(IDPSocialProvider.ID)) break;

				Id socialId = row.getId(IDPSocialProvider.ID);

				IDPSocialProvider socialProvider = new IDPSocialProvider();
				try
				{
					IDPSocialProviderDAL.getSupportedSocialProvider(ctx, socialId);
				}
				catch (StatusException.NoData e)
				{
					throw new StatusException.Invalid.NoSuchItem(IDPSocialProvider.ID, 1);
				}
				// The entity passed to ctx.delete carries only the ID.
				socialProvider.set(IDPSocialProvider.ID, socialId);
				ctx.delete(socialProvider);
			}
		}
	}


	/**
	 * idp-social-provider-create
	 */
	private static class IDPSocialProviderCreate extends ActionHandler
	{
		public String getName()
		{
			return "idp-social-provider-create";
		}


		public int getUpdate()
		{
			return 0;
		}


		public long getAccess()
		{
			return 2L;
		}

        @Override
        public String getModuleId() {
            return "ACL";
        }


		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
		    throws Exception
		{
			Iterator i = req.getRows().iterator();
			while ( i.hasNext() )
			{
				Row row = (Row)i.next();
				// Stops at the first row missing either the name or the scope.
				if (!row.contains(IDPSocialProvider.NAME) || !row.contains(IDPSocialProvider.SCOPE) ) break;

				String name = row.getString(IDPSocialProvider.NAME);
				String scope = row.getString(IDPSocialProvider.SCOPE);

				IDPSocialProvider socialProvider = new IDPSocialProvider();
				socialProvider.set(IDPSocialProvider.NAME, name);
				socialProvider.set(IDPSocialProvider.SCOPE, scope);
				ctx.update(socialProvider);
				// After the write, the provider is read back by its scope, so the response gets
				// one stored entry per row.
				resp.add("idp-social-providers", "idp-social-provider", IDPSocialProviderDAL.getSupportedSocialProviderByScope(ctx, scope));
			}
		}
	}


	/**
	 * idp-socials-info
	 */
    private static class IDPSocialsInfo extends ActionHandler {

        public String getName() {
            return "idp-socials-info";
        }


        public int getUpdate() {
            return 1;
        }


        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "ACL";
        }


        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception {

            // With no account in the request, the caller's own account is used.
            Id accountId = (req.contains(Account.ID)) ? req.getId(Account.ID) : ctx.getAccount();
            ActionRequest filterRequest = new ActionRequest(new HashMap(), ctx);
            Id eventId;
            boolean perEvent;
            if (req.contains(IDPSocialProviderDetails.EVENT_ID)) {
                eventId = req.getId(IDPSocialProviderDetails.EVENT_ID);
                // Only -1 means account-wide. Any other value, 0 included, asks for per-event
                // results.
                perEvent = eventId.getDatabaseId() != -1;
            } else {
                // With no event given, the event id is -1, the same value a caller can pass to
                // mean the account level.
                eventId = new Id() {
                    public long getDatabaseId() {
                        return -1;
                    }
                };
                perEvent = false;
            }
            // These filters go into a fresh request, so only the account and the event shape the
            // query; other parameters of the caller's request are ignored.
            filterRequest.set("filter-" + IDPSocialProviderDetails.ACCOUNT_ID, accountId);
            filterRequest.set("filter-" + IDPSocialProviderDetails.EVENT_ID, eventId);
            resp.add("idp-socials-info", "idp-social-provider", IDPSocialProviderDAL.getAllSocialProviders(ctx, new Filter(filterRequest), perEvent));
        }
    }


	/**
	 * idp-social-delete
	 */
    private static class IDPSocialDelete extends ActionHandler {

        public String getName() {
            return "idp-social-delete";
        }


        public int getUpdate() {
            return 0;
        }


        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "ACL";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception {
            Iterator i = req.getRows().iterator();
            while (i.hasNext()) {
                Row row = (Row) i.next();

                // A row without an account id acts on the caller's own account.
                Id accountId = (row.contains(Account.ID)) ? row.getId(Account.ID) : ctx.getAccount();
                Id eventId;
                if (row.contains(IDPSocialProviderDetails.EVENT_ID)) {
                    eventId = row.getId(IDPSocialProviderDetails.EVENT_ID);
                    // With a real event id, MODIFY is checked on the event. With -1, it is checked
                    // on the account.
                    if (eventId.getDatabaseId() != -1) {
                        ctx.checkPermissions(Context.Perm.MODIFY, eventId);
                    } else {
                        ctx.checkPermissions(Context.Perm.MODIFY, accountId);
                    }
                } else {
                    eventId = new Id() {
                        public long getDatabaseId() {
                            return -1;
                        }
                    };
                    // The limited-admin fallback only applies when the row has no event key at
                    // all. It needs both the login-same-as-email and socEnable keys in the row,
                    // and then checks CHANGE_LOGIN_PW_POLICY in place of MODIFY. In every other
                    // case the first failure is logged and rethrown.
                    try {
                        ctx.checkPermissions(Context.Perm.MODIFY, accountId);
                    } catch (Exception e) {
                        if (ctx.isLimitedAdmin() && (row.contains(FieldName.AF_LOGIN_SAME_AS_EMAIL))
                                && (row.contains(SOC_ENABLE)))
                            ctx.checkPermissions(Context.Perm.CHANGE_LOGIN_PW_POLICY, accountId);
                        else {
                            logger.info(getName() + ": checkPermissions failed");
                            throw e;
                        }
                    }
                }

                // The entity to delete is identified by all three keys: account, social id and
                // event.
                Id socialId = row.getId(IDPSocialProviderDetails.SOCIAL_ID);
                IDPSocialProviderDetails socialProviderDetails = new IDPSocialProviderDetails();
                socialProviderDetails.set(IDPSocialProviderDetails.ACCOUNT_ID, accountId);
                socialProviderDetails.set(IDPSocialProviderDetails.SOCIAL_ID, socialId);
                socialProviderDetails.set(IDPSocialProviderDetails.EVENT_ID, eventId);

                // A link that does not exist fails as "no such item" for the social id, before any
                // delete happens.
                try {
                    IDPSocialProviderDAL.getSocialProvider(ctx, accountId, socialId, eventId);
                } catch (StatusException.NoData e) {
                    throw new StatusException.Invalid.NoSuchItem(IDPSocialProviderDetails.SOCIAL_ID, 1);
                }
                ctx.delete(socialProviderDetails);
            }
        }
    }


	/**
	 * idp-social-create
	 */
    private static class IDPSocialCreate extends ActionHandler {

        public String getName() {
            return "idp-social-create";
        }


        public int getUpdate() {
            return 0;
        }


        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "ACL";
        }


        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception {
            Iterator i = req.getRows().iterator();
            while (i.hasNext()) {
                Row row = (Row) i.next();
                // Works out the account, event and permissions exactly as idp-social-delete does,
                // fallback included.
                Id accountId =( row.contains(Account.ID)) ? row.getId(Account.ID) : ctx.getAccount();
                Id eventId;
                if (row.contains(IDPSocialProviderDetails.EVENT_ID)) {
                    eventId = row.getId(IDPSocialProviderDetails.EVENT_ID);
                    if (eventId.getDatabaseId() != -1) {
                        ctx.checkPermissions(Context.Perm.MODIFY, eventId);
                    } else {
                        ctx.checkPermissions(Context.Perm.MODIFY, accountId);
                    }
                } else {
                    eventId = new Id() {
                        public long getDatabaseId() {
                            return -1;
                        }
                    };
                    try {
                        ctx.checkPermissions(Context.Perm.MODIFY, accountId);
                    } catch (Exception e) {
                        if (ctx.isLimitedAdmin() && (row.contains(FieldName.AF_LOGIN_SAME_AS_EMAIL))
                                && (row.contains(SOC_ENABLE)))
                            ctx.checkPermissions(Context.Perm.CHANGE_LOGIN_PW_POLICY, accountId);
                        else {
                            logger.info(getName() + ": checkPermissions failed");
                            throw e;
                        }
                    }
                }

                Id socialId = row.getId(IDPSocialProviderDetails.SOCIAL_ID);
                IDPSocialProviderDetails socialProviderDetails = new IDPSocialProviderDetails();
                socialProviderDetails.set(IDPSocialProviderDetails.ACCOUNT_ID, accountId);
                socialProviderDetails.set(IDPSocialProviderDetails.SOCIAL_ID, socialId);
                socialProviderDetails.set(IDPSocialProviderDetails.EVENT_ID, eventId);
                // Nothing here checks whether the link already exists. When idp-social-update
                // dispatches rows, it only sends ones whose lookup returned NoData.
                ctx.insert(socialProviderDetails);
            }
        }
    }

	/**
	 * idp-social-update
	 */
	private static class IDPSocialUpdate extends ActionHandler
	{
		public String getName()
		{
			return "idp-social-update";
		}


		public int getUpdate()
		{
			return 0;
		}


		public long getAccess()
		{
			return 1L;
		}

        @Override
        public String getModuleId() {
            return "ACL";
        }


		protected void execute(Context ctx, ActionRequest req, ActionResponse resp)
		    throws Exception
		{
            // The loop only collects rows into these lists and checks permissions; all create and
            // delete calls are dispatched after it, so a permission failure on any row stops the
            // request before anything is written.
            final List<Row> toCreate = new ArrayList<Row>();
            final List<Row> toDelete = new ArrayList<Row>();
            boolean anyEnabled = false;

            Iterator i = req.getRows().iterator();
            while (i.hasNext()) {
                Row row = (Row) i.next();

                // Rows without a social id are skipped with continue, unlike the other handlers,
                // which stop at such a row.
                if (!row.contains(IDPSocialProviderDetails.SOCIAL_ID)) continue;

                Id accountId = (row.contains(Account.ID)) ? row.getId(Account.ID) : ctx.getAccount();
                Id eventId;
                if (row.contains(IDPSocialProviderDetails.EVENT_ID)) {
                    eventId = row.getId(IDPSocialProviderDetails.EVENT_ID);
                } else {
                    eventId = new Id() {
                        public long getDatabaseId() {
                            return -1;
                        }
                    };
                }
                // Only a positive event id is checked as an event. 0 and -1 both fall back to the
                // account. Example: event id 0 checks MODIFY on the account here.
                Id anEventOrAccountId = (eventId.getDatabaseId() > 0) ? eventId : accountId;
                ctx.checkPermissions(Context.Perm.MODIFY, anEventOrAccountId);

                Id socialId = row.getId(IDPSocialProvider.ID);
                // true adds the link if it is missing; false removes it if it exists.
                boolean isCreate = row.getBoolean(SOC_ENABLE);

                if (isCreate) {
                    anyEnabled = true;
                    // If the lookup finds the link, it is already enabled and nothing is queued.
                    // NoData means it still has to be created.
                    try {
                        IDPSocialProviderDAL.getSocialProvider(ctx, accountId, socialId, eventId);
                    } catch (StatusException.NoData e) {
                        // Duplicate social ids are queued only once. Example: two rows that enable
                        // social id 7 give a single create.
                        if (!listContainsSocialId(toCreate, row.getLong(IDPSocialProviderDetails.SOCIAL_ID))) {
                            toCreate.add(row);
                        }
                    }
                } else {
                    // A link that is already absent needs no delete, so NoData is ignored here.
                    try {
                        Rows rows = IDPSocialProviderDAL.getSocialProvider(ctx, accountId, socialId, eventId);
                        if (rows.rowCount() > 0) {
                            if (!listContainsSocialId(toDelete, row.getLong(IDPSocialProviderDetails.SOCIAL_ID))) {
                                toDelete.add(row);
                            }
                        }
                    } catch (StatusException.NoData e) {
                    }
                }
            }
            if (!toCreate.isEmpty()) {
                // The queued rows keep all their original keys, socEnable and login-same-as-email
                // among them, so idp-social-create can still apply its permission fallback to
                // them.
                Rows rowsToCreate = new Rows() {
                    private final List<Row> m_list = toCreate;
                    public int rowCount() throws Exception {
                        return m_list.size();
                    }

                    public Iterator<Row> iterator() throws Exception {
                        return m_list.iterator();
                    }
                };
                ActionRequest createRequest = new ActionRequest(rowsToCreate, ctx);
                // Creates are dispatched before deletes and share the same response.
                ctx.dispatch("idp-social-create", createRequest, resp);
            }
            else if(req.contains("fid-social-for-events-disabled") &&
                    (!req.getBoolean("fid-social-for-events-disabled")) && !anyEnabled) {
                // This runs only when nothing needs creating, the disabled-for-events flag is
                // present and false, and no row asked to enable. It throws before the delete step,
                // so no queued deletes run. Example: every row disables, with the flag false,
                // gives NoData and no deletions.
                throw new StatusException.NoData();
            }

            if (!toDelete.isEmpty()) {
                Rows rowsToDelete = new Rows() {
                    private final List<Row> m_list = toDelete;
                    public int rowCount() throws Exception {
                        return m_list.size();
                    }

                    public Iterator<Row> iterator() throws Exception {
                        return m_list.iterator();
                    }
                };
                ActionRequest deleteRequest = new ActionRequest(rowsToDelete, ctx);
                ctx.dispatch("idp-social-delete", deleteRequest, resp);
            }
        }

		/**
		 * Scans the list in order and compares each row's SOCIAL_ID against the boxed id using
		 * Long.equals. It returns false for an empty list.
		 */
		private boolean listContainsSocialId(List<Row> list, long socialId) throws StatusException.Invalid
		{
			for ( Row row : list )
			{
				if ( row.getLongObject(IDPSocialProviderDetails.SOCIAL_ID).equals(socialId) )
				{
					return true;
				}
			}
			return false;
		}
	}


    //////////////////////////////////////////////////////////////////////
    //
	// STATICS METHODS
	//
	//////////////////////////////////////////////////////////////////////

    public static Row getSocialProvderForAnEvent(Context ctx, Id accountId, Id eventId, String socialScope) throws Exception {
		// Static pass-through to the DAL, so other code can look up an event's social provider by
		// scope without going through an action.
		return IDPSocialProviderDAL.getSocialProvderForAnEvent(ctx, accountId, eventId, socialScope);
	}


    //////////////////////////////////////////////////////////////////////
    //
	// INITIALIZATION
	//
	//////////////////////////////////////////////////////////////////////

	static
	{
		// Each handler is constructed exactly once, when IDPManager is loaded, and the instance is
		// not kept in any field of this class.
		new OAuthFields();
		new IDPCreate();
		new IdpFieldInfo();
		new IdpInfo();
		new IDPFieldUpdate();
		new IDPSocialProvidersInfo();
		new IDPSocialProviderDelete();
		new IDPSocialProviderCreate();
        new IDPSocialsInfo();
        new IDPSocialDelete();
        new IDPSocialCreate();
        new IDPSocialUpdate();
	}
}
