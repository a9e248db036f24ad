// Stand-in for XT's qualified name type (com.jclark.xsl.om), for this project: only named in signatures.
package com.jclark.xsl.om;

public interface Name
{
}
