// Stand-in for the web-analytics service's SOAP locator (com.dorrivan.www), for this project. No service
// runs here: the port it gives keeps its endpoint address property, and every operation on it fails with
// a RemoteException as an unreachable service would.
package com.dorrivan.www;

import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.rpc.ServiceException;
import javax.xml.rpc.Stub;

public class DorrivanWebServiceLocator
{
    public DorrivanWebServicePortType getDorrivanWebServicePort() throws ServiceException
    {
        final Map<String, Object> properties = new HashMap<>();
        return (DorrivanWebServicePortType) Proxy.newProxyInstance(DorrivanWebServicePortType.class.getClassLoader(),
                new Class<?>[] { DorrivanWebServicePortType.class, Stub.class }, (proxy, method, args) -> {
                    switch (method.getName())
                    {
                        case "_setProperty":
                            properties.put((String) args[0], args[1]);
                            return null;
                        case "_getProperty":
                            return properties.get(args[0]);
                        case "_getPropertyNames":
                            return properties.keySet().iterator();
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "toString":
                            return "DorrivanWebServicePort";
                        default:
                            throw new RemoteException("No web-analytics service at " + properties.get(Stub.ENDPOINT_ADDRESS_PROPERTY)
                                    + " for " + method.getName());
                    }
                });
    }
}
