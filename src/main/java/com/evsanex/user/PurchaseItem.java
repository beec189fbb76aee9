/*
 * Immutable pair of a sku id and its integer USD price, held in memory only and not stored through
 * Realm.
 */
package com.evsanex.user;

public class PurchaseItem {

    private final String skuId;
    private final int usdPrice;

    public PurchaseItem(String skuId, int usdPrice) {
        this.skuId = skuId;

        this.usdPrice = usdPrice;
    }

    public String getSkuId() {
        return skuId;
    }

    public int getUsdPrice() {
        return usdPrice;
    }
}
