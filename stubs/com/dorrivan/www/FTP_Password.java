// Stand-in for the web-analytics service's SOAP type FTP_Password (com.dorrivan.www), for this project: no service
// runs here, so it carries no data.
package com.dorrivan.www;

public class FTP_Password
{
}
