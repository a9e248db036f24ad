package com.adobe.connectpro.config.action.interfaces;

import com.adobe.connectpro.config.action.holder.interfaces.IInstallFeatureHolder;
import com.adobe.connectpro.config.action.holder.interfaces.IPropertiesHolder;
import com.adobe.connectpro.config.utils.ConfigException;

import java.io.File;

/**
 * Functionality abstraction to be used by all installers (new, upgrade, re-install etc).
 */
@Deprecated
public interface IPostInstallConfigAction {


	/**
	 * Configures a Acrobatconnectpro installation and installation'db with the specified configuration and post installation files and
	 * settings.
	 *
	 * @param installRoot
	 *            The <code>File</code> object that is the install directory of Acrobatconnectpro
	 * @param mainConfigProperties
	 *            The <code>File</code> object that is the path to configuration.properties.
	 * @param ip
	 *            The <code>String</code> that represents the IP number
	 * @param all
	 *            The <code>String</code> that represents all IP numbers
	 * @param host_ids
	 *            The <code>String</code> ids of the hosts being configured
	 * @throws ConfigException if there is a problem unpacking or copying the configuration scripts
	 */
	public void configureInstallation(File installRoot, File mainConfigProperties, String ip, String all, String host_ids) throws ConfigException;

	/**
	 * Configures a Acrobatconnectpro installation and installation'db with the specified configuration and post installation files and
	 * settings.
	 *
	 * @param installRoot
	 *            The <code>File</code> object that is the install directory of Acrobatconnectpro
	 * @param propsHolder
	 *            An <code>IPropertiesHolder</code> that has all values inserted from install.properties
	 * @param featureHolder
	 *            An <code>InstallFeatureHolder</code> that alls all features the configurator should install
	 * @param interactive
	 *            A <code>boolean</code> flag to indicate if configure should be interactive
	 * @param isHosted
	 *            A<code>String</code> which represents if we have a hosted instance
	 * @param isNexgen
	 *            A<code>String</code> if the setup contains a dedicated DB Server
	 * @throws ConfigException if there is a problem unpacking or copying the configuration scripts
	 */

	public void configureInstallation(File installRoot, IPropertiesHolder propsHolder, IInstallFeatureHolder featureHolder, boolean interactive, String isHosted,
									  String isNexgen, String dbIp, String all, String host_ids, boolean runFSck) throws ConfigException;

	/**
	 * Configures a Acrobatconnectpro installation and installation'db with the specified configuration and post installation files and
	 * settings.
	 *
	 * @param installRoot
	 *            The <code>File</code> object that is the install directory of Acrobatconnectpro
	 * @param propsHolder
	 *            An <code>IPropertiesHolder</code> that has all values inserted from install.properties
	 * @param featureHolder
	 *            An <code>InstallFeatureHolder</code> that alls all features the configurator should install
	 * @param interactive
	 *            A <code>boolean</code> flag to indicate if configure should be interactive
	 * @param isHosted
	 *            A<code>String</code> which represents if we have a hosted instance
	 * @param isNexgen
	 *            A<code>String</code> if the setup contains a dedicated DB Server
	 * @throws ConfigException if there is a problem unpacking or copying the configuration scripts
	 */
	public void configureForDBScriptOnlyRun(File installRoot, IPropertiesHolder propsHolder, IInstallFeatureHolder featureHolder, boolean interactive, String isHosted, String isNexgen,
			String dbIp, boolean runFSck) throws ConfigException;

	/**
	 * Adds system services
	 *
	 * @param installRoot
	 *            The install root <code>File</code>
	 * @param system_type
	 *            The system type <code>String</code>
	 * @param username
	 *            The username <code>String</code>
	 * @param isEmbedded
	 *            The that indicates if the installation is embedded
	 * @throws ConfigException if there is a problem in adding systemServices
	 */
	public void addServices(File installRoot, String system_type, String username, boolean isEmbedded) throws ConfigException;

	/**
	 * Adds Acrobatconnectpro nexgen services
	 *
	 * @param installRoot
	 *            The install root <code>File</code>
	 * @param isEmbedded
	 *            The that indicates if the installation is embedded
	 * @throws ConfigException if there is a problem in adding systemServices
	 */
	public void addServices(File installRoot, boolean isEmbedded) throws ConfigException;

	/**
	 * Adds installation services of Acrobatconnectpro for third party
	 *
	 * @param installRoot
	 *            The install root <code>File</code>
	 * @param username
	 *            The username <code>String</code>
	 * @param group
	 *            The group <code>String</code>
	 * @param isEmbedded
	 *            The that indicates if the installation is embedded
	 * @throws ConfigException if there is a problem adding services
	 */
	public void addServices(File installRoot, String username, String group, boolean isNexgen, File defaultLogDir, boolean needsClassPath, boolean isEmbedded) throws ConfigException;

	/**
	 * Starts installation services of Acrobatconnectpro for third party
	 *
	 * @throws ConfigException When there is a problem with configuration or operation
	 */
	public void startServices() throws ConfigException;

	/**
	 * Starts installation services of Acrobatconnectpro for third party
	 *
	 * @param isHosted
	 *            A <code>boolean</code> which represents if we have a hosted instance
	 * @throws ConfigException When there is a problem with configuration or operation
	 */
	public void startServices(boolean isHosted) throws ConfigException;
}
