// Stand-in for XT's ExtensionContext (com.jclark.xsl.expr), for this project: only named in signatures.
package com.jclark.xsl.expr;

public interface ExtensionContext
{
}
