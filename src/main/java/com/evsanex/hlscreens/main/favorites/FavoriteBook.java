/*
 * Realm model for a favourited book: scalar fields hold its name, file, wiki, annotation and file
 * size, while author and tableOfContents link to other Realm objects. Every field is read and
 * written only through its getter and setter, and the public no-argument constructor lets Realm
 * create instances.
 */
package com.evsanex.hlscreens.main.favorites;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

public class FavoriteBook extends RealmObject {

    @PrimaryKey
    @Required
    private String id;
    private String name;
    private String file;
    private String wiki;
    private String annotation;
    private FavAuthorInfo author;
    private FavBookTableOfContents tableOfContents;
    private long fileSize;


    public FavoriteBook() {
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

    public String getFile() {
        return file;
    }

    public void setFile(final String file) {
        this.file = file;
    }

    public FavBookTableOfContents getTableOfContents() {
        return tableOfContents;
    }

    public void setTableOfContents(final FavBookTableOfContents tableOfContents) {
        this.tableOfContents = tableOfContents;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(final long fileSize) {
        this.fileSize = fileSize;
    }

    public String getWiki() {
        return wiki;
    }

    public void setWiki(final String wiki) {
        this.wiki = wiki;
    }

    public String getAnnotation() {
        return annotation;
    }

    public void setAnnotation(final String annotation) {
        this.annotation = annotation;
    }

    public FavAuthorInfo getAuthor() {
        return author;
    }

    public void setAuthor(final FavAuthorInfo author) {
        this.author = author;
    }

}
