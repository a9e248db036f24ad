// Stand-in for XT's servlet destination (com.jclark.xsl.sax), for this project: sets the response's
// content type and writes to its output stream.
package com.jclark.xsl.sax;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletResponse;

public class ServletDestination extends Destination
{
    private final ServletResponse response;

    public ServletDestination(ServletResponse response)
    {
        this.response = response;
    }

    public OutputStream getOutputStream(String contentType, String encoding) throws IOException
    {
        response.setContentType(contentType + "; charset=" + encoding);
        return response.getOutputStream();
    }
}
