/*
 * A persisted Realm record whose only stored field is the absolute path of one imported book.
 */
package com.evsanex.hlscreens.imported;

import io.realm.RealmObject;

public class ImportedBook extends RealmObject {

    private String file;

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }
}
