package com.lanvadex.breeze.cache.vo;

import java.util.Comparator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Comparator of HostInfo that sorts based on Least Connections validation
 * and then sorts based on reported load factor.
 */
public class HostInfoFMGLoadComparator  implements Comparator<HostInfo> {

    private static final Logger logger = LogManager.getLogger(HostInfoFMGLoadComparator.class);

    @Override
    public int compare(HostInfo firstHost, HostInfo secondHost) {
        // Hosts with the same id compare equal before any number is parsed, so a host never orders
        // against itself.
        if ( firstHost.getId().equals(secondHost.getId()) ) {
            return 0;
        }

        // check number of connections first and requested connections
        int totalConnectionsFirst = Integer.parseInt(firstHost.getConnections()) + Integer.parseInt(firstHost.getRequestedConnections());
        // Each host's load is connections plus requestedConnections; all of these must parse as
        // integers or this throws. Example: 3 + 2 = 5 ranks ahead of 4 + 2 = 6.
        int totalConnectionsSecond = Integer.parseInt(secondHost.getConnections()) + Integer.parseInt(secondHost.getRequestedConnections());
        if ( totalConnectionsFirst == totalConnectionsSecond ) {
            // reported load factor, easier load decides it
            return Integer.parseInt(firstHost.getLoadFactor()) - Integer.parseInt(secondHost.getLoadFactor());
        } else {
            // A negative result puts the first host earlier, so the least-loaded host sorts first.
            return totalConnectionsFirst -  totalConnectionsSecond;
        }
    }
}
