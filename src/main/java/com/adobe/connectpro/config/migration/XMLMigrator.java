/*
 * Applies configuration migration steps, described in a DOM descriptor, to files in a save folder.
 * migrationFile turns each "migrationfile" child of the descriptor root into a MigrationFile. Each
 * MigrationFile holds Freeform, Property and XML steps parsed from its own children. Each target
 * is loaded once, either as a DOM document for XML steps or as text lines plus a Properties map
 * for the other steps; every step edits that shared copy in turn, and the result is written to the
 * save file. XMLCondition and PropertyCondition gate individual steps, DataSource pulls a value
 * from another XML or properties file, and a MigrationChangesTracker passed through every call
 * records processed save files and logs each change.
 */
package com.adobe.connectpro.config.migration;

import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.DOMUtil;
import com.adobe.connectpro.config.utils.ErrorCodes;
import com.adobe.connectpro.config.utils.IOUtil;
import com.adobe.connectpro.config.utils.InstallLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLMigrator {


    /**
     * The descriptor's file paths are resolved against sourceDir and written under saveFolder. The
     * two descriptor attributes map to the flags passed on: cleanXML containing "true" always
     * passes true for both flags, whatever nsAware says. For example nsAware="false" with
     * cleanXML="true" calls process(tracker, isHosted, true, true), while both "false" calls
     * process(..., false, false). A null doc gives a null root element to MigrationFiles.
     */
    public void migrationFile(MigrationChangesTracker tracker, Document doc, File workingDir, File sourceDir, File saveFolder, boolean isHosted, String feature) throws Exception {
        Element docElement = null;
        if (doc != null) {
            docElement = doc.getDocumentElement();
        }
        MigrationFiles migrationFiles = new MigrationFiles(tracker, docElement, sourceDir, saveFolder, feature);
        for (MigrationFile migrationFile : migrationFiles.getMigrationFiles()) {
            // Entries whose file is null were already dropped by MigrationFiles, so only the
            // existence of the file chosen to read from is checked here; a missing one is skipped
            // without error.
            if (!migrationFile.file.exists()) {
                continue;
            }
            if (migrationFile.nsAware.contains("true")) {
                if (migrationFile.cleanXML.contains("true")) {
                    migrationFile.process(tracker, isHosted, true, true);
                } else {
                    migrationFile.process(tracker, isHosted, true, false);
                }
            } else {
                if (migrationFile.cleanXML.contains("true")) {
                    migrationFile.process(tracker, isHosted, true, true);
                } else {
                    migrationFile.process(tracker, isHosted, false, false);
                }
            }
        }
    }


    /**
     * Serializes the document with DOMUtil.print, creating any missing parent folders first, and
     * does nothing when doc is null. A FileNotFoundException from opening the output is wrapped in
     * a ConfigException. The stream is always closed before the file is read back for header
     * stripping.
     */
    private void writeFile(File file, Document doc, boolean hasXMLHeader) throws ConfigException {
        if (doc != null) {
            OutputStream os = null;
            try {
                file.getParentFile().mkdirs();
                os = new FileOutputStream(file);
                DOMUtil.print(doc, os);
                InstallLogger.getInstance().log(getClass(), Level.INFO, "Write xml file: " + file.getAbsolutePath());
            } catch (FileNotFoundException ex) {
                throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);   //TODO: Add appropriate error code
            } finally {
                IOUtil.quietClose(os);
            }

            // When the file originally had no XML declaration, the first printed line starting
            // with "<?xml" is removed and the file is rewritten from the remaining lines, so the
            // saved file keeps its original form.
            if (!hasXMLHeader) {
                List<String> textList = getText(file);
                for (String text : textList) {
                    if (text.trim().startsWith("<?xml")) {
                        // The break right after the remove is needed: continuing the for-each loop
                        // after changing the list would throw a ConcurrentModificationException.
                        textList.remove(text);
                        break;
                    }
                }
                writeFile(file, textList);
            }
        }
    }

    /**
     * Rewrites the whole file from the given lines. Each line is followed by the platform line
     * separator, so the file always ends with one. Any failure while opening or writing becomes
     * ERR_CANNOT_WRITE_FILE with the file path.
     */
    public void writeFile(File file, List<String> textList) throws ConfigException {
        String contentsString = getStringFromList(textList);
        if (textList != null) {
            Writer output = null;
            FileWriter fileWriter = null;
            try {
                fileWriter = new FileWriter(file);
                output = new BufferedWriter(fileWriter);
                output.write(contentsString);
                InstallLogger.getInstance().log(getClass(), Level.INFO, "Write file: " + file.getAbsolutePath());
            } catch (Exception ex) {
                throw new ConfigException(ErrorCodes.ERR_CANNOT_WRITE_FILE, ex, new String[]{file.getAbsolutePath()});
            } finally {
                // Closing the BufferedWriter first flushes its buffer into the FileWriter; without
                // that, buffered text would be lost.
                IOUtil.quietClose(output);
                IOUtil.quietClose(fileWriter);
            }


        }
    }

    private NodeList getNodeList(String xpathTags, Document doc, File file, boolean remove) throws ConfigException {
        try {
            if (remove) {
                String[] strings = xpathTags.split("/");
                if (strings[strings.length - 1].startsWith("@"))
                    xpathTags = xpathTags.replace("/" + strings[strings.length - 1], "");
            }

            XPath xpath = XPathFactory.newInstance().newXPath();
            DOMUtil.setNamespace(xpath, xpathTags, doc);

            return (NodeList) xpath.evaluate(xpathTags, doc, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new ConfigException(ErrorCodes.ERR_MIGRATION_XPATH, e, new String[]{xpathTags, file.getAbsolutePath()});
        }
    }

    /**
     * Joins lines for writing, each followed by the line separator: ["a=1", "b=2"] becomes
     * "a=1\nb=2\n" on a system whose separator is "\n".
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
     * Reads the file line by line. An IOException, including a missing file, is printed and not
     * thrown, so callers get an empty or partial list instead of an error.
     */
    private List<String> getText(File file) {
        List<String> contents = new ArrayList<String>();
        try {
            BufferedReader input = new BufferedReader(new FileReader(file));
            try {
                String line = null;
                while ((line = input.readLine()) != null) {
                    contents.add(line);
                }
            } finally {
                // The inner finally closes the reader even when readLine fails partway through.
                input.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return contents;
    }


    /**
     * Collects the descriptor's migrationfile entries. An entry is kept only when its constructor
     * left a non-null file: its feature matched, the working or save file exists, and at least one
     * step was parsed.
     */
    private class MigrationFiles {
        private List<MigrationFile> migrationFiles = new ArrayList<MigrationFile>();

        /**
         * The working argument is the folder that each entry's "file" attribute is resolved
         * against, and saveFolder is where results go.
         */
        public MigrationFiles(MigrationChangesTracker tracker, Element parent, File working, File saveFolder, String feature) throws ConfigException {
            Element[] elements = DOMUtil.getChildElements(parent, "migrationfile");
            for (Element element : elements) {
                MigrationFile mf = new MigrationFile(tracker, element, working, saveFolder, feature);
                if (mf.file != null)
                    migrationFiles.add(mf);
            }
        }

        public List<MigrationFile> getMigrationFiles() {
            return migrationFiles;
        }


        /**
         * Uses the same flag mapping as migrationFile, but without skipping entries whose file
         * does not exist; MigrationFile.process makes its own checks on the save file.
         */
        public void process(MigrationChangesTracker tracker, boolean isHosted) throws ConfigException {
            for (MigrationFile migrationFile : migrationFiles) {
                if (migrationFile.nsAware.contains("true")) {
                    if (migrationFile.cleanXML.contains("true")) {
                        migrationFile.process(tracker, isHosted, true, true);
                    } else {
                        migrationFile.process(tracker, isHosted, true, false);
                    }
                } else {
                    if (migrationFile.cleanXML.contains("true")) {
                        migrationFile.process(tracker, isHosted, true, true);
                    } else {
                        migrationFile.process(tracker, isHosted, false, false);
                    }
                }
            }
        }
    }

    /**
     * One target file and its ordered steps. file is where content is read from and saveFile is
     * where the result is written; the two share the same relative path under different folders.
     * hasXMLHeader records whether the save file began with an XML declaration.
     */
    private class MigrationFile {
        private File file = null;
        private File saveFile = null;
        private List<Migration> migrations = new ArrayList<Migration>();
        boolean hasXMLHeader = false;
        /**
         * Both hold the raw attribute text that the constructor reads; callers test them with
         * contains("true").
         */
        private String nsAware = "false";
        private String cleanXML = "false";

        /**
         * Matching is a case-insensitive substring test of the requested feature inside the
         * entry's "feature" attribute, which defaults to "cps". For example, feature "CPS" matches
         * an entry without the attribute, and feature "cps" matches feature="cps". Entries that do
         * not match keep a null file and are discarded.
         */
        public MigrationFile(MigrationChangesTracker tracker, Element parent, File working, File saveFolder, String feature) throws ConfigException {
            String matchingFeatures = parent.getAttribute("feature");
            nsAware = parent.getAttribute("nsAware");
            cleanXML = parent.getAttribute("cleanXML");

            if (matchingFeatures == null || matchingFeatures.trim().length() == 0) {
                matchingFeatures = "cps";
            }
            if (matchingFeatures.toLowerCase().contains(feature.toLowerCase())) {
                file = new File(working, parent.getAttribute("file"));
                saveFile = new File(saveFolder, parent.getAttribute("file"));
                // When neither the working nor the save copy exists, the entry is logged and
                // nulled out, so MigrationFiles drops it.
                if (!file.exists() && !saveFile.exists()) {
                    InstallLogger.getInstance().log(getClass(), Level.INFO, "File not migrated: " + file.getAbsolutePath());
                    file = null;
                    saveFile = null;
                    return;
                }

                // Once an earlier entry has processed this save file, later entries read from the
                // save file, so their steps build on the earlier output instead of the untouched
                // source.
                if (tracker.fileProcessed(saveFile)) {
                    file = saveFile;
                }
                // Steps are stored by kind (all freeform, then all property, then all xml), so
                // process applies them in that order whatever their order in the descriptor.
                Element[] elements = DOMUtil.getChildElements(parent, "freeform");
                for (Element element : elements) {
                    migrations.add(new Freeform(element));
                }
                elements = DOMUtil.getChildElements(parent, "property");
                for (Element element : elements) {
                    migrations.add(new Property(element, working));
                }
                elements = DOMUtil.getChildElements(parent, "xml");
                for (Element element : elements) {
                    migrations.add(new XML(element, working));
                    // Scans the save file up to the first line that starts with "<" other than a
                    // declaration. The scan repeats for each xml child, with the same result each
                    // time. A missing save file reads as an empty list and leaves hasXMLHeader
                    // false.
                    List<String> textList = getText(saveFile);
                    for (String text : textList) {
                        if (text.trim().startsWith("<?xml")) {
                            hasXMLHeader = true;
                        } else if (text.trim().startsWith("<")) {
                            break;
                        }
                    }
                }
                // An entry with no steps is discarded by clearing file.
                if (migrations.size() == 0) {
                    file = null;
                }
            }
        }

        /**
         * Loads the target lazily, at most once per form: one DOM document shared by all XML
         * steps, and one line list plus Properties shared by Property and Freeform steps. Each
         * step edits the shared copy in turn. The tracker is consulted again because other entries
         * may have processed the same save file since construction.
         */
        public void process(MigrationChangesTracker tracker, boolean isHosted, boolean nsAware, boolean cleanXML) throws ConfigException {

            if (tracker.fileProcessed(saveFile)) {
                file = saveFile;
            }
            // Nothing is done unless the save copy exists, because the result always overwrites
            // it.
            if (!saveFile.exists())
                return;
            if (file == null)
                return;
            // The save file is marked as processed before any step runs, so later entries for the
            // same path read the saved output.
            tracker.addFile(saveFile);
            Document doc = null;
            List<String> textList = null;
            Properties properties = new Properties();
            for (Migration migration : migrations) {
                if (migration instanceof XML) {
                    if (doc == null) {

                        // When the working copy is missing, a step whose value comes from a data
                        // source reads the save copy instead. Other steps are skipped, leaving doc
                        // null so the next XML step tries again.
                        if (!file.exists()) {
                            if (migration.hasDataSource())
                                file = saveFile;
                            else
                                continue;
                        }
                        try {
                            // With cleanXML, each XML step copies "<save file>.install" over the
                            // save file in 1 KB chunks and then continues. That step's own process
                            // is never reached and doc stays null, unless the copy throws and the
                            // outer catch falls through to parsing.
                            if (cleanXML) {
                                doc = null;
                                File dotInstallFile = new File(saveFile.getAbsolutePath() + ".install");
                                File fileToWrite = new File(saveFile.getAbsolutePath());
                                // The existing save file is deleted and recreated only when the
                                // .install copy also exists.
                                if (fileToWrite.exists() && dotInstallFile.exists()) {
                                    fileToWrite.delete();
                                    fileToWrite.createNewFile();
                                }
                                InputStream is = null;
                                OutputStream os = null;
                                try {

                                    is = new FileInputStream(dotInstallFile);
                                    os = new FileOutputStream(fileToWrite);
                                    byte[] buffer = new byte[1024];
                                    int length;
                                    while ((length = is.read(buffer)) > 0) {
                                        os.write(buffer, 0, length);
                                    }

                                } catch (Exception e) {
                                    // Copy and close failures are rethrown as plain Exceptions so
                                    // the catch below logs them instead of aborting the migration.
                                    throw new Exception(e.getMessage());
                                } finally {
                                    try {
                                        if (os != null) {
                                            os.close();
                                            os.flush();
                                        }
                                        if (is != null) {
                                            is.close();
                                        }
                                    } catch (IOException e) {
                                        throw new Exception(e.getMessage());
                                    }
                                }
                                continue;
                            }
                        } catch (Exception e) {
                            InstallLogger.getInstance().log(getClass(), Level.INFO, "File not created: " + file.getAbsolutePath() + e.getMessage());
                        }

                        // The two parse calls differ only in the second flag, which is false for
                        // namespace-aware files.
                        if (nsAware) {
                            doc = DOMUtil.parseDocumentFromFile(file, false, true);
                        } else {
                            doc = DOMUtil.parseDocumentFromFile(file, true, true);
                        }
                    }
                    ((XML) migration).process(tracker, doc, isHosted, file, saveFile);

                } else if (migration instanceof Property) {
                    // The line list and the Properties map are loaded together from the same file
                    // on the first Property step. Conditions read the map, while edits go to the
                    // lines and are mirrored into the map.
                    if (textList == null) {
                        if (!file.exists()) {
                            if (migration.hasDataSource())
                                file = saveFile;
                            else
                                continue;
                        }
                        textList = getText(file);
                        load(properties, file);
                    }
                    ((Property) migration).process(tracker, textList, properties, isHosted, file, saveFile);
                } else if (migration instanceof Freeform) {
                    // A Freeform step loads only the lines. If it runs first, textList is already
                    // set when a Property step arrives, so that step does not call load.
                    if (textList == null)
                        textList = getText(file);
                    ((Freeform) migration).process(tracker, textList, isHosted, file, saveFile);
                }
            }

            // Only one form is saved: the document when an XML step parsed one, otherwise the line
            // list. With neither loaded, the save file is left as it is.
            if (doc != null) //Save XML doc
                writeFile(saveFile, doc, hasXMLHeader);
            else if (textList != null)  //Save Text from list
                writeFile(saveFile, textList);
        }

        /**
         * True when any step takes its value from another file through a DataSource.
         */
        public boolean hasDataSource() {
            for (Migration mig : migrations) {
                if (mig.hasDataSource())
                    return true;
            }
            return false;
        }
    }

    /**
     * Common type for the three step kinds. hasDataSource tells process whether a step may fall
     * back to the save file when the working copy is missing.
     */
    private interface Migration {
        boolean hasDataSource();
    }

    /**
     * A free-text step holding a remove flag, source, comment, replacement and condition. process
     * applies only the hosted filter and leaves the line list unchanged.
     */
    private class Freeform implements Migration {
        private boolean remove = false;
        private String source = null;
        private String comment = null;
        private String newvalue = null;
        private XMLCondition condition = null;
        /**
         * Null means the step applies in both modes. Otherwise the step runs only when this value
         * equals the isHosted passed to process. Property and XML use the same rule.
         */
        private Boolean isHosted = null;

        public Freeform(Element parent) {
            // Flags read with equalsIgnoreCase are true only for "true" in any case; a missing
            // attribute, which standard DOM returns as an empty string, leaves them false.
            remove = "true".equalsIgnoreCase(parent.getAttribute("remove"));
            source = DOMUtil.getTextForChild(parent, "source");
            String hosted = parent.getAttribute("isHosted");
            if (hosted != null && hosted.trim().length() > 0)
                isHosted = "true".equalsIgnoreCase(hosted);
            comment = DOMUtil.getTextForChild(parent, "comment");
            newvalue = DOMUtil.getTextForChild(parent, "newvalue");
            Element conditionElement = DOMUtil.getChildElement(parent, "condition");
            condition = new XMLCondition(conditionElement);
        }

        public void process(MigrationChangesTracker tracker, List<String> textList, Boolean isHosted, File file, File saveFile) throws ConfigException {
            if (this.isHosted != null && !this.isHosted.equals(isHosted))
                return;
            //TODO: Check condition
            //TODO: Check Source
            //TODO: Set newvalue // remove
            //TODO: append comment
        }

        public XMLCondition getCondition() {
            return condition;
        }

        public boolean isRemove() {
            return remove;
        }

        public String getSource() {
            return source;
        }

        public String getComment() {
            return comment;
        }

        public String getNewvalue() {
            return newvalue;
        }

        @Override
        public boolean hasDataSource() {
            return false;
        }
    }

    /**
     * A step that replaces, removes or inserts one key=value line in a properties-style line list
     * and keeps the shared Properties map in step with it.
     */
    private class Property implements Migration {
        private boolean remove = false;
        private String source = null;
        private String comment = null;
        private String newvalue = null;

        private String before = null;
        private String after = null;
        private Boolean isHosted = null;

        /**
         * Set only when the key name itself is read from another file, which lets process fall
         * back to the save file.
         */
        private DataSource dataSource = null;

        private List<PropertyCondition> conditions = new ArrayList<PropertyCondition>();


        /**
         * Resolves the key from the source attribute, otherwise from a source child: either a
         * datasource read at construction time or the child's text. The before and after anchors
         * are keys taken the same way from their child elements. Every condition child becomes a
         * PropertyCondition, and all of them must pass.
         */
        public Property(Element parent, File workingDir) throws ConfigException {
            remove = "true".equalsIgnoreCase(parent.getAttribute("remove"));
            source = parent.getAttribute("source");
            comment = DOMUtil.getTextForChild(parent, "insertcomment");
            String hosted = parent.getAttribute("isHosted");
            if (hosted != null && hosted.trim().length() > 0)
                isHosted = "true".equalsIgnoreCase(hosted);

            // getAttribute returns an empty string rather than null for a missing attribute in
            // standard DOM, so a source child element is read when the attribute is null or empty.
            if (source == null || source.length() == 0) {
                Element sourceElement = DOMUtil.getChildElement(parent, "source");
                if (sourceElement != null) {
                    Element datasourceEl = DOMUtil.getChildElement(sourceElement, "datasource");
                    if (datasourceEl != null) {
                        dataSource = new DataSource(datasourceEl);
                        // The key name is read once, here, from the data-source file under
                        // workingDir and does not change later.
                        source = dataSource.getValue(workingDir);
                    } else {
                        source = DOMUtil.getTextForChild(parent, "source");
                    }
                }
            }

            Element beforeChild = DOMUtil.getChildElement(parent, "before");
            if (beforeChild != null)
                before = beforeChild.getAttribute("source");
            // A missing (empty) source attribute on the before element falls back to the element
            // text, as for source above.
            if (before == null || before.length() == 0)
                before = DOMUtil.getTextForChild(parent, "before");

            Element afterChild = DOMUtil.getChildElement(parent, "after");
            if (afterChild != null)
                after = afterChild.getAttribute("source");
            if (after == null || after.length() == 0)
                after = DOMUtil.getTextForChild(parent, "after");
            newvalue = DOMUtil.getTextForChild(parent, "newvalue");
            Element[] conditionElements = DOMUtil.getChildElements(parent, "condition");
            for (Element conditionElement : conditionElements) {
                conditions.add(new PropertyCondition(conditionElement));
            }
        }

        /**
         * Replaces every line whose key equals source. For example, source "a.b" with newvalue "2"
         * turns "a.b=1" into "a.b=2" and leaves "a.bc=1" alone, because it starts with "a.b" but
         * its key differs. When no line matches, a new line is inserted. Removal compares the key
         * after trim, but replacement compares it as written, so a line "a.b =1" is removed yet
         * not replaced.
         */
        public void process(MigrationChangesTracker tracker, List<String> textList, Properties properties, Boolean isHosted, File file, File saveFile) throws ConfigException {
            if (this.isHosted != null && !this.isHosted.equals(isHosted))
                return;
            // strip the stray 'Â' left in front of a non-breaking space
            if (newvalue != null && newvalue.contains("Â"))
                newvalue = newvalue.replace('Â', ' ').trim();
            else if (newvalue == null) {
                // A missing newvalue becomes empty, so the written line is "key=".
                newvalue = "";
            }

            boolean found = false;
            // All conditions must pass; with no conditions the step always runs.
            if (isOk(source, properties)) {
                if (remove) {
                    String text = null;
                    Iterator iterator = textList.iterator();
                    while (iterator.hasNext()) {
                        text = (String) iterator.next();
                        // Only the first line whose key equals source is removed, and the method
                        // returns right away. The return also keeps the iterator from being used
                        // after the list changes.
                        if (text.startsWith(source) && text.split("=")[0].trim().equals(source)) {
                            textList.remove(text);
                            properties.remove(source);
                            tracker.logFileMigration(saveFile, "Remove property " + source);
                            return;
                        }
                    }
                } else {

                    String text = null;
                    // The loop does not stop at the first match: every line with this exact key is
                    // rewritten.
                    for (int counter = 0; counter < textList.size(); counter++) {
                        text = textList.get(counter);
                        if (text.startsWith(source)) {
                            String oldText = text;
                            if (text.split("=")[0].equals(source)) {
                                String newText = source + "=" + newvalue;
                                textList.set(textList.indexOf(text), newText);

                                // The map is updated too, so conditions of later steps on this
                                // file see the new value.
                                properties.setProperty(source, newvalue);
                                tracker.logFileMigration(saveFile, "Replace " + oldText + " -> " + newText);
                                found = true;
                            }
                        }
                    }

                    // Looks up the anchors by exact key. The loop runs to the end, so the last
                    // matching line wins when a key appears more than once.
                    if (!found) {
                        int beforeIndex = -1;
                        int afterIndex = -1;
                        if (before != null || after != null) {
                            int sz = textList.size();
                            for (int i = 0; i < sz; i++) {
                                String line = textList.get(i);
                                if (before != null && line.startsWith(before)) {
                                    if (line.split("=")[0].equals(before))
                                        beforeIndex = i;
                                }
                                if (after != null && line.startsWith(after)) {
                                    if (line.split("=")[0].equals(after))
                                        afterIndex = i;
                                }
                            }
                        }

                        String newText = source + "=" + newvalue;

                        // Example: lines [x=1, y=2, z=3] with after="y" give afterIndex 1, which
                        // is below 2, so the new line goes in at index 2. The comment is then
                        // added at the same index, so it ends up just above the new line. An
                        // anchor on the last line falls through to the before anchor or to
                        // appending at the end.
                        if (after != null && (afterIndex > -1) && afterIndex < textList.size() - 1) {
                            textList.add(afterIndex + 1, newText);
                            if (comment != null)
                                textList.add(afterIndex + 1, comment);
                        } else if (before != null && beforeIndex > -1) {
                            textList.add(beforeIndex, newText);
                            if (comment != null)
                                textList.add(beforeIndex, comment);
                        } else {
                            if (comment != null)
                                textList.add(comment);
                            textList.add(newText);
                        }
                        properties.setProperty(source, newvalue);
                        tracker.logFileMigration(saveFile, "Append " + newText);
                    }
                }
            }
        }


        /**
         * An AND over all conditions, each given this step's key as the default key to check.
         */
        public boolean isOk(String source, Properties properties) throws ConfigException {
            for (PropertyCondition condition : conditions) {
                if (!condition.isOk(source, properties))
                    return false;
            }
            return true;
        }

        public boolean isRemove() {
            return remove;
        }

        public String getName() {
            return source;
        }

        public String getComment() {
            return comment;
        }

        public String getNewvalue() {
            return newvalue;
        }

        @Override
        public boolean hasDataSource() {
            return dataSource != null;
        }
    }


    /**
     * A step that edits a DOM document: replacing the whole root, setting a root attribute, or
     * acting on the nodes its XPath source matches (rename, remove, set text or attribute value,
     * or create missing nodes).
     */
    private class XML implements Migration {

        private boolean remove = false;
        private String source = null;
        private String comment = null;
        private String newvalue = null;
        private String before = null;
        private String replaceComment = null;
        String header = null;
        private List<XMLCondition> conditions = null;
        private boolean clean = false;
        private boolean appendNS = false;
        private boolean add = false;
        private boolean append = false;
        private boolean rename = false;
        private Boolean isHosted = null;
        private DataSource dataSource = null;
        /**
         * When true, a matched value keeps its own file name and takes the rest of its path from
         * source.
         */
        private Boolean replaceFoldersOnly = null;


        /**
         * Reads the step's flags and values. Unlike the other flags, renameNode must be exactly
         * "true". The comment comes from "comment", or from "insertcomment" when that is missing.
         * newvalue comes from a datasource child when present, otherwise from the newvalue
         * element's text.
         */
        public XML(Element parent, File workingDir) throws ConfigException {
            header = DOMUtil.getTextForChild(parent, "header");
            remove = "true".equalsIgnoreCase(parent.getAttribute("remove"));
            replaceFoldersOnly = "true".equalsIgnoreCase(parent.getAttribute("replaceFoldersOnly"));
            clean = "true".equalsIgnoreCase(parent.getAttribute("clean"));
            appendNS = "true".equalsIgnoreCase(parent.getAttribute("appendNS"));
            Element sourceElement = DOMUtil.getChildElement(parent, "source");
            if (sourceElement != null) {
                source = DOMUtil.getTextForChild(parent, "source");
            }
            String hosted = parent.getAttribute("isHosted");
            if (hosted != null && hosted.trim().length() > 0)
                isHosted = "true".equalsIgnoreCase(hosted);
            before = DOMUtil.getTextForChild(parent, "insertBeforeElement");
            comment = DOMUtil.getTextForChild(parent, "comment");
            if (comment == null)
                comment = DOMUtil.getTextForChild(parent, "insertcomment");
            Element newvalueElement = DOMUtil.getChildElement(parent, "newvalue");
            if (newvalueElement != null) {
                Element datasourceEl = DOMUtil.getChildElement(newvalueElement, "datasource");
                if (datasourceEl != null) {
                    dataSource = new DataSource(datasourceEl);
                    newvalue = dataSource.getValue(workingDir);
                } else {
                    newvalue = DOMUtil.getTextForNode(newvalueElement);
                }
            }
            add = "true".equalsIgnoreCase(parent.getAttribute("add"));
            append = "true".equalsIgnoreCase(parent.getAttribute("append"));
            rename = "true".equals(parent.getAttribute("renameNode"));
            replaceComment = DOMUtil.getTextForChild(parent, "replaceComment");

            Element[] conditionElements = DOMUtil.getChildElements(parent, "condition");
            if (conditionElements != null) {
                conditions = new ArrayList<XMLCondition>();
                for (Element conditionElement : conditionElements) {
                    conditions.add(new XMLCondition(conditionElement));
                }
            }
        }

        /**
         * Conditions are checked only when the file being read exists; otherwise the step always
         * passes. All conditions must hold.
         */
        public boolean isOk(NodeList nodes, Document doc, File file) throws ConfigException {
            if (!file.exists())
                return true;
            for (XMLCondition condition : conditions) {
                if (!condition.isOk(nodes, doc, file))
                    return false;
            }
            return true;
        }

        /**
         * The modes are exclusive and tried in order: clean replaces the root, appendNS sets a
         * root attribute, and otherwise the source XPath drives the edit. A hosted mismatch skips
         * the step entirely.
         */
        public void process(MigrationChangesTracker tracker, Document doc, Boolean isHosted, File file, File saveFile) throws ConfigException {
            if (this.isHosted != null && !this.isHosted.equals(isHosted))
                return;

            if (clean) {
                file = new File(saveFile.getAbsolutePath() + ".install");
                Document installDoc = DOMUtil.parseDocumentFromFile(file, true, true);
                // A document may have only one root element, so the old root is removed before the
                // new one is added. importNode makes a deep copy, because nodes from installDoc
                // cannot be appended to doc directly.
                doc.removeChild(doc.getDocumentElement());
                Node firstDocImportedNode = doc.importNode(installDoc.getDocumentElement(), true);
                doc.appendChild(firstDocImportedNode);
                tracker.logFileMigration(saveFile, "Replace File");
            } else if (appendNS) {
                // Sets the attribute named by source to newvalue on the root element, with no
                // XPath lookup.
                doc.getDocumentElement().setAttribute(source, newvalue);
                tracker.logFileMigration(saveFile, "Set attribute " + source + " -> " + newvalue);
            } else if (source != null) {
                if (!file.exists() && hasDataSource()) {
                    file = saveFile;
                }

                // For a removal ending in an attribute step, these are the owning elements, not
                // the attributes.
                NodeList nodes = getNodeList(source, doc, file, remove);
                if (!isOk(nodes, doc, file)) {
                    return;
                }
                // Declaration changes and node creation happen only when the file being read
                // exists.
                if (file.exists()) {
                    if (header != null) {
                        if ("@standalone".equalsIgnoreCase(header)) {
                            boolean val = ("true".equalsIgnoreCase(newvalue) || "yes".equalsIgnoreCase(newvalue));
                            doc.setXmlStandalone(val);
                            tracker.logFileMigration(saveFile, "setXmlStandalone " + val);
                        }
                        if ("@version".equalsIgnoreCase(header)) {
                            doc.setXmlVersion(newvalue);
                            tracker.logFileMigration(saveFile, "setXmlVersion " + newvalue);
                        }
                    }
                    // Creates the path when the query gave null, or gave nothing and add is set;
                    // removal never creates nodes.
                    if (nodes == null || (nodes.getLength() == 0 && add)) {
                        if (!remove)
                            nodes = addNode(source, doc, file);
                    }
                }
                if (nodes != null && nodes.getLength() > 0) {
                    if (rename) {
                        int sz = nodes.getLength();
                        for (int i = 0; i < sz; i++) {
                            Node node = nodes.item(i);
                            DOMUtil.renameNode(node, newvalue);
                            tracker.logFileMigration(saveFile, "Rename node " + source + " -> " + newvalue);
                        }
                    } else if (remove) {
                        // Only Element matches are acted on. With a final "@name" step the
                        // attribute is removed from each element: source "/a/b/@id" was queried as
                        // "/a/b", and removeAttribute("id") is then called on each b. Otherwise
                        // each element is detached from its parent, and an element without a
                        // parent is skipped.
                        int sz = nodes.getLength();
                        for (int i = 0; i < sz; i++) {
                            Node node = nodes.item(i);
                            if (node instanceof Element) {
                                String[] strings = source.split("/");
                                String string = null;
                                if (strings[strings.length - 1].startsWith("@")) {
                                    string = strings[strings.length - 1];
                                    string = string.substring(1);
                                    ((Element) node).removeAttribute(string);
                                    tracker.logFileMigration(saveFile, "Remove node " + source);
                                } else {
                                    Node parent = node.getParentNode();
                                    if (parent == null)
                                        continue;

                                    parent.removeChild(node);
                                    tracker.logFileMigration(saveFile, "Remove node " + source);
                                }
                            }

                        }
                    } else {
                        // A blank newvalue leaves the document unchanged for the set and append
                        // paths.
                        if (newvalue == null || newvalue.trim().length() == 0) {
                            return;
                        }
                        // Append acts only on the first match: DOMUtil.createElement is called
                        // with that match's parent and tag name, and the new element's text is set
                        // to newvalue.
                        if (append) {
                            Node node = nodes.item(0);
                            if (node instanceof Element) {
                                Element parent = (Element) node.getParentNode();
                                Element element = DOMUtil.createElement(parent, ((Element) node).getTagName());
                                DOMUtil.setNodeText(element, newvalue);
                                tracker.logFileMigration(saveFile, "Set text " + source + " -> " + newvalue);
                            }
                        } else {
                            int sz = nodes.getLength();
                            for (int i = 0; i < sz; i++) {
                                Node node = nodes.item(i);
                                if (node instanceof Attr) {
                                    String oldFilepath = null;
                                    // Takes the file name of the attribute's current value and
                                    // puts it in place of the file name at the end of source, then
                                    // stores the result. newvalue is not used in this mode.
                                    if (replaceFoldersOnly != null && replaceFoldersOnly) {
                                        oldFilepath = ((Attr)node).getValue();
                                        if (oldFilepath != null) {
                                                String oldFileName = new File(oldFilepath).getName();
                                                String newFilepath = source;
                                                if (newFilepath != null) {
                                                    String newFileName = new File(newFilepath).getName();
                                                    newFilepath = newFilepath.replace(newFileName, oldFileName);
                                                    ((Attr)node).setValue(newFilepath);
                                            }
                                        }
                                    } else {
                                        ((Attr)node).setValue(newvalue == null ? "" : newvalue);
                                    }
                                    tracker.logFileMigration(saveFile, "Set attribute " + source + " -> " + newvalue);
                                } else if (node instanceof Element) {
                                    if (!append || i == sz - 1) {
                                        if (comment != null) {
                                            Comment commentElement = doc.createComment(comment);

                                            // The comment is inserted just before the element
                                            // whose text is about to change.
                                            node.getParentNode().insertBefore(commentElement, node);
                                        }
                                        /* let replaceFolder can override the newvalue */
                                        String oldFilepath = null;
                                        if (replaceFoldersOnly != null && replaceFoldersOnly) {
                                            // The same folder-only rule as for attributes, applied
                                            // to element text.
                                            oldFilepath = DOMUtil.getTextForNode(node);
                                            if (oldFilepath != null) {
                                                String oldFileName = new File(oldFilepath).getName();
                                                String newFilepath = source;
                                                if (newFilepath != null) {
                                                    String newFileName = new File(newFilepath).getName();
                                                    newFilepath = newFilepath.replace(newFileName, oldFileName);
                                                    DOMUtil.setNodeText(node, newFilepath);
                                                }
                                            }
                                        } else {
                                            DOMUtil.setNodeText(node, newvalue);
                                        }
                                        tracker.logFileMigration(saveFile, "Set text " + source + " -> " + newvalue);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Creates the first missing step of source and returns its matches. For "/config/a/b",
         * "/config" is looked up first and becomes parent; each existing deeper prefix replaces
         * it, and the first missing step is created under the last one found. After an element is
         * created, the full path is queried again, and if it is still empty the method recurses to
         * create the next step.
         */
        private NodeList addNode(String source, Document doc, File file) throws ConfigException {
            String[] strings = source.split("/");
            int first = 0;
            String xpathTags = strings[0];
            if (xpathTags.length() == 0 && strings.length > 1) {
                first = 1;
                xpathTags = "/" + strings[1];
            }
            NodeList list = getNodeList(xpathTags, doc, file, false);
            // parent starts at the node matching the first path step. For an absolute path such as
            // /a/b, strings[0] is empty, so the first lookup uses /a.
            Element parent = (Element) list.item(0);
            // Prefixes that already exist move parent down to their first Element match; an
            // attribute match leaves parent where it is.
            for (int i = first + 1; i < strings.length; i++) {
                xpathTags += '/' + strings[i];
                list = getNodeList(xpathTags, doc, file, false);
                if (list.getLength() > 0) {
                    if (list.item(0) instanceof Element)
                        parent = (Element) list.item(0);
                    continue;
                }
                Element element = null;
                // A missing attribute step is created with a single-space value, and the loop
                // stops so the final query returns it.
                if (strings[i].startsWith("@")) {
                    parent.setAttribute(strings[i].substring(1), " ");
                    break;
                } else {
                    String target = null;
                    String attr = null;
                    String attrName = null;
                    String attrValue = null;
                    // A step such as "b[@name='v']" gives target "b" and attr "name='v']". That
                    // splits into "name" and "'v']", and substring(1, length - 2) of "'v']" gives
                    // "v".
                    int index = strings[i].indexOf("[");
                    if (index > 0) {
                        target = strings[i].substring(0, index);
                        attr = strings[i].substring(index + 2);
                        String[] parts = attr.split("=");
                        attrName = parts[0];
                        attrValue = parts[1].substring(1, parts[1].length() - 2);
                    } else {
                        target = strings[i];
                    }

                    Element beforeElement = null;
                    Comment comment = null;
                    // The new element is placed before the child named by insertBeforeElement.
                    // Otherwise it goes at the first comment containing replaceComment, which is
                    // then removed; otherwise parent must exist, and the element is created
                    // without a reference node.
                    if (before != null) {
                        beforeElement = DOMUtil.getChildElement(parent, before);
                        element = DOMUtil.createElement(parent, target, beforeElement, true);
                    } else if (replaceComment != null) {
                        NodeList nList = parent.getChildNodes();
                        int sz = nList.getLength();
                        Node n = null;
                        for (int counter = 0; counter < sz; counter++) {
                            n = nList.item(counter);
                            if (n instanceof Comment) {
                                comment = (Comment) n;
                                if (comment.getTextContent().contains(replaceComment)) {
                                    break;
                                } else {
                                    comment = null;
                                }
                            }
                        }
                        element = DOMUtil.createElement(parent, target, comment, false);
                        if (comment != null)
                            parent.removeChild(comment);
                    } else {
                        if (parent == null)
                            throw new ConfigException(ErrorCodes.ERR_MIGRATION_XPATH, new String[]{xpathTags, file.getAbsolutePath()});

                        element = DOMUtil.createElement(parent, target, beforeElement, true);
                    }
                    if (attr != null) {
                        element.setAttribute(attrName, attrValue);
                    }

                    NodeList nl = getNodeList(source, doc, file, false);

                    if (nl == null || nl.getLength() == 0) {
                        return addNode(source, doc, file);
                    } else {
                        return nl;
                    }
                }
            }
            return getNodeList(source, doc, file, false);
        }

        public boolean isRemove() {
            return remove;
        }

        public String getSource() {
            return source;
        }

        public String getComment() {
            return comment;
        }

        public String getNewvalue() {
            return newvalue;
        }

        @Override
        public boolean hasDataSource() {
            return dataSource != null;
        }
    }


    /**
     * One test on XML nodes. Blank texts from the descriptor are stored as null, so "not set" is
     * always null.
     */
    private class XMLCondition {
        private String value = null;
        private String notvalue = null;
        private String source = null; //optional xpath evaluated instead of the given nodes
        private String exists = null;


        public XMLCondition(Element parent) {
            value = DOMUtil.getTextForChild(parent, "value");
            if (value != null && value.trim().length() == 0)
                value = null;
            notvalue = DOMUtil.getTextForChild(parent, "notvalue");
            if (notvalue != null && notvalue.trim().length() == 0)
                notvalue = null;
            exists = parent.getAttribute("exists");
            if (exists != null && exists.trim().length() == 0)
                exists = null;
            source = DOMUtil.getTextForChild(parent, "source");
            if (source != null && source.trim().length() == 0)
                source = null;
        }

        public String getValue() {
            return value;
        }

        public String getNotvalue() {
            return notvalue;
        }

        /**
         * A source XPath, when set, replaces the nodes given by the step. exists is checked first:
         * "true" needs at least one node and "false" needs none; any other value fails. For value
         * and notvalue only the first node is compared: an attribute's value or an element's text
         * against the trimmed expected text. For example, value " on " passes for an attribute
         * "on". With no nodes to compare, the check passes, because exists is always null on that
         * path.
         */
        boolean isOk(NodeList nodes, Document doc, File file) throws ConfigException {
            String realValue = null;
            if (source != null) {
                nodes = getNodeList(source, doc, file, false);
            }
            if (exists != null) {
                // With exists="true" the test passes when at least one node matched, and with
                // exists="false" only when nothing matched.
                if (nodes != null && nodes.getLength() > 0 && "true".equalsIgnoreCase(exists)) {
                    return true;
                } else if ((nodes == null || nodes.getLength() == 0) && "false".equalsIgnoreCase(exists)) {
                    return true;
                } else {
                    return false;
                }
            } else if (value != null || notvalue != null) {
                if (nodes != null && nodes.getLength() > 0) {
                    int i = 0;
                    int sz = nodes.getLength();
                    Node node = null;
                    if (i < sz) {
                        node = nodes.item(i);
                        if (node instanceof Attr)
                            realValue = ((Attr) node).getValue();
                        else if (node instanceof Element) {
                            realValue = DOMUtil.getTextForNode(node);
                        }
                    }
                    if (value != null) {
                        return value.trim().equals(realValue);
                    } else if (notvalue != null) {
                        return !notvalue.trim().equals(realValue);
                    }
                } else {
                    return !"true".equals(exists);
                }
            }
            return true;
        }
    }

    /**
     * One test on the shared Properties map, keyed by the source attribute or, when that is blank,
     * by the step's key.
     */
    private class PropertyCondition {
        private String value = null;
        private String notvalue = null;
        private String source = null;
        private String exists = null;


        public PropertyCondition(Element parent) {
            value = DOMUtil.getTextForChild(parent, "value");
            if (value != null && value.trim().length() == 0)
                value = null;
            notvalue = DOMUtil.getTextForChild(parent, "notvalue");
            if (notvalue != null && notvalue.trim().length() == 0)
                notvalue = null;
            exists = parent.getAttribute("exists");
            if (exists != null && exists.trim().length() == 0)
                exists = null;
            source = parent.getAttribute("source");
            if (source != null && source.trim().length() == 0)
                source = null;
        }

        public String getValue() {
            return value;
        }

        public String getNotvalue() {
            return notvalue;
        }

        /**
         * A null source takes the key passed in and keeps it in the field for later calls. The
         * stored value is trimmed before comparing. exists="true" passes when the key is present,
         * and "false" when it is absent. notvalue wins over value: it passes for a missing key or
         * a different value. value passes only for a present, equal value.
         */
        boolean isOk(String newSource, Properties properties) throws ConfigException {
            if (source == null) {
                source = newSource;
            }

            String compValue = properties.getProperty(source);
            if (compValue != null) {
                compValue = compValue.trim();
            }
            if (exists != null) {
                if (compValue != null && "true".equalsIgnoreCase(exists)) {
                    return true;
                } else if (compValue == null && "false".equalsIgnoreCase(exists)) {
                    return true;
                } else {
                    return false;
                }
            } else if (value != null || notvalue != null) {
                if (notvalue != null) {
                    return compValue == null || !compValue.equals(notvalue);
                } else if (value != null) {
                    return compValue != null && compValue.equals(value);
                }
            }
            return true;
        }
    }


    /**
     * Holds value, notvalue, exists and source texts, normalized like the other conditions; isOk
     * always returns true.
     */
    private class FreeformCondition {
        private String value = null;
        private String notvalue = null;
        private String source = null;
        private String exists = null;


        public FreeformCondition(Element parent) {
            value = DOMUtil.getTextForChild(parent, "value");
            if (value != null && value.trim().length() == 0)
                value = null;
            notvalue = DOMUtil.getTextForChild(parent, "notvalue");
            if (notvalue != null && notvalue.trim().length() == 0)
                notvalue = null;
            exists = parent.getAttribute("exists");
            if (exists != null && exists.trim().length() == 0)
                exists = null;
            source = DOMUtil.getTextForChild(parent, "source");
            if (source != null && source.trim().length() == 0)
                source = null;
        }

        public String getValue() {
            return value;
        }

        public String getNotvalue() {
            return notvalue;
        }

        boolean isOk(File file) throws ConfigException {
            //TODO: Look for text
            //TODO: If file not found?
            return true;
        }
    }

    /**
     * Reads one value from a file under the working directory: an XPath match when type is "xml"
     * in any case, otherwise a key in a properties file.
     */
    private class DataSource {
        private String file = null;
        private String type = null;
        private String source = null;

        public DataSource(Element parent) {
            file = parent.getAttribute("file");
            type = parent.getAttribute("type");
            source = DOMUtil.getTextForChild(parent, "source");
        }

        /**
         * For XML, the first match gives an element's text or an attribute's value, and no match
         * gives "". For properties, a missing key gives null. Any failure while loading the
         * properties file becomes ERR_PROPERTY_FILE without the cause.
         */
        public String getValue(File workingDir) throws ConfigException {
            String value = null;
            File workingFile = new File(workingDir, file);
            if (type.equalsIgnoreCase("xml")) {
                Document doc = DOMUtil.parseDocumentFromFile(workingFile, true, true);
                NodeList list = getNodeList(source, doc, workingFile, false);
                if (list.getLength() == 0) {
                    value = "";
                } else {
                    Node node = list.item(0);
                    if (node instanceof Element) {
                        value = DOMUtil.getTextForNode(node);
                    } else {
                        value = ((Attr) node).getValue();
                    }
                }
            } else {
                FileInputStream fis = null;
                Properties properties = new Properties();
                try {
                    fis = new FileInputStream(workingFile);
                    properties.load(fis);
                } catch (Exception ex) {
                    throw new ConfigException(ErrorCodes.ERR_PROPERTY_FILE);
                } finally {
                    IOUtil.quietClose(fis);
                }
                value = properties.getProperty(source);
            }
            return value;
        }
    }


    /**
     * Parses key=value lines by hand instead of with Properties.load. Carriage returns and tabs
     * become spaces, the text is split on "\n", and blank and "#" lines are skipped. The key is
     * the text before the first "=", kept as written; the value is the rest after that "=",
     * trimmed. For example, "a.b = x=y" stores key "a.b " with value "x=y".
     */
    private void load(Properties properties, File file) throws ConfigException {
        String string = IOUtil.readStringFromFile(file);
        string = string.replace('\r', ' ').replace('\t', ' ').trim();
        String[] strArray = string.split("\n");

        for (String str : strArray) {
            if (str.length() > 0 && !str.startsWith("#")) {
                String[] props = str.split("=");
                // split drops trailing empty parts, so a line such as "k=" yields one part and is
                // not loaded.
                if (props.length >= 2)
                {
                    properties.setProperty(props[0], str.replace(props[0], "").trim().replaceFirst("=", "").trim());
                }
            }
        }
    }

}
