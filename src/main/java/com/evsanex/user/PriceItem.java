/*
 * Realm row holding one product's price by sku: a display price string plus a currency code and
 * micros, the amount scaled by one million, which PricesDb divides back.
 */
package com.evsanex.user;

import io.realm.RealmObject;

public class PriceItem extends RealmObject {

    private String sku;
    private String price;
    private String currency;
    /**
     * Example: 4990000 micros stands for 4.99.
     */
    private long micros;

    public String getPrice() {
        return price;
    }

    public String getSku() {
        return sku;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCurrency() {
        return currency;
    }

    public void setMicros(long micros) {
        this.micros = micros;
    }

    public long getMicros() {
        return micros;
    }
}
