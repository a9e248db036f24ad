/*
 * Builds one Content-Security-Policy header value from configuration and hands it out through a
 * single shared instance. The header is assembled on the first call to getCSPHeader and cached in
 * the instance, so every later call returns the same text. Changes to ConfigProperty made after
 * that first call do not show up in the header.
 */
package com.lanvadex.airspeed.servlet;

import com.lanvadex.airspeed.main.ConfigProperty;

public class CSPHandler
{
    public static CSPHandler _INST;
    private String cspPolicy = "";

    /* Private constructor prevents instantiation from other classes */
    private CSPHandler()
    {
    }

    /**
     * CSPInstanceHelper is loaded on the first execution of CSPHandler.getInstance() or the first access to
     * CSPInstanceHelper._INST, not before.
     */
    private static class CSPInstanceHelper {

        /**
         * The holder class is initialised by the JVM only when this field is first read, which
         * gives lazy creation of the single instance without explicit locking.
         */
        private static final CSPHandler _INST = new CSPHandler();
    }

    public static CSPHandler getInstance() {

        return CSPInstanceHelper._INST;
    }

    public String getCSPHeader(){

        // An empty string marks "not built yet", so the full build runs on the first call and is
        // skipped after that.
        if(cspPolicy.isEmpty()){

            // The admin protocol is lowercased and joined directly to the admin host, so the
            // configured protocol value must already carry whatever separator the host needs.
            String whitelistedDomain = ConfigProperty.adminProtocol.toLowerCase() + ConfigProperty.adminHost;

            if(!ConfigProperty.contentSecurityPolicyWhitelistedDomain.isEmpty()){
                // The configured extra domains are comma separated, while CSP source lists are
                // space separated, so "x,y" becomes "x y" before it is appended.
                whitelistedDomain += " " + ConfigProperty.contentSecurityPolicyWhitelistedDomain.replace(",", " ").trim();
            }

            String contentSecurityPolicyHeader = " default-src 'self' 'unsafe-inline' 'unsafe-eval' 'wasm-eval'" +" "+ whitelistedDomain+"; " ;

            if(ConfigProperty.contentSecurityPolicyFlag == 1){

                // Only the exact flag value 1 adds the report endpoint; any other value leaves
                // reporting out.
                contentSecurityPolicyHeader += " report-uri /csp/report; ";
            }

            // Script source
            if(ConfigProperty.enableContentSecurityPolicyScriptSource){

                contentSecurityPolicyHeader += " script-src 'self' 'unsafe-inline' 'unsafe-eval' 'wasm-eval'" +" "+ whitelistedDomain + "; ";
                contentSecurityPolicyHeader += " script-src-elem 'self' 'unsafe-inline' 'unsafe-eval' 'wasm-eval'" +" "+ whitelistedDomain + "; ";
            }

            // Style source
            if(ConfigProperty.enableContentSecurityPolicyStyleSource){

                contentSecurityPolicyHeader += " style-src 'self' 'unsafe-inline' "+ whitelistedDomain + "; ";
                contentSecurityPolicyHeader += " style-src-elem 'self' 'unsafe-inline' "+ whitelistedDomain + "; ";
            }

            // connect source
            if(ConfigProperty.enableContentSecurityPolicyConnectSource){
                contentSecurityPolicyHeader += " connect-src 'self' ws: wss: "+ whitelistedDomain + "; ";
            }

            // Image source
            if(ConfigProperty.enableContentSecurityPolicyImageSource){
                contentSecurityPolicyHeader += " img-src 'self' data: * "+ whitelistedDomain + "; ";
            }

            // Font source
            if(ConfigProperty.enableContentSecurityPolicyFontSource){
                contentSecurityPolicyHeader += " font-src 'self' data: * "+ whitelistedDomain + "; ";
            }

            cspPolicy = contentSecurityPolicyHeader;
        }

        return cspPolicy;
    }
}
