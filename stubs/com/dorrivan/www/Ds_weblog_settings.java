// Stand-in for the web-analytics service's SOAP type Ds_weblog_settings (com.dorrivan.www), for this project: no service
// runs here, so it carries no data.
package com.dorrivan.www;

public class Ds_weblog_settings
{
}
