/*
 * Declares ConfigFileUpdater with no members, so it has no behaviour.
 */
package com.adobe.connectpro.config.processing;

public class ConfigFileUpdater
{
}
