package com.adobe.connectpro.install.panels.rules;

import org.apache.log4j.Logger;

public class OSInfoUtil {
  private static Logger logger = Logger.getLogger(OSInfoUtil.class);

  /**
   * This method returns the OS Name
   * @return
   * <br>Returns OS Name String
   */
  public static String getOSName()
  {
    logger.info("getOSName method start-System.getProperty(os.name)-"+System.getProperty("os.name"));  
    return System.getProperty("os.name");
  }
  
  /**
   * This method returns the OS locale language
   * @return
   * <br>Returns the language
   */
  public static String getOSLanguage()
  {
	logger.info("getOSLanguage method start and end-System.getProperty(user.language)-"+System.getProperty("user.language"));  
    return System.getProperty("user.language");
  }
  
  /**
   * This method returns true if locale language is TR(Turkish)
   * @return
   * <br>boolean
   */
  public static boolean isOSTurkish()
  {
    logger.info("isOSTurkish method start");
    String lan= System.getProperty("user.language");
    logger.info("isOSTurkish method ends-lan-"+lan);
    // This throws a NullPointerException if user.language is unset; the comparison ignores case,
    // so "tr" matches.
    return lan.equalsIgnoreCase("TR");
  }

  /**
   * This method returns true if locale language is English 
   * @return
   * <br>boolean
   */
  public static boolean isOSEnglish()
  {
	logger.info("isOSEnglish method start and end-System.getProperty(user.language)-"+System.getProperty("user.language"));  
    String lan= System.getProperty("user.language");
    return lan.equalsIgnoreCase("EN");
  }
  
  /**
   * This method returns true if OS System is 64 bit.
   * @return boolean
   * <br>Returns true if OS is 64 bit else returns false
   */
  public static boolean IS64bITsYSTEM(){
	 // The log reads a system property, while the result comes from the environment variable; the
	 // variable is only defined on 64-bit Windows.
	 logger.info("IS64bITsYSTEM method start and end-System.getProperty(ProgramFiles(x86))-"+System.getProperty("ProgramFiles(x86)"));
    String programFilesX86 = System.getenv("ProgramFiles(x86)");
    return (programFilesX86!=null);
  }
  public static void main(String argv[])
  {
    System.out.println((new StringBuilder()).append("OS Info = ").append(getOSName()).toString());
    System.out.println((new StringBuilder()).append("OS Locale = ").append(getOSLanguage()).toString());
    System.out.println((new StringBuilder()).append("Turkish OS = ").append(isOSTurkish()).toString());
    System.out.println((new StringBuilder()).append("English OS = ").append(isOSEnglish()).toString());
    // This prints the JVM data model, 32 or 64, not the result of IS64bITsYSTEM.
    System.out.println((new StringBuilder()).append("IS64bITsYSTEM=").append(System.getProperty("sun.arch.data.model")).toString());
  }

}
