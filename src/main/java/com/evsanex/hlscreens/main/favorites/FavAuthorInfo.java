/*
 * Realm-persisted author record made of two strings, id and name, with plain getters and setters.
 */
package com.evsanex.hlscreens.main.favorites;

import io.realm.RealmObject;

/**
 * Realm model for the author of a favorite book: the stored copy of the book's AuthorInfo.
 */
public class FavAuthorInfo extends RealmObject {

    /**
     * Neither field is marked as a primary key, so Realm does not reject two rows with the same
     * id.
     */
    private String id;
    private String name;

    /**
     * Realm needs a public no-argument constructor to create instances.
     */
    public FavAuthorInfo() {
    }

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }
}
