/*
 * Reads users and groups from an LDAP directory and turns them into Add, Update, Delete, None and
 * Warning changes against a SyncTarget. getChanges does the whole run in one call: it processes
 * all users, then all groups, then scans external target principals that the source never
 * returned. getPagedChanges spreads the same work over repeated calls, returning one page's
 * changes per call and null once it has finished. The nested SearchProcessor holds the state for a
 * run: the IDs already seen, used for duplicate and delete detection, and a DN-to-ID map used to
 * resolve group members and the x-manager reference. When database lookup is on, DN/ID pairs are
 * also written to a table, and managers still unresolved are retried in doPostProcessing, which
 * has to run after the changes are gathered.
 */
package com.lanvadex.breeze.sync.drivers.ldap;

import com.adobe.connect.dal.LDAPDAL;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.builder.Scheduler;
import com.lanvadex.breeze.sync.SyncException;
import com.lanvadex.breeze.sync.SyncSource;
import com.lanvadex.breeze.sync.SyncTarget;
import com.lanvadex.breeze.sync.model.Change;
import com.lanvadex.breeze.sync.model.ChangeCollection;
import com.lanvadex.breeze.sync.model.PrincipalID;
import com.lanvadex.breeze.sync.model.PrincipalType;
import com.lanvadex.breeze.sync.model.TargetGroup;
import com.lanvadex.breeze.sync.model.TargetPrincipal;
import com.lanvadex.breeze.sync.model.TargetUser;
import com.lanvadex.ldap.client.entry.LDAPEntry;
import com.lanvadex.ldap.client.entry.LDAPEntryException;
import com.lanvadex.ldap.client.entry.LDAPEntryIterator;
import com.lanvadex.ldap.client.entry.LDAPGroup;
import com.lanvadex.ldap.client.entry.LDAPUser;
import com.lanvadex.ldap.client.manager.LDAPManager;
import com.lanvadex.ldap.client.search.Search;
import com.lanvadex.ldap.client.search.SearchException;
import com.lanvadex.ldap.client.search.filter.Filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LDAPSource implements SyncSource {
	private static final Logger logger = LogManager.getLogger(LDAPSource.class);
	private static final String LDAP_SOURCE = "LDAPSrc";
	private LDAPManager manager;
	private String adminDN;
	private String adminPassword;
	private Set<String> userFieldNames;
	private Set<String> infoFields;
	private boolean isCaseSensitiveDN = false;
	/**
	 * Page size read from the settings. The constructor gives it to the LDAP manager, and it is
	 * copied into each SearchProcessor that is created.
	 */
	private int pageSize = 0;
	
	/**
	 * Static, so it is shared by every instance in the JVM. Only the constructor writes it, and
	 * only to set it to true, so once any instance enables database lookup it stays enabled for
	 * all instances.
	 */
	private static boolean useDB = false;
	// This map's keys/values are: user ID/DN of user's manager
	private static Map<String,String> managersNotFound = new HashMap<String,String>();

	/**
	 * One shared Context serves both the temp-table inserts in preProcess and the reads in
	 * lookupDNinDB.
	 */
	private static Context ctx = new Context("LDAP source");
	/**
	 * Appended after a value has been cut to 251 characters, so a truncated value is exactly 254
	 * characters long.
	 */
	private static String TRUNCATION_MARKER = "...";

	/**
	 * Parses the raw settings map, builds the LDAP manager with the admin credentials and page
	 * size, and keeps the key sets of the sync and info mapping tables as the field names to read
	 * from each user.
	 */
	public LDAPSource(Map settings) throws Filter.FilterParserException {
		LDAPSettings s = new LDAPSettingsMap(settings).getLDAPSettings();

    	logger.info(LDAP_SOURCE + " Got these LDAP driver settings:");
    	logger.info(LDAP_SOURCE + " " + s.toString());

    	adminDN = s.getAdminUsername();
		adminPassword = s.getAdminPassword();
    	pageSize = s.getQueryPageSize();
		manager = LDAPManagerFactory.getLDAPManager(s);
		manager.setPagingControlSize(pageSize);
    	userFieldNames = s.getUserSyncMappings().keySet();
		infoFields = s.getUserInfoMappings().keySet();

		// The cast throws ClassCastException if the setting holds something other than a Boolean,
		// such as the string "true". A false or missing value leaves the static flag as an earlier
		// instance left it.
		if (settings.get("use-db-for-lookup") !=  null && (Boolean) settings.get("use-db-for-lookup")) {
			// use the lookup tables
			useDB = true;
		}
	}
	
    public Set<String> getUserSyncFields() {
        return userFieldNames;
    }

	/**
	 * Runs a single-entry search for the ID and uses only the first entry returned. The finally
	 * block closes the search connections even when iteration throws. Returns null when nothing
	 * matched, and otherwise the field value formatted by getValue.
	 */
	public String getUserField(String userID, String fieldName) throws SyncSource.SyncSourceException {
		try {
			Search s = manager.findEntry(userID, adminDN, adminPassword);
			LDAPUser user = null;
			try {
				LDAPEntryIterator i = s.listEntries();
				if (i.hasNext()) {
					user = (LDAPUser) i.next();
				}
			} finally {
				s.closeSearchConnections();
			}
			if (user == null) {
				return null;
			}
			// getValue gives null when the attribute has no values and joins several values with
			// ", ".
			return getValue(user, fieldName);					
    	}catch(SearchException e){
    		throw new SyncSourceException(e);
    	}
	}

	/**
	 * One SearchProcessor serves the whole run, so its seen-ID set and DN map build up across both
	 * searches. Users go first so that group member DNs can resolve to user IDs, and deletes come
	 * last because they need the complete set of IDs found. The counts logged are entries read,
	 * including entries whose processing failed.
	 */
	public ChangeCollection getChanges(SyncTarget target) throws SyncException {
        SearchProcessor processor = new SearchProcessor(target, userFieldNames, getReferenceFields(), infoFields);
		processor.setPagingControlSize(pageSize);
		
		logger.info(LDAP_SOURCE + " Processing user entries...");
    	Search s = manager.getAllUsers(adminDN, adminPassword);    	 
    	int count = processor.processSearch(s);
		logger.info(LDAP_SOURCE + " Processed " + count + " user entries");
    	
		logger.info(LDAP_SOURCE + " Processing group entries...");
		s = manager.getAllGroups(adminDN, adminPassword);
    	count = processor.processSearch(s);
		logger.info(LDAP_SOURCE + " Processed " + count + " group entries");
		
		// Delete changes are added to the same collection that already holds the user and group
		// changes.
		count = processor.processDeletes();
		logger.info(LDAP_SOURCE + " Found " + count + " deleted entries");			

        return processor.getChanges();
	}

        /**
         * Paging state lives on the instance between calls to getPagedChanges. Nothing resets it
         * after completion, so a finished instance returns null from then on.
         */
        private SearchProcessor pagingProcessor = null;
        private Search pagedUserSearch = null;
        private Search pagedGroupSearch = null;

        private boolean pagingInitialized = false;
        private boolean changesCompleted = false;

        /**
         * Creates both searches at the start, but the group search is only read once the user
         * search reports that it is done.
         */
        private void initializePaging(SyncTarget target) {
            pagingProcessor = new SearchProcessor(target, userFieldNames, getReferenceFields(), infoFields);
            pagingProcessor.setPagingControlSize(pageSize);
            pagedUserSearch = manager.getAllUsers(adminDN, adminPassword);
            pagedGroupSearch = manager.getAllGroups(adminDN, adminPassword);
            
            pagingInitialized = true;
        }
        
        /**
         * Each call handles at most one page. If the user search is not done, one user page is
         * read, and a nonzero count returns that page's changes. Otherwise one group page is read
         * in the same way. When both searches yield zero, deletes are computed and the run is
         * marked complete. Example with two user pages and one group page: call 1 returns users
         * page 1, call 2 users page 2, call 3 the group page, call 4 the deletes, and call 5 null.
         * Only the target from the first call is used.
         */
        public ChangeCollection getPagedChanges(SyncTarget target) throws SyncException {
            if (changesCompleted) {
                // No more changes left
                return null;
            }
            
            if (!pagingInitialized) {
                // Initialize paging
                initializePaging(target);
            }
            
            int count = 0;
            // A user page that yields zero entries falls through to the group search within the
            // same call, so one call never returns an empty page while entries remain.
            if (!pagedUserSearch.isSearchDone()) {
                logger.info(LDAP_SOURCE + " Processing paged user entries...");
                count = pagingProcessor.processPagedSearch(pagedUserSearch);
                logger.info(LDAP_SOURCE + " Processed " + count + " user entries");
            }
            
            // count is the number of entries read from the page, including entries that failed. A
            // page whose every entry failed still returns here, carrying only warnings.
            if (count != 0) {
                // We still have changes in hand so return those now.
                return pagingProcessor.getChanges();
            }
            
            if (!pagedGroupSearch.isSearchDone()) {
                logger.info(LDAP_SOURCE + " Processing paged group entries...");
                count = pagingProcessor.processPagedSearch(pagedGroupSearch);
                logger.info(LDAP_SOURCE + " Processed " + count + " group entries");
            }
            
            if (count != 0) {
                // We still have changes in hand so return those now.
                return pagingProcessor.getChanges();
            }
            
            // processPagedDeletes starts a new collection, so this last result holds only the
            // Delete changes. The seen-ID set still covers every page because the same processor
            // handled them all.
            count = pagingProcessor.processPagedDeletes();
            logger.info(LDAP_SOURCE + " Found " + count + " deleted entries");
            changesCompleted = true;
            
            return pagingProcessor.getChanges();
        }    
        
        /**
         * Returns the "userid" column of the row matching the DN, or null when no row exists or
         * any other error occurs; other errors are logged. Callers pass the DN in lower case,
         * which matches the lower-cased values that preProcess inserts.
         */
        private static String lookupDNinDB(String dn, Context ctx) {
                String id = null;
                Row r = null;
                try {
                r = LDAPDAL.lookupDNinDB(ctx, dn);
                ctx.close();
                id = r.getString("userid");
                } catch (StatusException.NoData nd) {
                        // no data found - id stays null
                } catch(Exception e) {
                        logger.error(LDAP_SOURCE + " Error trying to find DN: " + dn + " in db - " + e.getMessage());
                }
                return id;
        }
        
	/**
	 * Retries every user whose x-manager DN could not be resolved during the import. With database
	 * lookup on, the DN is looked up in the table that preProcess filled during the whole run, so
	 * managers read after their report can be found now. Without it, each pending user only gets a
	 * warning logged. In preview mode matches are logged but the target is not updated. A failure
	 * for one user is logged and the loop moves on.
	 */
	public void doPostProcessing(SyncTarget target, boolean isPreview) throws SyncSource.SyncSourceException {
		// Set the managers that could not be resolved during the normal import
                if (!managersNotFound.isEmpty()) {
                        logger.info(LDAP_SOURCE + " Update the manager field for some users that couldn't be found during normal import:");

                        for (String u : managersNotFound.keySet()) {
                                String usr = null;
				try {
				if (useDB) {
                                	// The stored DN was lower-cased and stripped of spaces in
                                	// getUserFields, matching the format of the inserted rows.
                                	usr = lookupDNinDB(managersNotFound.get(u), ctx);
	                        }

	                        if (usr == null) {
        	                        logger.info(LDAP_SOURCE + " Warning - Could not set manager for user: " + u);
                	        } else {
                        	        logger.info(LDAP_SOURCE + " Set manager for user " + u + " to " + usr);					
					if (!isPreview) {
						// The user ID passed here is the lower-cased username key stored in
						// managersNotFound.
						target.updateManager(u, usr);
					}
				}
				} catch (Exception e) {
					logger.info(LDAP_SOURCE + " Unable to add manager " + usr + " to user " + u);
					logger.info(LDAP_SOURCE + " " + e.getMessage());
				}
                        }

			// Clearing the shared static map keeps a later run from retrying these users again.
			managersNotFound.clear();
                }
	}

    /**
     * Holds the state for one sync run: the change collection returned to the caller, every ID
     * seen with its type, and the DN-to-ID map. Entries must go through preProcess before
     * processUser or processGroup so that references and members can be resolved.
     */
    private static class SearchProcessor {
        private static final boolean CASE_SENSITIVE_DEFAULT = false;
        
        private SyncTarget target;
        private ChangeCollection changes;

        // We use the found ID lists for deletion post-processing.
        private Map<String, PrincipalType> foundIDTypes; // key = ID, value = type
        /**
         * Built case-insensitive, and keys have their spaces removed. For example, "CN=Ann Lee,
         * OU=Staff" is stored under "cn=annlee,ou=staff".
         */
        private StringMap dnToIDMap; // key = DN, value = ID
        private Set<String> userFieldNames;
        /**
         * Fields whose LDAP value is a DN that must be translated to an ID. LDAPSource passes a
         * set that holds only "x-manager".
         */
        private Set<String> referenceFieldNames;
		private Set<String> infoFields;
        private int pageSize = 0;

        public SearchProcessor(SyncTarget target, Set<String> userFields, Set<String> referenceFields, Set<String> infoFields) {
            this.target = target;
            foundIDTypes = new HashMap<String, PrincipalType>();
            dnToIDMap = new StringMap(CASE_SENSITIVE_DEFAULT);
            this.userFieldNames = userFields;
            this.referenceFieldNames = referenceFields;
			this.infoFields = infoFields;
            changes = new ChangeCollection();
        }

        /**
         * Works in two phases. First it reads every entry, preprocesses it to record its ID and
         * DN, and buffers users and groups separately. Then it processes all users and then all
         * groups against the target. A preprocessing failure, such as a duplicate ID, adds a
         * warning, but the entry is still processed. Returns the number of entries read. A
         * SearchException is wrapped in a SyncException.
         */
        public int processSearch(Search search) throws SyncException {
            int count = 0;
            
            // For the user-entries, we're going to grab all the entries and
            // save 'em into an array before processing. That way we can ensure
            // that user-entries are processed BEFORE group-entries because
            // processing a group entry will come from a record could search for
            // a userid from the target, so they need to be present
            List<LDAPUser> users = new ArrayList<LDAPUser>();
            List<LDAPGroup> groups = new ArrayList<LDAPGroup>();

            try {
                LDAPEntryIterator i = search.listEntries();

        		while (i.hasNext()) {
                    Scheduler.updateJobProgress();
				    count++;
        		    
					try{
						LDAPEntry entry = i.next();
						
						if ( entry instanceof LDAPUser) {
							LDAPUser user = (LDAPUser) entry;
						    try {
						        preProcess(user.getUsername(), PrincipalType.USER, user);
						    } catch (Exception e) {
                                // Record a warning; the user is still processed.
						        changes.add(new Change.Warning.Error(user.getUsername(), PrincipalType.USER, e));
						    }
						    
						    users.add(user);
						} else if (entry instanceof LDAPGroup) {
							LDAPGroup group = (LDAPGroup) entry;
							
						    try {
                                preProcess(group.getUsername(), PrincipalType.GROUP, group);
						    } catch (Exception e) {
						        // Record a warning; the group is still processed.
						        changes.add(new Change.Warning.Error(group.getUsername(), PrincipalType.GROUP, e));
							}
							
                            groups.add(group);
						} else {
							logger.info(LDAP_SOURCE + " Unknown LDAPEntry type:" + entry.getClass().getName());
						}
					} catch (Exception e){
						logger.error("Exception thrown", e);
                        // next() itself failed, so no ID is known; the warning is filed under
                        // "Unknown" with the USER type.
                        changes.add(new Change.Warning.Error("Unknown", PrincipalType.USER, e));
						// continue to the next user
						continue;
					}
                }

        		// The connections are closed once reading ends and before the per-entry target
        		// lookups begin.
        		search.closeSearchConnections();

                // Now we've got all the entries recorded and can process the 
                // users (and then the groups)
                Iterator<LDAPUser> iter = users.iterator();
                while (iter.hasNext()) {
                    Scheduler.updateJobProgress();
                    // A failure inside processUser is already caught there and turned into a
                    // warning change, so this catch only logs.
                    try {
                       LDAPUser user = iter.next();
                       processUser(user);
                    } catch (Exception e) {
                       // Don't process this user, just skip to the next one.
                       logger.error("Exception thrown", e);
                    }
                }

                Iterator<LDAPGroup> groupIter = groups.iterator();
                while (groupIter.hasNext()) {
                    Scheduler.updateJobProgress();
                    try {
                        LDAPGroup group = groupIter.next();
                        processGroup(group);
                    } catch (Exception e) {
                        // Don't process this group, just skip to the next one.
                        logger.error("Exception thrown", e);
                    }
                }
                
                return count;
            } catch (SearchException ex) {
                throw new SyncException(ex);
            }
        }

        /**
         * Survives between calls so that each call resumes the same LDAP result set. It is set
         * back to null once a search is exhausted, which lets the same processor then start on the
         * group search with a fresh iterator.
         */
        LDAPEntryIterator mEntryIterator = null;

        /**
         * Does the same two phases as processSearch, but only for the entries of the current page.
         * It replaces the change collection first, so the result holds this page's changes only,
         * while the seen-ID set and DN map keep growing across pages.
         */
        public int processPagedSearch(Search search) throws SyncException {
            int count = 0;
            // For the user-entries, we're going to grab all the entries and
            // save 'em into an array before processing. That way we can ensure
            // that user-entries are processed BEFORE group-entries because
            // processing a group entry will come from a record could search for
            // a userid from the target, so they need to be present
            List<LDAPUser> users = new ArrayList<LDAPUser>();
            List<LDAPGroup> groups = new ArrayList<LDAPGroup>();

            changes = new ChangeCollection();

            try {
                if (mEntryIterator == null) {
                    // Creating iterator
                    mEntryIterator = search.listEntries();
                }

                // The iterator raises its new-page flag at a page boundary, and that ends this
                // call's reading.
                while (mEntryIterator.hasNext() && !mEntryIterator.isNewPage()) {
                    Scheduler.updateJobProgress();
                    count++;

                    try {
                        LDAPEntry entry = mEntryIterator.next();

                        if (entry instanceof LDAPUser) {
                            LDAPUser user = (LDAPUser) entry;
                            try {
                                preProcess(user.getUsername(), PrincipalType.USER,
                                        user);
                            } catch (Exception e) {
                                // Record a warning; the user is still processed.
                                changes.add(new Change.Warning.Error(user.getUsername(), PrincipalType.USER, e));
                            }

                            users.add(user);
                        } else if (entry instanceof LDAPGroup) {
                            LDAPGroup group = (LDAPGroup) entry;

                            try {
                                preProcess(group.getUsername(), PrincipalType.GROUP,
                                        group);
                            } catch (Exception e) {
                                // Record a warning; the group is still processed.
                                changes.add(new Change.Warning.Error(group.getUsername(), PrincipalType.GROUP, e));
                            }

                            groups.add(group);
                        } else {
                            logger.info(LDAP_SOURCE + " Unknown LDAPEntry type:"
                                    + entry.getClass().getName());
                        }
                    } catch (Exception e) {
                        logger.error("Exception thrown", e);
                        changes.add(new Change.Warning.Error("Unknown", PrincipalType.USER, e));
                        continue;
                    }
                }

                // Now we've got all the entries recorded and can process the
                // users (and then the groups)
                Iterator<LDAPUser> iter = users.iterator();
                while (iter.hasNext()) {
                    Scheduler.updateJobProgress();
                    try {
                        LDAPUser user = iter.next();
                        processUser(user);
                    } catch (Exception e) {
                        // Don't process this user, just skip to the next one.
                        logger.error("Exception thrown", e);
                    }
                }

                Iterator<LDAPGroup> groupIter = groups.iterator();
                while (groupIter.hasNext()) {
                    Scheduler.updateJobProgress();
                    try {
                        LDAPGroup group = groupIter.next();
                        processGroup(group);
                    } catch (Exception e) {
                        // Don't process this group, just skip to the next one.
                        logger.error("Exception thrown", e);
                    }
                }
                
                // Once the results are exhausted, the search is closed and marked done.
                // getPagedChanges checks that flag to move on to groups and then to deletes.
                if (!mEntryIterator.hasNext()){
                    search.closeSearchConnections();
                    search.searchDone(true);
                    mEntryIterator = null;
                }
            } catch (com.lanvadex.ldap.client.search.SearchException ex) {
                logger.error("Synch Failed : " + ex.getMessage(), ex);
                throw new SyncException(ex);
            }

            // Clears the page-boundary flag; if it stayed set, the loop condition would stop the
            // next call before it read anything.
            if (mEntryIterator != null) {
                mEntryIterator.setNewPage(false);
            }

            return count;
        }

        public ChangeCollection getChanges() {
            return changes;
        }

        /**
         * Rejects an empty ID, and any ID already seen in this run in either users or groups. It
         * throws before recording, so the first occurrence keeps its type and DN. Otherwise it
         * maps the space-stripped DN to the ID. With database lookup on, it also inserts the
         * lower-cased pair in its own transaction; an insert failure is rolled back and logged,
         * not rethrown.
         */
        private void preProcess(String id, PrincipalType type, LDAPEntry entry) throws SyncException {
            String dn = entry.getDn();

            if (id.equals("")) {
                throw new SyncException("Found empty " + type + " ID in source. DN = " + dn);
            } else if (foundIDTypes.containsKey(id)) {
                assert(foundIDTypes.get(id) instanceof PrincipalType);
                throw new SyncException("Found more than one of the same ID: \"" + id + "\". Check LDAP settings to ensure retrieved IDs are unique.");
            }

            // We've squashed the weirdos, let's record the id with its type
            foundIDTypes.put(id, type);
            
            // We need to remove any spaces in the DNs to compare them correctly.
           	dn = dn.replaceAll(" ", "");
           	
            dnToIDMap.put(dn, id);
            if (useDB) {
	            try {
		            // Got the info, now stash it in the temporary table
        		    ctx.beginTrans();
	                    // Single quotes inside the DN and ID are doubled to fit the SQL string
	                    // literals. Both values are lower-cased so that lookups made with
	                    // lower-cased DNs find them.
	                    ctx.runScript("insert into ldaptempdn(dn, userid) values('" + dn.toLowerCase().replace("'", "''") + "', '" + id.toLowerCase().replace("'", "''") + "'); \ngo", Row.emptyRow(), false);
		            ctx.commitTrans();
        	    } catch (Exception e) {
                	// Errors from the rollback are swallowed so that the original failure is the
                	// one logged.
                	try { ctx.failTrans(); } catch (Exception e1) {}
                    	logger.error(LDAP_SOURCE + " Couldn't add entry to ldap db table: " + dn + ", " + id);
	                logger.error(LDAP_SOURCE + " " + e.getMessage());
        	    }
            }
            logger.info(LDAP_SOURCE + " Preprocessed " + type + " ID: " + id + ", DN: " + dn);
        }

        /**
         * Looks up the ID in the target. If the target holds a group with that ID, it emits a
         * Delete of the group and then treats the user as new. A new user gets an Add with all its
         * fields. An existing user gets an Update that lists only the differing sync fields, or a
         * None if nothing differs. Any exception becomes a warning change for the user.
         */
        private void processUser(LDAPUser sourceUser) {
            String userID = sourceUser.getUsername();
            
            try {
                TargetPrincipal targetPrincipal = target.getPrincipal(userID);
                
                if (targetPrincipal != null && !(targetPrincipal instanceof TargetUser)) {
                    assert(targetPrincipal instanceof TargetGroup);
                    
                    // Encountered deep trouble, will clean up by deleting group and changing 
                    // targetPrincipal to null
                    logger.info(LDAP_SOURCE + " Encountered an ID \"" + userID + 
                                    "\" exists as a user in the source and a group in the target. " +
                                    "Delete group, add user.");
                    changes.add(new Change.Delete(userID, PrincipalType.GROUP, targetPrincipal.isExternal()));
                    targetPrincipal = null;
                }
                
                if (targetPrincipal == null) {
                    changes.add(new Change.Add.User(userID, getUserFields(sourceUser)));
                } else {
                    assert(targetPrincipal instanceof TargetUser);
                    TargetUser targetUser = (TargetUser) targetPrincipal;
                    
                    // Find out which fields have changed or been added.
                    Change.Fields sourceFields = getUserFields(sourceUser);
                    Map<String, String> syncFields = sourceFields.getSyncFields();
                    Map<String, String> changedSimple = new HashMap<String, String>();
                    Map<String, String> changedReference = new HashMap<String, String>();
                    Iterator<String> iter = userFieldNames.iterator();
                    
                    while (iter.hasNext()) {
                        Scheduler.updateJobProgress();
                        String field = iter.next();
                        String sourceValue = syncFields.get(field);
                        
                        // Missing source values count as empty, so a field absent in the source
                        // overwrites a target value with "".
                        if (sourceValue == null) {
                            sourceValue = "";
                        }
                        
                        String targetValue = targetUser.getAllFields().get(field);
                        
                        // Because sourceValue is never null here, a field that the target lacks
                        // always counts as changed. For example, target null and source "" gives
                        // an update to "".
                        if ((targetValue == null && sourceValue != null) ||
                                (targetValue != null && (sourceValue == null || !targetValue.equals(sourceValue)))) {
                            // Fields that the source placed in its reference map go to the
                            // reference changes, and all others go to the simple changes.
                            if (sourceFields.getReferenceFields().containsKey(field)) {
                                changedReference.put(field, sourceValue);
                            } else {
                                changedSimple.put(field, sourceValue);
                            }
                        }
                    }
                    
                    if (changedSimple.size() > 0 || changedReference.size() > 0) {
                        // Info fields are passed through as read, without being compared to the
                        // target.
                        changes.add(new Change.Update.User(
                                        userID, 
                                        new Change.Fields(changedSimple, changedReference, sourceFields.getInfoFields()),
                                        targetUser.isExternal()));
                    } else {
                        changes.add(new Change.None.User(userID, null, targetUser.isExternal()));
                    }
                }
            } catch (Exception e) {
                logger.error("Exception caught while processing user - " + 
                                userID + "\nException = " + e.toString());
                changes.add(new Change.Warning.Error(userID, PrincipalType.USER, e));
            }
        }

        /**
         * Handles the ID clash the other way round, deleting a target user that holds the group's
         * ID. It then compares resolved source member IDs with the target's members in both
         * directions. For example, source {a,b} against target {b,c} gives additions {a} and
         * removals {c}. A group with no differences gets a None change.
         */
        private void processGroup(LDAPGroup group) {
            String groupID = group.getUsername();
            
            try {
                TargetPrincipal targetPrincipal = target.getPrincipal(groupID);
                
                if (targetPrincipal != null && !(targetPrincipal instanceof TargetGroup)) {
                    assert(targetPrincipal instanceof TargetUser);
                    
                    // Encountered deep trouble, will clean up by deleting user and changing 
                    // targetPrincipal to null
                    logger.info(LDAP_SOURCE + " Encountered an ID \"" + groupID + 
                                    "\" exists as a group in the source and a user in the target. " +
                                    "Delete user, add group.");
                    changes.add(new Change.Delete(groupID, PrincipalType.USER, targetPrincipal.isExternal()));
                    targetPrincipal = null;
                }
                    
                // Resolved after any clash handling, so a new group's Add carries every member
                // that could be resolved.
                Set<String> sourceMemberIDs = getMemberIDs(group, dnToIDMap);

                if (targetPrincipal == null) {
                    changes.add(new Change.Add.Group(groupID, sourceMemberIDs));
                } else {
                    assert(targetPrincipal instanceof TargetGroup);
                    
                    TargetGroup targetGroup = (TargetGroup) targetPrincipal;
                    Collection<String> targetMembers = targetGroup.getMemberIDs();
                    Set<String> additions = new HashSet<String>();
                    
                    // Find out which entries need to be added or removed
                    Iterator<String> iter = sourceMemberIDs.iterator();
                    
                    while (iter.hasNext()) {
                        String memberID = iter.next();
                        
                        if (!targetMembers.contains(memberID)) {
                            additions.add(memberID);
                        }
                    }
                    
                    Set<String> removals = new HashSet<String>();
                    Iterator<String> targetIter = targetMembers.iterator();
                    
                    while (targetIter.hasNext()) {
                        String memberID = targetIter.next();
                        
                        if (!sourceMemberIDs.contains(memberID)) {
                            removals.add(memberID);
                        }
                    }
                    
                    if (additions.size() > 0 || removals.size() > 0) {
                        changes.add(new Change.Update.Group(groupID, additions, removals, targetPrincipal.isExternal()));
                    } else {
                        changes.add(new Change.None.Group(groupID, null, targetPrincipal.isExternal()));
                    }
                }
            } catch (Exception e) {
                changes.add(new Change.Warning.Error(groupID, PrincipalType.USER, e));
            }
        }

        /**
         * Builds the field maps for one user. Sync fields become "" when null and are truncated
         * when too long. Reference fields are translated from DN to ID, and unresolved x-manager
         * DNs are queued for doPostProcessing. Info fields are copied as read.
         */
        private Change.Fields getUserFields(LDAPUser user) throws SyncSourceException {
            Map<String, String> simple = new HashMap<String, String>();
            Map<String, String> ref = null;
            Iterator iterator = userFieldNames.iterator();
            
            while (iterator.hasNext()) {
                String field = (String) iterator.next();
                String value = getValue(user, field);
                // discard null values; they set the string to 'null' in the target, and
                // that's generally not what you want.
                if (value == null) {
                    value = "";
                }

                // Truncate overlong values and warn the user that the value was truncated.
                if (value.length() > 254) {
                    value = value.substring(0, 251) + TRUNCATION_MARKER;
                    changes.add(new Change.Warning(user.getUsername(), PrincipalType.USER,
                                "Breeze truncated the value for field: " + field ));
                }
                
                if (referenceFieldNames.contains(field)) {
                    // Only interested in user-ID field if there is some value
                    // that we need to find the ID for.
                    if (value.equals("")) {
                    	logger.info(LDAP_SOURCE + " Warning - Could not find value in source for user field: " + field);
                        continue;
                    }
                    
                    // Get the user-ID from the dnToIDMap
                   	value = value.replaceAll(" ", "");
                    // Resolves only DNs that have already been preprocessed in this run, so a
                    // manager read later is not found here.
                    String id = dnToIDMap.get(value);	
                    if (id == null) {
                    	// then it could be that the manager is not loaded yet, so we need to save this for later 
                    	// and only if the field value is the x-manager field.
                    	if ("x-manager".equals(field)) {
							// we can look for the manager after it's loaded but we need to add the manager.
                    		if (useDB) {
                    			// The table holds every DN preprocessed so far, possibly from
                    			// earlier searches or pages.
                    			id = lookupDNinDB(value.toLowerCase(), ctx);
                    		} 	
	                    	 
		                    if (id == null) {
							// make sure this entry has a username, otherwise we can't look it up later
							if (user.getUsername() != null && user.getUsername().trim().length() > 0 ) {
								logger.info(LDAP_SOURCE + " Delay until post processing - x-manager ID for DN: " + value.toLowerCase() + ", username: " + user.getUsername());
								// Keyed by the lower-cased username, with the space-stripped,
								// lower-cased DN as the value, for retry in doPostProcessing.
								managersNotFound.put(user.getUsername().toLowerCase(), value.toLowerCase());
							} else {
								logger.info(LDAP_SOURCE + " Warning - Could not find x-manager ID for DN: " + value.toLowerCase() + " but no username found either, cannot perform post lookup");
							}
	            	            } // else, found it
	                        } else {
		                    		logger.info(LDAP_SOURCE + " Warning - Could not find ID for DN: " + value.toLowerCase() + ", field = " + field);
				    	}
                    }

                    // Created lazily, so ref stays null when no reference field had a value. The
                    // field is stored even when its ID is still null.
                    if (ref == null) {
                        ref = new HashMap<String, String>();
                    }
                    // Store the id that we found
                    ref.put(field, id);
                } else {
                    simple.put(field, value);
                }
                
                
                
            }

            // info stays null when there are no info fields. Its values are neither defaulted to
            // "" nor truncated.
            Map<String, String> info = null;
            Iterator<String> iter = infoFields.iterator();
            while (iter.hasNext()) {
				String field = iter.next();
				String value = getValue(user, field);

				if (info == null) {
					info = new HashMap<String, String>();
				}

				info.put(field, value);
			}
			
			
			return new Change.Fields(simple, ref, info);
        }
        
        /**
         * Strips spaces from each member DN and resolves it through the case-insensitive map,
         * falling back to the database table when lookup is on. Members that cannot be resolved
         * are logged and left out, and duplicate IDs collapse in the returned set.
         */
        private Set<String> getMemberIDs(LDAPGroup group, StringMap dnMap) {
            Collection memberDNs = group.getMemberDNs();
            Set<String> memberIDs = new HashSet<String>(memberDNs.size());
            Iterator<String> memberIter = memberDNs.iterator();
            while (memberIter.hasNext()) {
            	String dn = memberIter.next();

                // We need to scrub the member DN for spaces so we can compare the
                // DNs in the membersMap.
               	dn = dn.replaceAll(" ", "");
    			String id = dnMap.get(dn);
    			if (id == null) {
               		// see if it's in the db yet
	                        if (useDB) {
		                id = lookupDNinDB(dn.toLowerCase(), ctx);
               		        } 
	               		if (id == null) {
		    			logger.error(LDAP_SOURCE + " The group \"" + group.getUsername() + 
		           		        "\" has a member with the DN \"" + dn + "\" that was not found as a principal in the LDAP directory.");
               		        }
    			 }
                if (id != null) {
                    memberIDs.add(id);
                }
            }
            
            return memberIDs;
        }

		/**
		 * Starts a new collection so that the paged caller receives only the Delete changes.
		 */
		private int processPagedDeletes() throws SyncTarget.SyncTargetException {
		    changes = new ChangeCollection();
		    return processDeletes();
		}
		
        /**
         * Emits an external Delete for every external principal in the target whose ID was never
         * recorded by preProcess during this run. The match is exact and case-sensitive. For
         * example, a target user "jdoe" that the source never returned gets a Delete. Returns the
         * number of deletes added.
         */
        private int processDeletes() throws SyncTarget.SyncTargetException {
            Set<PrincipalID> externalPrincipalIDs = target.getAllExternalPrincipalIDs();
            
            // An empty target only logs; the loop below then adds nothing and returns 0.
            if (externalPrincipalIDs.size() == 0) {
                logger.info(LDAP_SOURCE + " No external principals found in target (Breeze) directory.");
            }
            
            // Find all external principals that exist in the target but not in the source
            int count = 0;
            Iterator<PrincipalID> iter = externalPrincipalIDs.iterator();
            
            while (iter.hasNext()) {
                PrincipalID p = iter.next(); 

                // Principal did exist in the target but not in the source, so
				// add a Delete change for it.
	            if (!foundIDTypes.containsKey(p.getID())) {
					count++;
	                changes.add(new Change.Delete(p.getID(), p.getType(), true));
	            }
            }
            
            return count;
        }

        public void setPagingControlSize(int pageSize) {
            this.pageSize = pageSize;
        }
    }
    
    /**
     * Changes only this instance's field, which SearchProcessors created afterwards copy. The
     * manager's paging size was set in the constructor and is not changed here.
     */
    public void setPagingControlSize(int pageSize) {
        this.pageSize = pageSize;
    }

    // Utility method for getting a particular attribute value as a string
    private static String getValue (LDAPUser user, String field) throws SyncSourceException {
        String value;
        Collection valueArray;
        
        try {
            valueArray = user.getExtendedAttributeValue(field);
        } catch (LDAPEntryException e) {
            throw new SyncSourceException(e);
        }
        
        if (valueArray.size() == 0) {
            value = null;
        } else if (valueArray.size() == 1) {
            Object valueObject = valueArray.iterator().next();

            if(valueObject instanceof byte[]) {
                value = new String((byte[])valueObject);
            } else {
                value = (String)valueObject;
            }
        } else { 
            // LDAP entry has multiple value, spit them out separated by commas
            StringBuilder sb = new StringBuilder();
            Iterator i = valueArray.iterator();
            
            while (i.hasNext()) {
                sb.append(i.next() + "");
                
                if (i.hasNext()) {
                    sb.append(", ");
                }
            }
            
            value = sb.toString();
        }
        
        return value;
    }
	
    /**
     * Formats each map entry as "key: value" on its own indented line.
     */
    private String dumpMap(Map m) {
    	StringBuilder b = new StringBuilder();
    	Iterator i = m.keySet().iterator();
    	while (i.hasNext() ) {
    		Object k = i.next();
    		b.append("\n   " + k + ": " +  m.get(k));
    	}
    	return b.toString();    	
    }
	
	/**
	 * Wraps a HashMap and lower-cases keys on put, get and containsKey when it is not
	 * case-sensitive, so lookups ignore case. The no-argument constructor makes it case-sensitive.
	 * getMap returns the backing map with its stored, possibly lower-cased, keys.
	 */
	static class StringMap {
		Map<String,String> m = new HashMap<String,String>();
		boolean isKeyCaseSensitive;
		
		public StringMap() { this(true); }
		
		public StringMap(boolean isKeyCaseSensitive) {
			this.isKeyCaseSensitive = isKeyCaseSensitive;
		}
	    
		/**
		 * Replaces the default map with one of the requested initial capacity.
		 */
		public StringMap(boolean isKeyCaseSensitive, int initialSize) {
	    	this(isKeyCaseSensitive);
	    	m = new HashMap<String,String>(initialSize);
	    }
    
	    public void put(String key, String value) {
	    	if (!isKeyCaseSensitive) {
	    		key = key.toLowerCase();
	    	}
	    	m.put(key, value);
	    }
    
	    public String get(String key) {
	    	
	    	if (!isKeyCaseSensitive) {
	    		key = key.toLowerCase();
	    	}
	    	
	    	return m.get(key);
	    }
	    
	    public boolean containsKey(String key) {
	    	if (!isKeyCaseSensitive) {
	    		key = key.toLowerCase();
	    	}
	    	
	    	return m.containsKey(key);
	    }
	    
	    public int size() {
	    	return m.size();
	    }
	    
	    public Map getMap() {
	    	return m;
	    }
	}
	
	/**
	 * Static set holding only "x-manager". getReferenceFields returns this same object, so a
	 * caller that modifies it affects every instance.
	 */
	private static Set<String> refFields = new HashSet<String>(1);
	static {
		refFields.add("x-manager");
	}
	
	public Set<String> getReferenceFields() {
	    return refFields;
	}

	/** Exception class */
	static class ChangeException extends Exception {

        static final long serialVersionUID = 1L;
        private boolean isWarning;

        /**
	     * Constructor creates a ChangeException based on a string message.
	     */
	    public ChangeException(String s) {
	    	// Delegates with isWarning set to false, so an exception built this way counts as a
	    	// fatal error.
	    	this(s, false);
	    }
	    
        /**
         * Constructor creates a ChangeException based on a string message.
         */
        public ChangeException(String s, boolean isWarning) {
            super(s);
            this.isWarning = isWarning;
        }
        
        /**
         * 
         * @return True if this exception is a warning and not a fatal error
         */
        public boolean isWarning() {
            return this.isWarning;
        }

	}

}
