/*
 * Holds one user's permissions for a meeting as a map from permission ID to a granted flag.
 * Callers fill it with addPermission and query it with hasPermission, which treats an ID that was
 * never added the same as a denied one.
 */
package com.lanvadex.breeze.cache.vo;

import com.adobe.connectpro.components.log.Log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Saves a user's permissions about a meeting
 */
public class MeetingUserInfo implements Serializable {
    private static final Logger logger = LogManager.getLogger(MeetingUserInfo.class);
    private static Log log = Log.getLog(MeetingUserInfo.class);

    // maps permission IDs to whether the user has that permission
    public Map<Long, Boolean> permissions;

    public MeetingUserInfo() {
        permissions = new HashMap<Long, Boolean>();
    }

    public void addPermission(final long perm, final boolean hasIt) {
        permissions.put(perm, hasIt);
    }

    /**
     * Returns false both for an ID that is absent (get returns null) and for one stored as false.
     */
    public boolean hasPermission(final long perm) {
        final Object has = permissions.get(perm);
        if (has != null && has instanceof Boolean) {
            return (((Boolean) has).booleanValue());
        }
        else {
            return false;
        }

    }

    /**
     * True once any ID has been added, even if it was recorded as denied.
     */
    public boolean hasPermissions() {
        return (permissions.size() > 0);
    }

    public String toString() {
        final StringBuilder sb = new StringBuilder();

        // Prints only the IDs, not whether each is granted.
        for (Long l : permissions.keySet()) {
            sb.append("Permission: " + l + ", ");
        }

        return sb.toString();
    }
}
