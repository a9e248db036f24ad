// Stand-in for the web-analytics service's SOAP type Finding_method (com.dorrivan.www), for this project: no service
// runs here, so it carries no data.
package com.dorrivan.www;

public class Finding_method
{
}
