/*
 * Mutable holder for one queued record, made of six String fields and three long fields with a
 * plain getter and setter for each. Nothing is checked or converted on the way in or out. The
 * Strings read as null and the longs read as 0 until a setter runs, so a caller can't tell an
 * unset long from a stored 0.
 */
package com.meldevel.cbs.entity;

public class MtQueue {

    String id;

    String called;

    String calling;

    String content;

    String process_time;

    String channelType;
    
    long queue_id;
    
    long smsCmd;
    
    long retries;

    public String getId() {
        return this.id;
    }

    public String getCalled() {
        return this.called;
    }

    public String getCalling() {
        return this.calling;
    }

    public String getContent() {
        return this.content;
    }

    public String getProcess_time() {
        return this.process_time;
    }

    public String getChannelType() {
        return this.channelType;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCalled(String called) {
        this.called = called;
    }

    public void setCalling(String calling) {
        this.calling = calling;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setProcess_time(String process_time) {
        this.process_time = process_time;
    }

    public void setChannelType(String channelType) {
        this.channelType = channelType;
    }

    public long getQueue_id() {
        return queue_id;
    }

    public long getSmsCmd() {
        return smsCmd;
    }

    public long getRetries() {
        return retries;
    }

    public void setQueue_id(long queue_id) {
        this.queue_id = queue_id;
    }

    public void setSmsCmd(long smsCmd) {
        this.smsCmd = smsCmd;
    }

    public void setRetries(long retries) {
        this.retries = retries;
    }
    

}
