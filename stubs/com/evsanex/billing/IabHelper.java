// Stands in for Google Play billing: a plain stand-in for the store's billing service, with no
// store behind it. Setup succeeds, inventory queries answer the prices of the store's product list
// (products.properties beside this class) and no owned purchases, and a purchase flow ends
// unpaid. Only a test can make the store report an owned purchase (addOwnedPurchaseForTest); a
// purchase flow for such a product ends paid.
package com.evsanex.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * The store's product list, a class-path resource beside this class. Each line is
     * "sku = type;price in micros;currency code;price as shown".
     */
    private static final String PRODUCTS_FILE = "products.properties";

    private static final String[] RESPONSE_DESCRIPTIONS = {
            "0:OK",
            "1:User Canceled",
            "2:Service Unavailable",
            "3:Billing Unavailable",
            "4:Item unavailable",
            "5:Developer Error",
            "6:Error",
            "7:Item Already Owned",
            "8:Item not owned"
    };

    /**
     * Purchases the store reports as owned, by sku. Empty unless a test adds one.
     */
    private static final Map<String, Purchase> ownedPurchases = new LinkedHashMap<>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mAsyncInProgress;
    private String mAsyncOperation = "";

    /**
     * Context and key are ignored; the real helper binds the billing service with the context and
     * checks purchase signatures with the key.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /**
     * Test hook: makes the store report this purchase as owned from the next inventory query on.
     * Nothing in the app calls it.
     */
    public static synchronized void addOwnedPurchaseForTest(Purchase purchase) {
        ownedPurchases.put(purchase.getSku(), purchase);
    }

    /**
     * Test hook: the store owns nothing again.
     */
    public static synchronized void clearOwnedPurchasesForTest() {
        ownedPurchases.clear();
    }

    /**
     * Always succeeds; the listener is called on the main thread.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Unlike the real helper, which throws IllegalStateException when already set up, a second
        // call answers OK again.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    /**
     * Nothing is bound to a store, so there is nothing to release.
     */
    public void disposeWhenFinished() {
    }

    public boolean isAsyncInProgress() {
        return mAsyncInProgress;
    }

    /**
     * The stand-in opens no store screen, so no activity result is ever its own.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, null, requestCode, listener, extraData);
    }

    /**
     * Ends unpaid, as for a user who did not pay: the listener gets a failed result and no
     * purchase, on the main thread. A product a test has set as owned ends paid, with the
     * purchase the test gave.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, List<String> oldSkus,
                                   int requestCode, final OnIabPurchaseFinishedListener listener,
                                   String extraData) throws IabAsyncInProgressException {
        // act, itemType, oldSkus, requestCode and extraData are ignored; the real flow launches
        // the store's buy intent with them and fails subscriptions the store does not support.
        flagStartAsync("launchPurchaseFlow");
        final Purchase paid;
        synchronized (IabHelper.class) {
            paid = ownedPurchases.get(sku);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                if (paid != null) {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), paid);
                    return;
                }
                // A purchase not paid reports code 1, BILLING_RESPONSE_RESULT_USER_CANCELED, where
                // the real helper reports a cancelled purchase as IABHELPER_USER_CANCELLED, -1005.
                listener.onIabPurchaseFinished(
                        new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "The purchase was not paid."), null);
            }
        });
    }

    /**
     * Answers on the main thread with the owned purchases and, if querySkuDetails is set, the
     * details of the asked skus (and owned ones) that the store's product list holds with that type.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    final List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // Nothing checks that setup finished; the real helper throws IllegalStateException for a
        // query or purchase before setup.
        flagStartAsync("refresh inventory");
        final Inventory inv = new Inventory();
        final List<String> itemSkus = new ArrayList<>();
        final List<String> subsSkus = new ArrayList<>();
        synchronized (IabHelper.class) {
            for (Purchase p : ownedPurchases.values()) {
                inv.addPurchase(p);
                (ITEM_TYPE_SUBS.equals(p.getItemType()) ? subsSkus : itemSkus).add(p.getSku());
            }
        }
        if (querySkuDetails) {
            if (moreItemSkus != null) {
                itemSkus.addAll(moreItemSkus);
            }
            if (moreSubsSkus != null) {
                subsSkus.addAll(moreSubsSkus);
            }
            final Map<String, SkuDetails> products = readProducts();
            addSkuDetails(inv, products, ITEM_TYPE_INAPP, itemSkus);
            addSkuDetails(inv, products, ITEM_TYPE_SUBS, subsSkus);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                listener.onQueryInventoryFinished(
                        new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
            }
        });
    }

    /**
     * The consumed purchase is no longer owned.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        // No async flag is taken and subscriptions are consumed too; the real helper marks the
        // consume as in progress and refuses subscriptions.
        synchronized (IabHelper.class) {
            ownedPurchases.remove(purchase.getSku());
        }
        if (listener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, ""));
                }
            });
        }
    }

    public static String getResponseDesc(int code) {
        if (code >= 0 && code < RESPONSE_DESCRIPTIONS.length) {
            return RESPONSE_DESCRIPTIONS[code];
        }
        // Negative codes land here too, so -1005 gives "-1005:Unknown", where the real helper has
        // messages for its own codes from -1000 down.
        return code + ":Unknown";
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    private void flagEndAsync() {
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    private static void addSkuDetails(Inventory inv, Map<String, SkuDetails> products, String itemType,
                                      List<String> skus) {
        for (String sku : skus) {
            final SkuDetails details = products.get(sku);
            if (details != null && itemType.equals(details.getType())) {
                inv.addSkuDetails(details);
            }
        }
    }

    private static Map<String, SkuDetails> readProducts() {
        final Properties properties = new Properties();
        try (InputStream in = IabHelper.class.getResourceAsStream(PRODUCTS_FILE)) {
            if (in == null) {
                throw new IllegalStateException(PRODUCTS_FILE + " is not on the class path");
            }
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Can't read " + PRODUCTS_FILE, e);
        }

        final Map<String, SkuDetails> products = new LinkedHashMap<>();
        for (String sku : properties.stringPropertyNames()) {
            final String[] fields = properties.getProperty(sku).split(";", 4);
            products.put(sku, new SkuDetails(fields[0].trim(), sku, fields[3].trim(),
                    Long.parseLong(fields[1].trim()), fields[2].trim()));
        }
        return products;
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }
}
