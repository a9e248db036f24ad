package com.lanvadex.breeze.acts.models;

/**
 * The aggregate load figures of a health check reply; field names keep the payload's snake_case
 * keys so Gson fills them.
 */
public class AggregateStats {
    /**
     * Values stay strings exactly as the payload sends them; nothing here parses them as numbers.
     */
    private String cpu_usage;
    private String ws_count;
    private String memory_usage;

    public String getCpu_usage() {
        return cpu_usage;
    }

    public String getWs_count() {
        return ws_count;
    }

    public String getMemory_usage() {
        return memory_usage;
    }
}
