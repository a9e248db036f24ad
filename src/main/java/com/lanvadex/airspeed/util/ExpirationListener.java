package com.lanvadex.airspeed.util;

/**
 * Expiration listener which will be invoked when an item expires.
 * 
 * @param <E> the type of the item
 */
public interface ExpirationListener<E> {

	/**
	 * Informs the listener that the item times out and looks to be idle
	 * 
	 * @param item
	 *            the item which issued this call.
	 */
    void expired(E item);
}
