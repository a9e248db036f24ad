package com.lanvadex.breeze.reporting.dw.sqlengine;

/**
 * CONVERT is a Function to convert a value from one type to another.
 * The usual implementation is the form
 * CONVERT (<datatype>, <column name>) or 
 * CONVERT (<datatype>, <column name>, style)
 * 
 * The style is commonly used for datatype of DATETIME.
 */
public class Convert extends Function {


	private static String NAME = "CONVERT";

		
	@Override
	public String getName() {
		return NAME;
	}

	/** the datatype that will be converted to */
	String datatype;

	/** the style (if appropriate) */
	int style;
	
	/**
	 * 
	 * @param datatype the name of the datatype that will be used for this. May include sizing (like varchar(6))
	 */
	public Convert(String datatype) {
		this.datatype = datatype;
		// A style of -1 means none, so the two-argument CONVERT form is written.
		this.style = -1;
	}
	
	/**
	 * 
	 * @param datatype the name of the datatype that will be used for this. May include sizing (like varchar(6))
	 * @param style a number that describes the style of the new string
	 */
	public Convert(String datatype, int style) {
		this.datatype = datatype;
		this.style = style;
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		  if (getIndent() != null) {
			  buffer.append(getIndent().toString());		  
		  }
		  // Because -1 is the sentinel, a style of -1 can never be written out.
		  if (style == -1) {
			  buffer.append(getName() + "(" + datatype + ", " + columnName + ")");
		  } else {
			  // Example: datatype varchar(10), column d and style 101 give CONVERT(varchar(10), d,
			  // 101).
			  buffer.append(getName() + "(" + datatype + ", " + columnName + ", " + style +")" );
		  }
		  return buffer.toString();
	}


}
