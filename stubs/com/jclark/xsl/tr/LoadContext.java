// Stand-in for XT's document load context (com.jclark.xsl.tr), for this project: only passed along.
package com.jclark.xsl.tr;

public interface LoadContext
{
}
