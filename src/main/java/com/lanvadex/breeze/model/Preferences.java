/*
 * Defines the PPS_ACL_PREFERENCES layout, which is a key plus language and time-zone id columns,
 * and maps language codes to numeric ids through a static enum. The static block seeds twelve
 * fixed codes. The no-argument constructor runs checkLanguages against the locale names from
 * LocalizationPrefs, so the enum, shared by all instances, can grow at run time.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.LocalizationPrefs;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Preferences extends Info
{
	private static final Logger	logger		= LogManager.getLogger((Preferences.class.getName()));
	
	private static final Fields	fields		= new Fields("PPS_ACL_PREFERENCES");

	/*
	 * Fields
	 */
	
	public static final String	ID				= fields.primaryKey("acl-id");
	public static final String	LANG			= fields.addId("lang");
	public static final String	TIME_ZONE_ID	= fields.addId("time-zone-id");
	
	/*
	 * Overrides
	 */

	@Override
	protected Fields getFields ()
	{
		return fields;
	}
	
	/*
	 * Enums
	 */

	public static final Enum	ENUM_LANG	= fields.addEnum(LANG);
	/**
	 * Runs after the ENUM_LANG initializer because static code runs in text order; the ids are not
	 * contiguous.
	 */
	static
	{
		ENUM_LANG.add(1, "en"); // english
		ENUM_LANG.add(2, "fr"); // french
		ENUM_LANG.add(3, "de"); // german
		ENUM_LANG.add(4, "ja"); // japanese
		ENUM_LANG.add(5, "ko"); // korean
		ENUM_LANG.add(12, "zh-cn"); // chinese simplified
		ENUM_LANG.add(14, "es"); // spanish
		ENUM_LANG.add(16, "it"); // Italian
		ENUM_LANG.add(18, "pt-br"); // protugese (brasil)
		ENUM_LANG.add(19, "nl"); // Dutch
		ENUM_LANG.add(21, "ru"); // Russian
		ENUM_LANG.add(50, "tr"); // Turkish
	}

	public static long getLangId (String lang)
	{
		// For example, "fr" gives 2, and an unregistered code gives -1.
		return (ENUM_LANG.contains(lang)) ? ENUM_LANG.getEnumValue(lang) : (-1);
	}

	/*
	 * Verify all the language names are representable.  Allocate dynamic ids for any we need to.
	 */
	private static void checkLanguages () throws Exception
	{
		String[] languages = LocalizationPrefs.getLocaleNames();
		for (int i = 0; i < languages.length; i++)
		{
			String name = languages[i];
			if (! ENUM_LANG.contains(name))
			{
				// For example, "ab-cd-512" splits into three parts and 512 is in range, so it is
				// registered under 512; "ab-cd" has two parts and fails.
				String[] cc = name.split("-");
				if (cc.length == 3)
				{
					try
					{
						int ic = Integer.parseInt(cc[2]);
						if (ic >= 500 && ic < 1000)
						{
							// register the language under the id taken from its name
							ENUM_LANG.add(ic, name);
							continue;
						}
					}
					catch (NumberFormatException e)
					{
					}
				}
				// Reached when the name has the wrong number of parts, the third part is not a
				// number (the parse error is swallowed), or the number is outside 500 to 999.
				throw new Exception("Invalid language code: " + name);
			}
		}
	}

	/*
	 * Constructor
	 */

	public Preferences () throws Exception
	{
		// Each call scans the list again; names registered on an earlier call now pass contains.
		checkLanguages();
	}
	
	public Preferences (Row row)
	{
		super(row);
	}

	public Preferences (Id id) throws StatusException
	{
		set(ID, id);
	}

	@Override
	protected void validate (Context ctx, List<StatusException> es) throws StatusException.Invalid
	{
	}
}
