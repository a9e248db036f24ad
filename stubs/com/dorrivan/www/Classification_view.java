// Stand-in for the web-analytics service's SOAP type Classification_view (com.dorrivan.www), for this project: no service
// runs here, so it carries no data.
package com.dorrivan.www;

public class Classification_view
{
}
