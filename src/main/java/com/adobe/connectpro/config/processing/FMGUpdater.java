/*
 * Carries Flash Media Gateway configuration across an upgrade, install or revert on Windows.
 * updateFMG moves settings from the previous setup into the new files through DOMUtil parsing and
 * line-by-line ini rewriting: it puts the user's SIP Profiles into each server sip.xml, puts the
 * old rtmp context into the staged workflow.xml, and copies old fmg.ini values into the staged
 * fmg.ini. install and revert recreate the FMG Windows service with sc, net stop and taskkill
 * commands. They then prepare the conf folder from a conf-prefixed backup folder, from the working
 * old and install folders on upgrade, or from fixed fmg.ini entries and ValueHolder SIP settings
 * on a fresh install, and finally hand the service account to ServiceHandling. readFile,
 * getStringFromList and writeFile form the shared ini round trip, and most failures are wrapped in
 * ConfigException, while the ValueHolder sip.xml update only logs them.
 */
package com.adobe.connectpro.config.processing;

import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.DOMUtil;
import com.adobe.connectpro.config.utils.ErrorCodes;
import com.adobe.connectpro.config.utils.IOUtil;
import com.adobe.connectpro.config.utils.InstallLogger;
import com.adobe.connectpro.config.utils.ProcessExecutor;
import com.adobe.connectpro.config.utils.ServiceUtils;
import com.adobe.connectpro.config.utils.WindowsRegistry;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Holds no fields, so each call works only on the files and arguments it is given.
 */
public class FMGUpdater {

    /**
     * Expects workingFolder to hold staging/fmg, and optionally server/fmg and old/fmg/conf. The
     * steps run in the order sip.xml, workflow.xml, fmg.ini, and an exception from any of them
     * ends the run and skips the later steps.
     */
    public void updateFMG(File workingFolder) throws ConfigException {

        InstallLogger.getInstance().log(getClass(), Level.INFO, "*******START FMGUpdater Action********");

        File oldSipXMLFile = null, newSipXMLFile = null;
        Document oldSipXMLDoc = null, newSipXMLDoc = null;

        // The staged conf folder is staging/fmg/<first entry not named custom.ini>/<first entry
        // inside it>/conf, where "first" is the order listFiles returns, which the platform does
        // not fix. If that inner entry list is empty, stagedFolder stays null, but the loop still
        // stops at the first candidate.
        File stagedFolder = null;
        File stagedFMGFolder = new File(workingFolder, "staging/fmg");
        if (stagedFMGFolder.exists()) {
            File[] flashGateway = stagedFMGFolder.listFiles();
            if (flashGateway.length > 0) {
                for (File child : flashGateway) {
                    if (!child.getName().equalsIgnoreCase("custom.ini")) {
                        File[] stageFMGFolderChildren = child.listFiles();
                        if (stageFMGFolderChildren.length > 0) {
                            stagedFolder = new File(stageFMGFolderChildren[0], "conf");
                        }
                        break;
                    }

                }

            }
        }


        // Both XML merges and the ini merge read from stagedFolder, so without it only the start
        // and end log lines are written.
        if (stagedFolder != null && stagedFMGFolder.exists()) {

            File serverFMGFolder = new File(workingFolder, "server/fmg");

            if (serverFMGFolder.exists()) {
                File[] serverFiles = new File(workingFolder, "server/fmg").listFiles();

                // Each entry of server/fmg is treated as an install folder with its own
                // conf/sip.xml.
                for (File file : serverFiles) {

                    File newServerSipXMLFile = new File(file, "conf/sip.xml");

                    // The live sip.xml is moved aside to sip.xml.old before the staged copy takes
                    // its place, so the user's Profiles are still on disk to be merged back.
                    oldSipXMLFile = new File(newServerSipXMLFile.getParentFile(), "sip.xml.old");
                    IOUtil.copyFile(newServerSipXMLFile, oldSipXMLFile);
                    IOUtil.deleteFile(newServerSipXMLFile);

                    InstallLogger.getInstance().log(getClass(), Level.INFO,
                            oldSipXMLFile.getAbsolutePath() + " exists: " + oldSipXMLFile.exists());

                    if (oldSipXMLFile.exists()) {

                        // Parsed from the backup, which keeps the pre-upgrade content even after
                        // the staged file is copied onto the live path below.
                        oldSipXMLDoc = DOMUtil.parseDocumentFromFile(oldSipXMLFile);

                        newSipXMLFile = new File(stagedFolder, "sip.xml");
                        if (newSipXMLFile.exists()) {
                            IOUtil.copyFile(newSipXMLFile, newServerSipXMLFile);
                        }

                        InstallLogger.getInstance()
                                .log(getClass(), Level.INFO, newSipXMLFile.getAbsolutePath() + " exists: " + newServerSipXMLFile.exists());
                        // If no staged sip.xml exists, nothing is merged, and the old file is
                        // copied back to the live path further down.
                        if (newServerSipXMLFile.exists()) {
                            newSipXMLDoc = DOMUtil.parseDocumentFromFile(newServerSipXMLFile);

                            // updateSIP edits newSipXMLDoc in place, and the result is then
                            // written over the live path, replacing the plain staged copy.
                            updateSIP(oldSipXMLDoc, newSipXMLDoc);

                            OutputStream os = null;

                            InstallLogger.getInstance().log(getClass(), Level.INFO,
                                    newSipXMLFile.getAbsolutePath() + " exists: " + newServerSipXMLFile.exists());

                            try {
                                os = new FileOutputStream(newServerSipXMLFile);

                                DOMUtil.print(newSipXMLDoc, os);

                                InstallLogger.getInstance()
                                        .log(getClass(), Level.INFO, "File saved: " + newServerSipXMLFile.getAbsolutePath());
                            }
                            catch (Exception ex) {
                                throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
                            }
                            finally {
                                IOUtil.quietClose(os);
                            }
                        }
                        // Deleted on every path that reaches here. When no merged file was written,
                        // the old file is first copied back to the live path.
                        if (!newServerSipXMLFile.exists()) {
                            IOUtil.copyFile(oldSipXMLFile, newServerSipXMLFile);
                        }
                        IOUtil.deleteFile(oldSipXMLFile);
                    }
                }

            }


            Document oldWorkflowXMLDoc = null, newWorkflowXMLDoc = null;
            File oldWorkflowXMLFile = null, newWorkflowXMLFile = null;


            // The old workflow comes from old/fmg/conf, not from server/fmg, and the merged
            // document is written back over the staged workflow.xml rather than over a server
            // file.
            oldWorkflowXMLFile = new File(workingFolder, "old/fmg/conf/workflow.xml");

            InstallLogger.getInstance().log(getClass(), Level.INFO,
                    oldWorkflowXMLFile.getAbsolutePath() + " exists: " + oldWorkflowXMLFile.exists());

            if (oldWorkflowXMLFile.exists()) {

                oldWorkflowXMLDoc = DOMUtil.parseDocumentFromFile(oldWorkflowXMLFile);

                newWorkflowXMLFile = new File(stagedFolder, "workflow.xml");

                InstallLogger.getInstance().log(getClass(), Level.INFO,
                        newWorkflowXMLFile.getAbsolutePath() + " exists: " + newWorkflowXMLFile.exists());

                if (newWorkflowXMLFile.exists()) {
                    newWorkflowXMLDoc = DOMUtil.parseDocumentFromFile(newWorkflowXMLFile);

                    updateWorkflow(oldWorkflowXMLDoc, newWorkflowXMLDoc);
                }


                OutputStream os = null;

                try {
                    // newWorkflowXMLDoc is null when no staged workflow.xml exists, and then
                    // nothing is written.
                    if (newWorkflowXMLDoc != null) {

                        try {
                            newWorkflowXMLFile.getParentFile().mkdirs();

                            os = new FileOutputStream(newWorkflowXMLFile);

                            DOMUtil.print(newWorkflowXMLDoc, os);
                        }
                        finally {
                            IOUtil.quietClose(os);
                        }

                    }
                }
                catch (Exception ex) {
                    throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
                }

            }


            // Runs even when the old workflow.xml is missing; updateFMGINI throws ConfigException
            // if old/fmg/conf/fmg.ini cannot be opened.
            updateFMGINI(new File(workingFolder, "old/fmg/conf"), stagedFolder);


        }

        InstallLogger.getInstance().log(getClass(), Level.INFO, "*******END FMGUpdater Action********");

    }

    /**
     * Hands the pair to FileOverwriter with workingFMG as the source side and newFMG as the
     * target, the order every caller here uses: backup or working folder first, new conf folder
     * second.
     */
    public void updateConfigs(File workingFMG, File newFMG) throws ConfigException {
        FileOverwriter overwriter = new FileOverwriter();
        overwriter.replaceMatchingLocalFiles(workingFMG, newFMG);

    }

    /**
     * Keeps the previous Profiles element but takes the fmgInternalUse profiles from the new file.
     * Example: old Profiles holding A and fmgInternalUse-1, with new Profiles holding B and
     * fmgInternalUse-2, ends as A followed by fmgInternalUse-2, and B is dropped. If either
     * document lacks Profiles, newDoc is left unchanged.
     */
    private void updateSIP(Document oldDoc, Document newDoc) {

        Element oldElement = DOMUtil.getChildElement(oldDoc.getDocumentElement(), "Profiles");
        Element newElement = DOMUtil.getChildElement(newDoc.getDocumentElement(), "Profiles");

        if (oldElement != null && newElement != null) {
            // importNode is needed because a node owned by another Document cannot be appended
            // directly. appendChild puts the imported Profiles last among the root's children,
            // whatever position the removed one had.
            newDoc.getDocumentElement().removeChild(newElement);

            InstallLogger.getInstance().log(getClass(), Level.INFO,
                    "Remove " + newElement.getNodeName() + " from " + newDoc.getDocumentElement().getNodeName());

            Node newFormat = newDoc.importNode(oldElement, true);
            newDoc.getDocumentElement().appendChild(newFormat);
            InstallLogger.getInstance().log(getClass(), Level.INFO,
                    "Append " + oldElement.getNodeName() + " to " + newDoc.getDocumentElement().getNodeName());

            // replace the old fmgInternalUse profiles with the new ones, placed last

            Element[] elements = DOMUtil.getChildElements((Element) newFormat, "Profile");

            // getChildElements returns an array, so removing matches from newFormat does not
            // disturb this loop. The profileID text is trimmed and compared ignoring case, so "
            // FMGINTERNALUSE " also matches.
            for (Element element : elements) {
                if ("fmgInternalUse".equalsIgnoreCase(DOMUtil.getTextForChild(element, "profileID").trim())) {
                    ((Element) newFormat).removeChild(element);
                }
            }

            // newElement was detached from newDoc but still owns its children, so its
            // fmgInternalUse profiles can still be read here and imported after the kept ones.
            elements = DOMUtil.getChildElements(newElement, "Profile");

            for (Element element : elements) {
                if ("fmgInternalUse".equalsIgnoreCase(DOMUtil.getTextForChild(element, "profileID").trim())) {
                    Node newInternal = newDoc.importNode(element, true);
                    ((Element) newFormat).appendChild(newInternal);
                }
            }

        }


    }


    /**
     * Puts the old rtmp Context in place of the new one and leaves the other new Contexts as
     * staged. The name match is exact and case-sensitive, unlike the profileID check, and only the
     * first rtmp Context on each side counts. If either side has none, newDoc stays as is.
     */
    private void updateWorkflow(Document oldDoc, Document newDoc) {

        Element oldContextList = DOMUtil.getChildElement(oldDoc.getDocumentElement(), "ContextList");
        Element newContextList = DOMUtil.getChildElement(newDoc.getDocumentElement(), "ContextList");

        Element[] oldContexts = DOMUtil.getChildElements(oldContextList, "Context");
        Element[] newContexts = DOMUtil.getChildElements(newContextList, "Context");

        Element oldRTMP = null, newRTMP = null;

        for (Element context : oldContexts) {
            if ("rtmp".equals(context.getAttribute("name"))) {
                oldRTMP = context;
                break;
            }
        }

        for (Element context : newContexts) {
            if ("rtmp".equals(context.getAttribute("name"))) {
                newRTMP = context;
                break;
            }
        }

        if (oldRTMP != null && newRTMP != null) {
            newContextList.removeChild(newRTMP);

            InstallLogger.getInstance().log(getClass(), Level.INFO,
                    "Remove " + newRTMP.getNodeName() + " from " + newContextList.getNodeName());

            // Imported for the same cross-document reason as in updateSIP, so the rtmp Context
            // ends up last in ContextList.
            Node newFormat = newDoc.importNode(oldRTMP, true);
            newContextList.appendChild(newFormat);
            InstallLogger.getInstance().log(getClass(), Level.INFO,
                    "Append " + oldRTMP.getNodeName() + " and name=" + DOMUtil.getAttributeValue(newContextList, "name") + " to "
                            + newContextList.getNodeName());

        }


    }


    /**
     * Copies values from the old fmg.ini into the new one line by line, keeping the new file's
     * layout, comment lines and any keys the old file lacks. Example: the new line
     * "SERVER.PORT=100" with old SERVER.PORT=200 becomes "SERVER.PORT=200", while a key absent
     * from the old file keeps its staged value.
     */
    private void updateFMGINI(File oldFMGConf, File newFMGConf) throws ConfigException {

        Properties properties = new Properties();

        FileInputStream fis = null;

        File oldFMGIni = new File(oldFMGConf, "fmg.ini");
        File newFMGIni = new File(newFMGConf, "fmg.ini");

        try {
            fis = new FileInputStream(oldFMGIni);
            properties.load(fis);
        }
        catch (Exception ex) {
            throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
        }
        finally {
            IOUtil.quietClose(fis);
        }

        // Returns null if the file cannot be read, and the file is then left untouched.
        List<String> contents = readFile(newFMGIni);
        if (contents == null) {
            return;
        }

        int sz = contents.size();

        for (int i = 0; i < sz; i++) {
            String line = contents.get(i);
            // The trimmed copy is used only to find the key; lines that are not replaced are
            // written back in their original form.
            line = line.replace('\n', ' ').replace('\r', ' ').trim();

            // The key is everything before the first '=', so an '=' inside the value does not
            // affect the split, and a line with no '=' is left untouched.
            int index = line.indexOf("=");
            if (index >= 0) {
                String key = line.substring(0, index);

                // containsKey compares keys exactly, while SERVER.LICENSEINFO is skipped in any
                // letter case, so the new file's license line is never overwritten.
                if (!"SERVER.LICENSEINFO".equalsIgnoreCase(key) && properties.containsKey(key)) {
                    String value = properties.getProperty(key);
                    contents.set(i, key + "=" + value);
                }
            }
        }

        // When written back, every line, the last one included, is followed by the platform line
        // separator.
        String contentsString = getStringFromList(contents);

        writeFile(newFMGIni, contentsString);
    }

    /**
     * Sets three entries in a fresh fmg.ini to fixed values: admin user name, admin password and
     * license. Keys are matched ignoring case but keep their original spelling, so
     * "server.admin_username=x" becomes "server.admin_username=sa". Any failure, including a null
     * list from readFile that makes size() throw, is logged and rethrown as ConfigException.
     */
    private void updateFmgIniForFreshInstall(File fmgIniFile) throws ConfigException {
        try {
            InstallLogger.getInstance().log(getClass(), Level.INFO,
                    "*******updateFmgIniForFreshInstall: FMGINI File Name =" + fmgIniFile.getAbsolutePath());
            List<String> lineReader = readFile(fmgIniFile);
            int numLines = lineReader.size();

            for (int lineCounter = 0; lineCounter < numLines; lineCounter++) {
                String line = lineReader.get(lineCounter);
                line = line.replace('\n', ' ').replace('\r', ' ').trim();

                int index = line.indexOf("=");
                if (index >= 0) {
                    String key = line.substring(0, index);

                    InstallLogger.getInstance().log(getClass(), Level.INFO, "******* FMGINI setting=" + key);
                    // update the username
                    if ("SERVER.ADMIN_USERNAME".equalsIgnoreCase(key)) {
                        String value = "sa";
                        lineReader.set(lineCounter, key + "=" + value);
                        InstallLogger.getInstance().log(getClass(), Level.INFO, "******* UserName updated in FMG.ini ********");
                    }

                    // update the password
                    if ("SERVER.ADMIN_PASSWORD".equalsIgnoreCase(key)) {
                        String value = "ADMIN_PASSWORD_PLACEHOLDER";

                        lineReader.set(lineCounter, key + "=" + value);
                        InstallLogger.getInstance().log(getClass(), Level.INFO, "******* Password updated in FMG.ini ********");
                    }

                    // update the License for FMG
                    if ("SERVER.LICENSEINFO".equalsIgnoreCase(key)) {
                        String value = "LICENSE_KEY_PLACEHOLDER";

                        lineReader.set(lineCounter, key + "=" + value);
                        InstallLogger.getInstance().log(getClass(), Level.INFO, "******* License Key updated in FMG.ini ********");
                    }
                }
            }

            String contentsString = getStringFromList(lineReader);

            writeFile(fmgIniFile, contentsString);
        }
        catch (Exception ex) {
            InstallLogger.getInstance().log(getClass(), Level.INFO, "*******updateFmgIniForFreshInstall: Exception =" + ex.toString());
            throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
        }
    }

    /**
     * An empty list gives an empty string. Otherwise the result always ends with a separator, so a
     * file read and written back gains a trailing newline if it lacked one.
     */
    private String getStringFromList(List<String> strings) {
        StringBuilder builder = new StringBuilder();

        for (String string : strings) {
            builder.append(string);
            builder.append(System.getProperty("line.separator"));
        }

        return builder.toString();
    }

    /**
     * FileWriter replaces the whole file using the platform default charset. A failure here
     * surfaces as ConfigException, unlike readFile, which returns null.
     */
    private void writeFile(File file, String contents) throws ConfigException {
        Writer output = null;

        try {
            output = new BufferedWriter(new FileWriter(file));
            output.write(contents);
        }
        catch (Exception ex) {
            throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
        }
        finally {
            IOUtil.quietClose(output);
        }
    }

    /**
     * Read errors are printed and null is returned rather than thrown.
     */
    private List<String> readFile(File file) {
        List<String> contents = new ArrayList<String>();

        try {
            // A missing file raises FileNotFoundException, which is an IOException, so it also
            // yields null. close sits in finally, so the reader is released even when readLine
            // fails.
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
            return null;
        }

        return contents;
    }

    /**
     * Reinstalls the FMG found under previousFMGRoot by running the private install with isUpgrade
     * false and no ValueHolder or working folder.
     */
    public void revert(File installRoot, File previousFMGRoot, String replaceVersion, String currentVersion, String serviceAcct, String servicePswd, boolean isCluster) throws ConfigException {
        InstallLogger.getInstance().log(getClass(), Level.INFO, "*******START Revert FMG Action********");

        // FMGSetup.exe is looked for directly in previousFMGRoot and then in its replaceVersion
        // subfolder; when the second place is used, that subfolder becomes the root from here on.
        File fmgSetupFile = new File(previousFMGRoot, "FMGSetup.exe");

        if (!fmgSetupFile.exists()) {
            if (replaceVersion != null) {
                previousFMGRoot = new File(previousFMGRoot, replaceVersion);
                fmgSetupFile = new File(previousFMGRoot, "FMGSetup.exe");
            }

            if (!fmgSetupFile.exists()) {
                throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, "Unable to revert FMG. Cannot locate previous FMG");
            }
        }

        // A conf-prefixed folder other than conf must exist. Because it was just found, the
        // install below re-detects it and copies from it, without needing the missing ValueHolder
        // or working folder.
        File workingFMG = getFMGConfigFolder(previousFMGRoot);
        if (workingFMG != null && workingFMG.exists()) {
            File currentFMGRoot = null;

            if (currentVersion != null) {
                currentFMGRoot = new File(installRoot, "Flash Media Gateway");
            } else {
                currentFMGRoot = new File(installRoot, "Flash Media Gateway/" + currentVersion);
            }

            install(installRoot, null, replaceVersion, serviceAcct, servicePswd, previousFMGRoot, isCluster, false, null);
        } else {
            throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, "Unable to revert FMG. Cannot locate previous FMG");
        }
        InstallLogger.getInstance().log(getClass(), Level.INFO, "*******END Revert FMG Action********");
    }


    /**
     * Resolves installRoot/Flash Media Gateway/<newVersion> and does nothing, without an error,
     * when that folder is absent.
     */
    public void install(File installRoot,  ValueHolder valueHolder, String newVersion, File fmgConfigsFile, String serviceAcct, String servicePswd, boolean isCluster,  boolean isUpgrade, File workingFolder) throws ConfigException {
        File newFMGRoot = new File(installRoot, "Flash Media Gateway/" + newVersion);

        if (newFMGRoot.exists()) {
            install(installRoot,valueHolder,newVersion, serviceAcct, servicePswd, newFMGRoot, isCluster, isUpgrade,workingFolder);
        }


    }


    /**
     * Recreates the FMG Windows service pointing at FMGMaster.exe in newFMGRoot, then prepares
     * conf and the service account. Nothing further happens if FMGMaster.exe is missing.
     */
    private void install(File installRoot, ValueHolder valueHolder,String newVersion, String serviceAcct, String servicePswd, File newFMGRoot, boolean isCluster, boolean isUpgrade,File workingFolder) throws ConfigException {

        InstallLogger.getInstance().log(getClass(), Level.INFO, "*******START FMGInstaller Action********");

        try {
            String uninstallString = null;

            File newFMGInstaller = new File(newFMGRoot, "FMGMaster.exe");

            // Read before any removal, so addFMGAccount later receives the path the service had
            // before this run.
            String oldServicePath = ServiceUtils.servicePathForFMG("fmg");

            if (!newFMGInstaller.exists()) {
                return;
            }

            ProcessExecutor pe = new ProcessExecutor();

            boolean fmgExists = true;

            fmgExists = ServiceUtils.serviceExists("FMG");

            InstallLogger.getInstance().log(getClass(), Level.INFO, "########## STARTING FMGSetup.exe ########");

            StringBuilder builder = new StringBuilder();
            boolean process = true;
            // When no FMG service exists, only the create and description commands run.
            if (!fmgExists) {

                String cmd = "sc create FMG binPath= \"" + newFMGInstaller.getAbsolutePath() +
                        "\" DisplayName= \"Flash Media Gateway\" start=auto";
                append(builder, cmd);
                if (process) {
                    pe.execute("cmd /c " + cmd);
                }

                cmd =
                        "sc description FMG \"Flash Media Gateway\"";
                append(builder, cmd);
                if (process) {
                    pe.execute("cmd /c " + cmd);
                }
                InstallLogger.getInstance().log(getClass(), Level.INFO, "####### Installed FMGSetup.exe######");
            } else {
                // remove the existing installation before recreating the service
                uninstallString =
                        WindowsRegistry.readRegistry("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\Adobe Flash Media Gateway",
                                "UninstallString");

                if (uninstallString != null) {
                    pe.execute(uninstallString);
                } else {
                    pe.execute("msiexec.exe /X{396E4249-3BAE-4B34-A807-B4531A851D10} /qn");
                    pe.execute("msiexec.exe /X{7A7F5CD7-1867-4228-9826-6E8C50DEFDDA} /qn");
                    pe.execute("msiexec.exe /X{60EBF1CF-7673-4B2C-A899-25928024E664} /qn");
                }

                // Next the service is stopped, its process tree and any FMGMaster.exe killed, and
                // the service deleted, so that sc create below can register the name FMG again.
                // The builder only records each command through append.
                String cmd = "net stop fmg";
                append(builder, cmd);
                if (process) {
                    pe.execute("cmd /c " + cmd);
                }

                cmd = "taskkill /t /f /fi \"SERVICES eq fmg\"";
                append(builder, cmd);
                if (process) {
                    pe.execute("cmd /c " + cmd);
                }
                cmd = "taskkill /t /f /im FMGMaster.exe";

                append(builder, cmd);
                if (process) {
                    pe.execute("cmd /c " + cmd);
                }
                cmd = "sc delete fmg";
                append(builder, cmd);
                if (process) {
                    pe.execute("cmd /c " + cmd);
                }
                append(builder, "SLEEP 5");
                if (process) {
                    // Pauses for one second between deletion and re-creation; an interrupt ends
                    // the pause early and is ignored.
                    try {
                        Thread.sleep(1000L);
                    }
                    catch (InterruptedException e) {
                    }
                }
                cmd = "sc create FMG binPath= \"" + newFMGInstaller.getAbsolutePath() +
                        "\" DisplayName= \"Flash Media Gateway\" start=auto";
                append(builder, cmd);
                if (process) {
                    pe.execute("cmd /c " + cmd);
                }
                cmd =
                        "sc description FMG \"Flash Media Gateway\"";
                append(builder, cmd);
                if (process) {
                    pe.execute("cmd /c " + cmd);
                }

            }


            // A conf_ or other conf-prefixed folder next to conf takes priority over both the
            // upgrade and the fresh-install handling, and its files go into the new conf.
            File backupConf = getFMGConfigFolder(newFMGRoot);

            if (backupConf != null) {
                InstallLogger.getInstance().log(getClass(), Level.INFO, "####### Update FMG.ini for Hosted ######");
                updateConfigs(backupConf, new File(newFMGRoot, "conf"));
            } else {

                // On upgrade, working/old/fmg/conf is applied to newFMGRoot/conf first and
                // working/install/fmg/conf second, so the install folder is applied after the old
                // one.
                if (isUpgrade ) {
                    InstallLogger.getInstance().log(getClass(), Level.INFO, "Licensed Upgrade FMG");
                    File oldfiles = new File(workingFolder, "working/old/fmg/conf");
                    File installFiles = new File(workingFolder, "working/install/fmg/conf");
                    File installdir = new File(newFMGRoot, "conf");
                    InstallLogger.getInstance().log(getClass(), Level.INFO, "Path to working old folder" + oldfiles.getAbsolutePath());
                    InstallLogger.getInstance().log(getClass(), Level.INFO, "Path to working install folder" + installFiles.getAbsolutePath());
                    InstallLogger.getInstance().log(getClass(), Level.INFO, "Path to new  FMG root" + installdir.getAbsolutePath());


                    updateConfigs(oldfiles, installdir);
                    updateConfigs(installFiles, installdir);

                } else { // Licensed Fresh install
                    InstallLogger.getInstance().log(getClass(), Level.INFO, "####### Update FMG.ini for Licensed ######");
                    File fmgIniFile = new File(newFMGRoot, "conf/fmg.ini");
                    // On a fresh install, fmg.ini gets its fixed entries and sip.xml gets the
                    // values from valueHolder. Each step is skipped with a log line when its file
                    // is missing, and the sip.xml step is also skipped when valueHolder is null.
                    if (fmgIniFile.exists()) {
                        updateFmgIniForFreshInstall(fmgIniFile);
                        InstallLogger.getInstance().log(getClass(), Level.INFO, "####### FMG.ini updated ######");
                    } else {
                        InstallLogger.getInstance()
                                .log(getClass(), Level.INFO, "FMG.ini doesn't exists at " + fmgIniFile.getAbsolutePath());
                    }

                    InstallLogger.getInstance().log(getClass(), Level.INFO, "####### Update Sip.xml for Licensed ######");
                    File SipxmlFile = new File(newFMGRoot, "conf/sip.xml");
                    if (SipxmlFile.exists() && valueHolder != null) {
                        updateSIP(valueHolder, SipxmlFile);
                        InstallLogger.getInstance().log(getClass(), Level.INFO, "####### Sip.xml updated ######");
                    } else {
                        InstallLogger.getInstance()
                                .log(getClass(), Level.INFO, "Sip.xml doesn't exists at " + SipxmlFile.getAbsolutePath());
                    }


                }
            }

            // Reached on every path past the FMGMaster.exe check. Afterwards a leftover conf_
            // folder is deleted, so later runs fall through to the second pattern in
            // getFMGConfigFolder.
            ServiceHandling.addFMGAccount(installRoot, newFMGRoot, serviceAcct, servicePswd, isCluster, oldServicePath);

            if (new File(newFMGRoot, "conf_").exists())
                IOUtil.deleteFile(new File(newFMGRoot, "conf_"));


        }
        catch (ConfigException e) {
            // A ConfigException passes through unchanged; any other exception is wrapped in
            // ConfigException.
            throw e;
        }
        catch (Exception ex) {
            throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
        }

        InstallLogger.getInstance().log(getClass(), Level.INFO, "*******END FMGInstaller Action********");

    }

    /**
     * Prints a fixed path string twice, once with each backslash-space pair collapsed to a bare
     * backslash and once with each space-backslash pair collapsed; it touches no files.
     */
    public static void main(String[] args) throws Exception {

        try {
            String l_str = "C:\\ aman \\  aman";
            System.out.println("[FMGUpdater][main] - [" + l_str.replace("\\ ", "\\") +"]");
            System.out.println("[FMGUpdater][main] - [" + l_str.replace(" \\", "\\") +"]");
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * Writes SIP settings from holder into the SipGateway profile and the FMSMGConfig element of
     * sip.xml, then saves the file in place. Every failure is only logged, so the caller carries
     * on and sip.xml may be left unchanged.
     */
    private void updateSIP(ValueHolder holder, File sipXML) {
        try {
            FileOutputStream fos = null;
            Document sipDoc = DOMUtil.parseDocumentFromFile(sipXML);

            Element sipProfiles = DOMUtil.getChildElement(sipDoc.getDocumentElement(), "Profiles");
            Element FMSMGConfig = DOMUtil.getChildElement(sipDoc.getDocumentElement(), "FMSMGConfig");

            String userName = holder.getProperty("config-fmg-sip-username", "fmg");
            String password = holder.getProperty("config-fmg-sip-password", "fmg");
            String registerAddress = holder.getProperty("config-fmg-sip-registrar-address", "fmg");
            String defaultHost = holder.getProperty("config-fmg-sip-default-host", "fmg");
            String portLowerLimit = holder.getProperty("config-fmg-sip-port-lower-limit", "fmg");
            String portUpperLimit = holder.getProperty("config-fmg-sip-port-upper-limit", "fmg");
            String registrationExpiration =
                    holder.getProperty("config-fmg-sip-registration-expiration", "fmg");
            String sipPort = holder.getProperty("config-fmg-sip-port", "fmg");

            // doRegister 0-false and 1- true
            String doRegisterValue = holder.getProperty("config-fmg-sip-do-register", "fmg");
            // Maps the setting to the digit the file stores. Example: "TRUE" or a missing value
            // gives "1", while "yes" or "false" gives "0".
            if (doRegisterValue == null) {
                doRegisterValue = "true";
            }

            if (doRegisterValue.equalsIgnoreCase("true")) {
                doRegisterValue = "1";
            } else {
                doRegisterValue = "0";
            }


            if (sipProfiles != null) {
                Element[] nProfile = DOMUtil.getChildElements(sipProfiles);

                int i = 0, j, k;
                boolean sipGatewayFound = false;
                // A profile is chosen when it has a child whose node name contains PROFILEID and
                // whose text contains SIPGATEWAY, both compared in upper case. If no profile
                // matches, i stays 0 and the first profile is updated. An empty Profiles makes
                // nProfile[0] throw, which is logged and leaves the file unwritten.
                for (j = 0; j < nProfile.length; j++) {
                    for (k = 0; k < nProfile[j].getChildNodes().getLength(); k++) {

                        if (nProfile[j].getChildNodes().item(k).getNodeName().toUpperCase().contains("PROFILEID")) {
                            if (nProfile[j].getChildNodes()
                                    .item(k)
                                    .getTextContent()
                                    .toUpperCase()
                                    .contains("SIPGATEWAY")) {
                                sipGatewayFound = true;
                                i = j;

                            }
                        }
                        else {
                            if (sipGatewayFound) {
                                break;
                            } else {
                                continue;
                            }
                        }
                    }
                    if (sipGatewayFound) {
                        break;
                    }
                }


                // now update the SipGateway node
                DOMUtil.setNodeText(DOMUtil.getChildElement(nProfile[i], "userName"), userName);
                DOMUtil.setNodeText(DOMUtil.getChildElement(nProfile[i], "password"), password);
                // registrarAddress, defaulthost and doRegister are created under the profile when
                // absent, so they always end up set; userName and password are not created here.
                if (DOMUtil.getChildElement(nProfile[i], "registrarAddress") == null) {
                    Element registerAdd = DOMUtil.createElement(nProfile[i], "registrarAddress");
                    DOMUtil.setNodeText(registerAdd, registerAddress);
                } else {
                    DOMUtil.setNodeText(DOMUtil.getChildElement(nProfile[i], "registrarAddress"), registerAddress);
                }
                if (DOMUtil.getChildElement(nProfile[i], "defaulthost") == null) {
                    Element defaulthost = DOMUtil.createElement(nProfile[i], "defaulthost");
                    DOMUtil.setNodeText(defaulthost, defaultHost);
                } else {
                    DOMUtil.setNodeText(DOMUtil.getChildElement(nProfile[i], "defaulthost"), defaultHost);
                }

                if (DOMUtil.getChildElement(nProfile[i], "doRegister") == null) {
                    Element doRegister = DOMUtil.createElement(nProfile[i], "doRegister");
                    DOMUtil.setNodeText(doRegister, doRegisterValue);
                } else {
                    DOMUtil.setNodeText(DOMUtil.getChildElement(nProfile[i], "doRegister"), doRegisterValue);
                }

                // authUserName and remoteSipHost are removed from the profile when present.
                if (DOMUtil.getChildElement(nProfile[i], "authUserName") != null) {
                    nProfile[i].removeChild(DOMUtil.getChildElement(nProfile[i], "authUserName"));
                }
                if (DOMUtil.getChildElement(nProfile[i], "remoteSipHost") != null) {
                    nProfile[i].removeChild(DOMUtil.getChildElement(nProfile[i], "remoteSipHost"));
                }
            }

            // The FMSMGConfig children are set only if FMSMGConfig exists; none of them are
            // created.
            if (FMSMGConfig != null) {
                DOMUtil.setNodeText(DOMUtil.getChildElement(FMSMGConfig, "portUpperLimit"), portUpperLimit);
                DOMUtil.setNodeText(DOMUtil.getChildElement(FMSMGConfig, "portLowerLimit"), portLowerLimit);
                DOMUtil.setNodeText(DOMUtil.getChildElement(FMSMGConfig, "SipPort"), sipPort);
                DOMUtil.setNodeText(DOMUtil.getChildElement(FMSMGConfig, "registrationExpiration"), registrationExpiration);
            }


            // The file is truncated only after every edit above has succeeded, so a failure before
            // this point leaves the original sip.xml on disk.
            fos = new FileOutputStream(sipXML);
            try {
                DOMUtil.print(sipDoc, fos);
            } finally {
                IOUtil.quietClose(fos);
            }


        } catch (Exception e) {
            InstallLogger.getInstance().log(getClass(), Level.INFO, "Failed to update sip.xml" + e.getMessage());
        }

    }




    /**
     * Makes two passes over previousFMGRoot. A directory whose name starts with conf_ wins;
     * otherwise any directory starting with conf counts, except one named conf in any letter case.
     * Within a pass the first match in listFiles order is returned, and null means none. Example:
     * with conf, conf_backup and conf.old present, conf_backup is returned.
     */
    private File getFMGConfigFolder(File previousFMGRoot) {
        for (File file : previousFMGRoot.listFiles()) {
            if (file.isDirectory() && file.getName().startsWith("conf_")) {
                return file;
            }
        }

        for (File file : previousFMGRoot.listFiles()) {
            if (file.isDirectory() && file.getName().startsWith("conf") && !file.getName().equalsIgnoreCase("conf")) {
                return file;
            }
        }

        return null;
    }

    /**
     * Adds the text and then "\n\r" to the command transcript built during install.
     */
    private static void append(StringBuilder build, String text) {
        build.append(text);
        build.append("\n\r");
    }
}
