package com.adobe.connectpro.install.panels.gui;

import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.exception.IzPackException;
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

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

/**
 * Installer panel that asks for the serial key, checks its shape, and stores it under section
 * "cps", key "serial_key". It is skipped outright unless the installer settings call for it.
 */
public class SerialNumberPanel extends BasePanel
{

	/**
	 * Fixed so serialized forms of this panel stay compatible across builds.
	 */
	private static final long serialVersionUID = 5996381066624052998L;
	private static final transient Logger logger = Logger.getLogger(SerialNumberPanel.class.getName());
	PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();
	boolean showPanel = false;
	boolean panelAlreadyVisited = false;

	// Panel Objects
	protected JPanel titlePanelsContainer;
	JTextField serialNumberTextBox;
	protected JLabel documentLabel;

	/**
	 * Creates new form SerialNumberPanel
	 */
	public SerialNumberPanel(Panel panel, InstallerFrame parent, GUIInstallData installData,
			Resources resources, Log log) throws Exception
	{
		super(panel, parent, installData, resources, new IzPanelLayout(log));
		logger.info("SerialNumberPanel constructor start");

		setLayout(new BorderLayout());

		// One left side bar that wraps horizontal steps indicator.
		JPanel leftJPanel = createLeftPanel(panel);
		add(leftJPanel, BorderLayout.WEST);

		// Container for title label, panel header
		JPanel contentPanel = new JPanel();

		// Wrap it inside a scroll panel
		JScrollPane scrollPane = scrollPane(contentPanel);
		add(scrollPane, BorderLayout.EAST);
		add(new JSeparator(SwingConstants.VERTICAL), BorderLayout.CENTER);

		// Layout for content panel
		contentPanel.setLayout(new BorderLayout());

		// Title Label
		String html1 = "<html><body style='width: ";
		String html2 = "px'>";
		// The inline width of 450px makes the title wrap to a fixed width instead of stretching
		// the scroll pane.
		final JLabel title = LabelFactory.create(html1 + 450 + html2
				+ getString("SerialNumberPanel.Label1"), JLabel.LEADING);
		Font boldFont = new Font("", Font.BOLD, title.getFont().getSize());
		title.setFont(boldFont);

		// Serial Number Label
		final JLabel serialNumberLabel = LabelFactory.create(
				getString("SerialNumberPanel.Label2"), JLabel.LEADING);
		serialNumberLabel.setVerticalAlignment(SwingConstants.BOTTOM);

		// Serial Numeber TextBox
		serialNumberTextBox = new JTextField(50);

		// setting the Vertical alignment of Serial Number textbox in SouthEst(Y=1)
		serialNumberTextBox.setAlignmentY(1);

		// Link
		final JLabel documentLink = LabelFactory.create(getString("SerialNumberPanel.Label3"),
				JLabel.LEADING);

		// Panel for Serial Number Label, Textbox and Link
		GridBagConstraints gridBagCon = null;
		JPanel serialNumberPanel = new JPanel();
		serialNumberPanel.setLayout(new GridBagLayout());
		serialNumberPanel.setOpaque(false);
		title.setOpaque(false);

		contentPanel.add(title, BorderLayout.NORTH);
		contentPanel.add(serialNumberPanel, BorderLayout.CENTER);

		// This one constraints object is reused for every cell, so each setting carries over to
		// later cells unless it is reset.
		gridBagCon = new GridBagConstraints();
		// this makes the textbox bigger
		gridBagCon.fill = GridBagConstraints.HORIZONTAL;
		gridBagCon.weightx = 1;

		// Adding Serial Number label
		gridBagCon.gridx = 0;
		gridBagCon.gridy = 0;
		gridBagCon.gridwidth = 1;
		// Top inset of 40 separates the label from the title above it.
		gridBagCon.insets = new Insets(40, 3, 0, 0);
		serialNumberPanel.add(serialNumberLabel, gridBagCon);

		// Adding Serial Number TextBox
		gridBagCon.fill = GridBagConstraints.HORIZONTAL;
		gridBagCon.weighty = 0;
		gridBagCon.gridx = 0;
		gridBagCon.gridy = 1;
		gridBagCon.gridwidth = 2;
		gridBagCon.insets = new Insets(10, 0, 0, 8);
		serialNumberTextBox.setHorizontalAlignment(SwingConstants.LEFT);
		serialNumberLabel.setVerticalAlignment(SwingConstants.NORTH);
		serialNumberPanel.add(serialNumberTextBox, gridBagCon);

		// Adding blank label to have space between Serial number textbox and requirement link
		final JLabel blankArea = LabelFactory.create(" ");
		gridBagCon.fill = GridBagConstraints.HORIZONTAL;
		// The spacer row takes all spare vertical space (weighty 1), which keeps the label and
		// text box near the top.
		gridBagCon.weighty = 1;
		gridBagCon.anchor = GridBagConstraints.PAGE_END;
		gridBagCon.gridx = 0;
		gridBagCon.gridy = 2;
		gridBagCon.gridwidth = 2;
		serialNumberPanel.add(blankArea, gridBagCon);

		// Requirement document link
		documentLabel = LabelFactory
				.create("<html><b>"
						+ getString("doclink")
						+ "<a href= \" http://docs.example/go/breeze_documentation_en \">"
						+ getString("documentHyperlink") + "</a></html>", JLabel.LEADING);
		documentLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));

		// Adding a mouse listener for click event
		documentLabel.addMouseListener(new MouseAdapter()
		{

			@Override
			public void mouseClicked(MouseEvent e)
			{
				try
				{
					// url of the product documentation
					URI uri = new URI("http://docs.example/go/breeze_documentation_en");

					// launch it into the default browser
					java.awt.Desktop.getDesktop().browse(uri);
				} catch (Exception e1)
				{
				}
			}
		});

		// setting the vertical allignment to top-down on y axis
		documentLabel.setVerticalAlignment(SwingConstants.NORTH);
		contentPanel.add(documentLabel, BorderLayout.SOUTH);
		getLayoutHelper().completeLayout();
		logger.info("SerialNumberPanel constructor end");
	}

	/**
	 * This method invokes everytime when panel displays to user
	 */
	@Override
	public void panelActivate()
	{

		// Decide whether display or not to display panel to user
		displayPanel();
		// The panel is shown only when displayPanel decided so on this activation.
		if (showPanel)
		{
			try
			{
				logger.info("panelActivate method start");

				// populating the value to serial number text box
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "serial_key",
						false) != "")
				{
					// Prefills the box with the stored key, if there is one, so revisiting the
					// panel keeps the earlier entry.
					serialNumberTextBox
							.setText(propertyValuesDataHandler.getValueForSectionAndCommonName(
									"cps", "serial_key", false));
				}
				logger.info("panelActivate method start");
			} catch (Exception exception)
			{
				logger.error("panelActivate threw exception" + exception.getMessage());
			}
		} else
		{
			// Navigate to appropriate panel generally in case of cancel operation
			if (panelAlreadyVisited)
			{
				// panelAlreadyVisited flips on every skip. The first skip (moving forward) sets it
				// true and moves on. The next skip (coming back) sets it false and moves back. The
				// user is never left on a hidden panel.
				parent.navigateNext();
			} else
			{
				parent.navigatePrevious();
			}
		}
	}

	/**
	 * This method decide whether to show panel to user or not
	 */
	private void displayPanel()
	{
		logger.info("displayPanel method start" + panelAlreadyVisited);
		boolean returnedValue = false;
		// The panel shows only when INSTALLER_PROCESSING contains "true" and neither
		// cluster_install nor DBSCRIPTS_ONLY contains "true". "Contains" also matches values that
		// only include "true".
		try
		{
			// If its cluster installation or dbscripts only mode show only Server panel
			if (propertyValuesDataHandler.getValueForSectionAndCommonName("common",
					"INSTALLER_PROCESSING", false).contains("true")
					&& !propertyValuesDataHandler.getValueForSectionAndCommonName("common",
							"cluster_install", false).contains("true")
					&& !propertyValuesDataHandler.getValueForSectionAndCommonName("common",
							"DBSCRIPTS_ONLY", false).contains("true"))
			{
				returnedValue = true;
			}
		} catch (Exception e)
		{
			// Any failure while reading the settings leaves returnedValue false, so the panel is
			// skipped.
			logger.error("displayPanel threw exception" + e.getMessage(), e);
		}

		if (!returnedValue)
		{
			// case of cluster installation
			panelAlreadyVisited = !panelAlreadyVisited;
			showPanel = false;
		} else
		{
			// common case
			showPanel = true;
		}
		logger.info("displayPanel method end");
	}

	/**
	 * This method Validates Panel fields and persist data to izpack variables
	 */
	@Override
	public boolean isValidated()
	{
		// A hidden panel always reports valid, so it never blocks navigation.
		if (showPanel)
		{
			logger.info("isValidated method start");
			boolean returnValue = false;
			// Validation succesfull
			if (validateData())
			{
				// The key is stored only after it passes validation.
				persistData();
				returnValue = true;
			}
			logger.info("isValidated method end");
			return returnValue;
		} else
		{
			return true;
		}
	}

	/**
	 * Validate Fields, like if left blank, wrong length
	 * 
	 * @return return true or false based on validation
	 */
	protected boolean validateData()
	{
		logger.info("validateData method start");
		boolean valid = false;

		// The key is upper-cased and then trimmed, so surrounding spaces don't count toward the
		// length. persistData applies the same normalisation, so the stored value matches what was
		// checked.
		String serialNumber = this.serialNumberTextBox.getText().toUpperCase().trim();

		// The checks run in order and only the first failure is reported. The key must be exactly
		// 23 characters and contain at least one dash. For example, "ABCD-EFGH-IJKL-MNOP-QRS" (23
		// characters) passes.
		if (serialNumber.length() == 0)
		{

			// if left blank
			this.validateRequiredField(getString("InvalidTitle"),
					getString("SerialNumberPanel.Label2"));
		} else if (serialNumber.length() < 23)
		{
			// if serial number is of less length
			emitError(getString("SerialNumberPanel_InvalidTitle"),
					invalidSerialNumber(serialNumber,
							getString("SerialNumberPanel_SerialKeyInvalidTooFewChars"),
							getString("SerialNumberPanel_SerialKeyInvalid")));
		} else if (serialNumber.length() > 23)
		{
			// if serial number is of more length than required
			emitError(getString("SerialNumberPanel_InvalidTitle"),
					invalidSerialNumber(serialNumber,
							getString("SerialNumberPanel_SerialKeyInvalidTooManyChars"),
							getString("SerialNumberPanel_SerialKeyInvalid")));
		} else if (serialNumber.indexOf("-") == -1)
		{
			// A 23-character key with no dash gets its own message, separate from the length
			// errors.
			emitError(getString("SerialNumberPanel_InvalidTitle"),
					invalidSerialNumber(serialNumber,
							getString("SerialNumberPanel_SerialKeyInvalidDontStripDashes"),
							getString("SerialNumberPanel_SerialKeyInvalid")));
		} else
		{
			// validation succesfull
			valid = true;
		}
		logger.info("validateData method end");
		return valid;

	}

	/**
	 * Fills the serial number (%1) and the reason (%2) into the message template.
	 */
	private String invalidSerialNumber(String serialNumber, String parm, String message)
	{
		logger.info("invalidSerialNumber method start");
		// Replaces every "%1" and then every "%2" in the template.
		message = message.replace("%1", serialNumber);
		message = message.replace("%2", parm);
		logger.info("invalidSerialNumber method end");
		return message;
	}

	/**
	 * This method persist Panel data to izpack variables
	 */
	protected void persistData()
	{
		logger.info("persistData method start");
		try
		{
			// Re-reads the text box instead of using a cached value, so it stores exactly what the
			// field holds at this moment.
			propertyValuesDataHandler.setValue("cps", "serial_key",
					this.serialNumberTextBox.getText().toUpperCase().trim());
		} catch (Exception e)
		{
			logger.error("threw exception-" + e.getMessage());
			// Rethrown as IzPackException so the installer sees the failure, rather than
			// continuing with no key stored.
			throw new IzPackException("threw exception-" + e.getMessage());
		}
		logger.info("persistData method end");
	}

}
