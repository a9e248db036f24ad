/*
 * Carries customized message text from one messages XML file into another, matching each m element
 * by its id attribute. updateLangFile2 keeps ids whose text in customFile differs from
 * customFileInstall, sets that text on the matching elements of saveFile through the DOM and
 * prints the document back. updateLangFile keeps ids whose text differs from customFileInstall or
 * that it lacks. For each such id it notes the following m element in customFile and in saveFile,
 * and applyCustomizations2 swaps the raw markup between those markers as plain text. Both return
 * without writing when nothing differs.
 */
package com.adobe.connectpro.config.migration;

import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.DOMUtil;
import com.adobe.connectpro.config.utils.ErrorCodes;
import com.adobe.connectpro.config.utils.IOUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LangFileMerger {
	/**
	 * Closing tag used as the end marker after the last m element.
	 */
	private static String END = "</messages>";
	
	public LangFileMerger(){
		
	}
	
	
	
	public void updateLangFile2(MigrationChangesHolder changes, File customFile, File customFileInstall, File saveFile) throws Exception{
		if (!customFile.exists()){
			return;
		}
		Document customDoc = null;
		customDoc = DOMUtil.parseDocumentFromFile(customFile);
		Map<String, String> customInstallMap = new HashMap<String, String>();
		Document customInstallDoc = null;
		Element[] elements = null;
		Element message = null;
		// A missing customFileInstall leaves the install map empty, so no id qualifies and
		// saveFile is not touched.
		if (customFileInstall.exists()){
			customInstallDoc = DOMUtil.parseDocumentFromFile(customFileInstall);
			message = customInstallDoc.getDocumentElement();
			elements = DOMUtil.getChildElements(message, "m");
			for (Element element : elements){
				customInstallMap.put(element.getAttribute("id"), element.getTextContent());
			}
		}
		message = customDoc.getDocumentElement();
		elements = DOMUtil.getChildElements(message, "m");
		Map<String, String> customMap = new HashMap<String, String>();
		String value = null;
		String customValue = null;
		for (Element element : elements){
			String id = element.getAttribute("id");
			value = customInstallMap.get(id);
			customValue = element.getTextContent();
			// Ids absent from customFileInstall are skipped; only a changed value counts, e.g.
			// install "Save" and custom "Store" give the pair id to "Store".
			if (value != null && !value.equals(customValue)){
				customMap.put(id, customValue);
			}
		}
		
		applyCustomizations(saveFile, customMap, customInstallMap);
	}
	
	private void applyCustomizations(File saveFile, Map<String, String> changeMap, Map<String, String> changeMapInstall) throws Exception{
		if (changeMap.size() == 0){
			return;
		}
		Document doc;
		// A missing saveFile is left as is; otherwise only elements whose id is in the change map
		// get new text.
		if (saveFile.exists()){
			doc = DOMUtil.parseDocumentFromFile(saveFile);
			Element parent = doc.getDocumentElement();
			Element[] elements = DOMUtil.getChildElements(parent, "m");
			for (Element element : elements){
				String key = DOMUtil.getAttributeValue(element, "id");
				if(changeMap.containsKey(key)){
					String value = changeMap.get(key);
					DOMUtil.setNodeText(element, value);
				}
			}
			OutputStream os = null;
			try{
				saveFile.getParentFile().mkdirs();
				os = new FileOutputStream(saveFile);
				DOMUtil.print(doc, os);
			}finally{
				IOUtil.quietClose(os);
			}
			
		}
	}
	
	public void updateLangFile(MigrationChangesHolder changes, File customFile, File customFileInstall, File saveFile) throws Exception{
		List<MigrationChangesTracker> list = new ArrayList<MigrationChangesTracker>();
		// All three files must exist, or nothing is done.
		if (!customFile.exists()){
			return;
		}
		if (!customFileInstall.exists()){
			return;
		}
		if (!saveFile.exists()){
			return;
		}
		Document customDoc = DOMUtil.parseDocumentFromFile(customFile);
		Document customInstallDoc = DOMUtil.parseDocumentFromFile(customFileInstall);
		Document saveDoc = DOMUtil.parseDocumentFromFile(saveFile);

		Map<String, ValueHolder> customDocMap = new HashMap<String, ValueHolder>();
		Map<String, ReplaceHolder> changeMap = new HashMap<String, ReplaceHolder>();
		
		Element message = customDoc.getDocumentElement();
		Element[] elements = DOMUtil.getChildElements(message, "m");
		for (int i=0; i < elements.length; i++){
			Element element = elements[i];
			ValueHolder valHolder = new ValueHolder();
			// oldEnd is the id of the next m element, or END for the last, marking where this
			// element's markup ends in the raw file.
			if (i+1 < elements.length){
				valHolder.oldEnd = elements[i+1].getAttribute("id");
			}else{
				valHolder.oldEnd = END;
			}
			valHolder.value = element.getTextContent();
			customDocMap.put(element.getAttribute("id"), valHolder);
		}
		message = customInstallDoc.getDocumentElement();
		elements = DOMUtil.getChildElements(message, "m");
		for (int i=0; i < elements.length; i++){
			Element element = elements[i];
			String key = element.getAttribute("id");
			ValueHolder valHolder = customDocMap.get(key);
			// Unchanged values are dropped; ids absent from customFileInstall stay, unlike in
			// updateLangFile2.
			if (valHolder != null){
				if (valHolder.value.equals(element.getTextContent())){
					customDocMap.remove(key);
				}
			}
		}
		message = saveDoc.getDocumentElement();
		elements = DOMUtil.getChildElements(message, "m");
		for (int i=0; i < elements.length; i++){
			Element element = elements[i];
			String key = element.getAttribute("id");
			ValueHolder valHolder = customDocMap.get(key);
			// Ids missing from saveFile are not carried over, since the loop only visits
			// saveFile's elements.
			if (valHolder != null){
				ReplaceHolder replaceHolder = new ReplaceHolder();
				replaceHolder.oldEnd = valHolder.oldEnd;
				changeMap.put(key, replaceHolder);
				if (replaceHolder != null){
					if (i+1 < elements.length){
						replaceHolder.newEnd = elements[i+1].getAttribute("id");
					}else{
						replaceHolder.newEnd = END;
					}
				}
			}
		}
		applyCustomizations2(customFile, saveFile, changeMap);
	}
	
	private void applyCustomizations2(File customFile, File saveFile, Map<String, ReplaceHolder> changeMap) throws Exception{
		if (changeMap.size() == 0){
			return;
		}
		
		String customText = null;
		String saveText = null;
		// Files whose name contains one of these six suffixes are read with IOUtil's charset-free
		// overload and written with FileWriter, which uses the platform default charset; all
		// others use UTF-8 both ways.
		if (saveFile.getName().contains("-en") || saveFile.getName().contains("-fr") || saveFile.getName().contains("-de")
				|| saveFile.getName().contains("-it") || saveFile.getName().contains("-nl") || saveFile.getName().contains("-tr")){
			customText = IOUtil.readStringFromFile(customFile);
			saveText = IOUtil.readStringFromFile(saveFile);
		}else{
			customText = IOUtil.readStringFromFile(customFile, "UTF-8");
			saveText = IOUtil.readStringFromFile(saveFile, "UTF-8");
		}
		// One leading '?' is removed and is therefore not written back.
		if (saveText.startsWith("?")){
			saveText = saveText.substring(1);
		}
		Set<String> keys = changeMap.keySet();
		for (String key: keys){
			ReplaceHolder replaceHolder = changeMap.get(key);
			// Positions are the first occurrence of the quoted id in each text.
			int startCustPos = customText.indexOf("\""+key+"\"");
			int endCustPos = -1;
			
			if (replaceHolder.oldEnd.equalsIgnoreCase(END)){
				endCustPos = customText.indexOf(replaceHolder.oldEnd);
			}else{
				endCustPos = customText.indexOf("\"" + replaceHolder.oldEnd + "\"");
			}
			int startSavePos = saveText.indexOf("\"" + key + "\"");
			int endSavePos = -1;
			if (replaceHolder.newEnd.equalsIgnoreCase(END)){
				endSavePos = saveText.indexOf(replaceHolder.newEnd);
			}else{
				endSavePos = saveText.indexOf("\"" + replaceHolder.newEnd + "\"");
			}
			
			// Any marker not found skips this id and leaves saveFile's text for it unchanged.
			if(startCustPos<0 || endCustPos<0 || startSavePos<0 || endSavePos<0){
				continue;
			}
			
			// Example: custom text <m id="a">Hi</m> <m id="b"> with oldEnd b slices from "a" up to
			// "b", drops "<m id=" and trims to "a">Hi</m>; the saveFile slice is cut the same way
			// and every occurrence of it in saveText is replaced.
			String oldValue = customText.substring(startCustPos, endCustPos).replace("<m id=", "").trim();
			String newValue = saveText.substring(startSavePos, endSavePos).replace("<m id=", "").trim();
			
			if (!oldValue.equals(newValue))
				saveText = saveText.replace(newValue, oldValue);
		}
		if (saveFile.getName().contains("-en") || saveFile.getName().contains("-fr") || saveFile.getName().contains("-de")
				|| saveFile.getName().contains("-it") || saveFile.getName().contains("-nl") || saveFile.getName().contains("-tr")){
			writeFile(saveFile, saveText);
		}else{
			writeFile(saveFile, saveText, "UTF-8");
		}
	}

	/**
	 * Writes with FileWriter's platform default charset and wraps any failure in ConfigException
	 * with ERR_TEMP_CODE.
	 */
	public void writeFile(File file, String contentsString) throws ConfigException {
		Writer output = null;
		try {
			output = new BufferedWriter(new FileWriter(file));
			output.write(contentsString);
		} catch (Exception ex) {
			throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
		} finally {
			IOUtil.quietClose(output);
		}
	}
	
	/**
	 * Encodes the text as UTF-8, closes the writer and then the stream, and wraps failures as the
	 * other overload does.
	 */
	public void writeFile(File file, String contentsString, String enc) throws ConfigException {
		Writer output = null;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			output = new OutputStreamWriter(fos, "UTF-8");
			output.write(contentsString);
		} catch (Exception ex) {
			throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
		} finally {
			IOUtil.quietClose(output);
			IOUtil.quietClose(fos);
		}
	}
	
	/**
	 * Per id in customFile: its text and the id of the next element, or END.
	 */
	private class ValueHolder{
		String oldEnd;
		String value;
	}
	/**
	 * End markers for one id in customFile (oldEnd) and in saveFile (newEnd).
	 */
	private class ReplaceHolder{
		String oldEnd;
		String newEnd;
	}
}
