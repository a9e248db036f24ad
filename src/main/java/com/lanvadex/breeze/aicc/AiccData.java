package com.lanvadex.breeze.aicc;

import com.lanvadex.airspeed.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AiccData {

    private static final Logger logger = LogManager.getLogger( AiccData.class );

    private Map m_data;
    private int m_rowCount;

    /**
     * Constructor - builds an AiccData object with given String representation,
     * assuming input was url decoded prior to this constructor.
     * @param urlDecodedData String original data before URL encoding.
     * @throws Exception if unable to parse data.
     */
    public AiccData( String urlDecodedData ) throws Exception {
        // the map contains the aicc field names mapped to a list of values,
        // the index of the list indicates the row that value belongs to
        m_data = new HashMap();
        // index of the field currently being filled in
        int row;

        // parse the data from the string representation into rows
        List<List<String>> rows = parse( urlDecodedData );
        // The first parsed row holds the field names; every later row is one record of values.
        Iterator<List<String>> rowIterator = rows.iterator();

        // put the field names into the map
        List[] fieldData; // this is to prevent extra iterator and loop below
        if( rowIterator.hasNext() ) {
            List<String> fieldsList = rowIterator.next();
            Iterator<String> fieldIterator = fieldsList.iterator();
            // One value list per field name; list index i in every field belongs to data row i.
            fieldData = new List[fieldsList.size()];
            for( int i = 0 ; i < fieldData.length ; i++ ) {
                // Sized for every row except the header row.
                fieldData[i] = new ArrayList( rows.size() - 1 );
                // Keys are lower-cased and trimmed, so lookups in getData must lower-case the name
                // too.
                m_data.put( fieldIterator.next().toLowerCase().trim(),
                            fieldData[i] );
            }
        }
        else {
            // Empty input gives no fields; any later rows would then have to be empty, or the
            // too-much-data check throws.
            fieldData = new List[0];
        }

        // put all the data along side the field names
        m_rowCount = 0;
        while( rowIterator.hasNext() ) {
            m_rowCount++;
            List<String> rowData = rowIterator.next();
            Iterator<String> dataIterator = rowData.iterator();
            // Each data row must carry exactly as many values as there are field names, checked
            // here and just below.
            for( row = 0; row < fieldData.length; row++ ) {
                if( dataIterator.hasNext() ) {
                    fieldData[row].add( dataIterator.next() );
                }
                else {
                    // The reported number is the field index inside the row, not the row number.
                    throw( new Exception( 
                               "Missing AICC data on row " + String.valueOf( row )
                           )
                    );
                }
            }

            // After the loop row equals the field count, so this message names the count rather
            // than a row.
            if( dataIterator.hasNext() ) {
            	throw( new Exception( 
            			"Too much AICC data on row " + String.valueOf( row )
            			)
            			);
            }
        }
    }


    /**
     * Get the number of data rows in the object.  Does not include
     * a row for the field names.
     * @return int number of aicc data rows
     */
    public int rows() {
        return( m_rowCount );
    }


    /**
     * Get the data for a particular row of a particular field.  NOTE: The
     * row number is 0 based and does not count the field name row.
     * @param row 0 based row number to get data for.
     * @param field aicc field name of the data.
     * @return String value of the data point, or null if field name
     * is not in the aicc data.
     */
    public String getData( int row, String field )
    {
        List fieldData = (List)m_data.get( field.toLowerCase() );
        // The field must be non-null; an unknown field gives null, but a row outside 0..rows()-1
        // throws from List.get.
        return( fieldData == null? null : ((String)fieldData.get( row )).trim() );
    }


    /**
     * Get the comma separated value representation of the aicc data,
     * with the field names as the first line.
     * @return String csv representation of the aicc data.
     */
    @Override
    public String toString() {
        // Row 0 holds the field names, rows 1..m_rowCount the values, so a 2-row object gives a
        // 3-line array.
        String[][] data = new String[m_rowCount+1][m_data.size()];

        // loop through the map data and convert it to a 2D array
        Iterator iter = m_data.entrySet().iterator();
        Map.Entry entry;
        // Column order follows HashMap iteration, so it can differ from the order of the parsed
        // input.
        for( int column = 0 ; column < m_data.size() ; column ++ ) {
            entry = (Map.Entry)iter.next();
            data[0][column] = (String)entry.getKey();
            Iterator columnDataIterator = ((List)entry.getValue()).iterator();
            for( int row = 1 ; row <= m_rowCount ; row ++ ) {
                data[row][column] = (String)columnDataIterator.next();
            }
        }

        // build the comma separated value representation
        return( toCSV( data ) );
    }



    /**
     * Parse the aicc data's internal representation.
     *
     * The parsing routine will parse out comma separated values in rows
     * that are delimited by a new line.  Commas and new lines inside quotes
     * are kept as part of the value, the quotes themselves are dropped.
     * A backslash escapes the character that follows it.
     *
     * The \r characters in the aicc new lines are not treated as delimiters.
     * @param data String data to parse out.
     * @return List in the same form as the string data passed in, where each
     * list entry is a line of input data, and each list entry value is an aicc
     * field value.
     */
    public static List<List<String>> parse( String data ) {
        List<List<String>> rows = new ArrayList<List<String>>();
        List<String> row = new ArrayList<String>();
        boolean inQuotes = false;
        StringBuilder buff = new StringBuilder();
        for( int i = 0 ; i < data.length() ; i++ ) {
            char c = data.charAt( i );

            // parse out the new line delimited rows
            if( c == '\n' && inQuotes == false ) {
                // trim off the whitespace for this last value
                String str = buff.toString().trim();

                // add the last value of the current row, if not empty
                if( !row.isEmpty() || str.length() > 0 ) {
                    // A blank trailing value is kept only when the row already has values, so
                    // blank lines add no empty rows.
                    row.add( str );
                }

                // make a new row for the next iteration of the loop
                if( !row.isEmpty() ) {
                    rows.add( row );
                    row = new ArrayList<String>();
                }

                // reinstantiate the string builder and continue
                buff = new StringBuilder();
                // The newline is dropped; a \r before it ends up as trailing whitespace that
                // trim() removes.
                continue;
            }

            // if escaped, then add the next character and skip it in the loop
            if( c == '\\' ) {
                // A trailing backslash at the very end of the input reads past the end and throws.
                buff.append( data.charAt( ++i ) );
            }
            // otherwise, if not in quotes, and a comma, parse out the value
            else if( c == ',' && inQuotes == false ) {
                // Comma-separated values are not trimmed here; only the last value of a row is.
                String str = buff.toString();
                row.add( str );
                buff = new StringBuilder();
            }
            // if ", then toggle quote state
            else if( c == '"' ) {
                // if currently in quote state, toggle off, otherwise toggle on
                // Two sequential quotes "" are handled as a close quote
                // and then an open quote.
                if( inQuotes ) {
            		// A quote only toggles state and is never appended, so "a""b" parses to ab.
            		inQuotes = false;
                }
            	else {
                    inQuotes = true;
            	}
            }
            // otherwise, just build up the current value
            else {
                buff.append( c );
            }
        }

        // add the last row to the output data
        String s = buff.toString().trim();
        // An empty last value is kept when the row already has earlier values, as in the newline
        // case above.
        if( !row.isEmpty() || s.length() > 0 ) {
            row.add( s );
        }
        if( !row.isEmpty() ) {
            rows.add( row );
        }

        // return the parsed output
        return( rows );
    }



    /**
     * Comma separated values is a two dimensional array with the outter dimension
     * being the lines in the csv data, and the inner dimension being the tokens
     * within each line delimited with commas and escaped with quotes.
     * @param data String[][] to format into csv.
     * @return String csv data.
     */
    public static String toCSV( String[][] data ) {
        StringBuilder output = new StringBuilder();

        // Lines are joined with a bare \n and no trailing newline, matching what parse accepts.
        for( int row = 0 ; row < data.length ; row ++ ) {
            if( row != 0 ) {
                output.append( '\n' );
            }
            for( int column = 0 ; column < data[row].length ; column ++ ) {
                if( column != 0 ) {
                    output.append( ',' );
                }
                // Every cell is quoted, so commas and newlines inside a value survive a round trip
                // through parse.
                output.append( escape( data[row][column] ) );
            }
        }

        return( output.toString() );
    }



    /**
     * Surround data with quotes (") and escape out data quotes and backslashes.
     * @param datum String to escape out.
     * @return String escaped data.
     */
    public static String escape( String datum ) {
        if( datum == null ) {
            // Null is written as an empty quoted value, so it reads back as an empty string.
            return( "\"\"" );
        }
        // Backslashes are doubled before quotes are escaped; the other order would double the
        // backslash added for each quote.
        return(
            "\"" +
                TextUtil.replace(
                    TextUtil.replace( datum, "\\", "\\\\" ), "\"", "\\\""
                )
            + "\""
        );    
    }

}
