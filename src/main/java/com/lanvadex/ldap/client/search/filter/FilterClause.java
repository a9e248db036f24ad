package com.lanvadex.ldap.client.search.filter;

/**
 * This interface is implemented by classes for LDAP search filter clause.
 *
 */
public interface FilterClause {

    /**
     * Returns the string representation of this {@link FilterClause}
     *
     * @return the string representation of this {@link FilterClause}
     */
    public String toString();

    /**
     * Creates a copy of this {@link FilterClause}
     *
     * @return a copy of this {@link FilterClause}
     */
    public FilterClause createCopy();

}
