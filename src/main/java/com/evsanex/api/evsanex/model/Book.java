/*
 * Holds one book parsed by XStream from a Book element, with its author, category and chapters as
 * nested objects, and converts it to and from the FavoriteBook record stored in Realm. fromFavBook
 * rebuilds a book from storage, while toFavBook fills a favorite inside the caller's write
 * transaction, creating the author and chapter records in the same realm. For parceling, the
 * strings and size are written first, then the three nested objects, and the parcel constructor
 * reads them in that order.
 */
package com.evsanex.api.evsanex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.evsanex.hlscreens.main.favorites.FavAuthorInfo;
import com.evsanex.hlscreens.main.favorites.FavBookTableOfContents;
import com.evsanex.hlscreens.main.favorites.FavoriteBook;
import com.evsanex.utils.RealmString;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import io.realm.Realm;

/**
 * A catalogue book: its text file url and size, author, category and chapter titles. Also saved
 * as a favorite (FavoriteBook) and as JSON for reopening the last book.
 * No class alias: the kiosk BookFile already uses "Book" as its class alias.
 */
public class Book implements Parcelable {

    @XStreamAlias("Id")
    private String id;

    @XStreamAlias("Name")
    private String name;

    /**
     * Absolute url of the book's text file.
     */
    @XStreamAlias("File")
    private String file;

    /**
     * Size of the file in bytes; the book is only downloaded when this is positive.
     */
    @XStreamAlias("FileSize")
    private long fileSize;

    @XStreamAlias("Wiki")
    private String wiki;

    @XStreamAlias("Annotation")
    private String annotation;

    /**
     * Null when the element is missing; toFavBook then stores no author.
     */
    @XStreamAlias("Author")
    private AuthorInfo author;

    /**
     * Never filled by fromFavBook, so any code that needs it must handle null for a book reopened
     * from favorites.
     */
    @XStreamAlias("Category")
    private CategoryInfo categoryInfo;

    /**
     * Null when the element is missing; toFavBook then stores no table of contents.
     */
    @XStreamAlias("TableOfContents")
    private TableOfContents tableOfContents;

    public Book() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFile() {
        return file;
    }

    public long getFileSize() {
        return fileSize;
    }

    public AuthorInfo getAuthor() {
        return author;
    }

    public void setAuthor(AuthorInfo author) {
        this.author = author;
    }

    public CategoryInfo getCategoryInfo() {
        return categoryInfo;
    }

    public TableOfContents getTableOfContents() {
        return tableOfContents;
    }

    public void setTableOfContents(TableOfContents tableOfContents) {
        this.tableOfContents = tableOfContents;
    }

    /**
     * Builds a book from a stored favorite. The favorite keeps no category, so the result has
     * none.
     */
    public static Book fromFavBook(FavoriteBook favoriteBook) {
        Book book = new Book();
        book.id = favoriteBook.getId();
        book.name = favoriteBook.getName();
        book.file = favoriteBook.getFile();
        book.fileSize = favoriteBook.getFileSize();
        book.wiki = favoriteBook.getWiki();
        book.annotation = favoriteBook.getAnnotation();

        // The author is copied only when the favorite has one; otherwise the book's author stays
        // null.
        FavAuthorInfo favAuthor = favoriteBook.getAuthor();
        if (favAuthor != null) {
            AuthorInfo author = new AuthorInfo();
            author.setId(favAuthor.getId());
            author.setName(favAuthor.getName());
            book.author = author;
        }

        // The table is created even when the favorite stored none or had no chapter list, so a
        // book built here always has a table of contents.
        TableOfContents tableOfContents = new TableOfContents();
        FavBookTableOfContents favContents = favoriteBook.getTableOfContents();
        if (favContents != null && favContents.getChapters() != null) {
            // Chapters are added in stored order, and each RealmString is unwrapped to its plain
            // text.
            for (RealmString chapter : favContents.getChapters()) {
                tableOfContents.getChapters().add(chapter.getString());
            }
        }
        book.tableOfContents = tableOfContents;
        return book;
    }

    /**
     * Copies this book into a favorite that the caller has already created, with this id, in
     * realm; must run inside a write transaction. The author and the chapters are created in the
     * same realm.
     */
    public void toFavBook(Realm realm, FavoriteBook favoriteBook) {
        // The id is not set here; the favorite already carries it from its creation.
        favoriteBook.setName(name);
        favoriteBook.setFile(file);
        favoriteBook.setFileSize(fileSize);
        favoriteBook.setWiki(wiki);
        favoriteBook.setAnnotation(annotation);

        if (author != null) {
            // A new FavAuthorInfo record is created in the realm for each call; createObject
            // requires the open write transaction.
            FavAuthorInfo favAuthor = realm.createObject(FavAuthorInfo.class);
            favAuthor.setId(author.getId());
            favAuthor.setName(author.getName());
            favoriteBook.setAuthor(favAuthor);
        }

        if (tableOfContents != null) {
            FavBookTableOfContents favContents = realm.createObject(FavBookTableOfContents.class);
            // Each chapter becomes its own RealmString, added in list order, so chapters "I" and
            // "II" come back from fromFavBook as "I" then "II".
            for (String chapter : tableOfContents.getChapters()) {
                RealmString realmString = realm.createObject(RealmString.class);
                realmString.setString(chapter);
                favContents.getChapters().add(realmString);
            }
            favoriteBook.setTableOfContents(favContents);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is id, name, file, fileSize, wiki, annotation, author, categoryInfo,
        // tableOfContents; Book(Parcel) must read in exactly this order.
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.file);
        dest.writeLong(this.fileSize);
        dest.writeString(this.wiki);
        dest.writeString(this.annotation);
        // Nested objects may be null; writeParcelable writes a null marker, and readParcelable
        // returns null for it.
        dest.writeParcelable(this.author, flags);
        dest.writeParcelable(this.categoryInfo, flags);
        dest.writeParcelable(this.tableOfContents, flags);
    }

    protected Book(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.file = in.readString();
        this.fileSize = in.readLong();
        this.wiki = in.readString();
        this.annotation = in.readString();
        // Each nested object is read with its own class loader so that its creator can be found.
        this.author = in.readParcelable(AuthorInfo.class.getClassLoader());
        this.categoryInfo = in.readParcelable(CategoryInfo.class.getClassLoader());
        this.tableOfContents = in.readParcelable(TableOfContents.class.getClassLoader());
    }

    public static final Parcelable.Creator<Book> CREATOR = new Parcelable.Creator<Book>() {
        @Override
        public Book createFromParcel(Parcel source) {
            return new Book(source);
        }

        @Override
        public Book[] newArray(int size) {
            return new Book[size];
        }
    };
}
