package com.lanvadex.breeze.sync.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Represents changes that need to be made to the target system.
 * <p>
 * Change classes fall into the following groups.
 * <ul>
 * <li> Add    - The target principal does not exist and needs to be added.
 * <li> Update - The target principal exists.  Its principal type cannot
 *               be changed, but its other information may be updated.
 * <li> Delete - The target principal needs to be disabled or deleted.
 * <li> None   - The source principal has not changed.  
 * <li> Warning - The source principal was not processed due to some error.
 * </ul>
 * The hierarchy should appear something like the following:
 * <pre>
 * Change 
 *     Add 
 *        User 
 *        Group 
 *     Update 
 *        User 
 *        Group 
 *     Delete 
 *        User 
 *        Group 
 *     None 
 * </pre>
 */
public abstract class Change {
	private static final Logger logger = LogManager.getLogger(Change.class);

	private String id;
	private PrincipalType type;
	/**
	 * Package-visible and nullable. Add, Password, Warning and most None changes leave it null, so
	 * callers must handle a null before unboxing it.
	 */
	Boolean isTargetExternal;

	/**
	 * The constructor is private, so the only subclasses are the nested classes below.
	 */
	private Change(String id, PrincipalType type, Boolean isTargetExternal) {
		this.id = id;
		this.type = type;
		this.isTargetExternal = isTargetExternal;
	}

	public String getID() {
		return this.id;
	}

	public PrincipalType getType() {
		return this.type;
	}

	public Boolean isTargetExternal() {
		return isTargetExternal;
	}
	
	public String toString() {
		return getShortClassName() +
		": ID: " + getID() +
		", Type: " + getType();
	}
	
	protected String getShortClassName() {
		return getClass().getName()
		.substring(getClass().getPackage().getName().length()+1);
	}

	/**
	 * Super class of all add changes.
	 */
	public static abstract class Add extends Change {
		public Add(String id, PrincipalType type) {
			// An add has no existing target, so the external flag is always null.
			super(id, type, null);
		}

		public static class User extends Add {
			private Fields fields;

			public User(String id, Fields fields) {
				super(id, PrincipalType.USER);
				this.fields = fields;
			}

			public Fields getFields() {
				return this.fields;
			}

			public String toString() {
				StringBuilder b = new StringBuilder(super.toString());
				b.append(", Fields:" + getFields());
				return b.toString();
			}
		}

		public static class Group extends Add {
			private Members members;
			
			public Group(String id, Set memberIDs) {
				super(id, PrincipalType.GROUP);
				// Add groups record only additions, so getRemovedMemberIDs() returns an empty set.
				this.members = new Members(memberIDs);
			}

			public Members getMembers() {
				return this.members;
			}

			public String toString() {
				StringBuilder b = new StringBuilder(super.toString());
				b.append("" + getMembers());
				return b.toString();
			}
		}
	}

	/**
	 * Super class of all update changes.  Updating can imply
	 * information can be either added to or removed from
	 * (or any combination of the two).
	 */
	public static abstract class Update extends Change {
		public Update(String id, PrincipalType type, boolean isTargetExternal) {
			super(id, type, isTargetExternal);
		}

		public static class User extends Update {
			private Fields fields;			
			
			public User(String id, Fields fields, boolean isTargetExternal) {
				super(id, PrincipalType.USER, isTargetExternal);
				this.fields = fields;
			}

			public Fields getFields() {
				return this.fields;
			}

			public String toString() {
				StringBuilder b = new StringBuilder(super.toString());
				b.append(", Fields:" + getFields());
				return b.toString();
			}
		}

		public static class Group extends Update {
			private Members members;			
		
			public Group(String id, Set addedMemberIDs, Set removedMemberIDs, boolean isTargetExternal) {
				super(id, PrincipalType.GROUP, isTargetExternal);
				this.members = new Members(addedMemberIDs, removedMemberIDs);
			}

			public Members getMembers() {
				return this.members;
			}

			public String toString() {
				StringBuilder b = new StringBuilder(super.toString());
				b.append("" + getMembers());
				return b.toString();
			}
		}
	}

	/**
	 * Represents a set of fields, separated into simple
	 * and reference fields.
	 */
	public static class Fields {
		private Map simpleFields;
		private Map referenceFields;
		private Map infoFields;

		public Fields(Map changedSimpleFields) {
			// The maps are kept by reference, not copied, so a later change by the caller shows
			// through.
			this.simpleFields = changedSimpleFields;
		}
		
		public Fields(Map changedSimpleFields, Map changedReferenceFields,
				Map infoFields) {
			this(changedSimpleFields);
			this.referenceFields = changedReferenceFields;
			this.infoFields = infoFields;
		}
		
		/**
		 * The getters never return null. A missing map reads as a shared empty map, which callers
		 * must not modify.
		 */
		public Map getSimpleFields() {
			return emptyIfNull(this.simpleFields);
		}

		public Map getReferenceFields() {
			return emptyIfNull(this.referenceFields);
		}

		public Map getInfoFields() {
			return emptyIfNull(this.infoFields);
		}
		
		/** 
		 * Returns a union simple and reference field sets.
		 */
		public Map getSyncFields() {
			// optimize case where either or both of the
			// field sets don't exist
			if (this.referenceFields == null)
				return getSimpleFields();			
			if (this.simpleFields == null)
				return this.referenceFields;			
			Map syncFields = new HashMap(this.simpleFields);
			syncFields.putAll(this.referenceFields);
			return syncFields;
		}
	
		/**
		 * Returns a union between simple, reference, and info field sets.
		 */
		public Map getAllFields() {
			// getSyncFields() never returns null, so the copy below works even when no simple or
			// reference map is present.
			HashMap allFields = new HashMap(getSyncFields());
			if (getInfoFields() != null)
				allFields.putAll(getInfoFields());
			return allFields;
		}

		public String toString() {
			StringBuilder b = new StringBuilder();
			dumpSet(getSyncFields().keySet(), b);
			return b.toString();
		}
	}

	/**
	 * Represents the membership changes for a group principal.
	 */
	public static class Members {
		private Set additions;
		private Set removals;

		public Members(Set addedMemberIDs) {
			this(addedMemberIDs, null);
		}
		
		public Members(Set addedMemberIDs, Set removedMemberIDs) {
			this.additions = addedMemberIDs;
			this.removals = removedMemberIDs;
		}
		
		public Set getAddedMemberIDs() {
			return emptyIfNull(this.additions);
		}

		public Set getRemovedMemberIDs() {
			return emptyIfNull(this.removals);
		}

		public String toString() {
			StringBuilder b = new StringBuilder();
			
			// The null checks never trigger, because the getters substitute an empty set.
			if (getAddedMemberIDs() != null && getAddedMemberIDs().size() > 0) {
				b.append("\n   AddedMemberIDs: ");
				dumpSet(getAddedMemberIDs(), b);
			}
			
			if (getRemovedMemberIDs() != null && getRemovedMemberIDs().size() > 0) {
				b.append("\n   RemovedMemberIDs: ");
				dumpSet(getRemovedMemberIDs(), b);
			}
			
			return b.toString();
		}
	}
	
	/**
	 * Super class of all delete changes.
	 */
	public static class Delete extends Change {
		public Delete(String id, PrincipalType type, boolean isTargetExternal) {
			super(id, type, isTargetExternal);
		}

		public static class User extends Delete {
			public User(String id, boolean isTargetExternal) {
				super(id, PrincipalType.USER, isTargetExternal);
			}
		}

		public static class Group extends Delete {
			public Group(String id, boolean isTargetExternal) {
				super(id, PrincipalType.GROUP, isTargetExternal);
			}
		}
	}
	
	/**
	 * Super class of all none Change objects.
	 */
	public static class None extends Change {
		private String detail;
		
		public None(String id, PrincipalType type) {
			super(id, type, null);
		}

		public None(String id, PrincipalType type, String detail) {
			super(id, type, null);
			this.detail = detail;
		}

		public None(String id, PrincipalType type, String detail, boolean isExternal) {
			super(id, type, isExternal);
			this.detail = detail;
		}

		public String getDetail() {
			return this.detail;
		}

		public String toString() {
			StringBuilder b = new StringBuilder(super.toString());
			
			if (getDetail() != null)
				b.append(", Detail: " + getDetail());
			
			return b.toString();
		}

		public static class User extends None {
			public User(String id) {
				super(id, PrincipalType.USER);
			}
			public User(String id, String detail) {
				super(id, PrincipalType.USER, detail);
			}
			public User(String id, String detail, boolean isExternal) {
				super(id, PrincipalType.USER, detail, isExternal);
			}
		}

		public static class Group extends None {
			public Group(String id) {
				super(id, PrincipalType.GROUP);
			}
			public Group(String id, String detail) {
				super(id, PrincipalType.GROUP, detail);
			}
			public Group(String id, String detail, boolean isExternal) {
				super(id, PrincipalType.GROUP, detail, isExternal);
			}
		}
	}
	
	/**
	 * Super class of all password change objects.
	 */
	public static abstract class Password extends Change {
		public Password(String userID) {
			// Passwords only apply to users.
			super(userID, PrincipalType.USER, null);
		}
		
		public static class Reset extends Password {
			public Reset(String userID) {
				super(userID);
			}
		}
		
		public static class Update extends Password {
			public Update(String userID) {
				super(userID);
			}
		}
	}
	
	/**
	 * Indicates problems that require administrator attention.
	 */
	public static class Warning extends Change {
		private String message;

		public Warning(String id, PrincipalType type, String message) {
			super(id, type, null);
			this.message = message;
		}
		
		public Warning(String id, PrincipalType type,
				Throwable t) {
			// The message becomes "ClassName: localized message". A null Throwable throws here.
			this(id, type, t.getClass().getName() + ": " +
					t.getLocalizedMessage());
		}

		public String getMessage() {
			return this.message;
		}
		
		public String toString() {
			return super.toString() + "\n Message: " + getMessage();
		}
		
		/**
		 * Indicates a more serious warning. 
		 */
		public static class Error extends Warning {
			/**
			 * Error shares Warning's storage; SyncLogger tells it apart with instanceof.
			 */
			public Error(String id, PrincipalType type, String message) {
				super(id, type, message);
			}
			public Error(String id, PrincipalType type, Throwable t) {
				super(id, type, t);
			}
		}
	}

	private static void dumpMap(Map map, StringBuilder buffer) {
		if (map == null) {
			buffer.append(" null");
		} else {
			Iterator i = map.keySet().iterator();
			while (i.hasNext()) {
				String k = (String) i.next();
				buffer.append("\n   " + k + ": " + map.get(k));
			}
		}
	}

	private static void dumpSet(Set set, StringBuilder buffer) {
		if (set == null) {
			buffer.append(" null");
		} else {
			Object items [] = set.toArray();			
			for (int i = 0; i < items.length; i++) {
				if (i > 0)
					buffer.append(", ");
				buffer.append(items[i]);
			}
		}
	}

	/**
	 * These shared empty collections are returned to callers, and anything added to them leaks
	 * into every Change.
	 */
	private static final HashMap emptyMap = new HashMap(0);
	protected static Map emptyIfNull(Map input) {
		return input == null? emptyMap : input;
	}
	private static final HashSet emptySet = new HashSet(0);
	protected static Set emptyIfNull(Set input) {
		return input == null? emptySet : input;
	}
}
