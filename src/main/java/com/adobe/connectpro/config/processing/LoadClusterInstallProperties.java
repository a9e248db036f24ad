/*
 * Holds fixed name tables: dollar-delimited tokens, component names in their mixed case, inner
 * component names, and the maps linking them. INSTALLABLE_MAP and INSTALLABLE_COMPONENT_MAP map
 * nine components between name and token in both directions. INSTALLABLE_COMPONENT_LOWER_CASE_MAP
 * turns a token into the lower-case name that keys INSTALLABLE_INNER_COMPONENT_MAP, which lists
 * that component's inner components. Static initializers run in source order and several read
 * tables filled by earlier ones, so declarations and blocks must keep their relative order.
 * getTempDir picks a directory for temporary files.
 */
package com.adobe.connectpro.config.processing;

import com.adobe.connectpro.config.utils.IOUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LoadClusterInstallProperties {

    private static final long serialVersionUID = 1L;

    /**
     * Each *_VAR value is a token wrapped in "$"; the nine component tokens are the keys of
     * INSTALLABLE_COMPONENT_MAP, while the adaptor tokens are not entered in any map in this
     * class.
     */
    public static final String CPS_VAR         = "$install_cps$";
    public static final String BAMA_VAR        = "$install_bama$";

    //Addition Elements
    public static final String CQ_AUTH_VAR = "$install_cqauthor$";
    public static final String CQ_PUB_VAR = "$install_cqpub$";

    public static final String FMSS_VAR = "$install_fmss$";

    public static final String WEBINAR_VAR = "$install_webinar$";

    public static final String SALESDASHBOARD_VAR = "$install_salesdashboard$";

    public static final String FMG_VAR = "$install_fmg$";

    public static final String PREMIEREEMEA_VAR = "$install_premiereemea$";
    public static final String PREMIERENA_VAR = "$install_premierena$";
    public static final String AVAYA_VAR = "$install_avaya$";
    public static final String CISCO_VAR = "$install_cisco$";
    public static final String INTERCALL_VAR = "$install_intercall$";
    public static final String ARKADIN_VAR = "$install_arkadin$";
    public static final String MEETINGONE_VAR = "$install_meetingone$";
    public static final String MEETINGONEEMEA_VAR = "$install_meetingoneemea$";
    public static final String PRES_VAR         = "$install_presence$";


    public static final String SERVICE_PSWD_VAR         = "$SERVICE_PASSWORD$";

    public static final String FMG_GLOBAL_ADDRESS_VAR = "$fmg_global_address$";

    public static final String EXTERNAL_HOST = "$external_host$";

    public static final String SERVICE_ACCOUNT_VAR = "$SERVICE_ACCOUNT$";


    public static final String HOST_ATTR = "external";
    public static final String SYSTEM_USER = "systemuser";
    public static final String SYSTEM_PSWD = "systempassword";
    public static final String INTERNAL_SERVER = "internal";

    public static final String INSTALL_SERVER = "installserver";

    /**
     * These mixed-case names key INSTALLABLE_MAP as written but key
     * INSTALLABLE_INNER_COMPONENT_MAP only lower-cased, so a lookup must use the case the target
     * map holds.
     */
    public static final String CPS_XML         = "CPS";
    public static final String FMG_XML         = "FMG";
    public static final String BAMA_XML        = "BAMA";

    public static final String CQ_AUTH_XML = "CQAuthor";
    public static final String CQ_PUB_XML = "CQPub";

    public static final String FMSS_XML = "FMSS";

    public static final String WEBINAR_XML = "Webinar";

    public static final String SALESDASHBOARD_XML = "SalesDashBoard";

    public static final String CISCO_XML = "Cisco";
    public static final String AVAYA_XML = "Avaya";

    public static final String PREMIERENA_XML = "PremiereNA";
    public static final String PREMIEREEMEA_XML = "PremiereEMEA";

    public static final String MEETINGONE_XML = "MeetingOne";



    public static final String MEETINGONEEMEA_XML = "MeetingOneemea";

    public static final String INTERCALL_XML = "Intercall";
    public static final String ARKADIN_XML ="Arkadin";
    public static final String PRES_XML   = "PresenceServer";

    /**
     * Already lower case, so the toLowerCase calls made on them in the CPS block leave them
     * unchanged.
     */
    public static final String FMS = "fms";
    public static final String TOMCAT = "tomcat";
    public static final String TELEPHONYSERVICE = "telephonyservice";
    public static final String ACPMONITOR = "acpmonitor";
    public static final String MSSQL = "mssql";
    public static final String DBSCRIPTS = "dbscripts";
    public static final String CPSHELP = "cpshelp";
    public static final String FLASHPAPER = "flashpaper";
    public static final String ADDINS = "addins";
    public static final String PRESENTER = "presenter";
    public static final String FONTS = "fonts";
    public static final String HOSTEDMANAGER = "hostedmanager";
    public static final String SALESDASHBOARD = "salesdashboard";
    /**
     * Holds the eight adaptor names once the next static block runs, and the CPS block below reads
     * it, so that block must stay after this one.
     */
    public static final List<String> ADAPTOR_ELEMENTS             = new ArrayList<String>();

    static {
        ADAPTOR_ELEMENTS.add(AVAYA_XML);
        ADAPTOR_ELEMENTS.add(CISCO_XML);
        ADAPTOR_ELEMENTS.add(PREMIEREEMEA_XML);
        ADAPTOR_ELEMENTS.add(PREMIERENA_XML);
        ADAPTOR_ELEMENTS.add(MEETINGONE_XML);
        ADAPTOR_ELEMENTS.add(INTERCALL_XML);
        ADAPTOR_ELEMENTS.add(ARKADIN_XML);
        ADAPTOR_ELEMENTS.add(MEETINGONEEMEA_XML);

    }

    public static final Map<String, String>                           INSTALLABLE_MAP                 = new HashMap<String, String>();
    public static final Map<String, String>                           INSTALLABLE_COMPONENT_MAP       = new HashMap<String, String>();
    public static final Map<String,  String[]>                        INSTALLABLE_INNER_COMPONENT_MAP = new HashMap<String, String[]>();

    static {
        // Only the nine component names get entries, so a lookup with an adaptor name from
        // ADAPTOR_ELEMENTS returns null.
        INSTALLABLE_MAP.put(CPS_XML,  CPS_VAR);
        INSTALLABLE_MAP.put(FMG_XML,  FMG_VAR);
        INSTALLABLE_MAP.put(BAMA_XML, BAMA_VAR);
        INSTALLABLE_MAP.put(WEBINAR_XML, WEBINAR_VAR);
        INSTALLABLE_MAP.put(CQ_AUTH_XML, CQ_AUTH_VAR);
        INSTALLABLE_MAP.put(CQ_PUB_XML, CQ_PUB_VAR);
        INSTALLABLE_MAP.put(FMSS_XML,FMSS_VAR);
        INSTALLABLE_MAP.put(SALESDASHBOARD_XML,SALESDASHBOARD_VAR);
        INSTALLABLE_MAP.put(PRES_XML, PRES_VAR);
    }

    static {
        // Inverse of INSTALLABLE_MAP: each token maps back to its name, for example
        // "$install_cqauthor$" to "CQAuthor".
        INSTALLABLE_COMPONENT_MAP.put(CPS_VAR, CPS_XML);
        INSTALLABLE_COMPONENT_MAP.put(FMG_VAR, FMG_XML);
        INSTALLABLE_COMPONENT_MAP.put(BAMA_VAR, BAMA_XML);
        INSTALLABLE_COMPONENT_MAP.put(CQ_AUTH_VAR, CQ_AUTH_XML);
        INSTALLABLE_COMPONENT_MAP.put(CQ_PUB_VAR, CQ_PUB_XML);
        INSTALLABLE_COMPONENT_MAP.put(FMSS_VAR,FMSS_XML);
        INSTALLABLE_COMPONENT_MAP.put(WEBINAR_VAR, WEBINAR_XML);
        INSTALLABLE_COMPONENT_MAP.put(SALESDASHBOARD_VAR,SALESDASHBOARD_XML);
        INSTALLABLE_COMPONENT_MAP.put(PRES_VAR, PRES_XML);
    }

    //INSTALLABLE CONTENTS
    static {
        // Builds the CPS inner list: eleven fixed names followed by the eight lower-cased adaptor
        // names, 19 entries in this order.
        List<String> strings = new ArrayList<String>();
        strings.add(ACPMONITOR.toLowerCase());
        strings.add(MSSQL.toLowerCase());
        strings.add(FMS.toLowerCase());
        strings.add(CPS_XML.toLowerCase().toLowerCase());
        strings.add(DBSCRIPTS.toLowerCase());
        strings.add(CPSHELP.toLowerCase());
        strings.add(FLASHPAPER.toLowerCase());
        strings.add(ADDINS.toLowerCase());
        strings.add(PRESENTER.toLowerCase());
        strings.add(FONTS.toLowerCase());
        strings.add(TELEPHONYSERVICE.toLowerCase());
        for (String adaptorName : ADAPTOR_ELEMENTS) {
            strings.add(adaptorName.toLowerCase());
        }

        // Copied into an array because the map stores String[] values.
        String[] stringArray = new String[strings.size()];
        for (int i = 0, sz = strings.size(); i < sz; i++) {
            stringArray[i] = strings.get(i);
        }

        INSTALLABLE_INNER_COMPONENT_MAP.put(CPS_XML.toLowerCase(), stringArray);
    }

    static {
        // Most components list just their own lower-case name as their only inner component.
        INSTALLABLE_INNER_COMPONENT_MAP.put(FMG_XML.toLowerCase(), new String[] { FMG_XML.toLowerCase() });
    }

    static {
        INSTALLABLE_INNER_COMPONENT_MAP.put(FMSS_XML.toLowerCase(), new String[] { FMSS_XML.toLowerCase() });
    }

    static {
        INSTALLABLE_INNER_COMPONENT_MAP.put(CQ_AUTH_XML.toLowerCase(), new String[] { CQ_AUTH_XML.toLowerCase() });
    }

    static {
        INSTALLABLE_INNER_COMPONENT_MAP.put(CQ_PUB_XML.toLowerCase(), new String[] { CQ_PUB_XML.toLowerCase() });
    }

    //WEB INAR
    static {
        INSTALLABLE_INNER_COMPONENT_MAP.put(WEBINAR_XML.toLowerCase(), new String[] {WEBINAR_XML.toLowerCase() });
    }

    static {
        // Four inner names: "acpmonitor" also appears under "cps", and "salesdashboard" is both an
        // inner name here and a key of its own below, since SALESDASHBOARD equals
        // SALESDASHBOARD_XML lower-cased.
        INSTALLABLE_INNER_COMPONENT_MAP.put(BAMA_XML.toLowerCase(), new String[] {ACPMONITOR,HOSTEDMANAGER, SALESDASHBOARD, BAMA_XML.toLowerCase() });
    }

    static {
        INSTALLABLE_INNER_COMPONENT_MAP.put(SALESDASHBOARD_XML.toLowerCase(), new String[] {SALESDASHBOARD_XML.toLowerCase() });
    }

    // PRESENCE
     static {
            INSTALLABLE_INNER_COMPONENT_MAP.put(PRES_XML.toLowerCase(), new String[] {PRES_XML.toLowerCase() });
     }

    /**
     * Declared after the blocks that fill INSTALLABLE_COMPONENT_MAP, so that map is complete when
     * the next block copies it; moving this field or that block earlier would copy fewer or no
     * entries.
     */
    public static final Map<String, String>                           INSTALLABLE_COMPONENT_LOWER_CASE_MAP = new HashMap<String, String>();

    static {
        // Maps each token to its lower-cased name, for example "$install_presence$" to
        // "presenceserver"; all nine results are keys of INSTALLABLE_INNER_COMPONENT_MAP, so going
        // from token to inner components takes two lookups.
        for (Iterator<String> sItr = INSTALLABLE_COMPONENT_MAP.keySet().iterator(); sItr.hasNext();) {

            String name = sItr.next();
            INSTALLABLE_COMPONENT_LOWER_CASE_MAP.put(name, INSTALLABLE_COMPONENT_MAP.get(name).toLowerCase());
        }
    }

    // Falls back to a temp directory under the user's home when workingDir is not writable
    public static String getTempDir(String workingDir){
           // user.home is read on every call but used only when the working directory is not
           // writable.
           String tempPath =System.getProperty("user.home");
           if(!IOUtil.canWrite( new File(workingDir))){
                 // java.io.File accepts the forward-slash sub-path on any platform, and mkdirs
                 // creates every missing level of it.
                 File Test = new File(tempPath,"Local Settings/Temp/AdobeConnect");
           Test.mkdirs();
           return Test.getAbsolutePath();
           }
           // A writable working directory comes back exactly as passed in.
           return workingDir;
     }

}
