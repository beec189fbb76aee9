/*
 * Realm record of a bundle purchase, with plain getters and setters over fields whose names match
 * the columns created by step 7 of HLRealmMigration.
 */
package com.evsanex.user;

import io.realm.RealmObject;

/**
 * Class for storing data for bundle purchased.
 */
public class PurchaseBundleData extends RealmObject {

    private String sku;
    /**
     * Purchase id kept as a string, separate from the sku.
     */
    private String inAppPurchaseId;
    /**
     * Sale time kept as text, in whatever format the code that fills it uses.
     */
    private String soldAt;
    private double price;
    /**
     * Currency held as an int id rather than a currency code string.
     */
    private int currencyId;
    private String version;
    private String user;
    private String platformId;
    private String languageId;
    /**
     * Kept apart from user and reached only through getUserField and setUserField.
     */
    private String usernameField;
    /**
     * Free-text column created together with the other bundle columns in step 7.
     */
    private String info;

    /**
     * The accessor names differ from the field name. Renaming the field would change the Realm
     * column and would need a new migration step.
     */
    public String getUserField() {
        return usernameField;
    }

    public void setUserField(String user) {
        this.usernameField = user;
    }

    public PurchaseBundleData() {
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getInAppPurchaseId() {
        return inAppPurchaseId;
    }

    public void setInAppPurchaseId(String inAppPurchaseId) {
        this.inAppPurchaseId = inAppPurchaseId;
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

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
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

    public String getLanguageId() {
        return languageId;
    }

    public void setLanguageId(String languageId) {
        this.languageId = languageId;
    }
}
