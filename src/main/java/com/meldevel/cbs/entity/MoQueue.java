/*
 * Carries one queued incoming message between the database layer and its handler as a mutable
 * bean. A caller fills each field through its setter and reads back id, isdn, store code, content
 * and address through getters. Nothing is checked on set, so id stays 0 and the other fields stay
 * null until set.
 */
package com.meldevel.cbs.entity;

import java.util.Date;

/**
 * One cb_mo_queue row: an incoming SMS waiting for its handler.
 */
public class MoQueue {

    /**
     * Row key; it is a long, so it is 0 rather than null before setId is called.
     */
    private long id;
    private String isdn;
    private String type;
    private String storeCode;
    private String content;
    private String transId;
    private Date receiveTime;
    private String address;

    public long getId() {
        return id;
    }

    public String getIsdn() {
        return isdn;
    }

    public String getStoreCode() {
        return storeCode;
    }

    public String getContent() {
        return content;
    }

    public String getAddress() {
        return address;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIsdn(String isdn) {
        this.isdn = isdn;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setStoreCode(String storeCode) {
        this.storeCode = storeCode;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }

    public void setReceiveTime(Date receiveTime) {
        this.receiveTime = receiveTime;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
