/*
 * Rows supplies a sequence of rows through a subclass's iterator() and renders it as SAX
 * DocumentHandler events, with helpers to read a single row, step through rows, sort, collect and
 * print them. parse writes one element per row. Columns whose type Row.isRenderAsAttribute accepts
 * become attributes of that element, and the other columns become child text elements. Info rows
 * also add their pivot map entries as children. Most helpers call iterator() afresh, while next()
 * keeps one iterator across calls. m_MaxRows is only stored here, and toList lifts it to
 * Integer.MAX_VALUE around its own iteration.
 */
package com.lanvadex.airspeed;

import com.lanvadex.airspeed.util.TextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;

/**
 * Base class used by services to return rows.
 */
public abstract class Rows extends ActionResponse.Response
{
    private static final Logger logger = LogManager.getLogger(Rows.class);

    /**
     * Element name used for every row in parse; when it is still null, parse sets it to the
     * container name, and later calls keep that first name.
     */
    protected String rowName;

    /**
     * Maximum number of rows to read.
     */
    protected int m_MaxRows = 0;

    public abstract Iterator<Row> iterator() throws Exception;

    public abstract int rowCount() throws Exception;

    public String getRowName()
    {
        return rowName;
    }

    /**
     * For when we know we're looking for a single row, gets a single row.
     */
    public Row getRow() throws Exception
    {
        // Reads at most two rows: none throws NoData, and a second row throws TooMuchData.
        Iterator<Row> i = iterator();
        if (!i.hasNext()) {
            throw new StatusException.NoData();
        }
        Row row = i.next();
        if (i.hasNext()) {
            throw new StatusException.TooMuchData();
        }
        return row;
    }

    @Override
    public void parse(DocumentHandler dh, final String name) throws Exception
    {
        // The container element is opened even for an empty result, so zero rows yields an empty
        // element.
        dh.startElement(name, ActionResponse.Atts.NONE);

        if (null == rowName) {
            rowName = name;
        }

        Iterator<Row> r = iterator();

        Row row = r.hasNext() ? r.next() : null;
        if (null != row) {
            try {
                String[] cols = row.columns();
                int[] types = row.types();
    
                // Attribute layout comes from the first row's columns and types and is reused for
                // every later row. Example: cols {id,name,desc} with id and name rendered as
                // attributes gives attCount 2 and attNames {id,name}.
                int attCount = 0;
                for (int i = 0; i < cols.length; i++) {
                    if (Row.isRenderAsAttribute(types[i])) {
                        attCount++;
                    }
                }
                
                String[] attNames = new String[attCount];
                String[] attVals = new String[attCount];
                // atts is built once around these two arrays, and the loop below refills attVals
                // in place for each row instead of building a new list.
                AttributeList atts = new ActionResponse.Atts(attNames, attVals);
    
                int j = 0;
                for (int i = 0; i < cols.length; i++) {
                    if (Row.isRenderAsAttribute(types[i])) {
                        attNames[j++] = cols[i];
                    }
                }
    
                while (null != row) {
                    String[] vals = row.values();
        
                    int j1 = 0;
                    for (int i = 0; i < cols.length; i++) {
                        if (Row.isRenderAsAttribute(types[i])) {
                            // A null attribute value becomes an empty string, while a null element
                            // column (checked below) is left out entirely.
                            attVals[j1++] = vals[i] == null ? "" : vals[i];
                        }
                    }
    
        
                    dh.startElement(rowName, atts);
        
                    for (int i = 0; i < cols.length; i++) {
                        if (!Row.isRenderAsAttribute(types[i]) && null != vals[i]) {
                            dh.startElement(cols[i], ActionResponse.Atts.NONE);
                            // Characters not allowed in XML are stripped before the text is sent
                            // to the handler.
                            char[] chars = TextUtil.removeInvalidXMLCharacters(vals[i]).toCharArray();
                            dh.characters(chars, 0, chars.length);
                            dh.endElement(cols[i]);
                        }
                    }
                    
                    // For Info rows, each pivot map entry becomes a child element named by its
                    // key, skipped when the key or value is null; the order follows the map's
                    // keySet iteration.
                    if (row instanceof Info) {
                        Info info = (Info)row;
                        if (info.m_pivotMap != null) {
                            Set keys = info.m_pivotMap.keySet();
                            
                            Iterator iter = keys.iterator();
                            
                            while (iter.hasNext()) {
                                String aclField = (String)iter.next();
                                
                                String aclFieldValue = info.m_pivotMap.get(aclField);
                                
                                if (null != aclField && null != aclFieldValue) {
                                    dh.startElement(aclField,ActionResponse.Atts.NONE);
                                    
                                    char[] chars = TextUtil.removeInvalidXMLCharacters(aclFieldValue).toCharArray();
                                    
                                    dh.characters(chars, 0, chars.length);
                                    
                                    dh.endElement(aclField);
                                }                                    
                            }
                        }
                    }
    
                    dh.endElement(rowName);
    
                    row = r.hasNext() ? r.next() : null;
                }
            } catch (Exception e) {
                // After logging, the exception is rethrown, so endElement(name) below is not
                // reached and the container stays open.
                logger.info("Exception caught in Rows.parse(), e= " + e);
                throw e;
            }
        }

        dh.endElement(name);
    }

    /**
     * The list is not copied: iterator() and rowCount() read it on each call, so later changes to
     * the list show through, and m_MaxRows is not applied here.
     */
    public static Rows getRows(final List<Row> list)
    {
        return new Rows() {
            @Override
            public Iterator<Row> iterator() throws Exception
            {
                return list.iterator();
            }

            @Override
            public int rowCount() throws Exception
            {
                return list.size();
            }
        };
    }

    /**
     * Created on the first next() call and never reset, so once it is exhausted next() keeps
     * returning null. It is separate from the iterators the other methods create.
     */
    private Iterator<Row> m_rwItr;
    /**
     * Returns the next row, or null when there are no more rows.
     */
    public Row next() throws Exception
    {
        if (m_rwItr == null) {
            m_rwItr = iterator();
        }

        if (m_rwItr.hasNext()) {
            return m_rwItr.next();
        } else {
            return null;
        }
    }

    /**
     * Hook called when a rows result is closed; does nothing here.
     */
    public void cleanup()
    {
    }

    @Override
    public String toString()
    {
        try {
            StringBuilder result = new StringBuilder();
            Iterator<Row>i = iterator();
            while (i.hasNext()) {
                Object o = i.next();
                // One line per row, with newlines inside a row's text turned into spaces; any
                // exception makes the whole result "invalid".
                result.append(o.toString().replace('\n', ' ')).append('\n');
            }
            return result.toString();
        } catch (Exception e) {
            return "invalid";
        }
    }

    public String toString(int from, int count)
    {
        try {
            StringBuilder result = new StringBuilder();
            Iterator<Row>i = iterator();
            while (i.hasNext() && count > 0) {
                Object o = i.next();
                // Skips the first from rows, then prints up to count rows. Example: from=2,
                // count=3 over ten rows skips rows 0 and 1 (from falls to 0), prints rows 2, 3 and
                // 4, and stops when count reaches 0. A count of zero or less returns an empty
                // string.
                if (from-- <= 0) {
                    if (count-- > 0) {
                        result.append(o.toString().replace('\n', ' ')).append('\n');
                    }
                }
            }
            return result.toString();
        } catch (Exception e) {
            return "invalid";
        }
    }

    /**
     * Maximum number of rows to read through an iterator.  For example:
     * <pre>
     *  Rows rows = service.select(someQuery);
     *  rows.setMaxRows(5);
     * </pre>
     */
    public int getMaxRows()
    {
        return m_MaxRows;
    }

    /**
     * @see #getMaxRows
     */
    public void setMaxRows(int maxRows)
    {
        this.m_MaxRows = maxRows;
    }

    /**
     * The normal use of this method would be:
     * <pre>rows.sort(new ComparatorChain(new Comparator[]{someComparator, /--One or more comparators.../});
     * </pre>
     * Although you can also just pass in a single Comparator.
     * @see org.apache.commons.collections.ComparatorChain
     */
    public Rows sort(Comparator<Row> comparator)
    {
        ArrayList<Row> rowList = new ArrayList<Row>();
        
        try {
            Iterator<Row> i = iterator();
            while (i.hasNext()) {
                Row row = i.next();
                rowList.add(row);
            }
    
            // Collections.sort is stable, so rows that compare equal keep their order. The
            // returned wrapper does not carry over rowName or m_MaxRows, and any failure logs and
            // returns this unsorted.
            Collections.sort(rowList, comparator);
            
            return Rows.getRows(rowList);
        }
        catch (Exception ex) {
            logger.warn("Failed to sort rows!!", ex);
            return this;
        }
    }
    
    /**
     * Collects all rows from iterator(), ignoring the max rows limit.
     * 
     * @return {@link List} of all rows
     */
    public List<Row> toList() throws Exception
    {
        int currentMaxRows = m_MaxRows;
        // The old limit is restored in finally, so it comes back even if iteration throws.
        m_MaxRows = Integer.MAX_VALUE;

        try {
            List<Row> result = new ArrayList<Row>();
            for (Iterator<Row> rowsIterator = iterator(); rowsIterator.hasNext(); ) {
                result.add(rowsIterator.next());
            }
            return result;
        } finally {
            m_MaxRows = currentMaxRows;
        }
    }
    
    
    public String getValueByName(String fieldName) throws Exception
    {
        Iterator<Row> iter = iterator();
        
        Row row;
        String fieldValue = null;
        
        while(iter.hasNext()) {
            row = iter.next();

            // Rows without a "name" column are skipped. The first row whose name equals fieldName
            // gives its "value"; no match, or a null fieldName, returns null.
            if (row.contains("name")) {             
                if (row.getString("name") != null && row.getString("name").equals(fieldName)) {
                    fieldValue = row.getString("value");
                    break;
                }
            }
        }        
        return fieldValue;
    }
}
