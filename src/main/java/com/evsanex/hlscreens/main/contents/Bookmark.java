/*
 * Stores one saved bookmark as a RealmObject: a position in the text, a short snippet, the name of
 * the book it belongs to and the date it was made. Other code reads and writes these fields
 * through the accessors below.
 */
package com.evsanex.hlscreens.main.contents;

import io.realm.RealmObject;

import java.util.Date;

public class Bookmark extends RealmObject {
    private int textPosition;
    private String snippet;
    private String bookName;
    private Date date;

    public int getTextPosition() {
        return textPosition;
    }

    public void setTextPosition(int textPosition) {
        this.textPosition = textPosition;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
