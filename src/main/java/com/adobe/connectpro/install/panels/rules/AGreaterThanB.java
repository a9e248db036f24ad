/*
 * Reads a_number and b_number from the common section and compares them as integers; non-numeric
 * input surfaces as an exception instead of a false result.
 */
package com.adobe.connectpro.install.panels.rules;

import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;

import org.apache.log4j.Logger;

/**
 * Evaluates to true only if a_number is greater than b_number.
 * If either value is missing, or a<=b, evaluates to false.
 *
 */
public class AGreaterThanB {
    
    private static Logger logger = Logger.getLogger(AGreaterThanB.class);
    PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();
    
    public boolean evaluateRule() throws Exception{  
        logger.info("evaluateRule method starts");

        try {          
            int a = 0;
            int b = 0;
            boolean valuesFilledIn = false;
            String aText = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "a_number", false);
            String bText = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "b_number", false);
        
            // A value made only of whitespace counts as missing, so the result is false without
            // any parsing.
            if(aText != null && bText != null && aText.trim().length()!=0 && bText.trim().length()!=0){
                valuesFilledIn = true;
            }
        
            if (valuesFilledIn){
                // Try to convert the value into an integer.
                try { 
                    // The raw text is parsed untrimmed, so a value like " 5" fails and is rethrown
                    // rather than treated as missing.
                    a = Integer.parseInt(aText);
                    b = Integer.parseInt(bText);
                
                } catch (java.lang.NumberFormatException e) { 
                    logger.info("AGreaterThanB threw NumberformatExcpetion -"+ e.getMessage());
                    throw new java.lang.NumberFormatException
                    ("AGreaterThanB threw NumberformatExcpetion -"+ e.getMessage());
                } 
            }
            
            if (valuesFilledIn){
                // Example: a_number 10 and b_number 3 give true; 3 and 3 give false.
                if (a>b){
                    return true;
                }else{
                    return false;
                    
                } 
            } else {
                return false;
            }
                
        } catch (java.lang.Exception e) { 
           
            logger.info(e);
            // The NumberFormatException rethrown above also lands here, so its message reaches the
            // caller carrying the prefix twice, wrapped in a plain Exception.
            throw new Exception("AGreaterThanB threw exception -"+ e.getMessage());
        } 
    }
}
