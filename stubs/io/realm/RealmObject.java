// Stands in for Realm Java: the base class of the app's stored model classes.
package io.realm;

/**
 * A model object is managed once it belongs to a file's store (createObject, copyToRealm, or
 * reached from a managed object at commit).
 */
public abstract class RealmObject {

    /**
     * The store that holds this object, or null when unmanaged or deleted.
     */
    Realm.Store store;
    boolean deleted;

    /**
     * Removes the object from its file; must run inside a write transaction.
     */
    public void deleteFromRealm() {
        if (store == null) {
            throw new IllegalStateException("Object is not managed by Realm or was already deleted");
        }
        store.remove(this);
    }
}
