package com.adobe.connectpro.install.panels.gui;

import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.gui.MultiLineLabel;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.gui.InstallerFrame;
import com.izforge.izpack.installer.gui.IzPanel;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.LayoutManager2;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Base of every installer panel. It adds to IzPack's panel the left progress panel, which lists
 * the installer steps from progresspanel.xml and marks the step of the current panel, and the
 * common field checks the panels share.
 */
public abstract class BasePanel extends IzPanel {

	private static final long serialVersionUID = -2857169402386315621L;

	private static Logger logger = Logger.getLogger(BasePanel.class);

	/**
	 * Steps shown on the left of every panel. Loaded by the first panel and shared by all.
	 */
	private static Document progressPanelXMLData;

	public BasePanel(Panel panel, InstallerFrame parent, GUIInstallData installData,
			Resources resources, LayoutManager2 layout) {
		super(panel, parent, installData, layout, resources);
	}

	/**
	 * Reads the list of installer steps from the progresspanel.xml resource.
	 */
	protected Document getProgressPanelXMLData() throws Exception {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// External entities are switched off so parsing progresspanel.xml cannot pull in
			// outside files.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			return db.parse(getResources().getInputStream("progresspanel.xml"));
		} catch (Exception e) {
			logger.error("getProgressPanelXMLData threw exception -" + e.getMessage());
			// The new exception carries only the message, not the cause.
			throw new Exception("getProgressPanelXMLData threw exception -" + e.getMessage());
		}
	}

	protected void setProgressPanelXMLData(Document progressPanelData) {
		// Static, so the data set through one panel is what every panel's left panel shows.
		progressPanelXMLData = progressPanelData;
	}

	/**
	 * Builds the left panel: one label per installer step, the step that holds the given panel in
	 * bold. Each step element names its langpack key and the panel classes it covers.
	 */
	protected JPanel createLeftPanel(Panel panel) {
		JPanel leftPanel = new JPanel();
		leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));
		leftPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		leftPanel.setPreferredSize(new Dimension(170, 100));
		// Without step data the left panel stays empty but keeps its size.
		if (progressPanelXMLData == null) {
			return leftPanel;
		}
		String className = panel.getClassName();
		// Keeps the short class name: a.b.FooPanel becomes FooPanel, the form used in the panels
		// attribute.
		className = className.substring(className.lastIndexOf('.') + 1);
		NodeList steps = progressPanelXMLData.getElementsByTagName("step");
		for (int i = 0; i < steps.getLength(); i++) {
			Element step = (Element) steps.item(i);
			// The name attribute is a langpack key, looked up through getString.
			JLabel stepLabel = new JLabel(getString(step.getAttribute("name")));
			// The panels attribute is split on single spaces and needs an exact match, so two
			// spaces in a row give an empty entry that matches nothing.
			boolean current = Arrays.asList(step.getAttribute("panels").split(" ")).contains(className);
			stepLabel.setFont(stepLabel.getFont().deriveFont(current ? Font.BOLD : Font.PLAIN));
			leftPanel.add(stepLabel);
			leftPanel.add(Box.createVerticalStrut(8));
		}
		return leftPanel;
	}

	protected MultiLineLabel createMultiLineLabel(String text) {
		return new MultiLineLabel(text);
	}

	/**
	 * Wraps the content panel in a scroll pane of the content width used by all panels.
	 */
	protected JScrollPane scrollPane(JPanel contentPanel) {
		JScrollPane scrollPane = new JScrollPane(contentPanel);
		scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
		scrollPane.setPreferredSize(new Dimension(600, 100));
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		return scrollPane;
	}

	/**
	 * Tells the user that the named field must be filled in.
	 */
	protected void validateRequiredField(String title, String fieldName) {
		// Only reports the error; it checks nothing and returns nothing.
		emitError(title, getString("BasePanel.fieldRequired") + " " + fieldName);
	}

	/**
	 * Returns whether the value is a whole number, telling the user when it is not.
	 */
	protected boolean validateNumber(String value) {
		try {
			// Empty text, decimals and values beyond the int range all fail here.
			Integer.parseInt(value);
			return true;
		} catch (NumberFormatException e) {
			emitError(getString("InvalidTitle"), getString("BasePanel.numberInvalid") + " " + value);
			return false;
		}
	}

	/**
	 * Returns whether the value is a port number from 1 to 65535, telling the user when it is not.
	 */
	protected boolean validatePort(String value) {
		int port;
		try {
			port = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			// Text that is not a number becomes 0, which the range check rejects with the port
			// message.
			port = 0;
		}
		if (port < 1 || port > 65535) {
			emitError(getString("InvalidTitle"), getString("BasePanel.portInvalid") + " " + value);
			return false;
		}
		return true;
	}
}
