package com.adobe.connectpro.install.panels.action;

/**
 * Interface for implementing methods that need to be run in thread
 */
public interface MethodRunner 
{
    /**
     * method which provides the custom implementation
     */
    public void run() throws Exception;
    
    /**
     * method which provides the component name for the package to be installed
     * @return component name
     */
    public String component() throws Exception;
}
