package com.lanvadex.breeze.cache.vo;

import com.lanvadex.airspeed.Row;
import com.lanvadex.breeze.cache.key.HostInfoKey;
import com.lanvadex.breeze.model.ServiceHost;

import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Cached view of one service host row, keyed by the host id held in HostInfoKey. Optional columns
 * stay null when the row lacks them, so toRow writes back only what was read.
 */
public class HostInfo extends HostInfoKey {

    private static final Logger logger = LogManager.getLogger(HostInfo.class);
    // host type
    private String type;

    /**
     * host name
     */
    private String name;

    /**
     * external name
     */
    private String externalName;

    /**
     * host status
     */
    private String status;
    
    /**
     * total number of connections
     */
    private String connections;
    
    /**
     * number of requested connections
     */
    private String requestedConnections;

    /**
     * reported load factor
     */
    private String loadFactor;

    /**
     * expiration date in milliseconds
     */
    private Long dateExpired = null;

    /**
     * is config update required?
     */
    private Boolean isConfigUpdateRequired = null;

    /**
     * Id and name are always read; every other column is read only when present, so an absent
     * column leaves its field null.
     */
    public HostInfo(final Row hostInfoRow) throws Exception {
        super(
                hostInfoRow.getString(ServiceHost.ID)
                );
        name = hostInfoRow.getString(ServiceHost.NAME);

        if ( hostInfoRow.contains(ServiceHost.TYPE) ) {
            type = hostInfoRow.getString(ServiceHost.TYPE);
        }
        if ( hostInfoRow.contains(ServiceHost.EXTERNAL_NAME) ) {
            externalName = hostInfoRow.getString(ServiceHost.EXTERNAL_NAME);
        }
        if ( hostInfoRow.contains(ServiceHost.STATUS) ) {
            status = hostInfoRow.getString(ServiceHost.STATUS);
        }
        if ( hostInfoRow.contains(ServiceHost.CONNECTIONS) ) {
            connections = hostInfoRow.getString(ServiceHost.CONNECTIONS);
        }
        if ( hostInfoRow.contains("requested-connections") ) {
            requestedConnections = hostInfoRow.getString("requested-connections");
        }
        if ( hostInfoRow.contains(ServiceHost.LOAD_FACTOR) ) {
            loadFactor = hostInfoRow.getString(ServiceHost.LOAD_FACTOR);
        }
        if ( hostInfoRow.contains(ServiceHost.DATE_EXPIRED) ) {
            // Stored as epoch milliseconds; toRow rebuilds a Date from this value.
            dateExpired = hostInfoRow.getDate(ServiceHost.DATE_EXPIRED).getTime();
        }
        if ( hostInfoRow.contains(ServiceHost.CONFIG_UPDATE_REQUIRED) ) {
            isConfigUpdateRequired = hostInfoRow.getBoolean(ServiceHost.CONFIG_UPDATE_REQUIRED);
        }
    }

    /**
     * Creates a host with only its id set; every other field stays null until a setter runs.
     */
    public HostInfo(final String hostId) {
        super(hostId);
    }

    /**
     * Return a row with the HostInfo object data contained within.
     *
     * @return Row of host info data
     * @throws Exception
     */
    public Row toRow() throws Exception {
        // Id and name are always written, even when null; the other columns are written only when
        // non-null, so a round trip through the row constructor keeps them absent.
        Row hostInfoRow = Row.emptyRow();

        hostInfoRow.set(ServiceHost.ID, this.id);
        hostInfoRow.set(ServiceHost.NAME, this.name);
        if ( type != null ) {
            hostInfoRow.set(ServiceHost.TYPE, this.type);
        }
        if ( externalName != null ) {
            hostInfoRow.set(ServiceHost.EXTERNAL_NAME, this.externalName);
        }
        if ( status != null ) {
            hostInfoRow.set(ServiceHost.STATUS, this.status);
        }
        if ( connections != null ) {
            hostInfoRow.set(ServiceHost.CONNECTIONS, this.connections);
        }
        if ( requestedConnections != null ) {
            // Uses a literal column name instead of a ServiceHost constant; the row constructor
            // reads the same literal, and the two must stay identical.
            hostInfoRow.set("requested-connections", this.requestedConnections);
        }
        if ( loadFactor != null ) {
            hostInfoRow.set(ServiceHost.LOAD_FACTOR, this.loadFactor);
        }
        if ( dateExpired != null ) {
            hostInfoRow.set(ServiceHost.DATE_EXPIRED, new Date(this.dateExpired.longValue()));
        }
        if (isConfigUpdateRequired != null) {
            hostInfoRow.set(ServiceHost.CONFIG_UPDATE_REQUIRED, this.isConfigUpdateRequired.booleanValue());
        }

        return hostInfoRow;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }
    /**
     * @param type the type to set
     */
    public synchronized void setType(final String type) {
        this.type = type;
    }
    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public synchronized void setName(final String name) {
        this.name = name;
    }

    /**
     * @return the externalName
     */
    public String getExternalName() {
        return externalName;
    }

    /**
     * @param externalName the externalName to set
     */
    public synchronized void setExternalName(final String externalName) {
        this.externalName = externalName;
    }

    /**
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     */
    public synchronized void setStatus(final String status) {
        this.status = status;
    }

    /**
     * @return the connections
     */
    public String getConnections() {
        return connections;
    }

    /**
     * @param connections the connections to set
     */
    public synchronized void setConnections(final String connections) {
        this.connections = connections;
    }

    /**
     * @return the requestedConnections
     */
    public String getRequestedConnections() {
        return requestedConnections;
    }

    /**
     * @param requestedConnections the requestedConnections to set
     */
    public synchronized void setRequestedConnections(final String requestedConnections) {
        this.requestedConnections = requestedConnections;
    }

    /**
     * Increment by one the number of connections currently being assigned to this host
     */
    public synchronized void incrementRequestedConnections() {
        // Throws NumberFormatException when requestedConnections is null or not numeric. Example:
        // "4" becomes "5".
        final int requestedConnectionsInt = Integer.parseInt(requestedConnections) + 1;
        requestedConnections = String.valueOf(requestedConnectionsInt);
    }

    /**
     * @return the loadFactor
     */
    public String getLoadFactor() {
        return loadFactor;
    }

    /**
     * @param loadFactor the loadFactor to set
     */
    public synchronized void setLoadFactor(final String loadFactor) {
        this.loadFactor = loadFactor;
    }

    /**
     * @return the dateExpired, or -1 if not set
     */
    public long getDateExpired() {
        // -1 is returned when no expiry was ever read or set.
        if ( this.dateExpired != null )
            return this.dateExpired.longValue();
        else
            return -1;
    }

    /**
     * @param dateExpired the dateExpired to set
     */
    public synchronized void setDateExpired(final long dateExpired) {
        this.dateExpired = dateExpired;
    }

    /**
     * @return the isConfigUpdateRequired
     */
    public Boolean isConfigUpdaterequired() {
        // Returns null when the flag was never read from a row or set.
        return isConfigUpdateRequired;
    }

    /**
     * @param isConfigUpdateRequired the isConfigUpdateRequired to set
     */
    public synchronized void setConfigUpdateRequired(final boolean isConfigUpdateRequired) {
        this.isConfigUpdateRequired = isConfigUpdateRequired;
    }
}
