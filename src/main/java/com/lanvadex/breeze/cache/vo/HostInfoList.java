package com.lanvadex.breeze.cache.vo;

import com.lanvadex.breeze.cache.key.HostInfoKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the hosts of one type in a map keyed by host id, so adding a host whose id is already
 * present replaces the earlier entry.
 */
public class HostInfoList implements Serializable {

    private static final Logger logger = LogManager.getLogger(HostInfoList.class);

    // hosts of this type
    private String listType;

    // Host map (synchronized map)
    private Map<HostInfoKey, HostInfo> hostInfoMap = Collections.synchronizedMap( new HashMap<HostInfoKey, HostInfo>() );

    public HostInfoList(final String listTypeParam) throws Exception {
        assert listTypeParam != null;
        listType = listTypeParam;
    }

    public HostInfo getHostInfoByName(String hostName) {
        if (hostName == null) {
            return null;
        }

        // Linear scan over all hosts; the first whose name matches is returned.
        synchronized (hostInfoMap) {
            for(HostInfo hostInfo : hostInfoMap.values()) {
                if (hostName.equals(hostInfo.getName())) {
                    return hostInfo;
                }
            }
        }

        return null;
    }

    /**
     * Return the HostInfo object stored under the given key.
     *
     * @param hostInfoKey
     * @return the host info
     */
    public HostInfo getHostInfo(HostInfoKey hostInfoKey) {
        return hostInfoMap.get(hostInfoKey);
    }

    public Collection<HostInfo> getAllHostInfo() {
        // Returns a copy taken under the map's lock, so callers can iterate it while hosts are
        // added or removed.
        synchronized (hostInfoMap) {
            return new ArrayList<HostInfo>(hostInfoMap.values());
        }
    }

    /**
     * Add host to host map.
     *
     * @param hostInfo
     */
    public synchronized void add(HostInfo hostInfo) {
        // A new key is built from the id, so lookup depends on HostInfoKey equality by id, not on
        // object identity.
        hostInfoMap.put(new HostInfoKey(hostInfo.getId()), hostInfo);
    }

    /**
     * Remove host from list.
     *
     * @param hostInfo
     */
    public synchronized void remove(HostInfo hostInfo) {
        hostInfoMap.remove(new HostInfoKey(hostInfo.getId()));
    }
}
