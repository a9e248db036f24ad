/*
 * Parameterized statement contract: callers bind values by index through the set methods, then run
 * the statement with executeUpdate or executeUpdates, or read its results with getRow or one of
 * the getRows variants. The setters take one value type each, plus setNull with an int type code
 * and setObject for arbitrary objects. Every method may throw a checked Exception.
 */
package com.lanvadex.airspeed;

import java.sql.SQLXML;
import java.util.Date;

/**
 * Parameterized statement, similar to a JDBC PreparedStatement.
 */
public interface Statement
{
    void executeUpdate() throws Exception;

    int executeUpdates() throws Exception;

    public Row getRow() throws Exception;
    public Rows getRows() throws Exception;

    /**
     * Returns the rows without localization.
     */
    public Rows getUnlocalizedRows() throws Exception;
    public Rows getRows(String extraClause) throws Exception;

    public void setBoolean(int index, boolean aBoolean) throws Exception;
    public void setDate(int index, Date date) throws Exception;
    public void setLong(int index, long value) throws Exception;
    public void setLong(int index, String value) throws Exception;
    public void setId(int index, Id id) throws Exception;
    public void setNull(int index, int type) throws Exception;
    public void setString(int index, String value) throws Exception;
    public void setSensitiveString(int index, String value) throws Exception;
    public void setObject(int index, Object blob) throws Exception;
    public void setPassword(int index, String value) throws Exception;

    public void setSQLXml(int index, SQLXML xml) throws Exception;
}
