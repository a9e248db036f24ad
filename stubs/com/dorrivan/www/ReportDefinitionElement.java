// Stand-in for the web-analytics service's report element (com.dorrivan.www), for this project.
package com.dorrivan.www;

public class ReportDefinitionElement
{
    private String id;
    private Integer top;
    private ReportDefinitionSearch search;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public Integer getTop()
    {
        return top;
    }

    public void setTop(int top)
    {
        this.top = top;
    }

    public ReportDefinitionSearch getSearch()
    {
        return search;
    }

    public void setSearch(ReportDefinitionSearch search)
    {
        this.search = search;
    }
}
