/*
 * Realm-persisted object holding a single nullable string value.
 */
package com.evsanex.utils;

import io.realm.RealmObject;

public class RealmString extends RealmObject{
    private String string;

    public String getString() {
        return string;
    }

    public void setString(String string) {
        this.string = string;
    }
}
