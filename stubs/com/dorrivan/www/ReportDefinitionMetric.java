// Stand-in for the web-analytics service's report metric (com.dorrivan.www), for this project.
package com.dorrivan.www;

public class ReportDefinitionMetric
{
    private String id;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }
}
