/*
 * Records a webinar license allocation for each principal, keyed by principal-id with license-id
 * and group-id as subkeys. It also has created, modified and disabled columns from the framework's
 * standard field helpers. Instances start empty, from a loaded Row, or with only the principal key
 * set, and validate adds no checks of its own.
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

public class NamedWebinarLicenseAllocation extends Info
{
	private static final Logger logger = LogManager.getLogger(NamedWebinarLicenseAllocation.class);

	private static final Fields fields = new Fields("PPS_NAMED_WEBINAR_LICENSE_ALLOCATION");

	/**
	 * Named ID but holds the principal-id column, so the Id constructor takes a principal id.
	 */
	public static final String ID = fields.primaryKey("principal-id");
	public static final String LICENSE_ID = fields.addSubkey("license-id");
	public static final String GROUP_ID = fields.addSubkey("group-id");
	public static final String DATE_CREATED = fields.addCreated();
	public static final String DATE_MODIFIED = fields.addModified();
	public static final String DISABLED = fields.addDisabled();

	@Override
	protected Fields getFields()
	{
		return fields;
	}



	public NamedWebinarLicenseAllocation() {}

	public NamedWebinarLicenseAllocation(Row row) {
		super(row);
	}

	public NamedWebinarLicenseAllocation(Id id) throws StatusException {
		set(ID, id);
	}



	@Override
	protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid
	{
	}
}
