// Stand-in for the web-analytics service's report description (com.dorrivan.www), for this project: the
// fields callers set, with getters so that org.json writes them into a request body.
package com.dorrivan.www;

public class ReportDescription
{
    private String reportSuiteID;
    private String dateFrom;
    private String dateTo;
    private ReportDefinitionMetric[] metrics;
    private ReportDefinitionElement[] elements;

    public String getReportSuiteID()
    {
        return reportSuiteID;
    }

    public void setReportSuiteID(String reportSuiteID)
    {
        this.reportSuiteID = reportSuiteID;
    }

    public String getDateFrom()
    {
        return dateFrom;
    }

    public void setDateFrom(String dateFrom)
    {
        this.dateFrom = dateFrom;
    }

    public String getDateTo()
    {
        return dateTo;
    }

    public void setDateTo(String dateTo)
    {
        this.dateTo = dateTo;
    }

    public ReportDefinitionMetric[] getMetrics()
    {
        return metrics;
    }

    public void setMetrics(ReportDefinitionMetric[] metrics)
    {
        this.metrics = metrics;
    }

    public ReportDefinitionElement[] getElements()
    {
        return elements;
    }

    public void setElements(ReportDefinitionElement[] elements)
    {
        this.elements = elements;
    }
}
