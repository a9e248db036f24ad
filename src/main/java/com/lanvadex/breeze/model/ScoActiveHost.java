/*
 * Describes a record keyed by a sco id, with a host id subkey, a one-character status, and
 * creation and modification dates, all registered on one static Fields schema that getFields hands
 * to Info. Each public String constant holds the name returned by its fields call, and callers
 * pass that name to set. ENUM_STATUS maps the stored status letters to readable labels. Static
 * initializers run top to bottom, so every declaration here must stay below the ones it reads.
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

public class ScoActiveHost extends Info {

	static private final Logger logger = LogManager.getLogger(ScoActiveHost.class);

    // ----------------------------------------------------------------------
	// static

	private static final Fields fields = new Fields("PPS_SCO_ACTIVE_HOSTS");

	public static final String ID      = fields.primaryKey("sco-id");
	public static final String HOST_ID = fields.addSubkey("host-id");
	public static final String STATUS  = fields.addChar("status");

	public static final String DATE_CREATED  = fields.addCreated();
	public static final String DATE_MODIFIED = fields.addModified();

	/**
	 * Built from ID and STATUS, so it must follow both declarations; above them both would still
	 * be null when addEnum reads them.
	 */
	public static final Enum ENUM_STATUS = fields.addEnum(ID,STATUS);

    /**
     * Each add pairs a stored character with a label and returns a String constant. The eight
     * letters A, B, S, R, E, F, X and Z are distinct, so a new status needs a letter not yet used
     * here.
     */
    public static final String STATUS_ACTIVE        = ENUM_STATUS.add('A', "sco-host-active");
    public static final String STATUS_BACKUP        = ENUM_STATUS.add('B', "sco-host-backup");
    public static final String STATUS_SHUTDOWN      = ENUM_STATUS.add('S', "sco-host-shutdown");
    public static final String STATUS_READY         = ENUM_STATUS.add('R', "sco-host-ready");
    public static final String STATUS_EDGE_ACTIVE   = ENUM_STATUS.add('E', "sco-host-edge-active");
    public static final String STATUS_EDGE_BACKUP   = ENUM_STATUS.add('F', "sco-host-edge-backup");
    public static final String STATUS_DELETED       = ENUM_STATUS.add('X', "sco-host-inactive");
    public static final String STATUS_FAILED        = ENUM_STATUS.add('Z', "sco-host-fail");

    // ----------------------------------------------------------------------
    // implementation

    @Override protected Fields getFields() { return fields; }

    // ----------------------------------------------------------------------
    // construction

    public ScoActiveHost() {}
    public ScoActiveHost(Row row) { super(row); }

    /**
     * Sets only the primary key; HOST_ID, STATUS and the dates stay unset until set is called for
     * them.
     */
    public ScoActiveHost(Id id) throws StatusException {
        set(ID,id);
    }

    // ----------------------------------------------------------------------

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {}

};
