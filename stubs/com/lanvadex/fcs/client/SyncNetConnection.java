// Stand-in for the media-server client's connection with blocking calls (com.lanvadex.fcs.client), for
// this project: with no media server, a blocking call fails.
package com.lanvadex.fcs.client;

import java.io.IOException;

public class SyncNetConnection extends NetConnection
{
    public SyncNetConnection(String name)
    {
    }

    /** Calls a method on the server and waits up to timeout for its result. */
    public Object callWait(String method, Object[] args, long timeout) throws IOException
    {
        throw new IOException("Not connected to a media server");
    }
}
