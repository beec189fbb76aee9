// Stands in for Realm Java: the live list returned by RealmQuery.findAll.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Re-runs its query whenever the file's objects have changed, so deleted objects leave the list
 * and new ones join it. Iteration walks a snapshot, so objects may be deleted while iterating.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final RealmQuery<E> query;
    private List<E> rows;
    private long rowsVersion = -1;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    @Override
    public E get(int index) {
        return rows().get(index);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(new ArrayList<>(rows())).iterator();
    }

    private List<E> rows() {
        if (rows == null || rowsVersion != query.store().changes) {
            rows = query.rows();
            rowsVersion = query.store().changes;
        }
        return rows;
    }
}
