package com.lanvadex.airspeed.db;

/**
 * Hook for database updates, such as installing module tables.
 **/
public interface ModuleDBUpdator
{
    /**
     * Update the database, e.g. by installing (or updating) a set of tables.
     *
     * @param now the current time (for database timestamps)
     * @param conn the connection to use to issue statements
     **/
    void updateDB(long now, final DBConnection conn);
}
