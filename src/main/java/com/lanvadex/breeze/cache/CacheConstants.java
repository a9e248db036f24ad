package com.lanvadex.breeze.cache;

/**
 * Keys and cache-domain names used with the cache.
 */
public class CacheConstants {

    public final static String MEETING_ENTRY = "MEETINGENTRY";
    public final static String SERVER_STATS = "SERVERSTATS";
    public final static String MEETINGS = "MEETINGS";

    /**
     * Session cache domain.
     */
    public final static String SESSION  = "session";

    /**
     * Meeting cache domain.
     */
    public final static String MEETING  = "meeting";

    /**
     * Host list cache domain.
     */
    public static final String HOST_LIST = "host-list";

}
