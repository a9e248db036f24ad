/*
 * Writes installer configuration values into files under an install root. writeConfigs loads the
 * value-filled XML through PropertyHandler, and buildFiles groups every property element whose
 * component belongs to the feature into one FileInfo per target file path; that map is the state
 * the later steps share. When the feature includes the component tested in writeConfigs, adaptor
 * templates from the config zip are merged into two telephony XML files, and web.xml gets two
 * servlet entries. Each FileInfo is then written by type: XML targets get values set at tag paths,
 * and property files are updated in place or written new. Property holds one value, and Comment
 * groups entries under a shared uilabel.
 */
package com.adobe.connectpro.config.processing;

import com.adobe.connectpro.config.action.holder.interfaces.IInstallFeatureHolder;
import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.DOMUtil;
import com.adobe.connectpro.config.utils.ErrorCodes;
import com.adobe.connectpro.config.utils.IOUtil;
import com.adobe.connectpro.config.utils.InstallLogger;
import com.adobe.connectpro.config.utils.ZipJarUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Has no fields: every call builds its own maps and lists, so one instance can serve several
 * calls.
 */
public class WriteConfigFiles {

    public WriteConfigFiles() {
    }


    /**
     * Returns the same holder it was given; results only reach the files written under root.
     * feature must be a key of INSTALLABLE_INNER_COMPONENT_MAP, because its component array is
     * iterated directly here and again in loadProperties.
     */
    public ValueHolder writeConfigs(File working, ValueHolder propertyValuesHolder, String root, String home, File configZip, String feature, boolean isHosted, IInstallFeatureHolder installFeatureHolder)
            throws ConfigException {
        //Create the directory if it doesn't exist
        new File(root).mkdirs();
        //Initialize the data to a map of FileInfo objects.
        Map<String, FileInfo> fileMap = new HashMap<String, FileInfo>();
        // The handler is used twice: it builds the document here, and applyXMLValues later uses it
        // to resolve tag paths to nodes.
        PropertyHandler handler = new PropertyHandler();
        //Get the document from the property value holder
        Document doc = handler.loadXMLWithValuesFromFile(propertyValuesHolder);
        //Get the FileInfo objects from the current document. Each FileInfo object may have multiple Property objects
        buildFiles(home, doc, fileMap, feature);


        //Keys of the property lines, in the order they are written
        List<String> propOrder = new ArrayList<String>();
        
        String[] components = LoadClusterInstallProperties.INSTALLABLE_INNER_COMPONENT_MAP.get(feature);
        // Components are compared case-insensitively. The adaptor merge runs before the property
        // loop, so tag paths applied later can reach adaptor elements added by the merge.
        for (String component : components) {
        	if (component.equalsIgnoreCase("PremiereNA")) {
        		//telephony-settings.xml
            	setupAdaptorXML(working, "TelephonyService/conf/telephony-settings.xml", root, configZip, isHosted, installFeatureHolder, propertyValuesHolder);
            	//telephony-capabilities.xml
            	setupAdaptorXML(working, "TelephonyService/conf/telephony-capabilities.xml", root, configZip, isHosted, installFeatureHolder, propertyValuesHolder);
            	// Stops after the first match, so the two files are merged once even if the name
            	// appears twice in the array.
            	break;
        	}
        }
        
        //update axis servlet and bamboo servlet
        updateWebXML(root);
        
        //Now update all property files
        for (FileInfo info : fileMap.values()) {
            InstallLogger.getInstance().log(getClass(), Level.INFO, "Property file: " + info.getRelativeFilePath());
            // buildFiles keys fileMap by the filepath text, so every entry without a filepath ends
            // up in one FileInfo, and that FileInfo is skipped here.
            if (info.getRelativeFilePath() == null || info.getRelativeFilePath().trim().length() == 0) {
                continue;
            }

            // The relative path is resolved against root, not against home.
            File saveFile = new File(root, info.relativeFilePath);

            // The type comes from the locationtype of the first property seen for this path. Types
            // other than the three handled here are ignored.
            if ("adaptorxml".equalsIgnoreCase(info.getType())) {
                applyXMLValues(saveFile, info, home, handler);
            }
            else if ("property".equalsIgnoreCase(info.getType())) {
                InstallLogger.getInstance().log(getClass(), Level.INFO, "Write Properties");
                //This is the properties file. First check for the existence of the file. If the file exists, then
                //update it in place. Otherwise write it new.
                if (saveFile.exists()) {
                    // Updating in place keeps the file's existing comments and unrelated lines;
                    // only matching keys are replaced, blanked or appended.
                    updateProperties(saveFile, info, home);
                }
                else {
                    // A fresh order list is passed for each file, because writeNewProperties skips
                    // keys already in that list. A shared list would let one file's keys suppress
                    // the same keys in another file.
                    writeNewProperties(info, root, new ArrayList<String>(), home);
                }

            } else if ("xml".equalsIgnoreCase(info.getType())) {
                applyXMLValues(saveFile, info, home, handler);
            }

        }


        return propertyValuesHolder;
    }

    /**
     * Adds two servlet definitions and their mappings to web.xml under root, each only when its
     * url-pattern text is not already present, so repeated runs add nothing. If web.xml is absent,
     * nothing happens.
     */
    private void updateWebXML(String root) throws ConfigException {
    	File webXML = new File(root , "TelephonyService/web/WEB-INF/web.xml");
		if (webXML.exists()) {
			FileOutputStream fos = null;
			try {
				// Lowercasing makes the check case-insensitive. It only finds the pattern when the
				// element is written with no whitespace inside the tags.
				String text = IOUtil.readStringFromFile(webXML).toLowerCase();
				if (!text.contains("<url-pattern>/servlet/intercall/*</url-pattern>")) {
					Document docWeb = DOMUtil.parseDocumentFromFile(webXML);
					
					// The new servlet and servlet-mapping elements are built under the document
					// root element, with a name and class, then a name and URL pattern.
					Element element = DOMUtil.createElement(docWeb.getDocumentElement(), "servlet");
					Element servletInfo = DOMUtil.createElement(element, "servlet-name");
					DOMUtil.setNodeText(servletInfo, "AxisServlet");
					servletInfo = DOMUtil.createElement(element, "servlet-class");
					DOMUtil.setNodeText(servletInfo, "org.apache.axis.transport.http.AxisServlet");
					
					element = DOMUtil.createElement(docWeb.getDocumentElement(), "servlet-mapping");
					servletInfo = DOMUtil.createElement(element, "servlet-name");
					DOMUtil.setNodeText(servletInfo, "AxisServlet");
					servletInfo = DOMUtil.createElement(element, "url-pattern");
					DOMUtil.setNodeText(servletInfo, "/servlet/intercall/*");
					
					// Overwrites web.xml in place with the reserialized document.
					fos = new FileOutputStream(webXML);
					DOMUtil.print(docWeb, fos);
					// Closed here so the write is complete before the file is read again for the
					// second check.
					IOUtil.quietClose(fos);
				}
				
				// Reads the file again so the second check sees anything the first block wrote.
				text = IOUtil.readStringFromFile(webXML).toLowerCase();
				if (!text.contains("<url-pattern>/servlet/bamboo</url-pattern>")) {
					Document docWeb = DOMUtil.parseDocumentFromFile(webXML);
					
					Element element = DOMUtil.createElement(docWeb.getDocumentElement(), "servlet");
					Element servletInfo = DOMUtil.createElement(element, "servlet-name");
					DOMUtil.setNodeText(servletInfo, "BambooServlet");
					servletInfo = DOMUtil.createElement(element, "servlet-class");
					DOMUtil.setNodeText(servletInfo, "com.lanvadex.breeze_ext.arkadin.bamboo.http.BambooServlet");
					
					element = DOMUtil.createElement(docWeb.getDocumentElement(), "servlet-mapping");
					servletInfo = DOMUtil.createElement(element, "servlet-name");
					DOMUtil.setNodeText(servletInfo, "BambooServlet");
					servletInfo = DOMUtil.createElement(element, "url-pattern");
					DOMUtil.setNodeText(servletInfo, "/servlet/bamboo");
					
					fos = new FileOutputStream(webXML);
					DOMUtil.print(docWeb, fos);
				}
			} catch (Exception ex) {
				// Any read, parse or write failure is wrapped in a ConfigException, and the
				// finally block closes the stream.
				throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
			} finally {
				IOUtil.quietClose(fos);
			}
		}
    }
    
    
    /**
     * Merge the adaptor templates into an adaptor xml file (for example TelephonyService/conf/telephony-settings.xml)
     */
    public void setupAdaptorXML(File working, String fileName, String rootPath, File configZip, boolean isHosted, IInstallFeatureHolder installFeatureHolder, ValueHolder propertyValuesHolder) throws ConfigException {
    	// Templates are extracted into working/configzip, kept apart from root. The target file
    	// itself is looked up under root.
    	File temp = new File(working, "configzip");
    	temp.mkdirs();
    	// getFile extracts the whole config zip into root when the file is missing, so a target
    	// absent from root can come from the zip.
    	File file = getFile(new File(rootPath), fileName, configZip);
    	File paths = getFile(temp, "TelephonyService/conf/proptemplates", configZip);
        InstallLogger.getInstance().log(getClass(), Level.INFO, "Document file: " + file.getAbsolutePath() + " exists:" + file.exists());
            // If the file is still missing after extraction, no merge happens and nothing is
            // written.
            if (file.exists()) {
            	
            	Document currentDoc = DOMUtil.parseDocumentFromFile(file);
                // The removal result seeds changed, so removing the placeholder adaptor alone is
                // enough to force a rewrite; the matching template below can then add it back.
                boolean changed = removePremiereTemplate(currentDoc);
                File[] files = paths.listFiles();
                for (File sourceFile : files) {
                	// Matches templates by the target's base name. For telephony-settings.xml the
                	// base is telephony-settings, so a template named abc-telephony-settings.xml
                	// is used and a capabilities template is not.
                	if (sourceFile.getName().contains(file.getName().replace(".xml", ""))) {
                		Document doc = DOMUtil.parseDocumentFromFile(sourceFile);
                		InstallLogger.getInstance().log(getClass(), Level.INFO, "source document file: " + sourceFile.getAbsolutePath());
                		// Only the first telephony-adaptor child of the template root is merged,
                		// keyed by its id attribute.
                		Element newElement = DOMUtil.getChildElement(doc.getDocumentElement(), "telephony-adaptor");
                		String name = DOMUtil.getAttributeValue(newElement, "id");
                		Element element = getTelephonyAdaptor(name, currentDoc);
                		
                		InstallLogger.getInstance().log(getClass(), Level.INFO, "check element exists: " + name + " exists:" + (element != null));
                		String adaptorName = null;
                		// Derives the key for the install flag from the id. For example,
                		// "abc-def-adaptor" splits into three parts and gives "abcdef", while
                		// "abc-adaptor" gives "abc". An id without '-' leaves adaptorName null.
                		if (name != null && name != "" && name.contains("-")) {
                			String[] parts = name.split("-");
                			if (parts.length > 2)
                				adaptorName = parts[0] + parts[1];
                			else
                				adaptorName = name.split("-")[0];
                		}
                		// Any derived name containing this text, in any case, is mapped to the
                		// lowercase form of the component name that writeConfigs tests for.
                		if (adaptorName != null && adaptorName != "" && adaptorName.toUpperCase().contains("PREMIERE")) {
                    		adaptorName = "premierena";
                    	}
                		// Reads install_<adaptorName> from the "common" section of the values
                		// holder.
                		String enableAdaptor = propertyValuesHolder.getProperty("install_" + adaptorName, "common");
                		if (enableAdaptor == null || enableAdaptor == "")
                			enableAdaptor = "false";
                		// Any value containing "true" in any case, such as "True", counts as
                		// enabled. Everything else, including a missing value, becomes "false".
                		if (enableAdaptor.toUpperCase().contains("TRUE"))
                    		enableAdaptor = "true";
                    	else
                    		enableAdaptor = "false";
                		
                		// An adaptor not yet in the file is deep-copied in with the computed
                		// enabled flag and appended at the end of the root element.
                		if (element == null) {
                			newElement.setAttribute("enabled", enableAdaptor);
                			Node newFormat = currentDoc.importNode(newElement, true);
                	    	currentDoc.getDocumentElement().appendChild(newFormat);
                	    	changed = true;
                	    	
                        	// For installs that are not hosted and have no FMG in the cluster, a
                        	// newly added adaptor loses its dial-in-sequence, unless its id is one
                        	// of the three listed.
                        	if (!isHosted && !"intercall-adaptor".equalsIgnoreCase(name) && !"arkadin-adaptor".equalsIgnoreCase(name) && !"cisco-meetingplace-adaptor".equalsIgnoreCase(name) && !installFeatureHolder.hasFMGInCluster()) {
                            	//But if FMG is picked, we should keep the online dial-in sequence
                            	removeDialInSequence((Element) newFormat, isHosted);
                            } 
                		}
                		else {
                			//Only change the enabled value of an existing adaptor when it is currently disabled
                			String alreadyEnabled = element.getAttribute("enabled");
                			// An adaptor that is already enabled is never disabled here. A missing
                			// enabled attribute is also left untouched, because it does not equal
                			// "false".
                			if (alreadyEnabled != null && alreadyEnabled != "" && alreadyEnabled.equalsIgnoreCase("false")) {
                				element.setAttribute("enabled", enableAdaptor);
                				changed = true;
                			}
                		}
                	}
                }

                // The file is rewritten only when something changed, so an untouched file keeps
                // its original formatting.
                if (changed) {
                    FileOutputStream fos = null;
                    file.delete();
                    try {
                        fos = new FileOutputStream(file);
                        DOMUtil.print(currentDoc, fos);
                        InstallLogger.getInstance().log(getClass(), Level.INFO, "Write file: " + file.getAbsolutePath());
                    } catch (Exception ex) {
                        throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
                    } finally {
                        IOUtil.quietClose(fos);
                    }
                }
            }
    }

    /**
     * Write out new properties that do not exist.
     *
     * @param fileInfo
     * @param root
     * @param propOrder
     */
    public void writeNewProperties(FileInfo fileInfo, String root, List<String> propOrder, String home)
            throws ConfigException {
        //Map of strings. The list of strings are lines to be written out to the properties file.
        Map<String, List<String>> strings = new HashMap<String, List<String>>();
        // Each top-level entry, whether a group or a plain property, starts with print=true so its
        // description is written.
        for (Property prop : fileInfo.getProperties()) {
            writeNewProperties(true, prop, strings, home, propOrder);
        }


        //Now write the collected lines out in the recorded order
        File file = new File(root, fileInfo.getRelativeFilePath());
        // writeFile emits the collected lines key by key in propOrder order. The keys are uilabels
        // for group headers and display names for properties.
        writeFile(file, strings, propOrder);
    }

    /**
     * Recursive function to handle writing out the lines. This function stores all of the strings to be written out into the strings parameters.
     *
     * @param prop
     * @param strings
     * @param home
     */
    private void writeNewProperties(boolean print, Property prop, Map<String, List<String>> strings, String home, List<String> propOrder)
            throws ConfigException {
        // Lines for the current entry only. They are stored under that entry's key, so a later put
        // with the same key replaces them.
        List<String> localStrings = new ArrayList<String>();
        if (prop instanceof Comment) {
            // A group header is written once per uilabel. Its position is fixed by the first time
            // the label is added to propOrder.
            if (!propOrder.contains(((Comment) prop).getUilabel())) {
                if (((Comment) prop).getUilabel() != null) {
                    localStrings.add("");
                    localStrings.add("# " + ((Comment) prop).getUilabel());
                }

                if (prop.getDescription() != null) {
                    localStrings.add("");
                    localStrings.add("# " + prop.getDescription());
                }
                propOrder.add(((Comment) prop).getUilabel());
                strings.put(((Comment) prop).getUilabel(), localStrings);
            }
            boolean printDesc = true;
            String commonName = null;
            // Consecutive children with the same commonName print their description once. For
            // example, one property element with values a, b and c gives three Property objects
            // named a, b and c, and only a's line is preceded by the description.
            for (Property childProp : ((Comment) prop).getProperties()) {

                if (commonName != null && commonName.equalsIgnoreCase(childProp.getCommonName())) {
                    printDesc = false;
                }
                else {
                    commonName = childProp.getCommonName();
                    printDesc = true;
                }
                writeNewProperties(printDesc, childProp, strings, home, propOrder);
            }
        } else
            //If there is no value, then do not write out the property.
            if (prop.getValue() != null && prop.getValue().trim().length() > 0) {
                // A key that is already present is rewritten only for the "bama" component. Its
                // lines are replaced in the map, and its place in the output order stays where it
                // was first added.
                if (propOrder.contains(prop.getDisplayName())) {
                    if (prop.getComponent().equalsIgnoreCase("bama")) {
                        if (print && prop.getDescription() != null) {
                            localStrings.add("");
                            localStrings.add("# " + prop.getDescription());
                        }
                        String val = null;
                        val = convertValue(prop.getValue(), home, prop.getResolveValue());
                        localStrings.add(prop.getDisplayName() + "=" + val);
                        // In the properties format a trailing backslash continues the value onto
                        // the next line, so a line holding a single space follows it.
                        if (val.endsWith("\\")) {
                            localStrings.add(" ");
                        }
                        strings.put(prop.getDisplayName(), localStrings);
                    }
                } else {
                    if (print && prop.getDescription() != null) {
                        localStrings.add("");
                        localStrings.add("# " + prop.getDescription());
                    }
                    String val = null;
                    val = convertValue(prop.getValue(), home, prop.getResolveValue());
                    localStrings.add(prop.getDisplayName() + "=" + val);
                    if (val.endsWith("\\")) {
                        localStrings.add(" ");
                    }
                    // Recording the key here fixes its position in the output on first occurrence.
                    propOrder.add(prop.getDisplayName());
                    strings.put(prop.getDisplayName(), localStrings);
                }
            }
    }

    /**
     * Function to walk the tree and get the different files and fileinfo objects we
     * need to write the configuration to
     *
     * @param home
     * @param doc
     * @param fileMap
     */
    public void buildFiles(String home, Document doc, Map<String, FileInfo> fileMap, String feature) {

        // Only direct "group" children of the root are read. Within a group, both subgroup
        // properties and direct property children are collected.
        Element element = doc.getDocumentElement();
        Element[] children = DOMUtil.getChildElements(element);
        for (Element child : children) {
            //the child must be a group element
            if (!child.getTagName().equalsIgnoreCase("group")) {
                continue;
            }
            Element[] childElements = DOMUtil.getChildElements(child);
            for (Element childEl : childElements) {

                if (childEl.getTagName().equalsIgnoreCase("subgroup")) {
                    Element[] propertyElements = DOMUtil.getChildElements(childEl, "property");
                    for (Element propElement : propertyElements) {
                        // Subgroup properties are passed the group, not the subgroup, as parent.
                        // Their uilabel and description therefore come from the group.
                        loadProperties(home, propElement, child, fileMap, feature);
                    }
                } else //If it is a property object, then handle it.
                    if (childEl.getTagName().equalsIgnoreCase("property")) {
                        // Direct properties of a group are passed the root element as parent, so
                        // their grouping label comes from the root.
                        loadProperties(home, childEl, element, fileMap, feature);
                    }

            }
        }
    }

    private void loadProperties(String home, Element child, Element parent, Map<String, FileInfo> fileMap, String feature) {
        String component = child.getAttribute("component");
        String secondaryComponent = child.getAttribute("secondarycomponent");
        // A property is kept only when its component or secondarycomponent matches one of the
        // feature's components, ignoring case. DOM getAttribute returns "" for a missing
        // attribute, so a missing attribute matches only an empty component name.
        String[] componentArray = LoadClusterInstallProperties.INSTALLABLE_INNER_COMPONENT_MAP.get(feature);
        boolean compFound = false;
        for (String comp : componentArray) {
            if ((component != null && comp.equalsIgnoreCase(component.toLowerCase())) ||
                    (secondaryComponent != null && comp.equalsIgnoreCase(secondaryComponent.toLowerCase()))) {
                compFound = true;
                break;
            }
        }
        if (!compFound) {
            return;
        }

        String name = child.getAttribute("name");
        String locationtype = child.getAttribute("locationtype");

        Element[] elements = null;

        // Values can sit inside a values wrapper or directly under the property element.
        Element valuesElement = DOMUtil.getChildElement(child, "values");
        if (valuesElement != null) {
            elements = DOMUtil.getChildElements(valuesElement, "value");
        } else {
            elements = DOMUtil.getChildElements(child, "value");
        }

        //Only adaptor xml entries are kept without values
        if (!"adaptorxml".equalsIgnoreCase(locationtype)) {
            if (elements.length == 0) {
                return;
            }
        }

        //Get the tags defined based on the element
        String attrpath = DOMUtil.getTextForChild(child, "attrpath");
        // The filepath text becomes the fileMap key, and all values of this property go to that
        // file.
        String relativeFilePath = DOMUtil.getTextForChild(child, "filepath");
        String description = DOMUtil.getTextForChild(child, "description");
        String type = child.getAttribute("type");
        // resolveValue is true only for "yes", and delete only for "true", both ignoring case.
        Boolean resolveValue = "yes".equalsIgnoreCase(child.getAttribute("resolveValue"));
        Boolean delete = "true".equalsIgnoreCase(child.getAttribute("delete"));

        if ("db".equalsIgnoreCase(locationtype)) {
            //Database properties are not written.
            return;
        }


        //For each of the properties, with multiple values, store the value, and set the display name
        for (Element element : elements) {
            //First attempt to get from the text
            String val = DOMUtil.getTextForNode(element);

            //If text exists, prefer a default that refers to {home}
            if (val != null && val.trim().length() > 0) {
                // A value with text is replaced by the first default that contains {home}. For
                // example, value "/opt/x" with default "{home}/x" becomes home + "/x" after
                // convertValue. Empty values stay empty.
                Element defaultElement = DOMUtil.getChildElement(child, "defaults");
                if (defaultElement != null) {
                    Element[] defaultElements = DOMUtil.getChildElements(defaultElement, "default");
                    for (Element defElement : defaultElements) {
                        String def = DOMUtil.getTextForNode(defElement);
                        if (def != null && def.contains("{home}")) {
                            val = def;
                            break;
                        }
                    }
                }

            }

            //Set the display name
            String tempName = element.getAttribute("id");
            // The value's id attribute names the property. Without one, the property's name
            // attribute is used, so several values share the name.
            if (tempName == null || tempName.trim().length() == 0) {
                tempName = name;
            }

            //Resolve the home value
            val = convertValue(val, home, resolveValue);

            //Create the property object
            Property prop = new Property();
            if (description != null && description.length() > 0) {
                prop.setDescription(description);
            }
            prop.setAttrpath(attrpath);
            // getAttribute never returns null, so lowercasing is safe even when the attribute is
            // absent.
            prop.setComponent(component.toLowerCase());
            prop.setType(locationtype);
            prop.setCommonName(name);
            prop.setDelete(delete);
            prop.setResolveValue(resolveValue);
            // Password types make getValue return an encrypted form on every call.
            prop.setIsPassword("dbpassword".equalsIgnoreCase(type) || "encryptpassword".equalsIgnoreCase(type));
            prop.setValue(val);
            prop.setName(tempName);
            prop.setSecondaryComponent(secondaryComponent);


            //Create a fileInfo object if one has not been created yet
            FileInfo info = fileMap.get(relativeFilePath);
            // The first property seen for a path creates its FileInfo, and that property's
            // locationtype becomes the file's type for every later entry.
            if (info == null) {
                info = new FileInfo(locationtype, relativeFilePath);
                fileMap.put(relativeFilePath, info);
            }

            //Add the property object to the correct fileInfo object
            info.add(prop, parent);
        }
    }

    /**
     * Collects the entries bound for one target file, in first-seen order. Grouped entries sit
     * inside Comment objects placed where their label first appeared.
     */
    private class FileInfo {
        private List<Property> properties = new ArrayList<Property>();

        /**
         * Holds the component names of adaptorxml properties whose parent is a group element.
         */
        private Set<String> templates = new HashSet<String>();

        public Set<String> getTemplates() {
            return templates;
        }

        public List<Property> getProperties() {
            return properties;
        }

        /**
         * Ensures one Comment per uilabel within this file, so properties sharing a label gather
         * under a single header.
         */
        private Map<String, Comment> commentMap = new HashMap<String, Comment>();


        private String type;
        private String relativeFilePath;


        public FileInfo(String type, String relativeFilePath) {
            this.type = type;
            this.relativeFilePath = relativeFilePath;
        }

        public String getRelativeFilePath() {
            return relativeFilePath;
        }

        public String getType() {
            return type;
        }


        /**
         * The parent's uilabel decides the grouping. Without one, the property is stored at top
         * level; otherwise it joins the label's Comment, which is created and placed on first use.
         */
        public void add(Property prop, Element parent) {
            String uilabel = DOMUtil.getTextForChild(parent, "uilabel");
            String desc = DOMUtil.getTextForChild(parent, "description");


            if ("adaptorxml".equalsIgnoreCase(type)) {
                if (parent.getTagName().equalsIgnoreCase("group")) {
                    templates.add(prop.getComponent());
                }
            }


            if (uilabel == null) {
                properties.add(prop);

            } else {
                Comment comment = commentMap.get(uilabel);
                if (comment == null) {
                    comment = new Comment();
                    comment.setDescription(desc);
                    comment.setUilabel(uilabel);
                    properties.add(comment);
                    commentMap.put(uilabel, comment);
                }
                comment.add(prop);
            }
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("type=" + this.type + "\n");
            for (Property prop : properties) {
                builder.append(prop.toString());
            }


            return builder.toString();
        }
    }


    /**
     * One value of one property element, together with the attributes needed to write it as a
     * properties line or an XML node value.
     */
    private class Property {
        private String attrpath = null;
        private String description = null;
        private String value = null;
        private String name = null;
        private String commonName = null;
        private String component = null;
        private String secondaryComponent = null;
        private String type = null;
        private Boolean resolveValue = false;
        private Boolean isPassword = false;
        private Boolean delete = false;

        public Boolean isDelete() {
            return delete;
        }

        public void setDelete(Boolean deleted) {
            this.delete = deleted;
        }

        public Boolean getResolveValue() {
            return resolveValue;
        }

        public void setResolveValue(Boolean resolveValue) {
            this.resolveValue = resolveValue;
        }

        public String getCommonName() {
            return commonName;
        }

        public void setCommonName(String commonName) {
            this.commonName = commonName;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getComponent() {
            return component;
        }

        public void setComponent(String component) {
            this.component = component;
        }

        public String getAttrpath() {
            return attrpath;
        }

        public void setAttrpath(String attrpath) {
            this.attrpath = attrpath;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }


        public void setIsPassword(Boolean isPassword) {
            this.isPassword = isPassword;
        }

        /**
         * Get the value. If it is password, then just return an encrypted value
         *
         * @return
         */
        public String getValue() throws ConfigException {
            // Encryption is done in the getter, so the stored value stays plain and each caller of
            // getValue receives the encrypted form.
            if (isPassword) {
                return PropertyConstants.encryptProperties(this.value);
            } else {
                return this.value;
            }
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }


        /**
         * attrpath takes precedence over name. For example, attrpath "a.b" with name "x" gives
         * "a.b", which is the key written to properties files.
         */
        public String getDisplayName() {
            if (attrpath != null && attrpath.trim().length() > 0) {
                return attrpath;
            } else {
                return getName();
            }
        }

        public String getSecondaryComponent() {
            return secondaryComponent;
        }

        public void setSecondaryComponent(String secondaryComponent) {
            // Stored lowercased to match how component is normalised in loadProperties.
            this.secondaryComponent = secondaryComponent.toLowerCase();
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            if (description != null) {
                builder.append(description + "\n");
            }

            builder.append(name + "=" + value + "    xml - " + attrpath + "\n");

            return builder.toString();
        }
    }

    /**
     * A group header that holds child entries. Its own attrpath and description fields hide
     * Property's fields, and the overridden accessors read only these.
     */
    private class Comment extends Property {
        private List<Property> properties = new ArrayList<Property>();
        private String attrpath = null;
        private String uilabel = null;
        private String description = null;


        public List<Property> getProperties() {

            return properties;
        }


        public String getUilabel() {
            return uilabel;
        }


        public void setUilabel(String uilabel) {
            this.uilabel = uilabel;
        }


        @Override
        public String getAttrpath() {
            return attrpath;
        }


        @Override
        public void setAttrpath(String attrpath) {
            this.attrpath = attrpath;
        }


        @Override
        public String getDescription() {
            return description;
        }


        @Override
        public void setDescription(String description) {
            this.description = description;
        }

        public void add(Property prop) {
            properties.add(prop);
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            if (uilabel != null) {
                builder.append(uilabel + "\n");
            }

            if (description != null) {
                builder.append(description + "\n");
            }

            for (Property prop : properties) {
                builder.append(prop.toString());
            }


            return builder.toString();
        }

    }

    /**
     * Every key in propOrder has an entry in strings, because the recursive writer adds a key to
     * both together. Any existing file is deleted first, so the output holds only the collected
     * lines.
     */
    private File writeFile(File file, Map<String, List<String>> strings, List<String> propOrder)
            throws ConfigException {
        PrintWriter printWriter = null;
        if (file.exists()) {
            file.delete();
        }
        try {
            printWriter = new PrintWriter(file);
            for (String key : propOrder) {
                List<String> propStrings = strings.get(key);
                for (String string : propStrings) {
                    printWriter.println(string);
                }
            }
        }
        catch (Exception ex) {
            // Write failures carry the absolute path for the error message.
            throw new ConfigException(ErrorCodes.ERR_CANNOT_WRITE_FILE, ex, new Object[]{file.getAbsolutePath()});
        }
        finally {
            IOUtil.quietClose(printWriter);
        }
        InstallLogger.getInstance().log(getClass(), Level.INFO, "Write file: " + file.getAbsolutePath());
        return file;
    }

    /**
     * Replaces the file with the given text in one write, closing both writer layers afterwards.
     */
    private File writeFile(File file, String string) throws ConfigException {
        FileWriter printWriter = null;
        Writer output = null;
        if (file.exists()) {
            file.delete();
        }
        try {
            printWriter = new FileWriter(file);
            output = new BufferedWriter(printWriter);
            output.write(string);
            output.flush();
        } catch (Exception ex) {
            throw new ConfigException(ErrorCodes.ERR_CANNOT_WRITE_FILE, ex, new Object[]{file.getAbsolutePath()});
        } finally {
            IOUtil.quietClose(printWriter);
            IOUtil.quietClose(output);
        }
        InstallLogger.getInstance().log(getClass(), Level.INFO, "Write file: " + file.getAbsolutePath());
        return file;
    }


    /**
     * Apply values to the XML files
     */
    public void applyXMLValues(File file, FileInfo fileInfo, String home, PropertyHandler handler) throws ConfigException {
        //Get the properties
        List<Property> properties = fileInfo.getProperties();
        if (properties != null) {

            // The target must already exist and parse, since values are applied to the existing
            // document and are not used to create it.
            Document doc = DOMUtil.parseDocumentFromFile(file);

            for (Property prop : properties) {

                // Groups are expanded one level, and each child is applied on its own.
                if (prop instanceof Comment) {
                    for (Property childProp : ((Comment) prop).getProperties()) {
                        applyValue(childProp, doc, home, handler);
                    }
                } else {
                    applyValue(prop, doc, home, handler);
                }

            }
            // The whole document is serialized and rewritten even when no path matched a node.
            writeFile(file, DOMUtil.toString(doc));
        }
    }

    /**
     * Apply the value.
     *
     * @param prop
     * @param doc
     * @param home
     */
    public void applyValue(Property prop, Document doc, String home, PropertyHandler handler) throws ConfigException {

        //Get the path. If not set, then ignore it.
        if (prop.getAttrpath() != null && prop.getAttrpath().length() > 0) {

            //The tag path defines the path to the node to modify.
            String tagPath = prop.getAttrpath();
            // The handler turns attrpath into the matching nodes. A null result means nothing to
            // apply.
            NodeList nodes = handler.getElementFromTag(tagPath, doc);

            String value = prop.getValue();

            if (nodes == null) {
                return;
            }
            if (nodes.getLength() == 0) {
                InstallLogger.getInstance().log(getClass(), Level.INFO, "No nodes in tag path: " + tagPath);
            }
            //Modify the nodes specified in the tagPath with the value that has just been loaded.
            for (int i = 0, sz = nodes.getLength(); i < sz; ++i) {
                Node node = nodes.item(i);
                // Attribute nodes get the value as is, with null becoming "". Element nodes get
                // the value after {home} substitution.
                if (node instanceof Attr) {
                    ((Attr) node).setValue(value == null ? "" : value);
                } else if (node instanceof Element) {
                    setTextContent((Element) node, convertValue(value, home, prop.getResolveValue()));
                }
            }


        }

    }

    private void setTextContent(Element element, String text) {
        DOMUtil.setNodeText(element, text);
    }

    /**
     * Replaces every literal "{home}" with home. For example, "{home}/logs" with home "/opt/app"
     * becomes "/opt/app/logs". A null value becomes "".
     */
    private String convertValue(String value, String home, Boolean resolveValue) {
        if (value != null) {
            String compareVar = "{home}";

            value = value.replace(compareVar, home);

        } else {
            value = "";
        }
        return value;
    }

    /**
     * Returns the first direct telephony-adaptor child whose id matches ignoring case, or null
     * when there is none.
     */
    private Element getTelephonyAdaptor(String name, Document doc) {
        Element[] elements = DOMUtil.getChildElements(doc.getDocumentElement(), "telephony-adaptor");
        for (Element element : elements) {
            if (name.equalsIgnoreCase(DOMUtil.getAttributeValue(element, "id"))) {
                return element;
            }
        }
        return null;
    }

    /**
     * Removes only the first dial-in-sequence child, and only for installs that are not hosted.
     */
    private void removeDialInSequence(Element element, boolean isHosted) {
        if (!isHosted) {
            Element dialElement = DOMUtil.getChildElement(element, "dial-in-sequence");
            if (dialElement != null) {
                element.removeChild(dialElement);
            }
        }
    }

    /**
     * Drops the parent's dial-in sequence when the install is not hosted, there is no current
     * sequence and no FMG. It then copies conf-num from the current sequence when startsWithHash
     * is true.
     */
    private void rulesBasedReplaceDialInSequence(Element currentDialIn, Element parent, Document doc, boolean isHosted, IInstallFeatureHolder installFeatureHolder) {
        Element newDialIn = DOMUtil.getChildElement(parent, "dial-in-sequence");

        if (!isHosted && currentDialIn == null && !installFeatureHolder.hasFMGInCluster()) {
            //If FMG is picked, the online dial-in sequence is kept
            removeDialInSequence(parent, isHosted);
        }
        if (!startsWithHash(currentDialIn)) {
            replaceConfNumber(newDialIn, currentDialIn);
        }
    }

    /**
     * Copies the current conf-num text into the new element unless that text begins with "{", so
     * placeholder text is never copied over.
     */
    private void replaceConfNumber(Element newDialIn, Element currentDialIn) {
        String text = DOMUtil.getTextForChild(currentDialIn, "conf-num");
        Element confNumElement = DOMUtil.getChildElement(newDialIn, "conf-num");
        if (text != null && !text.startsWith("{")) {
            DOMUtil.setNodeText(confNumElement, text);
        }
    }

    /**
     * True when conf-num has text that does not begin with "{", meaning the current value is not a
     * placeholder.
     */
    private boolean startsWithHash(Element currentDialIn) {
        String text = DOMUtil.getTextForChild(currentDialIn, "conf-num");
        if (text != null && !text.startsWith("{")) {
            return true;
        }

        return false;
    }

    /*
    <telephony-adaptor id="premiere-adaptor" enabled="true">
	<name>[premiere account name]</name>
	<setting id="PREMIERE_HOST">[premiere server]</setting>
	<setting id="PREMIERE_PORT">[premiere server port]</setting>
*/
    private boolean removePremiereTemplate(Document currentDoc) {
        // Removes the first adaptor with this id whose host setting still holds the bracketed
        // placeholder text, and returns true. Returns false when none matches.
        Element[] elements = DOMUtil.getChildElements(currentDoc.getDocumentElement(), "telephony-adaptor");
        for (Element e : elements) {
            if ("premiere-adaptor".equalsIgnoreCase(DOMUtil.getAttributeValue(e, "id"))) {
                Element[] settings = DOMUtil.getChildElements(e, "setting");
                for (Element setting : settings) {
                    if ("PREMIERE_HOST".equalsIgnoreCase(setting.getAttribute("id")) &&
                            "[premiere server]".equalsIgnoreCase(DOMUtil.getTextForNode(setting))) {
                        currentDoc.getDocumentElement().removeChild(e);
                        InstallLogger.getInstance().log(getClass(), Level.INFO, "template PREMIERE_HOST removed");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Splits the entries into a delete set and an update set. The old file's keys are parsed only
     * to find which update keys are new and must be appended.
     */
    private void updateProperties(File saveFile, FileInfo info, String home) throws ConfigException {
        List<Property> properties = info.getProperties();
        Properties deleteProperties = new Properties();
        Properties updateProperties = new Properties();
        //Write to deleteProperties
        loadProperties(deleteProperties, properties, true, home);
        //Write to updateProperties
        loadProperties(updateProperties, properties, false, home);
        Properties oldProps = loadPropertyFile(saveFile);

        updateProperties(saveFile, updateProperties, deleteProperties, oldProps);

    }

    /**
     * Recurses into groups to any depth. A deleted pass collects only delete-flagged entries with
     * empty values, and an update pass collects only the rest, so each entry lands in exactly one
     * set.
     */
    private void loadProperties(Properties holdProperties, List<Property> properties, boolean deleted, String home)
            throws ConfigException {
        for (Property prop : properties) {
            if (prop instanceof Comment) {
                loadProperties(holdProperties, ((Comment) prop).getProperties(), deleted, home);
            } else {
                // Entries without a display name cannot be keyed in a properties file and are
                // skipped.
                if (prop.getDisplayName() == null) {
                    continue;
                }
                if (deleted && prop.isDelete()) {
                    holdProperties.setProperty(prop.getDisplayName(), "");
                } else if (!deleted && !prop.isDelete()) {
                    String value = convertValue(prop.getValue(), home, prop.getResolveValue());
                    if (value == null) {
                        value = "";
                    }
                    holdProperties.setProperty(prop.getDisplayName(), value);
                }
            }
        }
    }


    /**
     * A minimal parse: lines starting with # are skipped, and each other line is split at its
     * first '='. Neither side is trimmed, so "a=b" gives key "a" and value "b".
     */
    private Properties loadPropertyFile(File path) throws ConfigException {
        Properties props = new Properties();

        List<String> contents = readFile(path);
        contents.add("");
        for (String line : contents) {

            if (line.trim().startsWith("#")) {
                continue;
            }

            int index = line.indexOf("=");
            if (index < 0) {
                continue;
            }

            String key = line.substring(0, index);
            String value = line.substring(index + 1);

            props.setProperty(key, value);
        }

        return props;
    }

    private void updateProperties(File saveFile, Properties updateProperties, Properties removeProperties, Properties oldProps)
            throws ConfigException {
        List<String> contents = readFile(saveFile);
        List<String> newKeys = new ArrayList<String>();
        // New keys are those in the update set that are absent from the old file; they are
        // appended after the existing lines. Their order follows the Properties key set, so it is
        // not defined.
        Set<Object> keys = updateProperties.keySet();
        for (Object key : keys) {
            if (!oldProps.containsKey(key)) {
                newKeys.add((String) key);
            }
        }
        contents.add("");
        for (int i = 0, sz = contents.size(); i < sz; i++) {

            String line = contents.get(i);
            // Each line is trimmed before splitting, and its key is the text before the first '='.
            // Lines without '=', including comments without one, are kept unchanged.
            line = line.replace('\n', ' ').replace('\r', ' ').trim();

            int index = line.indexOf("=");
            if (index < 0) {
                continue;
            }

            String key = line.substring(0, index);

            if (updateProperties.containsKey(key) || removeProperties.containsKey(key)) {
                String value = updateProperties.getProperty(key);

                // A key in the delete set is blanked; the loaders put a property into exactly
                // one of the sets by its delete flag.
                if (removeProperties.containsKey(key)) {
                    // A deleted key's line is blanked rather than removed, so the file keeps its
                    // line count.
                    contents.set(i, "");
                    InstallLogger.getInstance().log(getClass(), Level.INFO, "Remove value in custom.ini:" + key);
                } else {
                    // The replaced line is written as key=value, so any original spacing or
                    // trailing comment on that line is lost.
                    contents.set(i, key + "=" + value);
                    InstallLogger.getInstance().log(getClass(), Level.INFO, "Replace value in custom.ini:" + key + "=" + value);
                }

            }


        }

        // Appended after all original lines, including the empty line added above.
        for (String newKey : newKeys) {
            String val = updateProperties.getProperty(newKey);
            contents.add(newKey + "=" + updateProperties.getProperty(newKey));
            InstallLogger.getInstance().log(getClass(), Level.INFO, "Append value in custom.ini:" + newKey + "=" + val);
        }

        // Lines are joined with the platform line separator.
        String contentsString = getStringFromList(contents);

        writeFile(saveFile, contentsString);
    }

    /**
     * A read failure is printed and whatever was read so far is returned. A missing file therefore
     * yields an empty list and no error.
     */
    private List<String> readFile(File file) {
        List<String> contents = new ArrayList<String>();

        try {
            BufferedReader input = new BufferedReader(new FileReader(file));
            try {
                String line = null;
                while ((line = input.readLine()) != null) {
                    contents.add(line);
                }
            }
            finally {
                input.close();
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }

        return contents;
    }

    private String getStringFromList(List<String> strings) {
        StringBuilder builder = new StringBuilder();
        for (String string : strings) {
            builder.append(string);
            builder.append(System.getProperty("line.separator"));
        }
        return builder.toString();
    }

    /**
     * Normalises backslashes and removes one leading slash. For example, "\conf\x.xml" becomes
     * "conf/x.xml". If the file is missing, the whole zip is extracted into userDir. The file is
     * returned whether or not it exists afterwards, so callers must check exists().
     */
    static public File getFile(File userDir, String filePath, File configZip) throws ConfigException {
    	filePath = filePath.replace('\\', '/');
    	if (filePath.startsWith("/"))
    		filePath = filePath.substring(1);    	
        File file = new File(userDir, filePath);

        if (!file.exists()) {
        	ZipJarUtil.extractAll(configZip, userDir);
        	InstallLogger.getInstance().log(WriteConfigFiles.class, Level.INFO, "extract file: " + file.getAbsolutePath());
        }

        return file;
    }
}
