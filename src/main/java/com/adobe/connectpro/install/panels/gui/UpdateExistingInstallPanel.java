/*
 * Runs an installer wizard panel for upgrades that asks the user to confirm a database backup by
 * ticking a checkbox before continuing. Each activation calls displayPanel to decide whether the
 * panel applies. If it applies, the title is filled with a message followed by the common
 * BACKUP_PATH value. If not, the wizard moves forward or back according to the panelAlreadyVisited
 * toggle. isValidated keeps the user on the panel until the checkbox is ticked, but only while
 * showPanel is true.
 */
package com.adobe.connectpro.install.panels.gui;

import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.gui.IzPanelLayout;
import com.izforge.izpack.gui.LabelFactory;
import com.izforge.izpack.gui.log.Log;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.gui.InstallerFrame;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

public class UpdateExistingInstallPanel extends BasePanel {
	private static final long serialVersionUID = 5996381066624052998L;
	private static final transient org.apache.log4j.Logger logger = Logger.getLogger(UpdateExistingInstallPanel.class
			.getName());

	PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();
	/**
	 * Starts true; displayPanel overwrites it on every activation.
	 */
	boolean showPanel = true;
	/**
	 * Flipped on every skip: a first skip sends the wizard forward, and the next one sends it
	 * back.
	 */
	boolean panelAlreadyVisited = false;
	protected JLabel documentLabel;
	protected JCheckBox backupChoice;
	protected JLabel panelTitle;

	public UpdateExistingInstallPanel(Panel panel, InstallerFrame parent, GUIInstallData installData,
			Resources resources, Log log) throws Exception {
		super(panel, parent, installData, resources, new IzPanelLayout(log));
		logger.info("UpdateExistingInstallPanel constructor start");
		setLayout(new BorderLayout());
		JPanel leftJPanel = createLeftPanel(panel);
		add(leftJPanel, BorderLayout.WEST);

		JPanel contentPanel = new JPanel();
		// The content grid reaches the east region through the scrollPane helper instead of being
		// added directly.
		JScrollPane scrollPane = scrollPane(contentPanel);
		add(scrollPane, BorderLayout.EAST);
		add(new JSeparator(SwingConstants.VERTICAL), BorderLayout.CENTER);
		contentPanel.setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		String html1 = "<html><body style='width: ";
		String html2 = "px'>";
		// Created with empty text because its message includes BACKUP_PATH, which is read only in
		// panelActivate.
		panelTitle = LabelFactory.create("", JLabel.LEADING);
		Font boldFont = new Font("", Font.BOLD, panelTitle.getFont().getSize());
		panelTitle.setFont(boldFont);
		JLabel updateExistingInstallLabel1 = LabelFactory.create(html1 + "420" + html2
				+ getString("UpdateExistingInstallPanel.Label2"), JLabel.LEADING);
		
		backupChoice = new JCheckBox(getString("UpdateExistingInstallPanel.backupChoice"));
		int row = 0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.gridx = 0;// Label
		constraints.gridy = row;
		constraints.gridwidth = 1;
		constraints.insets = new Insets(0, 0, 0, 0);
		contentPanel.add(panelTitle, constraints);
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weighty = 0;
		constraints.gridx = 0;// Label
		constraints.gridy = ++row;
		constraints.gridwidth = 1;
		constraints.insets = new Insets(20, 0, 0, 0);
		contentPanel.add(updateExistingInstallLabel1, constraints);
		
		// one row left empty above the checkbox
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 0;// TB
		// Skipping row 2 leaves one empty row, so the checkbox lands on row 3 and the link on row
		// 4.
		row += 2;
		constraints.gridy = row;
		constraints.gridwidth = 1;
		constraints.insets = new Insets(20, 0, 0, 0);
		contentPanel.add(backupChoice, constraints);

		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 0;// Label
		constraints.gridy = ++row;
		constraints.gridwidth = 1;
		// weighty 1.0 and PAGE_END push the link to the bottom of the spare space, and the top
		// vertical alignment set below keeps its text at the top of its own cell.
		constraints.weighty = 1.0;
		constraints.anchor = GridBagConstraints.PAGE_END;
		constraints.insets = new Insets(0, 0, 0, 0);
		documentLabel = LabelFactory.create("<html><b>" + getString("doclink")
				+ "<a href= \" http://www.adobe.com/go/breeze_documentation_en \">" + getString("documentHyperlink")
				+ "</a>" + "</html>", JLabel.LEADING);
		documentLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
		documentLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				try {
					Desktop.getDesktop().browse(new URI("http://www.adobe.com/go/breeze_documentation_en"));
				} catch (Exception e1) {
					// Nothing much we can do here
				}
			}
		});
		documentLabel.setVerticalAlignment(SwingConstants.TOP);
		contentPanel.add(documentLabel, constraints);

		getLayoutHelper().completeLayout();
		logger.info("UpdateExistingInstallPanel constructor end");
	}

	@Override
	public void panelActivate() {
		displayPanel();
		if (showPanel) {
			logger.info("panelActivate method start");

			try {
				String html1 = "<html><body style='width: ";
				String html2 = "px'>";
				// The title is wrapped at 420 px and ends with the backup path, so the path is
				// read fresh on each activation.
				panelTitle.setText(html1 + "420" + html2
						+ getString("UpdateExistingInstallPanel.Label1")
						+ propertyValuesDataHandler.getValueForSectionAndCommonName("common", "BACKUP_PATH", false));
			} catch (Exception e1) {
				// A failed lookup is only logged, and the title keeps its previous text.
				logger.error("panelActivate threw exception-" + e1.getMessage());
			}
			logger.info("panelActivate method end");
		}

		else {
			if (panelAlreadyVisited) {
				parent.navigateNext();
			} else {
				parent.navigatePrevious();
			}

		}
	}

	/**
	 * This method will decide if panel to be shown or not.
	 */
	private void displayPanel() {
		logger.info("displayPanel method start" + panelAlreadyVisited);
		boolean returnedValue = false;
		try {
			// The panel shows only when cluster_install and DBSCRIPTS_ONLY do not contain "true"
			// and cps upgrade_required, DEPLOY and install_CPS all do; any exception leaves it
			// hidden.
			if (!propertyValuesDataHandler.getValueForSectionAndCommonName("common", "cluster_install", false)
					.contains("true")
					&& !propertyValuesDataHandler.getValueForSectionAndCommonName("common", "DBSCRIPTS_ONLY", false)
							.contains("true")
					&& propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "upgrade_required", false)
							.contains("true")
					&& propertyValuesDataHandler.getValueForSectionAndCommonName("common", "DEPLOY", false).contains(
							"true")
					&& propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_CPS", false)
							.contains("true")) {

				returnedValue = true;
			}

		} catch (Exception e) {
			logger.error("displayPanel threw exception" + e.getMessage(), e);
		}

		if (!returnedValue) {
			// The flag is toggled rather than set, so successive skips alternate direction in
			// panelActivate.
			panelAlreadyVisited = !panelAlreadyVisited;
			showPanel = false;
		} else {
			showPanel = true;
		}

		logger.info("displayPanel method end");
	}

	/**
	 * Checks whether the panel's data is valid before moving on.
	 */

	@Override
	public boolean isValidated() {
		logger.info("isValidated method start");
		try {

			// Returns false only when validateData does, which keeps the wizard on this panel.
			if (!validateData())
				return false;

			return true;

		} catch (Exception e) {
			logger.error("isValidated threw exception -" + e.getMessage());
			logger.info("isValidated method ends");
			return true;
		}
	}

	protected boolean validateData() {
		logger.info("validateData method start");
		boolean valid = false;
		try {
			// Moving on is blocked while the panel is shown and the checkbox is clear; when the
			// panel was skipped, showPanel is false and the check passes.
			if (showPanel && !(backupChoice.isSelected())) {
               emitError(getString("UpdateExistingInstallPanel.WarningTitle"), getString("UpdateExistingInstallPanel.WarningDialogString1"));
               return false;
            }
            logger.info("Installer: Inform backup of DB required for upgrade");
			logger.info("validateData method ends");
			valid = true;
		} catch (Exception e) {
			// An exception leaves valid false, so the panel reports its data as invalid.
			logger.info("validateData threw Exception");
		}
		return valid;
	}
}
