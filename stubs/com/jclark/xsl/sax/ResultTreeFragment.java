// Stand-in for XT's result tree fragment (com.jclark.xsl.sax), for this project. An extension function
// may return one; the JDK's XSLT processor takes such a value by its string form, so toString() gives
// the fragment's text content (its XPath string value).
package com.jclark.xsl.sax;

import org.xml.sax.DocumentHandler;
import org.xml.sax.HandlerBase;
import org.xml.sax.SAXException;

public abstract class ResultTreeFragment
{
    public abstract void emit(DocumentHandler handler) throws SAXException;

    public String toString()
    {
        final StringBuilder text = new StringBuilder();
        try
        {
            emit(new HandlerBase()
            {
                public void characters(char[] ch, int start, int length)
                {
                    text.append(ch, start, length);
                }
            });
        }
        catch (SAXException e)
        {
            throw new IllegalStateException(e);
        }
        return text.toString();
    }
}
