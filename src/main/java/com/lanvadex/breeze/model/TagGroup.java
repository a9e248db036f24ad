/*
 * Describes a tag group with a primary key, an account id, a numeric group type labelled by
 * ENUM_GROUP_NAME, a description and a disabled field. The static block marks GROUP_TYPE as SUBKEY
 * after it is declared.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;

import java.util.List;

public class TagGroup extends Info {

    static private final Fields fields = new Fields("PPS_TAG_GROUP");

    public static final String GROUP_ID             = fields.primaryKey("group-id");
    public static final String ACCOUNT_ID           = fields.addKey("account-id");
    public static final String GROUP_TYPE           = fields.addLong("group-type");
    public static final String GROUP_DESCRIPTION    = fields.addString("group-desc",1,254);
    public static final String DISABLED             = fields.addDisabled();
    /**
     * Not final, unlike the other enums here, and built from GROUP_TYPE alone.
     */
    public static Enum ENUM_GROUP_NAME              = fields.addEnum(GROUP_TYPE);

    /**
     * Codes 0 and 1 are the two declared group types.
     */
    public static final String GROUP_EVENT          = ENUM_GROUP_NAME.add( 0, "event-tags");
    public static final String GROUP_FEATURED_EVENT = ENUM_GROUP_NAME.add( 1, "featured-event-tags");

    static {
       fields.fields.get(GROUP_TYPE).special = Info.Field.SUBKEY;
    }

    /**
     * Declares Exception although its body is empty.
     */
    public TagGroup() throws Exception {}
    public TagGroup(Row row){ super(row); }
    public TagGroup(Context ctx, Row row){ super(ctx, row); }
    /**
     * Sets only GROUP_ID.
     */
    public TagGroup(Id groupID) throws Exception {set(GROUP_ID,groupID);}

    @Override protected Fields getFields() { return fields; }

    @Override protected void validate(Context ctx, List es) throws Exception {}
}
