/*
 * Carries the CBS's result code and description as the response body. CBSClient reads it, and
 * RestExceptionHandler writes it with the HTTP status as its code.
 */
package com.meldevel.cbs.module.cbsrest.domain;

import com.meldevel.httpservice.domain.XmlEnt;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The CBS's answer: code 0 for success, any other code with its description.
 */
@XmlRootElement(name = "response")
@XmlAccessorType(XmlAccessType.FIELD)
public class RestResponse extends XmlEnt implements com.meldevel.httpservice.domain.RestResponse {

    private int code;
    private String description;

    /**
     * JAXB uses this constructor when CBSClient reads a response.
     */
    public RestResponse() {
    }

    public RestResponse(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
