// Stand-in for XT's file destination (com.jclark.xsl.sax), for this project.
package com.jclark.xsl.sax;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileDestination extends Destination
{
    private final String fileName;

    public FileDestination(String fileName)
    {
        this.fileName = fileName;
    }

    public OutputStream getOutputStream(String contentType, String encoding) throws IOException
    {
        return new FileOutputStream(fileName);
    }

    boolean keepOpen()
    {
        return false;
    }
}
