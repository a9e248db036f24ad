// Stand-in for the media-server client's call-result callback (com.lanvadex.fcs.common), for this project.
package com.lanvadex.fcs.common;

public interface OnResultHandler
{
    void onResult(Object result);
}
