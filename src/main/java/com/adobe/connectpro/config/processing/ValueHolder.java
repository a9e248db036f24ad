/*
 * Keeps an ordered collection of Value objects keyed by their lower-cased "section:commonname". A
 * list preserves document order and a map gives lookup, and both hold the same objects, so every
 * change updates both. It is built from newline-separated database rows or from a property XML
 * document, where repeated keys merge their pairs into the first Value. getDocument writes the
 * values back in list order, and merge overlays another holder while keeping its ordering. The
 * IPropertiesHolder methods read and write single values through "group:property" keys.
 */
package com.adobe.connectpro.config.processing;

import com.adobe.connectpro.config.action.holder.interfaces.IPropertiesHolder;
import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.DOMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ValueHolder implements IPropertiesHolder {

    private List<Value> valueList = new ArrayList<Value>();

    private Map<String, Value> valueMap = new HashMap<String, Value>();

    private Map<String,Element> propertyDef = null;

    public ValueHolder(){
    }

    public ValueHolder(IPropertiesHolder holder){
    }

    public void addValue(Value value){
        // Keys drop CR and LF. An existing key is replaced at its old list position, found by
        // object identity, so order is kept; a new key is appended.
        Value previous = valueMap.put(value.getKey().toLowerCase(Locale.ENGLISH).replace("\r","").replace("\n",""), value);
        int index = previous != null ? valueList.indexOf(previous) : -1;
        if(index >= 0){
            valueList.set(index, value);
        }else{
            valueList.add(value);
        }
    }

    public void removeValue(String section, String name){
        // Removes the map entry and the matching value from the list.
        Value removed = valueMap.remove((section+":"+name).toLowerCase(Locale.ENGLISH));
        if(removed != null){
            valueList.remove(removed);
        }

    }

    /**
     * CR characters are removed first so CRLF input splits cleanly on LF. Each non-blank line is
     * parsed by Value's row constructor.
     */
    public ValueHolder(String valueString) throws ConfigException{
        valueString = valueString.replace("\r","");
        if(valueString.endsWith("\n")){
            valueString.replace("\n","");
        }
        String[] values = valueString.split("\n");
        Value val;
        Value existingValue;
        for(String valueRow: values){
            if(valueRow != null && !valueRow.equals("\r") && !valueRow.equals("\n") && !valueRow.equals("")){
                val = new Value(valueRow);
                // Lookup uses the same lower-cased, stripped key that the map stores.
                existingValue = valueMap.get(val.getKey().toLowerCase(Locale.ENGLISH).replace("\r","").replace("\n",""));
                if(existingValue == null){
                    valueMap.put(val.getKey().toLowerCase(Locale.ENGLISH).replace("\r","").replace("\n",""), val);
                    valueList.add(val);
                }else{
                    // A later row with the same key has its pairs appended to the first Value and
                    // is not listed separately.
                    existingValue.addValue(val);
                }
            }
        }
    }


    /**
     * Each property element becomes a Value, and elements with a key already seen are merged into
     * the first one in the same way as rows.
     */
    public ValueHolder(Document doc) throws ConfigException {
        Element[] elements = DOMUtil.getChildElements(doc.getDocumentElement(), "property");
        Value val;
        Value existingValue;
        for(Element element: elements){
            val = new Value(element);
            if(element!=null){
                existingValue = valueMap.get(val.getKey().toLowerCase(Locale.ENGLISH));
                if(existingValue == null){
                    valueMap.put(val.getKey().toLowerCase(Locale.ENGLISH), val);
                    valueList.add(val);
                }else{
                    existingValue.addValue(val);
                }
            }
        }
    }

    public List<Value> getValues(){
        return valueList;
    }

    /**
     * Expects "section:commonname"; the match ignores case, and null is returned when the key is
     * absent.
     */
    public Value getValue(String key){
        return valueMap.get(key.toLowerCase(Locale.getDefault()));
    }


    /**
     * Builds a document with a "propertyvalues" root and one property element per Value, where
     * getElement encrypts password values.
     */
    public Document getDocument() throws ConfigException{
        Document doc = DOMUtil.newDocument();
        Element docElement = doc.createElement("propertyvalues");
        doc.appendChild(docElement);
        for(Value value:valueList){
            value.getElement(docElement);
        }
        return doc;

    }

    /**
     * For a matching key, the existing Value's pairs and flags are overwritten in place;
     * setPassword can still keep a defined password true. An unmatched Value, shared and not
     * copied, goes right after the last entry handled from newHolder, or to the front if none has
     * been handled yet. For example, A,B merged with B,X,Y gives A,B,X,Y, and A,B merged with X,A
     * gives X,A,B.
     */
    public void merge(ValueHolder newHolder){
        String key;
        Value previousValue=null, foundValue;
        for(Value value:newHolder.getValues()){
            key = value.getKey().toLowerCase(Locale.ENGLISH).replace("\r","").replace("\n","");
            foundValue = valueMap.get(key);
            if(foundValue!=null){
                foundValue.getNames().clear();
                foundValue.getValues().clear();
                foundValue.getNames().addAll(value.getNames());
                foundValue.getValues().addAll(value.getValues());
                foundValue.setPassword(value.isPassword());
                foundValue.setIncrement(value.isIncrement());
                foundValue.setMultiple(value.isMultiple());
                foundValue.setServer(value.isServer());
                if(value.getValue() != null && !value.getValue().equals(foundValue.getValue())){
                }
                previousValue = foundValue;
            }else{
                //new value found add it to list
                if(previousValue != null){
                    int index = valueList.indexOf(previousValue);
                    valueList.add(index+1, value);
                    valueMap.put(key,value);
                    previousValue=value;
                }else{
                    int index = 0;
                    valueList.add(index, value);
                    valueMap.put(key,value);
                    previousValue=value;
                }
            }
        }
    }


    @Override
    public String getProperty(String property, String group) {
        
        Value value =  getValue(group + ":" + property);
        if (null != value) {
            return value.getValue();
        } else {
            return null;
        }
      
    }

    @Override
    public String getProperty(String fullPropertyName) {
       
        Value value =  getValue(fullPropertyName);
        if (null != value) {
            return value.getValue();
        } else {
            return null;
        }
    }

    @Override
    public void setProperty(String property, String group, String value) {
        
        // Goes through addValue, so an existing entry is replaced at its position; the password
        // flag comes from the definitions.
        addValue(new Value(group,property,value));
    }

    @Override
    public void setProperty(String fullPropertyName, String value)
            throws ConfigException {
        
        // For example, "cps:port" sets property "port" in group "cps". A name without a colon
        // throws ArrayIndexOutOfBoundsException, and text after a second colon is ignored.
        String[] split = fullPropertyName.split(":");
        setProperty(split[1], split[0], value);
    }

    public void setPropertiesFile(Map<String, Element> map) {
        
        propertyDef = map;
    }

}
