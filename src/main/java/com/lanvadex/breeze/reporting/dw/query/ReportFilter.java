/*
 * Holds one filter as three strings: a field name, an operator type and a value. Each typed
 * constructor turns its value into text: a String value goes through Condition.addQuotes, while
 * int, float and boolean values are converted by plain string concatenation. ReportQuery collects
 * these filters, and ComplexFilter pairs two of them.
 */
package com.lanvadex.breeze.reporting.dw.query;

import com.lanvadex.breeze.reporting.dw.sqlengine.Condition;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReportFilter 
{
	private static final Logger logger = LogManager.getLogger(ReportFilter.class);

	/**
	 * Empty-string defaults mean the no-argument instance that ComplexFilter creates has no null
	 * parts.
	 */
	private String filterField = "";
	private String filterType = "";
	private String filterValue = "";
	
	public ReportFilter() {}
	
	public ReportFilter( String field, String type, String value ) 
	{
		this.filterField = field;
		this.filterType = type;
		this.filterValue = Condition.addQuotes( value );
	}
	
	public ReportFilter( String field, String type, int value ) 
	{
		this.filterField = field;
		this.filterType = type;
		// Numbers are stored unquoted, so 1 becomes the text 1. A boolean becomes true or false.
		this.filterValue = value + "";
	}
	
	public ReportFilter( String field, String type, float value ) 
	{
		this.filterField = field;
		this.filterType = type;
		this.filterValue = value + "";
	}
	
	public ReportFilter( String field, String type, boolean value ) 
	{
		this.filterField = field;
		this.filterType = type;
		this.filterValue = value + "";
	}
	
	public String getFilterField() 
	{
		return filterField;
	}
	
	public void setFilterField(String filterField) 
	{
		this.filterField = filterField;
	}
	
	public String getFilterType() 
	{
		return filterType;
	}
	
	public void setFilterType(String filterType) 
	{
		this.filterType = filterType;
	}
	
	public String getFilterValue() 
	{
		return filterValue;
	}
	
	/**
	 * Stores the text exactly as given and does not call addQuotes, unlike the String constructor.
	 */
	public void setFilterValue(String filterValue) 
	{
		this.filterValue = filterValue;
	}
	
}
