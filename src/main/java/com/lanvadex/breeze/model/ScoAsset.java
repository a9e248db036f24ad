/*
 * Describes an asset attached to a sco: a key sco id, an asset id, a numeric asset type, a version
 * and a deleted field, declared on one static Fields schema. TYPE and VERSION start as plain longs
 * and are then re-marked as subkeys in a static block. ENUM_TYPE maps the numeric types to labels.
 * Order matters throughout because static initializers run in textual order.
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

public class ScoAsset extends Info {

    static private final Logger logger = LogManager.getLogger(ScoAsset.class);

    // ----------------------------------------------------------------------
    // static

    private static final Fields fields = new Fields("PPS_SCO_ASSETS");

    public static final String SCO_ID       = fields.addKey("sco-id");
    public static final String ASSET_ID     = fields.addId("asset-id");
    public static final String TYPE         = fields.addLong("asset-type");
    public static final String VERSION      = fields.addLong("version");

    public static final String DELETED          = fields.addLong("deleted");
        /**
         * Named long value declared beside the DELETED field.
         */
        public static final long ASSET_DELETED      =   1           ;

	static {
        // Overwrites the special marker on the already created TYPE and VERSION descriptors. This
        // must stay below their declarations, where they are no longer null, and it runs before
        // ENUM_TYPE is built.
        fields.fields.get(TYPE).special = Info.Field.SUBKEY;
        fields.fields.get(VERSION).special = Info.Field.SUBKEY;
	}

	/**
	 * Both arguments are TYPE, so the enum's labels attach to the same long field the codes come
	 * from.
	 */
	public static final Enum ENUM_TYPE = fields.addEnum(TYPE,TYPE);

    /**
     * Codes run from -1 for input up to 6 for src, and each code and label appears once.
     */
    public static final String TYPE_INPUT           = ENUM_TYPE.add(-1, "input");
    public static final String TYPE_OUTPUT          = ENUM_TYPE.add( 0, "output");
    public static final String TYPE_SOURCE          = ENUM_TYPE.add( 1, "source");
    public static final String TYPE_META            = ENUM_TYPE.add( 2, "metadata");
    public static final String TYPE_FCS_MEETING     = ENUM_TYPE.add( 3, "fcs-meeting");
    public static final String TYPE_ANNOTATION      = ENUM_TYPE.add( 4, "annotation");
    public static final String TYPE_FLASH           = ENUM_TYPE.add( 5, "flash");
    public static final String TYPE_SRC             = ENUM_TYPE.add( 6, "src");
    
    @Override protected Fields getFields() { return fields; }


    // ----------------------------------------------------------------------
    // construction

    public ScoAsset() {}
    public ScoAsset(Row row) { super(row); }

    /**
     * Sets SCO_ID, which is declared with addKey rather than primaryKey, and leaves ASSET_ID, TYPE
     * and VERSION unset.
     */
    public ScoAsset(Id id) throws StatusException {
        set(SCO_ID,id);
    }

    // ----------------------------------------------------------------------

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {}

}
