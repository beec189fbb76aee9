/*
 * Stores favorite books and text bookmarks in two separate Realm files that share schema version 7
 * and one migration. Both realms are opened in the constructor after Realm.init and held for the
 * life of the manager; like any Realm instance, they may only be used on the thread that opened
 * them. Favorites are keyed by book id and toggled on and off. Bookmarks are matched by book name
 * and a position range.
 */
package com.evsanex.hlscreens;

import com.evsanex.HLApplication;
import com.evsanex.api.evsanex.model.Book;
import com.evsanex.hlscreens.main.contents.Bookmark;
import com.evsanex.hlscreens.main.favorites.FavoriteBook;
import com.evsanex.user.HLRealmMigration;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BookDbManager {

  private final Realm favoritesRealm;
  private final Realm bookmarksRealm;

  public BookDbManager() {
    Realm.init(HLApplication.get());
    RealmConfiguration favoritesConfig = new RealmConfiguration.Builder()
        .schemaVersion(7)
        .migration(new HLRealmMigration())
        .name("favorites.db")
        .build();
    RealmConfiguration bookmarksConfig = new RealmConfiguration.Builder()
        .schemaVersion(7)
        .migration(new HLRealmMigration())
        .name("bookmarks.db")
        .build();
    favoritesRealm = Realm.getInstance(favoritesConfig);
    bookmarksRealm = Realm.getInstance(bookmarksConfig);
  }

  /**
   * Builds a plain list by converting each stored record through Book.fromFavBook.
   */
  public List<Book> getFavoritesBook() {
    List<FavoriteBook> favoritesList = favoritesRealm.where(FavoriteBook.class).findAll();
    List<Book> booksList = new ArrayList<>();
    for (FavoriteBook favoriteBook : favoritesList) {
      booksList.add(Book.fromFavBook(favoriteBook));
    }
    return booksList;
  }

  public boolean isFavorite(Book book) {
    FavoriteBook favoriteBook = favoritesRealm.where(FavoriteBook.class).equalTo("id", book.getId()).findFirst();
    return favoriteBook != null;
  }

  public void toggleFavorite(Book book) {
    FavoriteBook favoriteBook = favoritesRealm.where(FavoriteBook.class).equalTo("id", book.getId()).findFirst();
    // The lookup runs before the transaction. Inside it, a missing favorite is created with the
    // book id as its primary key and filled by toFavBook, and an existing one is deleted.
    favoritesRealm.beginTransaction();
    if (favoriteBook == null) {
      favoriteBook = favoritesRealm.createObject(FavoriteBook.class, book.getId());
      book.toFavBook(favoritesRealm, favoriteBook);
    } else {
      favoriteBook.deleteFromRealm();
    }
    favoritesRealm.commitTransaction();
  }

  public Bookmark getBookmark(String bookName, int startPosition, int endPosition) {
    // Both bounds are inclusive: with start 100 and end 250, a bookmark at 100, 180 or 250 matches
    // and one at 251 does not.
    return bookmarksRealm.where(Bookmark.class)
        .equalTo("bookName", bookName)
        .greaterThanOrEqualTo("textPosition", startPosition)
        .lessThanOrEqualTo("textPosition", endPosition)
        .findFirst();
  }

  public void toggleBookmark(String bookName, int startPosition, int endPosition, String snippet) {
    Bookmark bookmark = bookmarksRealm.where(Bookmark.class)
        .equalTo("bookName", bookName)
        .greaterThanOrEqualTo("textPosition", startPosition)
        .lessThanOrEqualTo("textPosition", endPosition)
        .findFirst();
    bookmarksRealm.beginTransaction();
    // A new bookmark is stored at startPosition, so a later toggle over any range containing that
    // position removes it.
    if (bookmark == null) {
      bookmark = bookmarksRealm.createObject(Bookmark.class);
      bookmark.setBookName(bookName);
      bookmark.setTextPosition(startPosition);
      bookmark.setSnippet(snippet);
      bookmark.setDate(new Date());
      bookmarksRealm.copyToRealm(bookmark);
    } else {
      bookmark.deleteFromRealm();
    }
    bookmarksRealm.commitTransaction();
  }

  public List<Bookmark> getAllBookmarks(String fileName) {
    // findAll yields live results that follow later changes in the bookmarks realm.
    return bookmarksRealm.where(Bookmark.class)
        .equalTo("bookName", fileName)
        .findAll();
  }

  public void removeBookmark(Bookmark bookmark) {
    // The bookmark must be managed by this bookmarks realm, such as one taken from
    // getAllBookmarks.
    bookmarksRealm.beginTransaction();
    bookmark.deleteFromRealm();
    bookmarksRealm.commitTransaction();
  }
}
