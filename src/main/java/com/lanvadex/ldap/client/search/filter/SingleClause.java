package com.lanvadex.ldap.client.search.filter;

/**
 * Represents a single LDAP search filter clause.
 */

public class SingleClause implements FilterClause {

    /**
     * String to hold the LDAP search filter text
     */
    protected String str = "";

    /**
     * Constructor for SingleClause that sets the search filter to str
     *
     * @param str The LDAP search filter
     */
    public SingleClause(String str) {
        // The text is stored without surrounding brackets; toString adds them.
        this.str = str;
    }

    /**
     * Set the search filter for the clause
     *
     * @param str The LDAP search filter
     */
    public void setClause(String str) {
        this.str = str;
    }

    /**
     * Creates an exact copy of the {@link SingleClause}
     *
     * @return an exact copy of the instance of {@link SingleClause}
     */
    public FilterClause createCopy() {
        return new SingleClause(str);
    }

    /**
     * Returns the string representation of this {@link SingleClause}
     *
     * @return the string representation of this {@link SingleClause}
     */
    public String toString() {
        // For example, "objectclass=user" prints as "(objectclass=user)".
        return "(" + str + ")";
    }
}
