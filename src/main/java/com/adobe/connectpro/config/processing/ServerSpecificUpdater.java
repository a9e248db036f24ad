/*
 * Installs server-specific settings into config files under an install directory: an stunnel
 * configuration and a telephony XML config. applyServerSpecificConfigs reads TLS options and
 * certificate and key paths from a properties holder, checks them, and hands them to
 * processSTunnel. processSTunnel loads stunnel.conf and an optional backup copy into line arrays
 * and decides which of the rtmps-vip and https-vip sections stay active. It comments out the
 * others and rewrites accept, connect, cert and key lines through configureSTunnel, get and
 * setValues before the lines are written back. applyServerSpecificChanges separately sets the
 * externalHostName string element in TelephonyService/conf/config.xml, editing, uncommenting or
 * creating it as needed.
 */
package com.adobe.connectpro.config.processing;

import com.adobe.connectpro.config.action.holder.interfaces.IPropertiesHolder;
import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.DOMUtil;
import com.adobe.connectpro.config.utils.ErrorCodes;
import com.adobe.connectpro.config.utils.IOUtil;
import com.adobe.connectpro.config.utils.InstallLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The methods read none of these fields; each call works from its arguments and the files on disk,
 * and the stunnel helpers pass one line array between them that they edit in place.
 */
public class ServerSpecificUpdater
{
    boolean m_usesSSOUsingHTTP = false;

    boolean m_usesSS0UsingNTLM = false;

    boolean m_usesSoftwareSSL = false;

    boolean m_usesForcedSoftwareSSL = false;

    boolean m_isHosted = false;

    /**
     * Does nothing when ignoreSTunnel is true. Otherwise it resolves the cps:certpem and
     * cps:keypem properties to files. Both must exist when cps:configurertmps or
     * cps:configurehttps is true. userDir/STunnel/stunnel.conf is rewritten only when it exists
     * and processSTunnel returns lines.
     */
    public void applyServerSpecificConfigs(File userDir, File backupDir,
            IPropertiesHolder holder, String externalIP, String externalHost,
            boolean isCluster, boolean ignoreSTunnel)
            throws ConfigException
    {
        InstallLogger.getInstance().log(getClass(), Level.INFO, "IsCluster=" + isCluster); // NON-NLS
        if (!ignoreSTunnel)
        {
            boolean configureRTMPS = false;
            boolean configureHTTPS = false;
            String certPem = null;
            String keyPem = null;
            // parseBoolean gives false for a missing property or any text other than "true" in any
            // case, so an absent flag means the tunnel was not requested here; processSTunnel may
            // still enable it from a backup.
            configureRTMPS = Boolean.parseBoolean(holder.getProperty("cps:configurertmps")); // NON-NLS
            configureHTTPS = Boolean.parseBoolean(holder.getProperty("cps:configurehttps")); // NON-NLS
            String value = holder.getProperty("cps:certpem"); // NON-NLS
            // certValue is the text later written into stunnel.conf: it keeps the property exactly
            // as given for a relative path, and becomes the absolute path only in the drive or
            // double-backslash branch below.
            String certValue = value;
            if (value != null)
            {
                // A ':' (as in a drive letter) or two consecutive backslashes (the Java literal
                // holds two backslash characters) mark the value as an absolute path; anything
                // else is taken relative to backupDir/STunnel. Example: "C:/certs/a.pem" stays
                // itself, while "/certs/a.pem" loses its leading slash and resolves to
                // backupDir/STunnel/certs/a.pem.
                if (value.contains(":") || value.contains("\\\\")) // NON-NLS
                {
                    certPem = (new File(value)).getAbsolutePath();
                    certValue = certPem;
                }
                else
                {
                    if (value.startsWith("/")) // NON-NLS
                    {
                        // Only one leading separator is stripped, so the name joins under STunnel
                        // instead of being treated as rooted; the regex in the next branch matches
                        // a single backslash.
                        value = value.replaceFirst("/", ""); // NON-NLS
                    }
                    if (value.startsWith("\\")) // NON-NLS
                    {
                        value = value.replaceFirst("\\\\", ""); // NON-NLS
                    }
                    // With a null backupDir the File(File, String) constructor treats the child as
                    // a plain path, so the pem resolves as "STunnel/..." against the working
                    // directory.
                    certPem = new File(backupDir, "STunnel/" + value).getAbsolutePath(); // NON-NLS
                }
            }
            // The key path goes through the same resolution as the certificate, with keyValue
            // playing the role of certValue.
            value = holder.getProperty("cps:keypem"); // NON-NLS
            String keyValue = value;
            if (value != null)
            {
                if (value.contains(":") || value.contains("\\\\")) // NON-NLS
                {
                    keyPem = (new File(value)).getAbsolutePath();
                    keyValue = keyPem;
                }
                else
                {
                    if (value.startsWith("/")) // NON-NLS
                    {
                        value = value.replaceFirst("/", ""); // NON-NLS
                    }
                    if (value.startsWith("\\")) // NON-NLS
                    {
                        value = value.replaceFirst("\\\\", ""); // NON-NLS
                    }
                    keyPem = new File(backupDir, "STunnel/" + value).getAbsolutePath(); // NON-NLS
                }
            }

            // The checks run only for an explicit request. With neither flag set, missing pems are
            // allowed, because processSTunnel may re-enable sections from the backup and take cert
            // and key from it instead.
            if (configureRTMPS || configureHTTPS)
            {
	            // Presence is checked before existence; each failure throws ERR_TEMP_CODE with a
	            // message naming which pem is missing.
	            if (certPem == null)
	            {
	                throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, "A cert pem path is required");  // NON-NLS
	            }
	            if (keyPem == null)
	            {
	                throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, "A key pem path is required");  // NON-NLS
	            }
	
	            if (!(new File(certPem)).exists())
	            {
	                throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, "Cert pem File does not exist: " + certPem);  // NON-NLS
	            }
	            if (!(new File(keyPem)).exists())
	            {
	                throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, "Key pem File does not exist: " + keyPem);  // NON-NLS
	            }
            }
            // The live config is always userDir/STunnel/stunnel.conf; if it is absent nothing
            // below changes and no error is raised.
            File sTunnelFile = new File(userDir, "STunnel/stunnel.conf"); // NON-NLS
            InstallLogger.getInstance().log(getClass(), Level.INFO, "sTunnelFile=" + sTunnelFile.getAbsolutePath()); // NON-NLS

            File backupSTunnelFile = null;
            InstallLogger.getInstance().log(getClass(), Level.INFO, "backupDir=" + backupDir); // NON-NLS
            // Without a backupDir there is no backup config, so processSTunnel cannot inherit
            // enabled sections or accept and connect values from a previous installation.
            if (backupDir != null)
            {
                backupSTunnelFile = new File(backupDir, "STunnel/stunnel.conf"); // NON-NLS
                InstallLogger.getInstance().log(getClass(), Level.INFO, "backupDir=" + backupDir.getAbsolutePath()); // NON-NLS
            }
            List<String> sTunnelConfigs = null;
            InstallLogger.getInstance().log(
                    getClass(),
                    Level.INFO,
                    "sTunnelFile exists " + sTunnelFile.getAbsolutePath()); // NON-NLS
            InstallLogger.getInstance().log(getClass(), Level.INFO,
                    "sTunnelFile exists " + sTunnelFile.exists()); // NON-NLS
            if (sTunnelFile.exists())
            {
                sTunnelConfigs = processSTunnel(sTunnelFile, backupSTunnelFile, configureRTMPS, configureHTTPS, externalIP, certPem, keyPem, certValue, keyValue);
                // A null or empty result means no tunnel is enabled, and the file is left
                // untouched rather than overwritten.
                if (sTunnelConfigs != null && sTunnelConfigs.size() > 0)
                {
                    InstallLogger.getInstance().log(getClass(), Level.INFO, "sTunnelFile writeFile"); // NON-NLS
                    IOUtil.writeFile(sTunnelFile, sTunnelConfigs);
                }
            }
        }
    }

    /**
     * Shorthand for the three-argument form with isHosted true, which overwrites any
     * externalHostName value already in the file.
     */
    public void applyServerSpecificChanges(File root, String externalHost)
            throws ConfigException
    {
        applyServerSpecificChanges(root,externalHost,true);
    }
    
    /**
     * Sets the externalHostName value in root/TelephonyService/conf/config.xml by one of three
     * routes, tried in order: edit an existing string element with that key, uncomment a
     * commented-out one by text edits, or add a new element. A blank host, a missing directory or
     * a missing file is logged, and the call returns without change.
     */
    public void applyServerSpecificChanges(File root, String externalHost, boolean isHosted)
            throws ConfigException
    {
        try
        {
            File telephonyRoot = new File(root, "TelephonyService"); // NON-NLS
            boolean l_externalHostNameElementUpdated = false;

            InstallLogger.getInstance().log(getClass(), Level.INFO, "externalHost  -  " + externalHost); // NON-NLS
            InstallLogger.getInstance().log(getClass(), Level.INFO, "telephonyRootPath  -  " + telephonyRoot.getAbsolutePath()); // NON-NLS

            // Blank means null or whitespace only; in that case the file is not even looked for.
            if (externalHost == null || "".equals(externalHost.trim())) // NON-NLS
            {
                InstallLogger.getInstance().log(
                        getClass(),
                        Level.INFO,
                        "externalHost passed is empty so not setting."); // NON-NLS
                return;
            }
            if (telephonyRoot.exists())
            {
                File telephonyConfigFile = new File(telephonyRoot,
                        "conf/config.xml"); // NON-NLS
                if (telephonyConfigFile.exists())
                {
                    Document telephonyConfigDoc = DOMUtil
                            .parseDocumentFromFile(telephonyConfigFile);
                    // Only child elements named string under the document root are examined. The
                    // key attribute is compared ignoring case, so "EXTERNALHOSTNAME" also matches.
                    Element[] elements = DOMUtil.getChildElements(
                            telephonyConfigDoc.getDocumentElement(), "string"); // NON-NLS
                    for (Element e : elements)
                    {
                        if ("externalHostName".equalsIgnoreCase(e // NON-NLS
                                .getAttribute("key"))) // NON-NLS
                        {
                            FileWriter writer = null;
                            try
                            {
                                String l_oldValue = DOMUtil.getTextForNode(e);
                                if (l_oldValue != null)
                                {
                                    l_oldValue = l_oldValue.trim();
                                }
                                // If value is already present dont mess with
                                // this value.
                                if ("".equals(l_oldValue) || null == l_oldValue || isHosted) // NON-NLS
                                {
                                    DOMUtil.setNodeText(e, externalHost);
                                    l_externalHostNameElementUpdated = true;
                                    // The whole document is printed back over the file, and the
                                    // finally block closes the writer even when printing throws.
                                    writer = new FileWriter(telephonyConfigFile);
                                    DOMUtil.print(telephonyConfigDoc, writer);
                                }
                                else
                                {
                                    InstallLogger
                                            .getInstance()
                                            .log(
                                                    getClass(),
                                                    Level.INFO,
                                                    "externalHostName already present. Not updating."); // NON-NLS
                                    l_externalHostNameElementUpdated = true;
                                }
                            }
                            catch (Exception ex)
                            {
                                InstallLogger.getInstance().log(getClass(),
                                        Level.SEVERE, ex);
                                // Any failure here, including reading the node text, is logged and
                                // rethrown as ERR_CANNOT_WRITE_FILE carrying the file path, which
                                // the outer catch then replaces with ERR_UNKNOWN.
                                throw new ConfigException(
                                        ErrorCodes.ERR_CANNOT_WRITE_FILE, ex,
                                        new String[]{telephonyConfigFile.getAbsolutePath()});
                            }
                            finally
                            {
                                IOUtil.quietClose(writer);
                            }
                            // Only the first matching element is handled.
                            break;
                        }

                    }

                    // No element matched, so the raw text is searched for a commented-out element
                    // before a new one is built.
                    if (l_externalHostNameElementUpdated == false)
                    {
                        String text = IOUtil
                                .readStringFromFile(telephonyConfigFile);
                        String l_comment = "<!--string key=\"externalHostName\">"; // NON-NLS
                        String l_element = "<string key=\"externalHostName\">"; // NON-NLS
                        // Example: for <!--string key="externalHostName">hostA</string--> the
                        // split falls just after the opening marker. The marker becomes <string
                        // key="externalHostName"> and the first "-->" after it becomes ">", giving
                        // <string key="externalHostName">hostA</string>. The old text hostA stays
                        // until the element is reparsed and set below.
                        int index = text.indexOf(l_comment);
                        if (index > -1)
                        {
                            index += l_comment.length();
                            String startText = text.substring(0, index);
                            String endText = text.substring(index);
                            startText = startText.replace(l_comment, l_element);
                            endText = endText.replaceFirst("-->", ">");

                            text = startText + endText;
                            // The repaired text is saved and reparsed because the earlier DOM
                            // still holds the element as a comment node; the reparsed element then
                            // gets externalHost and the document is printed over the file again.
                            IOUtil.writeFile(telephonyConfigFile, text);

                            telephonyConfigDoc = DOMUtil
                                    .parseDocumentFromFile(telephonyConfigFile);
                            elements = DOMUtil.getChildElements(
                                    telephonyConfigDoc.getDocumentElement(),
                                    "string"); // NON-NLS
                            for (Element e : elements)
                            {
                                InstallLogger.getInstance().log(getClass(),
                                        Level.INFO,
                                        "Key  -  " + e.getAttribute("key")); // NON-NLS
                                if ("externalHostName".equalsIgnoreCase(e.getAttribute("key"))) // NON-NLS
                                {
                                    FileWriter writer = null;
                                    try
                                    {
                                        DOMUtil.setNodeText(e, externalHost);
                                        l_externalHostNameElementUpdated = true;
                                        writer = new FileWriter(
                                                telephonyConfigFile);
                                        DOMUtil
                                                .print(telephonyConfigDoc,
                                                        writer);

                                    }
                                    catch (Exception ex)
                                    {
                                        InstallLogger.getInstance().log(
                                                getClass(), Level.SEVERE, ex);
                                        throw new ConfigException(
                                                ErrorCodes.ERR_CANNOT_WRITE_FILE,
                                                ex, new String[]{telephonyConfigFile
                                                        .getAbsolutePath()});
                                    }
                                    finally
                                    {
                                        IOUtil.quietClose(writer);
                                    }
                                    break;
                                }
                            }

                            // Returns whether or not the reparsed document had the key, so the
                            // create-element path is skipped once a commented marker was found.
                            return;
                        }

                        // The element was deleted
                        FileWriter writer = null;
                        // The new string element is built from the document root with externalHost
                        // as its text, given the key attribute, and then the whole document is
                        // printed back.
                        Element l_newElement = DOMUtil.createElementWithText(
                                telephonyConfigDoc.getDocumentElement(),
                                "string", externalHost); // NON-NLS
                        l_newElement.setAttribute("key", "externalHostName"); // NON-NLS
                        l_externalHostNameElementUpdated = true;
                        try
                        {
                            writer = new FileWriter(telephonyConfigFile);
                            DOMUtil.print(telephonyConfigDoc, writer);

                        }
                        catch (Exception ex)
                        {
                            InstallLogger.getInstance().log(getClass(),
                                    Level.SEVERE, ex);
                            throw new ConfigException(
                                    ErrorCodes.ERR_CANNOT_WRITE_FILE, ex,
                                    new String[]{telephonyConfigFile.getAbsolutePath()});
                        }
                        finally
                        {
                            IOUtil.quietClose(writer);
                        }
                    }
                }
                else
                {
                    InstallLogger.getInstance().log(getClass(), Level.INFO,
                            "Telephony Config file not found at : " // NON-NLS
                                    + telephonyConfigFile.getAbsolutePath());
                }
            }
            else
            {
                InstallLogger.getInstance().log(getClass(), Level.INFO,
                        "Location not found : " // NON-NLS
                                + telephonyRoot.getAbsolutePath());
            }
        }
        catch (ConfigException e)
        {
            InstallLogger.getInstance().log(getClass(), Level.SEVERE, e);
            // Every ConfigException from this method, including the ERR_CANNOT_WRITE_FILE ones
            // above, is logged and replaced by a bare ERR_UNKNOWN, so callers see only that code.
            // Other exception types are not caught here.
            throw new ConfigException(ErrorCodes.ERR_UNKNOWN);
        }
    }

    /**
     * Returns the full edited stunnel.conf as lines, or null when neither tunnel ends up enabled.
     * Explicit flags win; only when both are false does the backup decide, via checkEnabled.
     * Sections that are not enabled are commented out before the enabled ones are rewritten, all
     * in the one array read from sTunnelFile.
     */
    private List<String> processSTunnel(File sTunnelFile,
            File backupSTunnelFile, boolean configureRTMPS,
            boolean configureHTTPS, String externalIP, String certPem,
            String keyPem, String certValue, String keyValue) throws ConfigException
    {
        List<String> configLines = null;
        InstallLogger.getInstance().log(getClass(), Level.INFO,
                "processSTunnel");
        InstallLogger.getInstance().log(getClass(), Level.INFO,
                "sTunnelFile=" + sTunnelFile.getAbsolutePath()); // NON-NLS
        if (backupSTunnelFile != null)
        {
            InstallLogger.getInstance().log(
                    getClass(),
                    Level.INFO,
                    "backupSTunnelFile=" + backupSTunnelFile.getAbsolutePath()); // NON-NLS
        }
        else
        {
            InstallLogger.getInstance().log(getClass(), Level.INFO,
                    "No Stunnel backup file");
        }
        // Logs certValue, the text that will go into the config, rather than the resolved path.
        if (certPem != null)
        {
            InstallLogger.getInstance().log(getClass(), Level.INFO,
                    "certPem=" + certValue); // NON-NLS
        }
        else
        {
            InstallLogger.getInstance().log(getClass(), Level.INFO,
                    "No certPem");
        }
        if (keyPem != null)
        {
            InstallLogger.getInstance().log(getClass(), Level.INFO,
                    "keyPem=" + keyValue); // NON-NLS
        }
        else
        {
            InstallLogger.getInstance().log(getClass(), Level.INFO,
                    "No keyPem");
        }

        String[] sTunnelConfigs = null;
        String[] backupSTunnelConfigs = null;

        configLines = new ArrayList<String>();
        // If the file is missing or readFile fails, sTunnelConfigs stays null.
        if (sTunnelFile.exists())
        {
            sTunnelConfigs = readFile(sTunnelFile);
        }
        String rtmpsSection = "rtmps-vip"; // NON-NLS
        String httpsSection = "https-vip"; // NON-NLS
        if (backupSTunnelFile != null && backupSTunnelFile.exists())
        {
            backupSTunnelConfigs = readFile(backupSTunnelFile);
            // Example: a backup with [rtmps-vip] active and a real cert line, and ;[https-vip]
            // commented out, gives configureRTMPS true and configureHTTPS false.
            if (!configureRTMPS && !configureHTTPS)
            {
                // Uses the existing configuration from a previous installation.
                configureRTMPS = checkEnabled(backupSTunnelConfigs, rtmpsSection);
                configureHTTPS = checkEnabled(backupSTunnelConfigs, httpsSection);
            }
        }

        // Null tells applyServerSpecificConfigs to leave the file as it is.
        if (!configureRTMPS && !configureHTTPS)
        {
            configLines = null;
        }
        else
        {
            // Commenting out runs first; after it the header starts with ';', so later exact-match
            // header scans no longer see that section.
            if (!configureRTMPS)
            {
                commentOutSection(sTunnelConfigs, rtmpsSection);
            }
            if (!configureHTTPS)
            {
                commentOutSection(sTunnelConfigs, httpsSection);
            }
            if (configureRTMPS)
            {
                configureSTunnel(sTunnelFile, backupSTunnelFile,
                        sTunnelConfigs, backupSTunnelConfigs, rtmpsSection,
                        externalIP, certPem, keyPem, certValue, keyValue);
            }
            if (configureHTTPS)
            {
                configureSTunnel(sTunnelFile, backupSTunnelFile,
                        sTunnelConfigs, backupSTunnelConfigs, httpsSection,
                        externalIP, certPem, keyPem, certValue, keyValue);
            }
            // The edited array, not the file, is the source for the returned list.
            for (int i = 0; i < sTunnelConfigs.length; i++)
            {
                configLines.add(sTunnelConfigs[i]);
            }
        }
        return configLines;
    }

    /**
     * The last header matching [section], with ';' blanked, decides: the section is enabled unless
     * that raw line starts with ';'. An enabled section is still reported disabled if, before the
     * next header, a line reads cert=CertificateNameHere.pem once spaces are removed, ignoring
     * case. If no header matches, the section counts as enabled and the cert scan starts from the
     * file's second line.
     */
    private boolean checkEnabled(String[] sTunnelConfigs, String section)
    {
        boolean enabled = true;
        int pos = 0;
        if (sTunnelConfigs != null)
        {
            for (int i = 0; i < sTunnelConfigs.length; i++)
            {
                String testValue = sTunnelConfigs[i].replace(';', ' ');
                
                if (testValue.trim().equalsIgnoreCase("[" + section + "]")) // NON-NLS
                {
                    // Example: ";[https-vip]" blanks to " [https-vip]", matches after trimming,
                    // and is disabled because the raw line starts with ';'.
                    enabled = !sTunnelConfigs[i].trim().startsWith(";"); // NON-NLS
                    pos = i;
                }
            }
        }

        if (enabled)
        {
            // pos+1 skips the header itself.
            for (int i = pos+1; i < sTunnelConfigs.length; i++)
            {
                String testValue = sTunnelConfigs[i].replace(';', ' ').trim();
                
                // ';' is blanked here, so a commented header such as ";[https-vip]" also ends the
                // scan.
                if (testValue.startsWith("["))
                {
                    return enabled;   
                }
                
                // Only spaces are stripped, not ';' or tabs, so ";cert=CertificateNameHere.pem"
                // does not match.
                testValue = sTunnelConfigs[i].replace(" ", "");
                if (testValue.equalsIgnoreCase("cert=CertificateNameHere.pem"))
                {
                    enabled = false;
                }
            }
        }

        
        return enabled;
    }

    /**
     * Works out accept, connect, cert and key for one section and writes them into sTunnelConfigs
     * through setValues. userPath and backupPath are stunnel.conf files, so their parent
     * directories are the live and backup STunnel folders that pems are copied between. A null
     * connect, cert or key value leaves that line as it is.
     */
    private void configureSTunnel(File userPath, File backupPath,
            String[] sTunnelConfigs, String[] backupSTunnelConfigs,
            String section, String externalIP, String certPem, String keyPem,
            String certValue, String keyValue) throws ConfigException
    {
        String acceptIP = null;
        String connectIP = null;

        if (externalIP != null && externalIP.trim().length() > 0)
        {
            InstallLogger.getInstance().log(getClass(), Level.INFO,
                    "externalip=" + externalIP); // NON-NLS
            acceptIP = get(sTunnelConfigs, section, "accept"); // NON-NLS
            int index = acceptIP.indexOf(":"); // NON-NLS
            String suffix = acceptIP.substring(index + 1);
            acceptIP = externalIP + ":" + suffix;
        }
        else if (backupSTunnelConfigs != null
                && backupSTunnelConfigs.length > 0)
        {
            acceptIP = get(backupSTunnelConfigs, section, "accept"); // NON-NLS
            connectIP = get(backupSTunnelConfigs, section, "connect"); // NON-NLS
        }
        else
        {
            acceptIP = get(sTunnelConfigs, section, "accept"); // NON-NLS
            connectIP = get(sTunnelConfigs, section, "connect"); // NON-NLS
        }

        InstallLogger.getInstance().log(getClass(), Level.INFO,
                "acceptIP from backup=" + acceptIP); // NON-NLS
        File certPemPath = null;
        // certPem is null only when no cps:certpem was given, so the cert comes from the same
        // section of the backup; a relative value resolves against the backup STunnel folder.
        if (certPem == null)
        {
            certPem = get(backupSTunnelConfigs, section, "cert"); //NON-NLS
            certValue = certPem;
            if (backupPath != null && !certValue.contains(":") && !certValue.contains("\\\\")) // NON-NLS
            {
                certPem = new File(backupPath.getParentFile(), certPem)
                        .getAbsolutePath();
            }
        }
        
        // An absolute path is copied next to the live stunnel.conf only when it exists and
        // IOUtil.containsFolder places it under the backup STunnel folder; certValue then points
        // at the copy. Other absolute paths are written unchanged.
        if ( certValue.contains(":") || certValue.contains("\\\\")) // NON-NLS
        {
            certPemPath = new File(certPem);
            if (certPemPath.exists() && backupPath != null && IOUtil.containsFolder(backupPath.getParentFile(), certPemPath))
            {
                File newFile = new File(userPath.getParentFile(),
                        certPemPath.getName());
                IOUtil.copyFile(certPemPath, newFile);
                InstallLogger.getInstance()
                    .log(getClass(), Level.INFO,
                    "Copy " + certPemPath.getAbsolutePath() + " -> " +
                        newFile.getAbsolutePath());

                certPemPath = newFile;
                certValue = certPemPath.getAbsolutePath();
            }
        }
        else
        {
            // A relative pem that exists is copied into the live STunnel folder under its file
            // name, while certValue keeps the relative text as given.
            certPemPath = new File(certPem);
            if (certPemPath != null && certPemPath.exists())
            {
                File newFile = new File(userPath.getParentFile(),
                        certPemPath.getName());
                IOUtil.copyFile(certPemPath, newFile);
                InstallLogger.getInstance()
                    .log(getClass(), Level.INFO,
                    "Copy " + certPemPath.getAbsolutePath() + " -> " +
                    newFile.getAbsolutePath());
                certPemPath = newFile;
            }
            else
            {
                certPemPath = null;
            }
        }
        
        File keyPemPath = null;
        // The key follows the same steps as the certificate. It is taken from the backup when no
        // cps:keypem was given, and copied when it is absolute under the backup folder or relative
        // and existing.
        if (keyPem == null)
        {
            keyPem = get(backupSTunnelConfigs, section, "key"); // NON-NLS
            keyValue = keyPem;
            if (backupPath != null && !keyValue.contains(":") && !keyValue.contains("\\\\")) // NON-NLS
            {
                keyPem = new File(backupPath.getParentFile(), keyPem)
                        .getAbsolutePath();
            }
        }
        
        if (keyValue.contains(":") || keyValue.contains("\\\\")) // NON-NLS
        {
            keyPemPath = new File(keyPem);
            if (keyPemPath.exists() && backupPath != null && IOUtil.containsFolder(backupPath.getParentFile(), keyPemPath))
            {
                File newFile = new File(userPath.getParentFile(),
                        keyPemPath.getName());
                IOUtil.copyFile(keyPemPath, newFile);
                InstallLogger.getInstance()
                        .log(getClass(), Level.INFO,
                               "Copy" + keyPemPath.getAbsolutePath() + " -> " +
                                newFile.getAbsolutePath());
                keyPemPath = newFile;
                keyValue = keyPemPath.getAbsolutePath();
            }
        }
        else
        {
            keyPemPath = new File(keyPem);
            if (keyPemPath != null && keyPemPath.exists())
            {
                File newFile = new File(userPath.getParentFile(),
                        keyPemPath.getName());
                IOUtil.copyFile(keyPemPath, newFile);
                InstallLogger.getInstance()
                    .log(getClass(), Level.INFO,
                    "Copy" + keyPemPath.getAbsolutePath() + " -> " +
                    newFile.getAbsolutePath());
                keyPemPath = newFile;
            }
            else
            {
                keyPemPath = null;
            }
        }
        // setValues edits the shared array in place; processSTunnel later copies it into the
        // returned list.
        setValues(sTunnelConfigs, section, acceptIP, connectIP, certValue, keyValue);
    }

    /**
     * Returns the trimmed text after '=' on the first line after the section header that starts
     * with code, or null. ';' is blanked, so commented lines still match. The search stops at the
     * next header, so a key missing from this section gives null.
     */
    private String get(String[] sTunnelConfigs, String section,
            String code)
    {
        boolean process = false;
        if (sTunnelConfigs != null)
        {
            for (int i = 0; i < sTunnelConfigs.length; i++)
            {
                String testValue = sTunnelConfigs[i].replace(';', ' ');
                if (process)
                {
                    // The line is trimmed before startsWith, so an indented key or a blanked ';'
                    // prefix still matches.
                    if (testValue.trim().startsWith("["))
                    {
                        return null;
                    }
                    // The match is a prefix test on the trimmed line and the first match wins; a
                    // matching line without '=' is skipped and the search goes on.
                    if (testValue.trim().startsWith(code))
                    {
                        // indexOf runs on the blanked copy, which has the same length and '='
                        // position as the raw line.
                        int index = testValue.indexOf("=");
                        if (index > -1)
                        {
                            return testValue.substring(index + 1).trim();
                        }
                    }
                }
                else if (testValue.trim().equalsIgnoreCase("[" + section + "]"))
                {
                    process = true;
                }
            }
        }
        return null;
    }

    /**
     * Prefixes ';' to the [section] header and every following line up to, but not including, the
     * next line starting with '['. The header must match exactly after trimming, so an already
     * commented section is not found and is left alone, and repeated runs do not stack ';' on it.
     * Example: "[https-vip]", "accept = 443", "[rtmps-vip]" becomes ";[https-vip]", ";accept =
     * 443", "[rtmps-vip]".
     */
    private void commentOutSection(String[] sTunnelConfigs, String section)
    {
        boolean process = false;

        if (sTunnelConfigs != null)
        {
            for (int i = 0; i < sTunnelConfigs.length; i++)
            {
                if (process)
                {
                    if (sTunnelConfigs[i].trim().startsWith("["))
                    {
                        return;
                    }
                    // Lines already commented inside the section get a second ';'.
                    sTunnelConfigs[i] = ";" + sTunnelConfigs[i];
                }
                else if (sTunnelConfigs[i].trim().equalsIgnoreCase("["
                        + section + "]"))
                {
                    process = true;
                    sTunnelConfigs[i] = ";" + sTunnelConfigs[i];
                }
            }
        }
    }

    /**
     * Rewrites the first cert, key, accept and connect lines of the uncommented [section] as "name
     * = value". Lines are matched on the raw trimmed text, so commented lines such as ";cert" are
     * not replaced, and no line is added for a key the section lacks.
     */
    private void setValues(String[] sTunnelConfigs, String section,
            String acceptIP, String connectIP, String certValue, String keyValue) throws ConfigException
    {
        boolean process = false;
        boolean certDone = false;
        boolean keyDone = false;
        boolean acceptDone = false;
        boolean connectDone = false;
        
        InstallLogger.getInstance().log(getClass(), Level.INFO, "STunnels setValues");
        InstallLogger.getInstance().log(getClass(), Level.INFO,
                "Section=" + section);
        InstallLogger.getInstance()
                .log(getClass(), Level.INFO, "acceptIP=" + acceptIP); // NON-NLS
        InstallLogger.getInstance().log(getClass(), Level.INFO,
                "certPem=" + certValue); // NON-NLS
        InstallLogger.getInstance()
                .log(getClass(), Level.INFO, "keyPem=" + keyValue); // NON-NLS
        InstallLogger.getInstance().log(getClass(), Level.INFO,
                Arrays.asList(sTunnelConfigs).toString());

        if (sTunnelConfigs != null)
        {
            for (int i = 0; i < sTunnelConfigs.length; i++)
            {
                // The scan stops at the next header, so a key missing from this section is not
                // rewritten in a later one.
                if (process)
                {
                    if (sTunnelConfigs[i].trim().startsWith("["))
                    {
                        return;
                    }
                    // Each key is handled at most once; the done flag is set even when the value
                    // is null, so a later duplicate line is not touched either.
                    if (!certDone && sTunnelConfigs[i].trim().startsWith("cert"))
                    {
                        certDone = true;
                        if (certValue != null)
                        {
                            sTunnelConfigs[i] = "cert = " + certValue;
                        }
                    }

                    if (!keyDone && sTunnelConfigs[i].trim().startsWith("key"))
                    {
                        keyDone = true;
                        if (keyValue != null)
                        {
                            sTunnelConfigs[i] = "key = " + keyValue;
                        }
                    }
                    
                    // accept is written without a null check, unlike the other three keys.
                    if (!acceptDone && sTunnelConfigs[i].trim().startsWith("accept"))
                    {
                        acceptDone = true;
                        sTunnelConfigs[i] = "accept = " + acceptIP;
                    }

                    if (!connectDone && sTunnelConfigs[i].trim().startsWith("connect"))
                    {
                        connectDone = true;
                        if (connectIP != null)
                        {
                            sTunnelConfigs[i] = "connect = " + connectIP;
                        }
                    }
                }
                else if (sTunnelConfigs[i].trim().equalsIgnoreCase("["
                        + section + "]"))
                {
                    if (process)
                    {
                        return;
                    }
                    
                    process = true;
                }
            }
        }
    }

    /**
     * Replaces each child comment of the root whose toString text contains externalHostName with a
     * new string element keyed externalHostName and holding externalHost, inserted at the
     * comment's position. It works on an already parsed document and does not write it to a file.
     */
    private void updateTelephonyServiceConfig(Document doc, String externalHost)
    {
        NodeList list = doc.getDocumentElement().getChildNodes();
        InstallLogger.getInstance().log(getClass(), Level.INFO,
                "Pre-Set externalHostName"); // NON-NLS
        int sz = list.getLength();
        for (int i = 0; i < sz; i++)
        {
            Node node = list.item(i);
            if (node instanceof Comment)
            {
                String text = ((Comment) node).toString();
                if (text != null && text.contains("externalHostName")) // NON-NLS
                {
                    Element element = DOMUtil.createElement(doc
                            .getDocumentElement(), "string"); // NON-NLS
                    element.setAttribute("key", "externalHostName"); // NON-NLS
                    DOMUtil.setNodeText(element, externalHost);
                    doc.getDocumentElement().insertBefore(element, node);
                    doc.getDocumentElement().removeChild(node);
                    InstallLogger.getInstance().log(
                            getClass(),
                            Level.INFO,
                            "Set externalHostName=" + externalHost); //NON-NLS
                }
            }
        }
    }

    /**
     * Resolves a stored path under userDir: backslashes become '/', and one leading '/' is dropped
     * so a rooted value stays inside userDir. Example: "\STunnel\a.pem" becomes "STunnel/a.pem"
     * and resolves to userDir/STunnel/a.pem.
     */
    public static File getFile(File userDir, String filePath)
            throws ConfigException
    {
        filePath = filePath.replace('\\', '/');
        if (filePath.startsWith("/"))
        {
            filePath = filePath.substring(1);
        }
        return new File(userDir, filePath);
    }

    /**
     * Returns every line of the file without line terminators, an empty array for an empty file,
     * or null when opening or reading throws IOException, which is logged.
     */
    private String[] readFile(File file)
    {
        List<String> contents = new ArrayList<String>();
        String[] lines = null;
        BufferedReader input = null;
        try
        {
            input = new BufferedReader(new FileReader(file));
            try
            {
                String line = null;
                while ((line = input.readLine()) != null)
                {
                    contents.add(line);
                }

                lines = new String[contents.size()];
                int sz = contents.size();
                for (int i = 0; i < sz; i++)
                {
                    lines[i] = contents.get(i);
                }
            }
            finally
            {
                // The inner finally closes the reader even when readLine throws.
                input.close();
            }
        }
        catch (IOException ex)
        {
            InstallLogger.getInstance().log(getClass(), Level.SEVERE, ex);
        }
        return lines;
    }
    
    /**
     * Uncomments the SSL block after a marker comment in userDir/appserv/conf/server.xml when
     * cps:configurertmps is true. It does nothing when backupDir holds a server.xml, so that file
     * is left as it is.
     */
    private void updateAppServerXML(IPropertiesHolder holder, 
            File userDir, File backupDir) throws ConfigException
    {
        File backup = new File(backupDir, "appserv/conf/server.xml"); //NON-NLS
        if (backup.exists())
        {
            return;
        }
        
        String value = holder.getProperty("cps:configurertmps"); // NON-NLS
        if (value != null && Boolean.parseBoolean(value))
        {
            File file = new File(userDir, "appserv/conf/server.xml"); //NON-NLS
            String text = IOUtil.readStringFromFile(file);
            String checkTest = "<!-- Equivalent to JRun HTTPS_PORT -->";
            // The split falls just past the marker, so only the text after it is edited. In that
            // tail the first "-->" is removed and every "<!-- Uncomment for SSL support" opener is
            // removed. Example: "<!-- Uncomment for SSL support <Connector .../> -->" becomes "
            // <Connector .../> ".
            int index = text.indexOf(checkTest);
            index += checkTest.length();
            String startText = text.substring(0, index);
            String endText = text.substring(index);
            // Once edited, the opener is gone, so a later run finds nothing and leaves the file
            // alone.
            if (endText.indexOf("<!-- Uncomment for SSL support") > -1)
            {
                endText = endText.replaceFirst("-->", "");
                endText = endText.replace("<!-- Uncomment for SSL support", "");
                text = startText + endText;
                IOUtil.writeFile(file, text);
            }
        }
    }
}
