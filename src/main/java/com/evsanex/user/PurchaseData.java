/*
 * Realm record of a single book purchase, tying a sku to a numeric book id along with price,
 * currency id, version, user and platform details; its fields mirror the table created by step 7
 * of HLRealmMigration.
 */
package com.evsanex.user;

import io.realm.RealmObject;

/**
 * Class for storing data for book purchased.
 */
public class PurchaseData extends RealmObject {

    private String sku;
    private int bookId;
    /**
     * Price held as a double amount, unlike PriceItem, which keeps micros.
     */
    private double price;
    private int currencyId;
    private String version;
    private String user;
    /**
     * Exposed as getUserField and setUserField, while the column keeps the name usernameField, so
     * renaming it needs a migration step.
     */
    private String usernameField;
    private String platformId;

    public PurchaseData() {
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getUserField() {
        return usernameField;
    }

    public void setUserField(String user) {
        this.usernameField = user;
    }

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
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

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPlatformId() {
        return platformId;
    }

    public void setPlatformId(String platformId) {
        this.platformId = platformId;
    }
}
