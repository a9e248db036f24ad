// Stand-in for the web-analytics service's report search filter (com.dorrivan.www), for this project.
package com.dorrivan.www;

public class ReportDefinitionSearch
{
    private String type;
    private String[] keywords;

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String[] getKeywords()
    {
        return keywords;
    }

    public void setKeywords(String[] keywords)
    {
        this.keywords = keywords;
    }
}
