package com.lanvadex.airspeed.db;

import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.main.Main;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Dictionary {

    private static final Logger logger = LogManager.getLogger(Dictionary.class);

    //
    // Enumerator Types
    //

    /**
     * Interface to enumerated types.
     */
    public static abstract class FieldEnum extends Info {
        public FieldEnum() {
            // Only the first instance created becomes the global FieldEnum, and later ones do not
            // replace it.
            if (m_fieldEnum != null) return;
            m_fieldEnum = this;
        }

        public abstract String getSelect(String fields, String tableName) throws Exception;
        public abstract long getFieldId(String category) throws Exception;
        public abstract String getInsert();
        public abstract String getUpdate();
    }

    public static class FieldEnums {
        public static final int NO_FLAGS = 0;
        public static final int REQUIRED = 1;
        public Map<String, Integer> fields = new HashMap<>();
        public void add(String field) { add(field, 0); }
        public void add(String field, int flags) { fields.put(field, new Integer(flags)); }
        public Iterator<String> iterator() { return fields.keySet().iterator(); }
        public boolean contains(String field) { return fields.containsKey(field); }
        public boolean isRequired(String field) { 
            Integer flags = fields.get(field);
            // A field that was never added has null flags and fails here.
            return (flags.intValue() & REQUIRED) == REQUIRED;
        }
    }

    //
    // Types util
    //

    private static final Set<String> m_markers = new HashSet<>();
    private static final Map<String, DBEnum> m_dbEnums = new HashMap<>();
    private static final Map<String, Dictionary> m_dicts = new HashMap<>();
    private static final Map<String, Integer> m_xmlTypes = new HashMap<>();
    private static FieldEnum m_fieldEnum = null;

    //
    // Dictionary Instance
    //

    protected int m_cols;
    protected int[] m_types;
    protected int[] m_sqlTypes;
    protected String[] m_names;
    protected DBEnum[] m_enums;

    protected static Dictionary get(String key, ResultSet rs, boolean enums) throws Exception {
        // Looks up under the lock first. create checks again under the lock so that only one
        // Dictionary is stored per key.
        Dictionary dict;
        synchronized(m_dicts) { dict = m_dicts.get(key); }
        if (dict == null) dict = create(key, rs, enums);
        return dict;
    }

    protected static Dictionary create(String key, ResultSet rs, boolean enums) throws Exception {
        synchronized(m_dicts) {
            Dictionary dict = m_dicts.get(key);
            if (dict == null) {
                dict = new Dictionary(rs.getMetaData(), enums);
                m_dicts.put(key, dict);
            }
            return dict;
        }
    }

    private Dictionary(ResultSetMetaData rs, boolean enums) throws SQLException {
        m_cols = rs.getColumnCount();
        m_names = new String[m_cols];
        m_enums = new DBEnum[m_cols];
        m_types = new int[m_cols];
        m_sqlTypes = new int[m_cols];
        List<String> marks = new ArrayList<>();

        for (int i = 0; i < m_cols; i++) {
            String dbName = rs.getColumnName(i + 1).toUpperCase();
            // Each column whose name is a registered marker adds a prefix; the enum of a column
            // after it is found under the first of these prefixes that has one (a transcript's
            // status under its transcript id, the sco's type under the sco id that follows).
            if (m_markers.contains(dbName)) { marks.add(dbName + "_"); }
            m_names[i] = dbToXml(dbName); // Convert to xml name
            m_enums[i] = enums ? getEnum(marks, dbName) : null;
            m_sqlTypes[i] = rs.getColumnType(i + 1);
            switch (m_sqlTypes[i]) {
                case Types.LONGVARCHAR :
                case Types.VARCHAR :
                case Types.CLOB :
                    m_types[i] = Row.STRING;
                    break;
                case Types.CHAR :
                    m_types[i] = Row.CHAR;
                    break;
                case Types.DATE :
                case Types.TIME :
                case Types.TIMESTAMP :
                    m_types[i] = Row.DATE;
                    break;
                default :
                    // Numeric and other types map to ID when the column name ends in "-id" and to LONG
                    // otherwise, so ids can be converted separately.
                    m_types[i] = m_names[i].endsWith("-id") ? Row.ID : Row.LONG; // Handles id conversion
            }
        }
    }

    protected static class DBEnum {
        public final Map map;
        public int min;
        public int max;
        public String[] values;
        public boolean initialized;
        protected DBEnum(Map enu) { map = enu; }
    }

    private synchronized static DBEnum getEnum(List<String> marks, String name) {
        DBEnum dbenum = null;
        for (int i = 0; dbenum == null && i < marks.size(); i++) {
            dbenum = m_dbEnums.get(marks.get(i) + name);
        }
        if (dbenum == null) {
            dbenum = m_dbEnums.get(name); // Try without the tag
            if (dbenum == null) { return null; }
        }
        // The table is built lazily the first time it is used. values is indexed by value minus
        // min. For enum values 3..5, the array has length 3 and index 0 holds the name for 3.
        if (dbenum.initialized) return dbenum;
        dbenum.min = Integer.MAX_VALUE;
        dbenum.max = Integer.MIN_VALUE;
        Iterator i = dbenum.map.values().iterator();
        // An empty enum map would leave min greater than max, so it is rejected.
        if (!i.hasNext()) throw new RuntimeException("Enumerated type " + name + " is empty.");
        while(i.hasNext()) {
            int value = ((Long)i.next()).intValue();
            if (value > dbenum.max) dbenum.max = value;
            if (value < dbenum.min) dbenum.min = value;
        }
        dbenum.values = new String[dbenum.max - dbenum.min + 1];
        i = dbenum.map.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry)i.next();
            int value = ((Long)e.getValue()).intValue();
            dbenum.values[value - dbenum.min] = (String)e.getKey();
        }
        dbenum.initialized = true;
        return dbenum;
    }

    public synchronized static void addEnum(String mark, String name, Map enums) {
        // Registration is closed once Main is initialized, because built dictionaries and enum
        // tables are cached.
        if (Main.initialized) {
            throw new RuntimeException("Cannot register enums after startup.");
        }
        if (m_dbEnums.containsKey(mark + "_" + name)) {
            throw new RuntimeException("Enum " + mark + "_" + name + " already registered.");
        }
        if (mark.length() > 0) {
            m_markers.add(mark);
            // Marked enums are stored under both MARK_NAME and NAME. The plain NAME key is
            // overwritten by each later registration.
            m_dbEnums.put(mark + "_" + name, new DBEnum(enums)); // only if mark is not empty.
        }
        m_dbEnums.put(name, new DBEnum(enums));
    }

    //
    // XML Types util
    //

    /**
     * Add an xml name and type.  Fails if the name is already registered
     * with an incompatible type.
     */
    public static void addType(String name, int type) {
        synchronized(m_xmlTypes) {
            Integer typ = new Integer(type);
            Integer old = m_xmlTypes.put(name, typ);
            if (old != null && !old.equals(typ)) {
                // A repeated name is accepted when both types share a type name, and refused
                // otherwise.
                boolean compatible = Row.typeName(type).equals(Row.typeName(old.intValue()));
                if (!compatible) throw new RuntimeException("Field " + name + " cannot be type " +
                    Row.typeName(type) + " and " + Row.typeName(old.intValue()));
            }
        }
    }

    /**
     * Get an xml type identifier.  If not found, returns 5.
     */
    public static int xmlType(String name) {
        Integer type;
        synchronized(m_xmlTypes) { type = m_xmlTypes.get(name); }
        if (null == type) return 5;
        return type.intValue();
    }

    //
    // Name conversion util
    //

    /**
     * Cache of converted names.
     */
    private static final Map<String, String> m_nameLookup = new HashMap<>();

    /**
     * Converts a db column name to an xml attribute name.
     */
    public static String dbToXml(String aName) {
        // Both directions share one cache: DB names are upper case keys and XML names lower case,
        // so they do not collide. For example, USER_ID maps to user-id.
        String dbName = aName.toUpperCase();
        String val = m_nameLookup.get(dbName);
        if (null == val) {
            synchronized(m_nameLookup) {
                val = m_nameLookup.get(dbName);
                if (null == val) {
                    val = dbName.toLowerCase().replaceAll("_", "-");
                    m_nameLookup.put(dbName, val);
                }
            }
        }
        return val;
    }

    /**
     * Converts an xml attribute name to a db column name.
     */
    public static String xmlToDb(String aName) {
        String xmlName = aName.toLowerCase();
        String val = m_nameLookup.get(xmlName);
        if (null == val) {
            synchronized(m_nameLookup) {
                val = m_nameLookup.get(xmlName);
                if (null == val) {
                    val = xmlName.toUpperCase().replaceAll("-", "_");
                    m_nameLookup.put(xmlName, val);
                }
            }
        }
        return val;
    }

    public static FieldEnum getFieldEnum() {
        if (m_fieldEnum == null) throw new RuntimeException("No FieldEnum implementation");
        return m_fieldEnum;
    }
}
