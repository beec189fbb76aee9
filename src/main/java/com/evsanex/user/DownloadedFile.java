/*
 * Realm row that stores one downloaded file's path, matching the table created by step 4 of
 * HLRealmMigration.
 */
package com.evsanex.user;

import io.realm.RealmObject;

public class DownloadedFile extends RealmObject{
    private String path;

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
