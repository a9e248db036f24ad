/*
 * Static helpers for reading and writing the configuration files touched during an update. XML
 * files are parsed with dom4j, either into a whole document or just its root element, and a
 * document can be written back out. Other helpers copy a file byte for byte, read or write a whole
 * file as UTF-8 text, load key/value lines into a Properties object with a configurable separator
 * and comment prefix, and list the non-comment lines of a stream. The XML methods wrap any failure
 * in FileWriteException, while the others pass IOException through. The class keeps no mutable
 * state; its two constants only name keys that loadProperties reads from its ParamCollection
 * argument.
 */
package com.adobe.connectpro.config.update;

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
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.DOMWriter;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class FileWriterUtil {

    /**
     * Key whose value in the ParamCollection overrides the "=" separator in loadProperties;
     * String.split reads it as a regular expression.
     */
    public static final String SEPARATOR = "separator";

    /**
     * Key whose value in the ParamCollection overrides the "#" line-comment prefix in
     * loadProperties.
     */
    public static final String COMMENT = "comment";

    /**
     * Loads the file as an XML document and returns the root element.
     * @param path Path of file to read
     * @return Root Element
     * @throws FileWriteException If error occurs reading or parsing the file
     */
    public static Element getRootElement(String path) throws FileWriteException {
        Element root = null;

        FileReader fr = null;
        try {
            fr = new FileReader(path);
            // Passing false turns validation off, so the file only has to be well-formed.
            SAXReader sr = new SAXReader(false);
            Document doc = sr.read(fr);
            root = doc.getRootElement();
        } catch (Exception e) {
            // Any failure is wrapped, including a missing file and malformed XML.
            throw new FileWriteException(e);
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException ioe) {
                    throw new FileWriteException(ioe);
                }
            }
        }
        return root;
    }

    /**
     * Returns the whole document rather than its root, so a caller can change it and pass it to
     * writeXMLFile.
     */
    public static Document loadDocument(String path) throws FileWriteException {
        Document doc = null;
        FileReader fr = null;
        try {
            fr = new FileReader(path);
            SAXReader sr = new SAXReader(false);
           
            // Clears the entity resolver, turns string interning off and leaves external DTD
            // declarations out of the document model.
            sr.setEntityResolver(null);
            sr.setStringInternEnabled(false);
            sr.setIncludeExternalDTDDeclarations(false);
            
            doc = sr.read(fr);
        } catch (Exception e) {
            throw new FileWriteException(e);
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException ioe) {
                    throw new FileWriteException(ioe);
                }
            }
        }
        return doc;
    }

    public static Reader getReader(String path) throws FileWriteException {
        Reader reader = null;
        FileReader fr = null;
        try {
            // FileReader decodes with the platform default charset; only opening the file can fail
            // here.
            fr = new FileReader(path);
            reader = new BufferedReader(fr);
        } catch (Exception e) {
            throw new FileWriteException(e);
        }
        // the caller reads from and closes the returned reader
        return reader;
    }

    private static void updateElement(Element one, Element two) {

        List<Attribute> attrOne = one.attributes();
        for (Attribute attr : attrOne) {
            String valOne = attr.getValue();
            String nameOne = attr.getName();
            String valTwo = two.attributeValue(nameOne);
            if (valOne != null && valTwo != null && !valOne.equals(valTwo)) {
                attr.setValue(valTwo);
            }
        }

        List<Element> elems = one.elements();
        for (Element elem : elems) {
            String elemName = elem.getName();
            Element bupElem = two.element(elemName);
            if (bupElem != null) {
                updateElement(elem, bupElem);
            }
        }
    }

    /**
     * Writes the document with entity resolution off and text escaping on, so "&" or "<" in text
     * is written escaped. Uses the platform default charset.
     */
    public static void writeXMLFile(Document doc, String path) {
        XMLWriter output = null;
        new DOMWriter();
        FileWriter fw = null;
        try {
            // The path goes to standard output, not to a logger.
            System.out.println("Writing: " + path);
            fw = new FileWriter(new File(path));
            output = new XMLWriter(fw);
            output.setResolveEntityRefs(false);
            output.setEscapeText(true);
            output.write(doc);
        } catch (Exception e) {
            throw new FileWriteException(e);
        } finally {
            // The XMLWriter is closed before the FileWriter so that its output reaches the file
            // first.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ioe) {
                    throw new FileWriteException(ioe);
                }
            }
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException ioe) {
                    throw new FileWriteException(ioe);
                }
            }
        }
    }

    @SuppressWarnings("resource")
    public static void copy(String fromFile, String toFile) throws IOException {
        File from = new File(fromFile);
        File to = new File(toFile);

        if (!from.exists()) {
            throw new IOException("File does not exist: " + fromFile);
        }
        if (!from.isFile()) {
            throw new IOException(fromFile + " is a directory");
        }
        if (!from.canRead()) {
            throw new IOException("Cannot read file: " + fromFile);
        }

        if (to.exists() && !to.canWrite()) {
            throw new IOException("Destination file is not writeable: " + toFile);
        }

        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(from);
            // Opening the destination creates it or truncates it to empty.
            fos = new FileOutputStream(to);

            byte[] buffer = new byte[4096];
            int bytesRead;

            // Only bytesRead bytes of each chunk are written, so a 5000-byte file goes out as 4096
            // bytes and then 904.
            while ((bytesRead = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, bytesRead); // write
            }
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * A non-blank old text always replaces the new text, whether the new one is blank or just
     * different. For example, new "a" and old "b" gives "b", and new "  " and old "x" gives "x".
     * If the old text is null or blank, the new node is left as it is.
     */
    public static void updateNode(Node newNode, Node oldNode) {

        // carry a non-blank old text over to the new node
        if (oldNode != null && oldNode.getText() != null && oldNode.getText().trim().length() != 0) {
            if (newNode == null || newNode.getText() == null || newNode.getText().trim().length() == 0) {
                newNode.setText(oldNode.getText());
            } else if (!newNode.getText().equals(oldNode.getText())) {
                newNode.setText(oldNode.getText());
            }
        }
    }

    /**
     * Decodes the file as UTF-8 and builds the result one character at a time.
     */
    public static String readFileIntoString(File file) throws IOException {
        FileInputStream fis = null;
        String result = null;
        try {
            fis = new FileInputStream(file);
            InputStreamReader fr = new InputStreamReader(fis, "UTF-8");
            BufferedReader br = new BufferedReader(fr);
            int b;
            StringBuilder fileTxt = new StringBuilder();

            // holds the last character read from file
            b = -1;
            // reads till the end of the file
            while ((b = br.read()) != -1) {
               
                // read returns a value from 0 to 65535, or -1 at the end, so the cast cannot lose
                // data.
                fileTxt.append((char) b);
            }

            result = fileTxt.toString();
        } finally {
            if (fis != null) {
                // Closing the file stream releases the file; the readers wrapped around it hold
                // nothing more.
                fis.close();
            }
        }
        return result;
    }

    public static void writeStringToFile(File file, String text) throws UnsupportedEncodingException, FileNotFoundException, IOException {
        FileOutputStream fos = null;
        try {
            // Any existing content is replaced.
            fos = new FileOutputStream(file);
            OutputStreamWriter fw = new OutputStreamWriter(fos, "UTF-8");
            BufferedWriter writer = new BufferedWriter(fw);
            writer.write(text);
            // Only the raw stream is closed in finally. Without this flush, text still held in the
            // BufferedWriter and OutputStreamWriter buffers would never reach the file.
            writer.flush();
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * values may be null, in which case "=" and "#" are used. The file is read with the platform
     * default charset.
     */
    public static Properties loadProperties(String path, ParamCollection values) throws IOException {
        FileReader fr = null;
        Properties props = new Properties();
        try {
            fr = new FileReader(path);
            BufferedReader reader = new BufferedReader(fr);
            String sep = "=";
            if (values != null && values.getParam(SEPARATOR) != null) {
                sep = (String) values.getParam(SEPARATOR);
            }
            String comment = "#";
            if (values != null && values.getParam(COMMENT) != null) {
                comment = (String) values.getParam(COMMENT);

            }
            String line = null;
            while ((line = reader.readLine()) != null) {
                // The prefix counts only at the very start of the line, so an indented "#" line is
                // not treated as a comment.
                if (line.startsWith(comment)) {
                    continue;
                }
                // split drops trailing empty strings. As a result, blank lines, "key=" (one part)
                // and "a=b=c" (three parts) are all skipped by the check below.
                String[] nameval = line.split(sep);
                if (nameval.length != 2) {
                    continue;
                }
                // Keys and values are not trimmed, so "a = b" stores "a " mapped to " b". A
                // repeated key keeps its last value.
                props.put(nameval[0], nameval[1]);
            }
        } finally {
            if (fr != null) {
                fr.close();
            }
        }
        return props;

    }

    /**
     * Decodes with the platform default charset and keeps blank lines, skipping only lines that
     * begin with "#". Closing the BufferedReader also closes the stream the caller passed in.
     */
    public static List<String> getRows(InputStream file) throws FileNotFoundException, IOException {
        BufferedReader br = null;
        InputStreamReader isr = null;
        ArrayList<String> files = null;
        try {
            isr = new InputStreamReader(file);
            br = new BufferedReader(isr);
            files = new ArrayList<String>();
            String line = null;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("#")) {
                    continue;
                }
                files.add(line);
            }
        } finally {
            if (br != null) {
                br.close();
            }
            if (isr != null) {
                isr.close();
            }
        }
        return files;
    }
}
