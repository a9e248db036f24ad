/*
 * Mutable holder for one validation outcome, filled in through setters and rendered by toXML as a
 * flat XML element.
 */
package com.lanvadex.breeze.monitoring.model;

/**
 * This class represents the result of a validation test. Validation implementations are responsible for populating the various fields. 
 *
 */
public class ValidationResult {

    /**
     * Every String field starts as null until its setter is called.
     */
    private String componentId;
    private String componentType;
    /**
     * Status is free text; this class enforces no fixed set of values.
     */
    private String status;
    private String reason;
    /**
     * Defaults to 0 when never set.
     */
    private long latency;
    private String configInfo;

    public String getComponentId() {
        return componentId;
    }

    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }

    public String getComponentType() {
        return componentType;
    }

    public void setComponentType(String componentType) {
        this.componentType = componentType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public long getLatency() {
        return latency;
    }

    public void setLatency(long latency) {
        this.latency = latency;
    }

    public String getConfigInfo() {
        return configInfo;
    }

    public void setConfigInfo(String configInfo) {
        this.configInfo = configInfo;
    }

    /**
     * Appends one child tag per field in a fixed order, each value joined by string concatenation,
     * so an unset String field appears as the text null and an unset latency as 0. For example,
     * componentId db and latency 42 with nothing else set give
     * <validationresult><componentId>db</componentId><componentType>null</componentType>…<latency>42</latency>…</validationresult>.
     */
    public String toXML() {
        StringBuilder result = new StringBuilder();

        result.append("<validationresult>");
        result.append("<componentId>" +  getComponentId() + "</componentId>");
        result.append("<componentType>" +  getComponentType() + "</componentType>");
        result.append("<status>" +  getStatus() + "</status>");
        result.append("<reason>" +  getReason() + "</reason>");
        result.append("<latency>" +  getLatency() + "</latency>");
        result.append("<configInfo>" +  getConfigInfo() + "</configInfo>");
        result.append("</validationresult>");
        return result.toString();
    }
}
