/*
 * Checks free disk space and physical RAM against what the selected components need, and records
 * the shortfalls for the installer. install() adds up the disk needs in GB of each selected
 * component and compares the sum with the free space on the root of USER_INSTALL_DIR. It then
 * takes the largest RAM need among the selected components and compares it with getSystemRam(),
 * which parses the output of the Windows systeminfo command. The vald_space and vald_ram flags are
 * "0" when there is enough, and otherwise hold the required amount.
 */
package com.adobe.connectpro.install.panels.properties;

import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.InstallLogger;
import com.adobe.connectpro.config.utils.ProcessExecutor;
import com.adobe.connectpro.config.utils.ServiceUtils;
import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;
import com.izforge.izpack.api.exception.IzPackException;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class MinSysReqChecker {
	private static Logger logger = Logger.getLogger(MinSysReqChecker.class);

	final int BYTE_CONVERSION = 1024;

	PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();

	public void install() throws Exception {
		logger.info("*******START SpaceChecker Action********");
		try {
			String installPath = this.propertyValuesDataHandler.getValueForSectionAndCommonName("common",
					"USER_INSTALL_DIR", false);
			// Walk up to the root of the install drive
			File fullPath = new File(installPath);
			// The loop climbs to the root, so for example C:\Program Files\Connect becomes C:\,
			// and free space is measured for that drive.
			while (fullPath.getParent() != null) {
				fullPath = fullPath.getParentFile();
			}
			long total = fullPath.getFreeSpace();
			// The long division truncates before the float conversion, so 50.9 GB free counts as
			// 50.0.
			float totalSpace = total / 1073741824L;

			float spaceFree = 0;
			float ramFree = 0;
			float required = 0;
			float requiredRam = 0;

			String cps_required = this.propertyValuesDataHandler.getValueForSectionAndCommonName("common", "cps_space",
					false);
			String author_required = this.propertyValuesDataHandler.getValueForSectionAndCommonName("common",
					"cq_space", false);
			// This reads cq_space, the same key as the author, so selecting both author and
			// publisher counts cq_space twice.
			String publisher_required = this.propertyValuesDataHandler.getValueForSectionAndCommonName("common",
					"cq_space", false);
			String fmg_required = this.propertyValuesDataHandler.getValueForSectionAndCommonName("common", "fmg_space",
					false);

			String ram_required = this.propertyValuesDataHandler.getValueForSectionAndCommonName("common", "cps_ram",
					false);
			String cq_ram_required = this.propertyValuesDataHandler.getValueForSectionAndCommonName("common", "cq_ram",
					false);
			// 0.2 GB is added to the measured RAM before the comparison. For example, a need of 8
			// GB against 7.9 GB measured compares 8.1 with 8 and passes.
			float adjustRam = 0.2f;

			if ("true".equalsIgnoreCase(this.propertyValuesDataHandler.getValueForSectionAndCommonName("common",
					"install_cps", false))) {
				// Float.valueOf fails on a missing space value only when its flag is "true". The
				// outer catch then rethrows the failure.
				required += Float.valueOf(cps_required).floatValue();

			}

			if ("true".equalsIgnoreCase(this.propertyValuesDataHandler.getValueForSectionAndCommonName("common",
					"install_cqauthor", false))) {
				required += Float.valueOf(author_required).floatValue();

			}

			if ("true".equalsIgnoreCase(this.propertyValuesDataHandler.getValueForSectionAndCommonName("common",
					"install_cqpub", false))) {
				required += Float.valueOf(publisher_required).floatValue();
			}

			if ("true".equalsIgnoreCase(this.propertyValuesDataHandler.getValueForSectionAndCommonName("common",
					"install_fmg", false))) {
				required += Float.valueOf(fmg_required).floatValue();
			}

			// For example, with 20 GB needed and 15 GB free, vald_space becomes "20.0".
			// required_space is truncated to a long, so 12.5 becomes "12".
			if (totalSpace < required) {
				spaceFree = required;
				this.propertyValuesDataHandler.setValue("common", "vald_space", String.valueOf(spaceFree));
			} else {
				this.propertyValuesDataHandler.setValue("common", "vald_space", String.valueOf(0));
			}
			this.propertyValuesDataHandler.setValue("common", "required_space", String.valueOf((long) required));
			logger.info("Total Space required " + required + "GB");
			logger.info("Total Space available " + totalSpace + "GB");

			float memory = getSystemRam() + adjustRam;
			if ("true".equalsIgnoreCase(this.propertyValuesDataHandler.getValueForSectionAndCommonName("common",
					"install_cps", false))) {
				requiredRam = Float.parseFloat(ram_required);

			}
			if ("true".equalsIgnoreCase(this.propertyValuesDataHandler.getValueForSectionAndCommonName("common",
					"install_cqauthor", false))) {
				// RAM needs are combined by maximum, not sum. For example, cps_ram 4 with cq_ram 8
				// gives 8.
				requiredRam = requiredRam > Float.parseFloat(cq_ram_required) ? requiredRam : Float
						.parseFloat(cq_ram_required);

			}
			if ("true".equalsIgnoreCase(this.propertyValuesDataHandler.getValueForSectionAndCommonName("common",
					"install_cqpub", false))) {
				requiredRam = requiredRam > Float.parseFloat(cq_ram_required) ? requiredRam : Float
						.parseFloat(cq_ram_required);

			}
			logger.info("Total RAM required " + requiredRam + "GB");
			logger.info("Total RAM available " + (memory - adjustRam) + "GB");
			// memory equals adjustRam only when getSystemRam returned 0, that is when no memory
			// line was found. In that case the RAM check is skipped and vald_ram is "0".
			if ((memory < requiredRam) & (memory != adjustRam)) {
				ramFree = requiredRam;

				this.propertyValuesDataHandler.setValue("common", "vald_ram", String.valueOf(ramFree));
			} else {
				this.propertyValuesDataHandler.setValue("common", "vald_ram", String.valueOf(0));
			}
		} catch (Exception e) {
			logger.info("minsyschecker threw exception" + e + e.getMessage());
			throw new Exception("MinSysReqChecker threw Exception" + e.getMessage());
		}
		logger.info("*******END SpaceChecker Action********");
	}

	/**
	 * Returns the physical memory in GB from systeminfo's "Total Physical Memory" line, or 0 if no
	 * output line contains that title. Parse failures are thrown as IzPackException.
	 */
	public float getSystemRam() throws ConfigException {
		logger.info("getSystemRam method start");

		String cmd = "systeminfo";

		String regex = "[^0-9]";

		InstallLogger.getInstance().log(ServiceUtils.class, Level.INFO, "Running: " + cmd);

		ProcessExecutor procExecuter = new ProcessExecutor();

		float memoryGb = 0;
		try {
			String ramTitle = "Total Physical Memory";

			String mbString = "MB";

			ServiceUtils.QCProcessOutputConsumer qcProcessConsumer = new ServiceUtils.QCProcessOutputConsumer();
			// The consumer collects the process output lines, and the code reads them as a Vector
			// once execute returns.
			procExecuter.setProcessStreamConsumer(qcProcessConsumer);

			procExecuter.execute(cmd);
			Vector m_output = qcProcessConsumer.getOutput();

			String line = null;
			String memory = null;
			for (Iterator linesIter = m_output.iterator(); linesIter.hasNext();) {
				line = (String) linesIter.next();

				// For example, "Total Physical Memory:     16,254 MB" becomes ":     16,254 MB"
				// and then "16,254". The first block removes the separators and the second strips
				// every non-digit, both giving 16254, which is about 15.87 GB.
				if (line.contains(ramTitle)) {
					line = line.replace(ramTitle, "").trim();
					if (line.startsWith(":")) {
						memory = line.substring(1).trim();
						// If the line has no "MB", indexOf returns -1 and substring throws. This
						// block is outside the inner try, so the outer catch rethrows it.
						memory = memory.substring(0, memory.indexOf(mbString)).trim();
						memory = memory.replace(",", "");
						memory = memory.replace(".", "");
						memory = memory.replace("\u00c3\u00bf", "");
						memory = memory.replace(" ", "");
					}

					// This second pass rebuilds memory from line and keeps only the digits, so its
					// result replaces the first block's. Its own errors are only logged.
					try {
						if (line.startsWith(":")) {
							memory = line.substring(1).trim();
							memory = memory.substring(0, memory.indexOf(mbString)).trim();
							Pattern onlyDigit = Pattern.compile(regex);
							Matcher memoryLine = onlyDigit.matcher(memory);
							memory = memoryLine.replaceAll("");
						}
					} catch (Exception e) {
						logger.error("threw exception-" + e.getMessage());
					}

					// If the line has no leading colon, memory is still null or holds an earlier
					// value. A later matching line overwrites memoryGb.
					memoryGb = Float.parseFloat(memory) / 1024;
				}
			}

		} catch (Exception e) {
			logger.error("threw exception-" + e.getMessage());

			// install() catches this IzPackException as an Exception and rethrows it as
			// "MinSysReqChecker threw Exception".
			throw new IzPackException("threw exception-" + e.getMessage());
		}

		return memoryGb;
	}
}
