// Stand-in for XT's output destination (com.jclark.xsl.sax), for this project.
package com.jclark.xsl.sax;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public abstract class Destination
{
    /** Opens the output for a result of the given media type and character encoding. */
    public abstract OutputStream getOutputStream(String contentType, String encoding) throws IOException;

    public Writer getWriter(String contentType, String encoding) throws IOException
    {
        return new OutputStreamWriter(getOutputStream(contentType, encoding), encoding);
    }

    /** Whether the output stays open after the result is written (false for a file). */
    boolean keepOpen()
    {
        return true;
    }
}
