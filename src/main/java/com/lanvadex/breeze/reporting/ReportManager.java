package com.lanvadex.breeze.reporting;

import com.adobe.connect.dal.ReportingDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.ReportDescriptor;
import com.lanvadex.breeze.reporting.dw.query.QueryException;
import com.lanvadex.breeze.reporting.dw.query.ReportFilter;
import com.lanvadex.breeze.reporting.dw.query.ReportQuery;
import com.lanvadex.breeze.reporting.dw.query.ReportQueryFactory;
import com.lanvadex.breeze.reporting.dw.reports.LearnerStatusReport;
import com.lanvadex.breeze.reporting.dw.reports.Report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Responsible for connect report request.
 */
public class ReportManager extends ActionDispatcher
{
	private final static Logger logger = LogManager.getLogger(ReportManager.class);
	
	private static Map<Long, List<String>> customFieldNames = new ConcurrentHashMap<Long, List<String>>();
	
	/**
	 * Creating each handler here is what registers its action, so a handler left out of this block
	 * is never reachable.
	 */
	static
	{
		new ReportConnectDWQuery();
		new UpdateReportDescriptor();
		new ReportInfo();
		new ReportDelete();
		new ReportList();
	}
	
	private static class ReportConnectDWQuery extends ActionHandler
	{

		public String getName() { return "report-dw-query"; }
		public int getUpdate() { return 1; }
		public long getAccess() { return 4L; }
		public String getModuleId() { return "REPORTMANAGER"; }

		// Runs the report query passed as XML in the "xml-query" parameter.
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			// The feature switch is compared as the string "true", so any other text leaves
			// reporting enabled.
			if (ConfigProperty.reportingFeatureDisabled.equals("true"))
				throw new StatusException.NoAccess.Denied();
			
			if (!ctx.isLoggedIn())
				throw new StatusException.NoAccess.NoLogin();
			
			// Get the incoming request 
			String xmlString = req.getString("xml-query");
			
			// Get a report query object from the incoming request 
			ReportQueryFactory factory = ReportQueryFactory.getInstance(ctx);
			ReportQuery reportQuery;
			
			try
			{
				reportQuery = factory.constructQueryFromXMLString(xmlString);
			}
			catch(QueryException qe)
			{
            	// A malformed query and a query whose parsing hits a null both come back to the
            	// caller as a format error on xml-query.
            	throw new StatusException.Invalid.Format("xml-query", 0);
			}
			catch(NullPointerException npe)
			{	
				throw new StatusException.Invalid.Format("xml-query", 0);
			}
				
			// Without materialized tables the training status report is served by the learner status report
			if(reportQuery.getReportName().equals( "training-status-report" ) && 
					!ConfigProperty.useMaterializedReportingTables && LearnerStatusReport.REPORT_MANAGERS.contains(reportQuery.getReportManager())
			)
			{
				reportQuery.setReportName("learner-status-report");
				logger.info("report-dw-query, changed name to report=" + reportQuery.getReportName());
			}
			else
			{
				logger.info("report-dw-query, report=" + reportQuery.getReportName());
			}
			
			//Get the appropriate report
			Report report = factory.getReport(reportQuery.getReportName());

			//Check report access
			report.checkReportAccess(ctx);

			//Get the current user's account, so that security is correctly implemented
			Id account = ctx.getAccount();

			//Build the account id filter
			ReportFilter accountFilter = new ReportFilter();
			// The account filter is always added on the server side, so a query can only read rows
			// for the caller's own account whatever the XML asks for.
			accountFilter.setFilterField("account_id");
			accountFilter.setFilterType("=");
			accountFilter.setFilterValue(Long.toString(account.getDatabaseId()));

			reportQuery.addFilter(accountFilter);	

			//Build the query statement
			try
			{
				factory.buildReportQueryStatement(reportQuery);
			}
			catch(QueryException qe)
			{
            	throw new StatusException.Invalid.Format("xml-query", 0);
			}
			catch(NullPointerException npe)
			{	
				throw new StatusException.Invalid.Format("xml-query", 0);
			}

			//Execute the query
			Statement ps = ctx.prepareStatement(reportQuery.getCommandText());
			// Statement parameters are 1-based and are bound in the order the query builder listed
			// them.
			int parameterIndex = 1;
			List<Object> parameters =  reportQuery.getParameters();

			for(Object parameter:parameters)
			{
				ps.setObject(parameterIndex,parameter);
				parameterIndex++;
			}

			Rows rows = ps.getRows();
			// The row cap is fifty times the general database row limit; the merged result is
			// capped the same way.
			rows.setMaxRows(ConfigProperty.dbMaxRows*50);  

	        if(!reportQuery.getMergeElements().isEmpty())
	        	rows = ReportManager.doMergeHide(ctx,reportQuery,rows);
	        
			//allow the custom reports to do post processing on the rows
			rows = report.postProcess(ctx, rows);
			
			// When the query selects custom field names, the result is kept for the caller's
			// account, and each such query overwrites that account's previous one.
			if(xmlString.contains("select name=\"custom-field-name\""))
			{
				ReportManager.setCustomFieldsToNames(account, rows.toList());
			}
			
			resp.add("report-dw-query","row",rows);
		}
	}
	
	public static void setCustomFieldsToNames(Id account, List<Row> customFieldNamesForTheAccount) throws Exception
	{
		customFieldNames.put(account.getDatabaseId(), customFieldNamesForTheAccount.stream().map(n -> n.toString())
	             .collect(Collectors.toList()));
	}
	
	public static List<String> getCustomFieldNames(Id account) throws Exception
	{
		return customFieldNames.get(account.getDatabaseId());
	}
	
	/**
	 * Hide values are localized first so they compare against the localized text in the rows. Each
	 * merge column that is also selected is then merged, and hide values not used during merging
	 * are removed from every row at the end.
	 */
	private static Rows doMergeHide(Context ctx,ReportQuery query,Rows rows) throws Exception
	{
		List<String> mElements = query.getMergeElements();
		Map<String,Set<String>> hElements = query.getHideElements();

		//To know whether we have processed the hide values.
		Map<String,Set<String>> hideProcessed =  new HashMap();

		Map<String,Set<String>> lHElements =  new HashMap();
		//Localize hide values.
		Set<String> hKeys = hElements.keySet();		
		Iterator<String> hKItr = hKeys.iterator();
		while(hKItr.hasNext())
		{
			String hCol = hKItr.next();
			Set<String> lHVals = new HashSet();
			lHElements.put(hCol, lHVals);
			Set<String> hVals = hElements.get(hCol);
			Iterator<String> hVItr = hVals.iterator();
			while(hVItr.hasNext())
			{
				String hVal = hVItr.next();
				lHVals.add(((DBRows)rows).localize(hVal));
			}
		}

		//Perform Merge & Hide here.
		Rows mRows = rows;
		Iterator<String> mItr = mElements.iterator();
		while(mItr.hasNext())
		{
			String mElmnt = mItr.next(); 

			//Ensure that the merge element is part of the select elements, else ignore.
			List<String> sElements = query.getSelectElements();
			// Merge names use dashes while select elements use underscores, so "group-name"
			// matches "group_name".
			if(sElements.contains(mElmnt.replaceAll("-","_")))
			{
				//Get the values that needs to be merged.
				Set<String> hideValues =  new HashSet();
				if(lHElements.keySet().contains(mElmnt))
				{
					Set<String> hVals = lHElements.get(mElmnt);
					Iterator<String> hValsItr = hVals.iterator();
					while(hValsItr.hasNext())
					{
						String hStr = hValsItr.next();
						//Before adding to the to be hidden list, check for groups filter in the query for group names.
						//if exists the hide only the group names that are included in the group filter.
						if ("group-name".equals(mElmnt) && isHideValueInGroupFilter(ctx,query,hStr))
						{
							//Populate the processed hide values.
							if (!hideProcessed.containsKey(mElmnt)) hideProcessed.put(mElmnt, new HashSet());
							Set<String> hVls = hideProcessed.get(mElmnt);
							hVls.add(hStr);
						}
						else
						{
							// This set is never stored in hideProcessed, so these values are still
							// removed again in the final hide pass.
							Set<String> hVls = hideProcessed.get(mElmnt);
							if (hVls == null) hVls = new HashSet();
							hVls.add(hStr);

							hideValues.add(hStr);
						}
					}
				}

				//Merge and hide now...
				mRows =  mergeHideRows(mRows,mElmnt,hideValues);
			}
		}

		//Process all the hideElements that are not processed.
		Map<String,Set<String>> hideElmntTBP =  new HashMap();
		Set<String> hKSet = lHElements.keySet();
		Iterator<String> hKSetItr = hKSet.iterator();
		while(hKSetItr.hasNext())
		{
			String colToHide = hKSetItr.next();
			Set<String> hVals = lHElements.get(colToHide);

			// Removing processed values here also changes the localized set itself, since the same
			// set is reused.
			if(hideProcessed.get(colToHide) != null) hVals.removeAll(hideProcessed.get(colToHide));

			if(hVals.isEmpty()) continue;

			hideElmntTBP.put(colToHide, hVals);
		}

		if(hideElmntTBP.size() > 0)
			hideValues(mRows,hideElmntTBP);

		return mRows;
	}

	private static void hideValues(Rows iRows,Map<String,Set<String>> hideElements) throws Exception
	{
		Iterator<Row> rowItr = iRows.iterator();
		while(rowItr.hasNext())
		{
			Row aRow =  rowItr.next();
			Set<String> cols = hideElements.keySet();
			Iterator<String> colItr = cols.iterator();
			while(colItr.hasNext())
			{
				String colName = colItr.next();
				removeHideValuesFromRow(aRow, colName, hideElements);
			}
		}
	}

	/**
	 * Removes each hide value from a comma-joined column value. A whole match empties the column.
	 * Otherwise the value together with its trailing ", " is cut first, then one more bare
	 * occurrence. Example: "A, B, C" hiding "B" gives "A, C".
	 */
	private static void removeHideValuesFromRow(Row aRow,String colName,Map<String,Set<String>> hideElements) throws Exception
	{
		String colVal = aRow.getString(colName);
		if(colVal == null) return;
		Set<String> hValues = hideElements.get(colName);
		Iterator<String> hVItr = hValues.iterator();
		while(hVItr.hasNext())
		{				
			String hideValue = hVItr.next();
			if(hideValue == null || hideValue.trim().isEmpty()) continue;
			if(!colVal.contains(hideValue)) continue;
			if(hideValue.equals(colVal)) 
			{
				aRow.set(colName,"");
				continue;
			}

			//Check for ", "
			int hStart = colVal.indexOf(hideValue + ", ");
			if(hStart != -1)
			{
				colVal = colVal.substring(0,hStart) + colVal.substring(hStart+hideValue.length()+2);
			}

			hStart = colVal.indexOf(hideValue);
			if(hStart != -1)
			{
				colVal = colVal.substring(0,hStart) + colVal.substring(hStart+hideValue.length());
			}
			aRow.set(colName,colVal.trim());
		}    		
	}

	/**
	 * True when some group_id "in" filter lists a group whose name equals the hide value.
	 */
	private static boolean isHideValueInGroupFilter(Context ctx,ReportQuery query,String hideValue) throws Exception
	{
		List<ReportFilter> fltrList = query.getFilters();
		Iterator<ReportFilter> fltrItr = fltrList.iterator();
		while(fltrItr.hasNext())
		{
			ReportFilter rpFltr = fltrItr.next();

			if("group_id".equals(rpFltr.getFilterField()) && "in".equals(rpFltr.getFilterType()))
			{
				//Get group names for the query
				Rows gNames = ReportingDAL.getGroupNamesByIds(ctx,rpFltr.getFilterValue());
				Iterator<Row> gNItr = gNames.iterator();
				while(gNItr.hasNext())
				{
					Row gRow = gNItr.next();
					String gName = gRow.getString("group-name");
					if(hideValue.equals(gName))
						return true;
				}

			}
		}

		return false;
	}

	/**
	 * Rows with an empty merge column are passed through as they are. All other rows have hide
	 * values removed first and are then folded into earlier rows that match them.
	 */
	private static Rows mergeHideRows(Rows inputRows,String columnToMerge,Set<String> hideValues) throws Exception
	{
		List<Row> result =  new ArrayList<Row>();

		Iterator<Row> iItr = inputRows.iterator();
		while(iItr.hasNext())
		{
			Row aRow = iItr.next();
			String mergeElementValue = aRow.getString(columnToMerge);
			//If the value for the merge element is null or empty then keep the row as is without further processing.
			if(mergeElementValue == null || mergeElementValue.isEmpty())
			{
				result.add(aRow);
				continue;
			}

			if(hideValues != null && !hideValues.isEmpty())
			{
				Map<String,Set<String>> hideElements =  new HashMap();
				hideElements.put(columnToMerge,hideValues);
				removeHideValuesFromRow(aRow,columnToMerge,hideElements);
			}

			result = mergeRow(result,aRow,columnToMerge);
		}

		Rows rRows = Rows.getRows(result);
		rRows.setMaxRows(ConfigProperty.dbMaxRows*50);
		return rRows;
	}

	/**
	 * Folds the row into the first earlier row that has the same columns and the same values in
	 * every column except the merge column, joining the merge values with ", ". Example: "X" and
	 * "Y" become "X, Y". If no earlier row matches, the row is appended.
	 */
	private static List<Row> mergeRow(List<Row> inputRows,Row mergeRow,String columnToMerge) throws Exception
	{
		boolean differencesFound =  false;

		Iterator<Row> iItr = inputRows.iterator();
		while(iItr.hasNext())
		{			
			differencesFound = false;
			Row iRow =  iItr.next();

			//If the number of columns or column values do not match then ignore it for merge.
			if(iRow.columns().length != mergeRow.columns().length || iRow.values().length != mergeRow.values().length)
				continue;

			//Compare all the row values except the merge elements
			Map<String, String> iMap =  iRow.getResultMap();
			Map<String, String> mMap =  mergeRow.getResultMap();

			Set<String> iKeys = iMap.keySet();
			Set<String> mKeys = mMap.keySet();
			if(iKeys.containsAll(mKeys) && mKeys.containsAll(iKeys))
			{
				iMap.remove(columnToMerge);
				mMap.remove(columnToMerge);

				if(!iMap.equals(mMap))
				{
					differencesFound = true;
				}
			}
			else
			{
				//There are differences.
				differencesFound = true;
			}

			//If the two rows match then merge if the values are different. 
			if(!differencesFound)
			{
				// The same or a blank merge value still counts as matched, so the row is dropped
				// without adding anything.
				if(!iRow.getString(columnToMerge).equals(mergeRow.getString(columnToMerge))
						&& !mergeRow.getString(columnToMerge).trim().equals(""))
				{
					String combinedValue = iRow.getString(columnToMerge).trim();
					//Check for empty values, the previous condition is not applicable when it is first time. 
					if(!combinedValue.equals("")) combinedValue = combinedValue + ", ";
					combinedValue = combinedValue + mergeRow.getString(columnToMerge);

					iRow.set(columnToMerge,combinedValue);
				}
				return inputRows;
			}
		}

		//The current row does not have any merge candidates, add it as is.
		inputRows.add(mergeRow);
		return inputRows;
	}

	private static class UpdateReportDescriptor extends ActionHandler
	{
		public String getName() { return "report-dw-update"; }
		public int getUpdate() { return 0; }
		public long getAccess() { return 4L; }
		public String getModuleId() { return "REPORTMANAGER"; }

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			Id user = ctx.getUser();
			// The owner is always set to the calling user, which overrides any owner-id sent in
			// the request.
			req.set(ReportDescriptor.OWNER_ID,user);
			ReportDescriptor report = new ReportDescriptor( req );
			ctx.update(report);
		}
	}

	private static class ReportInfo extends ActionHandler
	{
		public String getName() { return "report-dw-info"; }
		public int getUpdate() { return 1; }
		public long getAccess() { return 4L; }
		public String getModuleId() { return "REPORTMANAGER"; }

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			Id user = ctx.getUser();
			req.set(ReportDescriptor.OWNER_ID,user);
			ReportDescriptor report = new ReportDescriptor(req);
			Row reportInfo = ctx.fetch(report);
			resp.add("report",reportInfo);
		}
	}

	private static class ReportDelete extends ActionHandler
	{
		public String getName() { return "report-dw-delete"; }
		public int getUpdate() { return 1; }
		public long getAccess() { return 4L; }
		public String getModuleId() { return "REPORTMANAGER"; }

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			Id user = ctx.getUser();
			req.set(ReportDescriptor.OWNER_ID,user);
			Id reportId =  ReportingDAL.getReportId(ctx,req.getId(ReportDescriptor.OWNER_ID),req.getString(ReportDescriptor.NAME));
			req.set(ReportDescriptor.ID,reportId);
			ReportDescriptor report = new ReportDescriptor(req);			
			ctx.delete(report);
		}
	}

	private static class ReportList extends ActionHandler
	{
		public String getName() { return "report-dw-list"; }
		public int getUpdate() { return 1; }
		public long getAccess() { return 4L; }
		public String getModuleId() { return "PRINCIPAL"; }

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			Id user = ctx.getUser();
			req.set(ReportDescriptor.OWNER_ID,user);

			resp.add("report-dw-list","report",ReportingDAL.getReportList(ctx,user));
		}
	}

}
