// Stand-in for XT's name table (com.jclark.xsl.om), for this project.
package com.jclark.xsl.om;

public class NameTable
{
    private final NamespacePrefixMap empty = new NamespacePrefixMap();

    public NamespacePrefixMap getEmptyNamespacePrefixMap()
    {
        return empty;
    }
}
