/*
 * Describes one report request as mutable state: the report name, the columns to select, hide from
 * display, order by, merge or hide by value, the plain and paired filters, the report manager
 * name, and the SQL command text with its positional parameter list. Each static example method
 * fills one query, gets the ReportQueryFactory instance for a new Context, calls
 * buildReportQueryStatement and then prints the query. Because toString returns only the command
 * text, the printout shows whatever statement text is set at that point. Most examples also call
 * outputQueryToXML with a fixed path, which fileExample1 reads back through
 * constructQueryFromFile.
 */
package com.lanvadex.breeze.reporting.dw.query;

import com.lanvadex.airspeed.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReportQuery 
{
	private static final Logger logger = LogManager.getLogger(ReportQuery.class);

	protected String reportName;
	/**
	 * Every list starts empty, so the add methods work on a fresh query. The set methods store the
	 * caller's list itself, so later adds change that list, and a null list makes the next add
	 * throw NullPointerException.
	 */
	protected List<String> selectElements = new ArrayList<String>();
	protected List<String> noDisplayElements = new ArrayList<String>();
	protected List<String> orderByElements = new ArrayList<String>();
	protected List<ReportFilter> filters = new ArrayList<ReportFilter>();
	protected List<ComplexFilter> complexFilters = new ArrayList<ComplexFilter>();
	protected List<String> mergeElements = new ArrayList<String>();
	/**
	 * Maps a column name to the set of values for which rows are hidden. Because it is a Set,
	 * duplicate values are dropped.
	 */
	protected Map<String, Set<String>> hideElements = new HashMap<String, Set<String>>();
	protected String reportManager;
	/**
	 * True by default; only setOrderAscending changes it.
	 */
	protected boolean orderAscending = true;
	public static final String CONNECT_QUERY = "connect-reporting-query";
	/**
	 * Positional parameters, kept in the order addParameter appends them. There is no setter, so
	 * this is the same list for the life of the object.
	 */
	private List<Object> _parameters = new ArrayList<Object>();
	/**
	 * Stays null until setCommandText is called, and toString returns it as is.
	 */
	private String commandText = null;
	
	/**
	 * @return Returns the reportName.
	 */
	public String getReportName() 
	{
		return reportName;
	}
	/**
	 * @param reportName The reportName to set.
	 */
	public void setReportName(String reportName) 
	{
		this.reportName = reportName;
	}
	/**
	 * @param selectElements The selectElements to set.
	 */
	public void setSelectElements(List<String> selectElements) 
	{
		this.selectElements = selectElements;
	}
	
	/**
	 * Appends even when the name is already present. The lists allow duplicates and keep call
	 * order.
	 */
	public void addSelectElement(String select)
	{
		this.selectElements.add(select);
	}
	
	public void addNoDisplayElement(String noDisplay)
	{
		this.noDisplayElements.add( noDisplay );
	}
	
	/**
	 * @param orderByElements The orderByElements to set.
	 */
	public void setOrderByElements(List<String> orderByElements) 
	{
		this.orderByElements = orderByElements;
	}

	public void addOrderByElement(String order)
	{
		this.orderByElements.add(order);
	}
	
	/**
	 * @param filters The filters to set.
	 */
	public void setFilters(List<ReportFilter> filters) 
	{
		this.filters = filters;
	}
	
	/**
	 * Filters added here are plain field/operator/value triples. Two-sided combinations go into
	 * complexFilters through addComplexFilter.
	 */
	public void addFilter(ReportFilter filter)
	{
		this.filters.add(filter);
	}
	
	public List<ReportFilter> getFilters()
	{
		return this.filters;
	}
	
	public void setComplexFilters(List<ComplexFilter> complexFilters) 
	{
		this.complexFilters = complexFilters;
	}

	public void addComplexFilter(ComplexFilter complexFilter)
	{
		this.complexFilters.add(complexFilter);
	}
	
	public List<ComplexFilter> getComplexFilters()
	{
		return this.complexFilters;
	}
	
	public boolean isOrderAscending() {
		return orderAscending;
	}
	public void setOrderAscending(boolean orderAscending) {
		this.orderAscending = orderAscending;
	}
	public List<String> getOrderByElements() {
		return orderByElements;
	}
	public List<String> getSelectElements() {
		return selectElements;
	}

	public List<String> getNoDisplayElements() {
		return noDisplayElements;
	}
	
	/**
	 * Evaluate which elements of the resultset can be merged  
	 * @param mergeElements
	 */
	public void setMergeElements(List<String> mergeElements) {
		this.mergeElements = mergeElements;
	}

	public void addMergeElement(String merge) {
		this.mergeElements.add(merge);
	}
	public List<String> getMergeElements() {
		return mergeElements;
	}
	
	/**
	 * Evaluate which elements of the resultset can be hidden based on a field value in the resultset 
	 * @param hideElements
	 */
	public void setHideElements(Map<String, Set<String>> hideElements) {
		this.hideElements = hideElements;
	}

	public void addHideElement(String hideColumn, String hideValue) {
		// Creates the value set on the first hide value for a column. For example, adding
		// ("status","passed") and then ("status","failed") leaves one entry, status -> {passed,
		// failed}, and adding "passed" again changes nothing.
		Set<String> hValues = hideElements.get(hideColumn);
		if (hValues == null) {
			hValues = new HashSet<String>();
			hideElements.put(hideColumn, hValues);
		}
		hValues.add(hideValue);
	}
	public Map<String, Set<String>> getHideElements() {
		return hideElements;
	}
	
	/**
	 * Set the report manager that will execute against the query and output the report
	 * @param reportManager Report manager name
	 */
	public void setReportManager( String reportManager )
	{
		this.reportManager = reportManager;
	}
	
	/**
	 * Get the report manager
	 * @return reportManager Report manager name
	 */
	public String getReportManager()
	{
		return this.reportManager;
	}
	
	public static void main( String[] args )
	{
		// Runs only the SCO example; the other examples run only when called directly.
		scoExample1();
	}
	
	public static void scoExample1()
	{
		ReportQuery scoQuery = new ReportQuery();
		scoQuery.setReportName("sco-report");
		scoQuery.addSelectElement("sco_id");
		scoQuery.addSelectElement("sco_version_date_created");
		scoQuery.addSelectElement("sco_name");
		scoQuery.addSelectElement("test_out_subject_sco_id");
		scoQuery.addSelectElement("test_out_target_sco_id");	
		scoQuery.addOrderByElement("sco_name");
		
		// The String constructor passes the value through Condition.addQuotes, unlike the int
		// constructor used in slideViewExample1.
		ReportFilter curriculumFilter = new ReportFilter("sco_type","=","curriculum");
		scoQuery.addFilter(curriculumFilter);
		
		try
		{
			// Each example builds its own Context and passes it to ReportQueryFactory.getInstance
			// to get the factory.
			Context ctx = new Context("report");
			
			ReportQueryFactory factory = ReportQueryFactory.getInstance( ctx );
			// Building comes before printing and XML output, so both see the query after the
			// factory has processed it.
			factory.buildReportQueryStatement(scoQuery);	
			System.out.println(scoQuery);
			// Writes the query description to the fixed path that fileExample1 later reads back.
			factory.outputQueryToXML(scoQuery,"c:\\query");	
		}
		catch( Exception qe )
		{
			System.out.println(qe.getMessage());	
		}
	}

	public static void slideViewExample1()
	{		
		ReportQuery slideViewQuery = new ReportQuery();
		slideViewQuery.setReportName("slide-view-report");
		slideViewQuery.addSelectElement("sco_name");
		slideViewQuery.addSelectElement("slide_view_id");
		slideViewQuery.addSelectElement("date_slide_viewed");
		slideViewQuery.addSelectElement("display_sequence");
		slideViewQuery.addSelectElement("first_name");
		slideViewQuery.addSelectElement("last_name");	
		slideViewQuery.addOrderByElement("display_sequence");
		slideViewQuery.addOrderByElement("last_name");
		
		// The int constructor stores the value unquoted, so this filter carries the text 1.
		ReportFilter displaySeqFilter = new ReportFilter("display_sequence","=",1);
		slideViewQuery.addFilter(displaySeqFilter);		
		
		try
		{
			Context ctx = new Context("report");
			
			ReportQueryFactory factory = ReportQueryFactory.getInstance( ctx );
			factory.buildReportQueryStatement(slideViewQuery);	
			System.out.println(slideViewQuery);
			factory.outputQueryToXML(slideViewQuery,"c:\\query");	
		}
		catch( Exception qe )
		{
			System.out.println(qe.getMessage());	
		}
	}
	
	public static void activityExample1()
	{		
		ReportQuery activityQuery = new ReportQuery();
		activityQuery.setReportName("activity-report");
		activityQuery.addSelectElement("sco_name");
		activityQuery.addSelectElement("sco_type");
		activityQuery.addSelectElement("date_activity_started");
		activityQuery.addSelectElement("date_activity_finished");
		activityQuery.addSelectElement("first_name");
		activityQuery.addSelectElement("last_name");
		activityQuery.addOrderByElement("date_activity_started");
		
		ReportFilter enrolledFilter = new ReportFilter("activity_type","=","enrolled");
		activityQuery.addFilter(enrolledFilter);		
		
		try
		{
			Context ctx = new Context("report");
			
			ReportQueryFactory factory = ReportQueryFactory.getInstance( ctx );
			factory.buildReportQueryStatement(activityQuery);	
			System.out.println(activityQuery);
			factory.outputQueryToXML(activityQuery,"c:\\query");	
		}
		catch( Exception qe )
		{
			System.out.println(qe.getMessage());	
		}
	}	
	
	/**
	 * Builds and prints a query with no filters and, unlike most examples, writes no XML file.
	 */
	public static void trainingStatusExample1()
	{		
		ReportQuery statusQuery = new ReportQuery();
		statusQuery.setReportName("training-status-report");
		statusQuery.addSelectElement("sco_name");
		statusQuery.addSelectElement("sco_type");
		statusQuery.addSelectElement("last_activity_date");
		statusQuery.addSelectElement("number_not_taken");
		statusQuery.addSelectElement("number_passed");
		statusQuery.addSelectElement("number_failed");
		statusQuery.addSelectElement("number_complete");
		statusQuery.addSelectElement("number_incomplete");
		statusQuery.addSelectElement("number_enrolled");
		statusQuery.addSelectElement("score");
		statusQuery.addSelectElement("max_possible_score");
		statusQuery.addSelectElement("attempt_number");
		statusQuery.addOrderByElement("current_status");
		
		try
		{
			Context ctx = new Context("report");
			
			ReportQueryFactory factory = ReportQueryFactory.getInstance( ctx );
			factory.buildReportQueryStatement(statusQuery);	
			System.out.println(statusQuery);
		}
		catch( Exception qe )
		{
			System.out.println(qe.getMessage());	
		}
	}	
	
	public static void answerExample1()
	{		
		ReportQuery answerQuery = new ReportQuery();
		answerQuery.setReportName("answer-report");
		answerQuery.addSelectElement("sco_name");
		answerQuery.addSelectElement("sco_type");
		answerQuery.addSelectElement("response");
		answerQuery.addSelectElement("score");
		answerQuery.addSelectElement("question_score");
		answerQuery.addSelectElement("first_name");
		answerQuery.addSelectElement("last_name");
		answerQuery.addOrderByElement("sco_name");
		
		// The value is a String, so addQuotes quotes it, and it is paired with the operator text
		// >=.
		ReportFilter dateAnsweredFilter = new ReportFilter("date_answered",">=","2006-04-17 20:28:50.670");
		answerQuery.addFilter(dateAnsweredFilter);		
		
		try
		{
			Context ctx = new Context("report");
			
			ReportQueryFactory factory = ReportQueryFactory.getInstance( ctx );
			factory.buildReportQueryStatement(answerQuery);	
			System.out.println(answerQuery);
			factory.outputQueryToXML(answerQuery,"c:\\query");	
		}
		catch( Exception qe )
		{
			System.out.println(qe.getMessage());	
		}
	}
	
	/**
	 * No filters are added, so the query carries only its select and order by columns.
	 */
	public static void groupMembershipExample1()
	{		
		ReportQuery groupMembershipQuery = new ReportQuery();
		groupMembershipQuery.setReportName("group-membership-report");
		groupMembershipQuery.addSelectElement("group_name");
		groupMembershipQuery.addSelectElement("group_description");
		groupMembershipQuery.addSelectElement("first_name");
		groupMembershipQuery.addSelectElement("last_name");
		groupMembershipQuery.addOrderByElement("group_name");	
		
		try
		{
			Context ctx = new Context("report");
			
			ReportQueryFactory factory = ReportQueryFactory.getInstance( ctx );
			factory.buildReportQueryStatement(groupMembershipQuery);	
			System.out.println(groupMembershipQuery);
			factory.outputQueryToXML(groupMembershipQuery,"c:\\query");	
		}
		catch( Exception qe )
		{
			System.out.println(qe.getMessage());	
		}
	}	
	
	public static void questionExample1()
	{		
		ReportQuery questionQuery = new ReportQuery();
		questionQuery.setReportName("question-report");
		questionQuery.addSelectElement("sco_name");
		questionQuery.addSelectElement("question_description");
		questionQuery.addSelectElement("question_score");
		questionQuery.addSelectElement("number_correct");
		questionQuery.addSelectElement("number_incorrect");
		questionQuery.addSelectElement("response_display_sequence");
		questionQuery.addSelectElement("response_description");	
		questionQuery.addOrderByElement("sco_name");
		
		ReportFilter courseFilter = new ReportFilter("sco_type","=","course");
		questionQuery.addFilter(courseFilter);		
		
		try
		{
			Context ctx = new Context("report");
			
			ReportQueryFactory factory = ReportQueryFactory.getInstance( ctx );
			factory.buildReportQueryStatement(questionQuery);	
			System.out.println(questionQuery);
			factory.outputQueryToXML(questionQuery,"c:\\query");	
		}
		catch( Exception qe )
		{
			System.out.println(qe.getMessage());	
		}
	}
	
	/**
	 * Rebuilds a query from the file at the fixed path instead of setting its fields in code. It
	 * depends on that file already existing, as written by outputQueryToXML in one of the other
	 * examples.
	 */
	public static void fileExample1()
	{		
		try
		{
			Context ctx = new Context("report");
			
			ReportQueryFactory factory = ReportQueryFactory.getInstance( ctx );
			ReportQuery query = factory.constructQueryFromFile("c:\\query");
			factory.buildReportQueryStatement(query);	
			System.out.println(query);
		}
		catch( Exception qe )
		{
			System.out.println(qe.getMessage());	
		}
	}
	
	/**
	 * Appends through getParameters, so it adds to the same list that getParameters returns to
	 * callers.
	 */
	public void addParameter( Object parameter )
	{
		getParameters().add( parameter );
	}
		
	/**
	 * @return Returns the commandText.
	 */
	public String getCommandText() 
	{
		return commandText;
	}
	
	/**
	 * @return Returns the parameters.
	 */
	public List<Object> getParameters() 
	{
		return _parameters;
	}

	/**
	 * @param commandText The commandText to set.
	 */
	public void setCommandText(String commandText) {
		this.commandText = commandText;
	}
	
	@Override
	public String toString()
	{
		// Returns only the command text, without the select, filter or order data. Before
		// setCommandText is called it is null, so System.out.println prints the word null.
		return getCommandText();
	}
}
