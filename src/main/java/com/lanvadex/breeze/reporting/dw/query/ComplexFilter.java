/*
 * Holds two ReportFilter sides joined by one operator string. Both sides start as empty filters
 * and can be replaced through the setters, and ReportQuery keeps these objects in its complex
 * filter list.
 */
package com.lanvadex.breeze.reporting.dw.query;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ComplexFilter 
{
	private static final Logger logger = LogManager.getLogger(ComplexFilter.class);

	/**
	 * The only constructor overwrites this default, so "AND" stays only when the caller passes it.
	 */
	String operator = "AND";
	/**
	 * Each side starts as a no-argument filter with empty strings, so the getters return null only
	 * after a setter stores null.
	 */
	ReportFilter leftFilter = new ReportFilter();
	ReportFilter rightFilter = new ReportFilter();
	
	public ComplexFilter( String operator )
	{
		this.operator = operator;
	}

	public String getOperator() 
	{
		return operator;
	}

	public void setOperator(String operator) 
	{
		this.operator = operator;
	}

	public ReportFilter getLeftFilter() 
	{
		return leftFilter;
	}

	public void setLeftFilter(ReportFilter leftFilter) 
	{
		this.leftFilter = leftFilter;
	}

	public ReportFilter getRightFilter()
	{
		return rightFilter;
	}

	public void setRightFilter(ReportFilter rightFilter) 
	{
		this.rightFilter = rightFilter;
	}
	
	
}
