// Stand-in for XT's XSL exception (com.jclark.xsl.om), for this project.
package com.jclark.xsl.om;

public class XSLException extends Exception
{
    public XSLException(String message)
    {
        super(message);
    }

    public XSLException(Exception cause)
    {
        super(cause.getMessage(), cause);
    }
}
