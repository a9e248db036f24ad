// Stand-in for the web-analytics service's SOAP type Correlation_size_enum (com.dorrivan.www), for this project: no service
// runs here, so it carries no data.
package com.dorrivan.www;

public class Correlation_size_enum
{
}
