/*
 * JMX management interface for reading and changing server-held settings: cluster and server
 * configuration, product notification messages, registered FMSS hosts, the server list and account
 * details. Every operation except getAccountInfo declares a checked Exception for the caller to
 * handle.
 */
package com.lanvadex.breeze.monitoring.mbean;

public interface ConfigMonitorMBean {
    public String getClusterConfigurations() throws Exception;

    public String getServerConfigurations() throws Exception;

    public void updateConfigurations(String createConfigurationXml) throws Exception;

    public void reloadConfigurations() throws Exception;

    public String getProductNotificationMessages() throws Exception;

    /**
     * Every argument, active and version included, is a String, so any parsing of flags or numbers
     * is left to the implementation.
     */
    public void updateProductNotificationMessage(String id, String active, String version, String message) throws Exception;

    public void createProductNotificationMessage(String active, String version, String message, String component) throws Exception;
        
    public void registerFMSSHost (String connectionString, String hmsName) throws Exception;

    public void deregisterFMSSHost (String connectionString) throws Exception;

    public String getFMSSHostList() throws Exception;

    public String getServers() throws Exception;

    public String getAccountInfo(String accountGUID);
    
    public void updateAccountUrl(String xmlString) throws Exception;
}
