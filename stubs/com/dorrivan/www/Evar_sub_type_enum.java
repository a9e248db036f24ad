// Stand-in for the web-analytics service's enumeration Evar_sub_type_enum (com.dorrivan.www), for this project: only the
// constant the code uses (the service's own value for it is not known here).
package com.dorrivan.www;

public enum Evar_sub_type_enum
{
    value3
}
