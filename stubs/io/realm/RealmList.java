// Stands in for Realm Java: a list field of a model class (model objects or plain values).
package io.realm;

import java.util.ArrayList;

/**
 * A plain list; Realm saves its elements with the object that holds it.
 */
public class RealmList<E> extends ArrayList<E> {

    /**
     * This is always a plain unmanaged list here. Realm's managed lists read and write the
     * database directly.
     */
    public RealmList() {
    }
}
