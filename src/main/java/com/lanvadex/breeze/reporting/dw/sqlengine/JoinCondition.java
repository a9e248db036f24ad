package com.lanvadex.breeze.reporting.dw.sqlengine;

/**
 * A JoinCondition represents two columns that are related to each other for
 * purposes of a SQL SELECT. In most relational databases, one table is the parent or one
 * side of a relationship and the other is the 'child' or many side of a relationship.
 * For this reason, it isn't unreasonably to name the columns source and dest in the JoinCondition.
 * 
 */
public class JoinCondition extends Condition
{


	protected TableColumn source;
	protected TableColumn dest;


	/**
	 * Construct a join condition. No relationship can be made between the source and desk.
	 * However, in most cases when the SQL statement is generated, the source column should
	 * reference another object.
	 * For example, its easy to tell the difference in a clause like:
	 * PhoneType.Id = BusinessPhone.PhoneTypeId vs 
	 * BusinessPhone.PhoneTypeId = PhoneType.Id  
	 * The order is not meaningful in a strict technical sense, but is in an English prose sense.
	 * @param source
	 * @param dest
	 */
	public JoinCondition(TableColumn source, TableColumn dest) {
		// Neither column is checked for null, so null only shows up when rendering.
		this.source = source;
		this.dest = dest;
	}
	
	public TableColumn getSource() {
		return source;
	}
		
	public TableColumn getDest() {
		return dest;
	}

	@Override
	public String toString() {
		  StringBuffer buffer = new StringBuffer();
		  if (getIndent() != null) {
			  buffer.append(getIndent().toString());		  
		  }
		  // Both sides are rendered through TableColumn.toString; a null column prints as null.
		  buffer.append(source);
		  buffer.append( " = ");
		  buffer.append(dest);
		  return buffer.toString();
	}
		
			
}
