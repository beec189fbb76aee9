/*
 * Creates the single books table that UserBooksDb reads and writes, through SQLiteOpenHelper,
 * which calls onCreate the first time the userBooks database is opened. The column and table names
 * are public so that queries elsewhere are built from the same constants.
 */
package com.evsanex.user;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UserBooksDbHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs; onUpgrade
     * here leaves the table as it is.
     */
    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "userBooks";

    public static final String ID = "id";
    public static final String TITLE = "title";
    public static final String SKU_ID = "skuId";
    public static final String AUTHOR = "author";
    public static final String STATUS = "status";

    public static final String BOOKS_TABLE = "books";

    /**
     * An INTEGER PRIMARY KEY column becomes the SQLite rowid, so the book id itself keys the row
     * and duplicates are rejected.
     */
    private static final String BOOKS_TABLE_CREATE =
            "CREATE TABLE " + BOOKS_TABLE + "(" +
                    ID + " INTEGER PRIMARY KEY," +
                    TITLE + " TEXT NOT NULL," +
                    SKU_ID + " TEXT NOT NULL," +
                    AUTHOR + " TEXT NOT NULL," +
                    STATUS + " INTEGER" +
                    ");";

    private static final String BOOKs_TABLE_DROP =
            "DROP TABLE IF EXISTS " + BOOKS_TABLE + ";";


    public UserBooksDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(BOOKS_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
