/*
 * Drives in-app billing for books, categories, subscriptions and ad removal, and reports each sale
 * to the app's own server through service intents. The constructor loads the SKU price tiers and
 * replays purchase records kept in PurchasesDB; setup() then connects IabHelper and, once
 * connected, runs an inventory query that caches prices, consumes owned consumables and records
 * owned SKUs. Purchase methods launch the Google flow, have the server confirm the token with a
 * few retries, and then send sale details to the server. Outcomes reach registered StatusListeners
 * through the fire* methods, and the connected flag gates most billing calls until setup succeeds.
 */
package com.evsanex.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.RequestBuilder;
import com.evsanex.api.evsanex.model.Category;
import com.evsanex.api.evsanex.model.CategoryInfo;
import com.evsanex.api.evsanex.model.PurchaseConfirmResponse;
import com.evsanex.api.model.FullBookInfo;
import com.evsanex.api.model.LocalBookInfo;
import com.evsanex.api.model.PurchaseResponse;
import com.evsanex.billing.IabHelper;
import com.evsanex.billing.IabResult;
import com.evsanex.billing.Inventory;
import com.evsanex.billing.Purchase;
import com.evsanex.billing.SkuDetails;
import com.evsanex.fragments.RetainableResultReceiver;
import com.evsanex.utils.AndroidUtils;
import com.evsanex.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.functions.Action1;

/**
 * One instance owns the IabHelper, so setup() must run before any purchase or price query, and
 * destroy() ends the billing session and clears the connected flag.
 */
public class PurchaseManager {

    private static final String LOG_TAG = "PurchaseManager";

    public static final String PREFS_NAME = "purchase";
    public static final String ADS_REMOVED = "adsRemoved";

    public static final String RETRIES = "retries";

    private static final boolean DEBUG = false;
    private static final int REQUEST_CODE = 12311;
    private static final String SKU_ANDROID_TEST_PURCHASE_GOOD = "android.test.purchased";

    /**
     * Price tiers read from the sku_items resource in the constructor; books are sold through
     * these SKUs rather than through an SKU per book.
     */
    private final List<PurchaseItem> consumablePurchaseItems = new ArrayList<>();

    /**
     * A listener may add or remove itself while a fire* loop is running, because iteration over
     * this list walks a snapshot taken when the loop started.
     */
    private final List<StatusListener> listeners = new CopyOnWriteArrayList<>();
    private final IabHelper iabHelper;
    private final PurchasesDB purchasesDB = new PurchasesDB();
    private final PricesDb pricesDb = new PricesDb();
    private final UserBooksDb booksDb;
    private SubscriptionManager subscriptionManager;
    /**
     * Lets the shared nearest-value helper compare tiers by their integer USD price, so
     * getAppropriatePurchaseItem can match a book price against the tiers.
     */
    private Utils.Mapper<PurchaseItem> purchaseItemMapper = new Utils.Mapper<PurchaseItem>() {
        @Override
        public int map(PurchaseItem purchaseItem) {
            return purchaseItem.getUsdPrice();
        }
    };

    /**
     * Result of the most recent successful inventory query; it stays null until one completes, and
     * getPrice returns an empty string until then.
     */
    private Inventory lastInventory;

    /**
     * Set only when IabHelper setup succeeds and cleared in destroy(); purchase and price calls
     * return early while it is false.
     */
    private boolean connected;

    private final Context context;
    /**
     * Set when prices are requested before setup has finished, so setup's callback runs the price
     * request instead of a plain inventory query.
     */
    private boolean requestOnConnect;

    /**
     * The tier list must be parsed before anything else reads it. The three replay calls then
     * resend purchase, bundle and subscription records that PurchasesDB and the subscription
     * manager still hold.
     */
    public PurchaseManager(Context context) {
        this.context = context;
        booksDb = new UserBooksDb(context);
        iabHelper = new IabHelper(context, context.getString(R.string.google_api_key));
        subscriptionManager = new SubscriptionManager(context, pricesDb);
        parseConsumablePurchases();
        checkIfPurchasesDbNotEmpty();
        checkIfPurchasesBundleDbNotEmpty();
        checkIfSubsDbNotEmpty();
    }

    private void checkIfSubsDbNotEmpty() {
        subscriptionManager.checkIfSubsDbNotEmpty();
    }

    /**
     * Sends one bundle-purchase service request for each stored bundle record. Success is ignored
     * and failure is only printed, so no retry happens here beyond the next time this class is
     * constructed.
     */
    private void checkIfPurchasesBundleDbNotEmpty() {
        List<PurchaseBundleData> data = purchasesDB.checkIfPurchasesBundleDbNotEmpty();
        if (data != null) {
            if (data.size() > 0) {
                for (int i = 0; i < data.size(); i++) {
                    PurchaseBundleData purchaseBundleData = data.get(i);
                    Intent intent = RequestBuilder.getBundlePurchaseIntent(context, purchaseBundleData.getUser(), purchaseBundleData.getUserField(), purchaseBundleData.getInAppPurchaseId(), purchaseBundleData.getSoldAt(), purchaseBundleData.getCurrencyId(), purchaseBundleData.getPrice(), purchaseBundleData.getInfo());
                    final RetainableResultReceiver<PurchaseResponse> buyPurchaseResultReceiver = new RetainableResultReceiver<>();
                    buyPurchaseResultReceiver.attach(new RetainableResultReceiver.Listener<PurchaseResponse>() {
                        @Override
                        public void onSuccess(Bundle requestExtras, PurchaseResponse result) {

                        }

                        @Override
                        public void onError(Bundle requestExtras, String errorDescription) {
                            System.out.println("checkIfPurchasesBundleDbNotEmpty error: " + errorDescription);
                        }
                    });
                    intent.putExtra("resultReceiver", buyPurchaseResultReceiver);
                    context.startService(intent);
                }
            }
        }
    }

    /**
     * Same replay as the bundle version, but for stored book records, which are resent with the
     * newer book-purchase intent carrying user, price and currency.
     */
    private void checkIfPurchasesDbNotEmpty() {
        List<PurchaseData> data = purchasesDB.checkIfPurchasesDbNotEmpty();
        if (data != null) {
            if (data.size() > 0) {
                for (int i = 0; i < data.size(); i++) {
                    PurchaseData purchaseData = data.get(i);
                    Intent intent = RequestBuilder.getBookPurchaseIntentNew(context, purchaseData.getUser(), purchaseData.getUserField(), purchaseData.getBookId(), purchaseData.getPrice(), purchaseData.getCurrencyId() );
                    final RetainableResultReceiver<PurchaseResponse> buyPurchaseResultReceiver = new RetainableResultReceiver<>();
                    buyPurchaseResultReceiver.attach(new RetainableResultReceiver.Listener<PurchaseResponse>() {
                        @Override
                        public void onSuccess(Bundle requestExtras, PurchaseResponse result) {

                        }

                        @Override
                        public void onError(Bundle requestExtras, String errorDescription) {
                            System.out.println("checkIfPurchasesDbNotEmpty error: " + errorDescription);
                        }
                    });
                    intent.putExtra("resultReceiver", buyPurchaseResultReceiver);
                    context.startService(intent);
                }

            }
        }

    }

    /**
     * Setup runs asynchronously; the callback does nothing on failure, so connected stays false
     * and every gated call keeps returning early.
     */
    public void setup() {
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    connected = true;
                    // A deferred price request goes through requestConsumablePurchasesPrices,
                    // which also queries the inventory; otherwise an inventory query with no extra
                    // SKUs still consumes and records owned purchases.
                    if (requestOnConnect) {
                        requestConsumablePurchasesPrices();
                    } else {
                        consumePurchases(new ArrayList<String>());
                    }

                    // Resends books bought on Google that the server has not stored yet; this runs
                    // right after the query is started, not after it finishes.
                    storeOnServer();
                }
            }
        });
    }

    public void destroy() {
        iabHelper.disposeWhenFinished();
        connected = false;
    }

    public SubscriptionManager getSubscriptionManager() {
        return subscriptionManager;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public boolean isConnected() {
        return connected;
    }

    public void addListener(StatusListener listener) {
        listeners.add(listener);
    }

    public void removeListener(StatusListener listener) {
        listeners.remove(listener);
    }

    /**
     * Maps a book price onto one of the consumable tiers, using each tier's USD price as the
     * comparison value.
     */
    public PurchaseItem getAppropriatePurchaseItem(int bookPrice) {
        return Utils.<PurchaseItem>getNearestValue(consumablePurchaseItems, bookPrice, purchaseItemMapper);
    }

    /**
     * The subscription manager returns an observable; its success value drives the purchased
     * callback, while any error reports the subscription passed in here as failed.
     */
    public void purchaseSubscription(Activity activity, final Subscription subscription) {
        subscriptionManager.purchaseSubscription(activity, iabHelper, subscription).subscribe(new Action1<Subscription>() {
            @Override
            public void call(Subscription subscription) {
                firePurchaseFinished(subscription);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                firePurchaseFailed(subscription);
            }
        });
    }

    /**
     * Free books skip Google billing entirely: they are marked purchased locally, stored on the
     * server under the "freeBook" tier and reported as finished straight away.
     */
    public void purchaseBook(Activity activity, final FullBookInfo bookInfo) {
        if (bookInfo.isFree()) {
            booksDb.storeBookPurchasedOnGoogle(bookInfo.getId());
            runRequestOnServer(bookInfo.getId(), "freeBook", 3);
            firePurchaseFinished(bookInfo);
        } else {
            final PurchaseItem appropriatePurchaseItem = getAppropriatePurchaseItem(bookInfo.getPrice());
            purchaseBook(activity, bookInfo, appropriatePurchaseItem);
        }
    }

    /**
     * Paid books show the locally cached store price of their tier, which exists only after an
     * inventory query has stored prices for that SKU.
     */
    public String getBookPrice(FullBookInfo bookInfo) {
        if (bookInfo.isFree()) {
            return bookInfo.getPriceLabels().getLocalizedPrice(HLApplication.get());
        }

        final PurchaseItem appropriatePurchaseItem = getAppropriatePurchaseItem(bookInfo.getPrice());
        return pricesDb.getPrice(appropriatePurchaseItem.getSkuId());
    }

    public void purchaseHLCategory(Activity activity, final Category category) {


        // Without a billing connection the call returns silently and no failure callback fires.
        if (!isConnected()) {
            return;
        }

        try {
            iabHelper.launchPurchaseFlow(activity, category.getInAppProductId(), REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, final Purchase info) {
                    if (!result.isSuccess()) {
                        firePurchaseFailed(category);
                        return;
                    }

                    // After a successful Google flow two requests run side by side: the server
                    // confirms the token, and the sale details go to the bundle endpoint.
                    trackHLCategoryGoogleOk(category);

                    final String purchaseId = info.getSku();
                    final String purchaseToken = info.getToken();

                    final CategoryPurchaseConfirmListener buyPurchaseListener = new CategoryPurchaseConfirmListener(category, purchaseId, purchaseToken);

                    verifyPurchaseOnServer(purchaseId, purchaseToken, buyPurchaseListener, 3);
                    runCategoryRequestOnServer(category, info);


                }
            }, String.valueOf(category.getId()));
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }

    }

    /**
     * The user is identified by identity value and type; when there is no identity value, the
     * temporary user name is used with the field "temp_username".
     */
    private void runCategoryRequestOnServer(final Category category, Purchase info) {
        String user = User.get().getIdentityValue();
        String userField = User.get().getIdentityType();
        if (user == null) {
            user = User.get().getTempUserName();
            userField = "temp_username";
        }
        // Formats the purchase time with an English locale, so the text keeps ASCII digits
        // whatever the device language is.
        final String soldAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(info.getPurchaseTime());

        // The bundle record is saved before the request is sent; the constructor's replay step
        // reads bundle records from this same PurchasesDB.
        purchasesDB.storePurchaseBundleData(category.getInAppProductId(), soldAt, pricesDb.getRawPrice(info.getSku()), pricesDb.getCurrency(info.getSku()), info.getDeveloperPayload(), AndroidUtils.getPackageVersion(context), user, userField);

        final Intent intent = RequestBuilder.getBundlePurchaseIntent(context, user, userField, info.getSku(), soldAt, pricesDb.getCurrency(info.getSku()), pricesDb.getRawPrice(info.getSku()), info.getDeveloperPayload());
        final RetainableResultReceiver<PurchaseResponse> buyPurchaseResultReceiver = new RetainableResultReceiver<>();

        buyPurchaseResultReceiver.attach(new RetainableResultReceiver.Listener<PurchaseResponse>() {
            @Override
            public void onSuccess(Bundle requestExtras, PurchaseResponse result) {

            }

            @Override
            public void onError(Bundle requestExtras, String errorDescription) {
                System.out.println("runCategoryRequestOnServer error: " + errorDescription);
            }
        });
        intent.putExtra("resultReceiver", buyPurchaseResultReceiver);
        context.startService(intent);

    }

    /**
     * Both overloads run the inventory query only when connected and no other IabHelper call is in
     * progress; otherwise the request is dropped and not queued.
     */
    public void requestNewPrices(List<String> additionalSkus) {
        if (!iabHelper.isAsyncInProgress()) {
            if (isConnected()) {
                consumePurchases(additionalSkus);
            }
        }
    }

    public void requestNewPrices(String... additionalSkus) {
        if (!iabHelper.isAsyncInProgress()) {
            if (isConnected()) {
                consumePurchases(Arrays.asList(additionalSkus));
            }
        }
    }

    /**
     * Before setup finishes, the request is only remembered, and setup's callback calls this
     * method again.
     */
    public void requestConsumablePurchasesPrices() {

        if (!isConnected()) {
            requestOnConnect = true;
            return;
        }

        final SharedPreferences preferences = context.getSharedPreferences("price_update", Context.MODE_PRIVATE);
        // The flag defaults to true, so the first call always reaches the query; after that it
        // stays false and the early return depends only on the cache.
        boolean skipUpdate = preferences.getBoolean("skip", true);

        // Returns early only when cached prices exist, are less than a day old and the skip flag
        // is false. For example, prices stored an hour ago lead to no query.
        if (!pricesDb.isEmpty() && !pricesDb.lastUpdateOverOneDay() && !skipUpdate) {
            return;
        } else {
            preferences.edit().putBoolean("skip", false).apply();
        }


        // The query covers every consumable tier plus every subscription SKU, so all their details
        // come back in one inventory.
        List<String> skuItems = new ArrayList<>();

        for (PurchaseItem item : consumablePurchaseItems) {
            skuItems.add(item.getSkuId());
        }

        final List<Subscription> subscriptions = subscriptionManager.getSubscriptions();

        for (Subscription sub : subscriptions) {
            skuItems.add(sub.getSku());
        }

        // The update time is stamped before the asynchronous query, so a query that fails still
        // counts as an update for the one-day check.
        pricesDb.setLastUpdatedDate();
        requestNewPrices(skuItems);
    }

    public boolean isCategoryPurchased(Category category) {
        return purchasesDB.existsBundle(category.getInAppProductId());
    }

    public boolean isCategoryPurchased(CategoryInfo category) {
        return purchasesDB.existsBundle(category.getPurchaseId());
    }

    /**
     * Returns an empty string when no inventory has been fetched or the category SKU is missing
     * from it.
     */
    public String getPrice(Category category) {
        if (lastInventory == null) {
            return "";
        }

        final SkuDetails skuDetails = lastInventory.getSkuDetails(category.getInAppProductId());

        if (skuDetails == null) {
            return "";
        }

        // The price in micros is divided by one million, so USD with 1990000 micros gives
        // "USD1.99" with no space. String.format uses the default locale, so some locales print a
        // comma instead of the dot.
        return skuDetails.getPriceCurrencyCode() + String.format("%.2f", skuDetails.getPriceAmountMicros() / 1000000.0);
    }

    /**
     * The started purchase is recorded in the books database before the Google flow opens, so it
     * is there even if the flow fails or the app stops.
     */
    private void purchaseBook(Activity activity, final FullBookInfo bookInfo, final PurchaseItem purchaseItem) {
        if (!isConnected()) {
            return;
        }

        trackBookPurchaseStarted(bookInfo, purchaseItem);

        booksDb.storeBookStartedPurchase(bookInfo, purchaseItem);
        try {

            // The book id goes in as the developer payload; consumePurchases later parses it back
            // to an int to find which book an unconsumed purchase belongs to.
            iabHelper.launchPurchaseFlow(activity, purchaseItem.getSkuId(), REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(final IabResult result, final Purchase info) {
                    if (!result.isSuccess()) {
                        firePurchaseFailed(bookInfo);
                        return;
                    }
                    trackBookPurhcaseSuccessFromGoogle(purchaseItem, bookInfo);
                    final BookPurchaseConfirmListener buyPurchaseListener = new BookPurchaseConfirmListener(info, bookInfo, purchaseItem);
                    // The tier SKU and Google token are confirmed by the server. If that succeeds,
                    // BookPurchaseConfirmListener consumes the purchase and reports the result.
                    verifyPurchaseOnServer(purchaseItem.getSkuId(), info.getToken(), buyPurchaseListener, 3);


                    // Runs alongside the confirmation and sends the sale with the tier's cached
                    // raw price and currency.
                    runRequestOnPurchase(bookInfo.getId(), purchaseItem.getSkuId(), 3);

                }
            }, String.valueOf(bookInfo.getId()));
        } catch (IabHelper.IabAsyncInProgressException e) {
            System.out.println("purchaseBook exception: " + e.getMessage());
        }
    }

    public boolean isAdsRemoved() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(ADS_REMOVED, false);
    }

    /**
     * The ad-free SKU comes from a string resource, and the developer payload is empty. A
     * successful flow only sets the ADS_REMOVED preference and notifies listeners; there is no
     * server confirmation.
     */
    public void purchaseAdsRemoving(Activity activity) {
        try {
            iabHelper.launchPurchaseFlow(activity, context.getString(R.string.no_ads_purchase), REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase info) {
                    if (!result.isSuccess()) {
                        fireAdsPurchaseFailed();
                        return;
                    }

                    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                            .putBoolean(ADS_REMOVED, true)
                            .apply();

                    fireAdsRemovePurchased();
                }
            }, "");
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    private void trackBookPurhcaseSuccessFromGoogle(PurchaseItem purchaseItem, FullBookInfo bookInfo) {
        HLApplication.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("UI")
                .setAction("KIOSK_Book_Purchase_Success_From_Google")
                .set("KIOSK_Tier", purchaseItem.getSkuId())
                .setLabel("id: " + bookInfo.getId() + " name: " + bookInfo.getTitle())
                .build());
    }

    private void trackBookPurchaseStarted(FullBookInfo bookInfo, PurchaseItem purchaseItem) {
        HLApplication.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("UI")
                .setAction("KIOSK_Book_Purchase_Start")
                .set("KIOSK_Tier", purchaseItem.getSkuId())
                .setLabel("id: " + bookInfo.getId() + " name: " + bookInfo.getTitle())
                .build());
    }

    private void trackBookPurchaseFailed(FullBookInfo bookInfo, PurchaseItem purchaseItem, String result) {
        HLApplication.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("UI")
                .setAction("Book_Purchase_Denied")
                .set("KIOSK_Tier", purchaseItem.getSkuId())
                .setLabel("id: " + bookInfo.getId() + " name: " + bookInfo.getTitle())
                .build());
    }

    private void trackHLCategoryGoogleOk(Category category) {
        HLApplication.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("UI")
                .setAction("HL_Category_Purchase_Confirmation_Ok")
                .setLabel("Category name: " + category.getName())
                .build());
    }

    private void trackHLCategoryFailed(Category category, String result) {
        HLApplication.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("UI")
                .setAction("Category_Purchase_Denied")
                .setLabel("Category name: " + category.getName())
                .build());
    }

    /**
     * Sends the book to the server under the current user. On success the local transaction for
     * the book is removed; on error the call repeats with one fewer retry, so a start value of 3
     * allows up to four attempts (3, 2, 1, 0).
     */
    private void runRequestOnServer(final int bookId, final String skuId, final int retries) {
        HLApplication.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("UI")
                .setAction("KISOK_Book_Purchase_Store_On_Server")
                .set("KIOSK_Tier", skuId)
                .setLabel("Book id: " + bookId).build());

        final Intent intent = RequestBuilder.getBookPurchaseIntent(context, User.get(), bookId);

        final RetainableResultReceiver<PurchaseResponse> buyPurchaseResultReceiver = new RetainableResultReceiver<>();

        buyPurchaseResultReceiver.attach(new RetainableResultReceiver.Listener<PurchaseResponse>() {
            @Override
            public void onSuccess(Bundle requestExtras, PurchaseResponse result) {
                booksDb.removeBookTransaction(bookId);

            }

            @Override
            public void onError(Bundle requestExtras, String errorDescription) {
                if (retries > 0) {
                    runRequestOnServer(bookId, skuId, retries - 1);
                }
            }
        });
        intent.putExtra("resultReceiver", buyPurchaseResultReceiver);
        context.startService(intent);

    }

    /**
     * The retry count goes into the intent under RETRIES, so the confirm listeners can read it
     * back from the request extras and resend with one fewer.
     */
    private void verifyPurchaseOnServer(String purchaseId, String purchaseToken, RetainableResultReceiver.Listener<PurchaseConfirmResponse> receiver, int retries) {
        final Intent verifyPurchaseIntent = RequestBuilder.getPurchaseConfirmIntent(context, purchaseId, purchaseToken);

        verifyPurchaseIntent.putExtra(RETRIES, retries);

        final RetainableResultReceiver<PurchaseConfirmResponse> verifyPurchaseResultReceiver = new RetainableResultReceiver<>();
        verifyPurchaseResultReceiver.attach(receiver);

        verifyPurchaseIntent.putExtra("resultReceiver", verifyPurchaseResultReceiver);
        context.startService(verifyPurchaseIntent);
    }

    /**
     * Subscription SKUs join the query only when the subscriptions_enabled resource is true;
     * otherwise only the passed-in SKUs are queried.
     */
    private void consumePurchases(final List<String> additionalSkuList) {

        final List<String> subsSkus = new ArrayList<>();

        if (context.getResources().getBoolean(R.bool.subscriptions_enabled)) {
            for (Subscription s : subscriptionManager.getSubscriptions()) {
                subsSkus.add(s.getSku());
            }
        }

        try {
            // The query also asks for SKU details, so a single callback both caches prices and
            // handles every owned purchase.
            iabHelper.queryInventoryAsync(true, additionalSkuList, subsSkus, new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    try {
                        if (!result.isSuccess()) {
                            return;
                        }

                        // Cached for getPrice; it is set before the loops run, so it holds even if
                        // a later step throws.
                        lastInventory = inv;

                        // For each tier, stores the price (when the tier is in the inventory) and
                        // consumes any owned copy. Owning a tier here means a book purchase whose
                        // confirmation never consumed it.
                        for (PurchaseItem item : consumablePurchaseItems) {
                            final SkuDetails details = inv.getSkuDetails(item.getSkuId());
                            if (details != null) {
                                pricesDb.storePrice(details.getSku(), details.getPrice(), details.getPriceCurrencyCode(), details.getPriceAmountMicros());
                            }
                            final Purchase purchase = inv.getPurchase(item.getSkuId());
                            if (purchase != null) {
                                // Consumption starts before the book is recorded; the payload
                                // parse below throws NumberFormatException when the payload is not
                                // an integer.
                                iabHelper.consumeAsync(purchase, null);

                                // the developer payload of a book purchase holds the book id
                                final int bookId = Integer.parseInt(purchase.getDeveloperPayload());

                                // Marks the recovered book as bought on Google and then stores it
                                // on the server with the usual three retries.
                                booksDb.storeBookPurchasedOnGoogle(bookId);
                                runRequestOnServer(bookId, purchase.getSku(), 3);
                            }
                        }

                        // Owning the ad-free SKU restores the preference, for example after a
                        // reinstall.
                        if (inv.hasPurchase(context.getString(R.string.no_ads_purchase))) {
                            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                                    .putBoolean(ADS_REMOVED, true)
                                    .apply();
                        }

                        // Hands the same inventory to the subscription manager so it can update
                        // subscription state.
                        subscriptionManager.onQueryInventory(inv);

                        final List<String> allSkus = inv.getAllOwnedSkus();
                        final List<String> ownedSkuList = new ArrayList<>(allSkus);

                        for (String sku : ownedSkuList) {
                            if (purchasesDB.exists(sku)) {
                                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                                        .putBoolean(ADS_REMOVED, true)
                                        .apply();
                            } else {
                                final Purchase purchase = inv.getPurchase(sku);
                                final String purchaseToken = purchase.getToken();

                                CategoryPurchaseConfirmListener buyPurchaseListener = new CategoryPurchaseConfirmListener(null, sku, purchaseToken);
                                verifyPurchaseOnServer(sku, purchaseToken, buyPurchaseListener, 3);

                            }

                        }


                        // The static test SKU is consumed whenever it is owned, so it can be
                        // bought again.
                        if (inv.hasPurchase(SKU_ANDROID_TEST_PURCHASE_GOOD)) {
                            iabHelper.consumeAsync(inv.getPurchase(SKU_ANDROID_TEST_PURCHASE_GOOD), null);
                        }


                        // Every SKU still owned after the steps above is recorded in PurchasesDB;
                        // consumeAsync calls started earlier may not have finished yet, so those
                        // SKUs are recorded too.
                        for (String sku : inv.getAllOwnedSkus()) {
                            Purchase p = inv.getPurchase(sku);
                            Log.d(LOG_TAG, "purchase: " + p.toString());
                            purchasesDB.storePurchaseDataSku(inv.getPurchase(sku).getSku());

                        }


                        // Listeners are told only after a successful query; a failed result
                        // returns earlier and sends no notification.
                        fireOnInventroyObtained();

                    } catch (IabHelper.IabAsyncInProgressException e) {
                        System.out.println("onQueryInventoryFinished exception: " + e.getMessage());
                    }
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            System.out.println("consumePurchases exception: " + e.getMessage());
        }
    }

    /**
     * Stores the book sale record and then sends it with the tier's cached raw price and currency;
     * the note field is empty. On error it calls itself with one fewer retry, and each retry
     * stores the record again.
     */
    private void runRequestOnPurchase(final int bookId, final String purchaseId, final int retries) {

        String user = User.get().getIdentityValue();
        String userField = User.get().getIdentityType();
        if (user == null) {
            user = User.get().getTempUserName();
            userField = "temp_username";
        }

        final Intent intent = RequestBuilder.getBookPurchaseIntentNew(context, user, userField, bookId, pricesDb.getRawPrice(purchaseId), pricesDb.getCurrency(purchaseId));

        purchasesDB.storePurchaseData(bookId, pricesDb.getRawPrice(purchaseId), pricesDb.getCurrency(purchaseId), "", user, userField);
        final RetainableResultReceiver<PurchaseResponse> buyPurchaseResultReceiver = new RetainableResultReceiver<>();

        buyPurchaseResultReceiver.attach(new RetainableResultReceiver.Listener<PurchaseResponse>() {
            @Override
            public void onSuccess(Bundle requestExtras, PurchaseResponse result) {

            }

            @Override
            public void onError(Bundle requestExtras, String errorDescription) {
                if (retries > 0) {
                    runRequestOnPurchase(bookId, purchaseId, retries - 1);
                }
            }
        });
        intent.putExtra("resultReceiver", buyPurchaseResultReceiver);

        context.startService(intent);

    }

    /**
     * Resends only books marked as bought on Google that are not yet stored on the server, using
     * each book's recorded tier SKU.
     */
    private void storeOnServer() {
        List<LocalBookInfo> booksInfo = booksDb.fetchBooks();
        for (LocalBookInfo book : booksInfo) {
            if (!book.isPurchasedOnGoogle() || book.isStoredOnServer()) {
                continue;
            }
            runRequestOnServer(book.getBookId(), book.getSkuId(), 3);
        }
    }

    /**
     * The fire* methods call each registered listener in turn on the thread that reached them, and
     * the overloads pick the callback by the argument type.
     */
    private void firePurchaseFinished(FullBookInfo bookInfo) {
        for (StatusListener l : listeners) {
            l.bookPurchased(bookInfo);
        }
    }

    private void firePurchaseFailed(FullBookInfo bookInfo) {
        for (StatusListener l : listeners) {
            l.bookFailed(bookInfo);
        }
    }

    private void firePurchaseFinished(Category category) {
        for (StatusListener l : listeners) {
            l.categoryPurchased(category);
        }
    }

    private void firePurchaseFailed(Category category) {
        for (StatusListener l : listeners) {
            l.categoryFailed(category);
        }
    }

    private void firePurchaseFinished(Subscription subscription) {
        for (StatusListener l : listeners) {
            l.subscriptionPurchased(subscription);
        }
    }

    private void firePurchaseFailed(Subscription subscription) {
        for (StatusListener l : listeners) {
            l.subscriptionFailed(subscription);
        }
    }

    private void fireOnInventroyObtained() {
        for (StatusListener l : listeners) {
            l.inventoryObtained();
        }
    }

    private void fireAdsRemovePurchased() {
        for (StatusListener l : listeners) {
            l.adsPurchased();
        }
    }

    private void fireAdsPurchaseFailed() {
        for (StatusListener l : listeners) {
            l.adsFailed();
        }
    }

    /**
     * The sku_items array must alternate SKU id and integer USD price; an odd length or a
     * non-numeric price throws, which stops construction.
     */
    private void parseConsumablePurchases() {
        String[] skuitems = context.getResources().getStringArray(R.array.sku_items);

        // the array holds pairs of sku id and usd price
        for (int i = 0; i < skuitems.length; ) {
            // Both reads advance i, so each loop pass takes one pair, for example "tier_a", "3"
            // becomes a PurchaseItem for "tier_a" at 3.
            String skuId = skuitems[i++];
            int usdPrice = Integer.parseInt(skuitems[i++]);
            consumablePurchaseItems.add(new PurchaseItem(skuId, usdPrice));
        }
    }

    /**
     * Handles the server's confirmation of a book token and keeps the Google purchase, book and
     * tier so it can consume, record and retry.
     */
    private class BookPurchaseConfirmListener implements RetainableResultReceiver.Listener<PurchaseConfirmResponse> {

        private final Purchase info;
        private final FullBookInfo bookInfo;
        private final PurchaseItem purchaseItem;

        public BookPurchaseConfirmListener(Purchase info, FullBookInfo bookInfo, PurchaseItem purchaseItem) {

            this.info = info;
            this.bookInfo = bookInfo;
            this.purchaseItem = purchaseItem;
        }

        @Override
        public void onSuccess(Bundle requestExtras, PurchaseConfirmResponse result) {
            try {
                // The purchase is consumed whatever the server answers, which frees the tier SKU
                // for the next book bought at that price.
                iabHelper.consumeAsync(info, null);
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }

            final String confirmResult = result.getResult();

            // Only the result "Purchased", in any letter case, counts as success. Any other result
            // reports failure, and only "Error" is also tracked.
            if ("Purchased".equalsIgnoreCase(confirmResult)) {

                booksDb.storeBookPurchasedOnGoogle(bookInfo.getId());
                runRequestOnServer(bookInfo.getId(), purchaseItem.getSkuId(), 3);
                firePurchaseFinished(bookInfo);
            } else {
                firePurchaseFailed(bookInfo);
                if ("Error".equalsIgnoreCase(confirmResult)) {
                    trackBookPurchaseFailed(bookInfo, purchaseItem, confirmResult);
                }
            }

        }

        /**
         * Each retry sends the same SKU and token again with this same listener, counting down
         * from the value verifyPurchaseOnServer put in the extras.
         */
        @Override
        public void onError(Bundle requestExtras, String errorDescription) {
            final int retries = requestExtras.getInt(RETRIES);
            if (retries > 0) {
                verifyPurchaseOnServer(purchaseItem.getSkuId(), info.getToken(), this, retries - 1);
            }
        }
    }

    /**
     * Category is null when this listener is built in consumePurchases for an owned SKU that is
     * not in PurchasesDB; in that case no listener callbacks fire.
     */
    private class CategoryPurchaseConfirmListener implements RetainableResultReceiver.Listener<PurchaseConfirmResponse> {

        private final Category category;
        private final String sku;
        private final String token;

        public CategoryPurchaseConfirmListener(Category category, String sku, String token) {
            this.category = category;
            this.sku = sku;
            this.token = token;
        }

        @Override
        public void onSuccess(Bundle requestExtras, PurchaseConfirmResponse result) {

            final String confirmResult = result.getResult();

            if ("Purchased".equalsIgnoreCase(confirmResult)) {

                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                        .putBoolean(ADS_REMOVED, true)
                        .apply();

                if (category != null) {
                    firePurchaseFinished(category);
                }

            } else {
                if (category != null) {
                    firePurchaseFailed(category);
                    if ("Error".equalsIgnoreCase(confirmResult)) {
                        trackHLCategoryFailed(category, confirmResult);
                    }
                }
            }
        }

        /**
         * Retries use the stored SKU and token rather than the category, so recovered purchases
         * with a null category can retry too.
         */
        @Override
        public void onError(Bundle requestExtras, String errorDescription) {
            final int retries = requestExtras.getInt(RETRIES);
            if (retries > 0) {
                verifyPurchaseOnServer(sku, token, this, retries - 1);
            }
        }
    }

    /**
     * Empty implementations of every callback, so a subclass overrides only the events it needs.
     */
    public static abstract class SimpleStatusListener implements StatusListener {
        @Override
        public void bookPurchased(FullBookInfo bookInfo) {
        }

        @Override
        public void bookFailed(FullBookInfo bookInfo) {
        }

        @Override
        public void subscriptionPurchased(Subscription subscription) {
        }

        @Override
        public void subscriptionFailed(Subscription subscription) {
        }

        @Override
        public void inventoryObtained() {
        }

        @Override
        public void adsPurchased() {
        }

        @Override
        public void adsFailed() {
        }

        @Override
        public void categoryPurchased(Category category) {
        }

        @Override
        public void categoryFailed(Category category) {
        }
    }

    /**
     * Callbacks fire from billing and service result handlers, and each failure method gets the
     * same object the matching purchase was started with.
     */
    public interface StatusListener {
        void bookPurchased(FullBookInfo bookInfo);

        void bookFailed(FullBookInfo bookInfo);

        void subscriptionPurchased(Subscription subscription);

        void subscriptionFailed(Subscription subscription);

        void inventoryObtained();

        void adsPurchased();

        void adsFailed();

        void categoryPurchased(Category category);

        void categoryFailed(Category category);
    }
}
