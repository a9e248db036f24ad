/*
 * Describes the acceptance record for the terms of service, using a Fields set named
 * PPS_PRINCIPAL_TOS in which PRINCIPAL_ID is the key. The record also holds an accepted-version
 * string, an acceptance date and a creation stamp. getFields returns that shared Fields set, and
 * getExtraFields returns an empty FieldEnums. The constructors either wrap an existing row or call
 * set for the principal id and, optionally, the version, and set may throw StatusException.
 * validate never adds an entry to the error list.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.Dictionary;

import java.util.List;

/**
 * Records the acceptance of the terms of service by a principal.
 */
public class PrincipalTOS extends Info {

    private static final Fields fields = new Fields("PPS_PRINCIPAL_TOS");
    /**
     * Nothing in this class adds to extra, so getExtraFields always returns an empty set of field
     * enums.
     */
    private static final Dictionary.FieldEnums extra = new Dictionary.FieldEnums();
    
    // record is keyed on PRINCIPAL_ID
    public static final String PRINCIPAL_ID = fields.addKey("principal-id");
    /**
     * The version is free text passed to addString with the bounds 0 and 16, and no enum restricts
     * its values.
     */
    public static final String VERSION_ACCEPTANCE = 
        fields.addString("version-acceptance", 0, 16);
    public static final String DATE_ACCEPTED = fields.addDate("date-accepted"); 
    // set to the current date/time upon creation
    public static final String DATE_CREATED = fields.addCreated();
    
    protected Fields getFields() { 
        return fields; 
    }
    
    protected Dictionary.FieldEnums getExtraFields() {
    	return extra;
    }
    
    protected void validate(Context ctx, List es) throws Exception {
        // nothing to validate
    }
    
    public PrincipalTOS() {
    }

    public PrincipalTOS(Row row) {
        super(row);
    }

    public PrincipalTOS(Context ctx, Row row) {
        super(ctx, row);
    }

    public PrincipalTOS(Id principal_id) throws StatusException {
    	set(PRINCIPAL_ID, principal_id);
    }
    
    /**
     * Only the key and the version are set here; DATE_ACCEPTED stays unset until a caller sets it.
     */
    public PrincipalTOS(Id principal_id, String version) throws StatusException {
    	set(PRINCIPAL_ID, principal_id);
    	set(VERSION_ACCEPTANCE, version);
    }
    
}
