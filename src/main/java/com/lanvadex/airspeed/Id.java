package com.lanvadex.airspeed;

/** Represents an id value
 *  or the information from which an id can be obtained. */
public interface Id {

	/** @return database id */
	public long getDatabaseId() throws StatusException.Invalid;

}
