/*
 * Describes the PPS_ASSET_ANNOTATIONS record: entries under an asset id, each with a filename, a
 * folder-or-file type, a byte count, the owning principal and a creation date. The filename column
 * is flagged as a subkey in a static block after registration.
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

public class AssetAnnotations extends Info {
    private static final Logger logger = LogManager.getLogger(com.lanvadex.breeze.model.AssetAnnotations.class);
    private static final Fields fields = new Fields("PPS_ASSET_ANNOTATIONS");

    public static final String ID 			= fields.primaryKey("asset-id");
    public static final String FILENAME = fields.addString("filename",1,254);
    public static final String TYPE 	= fields.addLong("annotation-type");
    public static final String BYTE_COUNT 		= fields.addLong("BYTE_COUNT");
    public static final String PRINCIPAL_ID 	= fields.addId("principal-id");
    public static final String DATE_CREATED = fields.addCreated();

    static {
        // Must run after FILENAME is declared, because it looks the column up by name to set its
        // special flag.
        fields.fields.get(FILENAME).special=Info.Field.SUBKEY;
    }

    /**
     * Annotation types are numeric: 0 is labelled folder and 1 file.
     */
    public static final Enum     ENUM_TYPE 	= fields.addEnum(TYPE,TYPE);
    public static final String TYPE_FOLDER			= ENUM_TYPE.add(	0,	"folder");
    public static final String TYPE_FILE			= ENUM_TYPE.add(	1,	"file");


    public AssetAnnotations() {
    }

    public AssetAnnotations(Row row) {
        super(row);
    }

    /**
     * Sets only the asset id. The filename subkey and other columns must be assigned before the
     * row is complete.
     */
    public AssetAnnotations(Id id) throws StatusException {
        set(ID,id);
    }

    @Override
    protected void validate(Context c, List<StatusException> es) throws StatusException.Invalid {
    }

    /**
     * Public here, unlike the other records, but it still returns the same static descriptor.
     */
    @Override
    public Fields getFields() {
        return fields;
    }
}
