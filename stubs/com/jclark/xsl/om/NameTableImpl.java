// Stand-in for XT's name table implementation (com.jclark.xsl.om), for this project.
package com.jclark.xsl.om;

public class NameTableImpl extends NameTable
{
}
