/*
 * Holds one subscription offer. Months, sku, title, explanation, trial flag, trial period and long
 * description are fixed at construction from the resource array parsed by SubscriptionManager.
 * Price, price in micros and currency stay unset until they are filled from the store's SKU
 * details after an inventory query. equals is not overridden, so comparing two instances compares
 * identity.
 */
package com.evsanex.user;

public class Subscription {
    private final int months;
    private final String sku;
    private final String title;
    private final String priceExplanation;
    /**
     * Null until SubscriptionManager.onQueryInventory finds details for this sku.
     */
    private String price;
    /**
     * In millionths of the currency unit, so a price of 2.99 arrives as 2990000. It stays 0 until
     * set.
     */
    private long priceMicros;
    private String currency;
    private final boolean hasTrial;
    private final int trialPeriod;
    private final String bigDesc;

    public Subscription(int months, String sku, String title, String priceExplanation, boolean hasTrial,
                        int trialPeriod, String bigDesc) {
        this.months = months;
        this.sku = sku;
        this.title = title;
        this.priceExplanation = priceExplanation;
        this.hasTrial = hasTrial;
        this.trialPeriod = trialPeriod;
        this.bigDesc = bigDesc;
    }

    public int getMonths() {
        return months;
    }

    public String getTitle() {
        return title;
    }

    public String getPriceExplanation() {
        return priceExplanation;
    }

    public String getSku() {
        return sku;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceMicros() {
        return priceMicros;
    }

    public void setPriceMicros(long priceMicros) {
        this.priceMicros = priceMicros;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public boolean hasTrial() {
        return hasTrial;
    }

    public int getTrialPeriod() {
        return trialPeriod;
    }

    public String getBigDesc() {
        return bigDesc;
    }
}
