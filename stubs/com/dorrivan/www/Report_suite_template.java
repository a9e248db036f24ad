// Stand-in for the web-analytics service's SOAP type Report_suite_template (com.dorrivan.www), for this project: no service
// runs here, so it carries no data.
package com.dorrivan.www;

public class Report_suite_template
{
}
