/*
 * Asset entry records are modelled as an Info subclass backed by one static Fields registry shared
 * by every instance; each public constant holds the String that the registry returns for its
 * field. The static block then tags selected fields with Info.Field markers, and getFields hands
 * the registry to Info. Instances start empty, are filled from a Row, or carry only ID.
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
 * Contains asset entry data.
 */
public class AssetEntry extends Info
{
	static final private Logger logger = LogManager.getLogger(AssetEntry.class);
	static private final Fields fields = new Fields("PPS_ASSET_ENTRIES");

	public static final String ID			= fields.primaryKey("asset-id");

	public static final String FILENAME		= fields.addString("filename", 1, 254);
	public static final String FILENAME_HTML5	= fields.addString("filename-html5", 0, 254);
	public static final String FILENAME_SWF		= fields.addString("filename-swf", 0, 254);
	public static final String WIDTH		= fields.addLong("width");
	public static final String HEIGHT		= fields.addLong("height");
	public static final String MIMETYPE		= fields.addString("mime-type", 1, 64);
	public static final String MIMETYPE_HTML5	= fields.addString("mime-type-html5", 0, 64);
	public static final String MIMETYPE_SWF		= fields.addString("mime-type-swf", 0, 64);
	public static final String PARAMETERS	= fields.addString("parameters", 0, 254);

	/**
	 * These MIME constants are plain strings, not registered fields; MIME_TL_IMAGE and
	 * MIME_TL_TEXT end in a slash, so each is a prefix of full types such as MIME_JPEG or
	 * MIME_HTML.
	 */
	public static final String MIME_DEFAULT 				= "default.entry";
	public static final String MIME_TL_IMAGE 				= "image/";
	public static final String MIME_TL_TEXT 				= "text/";
	public static final String MIME_SWF  					= "application/x-shockwave-flash";
	public static final String MIME_PDF  					= "application/pdf";
	public static final String MIME_JPEG  					= "image/jpeg";
	public static final String MIME_HTML	  				= "text/html";
	public static final String MIME_XML	  					= "text/xml";
	public static final String MIME_FLV						= "video/x-flv";
	public static final String MIME_MP4						= "video/mp4";
	public static final String MIME_A_MPEG  				= "audio/mpeg";
	public static final String MIME_ASC						= "text/x-flashcom-source";

	static {
		// This block must stay below the constants because static initializers run in textual
		// order, so FILENAME and the MIMETYPE names are already assigned when they are looked up.
		// FILENAME is marked SUBKEY and the three mime-type fields HIDDEN.
		fields.fields.get(FILENAME).special				= Info.Field.SUBKEY;
		fields.fields.get(MIMETYPE).special				= Info.Field.HIDDEN;
		fields.fields.get(MIMETYPE_HTML5).special			= Info.Field.HIDDEN;
		fields.fields.get(MIMETYPE_SWF).special			= Info.Field.HIDDEN;
	}

	/* default constructor for use by reflection */
	public AssetEntry() {}

	public AssetEntry(Row row) { super(row); }
	
	/**
	 * Assigns only ID; set may throw StatusException.
	 */
	public AssetEntry(Id id) throws StatusException { set(ID, id); }

	/* no custom validations */
	@Override
	protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {}

	public Fields getFields() { return fields; }

}
