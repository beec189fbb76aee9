/*
 * Keeps a local Realm database of three kinds of purchase record: per-book, subscription and
 * bundle, keyed by book id, sku and in-app purchase id. Each store method looks the key up first
 * and creates a record only when none exists, so a later call with the same key leaves the first
 * record's fields as they were. Each delete method removes the first match, if there is one. The
 * package-private list methods return every record of a kind, and SubscriptionManager uses them to
 * resend stored subscription purchases to the server. The Realm instance is opened in the
 * constructor and kept for the object's life, and Realm instances are confined to the thread that
 * opened them.
 */
package com.evsanex.user;

import android.util.Log;

import com.evsanex.HLApplication;
import com.evsanex.utils.AndroidUtils;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.util.List;

public class PurchasesDB {

    private static final String LOG_TAG = PurchasesDB.class.getSimpleName();

    /**
     * Opened once by the constructor and used by every method; it is never closed in this class.
     */
    private final Realm realm;

    /**
     * Realm.init must run before getInstance. The configuration opens the file "purchases.db" at
     * schema version 7, with HLRealmMigration to upgrade an older file.
     */
    public PurchasesDB() {
        Realm.init(HLApplication.get());
        realm = Realm.getInstance(new RealmConfiguration.Builder().schemaVersion(7)
                .migration(new HLRealmMigration()).name("purchases.db").build());
    }

    /**
     * Matches the "sku" field of Purchase records and returns true if at least one exists, logging
     * either result.
     */
    public boolean exists(String key) {
        Purchase result = realm.where(Purchase.class).equalTo("sku", key).findFirst();
        if (result != null) {
            Log.d("Purchases", key + " is purchased");
        } else {
            Log.d("Purchases", key + " not purchased");
        }
        return result != null;
    }

    /**
     * Queries the same "inAppPurchaseId" field that both bundle store methods write, so this
     * returns true after either of them has stored that sku.
     */
    public boolean existsBundle(String key) {
        PurchaseBundleData result = realm.where(PurchaseBundleData.class).equalTo("inAppPurchaseId", key).findFirst();
        if (result != null){
            Log.d("Purchases bundle", key + " is purchased");
        } else {
            Log.d("Purchases bundle", key + " not purchased");
        }
        return result != null;
    }

    /**
     * Creates a bundle record that holds only its id. If one already exists, the transaction
     * commits without writing anything.
     */
    public void storePurchaseDataSku(String sku){
        PurchaseBundleData dbPurchaseBundleData = realm.where(PurchaseBundleData.class)
                .equalTo("inAppPurchaseId", sku).findFirst();
        // The lookup is done before the write transaction is opened. The transaction is opened
        // even when nothing will be written, so the commit always pairs with it.
        realm.beginTransaction();
        if (dbPurchaseBundleData == null) {
            dbPurchaseBundleData = realm.createObject(PurchaseBundleData.class);
            dbPurchaseBundleData.setInAppPurchaseId(sku);
        }
        realm.commitTransaction();
        // Logs every stored bundle record after each store, so the cost grows with the size of the
        // table.
        for (PurchaseBundleData purchaseB : realm.where(PurchaseBundleData.class).findAll()) {
            Log.d("Purchases","stored purchase bundle" + purchaseB.getInAppPurchaseId());
        }
    }

    /**
     * Keyed by bookId. For example, storing book 5 at price 3.0 and then again at 4.0 leaves one
     * record with price 3.0, because the second call finds the record and sets nothing.
     */
    public void storePurchaseData(int bookId, double price, int currencyId,
                                  String version, String username, String autentificationField) {
        PurchaseData dbPurchaseData = realm.where(PurchaseData.class).equalTo("bookId", bookId).findFirst();
        realm.beginTransaction();
        if (dbPurchaseData == null) {
            dbPurchaseData = realm.createObject(PurchaseData.class);
            dbPurchaseData.setBookId(bookId);
            dbPurchaseData.setPrice(price);
            dbPurchaseData.setCurrencyId(currencyId);
            dbPurchaseData.setVersion(version);
            dbPurchaseData.setUser(username);
            // Every record created by the three full store methods gets the same platform id
            // string.
            dbPurchaseData.setPlatformId(String.valueOf(2));
            dbPurchaseData.setUserField(autentificationField);
        }
        realm.commitTransaction();
        for (PurchaseData purchase : realm.where(PurchaseData.class).findAll()) {
            Log.d("Purchases","stored purchase " + purchase.getBookId());
        }
    }

    public void storePurchaseSubscriptionData(String sku, String soldLocalTime, double price, int currencyId,
                                  String version, String userName, String authField, String languageId,
                                              String receiptData, String country, int months) {
        // Keyed by sku. SubscriptionManager passes the purchase token as receiptData, which is
        // later sent back to the server.
        SubscriptionPurchaseData dbPurchaseData = realm.where(SubscriptionPurchaseData.class)
                .equalTo("sku", sku).findFirst();
        realm.beginTransaction();
        if (dbPurchaseData == null) {
            dbPurchaseData = realm.createObject(SubscriptionPurchaseData.class);
            dbPurchaseData.setSku(sku);
            dbPurchaseData.setSoldAt(soldLocalTime);
            dbPurchaseData.setPrice(price);
            dbPurchaseData.setCurrencyId(currencyId);
            dbPurchaseData.setVersion(version);
            dbPurchaseData.setUsername(userName);
            dbPurchaseData.setPlatformId(String.valueOf(2));
            dbPurchaseData.setLanguageId(languageId);
            dbPurchaseData.setCountry(country);
            dbPurchaseData.setUsernameField(authField);
            dbPurchaseData.setMonths(months);
            dbPurchaseData.setReceiptData(receiptData);
        }
        realm.commitTransaction();
        // The query runs after the commit, so the log includes the record just created.
        RealmResults<SubscriptionPurchaseData> purchases = realm.where(SubscriptionPurchaseData.class).findAll();
        Log.d("Purchases", "all purchases");
        for (SubscriptionPurchaseData purchase : purchases) {
            Log.d("Purchases","stored purchase sub" + purchase.getSku());
        }
    }

    //set data for bundle purchase
    public void storePurchaseBundleData(String sku, String soldLocalTime,
                                        double price, int currencyId,
                                        String userInfo,
                           String version, String user, String userFieldType) {
        // Keyed by inAppPurchaseId, like storePurchaseDataSku. A record already created there with
        // only its id keeps its empty fields, because this method then sets nothing.
        PurchaseBundleData dbPurchaseBundleData = realm.where(PurchaseBundleData.class)
                .equalTo("inAppPurchaseId", sku).findFirst();
        realm.beginTransaction();
        if (dbPurchaseBundleData == null) {
            dbPurchaseBundleData = realm.createObject(PurchaseBundleData.class);
            dbPurchaseBundleData.setInAppPurchaseId(sku);
            dbPurchaseBundleData.setSoldAt(soldLocalTime);
            dbPurchaseBundleData.setPrice(price);
            dbPurchaseBundleData.setCurrencyId(currencyId);
            dbPurchaseBundleData.setUserField(userFieldType);
            dbPurchaseBundleData.setVersion(version);
            dbPurchaseBundleData.setUser(user);
            dbPurchaseBundleData.setPlatformId(String.valueOf(2));
            // The language id is read from the device when the record is stored, not passed in by
            // the caller.
            dbPurchaseBundleData.setLanguageId(AndroidUtils.getCurrentLanguageId());
            dbPurchaseBundleData.setInfo(userInfo);
        }
        realm.commitTransaction();
        RealmResults<PurchaseBundleData> purchases = realm.where(PurchaseBundleData.class).findAll();
        Log.d("PurchasesBundle", "all purchases bundle");
        for (PurchaseBundleData purchaseBundleData : purchases) {
            Log.d("PurchasesBundle","stored purchase " + purchaseBundleData.getSku());
        }
    }

    /**
     * The lookup runs outside a transaction, and a transaction opens only when a record was found,
     * so an unknown id does nothing.
     */
    public void deletePurchaseData(int bookId) {
        PurchaseData bookForDelete = realm.where(PurchaseData.class).equalTo("bookId", bookId).findFirst();

        if (bookForDelete != null) {
            realm.beginTransaction();
            bookForDelete.deleteFromRealm();
            realm.commitTransaction();
        }
    }

    /**
     * Removes the subscription record for this sku. A missing sku changes nothing.
     */
    public void deletePurchaseSubscriptionData(String sku) {
        SubscriptionPurchaseData subscriptionForDelete = realm.where(SubscriptionPurchaseData.class)
                .equalTo("sku", sku).findFirst();

        if (subscriptionForDelete != null) {
            realm.beginTransaction();
            subscriptionForDelete.deleteFromRealm();
            realm.commitTransaction();
        }
    }

    /**
     * Removes the bundle record whose inAppPurchaseId matches the sku. A missing sku changes
     * nothing.
     */
    public void deletePurchaseBundleData(String sku) {
        PurchaseBundleData bundleForDelete = realm.where(PurchaseBundleData.class)
                .equalTo("inAppPurchaseId", sku).findFirst();
        if (bundleForDelete != null) {
            realm.beginTransaction();
            bundleForDelete.deleteFromRealm();
            realm.commitTransaction();
        }
    }

    /**
     * Returns a list rather than a boolean. Realm gives an empty result, not null, when the table
     * is empty, so callers test its size.
     */
    List<PurchaseData> checkIfPurchasesDbNotEmpty() {
        return realm.where(PurchaseData.class).findAll();
    }

    List<PurchaseBundleData> checkIfPurchasesBundleDbNotEmpty() {
        return realm.where(PurchaseBundleData.class).findAll();
    }

    /**
     * SubscriptionManager.checkIfSubsDbNotEmpty resends each record in this list to the server.
     */
    List<SubscriptionPurchaseData> checkIfPurchasesSubsDbNotEmpty() {
        return realm.where(SubscriptionPurchaseData.class).findAll();
    }

}
