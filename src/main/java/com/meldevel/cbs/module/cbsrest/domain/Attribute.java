/*
 * Pairs a parameter name with its text value for JAXB, which maps the fields directly: name
 * becomes the XML attribute and value becomes the element's text.
 */
package com.meldevel.cbs.module.cbsrest.domain;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * A named parameter of a request, written as &lt;attribute name="..."&gt;value&lt;/attribute&gt;.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Attribute {

    @XmlAttribute
    private String name;
    @XmlValue
    private String value;

    /**
     * JAXB needs this no-argument constructor to create instances when reading XML.
     */
    public Attribute() {
    }

    public Attribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
