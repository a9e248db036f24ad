package com.lanvadex.breeze.reporting.dw.query;

/**
 * Raised when a report query cannot be read or built.
 */
public class QueryException extends Exception {
    /**
     * Fixed serial version id, so serialized instances stay readable while the class is unchanged.
     */
    static final long serialVersionUID = 1L;

    public QueryException(String message) {
        super(message);
    }
}
