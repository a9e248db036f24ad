package com.adobe.connectpro.config.update;

import com.adobe.connectpro.config.utils.ConfigException;

import java.io.File;
import java.util.List;

/**
 * Interface all functionality to write/rewrite property files has to implement.
 */
public interface FileRewriter {

   /**
    * Rewrites a property file using the given parameters.
    * 
    * @param unusedOldPath
    *           - Old path
    * @param tempCopyPath
    *           - Path of the temporary copy
    * @param origFile
    *           - Original file
    * @param params
    *           - Parameter collection
    * 
    * @throws FileWriteException
    *            - In case of exception
    */
   void write(String unusedOldPath, String tempCopyPath, String origFile,
         ParamCollection params) throws FileWriteException;

   /**
    * Returns the property differences between the given files; params come from the handler's row
    * in updatefiles.txt.
    */
   List<PropertyValue> getDiffs(File origFile, File tempCopy, File custFile,
         ParamCollection params) throws ConfigException;

}
