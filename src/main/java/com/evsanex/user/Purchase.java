/*
 * Realm object holding a single sku, with the public no-argument constructor that Realm needs.
 */
package com.evsanex.user;

import io.realm.RealmObject;

public class Purchase extends RealmObject {

    private String sku;

    public Purchase() {
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }
}
