package com.adobe.connectpro.install.panels.rules;

import com.adobe.connectpro.config.utils.ServiceUtils;
import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Loads the list of backup folders, if they exist
 *
 */
public class BackupFoldersExist {
    
    private static Logger logger = Logger.getLogger(AGreaterThanB.class);
    PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();
    
    /**
     * Collects old install folders under USER_INSTALL_DIR; any failure is reported as
     * NumberFormatException whatever its real cause.
     */
    public List <File> evaluateRule() throws Exception{  
        
        List <File> backupfiles = null;
        File parent;
        try {          
            // A missing USER_INSTALL_DIR gives null here and the File constructor throws.
            parent = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false));
            backupfiles = new ArrayList<File>();
            loadFiles(parent, backupfiles);
            return backupfiles;
                
        } catch (java.lang.Exception e) { 
           
            logger.info("BackupFoldersExist threw NumberformatExcpetion -"+ e.getMessage());
            throw new java.lang.NumberFormatException
                            ("BackupFoldersExist threw NumberformatExcpetion -"+ e.getMessage());
        } 
    }
    
    private void loadFiles(File parent, List <File> files) throws Exception{
        String cp = ServiceUtils.servicePath("ConnectPro");
		try {
            
            if(cp != null){
                // The service path carries arguments starting at "-s"; if "-s" is absent, index is
                // -1 and substring throws.
                int index = cp.indexOf("-s");
                cp = cp.substring(0,index).replace("\"", "").replace("-s", "").trim();
				File f = new File(cp);
                // The name of the folder two levels above the service executable identifies the
                // current install, and that folder is excluded from the backups.
                String name = f.getParentFile().getParentFile().getName();
                
                if(parent.listFiles()!=null){
					for(File file: parent.listFiles()){
						// Only entries whose names contain at least two dots, such as "a.b.c", are
						// treated as versioned backup folders.
						if(file.getName().split("\\.").length >=3 && !file.getName().equals(name)){
							// Skip folders configured as user magic folders
							File testFile = null;
							String fileLocation;
							fileLocation = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_4", false);
							// The != "" test compares references, so an empty string that is a
							// separate object still reaches new File and the exists check.
							if (fileLocation != null && fileLocation != "")
							{
								testFile = new File(fileLocation);
								if (testFile.exists())
								{
									// Comparison ignores slash direction and case, matching
									// Windows path rules.
									if (fileLocation.replace('\\', '/').equalsIgnoreCase(file.getAbsolutePath().replace('\\', '/')))
										continue;
								}
							}
							
							fileLocation = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false);
							if (fileLocation != null && fileLocation != "")
							{
								testFile = new File(fileLocation);
								if (testFile.exists())
								{
									if (fileLocation.replace('\\', '/').equalsIgnoreCase(file.getAbsolutePath().replace('\\', '/')))
										continue;
								}
							}
							
							fileLocation = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_6", false);
							if (fileLocation != null && fileLocation != "")
							{
								testFile = new File(fileLocation);
								if (testFile.exists())
								{
									if (fileLocation.replace('\\', '/').equalsIgnoreCase(file.getAbsolutePath().replace('\\', '/')))
										continue;
								}
							}
							
							fileLocation = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_7", false);
							if (fileLocation != null && fileLocation != "")
							{
								testFile = new File(fileLocation);
								if (testFile.exists())
								{
									if (fileLocation.replace('\\', '/').equalsIgnoreCase(file.getAbsolutePath().replace('\\', '/')))
										continue;
								}
							}
							
							fileLocation = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_8", false);
							if (fileLocation != null && fileLocation != "")
							{
								testFile = new File(fileLocation);
								if (testFile.exists())
								{
									if (fileLocation.replace('\\', '/').equalsIgnoreCase(file.getAbsolutePath().replace('\\', '/')))
										continue;
								}
							}
							
							fileLocation = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_9", false);
							if (fileLocation != null && fileLocation != "")
							{
								testFile = new File(fileLocation);
								if (testFile.exists())
								{
									if (fileLocation.replace('\\', '/').equalsIgnoreCase(file.getAbsolutePath().replace('\\', '/')))
										continue;
								}
							}
							
							fileLocation = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_10", false);
							if (fileLocation != null && fileLocation != "")
							{
								testFile = new File(fileLocation);
								if (testFile.exists())
								{
									if (fileLocation.replace('\\', '/').equalsIgnoreCase(file.getAbsolutePath().replace('\\', '/')))
										continue;
								}
							}
							files.add(file);
						}
					}
				}
            
			}
            
            String fmg = ServiceUtils.servicePath("FMG");
            if(fmg != null){
                // Only the "-start" argument is removed; the executable's own parent folder names
                // the current gateway install.
                fmg = fmg.replace("-start", "");
                File f = new File(fmg);
                String name = f.getParentFile().getName();
                // Unlike the CQ and FMS branches, this one does not check that the folder exists,
                // but listFiles returns null for a missing folder, so the loop is skipped.
                File fmgParent = new File(parent, "Flash Media Gateway");
                
                if(fmgParent.listFiles()!=null){
					for(File file: fmgParent.listFiles()){
						if(file.getName().split("\\.").length >=3 && !file.getName().equals(name)){
							files.add(file);
						}
					}
				}
            }
            
            String cq = ServiceUtils.servicePath("cqAuthor");
            if(cq != null){
				File f = new File(cq);
				// The current CQ install folder sits five levels above the service path; a
				// shallower path makes getParentFile return null and throws.
				String name = f.getParentFile().getParentFile().getParentFile().getParentFile().getParentFile().getName();
                File cqParent = new File (parent, "CQ");
				
				if(cqParent.exists() && cqParent.listFiles()!=null){
					for(File file: cqParent.listFiles()){
						if(file.getName().split("\\.").length >=3 && !file.getName().equals(name)){
							files.add(file);
						}
					}
				}
            } else{
                // The publish service is checked only when no author service is registered, so the
                // CQ folder is never scanned twice.
                cq = ServiceUtils.servicePath("cqPublish");
                if(cq != null){
					File f = new File(cq);
					String name = f.getParentFile().getParentFile().getParentFile().getParentFile().getParentFile().getName();
					File cqParent = new File (parent, "CQ");
					
					if(cqParent.exists() && cqParent.listFiles()!=null){
						for(File file: cqParent.listFiles()){
							if(file.getName().split("\\.").length >=3 && !file.getName().equals(name)){
								files.add(file);
							}
						}
					}
                }
            }
            
            String fmss = ServiceUtils.servicePath("fms");
            if(fmss != null){
				File f = new File(fmss);
                // The current streaming server install folder is three levels above the service
                // path.
                String name = f.getParentFile().getParentFile().getParentFile().getName();
                File fmssParent = new File(parent, "Streaming FMS");
				
				if(fmssParent.exists() && fmssParent.listFiles()!=null){
					for(File file: fmssParent.listFiles()){
						if(file.getName().split("\\.").length >=3 && !file.getName().equals(name)){
							files.add(file);
						}
					}
				}
                
            }
        }
        catch(Exception e){
            logger.error("loadFiles threw exception"+ e.getMessage());
            throw new Exception("loadFiles threw exception"+ e.getMessage());
        }
    }
}
