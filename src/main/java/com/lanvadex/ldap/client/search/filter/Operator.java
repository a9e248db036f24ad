package com.lanvadex.ldap.client.search.filter;

/**
 * The operators that join the clauses of an LDAP search {@link Filter}.
 */
public class Operator {

    /** The operator's character, as written in the filter string */
    private String op;

    /**
     * Outside subclasses, the three constants below are the only instances, so they can be
     * compared with ==.
     */
    protected Operator(String op) {
        this.op = op;
    }

    /**
     * Returns the operator's character, e.g. "&amp;" for AND
     *
     * @return the string representation of this {@link Operator}
     */
    public String toString() {
        return op;
    }

    public static final Operator NOT = new Operator("!");

    public static final Operator AND = new Operator("&");

    public static final Operator OR = new Operator("|");
}
