/*
 * Links an account to a custom report in PPS_ACCOUNT_CUSTOM_REPORT, with the account id as the
 * primary key and the report id as a key column; there are no other fields and validate adds no
 * checks.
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

public class AccountCustomReport extends Info {
	private static final Logger logger = LogManager.getLogger(AccountCustomReport.class);

	// global info
	static private final Fields fields = new Fields ("PPS_ACCOUNT_CUSTOM_REPORT");
	static public final String ACCOUNT_ID = fields.primaryKey ("account-id");
	static public final String CUSTOM_REPORT_ID = fields.addKey ("custom-report-id");


	@Override
	protected Fields getFields() {
		return (fields);
	}

	public AccountCustomReport() {
	}
	
	public AccountCustomReport(Row r) {
		super(r);
	}
	
	/**
	 * customReportId is unboxed with longValue, so a null value throws NullPointerException after
	 * the account id has already been set.
	 */
	public AccountCustomReport(Id accountId, Long customReportId) throws StatusException {
		set(ACCOUNT_ID, accountId);
		set(CUSTOM_REPORT_ID, customReportId.longValue());
	}

	@Override
	protected void validate(Context ctx, List<StatusException> ex) throws StatusException.Invalid {}

}
