/*
 * Runs a directory synchronization. A single shared instance loads its settings from the "main"
 * config section and builds the configured source driver by reflection. Each sync pulls pages of
 * changes from that driver and applies them to a BreezeTarget. getSyncService creates the instance
 * once and afterwards re-reads settings only when isSyncRunning is false, so a running sync keeps
 * the settings and source it started with. sync hands each page to a new ChangeProcessor, which
 * applies warnings, deletions, additions, user updates, group updates and unchanged principals in
 * that order and writes all of them to one SyncLogger. The static flags useDB and
 * SyncServiceSupport.hasError carry state across calls; each run reads them and resets hasError
 * when it ends.
 */
package com.lanvadex.breeze.sync;

import com.adobe.connect.dal.LDAPDAL;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.builder.Scheduler;
import com.lanvadex.breeze.sync.drivers.breeze.BreezeTarget;
import com.lanvadex.breeze.sync.log.SyncLogger;
import com.lanvadex.breeze.sync.model.Change;
import com.lanvadex.breeze.sync.model.ChangeCollection;
import com.lanvadex.breeze.sync.model.TargetGroup;
import com.lanvadex.breeze.sync.model.TargetPrincipal;
import com.lanvadex.breeze.sync.model.TargetUser;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SyncService
{
	private static final Logger logger = LogManager.getLogger(SyncService.class);

	private static final String LOG_PREFIX = "sync";
	private static final String PREVIEW_SUFFIX = "-preview";
	private static final String CONFIG_SECTION = "main";
	private static final String SYNC_SERVICE = "SyncSvc";
	/**
	 * Key in a new user's info fields that holds the initial password under the SYNC policy; it is
	 * also the field name written to the target by passwordSetup.
	 */
	private static final String PASSWORD_FIELD = "password";

	// One instance lives forever - better only ever 1 instance of this. 
	private static SyncService service = null;
	
	// Although this class is a singleton, the caller (a scheduled job)
	// is not. So restrict them from sync'ing more than once.
	private static boolean isSyncRunning = false;

	/**
	 * Static and rewritten by each initSettings from the parsed settings, then cleared if the temp
	 * table cannot be created; sync reads it to decide whether to drop ldaptempdn after the last
	 * page.
	 */
	private static boolean useDB = false;
	/**
	 * Both fields are replaced on every initSettings; a ChangeProcessor gets the references that
	 * were current when its page started.
	 */
	private SyncSettings settings;
	private SyncSource source;

	/**
	 * The first call constructs the instance and loads settings. Later calls reload settings only
	 * while isSyncRunning is false, and otherwise return the instance with its cached settings and
	 * driver.
	 */
	public static SyncService getSyncService(Context initContext)
	        throws ServiceException.ServiceInitializationException
	{
		if (service == null)
		{
			service = new SyncService(initContext);
		}
		else if (!isSyncRunning)
		{
			// If there is no sync currently in progress, then allow for
			// settings to be reloaded
			// If there is a sync running, "ignore" the the reload of
			// settings and re-use the cached settings object.
			service.initSettings(initContext);
		}
		
		return service;
	}

	public static Rows getConfigSettings(String section, Context ctx) throws StatusException, SyncException
	{
		return SyncServiceSupport.getConfigSettings(section, ctx);
	}
	
	private SyncService(Context initContext)
			throws ServiceException.ServiceInitializationException
	{
		initSettings(initContext);
	}

	/**
	 * Steps run in a fixed order: read the config rows, parse them, optionally create the DN temp
	 * table, then build the source driver from the parsed driver settings. A failure to read,
	 * parse or build the driver aborts with ServiceInitializationException, while a temp table
	 * failure only turns DB lookup off and setup continues.
	 */
	private synchronized void initSettings(Context ctx)
	        throws ServiceException.ServiceInitializationException
	{
		logger.info(SYNC_SERVICE + " Initializing sync service...");
		
		Map settingsMap;
		
		try
		{
			// Get the configured settings
			settingsMap = settingRowsToMap(getConfigSettings(CONFIG_SECTION, ctx));
		}
		catch (Exception e1)
		{
			throw new ServiceException.ServiceInitializationException(e1);
		}
		
		try
		{
			// Parse the settings
			settings = new SyncSettingsMap(settingsMap).getSyncSettings();
		}
		catch (SyncSettingsMap.SettingsParseException e2)
		{
			throw new ServiceException.ServiceInitializationException(e2);
		}
		
		logger.info(SYNC_SERVICE + " Got these sync service settings: ");
		logger.info(SYNC_SERVICE + settings.toString());

		// The flag is put into the driver settings map before the driver is instantiated below, so
		// the driver receives "use-db-for-lookup" = Boolean.TRUE only when the table was actually
		// created.
		useDB = settings.usingDbForLookup();
		if (useDB)
		{
			try
			{
				logger.info(SYNC_SERVICE + " Using db for dn lookups");
				LDAPDAL.createDNTempTable(ctx);
				settings.getSourceDriverSettings().put("use-db-for-lookup", Boolean.TRUE);
			}
			catch (Exception e)
			{
				// Fails the transaction and swallows any error from doing so, so the table
				// creation error is the one that gets logged.
				try { ctx.failTrans();} catch (Exception any) {};
				logger.error(SYNC_SERVICE + " Could not create DN temp table: " + e.getMessage());
				useDB = false;
			}					
		}
		
		try
		{
			// The driver is constructed with the same settings map that was just updated, through
			// its single-Map constructor.
			source = instantiateDriver(
					settings.getSourceDriverClassname(), 
					settings.getSourceDriverSettings());
		}
		catch (ServiceException.DriverInstantiationException e)
		{
			throw new ServiceException.ServiceInitializationException(e);
		}

		// Just for info, show user the sync fields
		logger.info(SYNC_SERVICE + " Sync service is configured to manage these user fields:");
		Object[] fieldNames = getUserSyncFields().toArray();
		for (int i = 0; i < fieldNames.length; i++)
		{
			logger.info(SYNC_SERVICE + "    Field name: " + fieldNames[i]);
		}
	}
	

	// Converts "Rows" object to the more user friendly/efficient "Map" representation
	private Map settingRowsToMap(Rows rows) throws Exception
	{
		// Each row's "name" becomes a key and its "value" the value; if a name repeats, the later
		// row overwrites the earlier one. rowCount only sets the initial capacity.
		Map m = new HashMap(rows.rowCount());

		for (Iterator iter = rows.iterator(); iter.hasNext();)
		{
            // Reports progress once per row, just as the change loops below do once per change.
            Scheduler.updateJobProgress();
             
			Row r = (Row) iter.next();
			m.put(r.getString("name"), r.getString("value"));
		}

		return m;
	}

	// The sync is the action that you would run "manually" or via a schedule
	public synchronized SyncResult sync(Context syncContext, File logDir, boolean isPreview)
	        throws SyncException
	{
		// Set before any work so that getSyncService will not reload settings during this run; the
		// finally block clears it again even when an exception escapes.
		isSyncRunning = true;
		SyncLogger syncLogger = null;
		
		try
		{
			// A fresh target is built on the caller's context for every run.
			SyncTarget target = new BreezeTarget(syncContext);
			logger.info(SYNC_SERVICE + " Executing sync...");

			syncLogger = getLog(logDir.getAbsolutePath(), isPreview);

			// The driver hands out changes page by page until it returns null
			while (true)
			{
				// Each call returns the next page computed against the target. A null page ends
				// the loop, but only after post-processing has run once.
				ChangeCollection changes = source.getPagedChanges(target);
				if (changes == null)
				{
					source.doPostProcessing(target, isPreview);
					// Drops the DN temp table created during initSettings in its own transaction.
					// A failure is logged and the sync still returns its result.
					if (useDB)
					{
						try
						{
							syncContext.beginTrans();
							syncContext.runScript("drop table ldaptempdn; \ngo", Row.emptyRow(), false);
							syncContext.commitTrans();
						}
						catch (Exception e)
						{
							try { syncContext.failTrans();} catch (Exception any) {};
							logger.error(SYNC_SERVICE + " Error - Couldn't drop table ldaptempdn", e);
						}
					}
					break;
				}
				logger.info(SYNC_SERVICE + " Found " + changes.size() + " items in source");
	
				// A new processor per page, so any follow-up updates that processAdditions queues
				// into this page's collection are handled within the same page.
				ChangeProcessor processor = new ChangeProcessor(
						changes, 
						syncLogger, 
						isPreview, 
						target, 
						settings,
						source);
				processor.process();
			}
	
			// The result reflects everything logged across all pages of this run.
			SyncResult result = syncLogger.getSyncResult();
	
			logger.info(SYNC_SERVICE + " Sync complete");
			logger.info(SYNC_SERVICE + " Log path: " + result.getLogPath());
			logger.info(SYNC_SERVICE + " Has warnings? " + result.hasWarnings() + ", Has errors? "
					+ result.hasErrors());
			if (result.hasWarnings())
				logger.info(SYNC_SERVICE + " Warning/error log path: " + result.getWarningLogPath());

			isSyncRunning = false;
			return result;
		}
		finally
		{
			isSyncRunning = false;
			// Clears the network-error flag that stopSync sets, so the next run does not skip its
			// deletions because of this run's errors.
			SyncServiceSupport.hasError = false;
			if (syncLogger != null)
			{
				// The log is closed whether the run finished or threw, including a failure raised
				// before any page was processed.
				syncLogger.close();
			}
		}
	}

	// The internal object run by SyncService.sync()
	private static class ChangeProcessor
	{
		/**
		 * Besides the source's changes, this collection also receives the separate updates that
		 * processAdditions queues for new users and groups.
		 */
		private ChangeCollection changes;
		private SyncLogger syncLogger;
		private boolean isPreview;
		private SyncTarget target;
		private SyncSettings settings;
		private SyncSource source;

		public ChangeProcessor(
				ChangeCollection changes, 
				SyncLogger syncLogger,
				boolean isPreview, 
				SyncTarget target, 
				SyncSettings settings,
				SyncSource source)
		{
			this.changes = changes;
			this.syncLogger = syncLogger;
			this.isPreview = isPreview;
			this.target = target;
			this.settings = settings;
			this.source = source;
		}

		// Processes each kind of change in sequence
		public void process() throws SyncException
		{
			// Additions come before both update passes, and that is where the separate
			// reference-field and member updates queued during additions are meant to be applied.
			// Each pass catches errors per change, so one failed change never stops the rest.
			processWarnings();
			processDeletions();
			processAdditions();
			processUserUpdates();
			processGroupUpdates();
			processNones();
		}

		/**
		 * Each warning may first mark its principal external; a failure in that step or in logging
		 * is logged against the same warning, and the loop goes on.
		 */
		private void processWarnings()
		{
			List warnings = changes.getSourceWarnings();
			logger.info(SYNC_SERVICE + " Processing " + warnings.size() + " warnings...");

			for (Iterator iter = warnings.iterator(); iter.hasNext();)
			{
                Scheduler.updateJobProgress();
                
				Change.Warning c = (Change.Warning) iter.next();
				try
				{
					makeExternal(c);
					syncLogger.log(c);
				}
				catch (Exception e)
				{
					syncLogger.logChangeException(e, c);
				}
			}
		}

		/**
		 * Outcomes per deletion: if deletion is disabled, a None entry is logged, in preview as
		 * well. If it is enabled in preview, the Delete is logged without calling the target. If
		 * it is enabled outside preview, the target deletes the principal and the Delete is
		 * logged, unless hasError is set.
		 */
		private void processDeletions()
		{
			List deletions = changes.getDeletions();
			logger.info(SYNC_SERVICE + " Processing " + deletions.size() + " deletions...");

			for (Iterator iter = deletions.iterator(); iter.hasNext();)
			{
                Scheduler.updateJobProgress();

                Change.Delete c = (Change.Delete) iter.next();

				try
				{
					makeExternal(c);

					if (settings.isDeletionEnabled())
					{
						if (!isPreview)
						{
							// Once stopSync has flagged a network error, every remaining deletion
							// in this run is logged as a None with that reason instead of being
							// applied.
							if (SyncServiceSupport.hasError)
							{
								Change.None cn = new Change.None(c.getID(), c.getType(), 
									"Skipping deletion of this principal because network errors occurred");
								syncLogger.log(cn);
								// Skips the log of the Delete below, so only the None entry
								// records this principal.
								continue;
							} 
							else
							{
								target.delete(c.getID());
							} 							
						}
						// Logged as a delete whenever deletion is enabled and not skipped,
						// including in preview and after the deletion was applied.
						syncLogger.log(c);
					}
					else
					{
						Change.None cn = new Change.None(c.getID(), c.getType(), 
								"Skipping deletion of this principal because deletion is disabled");
						syncLogger.log(cn);
					}
				} 
				catch (Exception e)
				{
					syncLogger.logChangeException(e, c);
				}
			}
		}

		/**
		 * Users and groups are created without their dependent data first. Reference fields and
		 * added members are moved into separate updates that run in the later passes.
		 */
		private void processAdditions()
		{
			List additions = changes.getAdditions();
			logger.info(SYNC_SERVICE + " Processing " + additions.size() + " additions...");

			for (Iterator iter = additions.iterator(); iter.hasNext();)
			{
                Scheduler.updateJobProgress();
                Change.Add c = (Change.Add) iter.next();

				try
				{
					if (c instanceof Change.Add.User)
					{
						Change.Add.User cu = (Change.Add.User) c;

						// Example: a new user with simple fields plus one reference field becomes
						// two changes. This add carries the simple and info fields, and a queued
						// Update.User carries only the reference field.
						Map referenceFields = cu.getFields().getReferenceFields();
						if (referenceFields != null && !referenceFields.isEmpty())
						{
							// Since we are adding a new user who has some reference fields
							// we must put the reference fields into a separate update.
							// This is to avoid adding any "dependent" principals which are not
							// covered under the user's membership in the main add:

							logger.info(SYNC_SERVICE + " Creating separate change for new user's reference fields");

							changes.add(new Change.Update.User(
									cu.getID(), 
									new Change.Fields(null, referenceFields, null),
									true));

							// The add is rebuilt without reference fields, so the user is created
							// from simple fields only and the info fields remain available for the
							// password.
							cu = new Change.Add.User(cu.getID(), new Change.Fields(
									cu.getFields().getSimpleFields(), 
									null,
									cu.getFields().getInfoFields()));
						}

						// This inner catch covers only target failures, so passwordSetup still
						// runs after a failed add. Any other exception goes to the outer catch and
						// skips password setup. Errors are logged against the original change c,
						// not the rebuilt cu.
						try
						{
							if (!isPreview)
							{
								// The new password comes from getPassword, which is null unless
								// the policy is SYNC and the info fields contain a password.
								TargetUser p = new TargetUser(cu.getID(), true, cu.getFields().getSyncFields());
								p.setNewPassword(getPassword(cu));
								target.add(p, settings.isSendMailEnabled());
							}
							syncLogger.log(cu);
						}
						catch (SyncTarget.SyncTargetException e)
						{
							syncLogger.logChangeException(e, c);
						}

						// Called in preview too; passwordSetup guards its own target calls with
						// isPreview.
						passwordSetup(cu);
					}
					else if (c instanceof Change.Add.Group)
					{
						Change.Add.Group cg = (Change.Add.Group) c;

						// When the group has added members, they and any removed IDs move to a
						// queued Update.Group, so the group exists before memberships are written.
						if (cg.getMembers().getAddedMemberIDs() != null
								&& !cg.getMembers().getAddedMemberIDs().isEmpty())
						{
							// Add the group before the members are added - create
							// a separate change to handle new members.
							logger.info(SYNC_SERVICE + " Creating separate change for addition of new group's members");

							changes.add(new Change.Update.Group(
									cg.getID(), 
									cg.getMembers().getAddedMemberIDs(),
									cg.getMembers().getRemovedMemberIDs(), 
									true));

							// Rebuilt with an empty member set, so the logged add no longer lists
							// the members that were moved.
							cg = new Change.Add.Group(cg.getID(), new HashSet(0));
						}

						try
						{
							if (!isPreview)
							{
								// The target group is always created with no members, whatever the
								// add carried.
								TargetGroup p = new TargetGroup(cg.getID(), true, new HashSet(0));
								target.add(p);
							}
							syncLogger.log(cg);
						}
						catch (SyncTarget.SyncTargetException e)
						{
							syncLogger.logChangeException(e, c);
						}
					}
					else
						throw new SyncException("Unknown Change.Add type");
				}
				catch (Exception e)
				{
					syncLogger.logChangeException(e, c);
				}
			}
		}

		/**
		 * The log entry is written only when makeExternal and the field update both succeed;
		 * otherwise only the exception is logged.
		 */
		private void processUserUpdates()
		{
			List fieldUpdates = changes.getFieldUpdates();
			logger.info(SYNC_SERVICE + " Processing " + fieldUpdates.size() + " user updates...");

			for (Iterator iter = fieldUpdates.iterator(); iter.hasNext();)
			{
                Scheduler.updateJobProgress();
                Change.Update.User c = (Change.Update.User) iter.next();

				try
				{
					makeExternal(c);

					if (!isPreview)
						target.updateFields(c.getID(), c.getFields().getSyncFields());

					syncLogger.log(c);
				}
				catch (Exception e)
				{
					syncLogger.logChangeException(e, c);
				}
			}
		}

		/**
		 * The target receives the added and removed member IDs in one call per group, and only
		 * outside preview.
		 */
		private void processGroupUpdates()
		{
			List groupUpdates = changes.getMembershipUpdates();
			logger.info(SYNC_SERVICE + " Processing " + groupUpdates.size() + " group membership updates...");

			for (Iterator iter = groupUpdates.iterator(); iter.hasNext();)
			{
                Scheduler.updateJobProgress();
                Change.Update.Group c = (Change.Update.Group) iter.next();

				try
				{
					makeExternal(c);
					if (!isPreview)
						target.updateMembership(
								c.getID(),
								c.getMembers().getAddedMemberIDs(),
								c.getMembers().getRemovedMemberIDs());
					syncLogger.log(c);
				}
				catch (Exception e)
				{
					syncLogger.logChangeException(e, c);
				}
			}
		}

		/**
		 * Unlike the other passes, the change is logged even when makeExternal fails, so a failure
		 * produces both an exception entry and the no-change entry.
		 */
		private void processNones()
		{
			List noChanges = changes.getNoChanges();
			logger.info(SYNC_SERVICE + " Processing " + noChanges.size() + " principals with no changes...");

			for (Iterator iter = noChanges.iterator(); iter.hasNext();)
			{
                Scheduler.updateJobProgress();
                Change.None c = (Change.None) iter.next();

				try
				{
					makeExternal(c);
				}
				catch (Exception e)
				{
					syncLogger.logChangeException(e, c);
				}
				syncLogger.log(c);
			}
		}

		/**
		 * Example: under SYNC with info fields {password=x}, it returns x. Under SEND or NONE,
		 * with no info fields, with no password key, or when reading the value throws (such as a
		 * non-String value failing the cast), it returns null.
		 */
		private String getPassword(Change.Add.User cu)
		{
			if (settings.getPasswordSetupPolicy() == SyncSettings.PasswordSetupPolicy.SYNC)
			{
				String id = cu.getID();

				try
				{
					Map infoFields = cu.getFields().getInfoFields();
					if (infoFields == null || !infoFields.containsKey(PASSWORD_FIELD))
					{
						return null;
					}
					return (String) infoFields.get(PASSWORD_FIELD);
				}
				catch (Exception e)
				{
					return null;
				}
			}
			else 
			{
				return null;
			}
		}

		/**
		 * SEND asks the target to reset the password and logs a Password.Reset. SYNC writes the
		 * password as its own field update and logs a Password.Update. Any other policy does
		 * nothing. Both target calls are skipped in preview, but the entries are still logged.
		 */
		private void passwordSetup(Change.Add.User cu)
		{
			String id = cu.getID();
			if (settings.getPasswordSetupPolicy() == SyncSettings.PasswordSetupPolicy.SEND)
			{
				Change.Password.Reset c = new Change.Password.Reset(id);
				try
				{
					// Guarded by isPreview, so a preview with the SEND policy does not reset the
					// password on the target.
					if (!isPreview)
						target.resetPassword(id);
					syncLogger.log(c);
				}
				catch (SyncTarget.SyncTargetException e)
				{
					syncLogger.logChangeException(e, c);
				}
			}
			else if (settings.getPasswordSetupPolicy() == SyncSettings.PasswordSetupPolicy.SYNC)
			{
				Change.Password.Update c = new Change.Password.Update(id);
				try
				{
					Map infoFields = cu.getFields().getInfoFields();
					if (infoFields == null || !infoFields.containsKey(PASSWORD_FIELD))
					{
						// The missing mapping is reported as an exception on the Password.Update
						// change rather than being silently skipped.
						throw new SyncException(
								"Password sync policy enabled but no password field mapping found");
					}
					String pw = (String) infoFields.get(PASSWORD_FIELD);
					// A one-entry map, so this update touches only the password field on the
					// target.
					HashMap f = new HashMap(1);
					f.put(PASSWORD_FIELD, pw);

					if (!isPreview)
						target.updateFields(id, f);
					syncLogger.log(c);
				}
				catch (SyncException e)
				{
					syncLogger.logChangeException(e, c);
				}
			}
		}
		
		// Set the principal external if not marked already 
		// and if it exists in target and is not of external type.
		private void makeExternal(Change c) throws SyncTarget.SyncTargetException
		{
			// The target lookup runs in preview as well; only the write is skipped there, and the
			// set-external entry is logged either way.
			if (c.isTargetExternal() != null && c.isTargetExternal().booleanValue())
				return; // Source says it is already external
			
			TargetPrincipal p = target.getPrincipal(c.getID());
			if (p == null || p.isExternal())
				return; // Principal does not exist/potentially external already
			
			if (!isPreview)
				target.setPrincipalIsExternal(c.getID(), true);
			
			syncLogger.logSetExternal(c.getID(), c.getType());
		}
	}

	/**
	 * The log name is always the "sync" prefix. An IOException while creating the log becomes
	 * SyncException, so sync fails before any page is read.
	 */
	private SyncLogger getLog(String logDirectory, boolean isPreview)
			throws SyncException
	{
		String logname = LOG_PREFIX;
		try
		{
			return new SyncLogger(logname, logDirectory);
		}
		catch (IOException e)
		{
			throw new SyncException(e);
		}
	}

	/**
	 * The class must have a public constructor taking one Map. A missing class or constructor, a
	 * constructor that throws, or a class that is not a SyncSource all surface as
	 * DriverInstantiationException, since the cast sits inside the try.
	 */
	private SyncSource instantiateDriver(String classname, Map settings)
			throws ServiceException.DriverInstantiationException
	{
		try
		{
			Class driverClass = Class.forName(classname);
			Constructor c = driverClass.getConstructor(new Class[] { Map.class });
			return (SyncSource) c.newInstance(new Object[] { settings });
		}
		catch (Exception e)
		{
			throw new ServiceException.DriverInstantiationException(e);
		}
	}

	/**
	 * Returns null while no driver has been built; otherwise it returns whatever the driver
	 * reports.
	 */
	public Set<String> getUserSyncFields() throws ServiceException.ServiceInitializationException
	{
		return ((source != null) ? source.getUserSyncFields() : null);
	}

	/**
	 * Base type for setup failures; initSettings wraps config read, parse and driver failures in
	 * its initialization subtype.
	 */
	public static class ServiceException extends SyncException
	{
		static final long serialVersionUID = 1L;

		public ServiceException(String message)
		{
			super(message);
		}

		public ServiceException(Throwable cause)
		{
			super(cause);
		}

		public ServiceException(String message, Throwable cause)
		{
			super(message, cause);
		}

		public static class ServiceInitializationException extends
				ServiceException
		{
			static final long serialVersionUID = 1L;

			public ServiceInitializationException(Throwable t)
			{
				super(t);
			}
		}

		public static class DriverInstantiationException extends
				ServiceException
		{
			static final long serialVersionUID = 1L;

			public DriverInstantiationException(Throwable t)
			{
				super(t);
			}
		}
	}
}
