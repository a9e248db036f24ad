/*
 * Holds one configuration property, identified by section and common name, as parallel lists of
 * names and values. It is built from a property XML element, a "~"-delimited database row or
 * direct arguments, and is turned back into XML by getElement and into JDBC batch entries by
 * delete, insert and createUpdateStmt. A static map of property definitions, loaded once when the
 * class loads, decides whether a property is a password. Password values are decrypted when read
 * from XML or a row and encrypted when written out. The increment and server flags shape the
 * database row names and skip database writes. The multiple flag chooses between element text and
 * child value elements.
 */
package com.adobe.connectpro.config.processing;

import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.DOMUtil;
import com.adobe.connectpro.config.utils.ErrorCodes;
import com.adobe.connectpro.config.utils.InstallLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.w3c.dom.Element;

public class Value {

    /**
     * Kept as given by the element constructor and setSection, but lower-cased by the other
     * constructors; getKey lower-cases it again, so lookups do not depend on case.
     */
    private String section;


    public boolean isIncrement() {
        return increment;
    }


    public boolean isServer() {
        return server;
    }

    /**
     * Parallel lists: names.get(i) pairs with values.get(i), and loops over names.size() read
     * values at the same index, so both must grow and shrink together.
     */
    private List<String> names = new ArrayList<String>();
    private List<String> values = new ArrayList<String>();
    private String commonName;
    private boolean increment = false;
    private boolean server = false;
    private boolean password = false;
    public boolean isPassword() {
        return password;
    }

    public void setPassword(boolean password) {
        // A true argument is kept, but false is replaced by the definition lookup, so a property
        // defined as a password cannot be cleared to false here.
        this.password = password ? password : needsEncryption(section,commonName);
    }

    public void setServer(boolean server) {
        this.server = server;
    }



    /**
     * Looked up with upper-cased "SECTION:NAME" keys by needsEncryption and isDelete.
     */
    private static Map<String, Element> propertyDef;



    static {
        // A failure is logged and not rethrown, so the class still loads with propertyDef left
        // null.
        try{
            PropertyHandler handler = new PropertyHandler();
            propertyDef=handler.getPropertyElementMap();
        }catch(Exception e){
            InstallLogger.getInstance().log(Value.class, Level.SEVERE, e);
        }


    }

    /**
     * Replaces the value only when exactly one is held; with zero or several entries it logs
     * instead, masking the value as "****" for passwords.
     */
    public void setValue(String value){
        if(values.size() == 1){
            values.set(0, value);
        }else{
            InstallLogger.getInstance().log(this.getClass(), Level.INFO, "Invalid attempt to set value: "+(password ? "****" : value)+" name: " + commonName);
        }
    }

    public void setNames(List<String> names) {
        this.names = names;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    public void setIncrement(boolean increment) {
        this.increment = increment;
    }

    /**
     * When true, getElement writes every name/value pair as a child element instead of one text
     * value.
     */
    private boolean multiple = false;

    /**
     * Missing isincrement or isserver attributes give false through Boolean.valueOf. Non-blank
     * element text becomes a single value named by the common name. Blank text with child "value"
     * elements gives one pair per child and sets multiple. Blank text with no children falls
     * through to a single blank or null value.
     */
    public Value(Element element) throws ConfigException{
        increment = Boolean.valueOf(DOMUtil.getAttributeValue(element, "isincrement"));
        server = Boolean.valueOf(DOMUtil.getAttributeValue(element, "isserver"));
        section = DOMUtil.getAttributeValue(element, "section");
        commonName = DOMUtil.getAttributeValue(element, "commonname");
        boolean needsEncryption = needsEncryption(section, commonName);
        String value = DOMUtil.getTextForNode(element);
        if(value == null || value.trim().length() ==0){
            String name = null;
            Element[] elements = DOMUtil.getChildElements(element, "value");
            if(elements.length > 0){
                for(Element valueElement : elements) {
                    name = DOMUtil.getAttributeValue(valueElement, "name");
                    names.add(name);
                    value = DOMUtil.getTextForNode(valueElement);
                    // A value counts as a password if its definition says so or it starts with the
                    // "#V1#" marker, and it is decrypted before it is stored.
                    if(needsEncryption || (value != null && value.startsWith("#V1#"))){
                        password = true;
                        value = PropertyConstants.decryptProperties(value);
                    }
                    values.add(value);
                }
                multiple = true;
                return;
            }
        }
        names.add(commonName);
        if(needsEncryption || (value != null && value.startsWith("#V1#"))){
            password = true;
            value = PropertyConstants.decryptProperties(value);
        }
        values.add(value);
    }

    /**
     * Expects at least six fields: section~name~value~increment~server~commonName. Because split
     * drops trailing empty fields, a row with an empty last field also throws
     * ArrayIndexOutOfBoundsException.
     */
    public Value(String valueRow) throws ConfigException{ //should get the delimited string containing the values from the table

        String[] valuesStr = valueRow.split("~");
        section = valuesStr[0].toLowerCase();
        String name = valuesStr[1];

        names.add(name);
        String value = valuesStr[2];
        increment = Boolean.valueOf(valuesStr[3]);
        server = Boolean.valueOf(valuesStr[4]);
        // For example, name "Port" with common name "port" sets multiple, because the name is
        // compared case-sensitively with the lower-cased common name.
        multiple = increment || server;
        commonName = valuesStr[5].toLowerCase();
        if(!commonName.equals(name))
            multiple = true;
        boolean needsEncryption = needsEncryption(section, commonName);
        if(needsEncryption || (value != null && value.startsWith("#V1#"))) {
            password = true;
            value = PropertyConstants.decryptProperties(value);
        }
        values.add(value);

    }

    /**
     * The value is stored as given, not decrypted; only the password flag comes from the
     * definitions. The common name keeps the name's case.
     */
    public Value(String section, String name ,   String value){
        this.section = section.toLowerCase();
        names.add(name);
        values.add(value);
        commonName = name;
        boolean needsEncryption = needsEncryption(section, commonName);
        if(needsEncryption){
             password = true;
        }


    }

    /**
     * Does no definition lookup, so password stays false until setPassword or getElement sets it.
     */
    public Value(String section, String name, String value, String commonName){
        this.section = section.toLowerCase();
        names.add(name);
        values.add(value);
        this.commonName = commonName;
        if(commonName == null)
           this.commonName = name;

    }

    /**
     * Starts with no pairs and multiple set, ready for addValuePair or addValue calls.
     */
    public Value(String section, String commonName, boolean increment, boolean server){
        this.increment = increment;
        multiple = true;
        this.server = server;
        this.section = section.toLowerCase();
        this.commonName = commonName.toLowerCase();
    }


    /**
     * Appends the other value's pairs but not its password, increment or server flags.
     */
    public void addValue(Value value){
        multiple = true;
        names.addAll(value.getNames());
        values.addAll(value.getValues());
    }


    public List<String> getValues() {
        return values;
    }

    public List<String> getNames() {
        return names;
    }

    /**
     * Returns null when empty, while getName throws IndexOutOfBoundsException in the same case.
     */
    public String getValue(){
        if (values.size() >  0) {
            return values.get(0);
        }else {
            return null;
        }
    }

    public String getName(){
        return names.get(0);
    }

    /**
     * A name that parses as an integer, such as "2", turns increment on. Other names, such as
     * "host", leave the flag as it was rather than clearing it.
     */
    public void addValuePair(String name , String value){
        multiple = true;
        try {
            Integer.valueOf(name);
            increment = true;
        }catch(NumberFormatException e){
        }

        names.add(name);
        values.add(value);

    }
    public boolean isMultiple() {
        return multiple;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public String getCommonName() {
        return commonName;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName.toLowerCase();
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    /**
     * For example, section "CPS" and common name "Port" give "cps:port". A null section or common
     * name throws NullPointerException.
     */
    public String getKey(){
        return section.toLowerCase()+":"+commonName.toLowerCase();
    }



    public Element getElement(Element parent) throws ConfigException{

        // Runs before the element is built, so a password definition also applies to this element
        // and to later writes and database calls.
        boolean needsEncryption = needsEncryption(section, commonName);
        if(password || needsEncryption){
            password=true;
        }
        Element element = DOMUtil.createElement(parent, "property");
        // The flag attributes are written only when true, so reading the element back gives false
        // for absent attributes, matching the element constructor.
        if(increment)
            element.setAttribute("isincrement" ,"true");

        if(server)
            element.setAttribute("isserver" , "true");
        element.setAttribute("commonname", commonName);
        element.setAttribute("section", section);
        // Single values are written as element text, encrypted when password is set. List entries
        // are written as child value elements, also encrypted when password is set.
        if (!multiple) {
            if(values.size() > 0) {
                String writeValue = values.get(0);
                // Trimming means leading and trailing whitespace is lost on a round trip through
                // XML.
                if(writeValue != null)
                  writeValue = writeValue.trim();
                if(password)
                    writeValue = PropertyConstants.encryptProperties(writeValue);
                DOMUtil.setNodeText(element, writeValue);
            }
            element.setAttribute("section", section);
        } else {
            String writeValue=null;
            int sz = names.size();
            for (int i = 0; i < sz; i++) {
                Element valueElement =  DOMUtil.createElement(element,"value");
                valueElement.setAttribute("name", names.get(i));
                writeValue = values.get(i);
                if(writeValue != null)
                   writeValue = writeValue.trim();
                if(password)
                    writeValue = PropertyConstants.encryptProperties(writeValue);
                DOMUtil.setNodeText(valueElement, writeValue);
            }
        }
        return element;
    }

    /**
     * Adds one (section, name) batch entry per pair and nothing for server values; the caller
     * executes the batch.
     */
    public void delete(PreparedStatement stmt, String sql) throws ConfigException {
        try {
            if(!server){
                String name="";
                int sz = names.size();
                for (int i = 0; i < sz; i++) {
                    if (increment) {
                        // For example, common name "port" with names "1" and "2" gives row names
                        // "port_1" and "port_2".
                        name = commonName + "_" + names.get(i);
                    } else{
                        name = names.get(i);
                    }
                    InstallLogger.getInstance().log(this.getClass(), Level.INFO, sql+": name="+name+", section="+section);
                    stmt.setString(1, section);
                    stmt.setString(2, name);
                    stmt.addBatch();
                }
            }
        }catch(Exception ex){
            // Any JDBC or other failure is wrapped in a ConfigException.
            throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
        }
    }

    /**
     * Binds section, row name, common name and value for each pair, skipping server values. Null
     * values are stored as "".
     */
    public void insert(PreparedStatement ps, String insertSQL, Connection conn) throws ConfigException{
        List<String> processed = new ArrayList<String>();
        try{
            if(!server){ //dont read write from server processed values
                String name="", value = "";
                int sz = names.size();
                for (int i = 0; i < sz; i++) {
                    value = (values.get(i) != null) ? values.get(i) : "";
                    if (increment) {
                        name = commonName + "_" + names.get(i);
                    } else{
                        name = names.get(i);
                    }
                    // Duplicates are detected on the derived row name, and only within this call.
                    if(processed.contains(name)){
                        InstallLogger.getInstance().log(this.getClass(), Level.INFO, "DUPLICATE ENTRY: WILL NOT INSERT: section="+section+", name="+name+", common_name="+commonName+", value="+(password ? "****" : value));
                        continue;
                    }else{
                        processed.add(name);
                    }
                    InstallLogger.getInstance().log(this.getClass(), Level.INFO, insertSQL+": "+"section="+section+", name="+name+", common_name="+commonName+", value="+(password ? "****" : value));
                    ps.setString(1, section);
                    ps.setString(2, name);
                    ps.setString(3, commonName);
                    if(password) {
                        // Password values whose common name starts with "config-fmg-sip" are
                        // decrypted instead of encrypted before binding.
                        if(commonName.startsWith("config-fmg-sip")) {
                            value = PropertyConstants.decryptProperties(value);
                        }else{
                            value = PropertyConstants.encryptProperties(value);
                        }
                    }
                    ps.setString(4, value);
                    ps.addBatch();
                }
            }
        }catch(Exception ex){
            throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
        }
    }


    /**
     * Binds only the first pair, in the order value, common name, row name, section. Unlike insert
     * and delete, it does not check the server flag. With no pairs, the IndexOutOfBoundsException
     * is wrapped in a ConfigException.
     */
    public void createUpdateStmt(PreparedStatement stmt, String sql) throws ConfigException {
        String name = "";
        String value = "";
        try {
            value = ((values.get(0)) != null) ? (values.get(0)) : "";
            if (increment) {
                name = commonName + "_" + (names.get(0));
            } else {
                name = (names.get(0));
            }

            if(commonName.startsWith("config-fmg-sip")) {
                InstallLogger.getInstance().log(this.getClass(), Level.INFO, "");
            }

            InstallLogger.getInstance().log(this.getClass(), Level.INFO, sql+": " + "value=" + (password ? "****" : value) + ", common_name=" + commonName + ", name=" + name + ", section=" + section);
            if(password) {
                if(commonName.startsWith("config-fmg-sip")) {
                    value = PropertyConstants.decryptProperties(value);
                }else{
                    value = PropertyConstants.encryptProperties(value);
                }
            }
            stmt.setString(1,value);
            stmt.setString(2,commonName);
            stmt.setString(3,name);
            stmt.setString(4,section);
            stmt.addBatch();
        }catch(Exception ex){
            throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
        }
    }

    /**
     * should the value be deleted from the database before insertion.
     * @return boolean - if true, then the value should be deleted from the database before insertion.
     */
    public boolean isDelete(){
        // The key is upper-cased the same way as in needsEncryption, so it matches the definition
        // map's lookups.
        String key = (section+":"+commonName);
        key = key.toUpperCase(Locale.getDefault());
        Element element = propertyDef.get(key);
        if(element!=null){
            return "true".equalsIgnoreCase(element.getAttribute("delete"));
        }
        return false;
    }

    /**
     * Looks up the definition under the given section, then under "CPS", then under "BAMA". For
     * example, section "meeting" and name "db-pass" try "MEETING:DB-PASS", "CPS:DB-PASS" and
     * "BAMA:DB-PASS". A type of "encryptpassword" or "dbpassword", in any case, means the value is
     * a password. No definition means it is not.
     */
    private boolean needsEncryption(String section, String name) {
        String key = (section + ":" + name).toUpperCase(Locale.getDefault());
        Element element = propertyDef.get(key);
        if(element==null) {
            key = ("CPS" + ":" + name).toUpperCase(Locale.getDefault());
            element = propertyDef.get(key);
        }
        if(element==null) {
            key = ("BAMA" + ":" + name).toUpperCase(Locale.getDefault());
            element = propertyDef.get(key);
        }
        if(element!=null) {
            String pswd = element.getAttribute("type");
            return ("encryptpassword".equalsIgnoreCase(pswd) || ("dbpassword".equalsIgnoreCase(pswd)));
        }
        return false;
    }

}
