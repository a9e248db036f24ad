/*
 * Maps PPS_USER_DOWNLOAD_CONTENT rows that tie a SCO id to a content name and a transcript id;
 * validate adds no checks.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

public class UserDownloadContent extends Info {
	private static final Fields fields = new Fields("PPS_USER_DOWNLOAD_CONTENT");
	public static final String 	SCO_ID = fields.primaryKey("sco-id");
	public static final String 	CONTENT_NAME = fields.addString("content-name", 0, 256);
	public static final String 	TRANSCRIPT_ID = fields.addKey("transcript-id");  

	static {
		// Must stay after the CONTENT_NAME declaration, since static initializers run in source
		// order and the alias would otherwise still be null.
		fields.setKey(CONTENT_NAME);		
	}
	@Override
	protected Fields getFields() {
		return fields;
	}

	public UserDownloadContent() {
	}

	public UserDownloadContent(Row row) {
		super(row);
	}

	@Override
	protected void validate(Context context, List<StatusException> sequence)
			throws StatusException.Invalid 
	{
		
	}
}
