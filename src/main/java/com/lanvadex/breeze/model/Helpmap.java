/*
 * Models a help mapping in PPS_HELPMAP: a named URL with a numeric language, comments, a modified
 * date and a disabled flag, all registered on one static Fields shared by every instance.
 * Instances come from a Row, a Context and a Row, or a key id, and validate adds no errors.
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

public class Helpmap extends Info
{
	/**
	 * There is no explicit super call, so Info's no-argument constructor runs implicitly, just as
	 * in the constructors elsewhere in this package that call super().
	 */
	public Helpmap() {}
	public Helpmap(Row row) {super(row);}
	public Helpmap(Context ctx,Row row) {super(ctx,row);}
	public Helpmap(Id helpmapId) throws StatusException { set(ID,helpmapId); }
	
	@Override protected void validate(Context ctx, List<StatusException> es) throws Exception {}
	@Override protected Fields getFields() { return fields; }

	static private final Logger logger = LogManager.getLogger(Helpmap.class);

	private static final Fields fields = new Fields("PPS_HELPMAP");
	public static final String ID				= fields.primaryKey("helpmap-id");
	public static final String HELPMAP_NAME  	= fields.addString("helpmap-name",1,70);
	public static final String HELPMAP_URL		= fields.addString("helpmap-url",1,250);
	public static final String HELPMAP_LANG		= fields.addLong("helpmap-lang");
	public static final String COMMENTS 		= fields.addString("comments",1,500);
	public static final String DATE_MODIFIED 	= fields.addModified();
	public static final String DISABLED    		= fields.addDisabled();
}
