package com.lanvadex.breeze.DorrivanWrapper;

import com.lanvadex.airspeed.StatusException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Company and report-suite administration on the web-analytics service, through a
 * DorrivanFunctionCaller. Method and parameter names follow the service's port operations
 * (companyGetEndpoint(company), companyGetTrackingServer(rsid), companyGetReportSuites,
 * reportSuiteCreate(rsid, site_title, ...)).
 */
public class DorrivanAdministration
{
    /**
     * Method names as the service expects them in the method query parameter.
     */
    private static String Company_Get_Endpoint = "Company.GetEndpoint";
    private static String Company_Get_Tracking_Server = "Company.GetTrackingServer";
    private static String Company_Get_Report_Suites = "Company.GetReportSuites";
    private static String Report_Suite_Create = "ReportSuite.Create";

    DorrivanFunctionCaller m_functionCaller;

    public DorrivanAdministration(DorrivanFunctionCaller caller)
    {
        m_functionCaller = caller;
    }

    /** The API endpoint that serves the company; the reply is a JSON string. */
    public String getEndPointForCompany(String companyName) throws IOException, JSONException, StatusException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("company", companyName);
        // nextValue parses the reply as one JSON value. A quoted reply such as "\"abc\"" yields
        // abc without quotes, and an object yields its JSON text.
        String response = m_functionCaller.callMethod(Company_Get_Endpoint, new JSONObject(params).toString());
        return new JSONTokener(response).nextValue().toString();
    }

    /** The report suite's tracking server data as the JSON text the service returns ("tracking_server", "namespace"). */
    public String getTrackingServerData(String reportSuite) throws IOException, StatusException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("rsid", reportSuite);
        // The reply text is returned as it came, without parsing.
        return m_functionCaller.callMethod(Company_Get_Tracking_Server, new JSONObject(params).toString());
    }

    /** The ids of the company's report suites. */
    public String[] GetReportSuites() throws IOException, JSONException, StatusException
    {
        // Expects {"report_suites":[{"rsid":...},...]}. A missing key or rsid throws
        // JSONException, and an empty array gives an empty result.
        String response = m_functionCaller.callMethod(Company_Get_Report_Suites, new JSONObject().toString());
        JSONArray suites = new JSONObject(response).getJSONArray("report_suites");
        String[] rsids = new String[suites.length()];
        for (int i = 0; i < suites.length(); i++)
        {
            rsids[i] = suites.getJSONObject(i).getString("rsid");
        }
        return rsids;
    }

    /** Asks for a new report suite; true when the service accepts the request (reply "true"). */
    public boolean CreateNewReportSuite(String reportSuiteId, String siteTitle) throws IOException, StatusException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("rsid", reportSuiteId);
        params.put("site_title", siteTitle);
        // parseBoolean ignores case. Any reply other than "true", such as "1" or an error text,
        // gives false.
        return Boolean.parseBoolean(m_functionCaller.callMethod(Report_Suite_Create, new JSONObject(params).toString()));
    }
}
