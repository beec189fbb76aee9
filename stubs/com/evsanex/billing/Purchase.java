// Stands in for Google Play billing: one purchase the store reports as owned.
package com.evsanex.billing;

/**
 * An owned purchase. The stand-in store has one only when a test adds it through
 * {@link IabHelper#addOwnedPurchaseForTest}.
 */
public class Purchase {

    private final String mItemType;
    private final String mSku;
    private final String mToken;
    private final String mDeveloperPayload;
    private final long mPurchaseTime;
    private final boolean mIsAutoRenewing;

    /**
     * Built from plain fields; the real Purchase parses the store's purchase JSON, keeps its
     * signature and also gives order id and purchase state.
     */
    public Purchase(String itemType, String sku, String token, String developerPayload, long purchaseTime,
                    boolean isAutoRenewing) {
        mItemType = itemType;
        mSku = sku;
        mToken = token;
        mDeveloperPayload = developerPayload;
        mPurchaseTime = purchaseTime;
        mIsAutoRenewing = isAutoRenewing;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    /**
     * Milliseconds since the epoch.
     */
    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public boolean isAutoRenewing() {
        return mIsAutoRenewing;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + mItemType + "): sku " + mSku + ", payload " + mDeveloperPayload
                + ", time " + mPurchaseTime + ", autoRenewing " + mIsAutoRenewing;
    }
}
