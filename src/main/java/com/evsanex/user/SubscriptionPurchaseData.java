/*
 * Holds the fields of one subscription purchase as a Realm-managed object, with a public
 * no-argument constructor and a plain getter and setter for each of its twelve fields. It makes no
 * checks and derives no values. Realm needs the no-argument constructor to build instances from
 * stored records.
 */
package com.evsanex.user;

import io.realm.RealmObject;

public class SubscriptionPurchaseData extends RealmObject {

    private String platformId;
    private String languageId;
    private String country;
    private String receiptData;
    private String username;
    private String usernameField;
    /**
     * Price is kept as a double, so amounts carry binary floating-point rounding; the currency is
     * not part of it and travels separately as an integer id.
     */
    private double price;
    private int currencyId;
    /**
     * The sale time is free text; nothing here parses or checks its format.
     */
    private String soldAt;
    private String sku;
    private String version;
    /**
     * Like price and currencyId, months is a primitive, so it reads 0 until set rather than null.
     */
    private int months;

    public SubscriptionPurchaseData() {
    }

    public int getMonths() {
        return months;
    }

    public void setMonths(int months) {
        this.months = months;
    }

    public String getUsernameField() {
        return usernameField;
    }

    public void setUsernameField(String usernameField) {
        this.usernameField = usernameField;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getSoldAt() {
        return soldAt;
    }

    public void setSoldAt(String soldAt) {
        this.soldAt = soldAt;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(int currencyId) {
        this.currencyId = currencyId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPlatformId() {
        return platformId;
    }

    public void setPlatformId(String platformId) {
        this.platformId = platformId;
    }

    public String getLanguageId() {
        return languageId;
    }

    public void setLanguageId(String languageId) {
        this.languageId = languageId;
    }

    public String getReceiptData() {
        return receiptData;
    }

    public void setReceiptData(String receiptData) {
        this.receiptData = receiptData;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
