// Stand-in for the media-server client's status callback (com.lanvadex.fcs.common), for this project.
package com.lanvadex.fcs.common;

public interface OnStatusHandler
{
    void onStatus(StatusInfo info);
}
