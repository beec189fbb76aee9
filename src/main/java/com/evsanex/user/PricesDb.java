/*
 * Caches product prices in a Realm file named prices.db and records, in default shared
 * preferences, when the price tiers were last refreshed. The constructor opens the file at schema
 * version 7 through HLRealmMigration. storePrice inserts or updates a row by sku, and the getters
 * read it back as formatted text, a raw amount or a currency id. Callers use lastUpdateOverOneDay
 * to check whether the prices are stale and setLastUpdatedDate to stamp the time after a refresh.
 */
package com.evsanex.user;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evsanex.HLApplication;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.Date;

public class PricesDb {

    public static final String TIERS_LAST_UPDATED_DATE = "tiersLastUpdatedDate";

    /**
     * Opened once in the constructor and shared by every method of this object.
     */
    private final Realm realm;

    /**
     * Opens the prices realm database
     */
    public PricesDb() {

        Realm.init(HLApplication.get());
        realm = Realm.getInstance(new RealmConfiguration.Builder()
                                          .schemaVersion(7)
                                          .migration(new HLRealmMigration())
                                          .name("prices.db")
                                          .build());
    }

    /**
     * Stores the price of a product in the database using a {@link PriceItem} object
     *
     * @param sku product id
     */
    public void storePrice(String sku, String price, String currency, long micros) {
        // The lookup runs before the transaction opens. A missing sku gets a new row, and a found
        // row is updated in place, so repeated calls for one sku rewrite the same row.
        PriceItem one = realm.where(PriceItem.class).equalTo("sku", sku).findFirst();

        realm.beginTransaction();
        if (one == null) {
            one = realm.createObject(PriceItem.class);
            one.setSku(sku);
        }
        one.setPrice(price);
        one.setCurrency(currency);
        one.setMicros(micros);
        realm.commitTransaction();
    }

    /**
     * Returns the formatted price of a product
     *
     * @param sku product sku
     * @return currency and price, or an empty string if the product has no stored price
     */
    public String getPrice(String sku) {
        PriceItem one = realm.where(PriceItem.class).equalTo("sku", sku).findFirst();

        // The text comes from currency and micros, not from the stored price string. For example,
        // USD with 12990000 micros gives "USD 12.99", using the decimal separator of the default
        // locale.
        return one == null ? "" : one.getCurrency()+ " " + String.format("%.2f", one.getMicros() / 1000000.0);
    }

    public int getCurrency(String sku) {
        PriceItem one = realm.where(PriceItem.class).equalTo("sku", sku).findFirst();

        // Maps the stored currency code to an int id: UAH gives 1, USD 2, RUB 3, and any other
        // code 0.
        switch (one.getCurrency()) {
            case "UAH":
                return 1;
            case "USD":
                return 2;
            case "RUB":
                return 3;
            default:
                return 0;
        }
    }

    public double getRawPrice(String sku) {
        PriceItem one = realm.where(PriceItem.class).equalTo("sku", sku).findFirst();


        // Uses the same micros-to-units division, without rounding; a missing sku yields 0.
        return one == null ? 0 : one.getMicros()/1000000.0;
    }

    public boolean isEmpty(){
        return realm.where(PriceItem.class).count() == 0;

    }

    public boolean lastUpdateOverOneDay() {
        Date nowDate = new Date();
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(HLApplication.get());
        // With no stored time, the default of 0 means the epoch, so the check reports stale until
        // setLastUpdatedDate runs.
        Date lastDate = new Date(sharedPreferences.getLong(TIERS_LAST_UPDATED_DATE, 0));

        long interval = 24 * 60 * 60 * 1000; //24 ч. в миллисекундах
        return (nowDate.getTime() - lastDate.getTime()) > interval;

    }

    public void setLastUpdatedDate() {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(HLApplication.get());
        Date nowDate = new Date();
        // apply writes the value asynchronously.
        sharedPreferences.edit().putLong(TIERS_LAST_UPDATED_DATE, nowDate.getTime()).apply();
    }
}
