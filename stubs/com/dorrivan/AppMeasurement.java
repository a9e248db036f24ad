// Stand-in for the web-analytics service's measurement client (com.dorrivan), for this project: holds the
// tracking variables the code sets; with no analytics service here, track() sends nothing.
package com.dorrivan;

public class AppMeasurement
{
    public String account;
    public String trackingServer;
    public String visitorNamespace;
    public boolean debugTracking;
    public boolean trackClickMap;
    public String pageName;
    public String pageURL;
    public String charSet;
    public String currencyCode;
    public String campaign;
    public String events;
    public String eVar1;
    public String eVar2;
    public String eVar3;
    public String eVar4;
    public String eVar5;
    public String eVar6;
    public String eVar7;
    public String eVar8;

    /** Sends the tracking request for the variables set. */
    public void track()
    {
    }
}
