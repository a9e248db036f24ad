// Stand-in for XT's output method handler (com.jclark.xsl.sax), for this project: opens the destination
// with the media type and encoding of the stylesheet's xsl:output and writes the JDK transformer's result.
package com.jclark.xsl.sax;

import java.io.IOException;
import java.io.Writer;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

public class OutputMethodHandlerImpl
{
    private Destination destination;

    public OutputMethodHandlerImpl(XSLProcessorImpl processor)
    {
    }

    public void setDestination(Destination destination)
    {
        this.destination = destination;
    }

    void transform(Transformer transformer, Source source) throws TransformerException, IOException
    {
        final Properties props = transformer.getOutputProperties();
        final String method = props.getProperty(OutputKeys.METHOD, "xml");
        String contentType = props.getProperty(OutputKeys.MEDIA_TYPE);
        if (contentType == null)
        {
            contentType = method.equals("html") ? "text/html" : method.equals("text") ? "text/plain" : "text/xml";
        }
        final Writer out = destination.getWriter(contentType, props.getProperty(OutputKeys.ENCODING, "UTF-8"));
        transformer.transform(source, new StreamResult(out));
        out.flush();
        if (!destination.keepOpen())
        {
            out.close();
        }
    }
}
