/*
 * Maps a room id to a license id and a principal id, both declared as subkeys on the room-id
 * primary key. The Id constructor presets only the room id, and validate adds no checks. Instances
 * can also start empty or wrap a loaded Row.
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

public class NamedVCRoom extends Info
{
	private static final Logger logger = LogManager.getLogger(NamedVCRoom.class);

	private static final Fields fields = new Fields("PPS_NAMEDVC_ROOMS");

	public static final String ID = fields.primaryKey("room-id");
	public static final String LICENSE_ID = fields.addSubkey("license-id");
	public static final String PRINCIPAL_ID = fields.addSubkey("principal-id");



	@Override
	protected Fields getFields()
	{
		return fields;
	}



	public NamedVCRoom() {}

	public NamedVCRoom(Row row) {
		super(row);
	}

	/**
	 * The license and principal stay unset until they are assigned separately.
	 */
	public NamedVCRoom(Id id) throws StatusException {
		set(ID, id);
	}



	@Override
	protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid
	{
	}
}
