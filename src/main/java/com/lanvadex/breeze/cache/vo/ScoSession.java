/*
 * Carries a session cookie, a client IP address and a SCO ID, and converts them to and from a Row
 * under the keys session-cookie, ip-address and sco-id. toRow writes each field under the same key
 * the Row constructor reads it from.
 */
package com.lanvadex.breeze.cache.vo;

import com.lanvadex.airspeed.Row;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScoSession implements Session {
    private static final Logger logger = LogManager.getLogger(ScoSession.class);

    private String cookie;
    private String ipAddress;
    private String scoId;

    public ScoSession() {
    }

    public ScoSession(String c, String ip, String sco) {
        assert c != null && ip != null && sco != null;

        cookie = c;
        ipAddress = ip;
        scoId = sco;
    }

    /**
     * If a read throws, the error is logged and construction still completes. Fields read before
     * the failure keep their values, and the rest stay null.
     */
    public ScoSession(Row m) {
        try {
            cookie = m.getString("session-cookie");
            ipAddress = m.getString("ip-address");
            scoId = m.getString("sco-id");
        } catch (Throwable t) {
            logger.error("Could not create ScoSession: " + t.getMessage());
        }
    }

    @Override
    public Row toRow() {
        // Returns null rather than a partly filled row when any set throws, so callers must check
        // for null.
        Row row = null;
        boolean error = false;
        try {
            row = Row.emptyRow();
            row.set("session-cookie", cookie);
            row.set("ip-address", ipAddress);
            row.set("sco-id", scoId);
        } catch (Throwable t) {
            error = true;
            logger.error("Could not create row from ScoSession: " + t.getMessage());
        }
        if (error)  row = null;
        return row;
    }

    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Cookie: " + cookie + ", ipAddress: " + ipAddress + ", scoId: " + scoId);
        return sb.toString();
    }
}
