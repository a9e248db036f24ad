// Stand-in for XT's namespace prefix map (com.jclark.xsl.om), for this project: only passed along.
package com.jclark.xsl.om;

public class NamespacePrefixMap
{
}
