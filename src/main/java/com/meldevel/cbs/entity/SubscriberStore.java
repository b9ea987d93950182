/*
 * Mutable holder linking a subscriber and an ISDN to a store and a limit profile, with one getter
 * and setter per field and no checks. Every ID is a boxed Long and stays null until set, so
 * unboxing an unset getter into a long throws NullPointerException.
 */
package com.meldevel.cbs.entity;

public class SubscriberStore {

    private Long subscriberId;
    private String isdn;
    private String subType;
    private Long storeId;
    private Long limitProfileId;

    public Long getSubscriberId() {
        return subscriberId;
    }

    public String getIsdn() {
        return isdn;
    }

    public String getSubType() {
        return subType;
    }

    public Long getStoreId() {
        return storeId;
    }

    public Long getLimitProfileId() {
        return limitProfileId;
    }

    public void setSubscriberId(Long subscriberId) {
        this.subscriberId = subscriberId;
    }

    public void setIsdn(String isdn) {
        this.isdn = isdn;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public void setStoreId(Long storeId) {
        this.storeId = storeId;
    }

    public void setLimitProfileId(Long limitProfileId) {
        this.limitProfileId = limitProfileId;
    }
}
