package com.lanvadex.breeze.sync.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Container which holds collected Change objects.
 * 
 * The Change objects are sorted according to which "bucket" they should go into, and when an object
 *  is added to the collection it is automatically added to the correct bucket based on its type.
 */
public class ChangeCollection {
	private static final Logger logger = LogManager.getLogger(ChangeCollection.class);
	
	private static final String CHANGE_COLLECTOR = "SyncChng"; //prefix for collected-change log messages
	
	/**
	 * The buckets keep insertion order. The getters return the live lists, so callers can change
	 * the contents and the size.
	 */
	private List<Change.Warning> warning = new ArrayList<Change.Warning>();
	private List<Change.Delete> delete = new ArrayList<Change.Delete>();
	private List<Change.Add> add = new ArrayList<Change.Add>();
	private List<Change.Update.User> fieldUpdate = new ArrayList<Change.Update.User>();
	private List<Change.Update.Group> membershipUpdate = new ArrayList<Change.Update.Group>();
	private List<Change.None> none = new ArrayList<Change.None>();
	private List<Change> other = new ArrayList<Change>(); //any Change objects which don't get added to a specific bucket, for whatever reason
	
	/**
	 * Only size() uses this list, so a new bucket must be registered here as well as declared.
	 */
	private List<List> buckets = new ArrayList<List>(7);
	
	public ChangeCollection() {
		buckets.add(warning);
		buckets.add(delete);
		buckets.add(add);
		buckets.add(fieldUpdate);
		buckets.add(membershipUpdate);
		buckets.add(none);
		buckets.add(other);
	}
	
	public int size() {
		int size = 0;
		
		for(Iterator<List> iter=buckets.iterator(); iter.hasNext();) {
			List bucket = iter.next();
			size += bucket.size();
		}
		
		return size;
	}
	
	public void add(Change.Add c) {
		add.add(c);
		log(c);
	}
	
	public void add(Change.Delete c) {
		delete.add(c);
		log(c);
	}

	public void add(Change.Update.User c) {
		fieldUpdate.add(c);
		log(c);
	}
	
	public void add(Change.Update.Group c) {
		membershipUpdate.add(c);
		log(c);
	}
	
	public void add(Change.None c) {
		none.add(c);
		log(c);
	}
	
	public void add(Change.Warning c) {
		warning.add(c);
		log(c);
	}
	
	/**
	 * Java overload resolution uses the static type, so a subtype passed through a plain Change
	 * reference lands in "other". Password changes always land there, having no overload of their
	 * own.
	 */
	public void add(Change c) {
		other.add(c);
		log(c);
	}

	public List<Change.Add> getAdditions() {
		return add;
	}
	
	public List<Change.Delete> getDeletions() {
		return delete;
	}
	
	public List<Change.Update.User> getFieldUpdates() {
		return fieldUpdate;
	}
	
	public List<Change.Update.Group> getMembershipUpdates() {
		return membershipUpdate;
	}
	
	public List<Change.None> getNoChanges() {
		return none;
	}
	
	public List<Change.Warning> getSourceWarnings() {
		return warning;
	}
	
	public List<Change> getOthers() {
		return other;
	}
	
	private void log(Change c) {
		logger.info(CHANGE_COLLECTOR + " Collected: " + c);
	}
}
