/*
 * Installer wizard panel that collects one or more shared storage paths and a content cache size,
 * and skips itself unless the install_cps component is chosen, INSTALLER_PROCESSING contains
 * "true" and the cps upgrade_required value does not. On activation, displayPanel sets showPanel,
 * and stored values from section main are then loaded into the two text fields. focusLost turns a
 * field red when it loses focus holding bad input. On Next, isValidated runs validateData, then
 * persistData, then compareVariablesRuleForCQ. The methods share state through showPanel,
 * panelAlreadyVisited and a PropertyValuesDataHandler whose main, common and cps sections hold
 * every value read or written here.
 */
package com.adobe.connectpro.install.panels.gui;

import com.adobe.connectpro.install.panels.properties.InstallerConstants;
import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.exception.IzPackException;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.gui.IzPanelLayout;
import com.izforge.izpack.gui.LabelFactory;
import com.izforge.izpack.gui.log.Log;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.gui.InstallerFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

public class SharedStoragePanel extends BasePanel implements FocusListener {

	private static final long serialVersionUID = -1850996721227564550L;

	private static final transient Logger logger = Logger
			.getLogger(SharedStoragePanel.class.getName());

	/**
	 * Each panel instance holds its own handler, and every read and write below goes through it by
	 * section and name.
	 */
	PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();

	/**
	 * Set by displayPanel on each activation, and read by panelActivate and isValidated, so it
	 * must be refreshed before either of them acts.
	 */
	boolean showPanel = false;

	/**
	 * Flipped each time displayPanel decides to hide the panel; panelActivate uses it to pick
	 * whether to skip forward or backward.
	 */
	boolean panelAlreadyVisited = false;

	protected JPanel titlePanelsContainer;

	/**
	 * Takes several paths separated by semicolons; it is checked by focusLost and validateData.
	 */
	protected JTextField shared_Storage_TB;

	/**
	 * Shows the cache value without a percent sign; persistData appends the sign when storing it.
	 */
	protected JTextField content_Cache_Size_TB;

	protected JLabel documentLabel;

	public SharedStoragePanel(Panel panel, InstallerFrame parent,
			GUIInstallData installData, Resources resources, Log log)
			throws Exception {

		super(panel, parent, installData, resources, new IzPanelLayout(log));

		logger.info("constructor start");

		// The left panel comes from the base class; a vertical separator sits in the centre and
		// the 600x100 content grid sits on the east side.
		setLayout(new BorderLayout());

		JPanel leftJPanel = createLeftPanel(panel);
		add(leftJPanel, BorderLayout.WEST);

		JPanel contentPanel = new JPanel();
		contentPanel.setPreferredSize(new Dimension(600, 100));

		add(new JSeparator(SwingConstants.VERTICAL), BorderLayout.CENTER);
		add(contentPanel, BorderLayout.EAST);
		contentPanel.setLayout(new GridBagLayout());

		// Wrapping label text in an HTML body with a fixed width of 450 px makes long messages
		// wrap instead of widening the panel.
		String html1 = "<html><body style='width: ";
		String html2 = "px'>";

		JLabel panelTitle = null;

		// Desc for Panel header
		panelTitle = LabelFactory
				.create(html1 + 450 + html2
						+ getString("sharedStoragePanel.Label1"), SwingConstants.LEADING);

		Font boldFont = new Font("", Font.BOLD, panelTitle.getFont().getSize());
		panelTitle.setFont(boldFont);

		JLabel sharedStoragePanelLable2 = LabelFactory.create(html1 + 450
				+ html2 + getString("sharedStoragePanel.Label2"),
				getResources().getImageIcon("warning.png", "warning.png"),
				SwingConstants.LEADING);

		JLabel sharedStoragePanelLable3 = LabelFactory.create(
				getString("sharedStoragePanel.Label3"), SwingConstants.LEADING);
		shared_Storage_TB = new JTextField(25);
		shared_Storage_TB.addFocusListener(this);

		JLabel sharedStoragePanelLable4 = LabelFactory.create(html1 + 450
				+ html2 + getString("sharedStoragePanel.Label4"),
				getResources().getImageIcon("info.png", "info.png"), SwingConstants.LEADING);

		JLabel sharedStoragePanelLable5 = LabelFactory.create(
				getString("sharedStoragePanel.Label5"), SwingConstants.LEADING);
		content_Cache_Size_TB = new JTextField(15);
		content_Cache_Size_TB.addFocusListener(this);

		JLabel sharedStoragePanelLable6 = LabelFactory.create(html1 + 450
				+ html2 + getString("sharedStoragePanel.Label6"),
				getResources().getImageIcon("info.png", "info.png"), SwingConstants.LEADING);

		// One constraints object is reused for all rows, so any setting not reset carries over;
		// weightx, for example, stays 0.0 from row 1 onward.
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.gridwidth = 3;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.insets = new Insets(0, 0, 0, 0);
		contentPanel.add(panelTitle, constraints);

		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.weightx = 0.0;
		constraints.gridwidth = 3;
		constraints.insets = new Insets(30, 0, 0, 0);
		contentPanel.add(sharedStoragePanelLable2, constraints);

		constraints.gridx = 0;
		constraints.gridy = 2;
		constraints.gridwidth = 1;
		constraints.insets = new Insets(20, 0, 0, 0);
		contentPanel.add(sharedStoragePanelLable3, constraints);

		constraints.gridx = 1;
		constraints.gridy = 2;
		constraints.gridwidth = 2;
		// The 180 px left inset pushes the field to the right of its label, which sits in column 0
		// of the same row.
		constraints.insets = new Insets(20, 180, 0, 5);
		shared_Storage_TB.setHorizontalAlignment(SwingConstants.LEFT);
		contentPanel.add(shared_Storage_TB, constraints);

		constraints.gridx = 0;
		constraints.gridy = 3;
		constraints.gridwidth = 3;
		constraints.insets = new Insets(2, 0, 0, 0);
		contentPanel.add(sharedStoragePanelLable4, constraints);

		constraints.gridx = 0;
		constraints.gridy = 4;
		constraints.gridwidth = 1;
		constraints.insets = new Insets(10, 0, 0, 0);
		contentPanel.add(sharedStoragePanelLable5, constraints);

		constraints.gridx = 1;
		constraints.gridy = 4;
		constraints.gridwidth = 2;
		constraints.insets = new Insets(10, 180, 0, 5);
		content_Cache_Size_TB.setHorizontalAlignment(SwingConstants.LEFT);
		contentPanel.add(content_Cache_Size_TB, constraints);

		constraints.gridx = 0;
		constraints.gridy = 5;
		constraints.gridwidth = 3;
		constraints.insets = new Insets(2, 0, 0, 0);
		contentPanel.add(sharedStoragePanelLable6, constraints);

		// weighty 1.0 with PAGE_END lets this last row take the spare height, which places the
		// documentation link at the bottom of the grid.
		constraints.gridx = 0;
		constraints.gridy = 6;
		constraints.gridwidth = 3;
		constraints.weighty = 1.0;
		constraints.anchor = GridBagConstraints.PAGE_END;
		constraints.insets = new Insets(0, 0, 0, 0);

		documentLabel = LabelFactory
				.create("<html><b>"
						+ getString("doclink")
						+ "<a href= \" http://docs.example/go/documentation_en \">"
						+ getString("documentHyperlink") + "</a></html>",
						SwingConstants.LEADING);
		documentLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
		// A JLabel does not follow its HTML anchor on its own, so the click opens the same address
		// in the system browser through Desktop; any failure is only logged.
		documentLabel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				try {
					Desktop.getDesktop().browse(
							new URI(
									"http://docs.example/go/documentation_en"));
				} catch (Exception errorMsg) {
					logger.error("Document Label as hyperlink threw error");
				}

			}
		});
		contentPanel.add(documentLabel, constraints);

		// Finishes layout through the IzPanel helper once all components have been added.
		getLayoutHelper().completeLayout();

		logger.info("constructor end");
	}

	@Override
	public void panelActivate() {

		// showPanel must be decided before any field is filled or any navigation happens.
		displayPanel();
		if (showPanel) {
			try {
				shared_Storage_TB.setText(propertyValuesDataHandler
						.getValueForSectionAndCommonName("main",
								"config-shared-storage", false));

				// A stored cache value such as "25%" is rewritten as "25" in the handler itself
				// before it is shown, so the field holds only the number.
				if (propertyValuesDataHandler.getValueForSectionAndCommonName(
						"main", "config-cache-content", false) != null) {
					if (propertyValuesDataHandler
							.getValueForSectionAndCommonName("main",
									"config-cache-content", false) != "") {
						if (propertyValuesDataHandler
								.getValueForSectionAndCommonName("main",
										"config-cache-content", false)
								.length() > 0) {
							if (propertyValuesDataHandler
									.getValueForSectionAndCommonName("main",
											"config-cache-content", false)
									.contains("%")) {
								propertyValuesDataHandler.setValue("main",
										"config-cache-content", propertyValuesDataHandler
												.getValueForSectionAndCommonName(
														"main",
														"config-cache-content",
														false).replace("%", ""));
							}
						}
					}
				}
				content_Cache_Size_TB.setText(propertyValuesDataHandler
						.getValueForSectionAndCommonName("main",
								"config-cache-content", false));
			} catch (Exception e) {
				logger.error("panelactivate threw exception");
				// Any failure while loading is turned into an IzPackException, with the cause's
				// message added to the text.
				throw new IzPackException("panelactivate threw exception"
						+ e.getMessage());
			}
		}// end of if
		else {
			// Hidden panel: the direction depends on the flag displayPanel has just flipped. If
			// the flag was false, it becomes true and the wizard moves forward; on the next hidden
			// activation it becomes false again and the wizard moves back.
			if (panelAlreadyVisited) {
				parent.navigateNext();
				return;
			}

			parent.navigatePrevious();
			return;
		}// end of else

	}

	private void displayPanel() {

		logger.info("displayPanel method start" + panelAlreadyVisited);

		boolean returnedValue = false;

		try {
			// All three conditions must hold to show the panel. If any lookup throws, the error is
			// logged and returnedValue stays false, so the panel is hidden.
			if (propertyValuesDataHandler.checkComponents("install_cps")) {
				if (propertyValuesDataHandler.getValueForSectionAndCommonName(
						"common", "INSTALLER_PROCESSING", false).contains(
						"true")) {
					if (!propertyValuesDataHandler
							.getValueForSectionAndCommonName("cps",
									"upgrade_required", false).contains("true")) // check
																					// for
																					// cps
																					// upgrade
																					// and
																					// display
																					// panel

						returnedValue = true;
				}
			}
		} catch (Exception e) {
			logger.error("displayPanel threw exception" + e.getMessage(), e);
		}

		if (!returnedValue) {
			// The flag is toggled rather than set, so it alternates across repeated hidden
			// activations.
			panelAlreadyVisited = !panelAlreadyVisited;
			showPanel = false;
		} else {
			showPanel = true;
		}

		logger.info("displayPanel method end");
	}

	public boolean isValidated() {

		logger.info("isValidated start");

		try {
			// Input is checked and stored only when the panel was shown; the flag rules below run
			// either way.
			if (showPanel) {
				if (validateData()) {
					persistData();
				} else {
					// error message box is already displayed by the
					// validateData() call above
					return false;// returning false here forces the user to stay
									// on the same panel..
				}
			}

			// Runs after persistData, so the show flags are computed from the values just saved.
			compareVariablesRuleForCQ();

		} catch (Exception e) {
			// Exceptions from persisting or from the rules become an IzPackException; returning
			// false is kept for failed validation only.
			logger.error("isValidated threw exception-" + e.getMessage());
			throw new IzPackException("isValidated threw exception-"
					+ e.getMessage());
		}

		logger.info("constructor end");
		return true;
	}

	/**
	 * Derives showCQPub, showCQRep and showCQAuth in section common from the install_cqpub,
	 * install_cqauthor and uses_cq values. The blocks run in order, and a later block can set a
	 * flag back to "true" after an earlier one set it to "false". For example, with install_cqpub
	 * "false", uses_cq "false", install_cps selected and INSTALLER_PROCESSING "true", the first
	 * block sets showCQPub to "false" and the second sets it to "true".
	 */
	public void compareVariablesRuleForCQ() throws Exception {
		logger.info("compareVariablesRule method start");

		try {

			// rule for Page 1

			if (propertyValuesDataHandler
					.getValueForSectionAndCommonName("common", "install_cqpub",
							false).contains("false")
					&& !propertyValuesDataHandler
							.getValueForSectionAndCommonName("common",
									"uses_cq", false).contains("true")) {

				propertyValuesDataHandler.setValue("common", "showCQPub",
						"false");

			}

			// Both showCQRep and showCQAuth are keyed on install_cqauthor.
			if (propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"install_cqauthor", false).contains("false")
					&& !propertyValuesDataHandler
							.getValueForSectionAndCommonName("common",
									"uses_cq", false).contains("true")) {

				propertyValuesDataHandler.setValue("common", "showCQRep",
						"false");

			}

			if (propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"install_cqauthor", false).contains("false")
					&& !propertyValuesDataHandler
							.getValueForSectionAndCommonName("common",
									"uses_cq", false).contains("true")) {

				propertyValuesDataHandler.setValue("common", "showCQAuth",
						"false");

			}

			// rule for page 2

			if (propertyValuesDataHandler.checkComponents("install_cps")) {

				if (propertyValuesDataHandler.getValueForSectionAndCommonName(
						"common", "INSTALLER_PROCESSING", false).contains(
						"true")) {
					if (propertyValuesDataHandler
							.getValueForSectionAndCommonName("common",
									"install_cqauthor", false).contains("true")
							|| !propertyValuesDataHandler
									.getValueForSectionAndCommonName("common",
											"uses_cq", false).contains("true"))

					{
						propertyValuesDataHandler.setValue("common", "showCQRep",
								"true");
					}

					if (propertyValuesDataHandler
							.getValueForSectionAndCommonName("common",
									"install_cqauthor", false).contains("true")
							|| !propertyValuesDataHandler
									.getValueForSectionAndCommonName("common",
											"uses_cq", false).contains("true"))

					{
						propertyValuesDataHandler.setValue("common", "showCQAuth",
								"true");
					}

					if (propertyValuesDataHandler
							.getValueForSectionAndCommonName("common",
									"install_cqpub", false).contains("true")
							|| !propertyValuesDataHandler
									.getValueForSectionAndCommonName("common",
											"uses_cq", false).contains("true"))

					{
						propertyValuesDataHandler.setValue("common", "showCQPub",
								"true");
					}

				}

			}

			// Without cps, only an install value containing "true" turns a flag on; uses_cq is not
			// consulted.
			if (propertyValuesDataHandler.getValueForSectionAndCommonName(
					"common", "INSTALLER_PROCESSING", false).contains("true")
					&& !propertyValuesDataHandler.checkComponents("install_cps")) {
				if (propertyValuesDataHandler.getValueForSectionAndCommonName(
						"common", "install_cqauthor", false).contains("true")) {
					propertyValuesDataHandler.setValue("common", "showCQAuth",
							"true");

				}
				if (propertyValuesDataHandler.getValueForSectionAndCommonName(
						"common", "install_cqauthor", false).contains("true")) {
					propertyValuesDataHandler.setValue("common", "showCQRep",
							"true");
				}

				if (propertyValuesDataHandler.getValueForSectionAndCommonName(
						"common", "install_cqpub", false).contains("true")) {
					propertyValuesDataHandler.setValue("common", "showCQPub",
							"true");
				}
			}

		} catch (Exception e) {

			e.printStackTrace();

			logger.error("compareVariablesRule threw exception -"
					+ e.getMessage());
			// Rethrown as a plain Exception holding only the message; isValidated wraps it again.
			throw new Exception("compareVariablesRule threw exception -"
					+ e.getMessage());
		}

		logger.info("compareVariablesRule constructor end");

	}

	public void focusGained(FocusEvent e) {

	}

	// To validate the shared storage and cache text boxes when they lose focus

	public void focusLost(FocusEvent e) {

		// Each entry split on semicolons must be empty, a drive path such as C:\data, or a UNC
		// path starting with two backslashes. Empty entries are allowed here, so "C:\a;;\\srv\s"
		// stays uncoloured. The first bad entry turns the field red and stops the loop; each good
		// entry resets the colour on the way.
		if (e.getSource() == shared_Storage_TB) { // to validate multiple
													// storage locations
			String storageValue = shared_Storage_TB.getText();

			String[] arr = storageValue.split(";");
			for (int i = 0; i < arr.length; i++) {
				storageValue = arr[i];

				if (!storageValue.equals("")
						&& !storageValue.matches("[a-zA-Z]:\\\\.*")
						&& !storageValue.matches("\\\\\\\\.*")) {

					((JTextField) e.getSource()).setBackground(Color.RED);
					break;
				} else {
					((JTextField) e.getSource())
							.setBackground(InstallerConstants.DEFAULT_DIALOG_BG_COLOR);
				}
			}
			return;

		}

		// Only tints the field; no text is changed.
		if (e.getSource() == content_Cache_Size_TB) {
			String cacheValue = content_Cache_Size_TB.getText();
			if (!cacheValue.equals("")) {
				try {
					// Strip a trailing percentage or size unit before parsing
					int length;
					// One trailing "%" or a two-letter size unit is removed before parsing. For
					// example, "512MB" becomes "512", which parses, while "12 GB" becomes "12 "
					// and also parses, because Double.valueOf trims whitespace.
					cacheValue = cacheValue.toLowerCase();
					if (cacheValue.endsWith("%")) {
						length = cacheValue.length();
						cacheValue = cacheValue.substring(0, length - 1);
					} else if (cacheValue.endsWith("kb")
							|| cacheValue.endsWith("mb")
							|| cacheValue.endsWith("gb")
							|| cacheValue.endsWith("tb")) {
						length = cacheValue.length();
						cacheValue = cacheValue.substring(0, length - 2);
					}

					Double value = Double.valueOf(cacheValue);
					int result = value.intValue();

					((JTextField) e.getSource())
							.setBackground(InstallerConstants.DEFAULT_DIALOG_BG_COLOR);

				} catch (NumberFormatException exc) {

					((JTextField) e.getSource()).setBackground(Color.RED);
					return;

				}

			} else {
				((JTextField) e.getSource())
						.setBackground(InstallerConstants.DEFAULT_DIALOG_BG_COLOR);
				return;
			}

		}

	}

	/**
	 * Error checks that stop Next by returning false after showing a message; an empty field
	 * passes.
	 */
	protected boolean validateData() {

		String sharedStorageAbsolutePath = shared_Storage_TB.getText();
		String path = "";

		// check only if data is entered
		if (!sharedStorageAbsolutePath.equals("")) {

			// Unlike focusLost, an empty entry between semicolons fails here, because it matches
			// neither path pattern. For example, "C:\a;;\\srv\s" shows the invalid storage
			// message.
			String[] arr = sharedStorageAbsolutePath.split(";");

			for (int i = 0; i < arr.length; i++) {
				path = arr[i];

				// Regex for windows path.
				if (!path.matches("[a-zA-Z]:\\\\.*")
						&& !path.matches("\\\\\\\\.*")) {

					emitError(
							getString("SharedStorageSettingsPanel_InvalidStorageTitle"),
							getString("SharedStorageSettingsPanel_InvalidStorageFormat"));

					return false;
				}
			}

		}

		// The raw text is parsed with no suffix stripping, so "25%" or "512MB" throws
		// NumberFormatException and reports the cache error.
		String cacheSize = content_Cache_Size_TB.getText();
		// check only if entered
		if (!cacheSize.equals("")) {
			try {
				Integer result = Double.valueOf(cacheSize).intValue();
				// The value is truncated before the range check. For example, "0.5" gives 0 and is
				// rejected, while "100.9" gives 100 and is accepted.
				if (Double.valueOf(cacheSize).intValue() < 1
						|| Double.valueOf(cacheSize).intValue() > 100) {

					emitError(
							getString("SharedStorageSettingsPanel_InvalidCacheTitle"),
							getString("SharedStorageSettingsPanel_InvalidCacheMessage"));

					return false;
				}
			} catch (NumberFormatException e) {

				emitError(
						getString("SharedStorageSettingsPanel_InvalidCacheTitle"),
						getString("SharedStorageSettingsPanel_InvalidCacheMessage"));

				return false;
			}
		}

		return true;
	}

	private void persistData() throws Exception {
		logger.info("persistData()method starts ");

		try {
			// Text is stored exactly as entered, so an empty field stores empty values.
			propertyValuesDataHandler.setValue("main",
					"config-shared-storage", shared_Storage_TB.getText());
			propertyValuesDataHandler.setValue("main",
					"config-cache-content", content_Cache_Size_TB.getText());

			if (propertyValuesDataHandler.getValueForSectionAndCommonName(
					"main", "config-cache-content", false) != null) {
				if (propertyValuesDataHandler
						.getValueForSectionAndCommonName("main",
								"config-cache-content", false) != "") {
					if (propertyValuesDataHandler
							.getValueForSectionAndCommonName("main",
									"config-cache-content", false).length() > 0) {
						// Appends "%" to a non-empty cache value, so "25" is stored as "25%";
						// panelActivate strips it again on the next visit.
						if (!propertyValuesDataHandler
								.getValueForSectionAndCommonName("main",
										"config-cache-content", false)
								.contains("%")) {

							propertyValuesDataHandler.setValue("main",
									"config-cache-content",
									content_Cache_Size_TB.getText() + "%");

						}

					}
				}
			}

		} catch (Exception e) {
			logger.error("persistData threw Error" + e.getMessage());
			// The cause is reduced to its message and rethrown for isValidated to wrap.
			throw new Exception("persistData threw Error" + e.getMessage());
		}
		logger.info("persistData()method starts ");
	}

}
