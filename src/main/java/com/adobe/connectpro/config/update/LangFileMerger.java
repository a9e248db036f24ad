package com.adobe.connectpro.config.update;

import com.adobe.connectpro.config.utils.DOMUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Carries a user's message edits from an installed language file into the language file of a new
 * release.
 */
public class LangFileMerger {

    /**
     * Applies the messages changed in the custom file, compared to the
     * installed custom file, to the new file and writes the result to the
     * save location.
     */
    public void updateLangFile(File newFile, File customFile, File customFileInstall, File saveLocation) throws Exception {
        Map<String, String> customMap, customInstallMap;
        Document customDoc = DOMUtil.parseDocumentFromFile(customFile);
        Document customInstallDoc = DOMUtil.parseDocumentFromFile(customFileInstall);

        Element message = customInstallDoc.getDocumentElement();
        Element[] elements = DOMUtil.getChildElements(message, "m");
        customInstallMap = new HashMap<String, String>();
        for (Element element : elements) {
            customInstallMap.put(element.getAttribute("id"), element.getTextContent());
        }
        message = customDoc.getDocumentElement();
        elements = DOMUtil.getChildElements(message, "m");
        // Holds only ids whose text differs from the installed copy; ids that are new in the
        // custom file are ignored because value is null for them.
        customMap = new HashMap<String, String>();
        for (Element element : elements) {
            String id = element.getAttribute("id");
            String value = customInstallMap.get(id);
            String customValue = element.getTextContent();
            if (value != null && !value.equals(customValue)) {
                customMap.put(id, customValue);
            }
        }
        applyCustomizations(newFile, saveLocation, customMap, customInstallMap);
    }

    private void applyCustomizations(File newFile, File saveFile, Map<String, String> changeMap, Map<String, String> changeMapInstall) throws IOException {
        List<String> contents = readFile(newFile);
        // An empty line is added before processing, so the output always ends with one extra blank
        // line.
        contents.add("");
        for (int i = 0, sz = contents.size(); i < sz; i++) {
            String line = contents.get(i);
            // Every line is trimmed, so the output loses its original indentation even where no
            // message changes; only the following lines of a changed message, joined below, keep it.
            line = line.replace('\n', ' ').replace('\r', ' ').trim();
            if (line.startsWith("<m ")) {
                // The key is the text between the first pair of quotes, e.g. "abc" from <m
                // id="abc">old</m>. A line with only one quote makes index2 -1 and substring
                // throws.
                int index = line.indexOf("\"");
                if (index >= 0) {
                    int index2 = line.indexOf("\"", index + 1);
                    String key = line.substring(index + 1, index2);
                    if (changeMap.containsKey(key)) {
                        // A message whose text spans lines is joined with its lines up to the end tag.
                        while (!line.contains("</m>") && !line.endsWith("/>") && i + 1 < sz) {
                            line += "\n" + contents.remove(i + 1);
                            sz--;
                        }
                        // Outside CDATA the texts stand escaped in the file, as they must be written.
                        boolean cdata = line.contains("<![CDATA[");
                        String replaceValue = cdata ? changeMapInstall.get(key) : changeMapInstall.get(key).replace("&", "&amp;").replace("<", "&lt;");
                        String value = cdata ? changeMap.get(key) : changeMap.get(key).replace("&", "&amp;").replace("<", "&lt;");
                        // Replaces every occurrence of the installed text between the start and end
                        // tags only, so the id is never rewritten.
                        int start = line.indexOf('>') + 1, end = line.lastIndexOf("</m>");
                        if (end >= start) {
                            line = line.substring(0, start) + line.substring(start, end).replace(replaceValue, value) + line.substring(end);
                        }
                    }
                }
            }
            contents.set(i, line);
        }

        String contentsString = getStringFromList(contents);
        writeFile(saveFile, contentsString);
    }

    /**
     * A read error is rethrown unchecked, so no partial file is written out.
     */
    private List<String> readFile(File file) {
        List<String> contents = new ArrayList<String>();
        try {
            BufferedReader input = new BufferedReader(new FileReader(file));
            try {
                String line = null; //not declared within while loop
                /*
                 * readLine is a bit quirky : it returns the content of a line
                 * MINUS the newline. it returns null only for the END of the
                 * stream. it returns an empty String if two newlines appear in
                 * a row.
                 */
                while ((line = input.readLine()) != null) {
                    contents.add(line);
                }
            } finally {
                input.close();
            }
        } catch (IOException ex) {
            throw new RuntimeException("Unable to read " + file, ex);
        }
        return contents;
    }

    private void writeFile(File file, String contents) throws IOException {
        // The result of delete is ignored; FileWriter truncates the file anyway.
        file.delete();
        Writer output = new BufferedWriter(new FileWriter(file));
        try {
            output.write(contents);
        } finally {
            output.close();
        }
    }

    private String getStringFromList(List<String> strings) {
        StringBuilder builder = new StringBuilder();
        for (String string : strings) {
            builder.append(string);
            builder.append(System.getProperty("line.separator"));
        }
        return builder.toString();
    }
}
