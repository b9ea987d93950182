/*
 * Holds one SMS command as a mutable bean filled through setters. Code, type, content and regex
 * can be read back, while paramCount, description and status are only set. No setter validates its
 * value.
 */
package com.meldevel.cbs.entity;

/**
 * One SMS command: an incoming command (type I) matched by its regex, or a reply text (type O).
 */
public class SmsComand {

    private long id;
    private String code;
    private String type;
    private String content;
    private int paramCount;
    private String description;
    /**
     * Kept as pattern text; nothing here compiles or checks it.
     */
    private String regex;
    private boolean status;

    public long getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public String getRegex() {
        return regex;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setParamCount(int paramCount) {
        this.paramCount = paramCount;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
