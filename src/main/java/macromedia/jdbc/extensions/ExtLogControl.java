package macromedia.jdbc.extensions;

/**
 * Turns driver logging on or off at run time.
 */
public interface ExtLogControl {
	
        /**
         * The method to enable logging.
         * 
         */

	public void setEnableLogging(boolean enableLogging);
	
	
        /**
         * The method to check if logging is enabled. 
         * 
         */

	public boolean getEnableLogging();

}
