/*
 * Stores and lists imported book paths in a dedicated Realm database named imported_books.db. Each
 * instance initialises Realm and opens its own Realm instance in the constructor, then keeps it
 * for every later call. The ImportedBook objects it returns are live Realm objects tied to that
 * instance.
 */
package com.evsanex.hlscreens.imported;

import com.evsanex.HLApplication;
import com.evsanex.user.HLRealmMigration;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.Sort;

import java.io.File;
import java.util.List;

public class ImportedBooksManager {

    private final Realm realm;

    public ImportedBooksManager() {
        Realm.init(HLApplication.get());
        RealmConfiguration realmConfiguration = new RealmConfiguration.Builder()
                .schemaVersion(7)
                .migration(new HLRealmMigration())
                .name("imported_books.db")
                .build();
        realm = Realm.getInstance(realmConfiguration);
    }

    public void storeBook(File file) {

        // The lookup runs before the transaction starts. Storing the same path twice leaves a
        // single record, so importing a file again adds no duplicate row.
        final ImportedBook existingBook = realm
                .where(ImportedBook.class)
                .equalTo("file", file.getAbsolutePath())
                .findFirst();

        realm.beginTransaction();
        if (existingBook == null) {
            realm.createObject(ImportedBook.class).setFile(file.getAbsolutePath());
        }
        realm.commitTransaction();
    }

    public List<ImportedBook> importedBooks() {
        List<ImportedBook> books = realm.where(ImportedBook.class).sort("file", Sort.ASCENDING).findAll();
        // Drop entries whose files no longer exist on disk
        realm.beginTransaction();
        for (ImportedBook book : books) {
            if(!new File(book.getFile()).exists())
                book.deleteFromRealm();
        }
        realm.commitTransaction();
        // Queried again after the commit so the returned list no longer contains the deleted
        // entries, and it stays sorted by path.
        return realm.where(ImportedBook.class).sort("file", Sort.ASCENDING).findAll();
    }

    /**
     * The book must be a managed object of this manager's Realm, because deleteFromRealm has to
     * run inside that Realm's transaction.
     */
    public void removeBook(ImportedBook book) {
        realm.beginTransaction();
        book.deleteFromRealm();
        realm.commitTransaction();
    }
}
