/*
 * Realm-persisted record marking one category as downloaded for a given section and language;
 * DownloadAllDb finds it by all three string fields together and sets the restored flag to true
 * whenever it writes one.
 */
package com.evsanex.hlscreens.downloadall;

import io.realm.RealmObject;

/**
 * Representation of category with his section and his language
 */
public class CategoryWrapper extends RealmObject {

  private String categoryId;
  private String lang;
  private String sectionId;
  private boolean restored;

  public CategoryWrapper() {
  }

  public String getCategoryId() {
    return categoryId;
  }

  public void setCategoryId(String categoryId) {
    this.categoryId = categoryId;
  }

  public String getSectionId() {
    return sectionId;
  }

  public void setSectionId(String sectionId) {
    this.sectionId = sectionId;
  }

  public String getLang() {
    return lang;
  }

  public void setLang(String lang) {
    this.lang = lang;
  }

  public void setRestored(boolean isRestored) {
    this.restored = isRestored;
  }

  public boolean isRestored() {
    return restored;
  }
}
