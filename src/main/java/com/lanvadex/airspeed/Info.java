/*
 * Wraps a single Row and exposes only the columns named in the schema that each subclass builds
 * through the nested Fields and Enum helpers. Fields registers each column's type with Dictionary,
 * and Enum registers each name-to-number map with both Dictionary and Row. When constructed with a
 * Context and a row holding the primary key, it loads name/value property rows through ACLDAL as a
 * pivot. Lookups, the result map and the XML output then treat those pivot rows as extra fields.
 * The XML output and result map localize pivot values, encrypt telephone passwords and append
 * numbered conference-number parts onto their base number.
 */
package com.lanvadex.airspeed;

import com.adobe.connect.dal.ACLDAL;
import com.lanvadex.airspeed.db.Dictionary;
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;
import com.lanvadex.airspeed.util.CryptoUtil;
import com.lanvadex.airspeed.util.TextUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Element;
import org.xml.sax.DocumentHandler;

/**
 * Information for primary keyed tables.
 */
public abstract class Info extends Row implements Id
{
    private static final Logger logger = LogManager.getLogger(Info.class);
    /**
     * Pivot state: m_pivotRows holds the property rows, m_pivotName and m_pivotValue name the
     * columns used as key and value, and m_pivotMap is a lookup cache built lazily from them by
     * getPivotMap.
     */
    private Rows m_pivotRows = null;
    private String m_pivotName = null;
    private String m_pivotValue = null;
    protected Map<String, String> m_pivotMap = null;
    
    /**
     * One shared 0/1 enum, used by every field added through addDisabled; addBoolean builds its
     * own enum per field instead.
     */
    private final static Enum BOOLEAN_ENUM = new Enum("", "BOOLEAN_ENUM");

    static
    {
        BOOLEAN_ENUM.add(0, "false");
        BOOLEAN_ENUM.add(1, "true");
    }

    private final Row             m_row;
    /**
     * Field initializers run before any subclass constructor body, so a getFields override must
     * not depend on the subclass's own instance fields.
     */
    private final Fields          m_fields = getFields();
    /**
     * Null unless a subclass overrides getExtraFields; contains checks for null, but extraFields
     * dereferences it directly, so it needs a non-null value.
     */
    private final Dictionary.FieldEnums m_extra  = getExtraFields();
    /**
     * Set only by the Context constructor; with the other constructors it stays null when
     * placeholders are localized.
     */
    private String                m_lang;


    /**
     * Plain wrapper: no pivot rows are loaded, so lookups see only the wrapped row.
     */
    public Info(Row row)
    {
        m_row = row;
    }


    public Info(Context ctx, Row row)
    {
        m_row = row;
        // Derives the row column name from the key's database name by lowercasing and turning
        // underscores into hyphens, so a dbName of ACL_ID is looked up as acl-id.
        String pkName = m_fields.primaryKey.dbName.toLowerCase().replaceAll("_", "-");
        if (row.contains(pkName))
        {
            try
            {
                m_lang = ctx.getLanguage();

                // The key is first read as an Id; if it is not in Id format, the raw string is
                // used for the same ACLDAL lookup.
                try
                {
                    Id pkId = getId(pkName);
                    setPivot(ACLDAL.getFields(ctx, pkId), "name", "value");
                }
                catch (StatusException.Invalid.Format ex)
                {
                    String pk = getString(pkName);
                    setPivot(ACLDAL.getFields(ctx, pk), "name", "value");
                }
            }
            catch (Exception e)
            {
                // Any failure while loading the pivot is logged and swallowed, leaving the object
                // usable with no pivot rows.
                logger.info("Exception thrown", e);
            }
        }
    }


    /**
     * Called from a field initializer during construction and again by getDatabaseId and
     * getSelectStar.
     */
    protected abstract Fields getFields();

    /**
     * One column definition: name is the hyphenated form used in rows, dbName comes from
     * Dictionary.xmlToDb, type is a Row type code, min and max bound string length, and special
     * holds one of the constants below.
     */
    public static class Field
    {
        public String name;
        public String dbName;
        public Enum   enums;
        public int    type;
        public int    min;
        public int    max;
        public static final int NORMAL   = 0;
        public static final int KEY      = 1;
        public static final int SUBKEY   = 2;
        public static final int DISABLED = 3;
        public static final int CREATED  = 4;
        public static final int MODIFIED = 5;
        public static final int HIDDEN   = 6;
        /**
         * Checked by getSelectStar: KEY and SUBKEY columns are moved to the front and HIDDEN ones
         * are left out.
         */
        public int                 special;
    }


    /**
     * Schema builder; each add method returns the field name so that subclasses can keep it as a
     * constant.
     */
    public static class Fields
    {
        /**
         * TreeMap keeps fields sorted by name, which fixes the column order getSelectStar builds.
         */
        public final Map<String, Field> fields = new TreeMap<String, Field>();
        public final String       table;
        public Field       primaryKey = null;
        public Field       modified   = null;
        public Field       created    = null;


        public Fields(String newTable)
        {
            table = newTable;
        }


        public String addChar(String name)
        {
            return add(name, Row.CHAR, Field.NORMAL).name;
        }


        public String addId(String name)
        {
            return add(name, Row.ID, Field.NORMAL).name;
        }


        public String addDate(String name)
        {
            return add(name, Row.DATE, Field.NORMAL).name;
        }


        public String addLong(String name)
        {
            return add(name, Row.LONG, Field.NORMAL).name;
        }
        
        public String addXML(String name)
        {
            return add(name, Row.XML, Field.NORMAL).name;
        }

        public String addKey(String name)
        {
            return add(name, Row.ID, Field.KEY).name;
        }


        public String addSubkey(String name)
        {
            return add(name, Row.ID, Field.SUBKEY).name;
        }


        /**
         * Stored as a LONG column with its own 0/1 enum, so addEnum's precondition applies:
         * primaryKey must already be set.
         */
        public String addBoolean(String name)
        {
            add(name, Row.LONG, Field.NORMAL);
            Enum e = addEnum(name);
            e.add(0, "false");
            e.add(1, "true");
            return name;
        }


        /**
         * Must be called before addEnum(String) and addBoolean, which read primaryKey.dbName.
         */
        public String primaryKey(String name)
        {
            primaryKey = add(name, Row.ID, Field.KEY);

            return name;
        }


        /**
         * A bound of 0 or less disables that side of the length check in validate.
         */
        public String addString(String name, int min, int max)
        {
            Field field = add(name, Row.STRING, Field.NORMAL);
            field.min = min;
            field.max = max;
            return name;
        }


        public String addSensitiveString(String name, int min, int max)
        {
            Field field = add(name, Row.SENSITIVESTRING, Field.NORMAL);
            field.min = min;
            field.max = max;
            return name;
        }


        /**
         * Also stores the field in created, and addModified below stores its field in modified.
         */
        public String addCreated()
        {
            created = add("date-created", 2, Field.CREATED);
            return "date-created";
        }


        public String addModified()
        {
            modified = add("date-modified", 2, Field.MODIFIED);
            return "date-modified";
        }


        public String addDisabled()
        {
            add("disabled", 1, Field.DISABLED).enums = Info.BOOLEAN_ENUM;
            return "disabled";
        }


        /**
         * The duplicate check comes before Dictionary.addType, so a rejected name is never
         * registered; a repeat throws a RuntimeException.
         */
        private Field add(String name, int type, int special)
        {
            Field field = new Field();
            field.name = name;
            field.dbName = Dictionary.xmlToDb(name);
            field.type = type;
            field.special = special;

            if (fields.containsKey(name))
            {
                throw new RuntimeException("Duplicate field: " + name);
            }
            Dictionary.addType(name, type);
            fields.put(name, field);
            return field;
        }


        /**
         * The field must already exist; an unknown name gets a null from the map and fails with
         * NullPointerException.
         */
        public void setKey(String field)
        {
            Field f = fields.get(field);
            f.special = Field.KEY;
        }


        /**
         * The field must already exist, and primaryKey must be set, because the enum is registered
         * under the primary key's database name.
         */
        public Enum addEnum(String field)
        {
            Field f = fields.get(field);
            Enum enums = new Enum(primaryKey.dbName, f.dbName);

            f.enums = enums;
            return enums;
        }


        /**
         * Creates an enum that is not attached to any field.
         */
        public Enum addExtraEnum()
        {
            return new Enum("", "EXTRA_ENUM");
        }


        /**
         * Like addEnum(String), but registers the enum under the marker field's database name;
         * both fields must already exist.
         */
        public Enum addEnum(String marker, String field)
        {
            Field f = fields.get(field);
            f.enums = new Enum(fields.get(marker).dbName, f.dbName);
            return f.enums;
        }
    }


    /**
     * Defines an enum type or extended property table mapping.
     */
    public static class Enum
    {
        /**
         * Maps each label to its numeric value; sorted by label, and a repeated label replaces the
         * earlier value.
         */
        protected final Map<String, Long> enums = new TreeMap<String, Long>();


        /**
         * Registers the map with Dictionary when the enum is created, before any values are added.
         */
        private Enum(String table, String name)
        {
            Dictionary.addEnum(table, name, enums);
        }


        /**
         * Records the pair both in this enum and in Row's global enum registry, then returns the
         * label.
         */
        public String add(long value, String name)
        {
            Long lv = new Long(value);
            enums.put(name, lv);
            Row.addEnum(name, lv);
            return name;
        }


        public boolean contains(String key)
        {
            return key != null && enums.containsKey(key);
        }


        public Map<String, Long> getMap()
        {
            return enums;
        }


        /**
         * The key must be present (test with contains first); otherwise get returns null and
         * unboxing throws NullPointerException.
         */
        public long getEnumValue(String key)
        {
            return enums.get(key).longValue();
        }
    }


    /**
     * Get extra fields
     * @return null if there are no extra fields
     */
    protected Dictionary.FieldEnums getExtraFields()
    {
        return null;
    }


    /**
     * Gets the ID value for this object. If there is no primary key,
     * this method should be overridden. It should return an index in the
     * database that is (hopefully) unique, to aid in low( cache pollution)
     * caching (expiring).
     *
     * @return A database primary key index.
     * @exception StatusException.Invalid There is no valid primary key.
     */
    @Override
    public long getDatabaseId()
            throws StatusException.Invalid
    {
        // Reads the schema through a fresh getFields call; with no primary key it throws
        // RuntimeException rather than the declared StatusException.Invalid.
        Field key = getFields().primaryKey;
        if (null == key)
        {
            throw new RuntimeException("The object has no primary key.");
        }

        return getId(key.name).getDatabaseId();
    }


    /**
     * Validates the names contained in an info object. Name range (length)
     * validation is performed by the object. Specific enum and type errors are
     * verified during object caching and DB action.
     */
    public final void validate(Context ctx)
            throws Exception
    {
        // Errors are collected rather than thrown one at a time, so a caller sees every range
        // failure plus the subclass's own checks together.
        List<StatusException> es = new LinkedList<StatusException>();
        String[] cols = columns();

        for (int i = 0; i < cols.length; i++)
        {
            Field f = m_fields.fields.get(cols[i]);

            switch (f.type)
            {
            case STRING:
                // Only STRING fields with at least one positive bound are checked; every other
                // type is left to the subclass validate.
                if ((f.max > 0) || (f.min > 0))
                {
                    String val = getString(f.name);

                    // A missing value counts as empty, so with min 1 and max 50 a null string has
                    // length 0 and fails the lower bound.
                    if (null == val)
                    {
                        val = "";
                    }

                    if (((f.max > 0) && (val.length() > f.max)) || ((f.min > 0) && (val.length() < f.min)))
                    {
                        es.add(new StatusException.Invalid.Range(m_row.realName(f.name), f.type, f.min, f.max));
                    }
                }

                break;

                default:
                    // There are validations only specific to individual
                    // fields. So not required to do anything for default case.
            }
        }

        // The subclass hook runs even when range errors were already found and may add more to the
        // same list.
        validate(ctx, es);

        if (es.size() > 0)
        {
            throw new StatusException.Invalid(es);
        }
    }


    /**
     * Validates this object specifically.
     */
    protected abstract void validate(Context ctx, List<StatusException> es)
            throws Exception;


    /**
     * Method that invoked on after update().
     */
    protected void onAfterUpdate(Context ctx, boolean isDelete)
            throws Exception
    {
    }

    /**
     * Per-instance cache for getSelectStar, built on first call.
     */
    private String m_select;


    /**
     * Builds a comma-separated column list from the schema. For example, key ACL_ID and normal
     * field NAME give "ACL_ID," after the insert, "ACL_ID,NAME," after the append, and
     * "ACL_ID,NAME" once the last comma is cut.
     */
    public String getSelectStar()
    {
        if (null == m_select)
        {
            StringBuilder select = new StringBuilder();
            Iterator<Field> i = getFields().fields.values().iterator();

            while (i.hasNext())
            {
                Field field = i.next();

                // Each key or subkey is inserted at the front, so several key fields end up in
                // reverse name order, ahead of all other columns.
                if ((field.special == Field.KEY) || (field.special == Field.SUBKEY))
                {
                    // Swap ID fields with the key first
                    select.insert(0, ',').insert(0, field.dbName);
                }
                else
                {
                    if (field.special != Field.HIDDEN)
                    {
                        select.append(field.dbName).append(',');
                    }
                }
            }

            // Removes the single trailing comma that every field contributes.
            select.setLength(select.length() - 1);
            m_select = select.toString();
        }

        return m_select;
    }


    /**
     * @see Row#columns()
     */
    public String[] columns()
    {
        // Intersection with @param <code>fields</code>
        List<String> cols = new LinkedList<String>(Arrays.asList((m_row.columns())));
        // Keeps the wrapped row's column order but drops any column that is not in the schema.
        cols.retainAll(m_fields.fields.keySet());
        return cols.toArray(new String[0]);
    }


    /**
     * Gets extra field
     * @see Row#columns()
     */
    public String[] extraFields()
    {
        // Intersection with @param <code>fields</code>
        List<String> cols = new LinkedList<String>(Arrays.asList((m_row.columns())));
        // Same intersection as columns, against the extra fields from getExtraFields.
        cols.retainAll(m_extra.fields.keySet());
        return cols.toArray(new String[0]);
    }


    /**
     * Returns true if a Info contains the given field.
     */
    @Override
    public boolean contains(String field)
    {
        try {
            // Pivot properties are checked first, so a property name counts as present even when
            // the row lacks that column.
            Map<String, String> pivotMap = getPivotMap();
            if (pivotMap != null && pivotMap.containsKey(field)) {
                return true;
            }
        } catch(Exception e) {
            logger.info("Exception thrown", e);
        }
        // Outside the pivot, a field must be both in the row and in the schema or the extra
        // fields.
        if (!m_row.contains(field))
        {
            return false;
        }

        if (m_fields.fields.containsKey(field))
        {
            return true;
        }

        if ((null != m_extra) && m_extra.contains(field))
        {
            return true;
        }

        return false;
    }

    
    @Override
    public int getType(String field)
    throws StatusException.Invalid
    {
        // Only schema fields have a type; pivot-only names throw Missing here.
        Field f = m_fields.fields.get(field);
        if (null == f)
            throw new StatusException.Invalid.Missing(m_row.realName(field), 5);
        
        return f.type;
    }


    @Override
    public String getString(String field)
            throws StatusException.Invalid
    {
        try 
        {
            // The row value wins; the pivot map is consulted only when the row reports the field
            // missing.
            return m_row.getString(field);
        } catch(StatusException.Invalid.Missing e) {
            try {
                Map<String, String> pivotMap = getPivotMap();
                if (pivotMap != null && pivotMap.containsKey(field)) {
                    return m_pivotMap.get(field);
                }
            } catch(Exception ex) {
                logger.info(ex);
            }
            
            // For a field not in the schema, getType throws its own Missing before this one is
            // built.
            throw new StatusException.Invalid.Missing(m_row.realName(field), getType(field));
        }
    }


    @Override
    public Date getDate(String field)
            throws StatusException.Invalid
    {
        return m_row.getDate(field);
    }


    @Override
    public void remove(String field)
            throws StatusException.Invalid
    {
        m_row.remove(field);
    }


    /**
     * Returns this rather than the inner row, so chained calls stay on the Info.
     */
    @Override
    public Row set(String field, String value)
    {
        m_row.set(field, value);
        return this;
    }


    @Override
    public int[] types()
    {
        // types and values both follow columns() order, so their arrays line up index by index.
        String[] names = columns();
        int[] types = new int[names.length];

        for (int i = 0; i < names.length; i++)
        {
            types[i] = m_fields.fields.get(names[i]).type;
        }

        return types;
    }


    @Override
    public String[] values()
            throws StatusException.Invalid
    {
        String[] names = columns();
        String[] vals = new String[names.length];

        for (int i = 0; i < names.length; i++)
        {
            vals[i] = getString(names[i]);
        }

        return vals;
    }


    /**
     * Wraps an empty row, so no columns are visible until values are set.
     */
    public Info()
    {
        this(Row.emptyRow());
    }


    public String realName(String field)
    {
        return m_row.realName(field);
    }
    
    
    /**
     * Only stores the rows and column names; a map already built by getPivotMap is not cleared
     * here.
     */
    public void setPivot(Rows rows, String name, String value) throws Exception
    {
        m_pivotRows = rows;
        m_pivotName = name;
        m_pivotValue = value;
    }
    
    
    public Rows getPivot() throws Exception
    {
        return m_pivotRows;
    }
    
    
    private Map<String, String> getPivotMap() throws Exception
    {
        // Built once from the pivot rows; a repeated property name keeps the last row's value.
        // Returns null when there are no pivot rows.
        if (m_pivotMap == null && m_pivotRows != null) {
            m_pivotMap = new HashMap<String, String>();
            Iterator<Row> iter = m_pivotRows.iterator();
            while (iter.hasNext()) {
                Row r = iter.next();
                m_pivotMap.put(r.getString(m_pivotName), r.getString(m_pivotValue));
            }
        }
        
        return m_pivotMap;
    }
    
    
    
    public Map<String, String> getResultMap() throws Exception
    {
        // Pivot properties are added after the row's entries, so a property with the same name
        // replaces the row's value.
        Map<String, String> result = super.getResultMap();
        if (m_pivotRows != null) {
            Iterator<Row> iter = m_pivotRows.iterator();
            while (iter.hasNext())
            {
                Row pivotRow = iter.next();
                // Rows with a null value are skipped, and so are rows whose localized value is
                // null, which is how conference-number part rows are hidden.
                if (!pivotRow.isNull(m_pivotValue))
                {
                    String colName = pivotRow.getString(m_pivotName);
                    String value = localizeAclFieldValue(colName, pivotRow.getString(m_pivotValue), false);
                    if (value == null) {
                        continue;
                    }
                    result.put(pivotRow.getString(m_pivotName), value);
                }
            }
        }
        return result;
    }
    
    
    public void parse(DocumentHandler dh, String name) throws Exception
    {
        // Emits the row's own content inside the named element, then one child element per visible
        // pivot property.
        dh.startElement(name, getAttributeList());
        
        // still output row contents
        super.parse(dh, null);
        
        if (m_pivotRows != null) {
            Iterator<Row> iter = m_pivotRows.iterator();
            while (iter.hasNext())
            {
                Row pivotRow = iter.next();
                if (!pivotRow.isNull(m_pivotValue))
                {
                    String colName = pivotRow.getString(m_pivotName);
                    String value = localizeAclFieldValue(colName, pivotRow.getString(m_pivotValue), false);
                    if (value == null) {
                        continue;
                    }
                    dh.startElement(colName, ActionResponse.Atts.NONE);
                    // Characters that XML does not allow are stripped before the text is written.
                    char[] chars = TextUtil.removeInvalidXMLCharacters(value).toCharArray();
                    dh.characters(chars, 0, chars.length);
                    dh.endElement(colName);
                }
            }
        }
        dh.endElement(name);
    }
    
    
    /**
     * Turns a raw property value into its output form; isConcat is true only for the recursive
     * calls that append part values, and it skips the first three checks.
     */
    private String localizeAclFieldValue(String name, String value, boolean isConcat) throws Exception
    {
        // Part rows of a telephone conference number return null so that callers skip them; their
        // values appear appended to the base number instead.
        if (!isConcat && name.startsWith("x-tel-") && name.contains("-conference-number-part")) {
            return null;
        }

        // Any name that neither starts with x-tel- nor ends with -conference-number passes through
        // unchanged.
        if (!isConcat && !name.startsWith("x-tel-") && !name.endsWith("-conference-number")) {
            return value;
        }

        // Telephone passwords are AES-encrypted and given the marker prefix; a value that already
        // carries the prefix is returned as it is.
        if (!isConcat && name.startsWith("x-tel-") && name.endsWith("-password"))
        {
            if (value.startsWith("#C$F%P@E!") == false) {
                value = "#C$F%P@E!" + CryptoUtil.encryptAESString(value, CryptoUtil.defaultInitializationVector);
            }
            return value;
        }

        int 	start;
        int     end;
        String  target;
        Object  o;
        String  xlat;
        int     count=0;
        
        start = 0;
        // Replaces each {key} token with its message in m_lang, up to 100 replacements; for
        // example, "Dial {tel-label}" becomes "Dial Phone" if that key maps to "Phone".
        while(value != null && value.indexOf('{', start) != -1 && ++count <= 100)
        {
            start	= value.indexOf('{');
            end		= value.indexOf('}', start);
            
            if(end == -1)
                break;
            
            target 	= value.substring(start+1, end);
            o		= LocalizedMessages.getMessage( m_lang, target, false);
            
            // An unknown key is replaced by its own text without braces, so "{abc}" becomes "abc".
            if(o == null)
            {
                logger.info("Fields.localizeAclFieldValue(): cannot localize " + target);
                o = target;
            }
            // Messages may come back as XML elements, which are serialized to text.
            xlat 	= (o instanceof String?(String)o:TextUtil.elementToString((Element)o));
            
            value = value.substring(0, start) + xlat + value.substring(end+1);
        }
        
        // Gathers the numbered part rows for a conference number: part N goes into slot N-2, so
        // numbering starts at 2 and slots 0 to 49 cover parts 2 to 51.
        if (name.startsWith("x-tel-") && name.endsWith("-conference-number")) {
            Row[] parts = new Row[50];
            Iterator<Row> iter = m_pivotRows.iterator();
            while (iter.hasNext())
            {
                Row pivotRow = iter.next();
                String colName = pivotRow.getString(m_pivotName);
                // One name listed literally takes its parts from the generic
                // x-tel-conference-number-part prefix; every other name uses its own name plus
                // -part.
                if (name.equalsIgnoreCase("x-tel-premiere-conference-number")) {
                    if (colName.startsWith("x-tel-conference-number-part")) {
                        int index = Integer.parseInt(colName.substring("x-tel-conference-number-part".length()));
                        parts[index - 2] = pivotRow;
                    }
                }
                else
                {
                    if (colName.startsWith(name + "-part")) {
                        int index = Integer.parseInt(colName.substring((name + "-part").length()));
                        parts[index - 2] = pivotRow;
                    }                    
                }
            }
            
            // Appends parts in slot order and stops at the first empty slot or null value. For
            // example, base "555" with part2 "123" and part3 "456" gives "555123456".
            for (int i=0;i<parts.length;++i) {
                Row part = parts[i];
                if (part == null || part.isNull(m_pivotValue)) {
                    return value;
                }
                // Part values are localized recursively with isConcat set, so {key} tokens inside
                // a part are translated too.
                value = value + localizeAclFieldValue(part.getString(m_pivotName), part.getString(m_pivotValue), true);
            }
        }
        return value;
    }
}
