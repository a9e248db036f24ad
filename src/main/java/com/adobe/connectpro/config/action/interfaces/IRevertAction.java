package com.adobe.connectpro.config.action.interfaces;

import com.adobe.connectpro.config.utils.ConfigException;

import java.io.File;
import java.util.List;

/**
 * Reverts config files after a failed upgrade. The database port is passed as a String.
 */
public interface IRevertAction {
	/**
	 * Revert the config files to the state prior to upgrade, if upgrade failed
	 *
	 * @param logDir
	 *            Path to Logs
	 * @param dbPort
	 *            DatabasePort
	 * @param dbHost
	 *            DatabaseHost
	 *
	 * @throws ConfigException
	 *             When a problem is encountered
	 */
	public void revert(File logDir, String dbPort, String dbHost) throws ConfigException;



	/**
	 * Revert the config files to the state prior to upgrade, if upgrade failed
	 *
	 * @param configLoc
	 * 				This is the config location under root directory
	 *
	 * @param logDir
	 * 				Path to Logs
	 * @param dbPort
	 * 				DatabasePort
	 * @param dbHost
	 * 				DatabaseHost
	 * @throws ConfigException
	 * 				When there is a problem in reverting
	 */
	public void revert(List configLoc, File logDir, String dbPort, String dbHost) throws ConfigException;

}
