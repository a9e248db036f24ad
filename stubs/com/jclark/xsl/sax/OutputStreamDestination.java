// Stand-in for XT's stream destination (com.jclark.xsl.sax), for this project.
package com.jclark.xsl.sax;

import java.io.OutputStream;

public class OutputStreamDestination extends Destination
{
    private final OutputStream out;

    public OutputStreamDestination(OutputStream out)
    {
        this.out = out;
    }

    public OutputStream getOutputStream(String contentType, String encoding)
    {
        return out;
    }
}
