/*
 * Migrates configuration values held in a ValueHolder when upgrading from an older version. The
 * old version string is turned into one number, and each conversion whose threshold that number
 * falls under runs, in ascending order, against the same holder, so a very old install goes
 * through several conversions one after another. Conversions look values up by a colon-joined key
 * whose two parts match the first two arguments of the Value constructor; they change values in
 * place, add missing ones, or remove them. c8PathMigration separately rewrites one segment of a
 * Windows-style path.
 */
package com.adobe.connectpro.config.update;

import com.adobe.connectpro.config.processing.Value;
import com.adobe.connectpro.config.processing.ValueHolder;
import com.adobe.connectpro.config.utils.InstallLogger;

import java.util.logging.Level;

public class UpgradeMigrations {

    public static void upgradeExistingProperties(ValueHolder holder, String oldVersion, String connectType) {
        if (oldVersion == null) {
            return;
        }

        // The version needs at least three dot-separated numeric parts; fewer parts or a
        // non-number throws. For example, "8.1.0" becomes 800 + 10 + 0 = 810.
        String[] parts = oldVersion.split("\\.");
        int hun = Integer.parseInt(parts[0]) * 100;
        int tens = Integer.parseInt(parts[1]) * 10;
        int ones = Integer.parseInt(parts[2]);

        int oldVer = hun + tens + ones;

        // The first two checks use "<" and the rest use "<=". For example, 751 skips convert751
        // but runs convert752 onward, and 810 runs only convert810 and convert820.
        if (oldVer < 751) {
            convert751(holder, connectType);
        }

        if (oldVer < 752) {
            convert752(holder, connectType);
        }
        
        if(oldVer<=800){
            convert800(holder, connectType);
        }
        if(oldVer<=810){
            convert810(holder, connectType);
        }
        if(oldVer<=820){
            convert820(holder, connectType);
        }
    }

    private static void convert752(ValueHolder holder, String connectType) {
    }
    
    /**
     * Applies to hosted installs only. It sets each of the three values, or adds the value when it
     * is missing.
     */
    private static void convert800(ValueHolder holder, String connectType){
        if("hosted".equalsIgnoreCase(connectType)){
            Value value = holder.getValue("premierena:number-mask");
            if (value != null) {
                value.setValue("true");
            } else {
                value = new Value("premierena", "number-mask", "true");
                holder.addValue(value);
            }
            value = holder.getValue("premiereemea:number-mask");
            if (value != null) {
                value.setValue("true");
            } else {
                value = new Value("premiereemea", "number-mask", "true");
                holder.addValue(value);
            }

            value = holder.getValue("premierena:telephone-number-hint-format");
            if (value != null) {
                value.setValue("E164");
            } else {
                value = new Value("premierena", "telephone-number-hint-format", "E164");
                holder.addValue(value);
            }
        }
    }
    
    /**
     * Runs for every connect type. It only rewrites a command that still points under
     * TelephonyService, such as the one convert751 sets, which runs first for older versions.
     */
    private static void convert820(ValueHolder holder, String connectType){
        Value value = holder.getValue("meetingone:m1.connect.sshdownload.cmd");
        if( value!= null && value.getValue()!=null){
            if(value.getValue().contains("TelephonyService")){
                value.setValue("${app.root}/web/WEB-INF/lib/psftp.exe {0} {1} {2} {3}");
            }
        }        
    }

    /**
     * Removes both cps entries whatever the connect type.
     */
    private static void convert810(ValueHolder holder, String connectType){
        holder.removeValue("cps", "install_backup_path");
        holder.removeValue("cps", "install_dir");
    }
    
    private static void convert751(ValueHolder holder, String connectType) {
        // Any existing command is overwritten; a missing one is not added.
        Value value = holder.getValue("meetingone:m1.connect.sshdownload.cmd");
        if (value != null) {
            value.setValue("{home}/TelephonyService/web/WEB-INF/lib/psftp.exe {0} {1} {2} {3}");
        }

        value = holder.getValue("intercall:INTERCALL_EMEA_COUNTRY_CODES");
        if (value != null) {
            value.setValue("UK;FR;DE;IT;ES;AU;AT;BE;CN;IN;IE;IT;JP;RU;CH;US");
        }
        value = holder.getValue("avaya:AVAYA_AUDIO_CONVERTER_PATH");
        if (value != null) {
            value.setValue("${app.root}/util/avaya/");
        }

        // move the callback to the servlet path on the fixed port
        value = holder.getValue("intercall:INTERCALL_CLIENT_CALLBACK_URL");
        // The callback URL is changed only for installs that are not hosted and only for http and
        // https URLs; other values stay as they are.
        if (value != null) {
            String val = value.getValue();
            if(!"hosted".equalsIgnoreCase(connectType) && val!=null){
                if(val.startsWith("https:")){
                    String[] split = val.split(":");
                    if(split.length == 3){
                        int index = split[2].indexOf("/");
                        String port = split[2].substring(0, index);
                        String newVal = val.replace(port, "9443");
                        newVal = newVal.replace("/services/CCAPICallbackSOAP", "/servlet/intercall/CCAPICallbackSOAP");
                        value.setValue(newVal);   
                        InstallLogger.getInstance().log(UpgradeMigrations.class, Level.INFO, "Convert on "+(value.getCommonName()) + " value:"+val+" -> "+newVal);
                    } else{
                        String newVal = val.replace("/services/CCAPICallbackSOAP", ":9443/servlet/intercall/CCAPICallbackSOAP");
                        value.setValue(newVal);                    
                        InstallLogger.getInstance().log(UpgradeMigrations.class, Level.INFO, "Convert on "+(value.getCommonName()) + " value:"+val+" -> "+newVal);
                    }
                } else if(val.startsWith("http:")){
                    // Same handling as https, with 9080 as the port.
                    String[] split = val.split(":");
                    if(split.length == 3){
                        int index = split[2].indexOf("/");
                        String port = split[2].substring(0, index);
                        String newVal = val.replace(port, "9080");
                        newVal = newVal.replace("/services/CCAPICallbackSOAP", "/servlet/intercall/CCAPICallbackSOAP");
                        value.setValue(newVal);
                        InstallLogger.getInstance().log(UpgradeMigrations.class, Level.INFO, "Convert on "+(value.getCommonName()) + " value:"+val+" -> "+newVal);
                    } else{
                        String newVal = val.replace("/services/CCAPICallbackSOAP", ":9080/servlet/intercall/CCAPICallbackSOAP");
                        value.setValue(newVal);                    
                        InstallLogger.getInstance().log(UpgradeMigrations.class, Level.INFO, "Convert on "+(value.getCommonName()) + " value:"+val+" -> "+newVal);
                    }
                }
            }
        }

    }

    /**
     * Replaces every backslash-separated "appserv\web\common" with "appserv\common"; a path
     * written with forward slashes is returned unchanged.
     */
    public static String c8PathMigration(String path) {
        if (path.contains("appserv\\web\\common")) {
            path = path.replace("appserv\\web\\common", "appserv\\common");
        }
        return path;
    }
}
