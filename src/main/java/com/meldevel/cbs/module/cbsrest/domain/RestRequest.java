/*
 * Builds the XML body that CBSClient posts. JAXB maps each field straight to a child element of
 * request named exactly as the field, so the underscored names appear in the XML.
 * CBSClient.execute fills source and store_code from its own values when they are null, so leaving
 * them unset takes the client's defaults.
 */
package com.meldevel.cbs.module.cbsrest.domain;

import com.meldevel.httpservice.domain.XmlEnt;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A command sent to the CBS: its name, who sends it and its parameters.
 */
@XmlRootElement(name = "request")
@XmlAccessorType(XmlAccessType.FIELD)
public class RestRequest extends XmlEnt implements com.meldevel.httpservice.domain.RestRequest {

    private String name;
    private String store_code;
    private String transaction_id;
    private String source;
    private String isdn;
    /**
     * Starts as an empty list, and the getter returns this same list, so callers add attributes to
     * it directly; each one is written as an attribute element inside parameters.
     */
    @XmlElementWrapper(name = "parameters")
    @XmlElement(name = "attribute")
    private List<Attribute> parameters = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStore_code() {
        return store_code;
    }

    public void setStore_code(String store_code) {
        this.store_code = store_code;
    }

    public void setTransaction_id(String transaction_id) {
        this.transaction_id = transaction_id;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getIsdn() {
        return isdn;
    }

    public void setIsdn(String isdn) {
        this.isdn = isdn;
    }

    public List<Attribute> getParameters() {
        return parameters;
    }
}
