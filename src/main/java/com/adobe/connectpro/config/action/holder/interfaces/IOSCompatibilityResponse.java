/*
 * Reports an OS name and patch level, and whether the OS, its service pack and its patch level are
 * supported.
 */
package com.adobe.connectpro.config.action.holder.interfaces;

public interface IOSCompatibilityResponse {

	public abstract int getOSPatchLevel();

	public abstract String getOS();

	public abstract boolean isSupportedOS();

	public abstract boolean isSupportedSP();

	public abstract boolean isSupportedPatchLevel();

}
