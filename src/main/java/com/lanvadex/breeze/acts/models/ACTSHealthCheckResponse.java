package com.lanvadex.breeze.acts.models;

/**
 * Wrapper for a health check reply; field and accessor names keep the snake_case keys of the
 * payload.
 */
public class ACTSHealthCheckResponse {

	    private HealthCheckStats health_check_stats;
	    


	    /**
	     * @return the  {@link HealthCheckStats}
	     */
	    public HealthCheckStats getHealth_check_stats() {
	        return health_check_stats;
	    }
	    /**
	     * @param health_check_stats the {@link HealthCheckStats} to set
	     */
	    public void setHealth_check_stats(HealthCheckStats health_check_stats) {
	        this.health_check_stats = health_check_stats;
	    }
}
