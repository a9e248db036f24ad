/*
 * Describes a tag with an id, a group id, a name, a description and a disabled field. GROUP_ID
 * uses the name group-id, the same name TagGroup declares as its primary key.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;

import java.util.List;

public class Tag extends Info {
   
    static private final Fields fields = new Fields("PPS_TAGS");
    
    public static final String TAG_ID           = fields.primaryKey("tag-id");
    public static final String GROUP_ID         = fields.addKey("group-id");
    public static final String TAG_NAME         = fields.addString("tag-name",1,60);
    public static final String TAG_DESCRIPTION  = fields.addString("tag-description",0,1000);
    public static final String DISABLED         = fields.addDisabled();

    public Tag() {}
    public Tag(Row row){ super(row); }
    /**
     * Passes the Context through to Info along with the Row.
     */
    public Tag(Context ctx, Row row){ super(ctx, row); }
    /**
     * Sets only TAG_ID; the other fields stay unset.
     */
    public Tag(Id tagId) throws java.lang.Exception {set(TAG_ID,tagId);}

    @Override protected Fields getFields() { return fields; }

    @Override protected void validate(Context ctx, List es) throws java.lang.Exception {}

}
