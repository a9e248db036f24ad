package com.lanvadex.airspeed.util;

import com.lanvadex.airspeed.Log;
import com.lanvadex.airspeed.StatusException;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Queue with the capacity of processing requestPoolSize requests
 * concurrently from the same or different sessions.
 * 
 * Requests are processed sequentially within the same session.
 * 
 */
public class RequestQueue {

	private static final Logger logger = LogManager.getLogger(RequestQueue.class);
	
	/**
	 * Key to a list of Tickets waiting for that key. Insertion order sets the round-robin order
	 * between keys in nextTurn().
	 */
	private Map m_requestMap = Collections.synchronizedMap(new LinkedHashMap());

	/**
	 * Free slots. Decremented when a request starts at once, incremented only when nextTurn()
	 * finds no waiting ticket to hand its slot to.
	 */
	private int m_requestPool;

	private int m_waitForConnectionSeconds;

	public RequestQueue(int requestPoolSize, int waitForConnectionSeconds) {
		m_requestPool = requestPoolSize;
		m_waitForConnectionSeconds = waitForConnectionSeconds;
	}

	/**
	 * One waiting request. m_timedOut is null while waiting, false once handed a slot, and true
	 * once it gave up. Both sides change it under the ticket's lock, so only one of them takes
	 * effect.
	 */
	private class Ticket {

		private Boolean m_timedOut = null;

		private Object m_key;

		private Ticket(Object key) {
			// A null key gets a key of its own, so the request is queued separately from every
			// other one.
			m_key = key == null ? (Object) this : key;
		}

		/**
		 * Takes the ticket lock before queueing, so processRequest() cannot call notifyAll()
		 * before this thread is in wait(). A zero timeout waits indefinitely.
		 */
		private void waitForTurn() throws Exception {
			// lock the ticket
			synchronized (this) {
				synchronized (m_requestMap) {

					// if process pool is not full, no conflicts to resolve and start immediately
					if (m_requestPool > 0) {
						m_requestPool--;
						return;
					}

					// add ticket to queue to await processing
					if (m_requestMap.containsKey(m_key)) {
						LinkedList list = (LinkedList)m_requestMap.get(m_key);
						list.addLast(this);
					} else {
						LinkedList list = new LinkedList();
						list.addLast(this);
						m_requestMap.put(m_key, list);
					}
				}

				// wait for another thread to process our request, or for m_waitForConnectionSeconds to occur
				try {
					wait(m_waitForConnectionSeconds * 1000);
				} catch (InterruptedException ie) {
				}
							
				// Still null means no slot was handed over, from timeout or interrupt. Setting
				// true makes a later processRequest() skip this ticket.
				if(m_timedOut==null){
					// log the error and set timed out so it isn't processed 
					Log.custError.log("DB", "ES_DB_CONNECTION_TIME_OUT", null);
					m_timedOut = new Boolean(true);
					throw new StatusException.NoAccess.NoConnection();
				}
				
			}
				
		}
			
		private boolean processRequest(){
			// lock the ticket
			synchronized(this){
					
				// if the request hasn't timed out
				if(m_timedOut==null){
					m_timedOut = new Boolean(false);
					notifyAll();
					return true;
				}else{
					return !m_timedOut.booleanValue();
				}
			}
		}
	}
	
	
	public void waitForTurn(Object key) throws Exception {
	
		Ticket ticket = new Ticket(key);
		ticket.waitForTurn();
	
	}
	
	
	/**
	 * Called when a request finishes, to pass its slot on. Returns true if a waiting ticket took
	 * it, or false if the slot went back to the pool.
	 */
	public boolean nextTurn(){
	
		synchronized(m_requestMap){
			
			// create a copy of the queue
			LinkedHashMap requestMapCopy = new LinkedHashMap(m_requestMap);
			// pick one from the copy
			Iterator iter = requestMapCopy.keySet().iterator();
			while(iter.hasNext()){
				Object frontKey = iter.next();
				// take the list out of the live queue; it is put back at the end if tickets remain
				LinkedList frontList = (LinkedList)m_requestMap.remove(frontKey);
				long size = frontList.size();
				for(int i=0; i<size; i++){
					Ticket ticket = (Ticket)frontList.removeFirst();
					// check one last time to see if it timed out
					boolean processed = ticket.processRequest();
					if(processed){
						// push the list back onto the end of the queue
						if(frontList.size() > 0){
							// Re-inserting at the end moves this key behind the others, so keys
							// take turns.
							m_requestMap.put(frontKey, frontList);
						}
						// we found another request, so we return because we are NOT done processing
						return true;
					}
				}
			}
			// increment the pool number
			m_requestPool++;

		}
		// we are done processing
		return false;
	}
}
