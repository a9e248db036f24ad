package com.lanvadex.airspeed.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.owasp.csrfguard.CsrfGuard;
import org.owasp.csrfguard.CsrfGuardException;
import org.owasp.csrfguard.action.AbstractAction;
import org.owasp.csrfguard.util.Streams;
import org.owasp.csrfguard.util.Writers;

/**
 * Custom Action for CSRF attack detection by OWASP library.
 * OWASP CSRFGuard calls the execute method when it detects a potential CSRF attack.
 */
public class CpsAction extends AbstractAction{

    /**
     * Redirects web requests to the configured error page and answers
     * API requests with an XML result marked as a CSRF failure.
     */
    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response, CsrfGuardException csrfe, CsrfGuard csrfGuard) throws CsrfGuardException
    {
    	// "Page" is read from this action's parameters in the CSRFGuard configuration.
    	String errorPage = this.getParameter("Page");
    	
    	String requestURI = request.getRequestURI();
    	
        // This is a substring match, so any URI containing "api/xml" anywhere gets the XML reply
        // and all other URIs are redirected.
        if(!requestURI.contains("api/xml")){
        	try {
        		// for web requests redirect to the error page.
        		response.sendRedirect(errorPage);
        	}
        	catch(IOException ioe) {
        		throw new CsrfGuardException(ioe);
        	}
        }else{
        	// for api requests send back results with csrf element. 
    	    OutputStream output = null;
    	    PrintWriter writer = null;
    	
    	    try
    	    {
    		    output = response.getOutputStream();
    		
    		    writer = new PrintWriter(output);
    		
    		    StringBuilder res = new StringBuilder();
    		    // Only the body is written here. No status code or content type is set.
    		    res.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
    		    res.append("<results csrf=\"true\">");
    		    res.append("<status code=\"NoAccess\" subcode=\"Denied\" />");
    		    res.append("</results>");
    		
    		    writer.write(res.toString());
    		    writer.flush();
    		
    	    } catch (IOException e) {
    		    throw new CsrfGuardException("Couldn't write to response.", e);
    	    } finally {
    		    // The writer and stream are closed in finally so they are released even when the
    		    // write fails.
    		    Writers.close(writer);
    		    Streams.close(output);
    	    }
        	
        }
    } 
}
