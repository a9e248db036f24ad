/*
 * Compares an old and a new text file line by line and returns their differences as PropertyValue
 * records keyed "change", "delete" or "add". getDiffs reads both files in step, skips blank lines
 * and buffers mismatched lines in two pending lists. When a current line shows up in the other
 * file's pending list, it becomes an anchor, and handleDiffs turns the buffered lines before it
 * into records and removes them. Lines still buffered at the end are flushed the same way.
 */
package com.adobe.connectpro.config.update.writer;

import com.adobe.connectpro.config.update.FileRewriter;
import com.adobe.connectpro.config.update.FileWriteException;
import com.adobe.connectpro.config.update.ParamCollection;
import com.adobe.connectpro.config.update.PropertyValue;
import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.ErrorCodes;
import com.adobe.connectpro.config.utils.IOUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class GenericTextRewriter implements FileRewriter {

    public final static String ADD = "add";
    public final static String DELETE = "delete";
    public final static String CHANGE = "change";
    
    @Override
    public void write(String rootFolder, String sourceFolder, String filePath, ParamCollection paramCollection) throws FileWriteException {
    }
    
    @Override
    public List<PropertyValue> getDiffs(File originalPropertyFile, File oldPropertyFile, File newPropertyFile,
            ParamCollection paramCollection)
            throws ConfigException {
		// This check is outside the try block, so the exception is thrown as is rather than
		// wrapped by the catch below.
		if (!oldPropertyFile.exists()) {
			throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, oldPropertyFile.getAbsolutePath()
					+ " do NOT exist!");
		}
		if (!newPropertyFile.exists()) {
			throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, newPropertyFile.getAbsolutePath()
					+ " do NOT exist!");
		}

		// These hold pending unmatched lines, listCust from the old file and listAPT from the new
		// one; their heads are paired as change candidates.
		List<String> listCust = new ArrayList<>();
		List<String> listAPT = new ArrayList<>();
		List<PropertyValue> moplist = new ArrayList<>();

		FileReader frCust = null;
		FileReader frAPT = null;

		try {
			frCust = new FileReader(oldPropertyFile);
			BufferedReader brCust = new BufferedReader(frCust);
			frAPT = new FileReader(newPropertyFile);
			BufferedReader brAPT = new BufferedReader(frAPT);

			String lineCust = null;
			String lineAPT = null;
			boolean changed = false;

			lineCust = brCust.readLine();
			lineAPT = brAPT.readLine();
			while (lineCust != null || lineAPT != null) 
			{
				/**
				 * Skip all empty lines.
				 */
				while(lineCust != null && lineCust.trim().length() == 0)
					lineCust = brCust.readLine();
				// An exhausted file compares as "", so the other file's remaining lines take the
				// mismatch path.
				if (lineCust == null)
					lineCust = "";
				
				while(lineAPT != null && lineAPT.trim().length() == 0)
					lineAPT = brAPT.readLine();
				if (lineAPT == null)
					lineAPT = "";
				
				/**
				 * If 2 lines are the same, simply move on.
				 */
				if (lineCust.equals(lineAPT))
				{
					changed = false;
				}
				else
				{
				    String find = null;
					// The new line already waits in the old file's pending list, so the new file
					// has extra lines before it; appending it puts the anchor in both lists.
					if (listCust.contains(lineAPT))
					{
					    // more lines in APT
						listAPT.add(lineAPT);
						find = lineAPT;
					}
					else if (listAPT.contains(lineCust))
					{
					    // more lines in customer files
						listCust.add(lineCust);
						find = lineCust;
					}
					else
					{
					    // With no anchor yet, both lines are buffered (an ended file's "" is not)
					    // and both files advance.
					    if (lineCust.length() > 0) {
				            listCust.add(lineCust);
				        }
				        if (lineAPT.length() > 0) {
				        	listAPT.add(lineAPT);
				        }
				        changed = false;
				        lineCust = brCust.readLine();
				        lineAPT = brAPT.readLine();
				        continue;
					}
					// the line are different because one file had more line
					int eoCust = listCust.indexOf(find);
					int eoAPT = listAPT.indexOf(find);
					handleDiffs(listCust, listAPT, moplist, eoCust, eoAPT);
					changed = true;
					// Only the anchor's file advances; the other keeps its line for the next
					// comparison.
					if (listCust.contains(lineAPT)) {
					    lineAPT = brAPT.readLine();
					}
					else if (listAPT.contains(lineCust)) {
			            lineCust = brCust.readLine();
					}
	                listCust.remove(0);
	                listAPT.remove(0);
				}

				// changed is true only right after an anchor was handled, when one side already
				// advanced, so both are not read again.
				if (!changed) 
				{
				    /**
				     * Read the next line of both files.
				     */
					lineCust = brCust.readLine();
					lineAPT = brAPT.readLine();
					changed = false;
				}

			}
			
			// The list sizes act as anchor positions here; e.g. sizes 1 and 0 give one DELETE.
			if (listCust.size() > 0 || listAPT.size() > 0) {
				handleDiffs(listCust, listAPT, moplist, listCust.size(), listAPT.size());
			}

		} catch (Exception ex) {
			throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
		} finally {
			IOUtil.quietClose(frCust);
			IOUtil.quietClose(frAPT);
		}

		return moplist;
    }

    /**
     * Takes the first eoCust old and eoAPT new pending lines: min(eoCust, eoAPT) CHANGE records
     * pairing the heads, then the rest as DELETEs or ADDs; e.g. 3 and 1 give one CHANGE and two
     * DELETEs.
     */
    private void handleDiffs(List<String> listCust, List<String> listAPT, List<PropertyValue> moplist, int eoCust, int eoAPT) {
    	assert(eoCust >=0 && eoAPT >= 0);
        boolean isCustBigger = eoCust >= eoAPT;

        int end = isCustBigger ? eoCust : eoAPT;
        int nrNew = isCustBigger ? eoCust - eoAPT : eoAPT - eoCust;

        // if it is a change
        for (int i=0; i<end-nrNew; i++) {
            PropertyValue p = new PropertyValue();
            p.key = CHANGE;
            p.oldValue = listCust.get(0);
            p.newValue = listAPT.get(0);
            moplist.add(p);
            
            // we already handled the value, so no process it again
            listCust.remove(0);
            listAPT.remove(0);
        }
        
        // handle delete or add
        for (int i=nrNew; i>0; i--) {
            String line = null;
            PropertyValue p = new PropertyValue();
            if (isCustBigger) {
                line = listCust.get(0);
                p.key = DELETE;
                p.oldValue = line;
                listCust.remove(0); // remove the key so no process it again
            } else {
                line = listAPT.get(0);
                p.key = ADD;
                p.newValue = line;
                listAPT.remove(0); // remove the key so no process it again
            }
            moplist.add(p);
        }
    }
}
