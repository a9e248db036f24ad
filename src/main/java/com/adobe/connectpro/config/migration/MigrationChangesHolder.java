/*
 * Wraps the list of MigrationChangesTracker objects; the getter returns the live list and the
 * setter replaces it, null included.
 */
package com.adobe.connectpro.config.migration;

import java.util.ArrayList;
import java.util.List;

public class MigrationChangesHolder {
	List<MigrationChangesTracker> trackerList = new ArrayList<MigrationChangesTracker>();

	public List<MigrationChangesTracker> getTrackerList() {
		return trackerList;
	}

	public void setTrackerList(List<MigrationChangesTracker> trackerList) {
		this.trackerList = trackerList;
	}
	
}
