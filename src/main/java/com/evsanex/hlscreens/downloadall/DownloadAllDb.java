/*
 * Records which category, section and language combinations have been downloaded. The records live
 * in a separate Realm file named downloaded_categories.db at schema version 7, migrated by
 * HLRealmMigration. Each instance opens its own Realm in the constructor and keeps it for all
 * three methods.
 */
package com.evsanex.hlscreens.downloadall;

import com.evsanex.HLApplication;
import com.evsanex.user.HLRealmMigration;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.List;

/**
 * Database for storing download all categories data.
 */
public class DownloadAllDb {
  private final Realm realm;

  public DownloadAllDb() {
    Realm.init(HLApplication.get());
    RealmConfiguration config = new RealmConfiguration.Builder()
        .schemaVersion(7)
        .migration(new HLRealmMigration())
        .name("downloaded_categories.db")
        .build();
    realm = Realm.getInstance(config);
  }

  public void setDownloaded(String categoryId, String sectionId, String lang) {
    realm.beginTransaction();
    // Looks up an existing record by the full triple first, so repeated calls update one row
    // instead of adding duplicates; the lookup and the write share one transaction.
    CategoryWrapper categoryWrapper = realm.where(CategoryWrapper.class).equalTo("categoryId", categoryId).equalTo("sectionId", sectionId).equalTo("lang", lang).findFirst();
    if (categoryWrapper == null) {
      categoryWrapper = realm.createObject(CategoryWrapper.class);
    }

    categoryWrapper.setCategoryId(categoryId);
    categoryWrapper.setSectionId(sectionId);
    categoryWrapper.setLang(lang);
    categoryWrapper.setRestored(true);
    realm.commitTransaction();
  }

  public boolean isDownloaded(String categoryId, String sectionId, String lang) {
    CategoryWrapper categoryWrapper = realm.where(CategoryWrapper.class).equalTo("categoryId", categoryId).equalTo("sectionId", sectionId).equalTo("lang", lang).findFirst();
    return categoryWrapper != null;
  }

  public List<CategoryWrapper> getDownloadedCategories() {
    return realm.where(CategoryWrapper.class).findAll();
  }
}
