/*
 * Checks that the installed server answers over HTTP and records the outcome for the installer.
 * install reads check_url from the common section, falling back to a localhost URL chosen by
 * CONNECT_INSTALL_TYPE, then stores the result of urlCheck as url_running. urlCheck polls the URL
 * until a response body that does not start with Not Ready arrives or 480 tries pass, and on
 * failure also sets status_code to 16.
 */
package com.adobe.connectpro.install.panels.action;

import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;
import com.izforge.izpack.api.exception.IzPackException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.log4j.Logger;

public class  URLChecker  {
	String m_url = null;
	int count=0;
	private static Logger logger = Logger.getLogger(URLChecker.class);
	PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();
	
    public void install() {

    		logger.info("*******START URLChecker Action********");
    		count = 0;
        try{
        		m_url = propertyValuesDataHandler.getValueForSectionAndCommonName("common","check_url",false);
        		// Any install type other than hosted, including a missing one, selects the console
        		// URL on port 8510.
        		boolean isHosted = "hosted".equalsIgnoreCase(propertyValuesDataHandler.getValueForSectionAndCommonName("common","CONNECT_INSTALL_TYPE",false));
        		
        		 if(m_url == null || m_url.isEmpty() )
        		 {			 
        			 if(isHosted)
        			 {
        				 m_url = "http://localhost/servlet/testbuilder";
        			 }
        			 else
        			 {
        				 m_url = "http://localhost:8510/console";
        			 }
        		 }
        		 
        		 logger.info( "URL: " + m_url);        		
	            
	            propertyValuesDataHandler.setValue("common","url_running",urlCheck());	            
        }
        catch(Exception e){
        	logger.error("threw exception-"+e.getMessage());
        	// Failures are rethrown as IzPackException so the installer sees the action fail.
        	throw new IzPackException("threw exception-"+e.getMessage());
        }
       
        logger.info( "*******END URLChecker Action********");
    }

    private String urlCheck() {
        try {        

            // The total budget is 480 × 500 ms = 240000 ms, four minutes, shared by all attempts.
            long deadline = System.currentTimeMillis() + 480L * 500L;
            for(int i = 0; i < 480; i++) {
                try {
                    URL server = new URL(m_url);
                    HttpURLConnection connection =
                            (HttpURLConnection) server.openConnection();
                    // Each connection gets only the time left before the deadline; the 1 ms floor
                    // keeps the value off 0, which HttpURLConnection treats as no timeout.
                    int remaining = (int) Math.max(1L, deadline - System.currentTimeMillis());
                    connection.setConnectTimeout(remaining);
                    connection.setReadTimeout(remaining);
                    connection.connect();
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(connection.getInputStream()));
                    String current;
                    String urlString = "";
                    while ((current = in.readLine()) != null) {
                        urlString += current;
                    }
                    // A body starting with Not Ready means the server answers but is still
                    // starting, so the loop waits 500 ms and tries again.
                    if(urlString != null && urlString.trim().startsWith("Not Ready")){
                        try{Thread.sleep(500); continue;} catch(InterruptedException e) {logger.info("URL Connect:" + m_url +"   "+ urlString.trim());}
                    }
                    logger.info("URL Connect:" + m_url + "  success");
                    return "true";
                } catch(Exception e) {
                	 // Any connection or read failure counts as not up yet and uses one of the 480
                	 // tries after a 500 ms pause.
                	 try{Thread.sleep(500);} catch(InterruptedException e1) {}
                }
            }
            // Reached only when every try either failed or answered Not Ready.
            propertyValuesDataHandler.setValue("common","status_code",String.valueOf(16)); 
        } catch(Exception e) {
        	logger.error("threw exception-"+e.getMessage());
        	 throw new IzPackException("threw exception-"+e.getMessage());
        }
        logger.info("URL Connect:" + m_url + "  failed");
        return "false";
    }    
}
