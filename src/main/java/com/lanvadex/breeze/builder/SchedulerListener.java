/*
 * Callback interface that receives a boolean saying whether processing should start.
 */
package com.lanvadex.breeze.builder;

public interface SchedulerListener {
	public void stateChanged( boolean startProcessing );
}
