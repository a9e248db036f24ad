/*
 * History rows in PPS_ACL_QUOTAS_HISTORY, each with its own history-id key, so one ACL and quota
 * type can have many entries. A row keeps the period and the hard and soft limits, but none of the
 * usage, threshold or notification fields of AclQuota.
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

/**
 * Represents a Quota History
 */
public class AclQuotaHistory extends Info {
	static private final Logger logger = LogManager.getLogger(AclQuotaHistory.class);
	
	private static final Fields fields = new Fields("PPS_ACL_QUOTAS_HISTORY");
	
	public static final String HISTORY_ID = fields.primaryKey("history-id");
	public static final String ACL_ID = fields.addId("acl-id");
	public static final String QUOTA_ID = fields.addId("quota-id");
	public static final String DATE_BEGIN = fields.addDate("date-begin");
	public static final String DATE_END = fields.addDate("date-end");
	public static final String LIMIT = fields.addLong("limit");
	public static final String SOFT_LIMIT = fields.addLong("soft-limit");
	
	@Override
	protected Fields getFields() { return fields; }
	
	public AclQuotaHistory() { }
	
	public AclQuotaHistory(Row row) {
		super(row);
	}
	
	/**
	 * Sets HISTORY_ID, not the acl id, because that is this table's key.
	 */
	public AclQuotaHistory(Id id) throws StatusException
	{
		set(HISTORY_ID, id);
	}

	@Override
	protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {
	}
}
