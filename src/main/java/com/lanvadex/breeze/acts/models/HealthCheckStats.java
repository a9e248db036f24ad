package com.lanvadex.breeze.acts.models;

/**
 * Holds the aggregate stats of a health check reply, named after the payload's snake_case key.
 */
public class HealthCheckStats {
    private AggregateStats aggregate_stats;

    /**
     * @return the {@link AggregateStats}
     */
    public AggregateStats getAggregate_stats() {
        return aggregate_stats;
    }

    /**
     * @param aggregateStats the {@link AggregateStats}
     *                       to set
     */
    public void setAggregate_stats(AggregateStats aggregateStats) {
        this.aggregate_stats = aggregateStats;
    }
}
