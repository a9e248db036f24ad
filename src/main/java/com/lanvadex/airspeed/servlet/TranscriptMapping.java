/*
 * Holds one mapping's paths, identifiers, ticket, permission and transfer counters as public
 * fields. Only bytesDown is guarded: incrementBytesDown and getAndResetBytesDown lock the object,
 * so bytes added between reads are counted once; e.g. adding 100 and 50 then reading returns 150,
 * and the next read returns 0.
 */
package com.lanvadex.airspeed.servlet;

import com.lanvadex.airspeed.Id;

import javax.servlet.http.HttpServlet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TranscriptMapping
{
    private static final Logger logger =
            LogManager.getLogger(TranscriptMapping.class);

    public String baseUrl;
    public String physicalPath;
    public String sco;
    public String asset;
    public String linkTranscriptId;
    public Id transcriptId;

    public String ticket;
    public long bytesUp;
    public long bytesDown;
    public String permission;
    public Integer status;

    public boolean modify = false;

    public javax.servlet.http.HttpServlet davContext;

    public synchronized long getAndResetBytesDown()
    {
        long l = bytesDown;
        bytesDown = 0;
        return l;
    }

    public synchronized void incrementBytesDown(long size)
    {
         bytesDown += size;
    }
}
