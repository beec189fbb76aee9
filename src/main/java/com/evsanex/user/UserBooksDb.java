/*
 * Tracks the purchase progress of each book in a local SQLite table, one row per book id, with an
 * integer status column. storeBookStartedPurchase inserts a row at status 0,
 * storeBookPurchasedOnGoogle moves it to status 1, and removeBookTransaction deletes it. Reads go
 * through selectBook or fetchBooks, which turn cursor rows into LocalBookInfo objects. The
 * database is opened writable once, in the constructor, and is held for the object's lifetime.
 */
package com.evsanex.user;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evsanex.api.model.FullBookInfo;
import com.evsanex.api.model.LocalBookInfo;

import java.util.ArrayList;
import java.util.List;

public class UserBooksDb {
    /**
     * These are the values written to the status column.
     */
    public static final int STATUS_STARTED_PURCHASING = 0;
    public static final int STATUS_PURCHASED_ON_GOOGLE = 1;
    public static final int STATUS_PURCHASED_ON_SERVER = 2;

    private final SQLiteDatabase db;

    public UserBooksDb(Context context) {
        db = new UserBooksDbHelper(context).getWritableDatabase();
    }

    /**
     * id is the primary key, so inserting a book that already has a row fails. A null title,
     * author or SKU also fails, because those columns are NOT NULL. SQLiteDatabase.insert returns
     * -1 instead of throwing in these cases, and any existing row keeps its status.
     */
    public void storeBookStartedPurchase(FullBookInfo bookInfo, PurchaseItem purchaseItem) {
        ContentValues values = new ContentValues();
        values.put(UserBooksDbHelper.ID, bookInfo.getId());
        values.put(UserBooksDbHelper.AUTHOR, bookInfo.getAuthor());
        values.put(UserBooksDbHelper.TITLE, bookInfo.getTitle());
        values.put(UserBooksDbHelper.SKU_ID, purchaseItem.getSkuId());
        values.put(UserBooksDbHelper.STATUS, STATUS_STARTED_PURCHASING);
        db.insert(UserBooksDbHelper.BOOKS_TABLE, null, values);
    }

    public void storeBookPurchasedOnGoogle(int bookId) {
        ContentValues values = new ContentValues();
        values.put(UserBooksDbHelper.STATUS, STATUS_PURCHASED_ON_GOOGLE);
        // Only the status column changes. If no row exists for bookId, nothing is updated and no
        // error is raised. Because the int is joined straight into the clause, it reads, for
        // example, id=17.
        db.update(
                UserBooksDbHelper.BOOKS_TABLE, values,
                UserBooksDbHelper.ID + "=" + bookId, null);
    }

    public void removeBookTransaction(int bookId) {
        db.delete(
                UserBooksDbHelper.BOOKS_TABLE, UserBooksDbHelper.ID + "=?",
                new String[]{String.valueOf(bookId)}
        );
    }

    /**
     * A book with no row counts as not purchased; isPurchasedOnServer follows the same rule.
     */
    public boolean isPurchasedOnGoogle(int bookId) {
        LocalBookInfo book = selectBook(bookId);
        return book != null
                ? book.isPurchasedOnGoogle()
                : false;
    }

    public boolean isPurchasedOnServer(int bookId) {
        LocalBookInfo book = selectBook(bookId);
        return book != null
                ? book.isStoredOnServer()
                : false;
    }

    /**
     * Returns the matching row as a LocalBookInfo, or null when no row matches. There is at most
     * one match, since id is the primary key. The cursor is closed on both paths.
     */
    private LocalBookInfo selectBook(int bookId) {
        Cursor cursor = db.query(
                UserBooksDbHelper.BOOKS_TABLE,
                new String[] {
                        UserBooksDbHelper.ID,
                        UserBooksDbHelper.AUTHOR,
                        UserBooksDbHelper.SKU_ID,
                        UserBooksDbHelper.STATUS,
                        UserBooksDbHelper.TITLE,
                },
                UserBooksDbHelper.ID + " = ?",
                new String[] { String.valueOf(bookId) },
                null, null, null, null
        );
        if(cursor != null && cursor.getCount() > 0) {
            // The cursor starts before the first row, so one moveToNext puts it on row 0.
            cursor.moveToNext();
            LocalBookInfo book = LocalBookInfo.fromCursor(cursor);
            cursor.close();
            return book;
        } else if(cursor != null) {
            cursor.close();
        }
        return null;
    }

    /**
     * Returns an empty list, never null, when the table is empty. With no ORDER BY, rows come in
     * whatever order SQLite produces.
     */
    public List<LocalBookInfo> fetchBooks() {
        List<LocalBookInfo> result = new ArrayList<LocalBookInfo>();
        Cursor cursor = db.query(
                UserBooksDbHelper.BOOKS_TABLE,
                new String[]{
                        UserBooksDbHelper.ID,
                        UserBooksDbHelper.AUTHOR,
                        UserBooksDbHelper.SKU_ID,
                        UserBooksDbHelper.STATUS,
                        UserBooksDbHelper.TITLE,
                },
                null, null, null, null, null, null
        );
        if(cursor != null && cursor.getCount() > 0) {
            while(cursor.moveToNext()) {
                result.add(LocalBookInfo.fromCursor(cursor));
            }
            cursor.close();
        } else if(cursor != null) {
            cursor.close();
        }
        return result;
    }


}
