package macromedia.pool;

/*
 * This class is to create an intance of platform specific class which is 
 * sub class of the PooledConnectionDataSource class.
 * 
 * The instance is created based upon the Java specification version string.
 * The selected PoolClassCreator class (using the Creator pattern) is
 * responsible for class loading and creating the platform specific objects.
 *
 */	
	
public class PoolClassUtility{
    private static String footprint = "$Revision: #1 $";

	/*
	 * PoolClassCreator will do the class loading and create 
	 * platform specific class objects based on the JVM.
	 */
	public static PoolClassCreator classCreator = null;
	
    static {
        // Keeps at most "major.minor", e.g. "1.6.0" parses as 1.6, "1.8" as 1.8 and "11" as 11.0.
        String javaStr = System.getProperty("java.specification.version");
		
		int secondDotIndex = javaStr.indexOf('.', javaStr.indexOf('.')+1);
		float version; 
		if(secondDotIndex == -1) {
			version = Float.parseFloat(javaStr.substring(0, javaStr.length()));
		}
		else{
			version = Float.parseFloat(javaStr.substring(0, secondDotIndex));
		}
		
		// The creator is chosen once, when the class loads, and reused for every call.
		if(version < 1.6){
			// J2SE 5.0 and below (i.e. prior to 1.6)
			classCreator = new PoolClassCreatorForPreJDBC40();
		}else{
			// starting from J2SE 6.0
			classCreator = new PoolClassCreatorForJDBC40();
		}
    }

    /*
     * Returns a platform specific sub class of the PooledConnectionDataSource 
     * class based on different JVM version. 
     */
    public static PooledConnectionDataSource createPooledConnectionDataSource(){
    	return classCreator.createPooledConnectionDataSource();
    }
}
