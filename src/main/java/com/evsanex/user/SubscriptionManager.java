/*
 * Loads the subscription offers from a string-array resource, fills their prices and the owned
 * subscription from a billing inventory, and wraps the purchase flow in an RxJava Single. After a
 * purchase it saves the record in PurchasesDB and then starts a service request that reports it to
 * the server. It also tracks the books downloaded under a subscription in a separate Realm file,
 * as file paths and book ids, and writes each book's info to an XML file so it can be loaded
 * later. ownedSubscription, subscriptionToken and autoRenewEnabled are shared state, set by
 * onQueryInventory or by a successful purchase, and downloadBook requires them.
 */
package com.evsanex.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.RequestBuilder;
import com.evsanex.api.model.FullBookInfo;
import com.evsanex.api.model.PurchaseResponse;
import com.evsanex.billing.IabHelper;
import com.evsanex.billing.IabResult;
import com.evsanex.billing.Inventory;
import com.evsanex.billing.SkuDetails;
import com.evsanex.download.DownloadModule;
import com.evsanex.download.DownloadServiceHelper;
import com.evsanex.fragments.RetainableResultReceiver;
import com.evsanex.utils.AndroidUtils;
import com.evsanex.utils.IoUtils;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import rx.Completable;
import rx.Single;
import rx.SingleSubscriber;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class SubscriptionManager {
    private static final String SKU_ANDROID_TEST_PURCHASE_GOOD = "android.test.purchased";
    private static final String LOG_TAG = SubscriptionManager.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * Holds the offers in resource order. Only the constructor fills it.
     */
    private final List<Subscription> subscriptions = new ArrayList<>();
    /**
     * Set to true whenever an owned purchase is seen, and never cleared in this class.
     * fileToRemoveSync reads it.
     */
    public static final String HAD_SUBSCRIPTION = "HAD_SUBSCRIPTION";
    /**
     * Null until onQueryInventory finds a purchase or purchaseSubscription succeeds.
     * hasSubscription and the upgrade logic test it.
     */
    private Subscription ownedSubscription;
    private boolean autoRenewEnabled;
    /**
     * Token of the owned purchase, which downloadBook puts into the book URL.
     */
    private String subscriptionToken;
    private final SharedPreferences preferences;
    /**
     * Created along with the manager, so it opens its own Realm on the same thread.
     */
    private final PurchasesDB purchasesDB = new PurchasesDB();

    private final Realm realm;
    private final Context context;
    private final PricesDb pricesDb;

    /**
     * Opens the preferences and a Realm file named "subscription_download.db", using the same
     * schema version and migration as PurchasesDB, before parsing the offers.
     */
    public SubscriptionManager(Context context, PricesDb pricesDb) {
        this.context = context;
        this.pricesDb = pricesDb;
        this.preferences = context.getSharedPreferences("user_subscription_prefs", Context.MODE_PRIVATE);
        Realm.init(HLApplication.get());
        realm = Realm.getInstance(new RealmConfiguration.Builder().schemaVersion(7)
                .migration(new HLRealmMigration()).name("subscription_download.db").build());

        parseSubscriptions();
    }

    /**
     * Reads the array seven entries at a time: months, sku, title, explanation, trial flag, trial
     * period and description. Fourteen entries give two offers. The length must be a multiple of
     * seven, and months and trial period must be integers, or parsing throws.
     */
    private void parseSubscriptions() {
        Resources res = context.getResources();
        String[] subscriptions = res.getStringArray(R.array.subscriptions);
        for (int i = 0; i < subscriptions.length; ) {
            int months = Integer.parseInt(subscriptions[i++]);
            String sku = subscriptions[i++];
            String title = subscriptions[i++];
            String priceExplanation = subscriptions[i++];
            // Gives true only for "true" in any letter case, and false for any other text.
            boolean hasTrial = Boolean.parseBoolean(subscriptions[i++]);
            int trialPeriod = Integer.parseInt(subscriptions[i++]);
            String bigDesc = subscriptions[i++];
            Subscription subscription = new Subscription(months, sku, title, priceExplanation, hasTrial, trialPeriod,
                    bigDesc);
            this.subscriptions.add(subscription);
        }
    }

    /**
     * Returns the internal list itself, so changes the caller makes reach the manager.
     */
    public List<Subscription> getSubscriptions() {
        return subscriptions;
    }

    /**
     * For each offer, copies the price details into both the offer and pricesDb, then checks for
     * an owned purchase. If several offers are owned, the last one in resource order ends up as
     * ownedSubscription.
     */
    public void onQueryInventory(Inventory inv) {
        for (Subscription subscription : subscriptions) {
            SkuDetails skuDetailsSubs = inv.getSkuDetails(subscription.getSku());
            if (skuDetailsSubs != null) {
                subscription.setPrice(skuDetailsSubs.getPrice());
                subscription.setCurrency(skuDetailsSubs.getPriceCurrencyCode());
                subscription.setPriceMicros(skuDetailsSubs.getPriceAmountMicros());
                // Stored so that runRequestSubscriptionOnServer can read the raw price and
                // currency by sku later.
                pricesDb.storePrice(skuDetailsSubs.getSku(), skuDetailsSubs.getPrice(),
                        skuDetailsSubs.getPriceCurrencyCode(), skuDetailsSubs.getPriceAmountMicros());
            }

            com.evsanex.billing.Purchase purchase = inv.getPurchase(subscription.getSku());
            if (purchase != null) {
                preferences.edit().putBoolean(HAD_SUBSCRIPTION, true).apply();
                ownedSubscription = subscription;
                subscriptionToken = purchase.getToken();
                autoRenewEnabled = purchase.isAutoRenewing();
            }
        }
    }

    public boolean hasSubscription() {
        return ownedSubscription != null;
    }

    public boolean subscriptionsEnabled() {
        return context.getResources().getBoolean(R.bool.subscriptions_enabled);
    }

    private boolean userHasAutoRenew() {
        return ownedSubscription != null && autoRenewEnabled;
    }

    public Subscription getOwnedSubscription() {
        return ownedSubscription;
    }

    /**
     * Without auto-renew, every offer is returned. With it, the owned offer is left out by
     * identity. For example, with three offers and an auto-renewing one-month plan owned, the
     * other two are returned.
     */
    public List<Subscription> getAvailableForBuySubscriptions() {
        List<Subscription> toBuy = new ArrayList<>();
        if (!userHasAutoRenew()) {
            toBuy.addAll(subscriptions);
        } else {
            for (Subscription subscription : subscriptions) {
                if (!subscription.equals(ownedSubscription)) {
                    toBuy.add(subscription);
                }
            }
        }
        return toBuy;
    }

    Single<Subscription> purchaseSubscription(final Activity activity, final IabHelper helper,
                                              final Subscription subscription) {
        // The purchase flow is deferred until subscription, and each subscriber launches a new
        // flow.
        return Single.create(new Single.OnSubscribe<Subscription>() {
            @Override
            public void call(final SingleSubscriber<? super Subscription> singleSubscriber) {
                final String sku = subscription.getSku();
                final List<String> oldSkus;
                // When an auto-renewing plan is owned and a different offer is chosen, the old sku
                // is passed so the new purchase replaces it. Otherwise null is passed.
                if (userHasAutoRenew() && !subscription.equals(ownedSubscription)) {
                    //this is for upgrade or downgrade of subscription
                    oldSkus = new ArrayList<>();
                    oldSkus.add(ownedSubscription.getSku());
                } else {
                    oldSkus = null;
                }
                try {
                    helper.launchPurchaseFlow(activity, sku, "subs", oldSkus, 12311,
                            new IabHelper.OnIabPurchaseFinishedListener() {
                                @Override
                                public void onIabPurchaseFinished(IabResult result, com.evsanex.billing.Purchase info) {
                                    // A failed result becomes a BillingPurchaseException carrying
                                    // the response code and message, and the owned state is left
                                    // unchanged.
                                    if (result.isFailure()) {
                                        singleSubscriber.onError(
                                                new BillingPurchaseException(result.getResponse(),
                                                        result.getMessage()));
                                        return;
                                    }
                                    // The state is set before onSuccess, so subscribers that react
                                    // at once see hasSubscription as true.
                                    ownedSubscription = subscription;
                                    subscriptionToken = info.getToken();
                                    autoRenewEnabled = info.isAutoRenewing();
                                    singleSubscriber.onSuccess(subscription);
                                    preferences.edit().putBoolean(HAD_SUBSCRIPTION, true).apply();
                                    // Runs after the subscriber has already been told of success,
                                    // so its outcome does not affect the Single.
                                    runRequestSubscriptionOnServer(subscription, info);
                                }
                            }, "");
                } catch (IabHelper.IabAsyncInProgressException e) {
                    // Thrown when the helper already has an asynchronous operation running. The
                    // error goes to the subscriber and no flow is launched.
                    singleSubscriber.onError(e);
                }
            }
        });
    }

    /**
     * Uses the user's identity, or the temporary username with field type "temp_username" when the
     * identity value is null. The purchase is saved locally first, so checkIfSubsDbNotEmpty can
     * resend it, and then the report service is started. The result listener ignores the outcome.
     */
    private void runRequestSubscriptionOnServer(final Subscription subscription, com.evsanex.billing.Purchase purchase) {
        String username = User.get().getIdentityValue();
        String authField = User.get().getIdentityType();
        if (username == null) {
            username = User.get().getTempUserName();
            authField = "temp_username";
        }

        // Formats the purchase time in milliseconds as "yyyy-MM-dd HH:mm:ss" in the device's
        // default time zone. Locale.ENGLISH keeps the digits ASCII.
        String purchaseTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(purchase.getPurchaseTime()));

        // Price and currency come from pricesDb, filled by onQueryInventory, rather than from the
        // Subscription object.
        purchasesDB.storePurchaseSubscriptionData(subscription.getSku(), purchaseTime, pricesDb.getRawPrice(subscription.getSku()),
                pricesDb.getCurrency(subscription.getSku()), AndroidUtils.getPackageVersion(context), username,
                authField, AndroidUtils.getCurrentLanguageId(), purchase.getToken(), AndroidUtils.getCurrentCountry(),
                subscription.getMonths());

        Intent purchaseSubscriptionIntent = RequestBuilder.getPurchaseSubscriptionIntentNew(context, username,
                authField, purchase.getToken(), pricesDb.getRawPrice(subscription.getSku()),
                pricesDb.getCurrency(subscription.getSku()), purchaseTime, subscription.getMonths());

        RetainableResultReceiver resultReceiver = new RetainableResultReceiver<>();
        resultReceiver.attach(new RetainableResultReceiver.Listener<PurchaseResponse>() {
            @Override
            public void onSuccess(Bundle resultData, PurchaseResponse response) {

            }

            @Override
            public void onError(Bundle resultData, String errorMessage) {

            }
        });
        // The receiver travels inside the intent so the started service can report back to the
        // listener.
        purchaseSubscriptionIntent.putExtra("resultReceiver", resultReceiver);
        context.startService(purchaseSubscriptionIntent);
    }

    /**
     * Records the file path and book id, starts the asynchronous XML write, then queues a priority
     * download whose URL carries subscriptionToken.
     */
    public void downloadBook(DownloadServiceHelper downloadServiceHelper, FullBookInfo book,
                      DownloadModule task, String format) {
        // Calling without an owned subscription throws; the URL carries subscriptionToken.
        if (!hasSubscription()) {
            throw new IllegalStateException("Use this method only if user has Subscription.");
        }
        // The records are written before the download is queued, so they exist whatever happens to
        // the download.
        storeDownloadedFile(book, task.getFileForOpen().getAbsolutePath());


        downloadServiceHelper.addPriorityDownload(task, RequestBuilder.constructBookUrlForSubscription(context, User.get(),
                book.getId(), format, subscriptionToken)
        );
    }

    /**
     * Returns an empty list while a subscription is owned, or if none was ever seen. Otherwise it
     * returns every recorded path, and clearFilesToRemove empties the same table.
     */
    public List<DownloadedFile> fileToRemoveSync() {
        if (hasSubscription()) {
            return new ArrayList<>();
        }
        if (!preferences.getBoolean(HAD_SUBSCRIPTION, false)) {
            return new ArrayList<>();
        }
        return realm.where(DownloadedFile.class).findAll();
    }

    /**
     * Removes every SubscriptionBook row. DownloadedFile rows stay.
     */
    public void clearSubscriptionBooksDb() {
        realm.beginTransaction();
        realm.delete(SubscriptionBook.class);
        realm.commitTransaction();
    }

    public boolean bookWasDownloadedAsSubscription(int bookId) {
        SubscriptionBook book = realm.where(SubscriptionBook.class).equalTo("id", bookId).findFirst();
        return book != null;
    }

    public List<SubscriptionBook> subscriptionBooks() {
        return realm.where(SubscriptionBook.class).findAll();
    }

    /**
     * Each path and each book id is stored once, in two separate transactions. The XML write then
     * runs on the io scheduler, and the caller does not wait for it.
     */
    private void storeDownloadedFile(final FullBookInfo fullBookInfo, String path) {
        DownloadedFile file = realm.where(DownloadedFile.class).equalTo("path", path).findFirst();
        if (file == null) {
            realm.beginTransaction();
            realm.createObject(DownloadedFile.class).setPath(path);
            realm.commitTransaction();
        }

        SubscriptionBook subscriptionBook = realm.where(SubscriptionBook.class).equalTo("id", fullBookInfo.getId()).findFirst();
        if (subscriptionBook == null) {
            realm.beginTransaction();
            realm.createObject(SubscriptionBook.class).setId(fullBookInfo.getId());
            realm.commitTransaction();
        }

        Completable.fromAction(new Action0() {
            @Override
            public void call() {
                // Permissions apply to deserialization; loadSubscriptionBookInfo uses the same
                // setup to read the file back.
                XStream xstream = new XStream(new PureJavaReflectionProvider());
                // Deny all types, then allow only nulls, primitives, collections and com.evsanex
                // classes before serialising.
                xstream.addPermission(NoTypePermission.NONE);
                xstream.addPermission(NullPermission.NULL);
                xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
                xstream.allowTypeHierarchy(Collection.class);
                xstream.allowTypesByWildcard(new String[]{"com.evsanex.**"});
                // Reads the XStream annotations of FullBookInfo. The loader processes the same
                // annotations, so element names match when the file is read back.
                xstream.processAnnotations(FullBookInfo.class);
                xstream.ignoreUnknownElements();
                final String xml = xstream.toXML(fullBookInfo);
                File folder = HLApplication.get().getDir("full_book_info", Context.MODE_PRIVATE);
                // Named after the book id, which is the same path loadSubscriptionBookInfo reads.
                File fullBookInfoFile = new File(folder, fullBookInfo.getId() + ".xml");
                IoUtils.writeToFile(fullBookInfoFile, xml);
            }
        }).subscribeOn(Schedulers.io()).subscribe(new Action0() {
            @Override
            public void call() {
                //no op
            }
        }, new Action1<Throwable>() {
            // Any failure to write is dropped here, which leaves the book with no XML file.
            @Override
            public void call(Throwable throwable) {
            }
        });

    }

    /**
     * Removes every DownloadedFile row, which is the list fileToRemoveSync returns.
     */
    public void clearFilesToRemove() {
        realm.beginTransaction();
        realm.delete(DownloadedFile.class);
        realm.commitTransaction();
    }

    /**
     * A book that was never stored, or whose asynchronous write has not finished, has no file for
     * fromXML to read.
     */
    public FullBookInfo loadSubscriptionBookInfo(int bookId) {
        XStream xstream = new XStream(new PureJavaReflectionProvider());
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xstream.allowTypeHierarchy(Collection.class);
        xstream.allowTypesByWildcard(new String[]{"com.evsanex.**"});
        xstream.ignoreUnknownElements();
        xstream.processAnnotations(FullBookInfo.class);

        File folder = HLApplication.get().getDir("full_book_info", Context.MODE_PRIVATE);
        File fullBookInfoFile = new File(folder, bookId+".xml");

        return (FullBookInfo) xstream.fromXML(fullBookInfoFile);
    }

    /**
     * Requires a stored SubscriptionBook row for the book's id. The lookup and delete run inside
     * one transaction.
     */
    public void bookWasRemoved(FullBookInfo fullBookInfo) {
        realm.beginTransaction();
        SubscriptionBook book = realm.where(SubscriptionBook.class).equalTo("id", fullBookInfo.getId()).findFirst();
        book.deleteFromRealm();
        realm.commitTransaction();

    }

    /**
     * Sends every stored subscription purchase to the server with the same intent builder used
     * after a purchase. Records are not removed here, so every call resends all of them, and the
     * results are ignored.
     */
    public void checkIfSubsDbNotEmpty() {
        List<SubscriptionPurchaseData> subsList = purchasesDB.checkIfPurchasesSubsDbNotEmpty();
        // The result from Realm is a list that may be empty. Nothing is sent when it has no
        // records.
        if (subsList != null && subsList.size() > 0) {
            for (SubscriptionPurchaseData sub :subsList) {
                Intent purchaseSubscriptionIntent = RequestBuilder.getPurchaseSubscriptionIntentNew(context,
                        sub.getUsername(), sub.getUsernameField(), sub.getReceiptData(), sub.getPrice(),
                        sub.getCurrencyId(), sub.getSoldAt(), sub.getMonths());

                RetainableResultReceiver resultReceiver = new RetainableResultReceiver<>();
                resultReceiver.attach(new RetainableResultReceiver.Listener<PurchaseResponse>() {
                    @Override
                    public void onSuccess(Bundle resultData, PurchaseResponse response) {

                    }

                    @Override
                    public void onError(Bundle resultData, String errorMessage) {

                    }
                });
                purchaseSubscriptionIntent.putExtra("resultReceiver", resultReceiver);
                context.startService(purchaseSubscriptionIntent);
            }
        }
    }
}
