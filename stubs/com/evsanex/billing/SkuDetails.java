// Stands in for Google Play billing: the store's details (price) of one product.
package com.evsanex.billing;

/**
 * Details of one product of the store's product list: its sku, type and price.
 */
public class SkuDetails {

    private final String mItemType;
    private final String mSku;
    private final String mPrice;
    private final long mPriceAmountMicros;
    private final String mPriceCurrencyCode;

    /**
     * Built from plain fields; the real class parses the store's JSON and also gives a title and
     * description.
     */
    public SkuDetails(String itemType, String sku, String price, long priceAmountMicros, String priceCurrencyCode) {
        mItemType = itemType;
        mSku = sku;
        mPrice = price;
        mPriceAmountMicros = priceAmountMicros;
        mPriceCurrencyCode = priceCurrencyCode;
    }

    public String getSku() {
        return mSku;
    }

    public String getType() {
        return mItemType;
    }

    /**
     * The price as the store shows it, e.g. "$0.99".
     */
    public String getPrice() {
        return mPrice;
    }

    /**
     * The price in millionths of the currency unit, e.g. 990000 for 0.99.
     */
    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + mSku + " " + mItemType + " " + mPrice;
    }
}
