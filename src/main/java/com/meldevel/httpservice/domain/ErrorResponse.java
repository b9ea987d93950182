package com.meldevel.httpservice.domain;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The XML body of an error answer: its HTTP status and what went wrong.
 */
@XmlRootElement(name = "error")
@XmlAccessorType(XmlAccessType.FIELD)
public class ErrorResponse extends XmlEnt implements RestResponse {

    private int code;
    private String description;

    public ErrorResponse() {
    }

    public ErrorResponse(int code, String description) {
        this.code = code;
        this.description = description;
    }
}
