/*
 * Holds installer property values in a process-wide two-level map, keyed first by lower-cased
 * section and then by lower-cased common name, and mirrors that map to a propertyvalues.xml file.
 * The file's own location is read from the map's "common" section: EXTRACTOR_DIR is used when a
 * propertyvalues.xml already exists there, otherwise CONFIG_SAVE_FOLDER. Those entries must
 * therefore be loaded before any method touches the file. Readers can first rebuild the map from
 * the file, while setValue and setSectionMap with true rewrite the whole file from the map. The
 * loader methods merge <property section="..." commonname="...">value</property> elements into the
 * map, and a separate static map holds install actions keyed by Integer.
 */
package com.adobe.connectpro.install.panels.gui;

import com.adobe.connectpro.install.panels.action.MethodRunner;

import java.io.File;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PropertyValuesDataHandler
{
	/**
	 * Static, so every instance shares one store; saveLatestXMLDocumentInMap replaces it with a
	 * new map, so inner maps fetched earlier through getMapForSection stop being part of the store
	 * after a reload.
	 */
	private static Map<String, Map<String, String>> propertyValueDataHolder = new HashMap<String, Map<String, String>>();
	/**
	 * Shared by all instances; setInstallActionMap only adds to it and nothing shown clears it.
	 */
	private static Map<Integer, MethodRunner> installActionMap				= new HashMap<Integer, MethodRunner>();

	/**
	 * Constructor. The property values map is shared by all instances and kept as it is.
	 */
	public PropertyValuesDataHandler()
	{
		logger.debug("constructor start");
		propertyValueDataHolder = propertyValueDataHolder;
		logger.debug("constructor end");
	}
	
	/**
	 * Although declared after the constructor, static initializers run before any instance exists,
	 * so the constructor's logging already sees this logger.
	 */
	private static Logger logger = Logger.getLogger(PropertyValuesDataHandler.class);

	/**
	 * Stores key and value in the map present in the specified section
	 * @param section
	 * @param commonName
	 * @param value
	 * @throws Exception
	 */
	public void setValue(String section, String commonName, String value) throws Exception
	{
		// Both keys are lower-cased here and in every lookup, so ("Common", "EXTRACTOR_DIR") and
		// ("common", "extractor_dir") address the same entry.
		section = section.toLowerCase();
		commonName = commonName.toLowerCase();
		logger.debug("setValue start");
		if (propertyValueDataHolder != null)
		{
			Map<String, String> sectionMap = propertyValueDataHolder.get(section);
			// A non-empty section is updated in place; an absent or empty section is replaced by a
			// fresh map holding just this pair, so an empty map stored through setSectionMap is
			// discarded here.
			if (sectionMap != null && sectionMap.size() > 0)
			{
				sectionMap.put(commonName, value);
				propertyValueDataHolder.put(section, sectionMap);
			}
			else
			{
				sectionMap = new HashMap<String, String>();
				sectionMap.put(commonName, value);
				propertyValueDataHolder.put(section, sectionMap);
			}
		}
		else
		{
			// With no store at all, a new one is built holding only this single section and pair.
			propertyValueDataHolder = new HashMap<String, Map<String, String>>();
			Map<String, String> sectionMap = new HashMap<String, String>();
			sectionMap.put(commonName, value);
			propertyValueDataHolder.put(section, sectionMap);
		}
		// The map is already updated at this point, so if the file write fails the exception
		// propagates but the in-memory value stays changed; the write also needs
		// common/EXTRACTOR_DIR or CONFIG_SAVE_FOLDER to resolve the path.
		setLatestMapInPropertyValuesXML();
		logger.debug("setValue end");
	}

	/**
	 * Stores key and value in the map present in the specified section
	 * @param section
	 * @param commonName
	 * @param value
	 * @throws Exception
	 */
	public void setValueOnlyInMap(String section, String commonName, String value) throws Exception
	{
		// Same update as setValue but without the file write, so a later call that reloads from
		// the file (any getter passed true) discards this value unless something rewrites the file
		// first.
		section = section.toLowerCase();
		commonName = commonName.toLowerCase();
		logger.debug("setValueOnlyInMap start");
		if (propertyValueDataHolder != null)
		{
			Map<String, String> sectionMap = propertyValueDataHolder.get(section);
			if (sectionMap != null && sectionMap.size() > 0)
			{
				sectionMap.put(commonName, value);
				propertyValueDataHolder.put(section, sectionMap);
			}
			else
			{
				sectionMap = new HashMap<String, String>();
				sectionMap.put(commonName, value);
				propertyValueDataHolder.put(section, sectionMap);
			}
		}
		else
		{
			propertyValueDataHolder = new HashMap<String, Map<String, String>>();
			Map<String, String> sectionMap = new HashMap<String, String>();
			sectionMap.put(commonName, value);
			propertyValueDataHolder.put(section, sectionMap);
		}
		logger.debug("setValueOnlyInMap end");
	}

	/**
	 * Gets value for the specified section and commonName. Loads latest XML document to map if "reloadDataFromXMLFile"
	 * is true.
	 * @param section
	 * @param commonName
	 * @param reloadDataFromXMLFile
	 * @return
	 * @throws Exception
	 */
	public String getValueForSectionAndCommonName(String section, String commonName, boolean reloadDataFromXMLFile) throws Exception
	{
		logger.debug("getValueForSectionAndCommonName method start");
		section = section.toLowerCase();
		commonName = commonName.toLowerCase();
		// Starting from "" means a missing section, a missing key and a stored null all come back
		// as "", never null; for example ("common", "unknownkey", false) returns "".
		String value = "";
		try
		{
			if (reloadDataFromXMLFile)
			{
				// A reload replaces the entire store with the file contents, dropping values set
				// only in memory; the file path itself is resolved from the store as it was before
				// the reload.
				saveLatestXMLDocumentInMap(getPropertyvaluesDocument());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.error("getValueForSectionAndCommonName threw exception" + e.getMessage());
			throw new Exception("getValueForSectionAndCommonName threw exception" + e.getMessage());
		}
		if (propertyValueDataHolder != null)
		{
			Map<String, String> sectionMap = propertyValueDataHolder.get(section);
			// Returning here skips the end-of-method debug line, but the result matches the
			// missing-key case.
			if (sectionMap == null || sectionMap.size() == 0)
			{
				return "";
			}
			value = sectionMap.get(commonName);
		}
		logger.debug("getValueForSectionAndCommonName method end");
		if (value != null)
			return value;
		else
			return "";
	}

	/**
	 * Returns the map present in the specified section .
	 * Loads latest XML document to map if readPropertyValuesXMLFile is true
	 * @param section
	 * @param readPropertyValuesXMLFile
	 * @return
	 * @throws Exception
	 */
	public Map<String, String> getMapForSection(String section, boolean readPropertyValuesXMLFile) throws Exception
	{
		section = section.toLowerCase();
		logger.debug("getMapForSection start");
		// Stays null when the section is absent, and the caller must handle that.
		Map<String, String> sectionMap = null;
		try
		{
			if (readPropertyValuesXMLFile)
			{
				saveLatestXMLDocumentInMap(getPropertyvaluesDocument());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.error("getMapForSection threw exception" + e.getMessage());
			throw new Exception("getMapForSection threw exception" + e.getMessage());
		}
		if (propertyValueDataHolder != null)
		{
			// HashMap.get hands back the stored inner map itself, so a caller that changes it
			// changes the store directly, with no file write.
			sectionMap = propertyValueDataHolder.get(section);
		}
		logger.debug("getMapForSection end");
		return sectionMap;
	}

	/**
	 * Stores/replaces the complete map content in specified section. Also updates the propertyvalues.xml
	 * file if setInPropertyValuesXMLFile is true
	 * @param section
	 * @param sectionMap
	 * @param setInPropertyValuesXMLFile
	 * @throws Exception
	 */
	public void setSectionMap(String section, Map<String, String> sectionMap, boolean setInPropertyValuesXMLFile) throws Exception
	{
		section = section.toLowerCase();
		logger.debug("setSectionMap start");
		// The section name is lower-cased but the keys inside sectionMap are stored as given;
		// lookups lower-case their key, so only lower-case keys are reachable through
		// getValueForSectionAndCommonName.
		propertyValueDataHolder.put(section, sectionMap);
		if (setInPropertyValuesXMLFile)
		{
			setLatestMapInPropertyValuesXML();
		}
		logger.debug("setSectionMap end");
	}

	/**
	 * Gets the size of the map. Loads the latest value from the xml document if getLatestFromXMLFile is true
	 * @param getLatestFromXMLFile
	 * @return
	 * @throws Exception
	 */
	public int getSizeOfMap(boolean getLatestFromXMLFile) throws Exception
	{
		logger.debug("getSizeOfMap start and end" + propertyValueDataHolder);
		try
		{
			if (getLatestFromXMLFile)
			{
				saveLatestXMLDocumentInMap(getPropertyvaluesDocument());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.error("getSizeOfMap threw exception" + e.getMessage());
			throw new Exception("getSizeOfMap threw exception" + e.getMessage());
		}
		// Counts sections, not individual properties.
		return propertyValueDataHolder.size();
	}

	/**
	 * Gets the size of the Common Map.
	 * Loads the latest value from the xml document
	 * @return
	 * @throws Exception
	 */
	public int getSizeOfCommonSectionMap() throws Exception
	{
		logger.debug("getSizeOfMap start and end" + propertyValueDataHolder);
		try
		{
			saveLatestXMLDocumentInMap(getPropertyvaluesDocument());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.error("getSizeOfCommonSectionMap threw exception" + e.getMessage());
			throw new Exception("getSizeOfCommonSectionMap threw exception" + e.getMessage());
		}
		// Counts the properties of the "common" section after a forced reload; if the file has no
		// common entries, get returns null and this line throws.
		return propertyValueDataHolder.get("common").size();
	}

	/**
	 * Return the property values XML document
	 * @return
	 * @throws Exception
	 */
	private Document getPropertyvaluesDocument() throws Exception
	{
		logger.debug("getPropertyvaluesDocument method start");
		Document document = null;
		try
		{
			// A new factory is built on every call, with external general and parameter entities
			// turned off before any parsing.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// external entities are never resolved
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// The path is built with a backslash separator: EXTRACTOR_DIR plus
			// "\propertyvalues.xml" wins when that file exists, otherwise CONFIG_SAVE_FOLDER is
			// used even if its file is missing, in which case parse throws and the exception is
			// wrapped below.
			if (new File(getValueForSectionAndCommonName("common", "EXTRACTOR_DIR", false) + "\\propertyvalues.xml").exists())
				document = db.parse(new File(getValueForSectionAndCommonName("common", "EXTRACTOR_DIR", false) + "\\propertyvalues.xml"));
			else
				document = db.parse(new File(getValueForSectionAndCommonName("common", "CONFIG_SAVE_FOLDER", false) + "\\propertyvalues.xml"));

		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.error("getPropertyvaluesDocument method threw exception -  " + e.getMessage() + e.getCause());
			throw new Exception("getPropertyvaluesDocument threw exception--" + e.getMessage());
		}
		logger.debug("getPropertyvaluesDocument method end");
		return document;
	}

	/**
	 * Saves the latest XML Document in the map
	 * @param doc
	 * @throws Exception
	 */
	private void saveLatestXMLDocumentInMap(Document doc) throws Exception
	{
		logger.debug("saveLatestXMLDocumentInMap method start");
		// The store is emptied before parsing begins, so a failure part way through leaves it
		// holding only the properties read up to that point.
		propertyValueDataHolder = new HashMap<String, Map<String, String>>();

		try
		{
			if (doc == null)
			{
				// The null check needs to come before any node access because the method was given
				// a document that did not load.
				throw new Exception("property values xml is not found or is blank");
			}
			NodeList propertyNodeList = doc.getElementsByTagName("property");
			// A document with no property elements makes item(0) null, so this logging line throws
			// and the load fails with the wrapped message.
			logger.debug("00-defaultPropertyValuesData:" + propertyNodeList.item(0).getTextContent());
			int length = propertyNodeList.getLength();
			logger.debug("length00--" + length);

			for (int i = 0; i < length; i++)
			{
				// Every property element must carry both section and commonname attributes; a
				// missing one yields a null node, and the dereference throws.
				Node sectionNode = propertyNodeList.item(i).getAttributes().getNamedItem("section");
				sectionNode.getNodeValue();
				String section = propertyNodeList.item(i).getAttributes().getNamedItem("section").getNodeValue();
				String commonname = propertyNodeList.item(i).getAttributes().getNamedItem("commonname").getNodeValue();
				// The value is the element's whole text content, with no trimming.
				String value = propertyNodeList.item(i).getTextContent();
				section = section.toLowerCase();
				commonname = commonname.toLowerCase();
				logger.debug("saveLatestXMLDocumentInMap method step 1");
				// When the same section and commonname appear twice, the later element wins; for
				// example, common/a with text 1 and then 2 ends as "2".
				if (getMapForSection(section, false) != null && getMapForSection(section, false).size() > 0)
				{
					logger.debug("saveLatestXMLDocumentInMap method step 2");
					Map<String, String> sectionMap = getMapForSection(section, false);
					sectionMap.put(commonname, value);
					setSectionMap(section, sectionMap, false);
				}
				else
				{
					logger.debug("saveLatestXMLDocumentInMap method step 3");
					Map<String, String> sectionMap = new HashMap<String, String>();
					sectionMap.put(commonname, value);
					setSectionMap(section, sectionMap, false);
				}
			}
		}
		catch (Exception e)
		{
			logger.error("saveLatestXMLDocumentInMap threw exception-- " + e.getMessage() + e.getStackTrace());
			throw new Exception("saveLatestXMLDocumentInMap threw exception-- " + e.getMessage());
		}
		logger.debug("saveLatestXMLDocumentInMap method end");
	}

	/**
	 * Saves the latest property values map to property values XML File
	 * @throws Exception
	 */
	public void setLatestMapInPropertyValuesXML() throws Exception
	{
		logger.debug("setLatestMapInPropertyValuesXML method start");
		String propertyValuesXMLFilePath = null;
		// The path is resolved from the current store before parsing, and the file must already
		// exist because its parsed document is rewritten rather than created from scratch.
		if (new File(getValueForSectionAndCommonName("common", "EXTRACTOR_DIR", false) + "\\propertyvalues.xml").exists())
			propertyValuesXMLFilePath = getValueForSectionAndCommonName("common", "EXTRACTOR_DIR", false) + "\\propertyvalues.xml";
		else
			propertyValuesXMLFilePath = getValueForSectionAndCommonName("common", "CONFIG_SAVE_FOLDER", false) + "\\propertyvalues.xml";
		Document doc = null;
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// external entities are never resolved
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(new File(propertyValuesXMLFilePath));
			// The store is serialized into the parsed document, and that document is written back
			// to the same path.
			setMapDataInXMLDocument(doc);
		}
		catch (Exception e)
		{
			logger.error("setLatestMapInPropertyValuesXML threw exception" + e.getMessage());
			throw new Exception("setLatestMapInPropertyValuesXML threw exception" + e.getMessage());
		}
		logger.debug("setLatestMapInPropertyValuesXML method end");
	}

	/**
	 * Sets the map with the Default XML Document data
	 * @param defaultPropertyValueXMLData
	 * @throws Exception
	 */
	public void setDefaultXMLDocumentDataInMap(Document defaultPropertyValueXMLData) throws Exception
	{
		logger.debug("setDefaultXMLDocumentDataInMap method start");
		try
		{
			// Unlike saveLatestXMLDocumentInMap, the store is not cleared, so document values are
			// merged over existing ones, overwriting matching keys; nothing is written to the
			// file.
			NodeList propertyvaluesNodeList = defaultPropertyValueXMLData.getElementsByTagName("property");
			// Like the reload path, this logging throws when the document has no property
			// elements, and the error is wrapped below.
			logger.debug("defaultPropertyValuesData:" + defaultPropertyValueXMLData.getElementsByTagName("property").item(0).getTextContent());
			int length = propertyvaluesNodeList.getLength();
			logger.debug("length=" + length);
			for (int i = 0; i < length; i++)
			{
				logger.debug("length22=" + length);
				Node sectionNode = propertyvaluesNodeList.item(i).getAttributes().getNamedItem("section");
				sectionNode.getNodeValue();
				String section = propertyvaluesNodeList.item(i).getAttributes().getNamedItem("section").getNodeValue();
				String commonname = propertyvaluesNodeList.item(i).getAttributes().getNamedItem("commonname").getNodeValue();
				String value = propertyvaluesNodeList.item(i).getTextContent();
				section = section.toLowerCase();
				commonname = commonname.toLowerCase();
				logger.debug("setDefaultXMLDocumentDataInMap method step 1");
				if (getMapForSection(section, false) != null && getMapForSection(section, false).size() > 0)
				{
					logger.debug("setDefaultXMLDocumentDataInMap method step 2");
					Map<String, String> sectionMap = getMapForSection(section, false);
					sectionMap.put(commonname, value);
					setSectionMap(section, sectionMap, false);
				}
				else
				{
					logger.debug("setDefaultXMLDocumentDataInMap method step 3");
					Map<String, String> sectionMap = new HashMap<String, String>();
					sectionMap.put(commonname, value);
					setSectionMap(section, sectionMap, false);
				}
			}
		}
		catch (Exception e)
		{
			logger.error("setDefaultXMLDocumentDataInMap threw exception-- " + e.getMessage() + e.getStackTrace());
			throw new Exception("setDefaultXMLDocumentDataInMap threw exception-- " + e.getMessage());
		}
		logger.debug("setDefaultXMLDocumentDataInMap method end");
	}
	
	/**
	 * Sets the map with the given XML Document data
	 * @param xmlDocument
	 * @throws Exception
	 */
	public void setXMLDocumentDataInMap(Document xmlDocument) throws Exception
	{
		logger.debug("setXMLDocumentDataInMap method start");
		try
		{
			// Same merge as setDefaultXMLDocumentDataInMap, except that the loop reads the list
			// length on each pass.
			NodeList propertyvaluesNodeList = xmlDocument.getElementsByTagName("property");
			logger.debug("defaultPropertyValuesData:" + xmlDocument.getElementsByTagName("property").item(0).getTextContent());
			for (int i = 0; i < propertyvaluesNodeList.getLength(); i++)
			{
				Node sectionNode = propertyvaluesNodeList.item(i).getAttributes().getNamedItem("section");
				sectionNode.getNodeValue();
				String section = propertyvaluesNodeList.item(i).getAttributes().getNamedItem("section").getNodeValue();
				String commonname = propertyvaluesNodeList.item(i).getAttributes().getNamedItem("commonname").getNodeValue();
				String value = propertyvaluesNodeList.item(i).getTextContent();
				section = section.toLowerCase();
				commonname = commonname.toLowerCase();
				logger.debug("setXMLDocumentDataInMap method step 1");
				if (getMapForSection(section, false) != null && getMapForSection(section, false).size() > 0)
				{
					logger.debug("setXMLDocumentDataInMap method step 2");
					Map<String, String> sectionMap = getMapForSection(section, false);
					sectionMap.put(commonname, value);
					setSectionMap(section, sectionMap, false);
				}
				else
				{
					logger.debug("setXMLDocumentDataInMap method step 3");
					Map<String, String> sectionMap = new HashMap<String, String>();
					sectionMap.put(commonname, value);
					setSectionMap(section, sectionMap, false);
				}
			}
		}
		catch (Exception e)
		{
			logger.error("setXMLDocumentDataInMap threw exception-- " + e.getMessage() + e.getStackTrace());
			throw new Exception("setXMLDocumentDataInMap threw exception-- " + e.getMessage());
		}
		logger.debug("setXMLDocumentDataInMap method end");
	}

	/**
	 * Sets the data in XML Document
	 * @param propertyValueXMLDocument
	 * @throws Exception
	 */
	private void setMapDataInXMLDocument(Document propertyValueXMLDocument) throws Exception
	{
		logger.debug("setMapDataInXMLDocument method start" + propertyValueXMLDocument);
		try
		{
			// The old root is removed and a new propertyvalues root is built from the store, so
			// anything in the file that the store lacks, including comments and other elements, is
			// dropped.
			Element propertyvaluesNode = propertyValueXMLDocument.getDocumentElement();
			propertyValueXMLDocument.removeChild(propertyvaluesNode);
			Element rootNode = propertyValueXMLDocument.createElement("propertyvalues");
			propertyValueXMLDocument.appendChild(rootNode);
			logger.debug("propVal node" + rootNode + rootNode.getNodeName());
			// Elements come out in HashMap iteration order, not in the order the file or the
			// setters used.
			for (Map.Entry<String, Map<String, String>> sectionEntry : propertyValueDataHolder.entrySet())
			{
				for (Map.Entry<String, String> commonnameEntry : sectionEntry.getValue().entrySet())
				{
					Element child = propertyValueXMLDocument.createElement("property");
					// Attribute values come out lower-cased because the map keys were lower-cased
					// on entry.
					child.setAttribute("section", sectionEntry.getKey());
					child.setAttribute("commonname", commonnameEntry.getKey());
					child.setTextContent(commonnameEntry.getValue());
					rootNode.appendChild(child);
				}
			}
			logger.debug("map iterated");
			// The file is written as UTF-8 with indentation switched on.
			Transformer tf = TransformerFactory.newInstance().newTransformer();
			tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			tf.setOutputProperty(OutputKeys.INDENT, "yes");
			String propertyValuesXMLFilePath = null;
			// The target path is resolved again with the same rule, so it matches the file parsed
			// in setLatestMapInPropertyValuesXML unless the common entries changed in between.
			if (new File(getValueForSectionAndCommonName("common", "EXTRACTOR_DIR", false) + "\\propertyvalues.xml").exists())
				propertyValuesXMLFilePath = getValueForSectionAndCommonName("common", "EXTRACTOR_DIR", false) + "\\propertyvalues.xml";
			else
				propertyValuesXMLFilePath = getValueForSectionAndCommonName("common", "CONFIG_SAVE_FOLDER", false) + "\\propertyvalues.xml";
			// Handing StreamResult a path string makes transform write straight to that file,
			// replacing its previous contents.
			StreamResult result = new StreamResult(new File(propertyValuesXMLFilePath).getPath());
			Writer out = new StringWriter();
			tf.transform(new DOMSource(propertyValueXMLDocument), result);
			System.out.println(out.toString());
		}
		catch (Exception e)
		{
			logger.error("setMapDataInXMLDocument threw exception-- " + e.getMessage() + e.getStackTrace());
			throw new Exception("setMapDataInXMLDocument threw exception-- " + e.getMessage());
		}
		logger.debug("setMapDataInXMLDocument method end");
	}

	/**
	 * Checks if any of the given component has true as value
	 * @param components
	 * @return
	 * @throws Exception
	 */
	public boolean checkComponents(String...components) throws Exception
	{
		logger.debug("checkComponents method start");
		String section = "common";
		try
		{
			// Only the "common" section is checked, using a case-sensitive substring test: "true"
			// and "istrue" match but "TRUE" does not. Empty components give false, and the first
			// match returns at once.
			for(int i=0;i<components.length;i++)
			{
				if (getValueForSectionAndCommonName(section, components[i], false).contains("true"))
				{
					logger.debug("checkComponents method end");
					return true;
				}
			}
		}
		catch (Exception e)
		{
			logger.error("checkComponents threw exception-- " + e.getMessage() + e.getStackTrace());
			throw new Exception("checkComponents threw exception-- " + e.getMessage());
		}
		logger.debug("checkComponents method end");
		return false;
	}

	public void setInstallActionMap(Map<Integer, MethodRunner> map)
	{
		// Entries are merged into the shared map; an entry with the same Integer key replaces the
		// earlier action.
		installActionMap.putAll(map);
	}

	public Map<Integer, MethodRunner> getInstallActionMap()
	{
		// Returns the shared map itself, so changes made by callers affect every instance.
		return installActionMap;
	}
	
	/**
	 * Removes the key from the map
	 * @param section
	 * @param commonName
	 * @throws Exception 
	 */
	public void deleteKey(String section, String commonName) throws Exception {
		logger.info("deleteKey method starts");
		section = section.toLowerCase();
		commonName = commonName.toLowerCase();
		// The section must already exist, since a null section map would fail at containsKey;
		// removing an absent key leaves the section as it was.
		if (propertyValueDataHolder != null) {
			Map<String,String> sectionWithKey = propertyValueDataHolder.get(section);
			if (sectionWithKey.containsKey(commonName))
				sectionWithKey.remove(commonName);
			// Removing and re-putting stores the same map reference again; the change stays in
			// memory only and is lost if the file is reloaded before something rewrites it.
			propertyValueDataHolder.remove(section);
			propertyValueDataHolder.put(section, sectionWithKey);
		}
		logger.info("deleteKey method ends");
	}
}
