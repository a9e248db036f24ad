/*
 * Holds shared constants for the installer: upper-case component identifiers, install_* property
 * keys, section names, names ending in _XML, lower-case names, a dialog colour, boolean literals
 * and two folder paths. The classes here pass these values as string literals rather than
 * referring to the constants, so changing a value here does not change what they read or write.
 */
package com.adobe.connectpro.install.panels.properties;

import java.awt.Color;

public class InstallerConstants {
	/**
	 * These are upper-case component identifiers. CPS, FMG and BAMA hold the same strings as
	 * CPS_XML, FMG_XML and BAMA_XML, so a string comparison cannot tell which constant a value
	 * came from.
	 */
	public static final String MSSQL = "MSSQL";
	public static final String JRE = "JRE";
	public static final String JRE64 = "JRE64";
	public static final String JRE7 = "JRE7";
	public static final String TOMCAT = "TOMCAT";
	public static final String TOMCAT64 = "TOMCAT64";
	public static final String VISUALCPP = "VISUALCPP";
	public static final String FMS = "FMS";
	public static final String FMSS = "STREAMINGFMS";
	public static final String DBSCRIPTS = "DBSCRIPTS";
	public static final String CPS = "CPS";
	public static final String PRESENTER1 = "PRESENTER1";
	public static final String ADDINS = "ADDINS";
	public static final String RECORDINGSERVICE = "RECORDINGSERVICE";
	public static final String TELEPHONYSERVICE = "TELEPHONYSERVICE";
	public static final String TELECONFERENCEAMERICA = "TELECONFERENCEAMERICA";
	public static final String TELEPREMIERENA = "TELEPREMIERENA";
	public static final String TELEAVAYA = "TELEAVAYA";
	public static final String TELEINTERCALL = "TELEINTERCALL";
	public static final String TELEARKADIN = "TELEARKADIN";
	public static final String TELEMEETINGONE = "TELEMEETINGONE";
	public static final String TELEMEETINGONEEMEA = "TELEMEETINGONEEMEA";
	public static final String FMG = "FMG";
	public static final String CQ = "CQ";
	public static final String CPSHELP = "CPSHELP";
	public static final String BAMA = "BAMA";
	public static final String RESOURCE1 = "RESOURCE1";
	public static final String TELECISCO = "TELECISCO";
	public static final String ACTS = "ACTS";
	public static final String CONNECTAPP = "CONNECTAPP";
	public static final String AEM = "AEM";
	/**
	 * These are flag keys. MinSysReqChecker reads install_cps, install_cqauthor, install_cqpub and
	 * install_fmg from the "common" section and treats a value equal to "true", ignoring case, as
	 * selected.
	 */
	public static final String CPS_VAR = "install_cps";
	public static final String BAMA_VAR = "install_bama";
	public static final String CQ_AUTH_VAR = "install_cqauthor";
	public static final String CQ_PUB_VAR = "install_cqpub";
	public static final String FMSS_VAR = "install_fmss";
	public static final String WEBINAR_VAR = "install_webinar";
	public static final String SALESDASHBOARD_VAR = "install_salesdashboard";
	public static final String FMG_VAR = "install_fmg";
	public static final String PREMIEREEMEA_VAR = "install_premiereemea";
	public static final String PREMIERENA_VAR = "install_premierena";
	public static final String AVAYA_VAR = "install_avaya";
	public static final String CISCO_VAR = "install_cisco";
	public static final String INTERCALL_VAR = "install_intercall";
	public static final String ARKADIN_VAR = "install_arkadin";
	public static final String MEETINGONE_VAR = "install_meetingone";
	public static final String MEETINGONEEMEA_VAR = "install_meetingoneemea";
	public static final String PRES_VAR = "install_presence";
	public static final String MSSQL_VAR = "install_mssql";
	public static final String ACTS_VAR = "install_acts";
	/**
	 * These constants are only property and attribute names. SERVICE_PSWD_VAR and SYSTEM_PSWD hold
	 * key names, not passwords.
	 */
	public static final String SERVICE_PSWD_VAR = "SERVICE_PASSWORD";
	public static final String FMG_GLOBAL_ADDRESS_VAR = "fmg_global_address";
	public static final String EXTERNAL_HOST = "external_host";
	public static final String SERVICE_ACCOUNT_VAR = "SERVICE_ACCOUNT";
	public static final String HOST_ATTR = "external";
	public static final String SYSTEM_USER = "systemuser";
	public static final String SYSTEM_PSWD = "systempassword";
	public static final String INTERNAL_SERVER = "internal";
	public static final String INSTALL_SERVER = "installserver";
	/**
	 * Section names go as the first argument of PropertyValuesDataHandler lookups. COMMON equals
	 * the "common" literal that every action in this package uses. CQPUBLISH_SECTION and the
	 * install_cqpub key share the "cqpub" text.
	 */
	public static final String COMMON = "common";
	public static final String CPS_SECTION = "cps";
	public static final String MAIN_SECTION = "main";
	public static final String FMG_SECTION = "fmg";
	public static final String AVAYA_SECTION = "avaya";
	public static final String INTERCALL_SECTION = "intercall";
	public static final String ARKADIN_SECTION = "arkadin";
	public static final String MEETINGONE_SECTION = "meetingone";
	public static final String MEETINGONEEMEA_SECTION = "meetingoneemea";
	public static final String PREMIERENA_SECTION = "premierena";
	public static final String CQAUTHOR_SECTION = "cqauthor";
	public static final String CQPUBLISH_SECTION = "cqpub";
	public static final String ACTS_SECTION = "acts";
	/**
	 * These differ from the section names only in letter case, for example "CQAuthor" and
	 * "cqauthor", so a case-sensitive equals will not match one against the other.
	 */
	public static final String CPS_XML = "CPS";
	public static final String FMG_XML = "FMG";
	public static final String BAMA_XML = "BAMA";
	public static final String CQ_AUTH_XML = "CQAuthor";
	public static final String CQ_PUB_XML = "CQPub";
	public static final String FMSS_XML = "FMSS";
	public static final String WEBINAR_XML = "Webinar";
	public static final String SALESDASHBOARD_XML = "SalesDashBoard";
	public static final String CISCO_XML = "Cisco";
	public static final String AVAYA_XML = "Avaya";
	public static final String PREMIERENA_XML = "PremiereNA";
	public static final String PREMIEREEMEA_XML = "PremiereEMEA";
	public static final String MEETINGONE_XML = "MeetingOne";
	public static final String MEETINGONEEMEA_XML = "MeetingOneemea";
	public static final String INTERCALL_XML = "Intercall";
	public static final String ARKADIN_XML = "Arkadin";
	public static final String PRES_XML = "PresenceServer";
	/**
	 * These lower-case names share no values with the sections above, except that SALESDASHBOARD
	 * differs from SALESDASHBOARD_XML only by letter case.
	 */
	public static final String ACPMONITOR = "acpmonitor";
	public static final String FLASHPAPER = "flashpaper";
	public static final String PRESENTER = "presenter";
	public static final String FONTS = "fonts";
	public static final String HOSTEDMANAGER = "hostedmanager";
	public static final String SALESDASHBOARD = "salesdashboard";
	/**
	 * A shared java.awt colour, so every dialog that uses it gets the same white background.
	 */
	public static final Color DEFAULT_DIALOG_BG_COLOR = Color.WHITE;
	/**
	 * These match the literal flag values that CheckPortAction writes and that MinSysReqChecker
	 * compares, ignoring case.
	 */
	public static final String TRUE = "true";
	public static final String FALSE = "false";
	/**
	 * These are relative paths with forward slashes, which java.io.File also accepts on Windows.
	 * Both sit under the same AEM parent folder.
	 */
	public static final String CQ_Author_Folder = "AEM/AEM-Author";
	public static final String CQ_Publish_Folder = "AEM/AEM-Publish";
}
