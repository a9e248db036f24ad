package com.adobe.connectpro.install.panels.properties;

import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;

import org.apache.log4j.Logger;

/**
 * Decides, once the products are chosen, whether this install upgrades: cps/upgrade_required is
 * true when a chosen product is already installed on this machine.
 */
public class SetUpgradeRequired {
	private static Logger logger = Logger.getLogger(SetUpgradeRequired.class);

	PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();

	public void install() throws Exception {
		// Each product counts only when it is both chosen and present; acts_exists is read from
		// the cps section.
		boolean upgradeRequired = (isTrue("common", "install_cps") && isTrue("common", "cps_exist"))
				|| (isTrue("common", "install_fmg") && isTrue("common", "fmg_exist"))
				|| (isTrue("common", "install_cqauthor") && isTrue("common", "cqAuthor_upgrade"))
				|| (isTrue("common", "install_cqpub") && isTrue("common", "cqPublish_upgrade"))
				|| (isTrue("common", "install_acts") && isTrue("cps", "acts_exists"));
		propertyValuesDataHandler.setValue("cps", "upgrade_required", String.valueOf(upgradeRequired));
		logger.info("upgrade_required = " + upgradeRequired);
	}

	private boolean isTrue(String section, String name) throws Exception {
		// A case-sensitive substring test, so TRUE does not count.
		return propertyValuesDataHandler.getValueForSectionAndCommonName(section, name, false).contains("true");
	}
}
