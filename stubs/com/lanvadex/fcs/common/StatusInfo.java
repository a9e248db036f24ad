// Stand-in for the media-server client's status event (com.lanvadex.fcs.common), for this project.
package com.lanvadex.fcs.common;

public class StatusInfo
{
    public final String code;
    public final String level;
    public final String description;

    public StatusInfo(String code, String level, String description)
    {
        this.code = code;
        this.level = level;
        this.description = description;
    }

    public String toString()
    {
        return code + " (" + level + "): " + description;
    }
}
