/*
 * Permission grant linking an ACL to a principal in PPS_ACL_ENTRIES, keyed by the acl-id and
 * principal-id pair. The permission is stored as an id, and ENUM_PERM maps each numeric id to a
 * name, so code can pass the name constants below, as the three-argument constructor does. Older
 * names sit in a separate extra enum.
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

public class AclEntry 
extends Info 
{
	static private final Logger logger = LogManager.getLogger(AclEntry.class);
	
	private static final Info.Fields fields = new Info.Fields("PPS_ACL_ENTRIES");
	
	public static final String ID = fields.primaryKey("acl-id");
	
	public static final String PRINCIPAL_ID = fields.addKey("principal-id");
	public static final String PERMISSION = fields.addId("permission-id");
	/**
	 * Registered against both ID and PERMISSION. The numbers are the stored codes and are neither
	 * contiguous nor declared in order: 19 belongs to EVIL_HOST even though it is listed after 21.
	 * A new permission therefore needs a code that is not used anywhere in this list.
	 */
	public static final Info.Enum ENUM_PERM = fields.addEnum(ID, PERMISSION);
	
	public static final String VIEW = ENUM_PERM.add(2L, "view");
	public static final String PUBLISH = ENUM_PERM.add(3L, "publish");
	public static final String MANAGE = ENUM_PERM.add(4L, "manage");
	public static final String ADMIN = ENUM_PERM.add(5L, "admin");
	public static final String DENIED = ENUM_PERM.add(6L, "denied");
	public static final String AUTHOR = ENUM_PERM.add(8L, "author");
	public static final String HOSTED_ADMIN = ENUM_PERM.add(9L, "hosted-admin");
	public static final String HOST = ENUM_PERM.add(10L, "host");
	public static final String VIEW_ONLY = ENUM_PERM.add(11L, "view-only");
	public static final String SYSTEM_SUPPORT = ENUM_PERM.add(12L, "system-support");
	public static final String VIEW_HIDDEN = ENUM_PERM.add(13L, "view-hidden");
	public static final String PENDING = ENUM_PERM.add(14L, "pending");
	public static final String SEE_IN_LIST = ENUM_PERM.add(15L, "see-in-list");
	public static final String REGISTER = ENUM_PERM.add(16L, "register");
	public static final String USER_REPORTS = ENUM_PERM.add(17L, "user-reports");
	public static final String INVITED = ENUM_PERM.add(18L, "invited");
	public static final String LEARNER = ENUM_PERM.add(20L, "learner");
	public static final String ACCOUNT_MEMBERS = ENUM_PERM.add(21L, "account-members");
	public static final String EVIL_HOST = ENUM_PERM.add(19L, "evil-host");
	public static final String MINI_HOST = ENUM_PERM.add(22L, "mini-host");
	public static final String ADMIN_LIMITED = ENUM_PERM.add(23L, "limited-admin");
	public static final String ADMIN_AUTHOR = ENUM_PERM.add(24L, "admin-author");

	public static final String BAMA_USER_ADMIN = ENUM_PERM.add(25L, "BAMA-user-admin");
	public static final String BAMA_ACCOUNT_ADMIN = ENUM_PERM.add(26L, "BAMA-account-admin");
	public static final String BAMA_TEMPLATE_ADMIN = ENUM_PERM.add(27L, "BAMA-template-admin");
	public static final String VIEW_DENIED = ENUM_PERM.add(28L, "view-denied");
	// event roles/permissions
	public static final String EVENT_SUPER_ADMIN = ENUM_PERM.add(29L, "event-super-admin");
	public static final String EVENT_ADMIN = ENUM_PERM.add(30L, "event-admin");
	public static final String ACL_TAG = ENUM_PERM.add(31L, "acl-tag");
	
	//account analytics
	public static final String BAMA_ACCOUNT_ANALYTICS = ENUM_PERM.add(32L, "BAMA-account-analyst");
	
	
	public static final String AUTHOR_EVENT_ADMIN = ENUM_PERM.add(33L, "author-event-admin");
	
	/**
	 * Kept apart from ENUM_PERM, so PRESENTER can reuse code 10 without clashing with HOST in the
	 * main mapping.
	 */
	public static Info.Enum ENUM_PERM_DEPRECATED = fields.addExtraEnum();

	public static final String PRESENTER = ENUM_PERM_DEPRECATED.add(10L, "presenter");
	
	@Override
	protected Fields getFields() { return fields; }
	
	public AclEntry() { }
	
	public AclEntry(Row row) {
		super(row);
	}
	
	public AclEntry(Id acl, Id principal) throws StatusException
	{
		set(ID, acl);
		set(PRINCIPAL_ID, principal);
	}
	/**
	 * Takes the principal first, the reverse of the two-argument constructor, then delegates with
	 * the order swapped back; mixing up the two orders would key the entry to the wrong ids.
	 */
	public AclEntry(Id principal, Id acl, String permission) throws StatusException
	{
		this(acl, principal);
		set(PERMISSION, permission);
	}

	/**
	 * No checks: any permission id, listed or not, passes validation here.
	 */
	@Override
	protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {
	}


}
