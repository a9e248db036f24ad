// Stand-in for XT's ExprContext (com.jclark.xsl.expr), for this project: only named in signatures.
package com.jclark.xsl.expr;

public interface ExprContext
{
}
