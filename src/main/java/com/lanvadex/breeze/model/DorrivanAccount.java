/*
 * Defines the stored shape of one account's analytics settings. A static Fields schema, built when
 * the class loads, lists the key, the string settings, a language id, two long flags and a status
 * column. The constructors either start empty, wrap a loaded Row or preset only the key. Status
 * strings are checked only by the static validateStatus, not by validate, so callers must call it
 * themselves before setting ACCOUNT_STATUS.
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
 * Analytics account settings per account, stored in PPS_DORRIVAN_ACCOUNT.
 */
public class DorrivanAccount extends Info
{
	private static final Logger logger = LogManager.getLogger(DorrivanAccount.class);

	private static final Fields fields = new Fields("PPS_DORRIVAN_ACCOUNT");

	/**
	 * Key column; the Id constructor sets only this field and leaves every other column unset.
	 */
	public static final String ID = fields.primaryKey("account-id");
	public static final String USER_NAME = fields.addString(
			"user-name", 0, 256);
	public static final String SHARED_SECRET = fields.addString(
			"shared-secret", 0, 256);
	public static final String ADOBE_PROVIDED_REPORT_SUITE_ID = fields
			.addString("adobe-provided-report-suite-id", 0, 256);
	public static final String CUSTOM_REPORT_SUITE_ID = fields.addString(
			"custom-report-suite-id", 0, 256);
	public static final String VISITOR_NAMESPACE = fields.addString(
			"visitor-namespace", 0, 1024);
	public static final String TRACKING_SERVER = fields.addString(
			"tracking-server", 0, 1024);
	public static final String ENDPOINT = fields.addString(
			"endpoint", 0, 1024);
	public static final String LANG = fields.addId("lang");

	public static final String ADOBE_PROVIDED = fields.addLong("adobe-provided");

	public static final String IS_IN_USE = fields.addLong("is-in-use");
	
	public static final String COMPANY_NAME = fields.addString("company-name", 0, 256);
	public static final String ACCOUNT_STATUS = fields.addString("account-status", 0, 256);
	public static final String INIT_VECTOR = fields.addString("init-vector", 0, 256);
	

	/**
	 * These four strings are the only values validateStatus accepts for ACCOUNT_STATUS.
	 */
	public static final String STATUS_PROCESSING = "processing";
	public static final String STATUS_ACTIVE = "active";
	public static final String STATUS_FAILED = "failed";
	public static final String STATUS_EXPIRED = "expired";
	

	@Override
	protected Fields getFields()
	{
		return fields;
	}

	public DorrivanAccount() {
	}

	public DorrivanAccount(Row row) {
		super(row);
	}

	public DorrivanAccount(Id id) throws StatusException {
		set(ID, id);
	}

	/**
	 * Adds no checks, so a save accepts any status text; status checking happens only in
	 * validateStatus.
	 */
	@Override
	protected void validate(Context ctx, List<StatusException> es)
			throws StatusException.Invalid {
	}
	
	/**
	 * The match is exact and case-sensitive: "expired" passes, while "Active" throws IllegalValue
	 * naming ACCOUNT_STATUS. A null status throws NullPointerException from the first equals call
	 * instead.
	 */
	public static void validateStatus(String status) throws StatusException.Invalid.IllegalValue{
		if (!status.equals(STATUS_PROCESSING) && !status.equals(STATUS_ACTIVE) && !status.equals(STATUS_FAILED) && !status.equals(STATUS_EXPIRED)){
			throw new StatusException.Invalid.IllegalValue(ACCOUNT_STATUS, 0);
		}
	}
}
