/*
 * Realm row holding a single int id with a getter and setter. Nothing here keeps ids unique, so
 * keeping one row per book is up to whoever writes the rows.
 */
package com.evsanex.user;

import io.realm.RealmObject;

/**
 * Realm model holding the id of a kiosk book downloaded through a subscription, one row per book.
 */
public class SubscriptionBook extends RealmObject {
    private int id;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
