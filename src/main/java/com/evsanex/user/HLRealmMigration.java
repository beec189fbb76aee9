/*
 * Upgrades the Realm schema one step at a time. migrate starts from the stored version and runs
 * each numbered step from there, and every step raises oldVersion so the next step runs in the
 * same call. The steps create tables for prices, categories, downloaded files, subscription books
 * and purchase records, or add columns to tables made in earlier steps, so their order matters.
 * equals and hashCode make all instances interchangeable.
 */
package com.evsanex.user;

import com.evsanex.hlscreens.downloadall.CategoryWrapper;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

public class HLRealmMigration implements RealmMigration {

    /**
     * Any two instances are equal, and hashCode below agrees, so configurations built with
     * separate migration objects compare alike.
     */
    @Override
    public boolean equals(Object object) {
        return object instanceof HLRealmMigration;
    }

    @Override
    public int hashCode() {
        return 37;
    }

    /**
     * Example: a file stored at version 3 runs step 4, oldVersion becomes 4 so step 5 runs, and
     * the chain continues through step 7.
     */
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();

        // Step 1: price table
        if (oldVersion == 0) {
            // The contains check leaves an existing table as it is, so the table is never created
            // twice.
            if (!schema.contains(PriceItem.class.getSimpleName())) {
                schema.create(PriceItem.class.getSimpleName())
                      .addField("sku", String.class)
                      .addField("price", String.class);
            }
            // This increment lets the following if blocks chain within one call, and each later
            // step repeats the same pattern.
            oldVersion++;
        }

        // Step 2: category table
        if (oldVersion == 1) {
            if (!schema.contains(CategoryWrapper.class.getSimpleName())) {
                schema.create(CategoryWrapper.class.getSimpleName())
                      .addField("categoryId", String.class)
                      .addField("sectionId", String.class)
                      .addField("lang", String.class);
            }
            oldVersion++;
        }

        // Step 3: restored categories
        if (oldVersion == 2) {
            // Adds a column to the table that step 2 creates, so step 2 must have run first.
            schema.get(CategoryWrapper.class.getSimpleName())
                  .addField("restored", boolean.class);
            oldVersion++;
        }

        // Step 4: downloaded files
        if (oldVersion == 3) {
            if (!schema.contains(DownloadedFile.class.getSimpleName())) {
                schema.create(DownloadedFile.class.getSimpleName())
                      .addField("path", String.class);
            }
            oldVersion++;
        }

        // Step 5: subscription books
        if (oldVersion == 4) {
            if (!schema.contains(SubscriptionBook.class.getSimpleName())) {
                schema.create(SubscriptionBook.class.getSimpleName())
                      .addField("id", int.class);
            }
            oldVersion++;
        }

        // Step 6: currency and micros for prices
        if (oldVersion == 5) {
            // Extends the step 1 table with the currency and micros columns that PricesDb reads
            // when it formats prices.
            schema.get(PriceItem.class.getSimpleName())
                  .addField("currency", String.class)
                  .addField("micros", long.class);

            oldVersion++;
        }

        // Step 7: purchase data tables
        if (oldVersion == 6) {
            // The purchase tables list the same fields that PurchaseData and PurchaseBundleData
            // declare, so names and types here must stay in step with those classes.
            if (!schema.contains(PurchaseData.class.getSimpleName())) {
                schema.create(PurchaseData.class.getSimpleName())
                      .addField("sku", String.class)
                      .addField("bookId", int.class)
                      .addField("price", double.class)
                      .addField("currencyId", int.class)
                      .addField("version", String.class)
                      .addField("user", String.class)
                      .addField("usernameField", String.class)
                      .addField("platformId", String.class);
            }

            if (!schema.contains(PurchaseBundleData.class.getSimpleName())) {
                schema.create(PurchaseBundleData.class.getSimpleName())
                      .addField("sku", String.class)
                      .addField("inAppPurchaseId", String.class)
                      .addField("soldAt", String.class)
                      .addField("price", double.class)
                      .addField("currencyId", int.class)
                      .addField("version", String.class)
                      .addField("user", String.class)
                      .addField("usernameField", String.class)
                      .addField("platformId", String.class)
                      .addField("info", String.class)
                      .addField("languageId", String.class);
            }

            if (!schema.contains(SubscriptionPurchaseData.class.getSimpleName())) {
                schema.create(SubscriptionPurchaseData.class.getSimpleName())
                      .addField("sku", String.class)
                      .addField("soldAt", String.class)
                      .addField("price", double.class)
                      .addField("currencyId", int.class)
                      .addField("version", String.class)
                      .addField("username", String.class)
                      .addField("usernameField", String.class)
                      .addField("platformId", String.class)
                      .addField("languageId", String.class)
                      .addField("receiptData", String.class)
                      .addField("months", int.class)
                      .addField("country", String.class);

            }
        }

    }
}
