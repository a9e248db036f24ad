// Stand-in for the media-server client's connection thread (com.lanvadex.fcs.util), for this project:
// there is no media server here, so it holds no sockets.
package com.lanvadex.fcs.util;

public class Connector
{
    private static final Connector DEFAULT = new Connector();

    public static Connector getDefault()
    {
        return DEFAULT;
    }

    public void shutdown()
    {
    }
}
