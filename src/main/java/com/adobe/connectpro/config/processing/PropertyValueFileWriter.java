/*
 * Turns a ValueHolder into an XML property document and writes it to a file. write loads the
 * property element map from PropertyHandler and lets the holder build its document from that map.
 * writeFile then replaces any existing file and prints the DOM through DOMUtil.
 */
package com.adobe.connectpro.config.processing;

import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.DOMUtil;
import com.adobe.connectpro.config.utils.ErrorCodes;
import com.adobe.connectpro.config.utils.IOUtil;
import com.adobe.connectpro.config.utils.InstallLogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.PrintWriter;
import java.util.Map;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
* Writes Property values to a property file.
*/
public class PropertyValueFileWriter {
	
	/**
	 * Failures are logged at INFO and reported to the caller as a ConfigException.
	 */
	public void write(File filepath, ValueHolder holder) throws ConfigException {		
		BufferedWriter out = null;
		try {
			PropertyHandler handler = new PropertyHandler();
			Map<String, Element> map = handler.getPropertyElementMap();
			holder.setPropertiesFile(map);
			this.writeFile(filepath, holder.getDocument());
		} catch (Exception ex) {
			InstallLogger.getInstance().log(getClass(), Level.INFO, "Property values could not be stored");
			InstallLogger.getInstance().log(getClass(), Level.INFO, ex);
			// A ConfigException passes through unchanged so its own error code survives. Any other
			// failure becomes ERR_CANNOT_WRITE_FILE, carrying the target's absolute path.
			if (ex instanceof ConfigException) throw (ConfigException) ex;
			throw new ConfigException(ErrorCodes.ERR_CANNOT_WRITE_FILE, ex, new Object[] {filepath.getAbsolutePath()});
		} finally {
			IOUtil.quietClose(out);
		}	
	} 
	
	public File writeFile(File file, Document doc) throws ConfigException {
		PrintWriter printWriter = null;
		// An existing file is deleted before it is rewritten; otherwise any missing parent
		// directories are created.
		if (file.exists()) {
			file.delete();
		} else {
			file.getParentFile().mkdirs();
		}
		try {
			printWriter = new PrintWriter(file);
			DOMUtil.print(doc, printWriter);
		} catch (Exception ex) {
			throw new ConfigException(ErrorCodes.ERR_CANNOT_WRITE_FILE, ex, new Object[] {file.getAbsolutePath()});
		} finally {
			if (printWriter != null) printWriter.close();
		}
		
		// This is logged only after the print succeeded and the writer was closed.
		InstallLogger.getInstance().log(getClass(), Level.INFO, "Write file: " + file.getAbsolutePath());
		return file;
	}	
}
