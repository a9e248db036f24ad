/*
 * Describes the PPS_ACL_TELE_PROVIDERS record as an Info subclass: a primary-key ACL id, a
 * provider-id subkey, a one-character status, a numeric recording source and a boolean
 * remote-recording flag. Each column is registered on the shared static Fields descriptor. The
 * enums are then attached to the status and recording-source columns. Static initializers run in
 * textual order, so each enum must be declared after the column it labels. Constructors either
 * wrap an existing Row or seed the ACL/provider key pair from ids.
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

public class AclTeleProvider extends Info {
    private static final Logger logger = LogManager.getLogger(com.lanvadex.breeze.model.AclTeleProvider.class);
    private static final Fields fields = new Fields("PPS_ACL_TELE_PROVIDERS");

    // acl-id
    // provider-id
    // provider-status
    // recording-source
    // remote-recording

    public static final String ACL_ID = fields.primaryKey("acl-id");
    public static final String PROVIDER_ID = fields.addSubkey("provider-id");
    public static final String PROVIDER_STATUS = fields.addChar("provider-status");

    public static final String RECORDING_SOURCE = fields.addLong("recording-source");
    public static final String REMOTE_RECORDING = fields.addBoolean("remote-recording");


    /**
     * Status codes are characters widened to long, so the stored values are the codes of 'E' and
     * 'D'.
     */
    public static final Enum     ENUM_STATUS = fields.addEnum(PROVIDER_STATUS);
    public static final String STATUS_ENABLED = ENUM_STATUS.add((long)'E',	"enabled");
    public static final String STATUS_DISABLED = ENUM_STATUS.add((long)'D',	"disabled");

    /**
     * The recording source is stored as a plain number: 0 is labelled audio-bridge and 1 adaptor.
     */
    public static final Enum     ENUM_RECORDING_SOURCE = fields.addEnum(RECORDING_SOURCE);
    public static final String RECORDING_SOURCE_AUDIO_BRIDGE = ENUM_RECORDING_SOURCE.add(0L,	"audio-bridge");
    public static final String RECORDING_SOURCE_ADAPTOR = ENUM_RECORDING_SOURCE.add(1L,	"adaptor");



    @Override
    protected Fields getFields() {
        return fields;
    }

    public AclTeleProvider() {

    }

    public AclTeleProvider(Context ctx, Row row) {
        super(ctx,row);
    }

    public AclTeleProvider(Row row) {
        super(row);
    }

    /**
     * Sets only the two key columns; status and recording fields stay unset until assigned
     * separately. The String and Id overloads differ only in the provider id type.
     */
    public AclTeleProvider(Id aclId, String providerId) throws StatusException {
        set(PROVIDER_ID, providerId);
        set(ACL_ID, aclId);
    }
    public AclTeleProvider(Id aclId, Id providerId) throws StatusException {
        set(PROVIDER_ID, providerId);
        set(ACL_ID, aclId);
    }


    /**
     * Adds no checks to the list, so any key and field combination passes this step.
     */
    @Override
    protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {


    }
}
