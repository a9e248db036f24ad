// Stand-in for the media-server client's connection (com.lanvadex.fcs.client), for this project. No media
// server runs here: connect() reports "NetConnection.Connect.Failed" to the registered sink from the
// client's worker thread, as a refused connection would, and calls on the unconnected connection get
// no result.
package com.lanvadex.fcs.client;

import com.lanvadex.fcs.common.OnResultHandler;
import com.lanvadex.fcs.common.OnStatusHandler;
import com.lanvadex.fcs.common.StatusInfo;
import com.lanvadex.fcs.util.ThreadPool;

public class NetConnection
{
    private Object sink;

    /** The object that receives status events and the server's calls. */
    public void registerSink(Object sink)
    {
        this.sink = sink;
    }

    public void connect(final String url, Object... params)
    {
        if (sink instanceof OnStatusHandler)
        {
            final OnStatusHandler handler = (OnStatusHandler) sink;
            ThreadPool.get("FCSj_Worker").execute(() -> handler.onStatus(
                    new StatusInfo("NetConnection.Connect.Failed", "error", "No media server at " + url)));
        }
    }

    /** Calls a method on the server; the handler (may be null) would get the result. */
    public void call(String method, OnResultHandler handler, Object... args)
    {
    }
}
