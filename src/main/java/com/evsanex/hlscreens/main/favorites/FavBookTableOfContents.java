/*
 * Realm-persisted holder for a book's chapter list stored as RealmString entries; the constructor
 * starts it with an empty RealmList, so getChapters is non-null until setChapters replaces it.
 */
package com.evsanex.hlscreens.main.favorites;

import com.evsanex.utils.RealmString;

import io.realm.RealmList;
import io.realm.RealmObject;

public class FavBookTableOfContents extends RealmObject {

    private RealmList<RealmString> chapters;

    public FavBookTableOfContents() {
        setChapters(new RealmList<>());
    }

    public RealmList<RealmString> getChapters() {
        return chapters;
    }

    public void setChapters(final RealmList<RealmString> chapters) {
        this.chapters = chapters;
    }
}
