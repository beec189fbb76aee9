// Stands in for Realm Java: a query over the objects of one model class in one file.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Field names are the Java field names of the model class. Conditions are joined with AND.
 */
public class RealmQuery<E extends RealmObject> {

    private final Realm.Store store;
    private final Class<E> clazz;
    private final List<Predicate<E>> conditions = new ArrayList<>();
    private Comparator<E> order;

    RealmQuery(Realm.Store store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        Field field = field(fieldName, String.class);
        conditions.add(object -> Objects.equals(Realm.read(field, object), value));
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return equalTo(fieldName, value == null ? null : Long.valueOf(value));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        Field field = integerField(fieldName);
        conditions.add(object -> {
            Number number = (Number) Realm.read(field, object);
            return number == null || value == null ? number == value : number.longValue() == value;
        });
        return this;
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, int value) {
        Field field = integerField(fieldName);
        conditions.add(object -> {
            Number number = (Number) Realm.read(field, object);
            return number != null && number.longValue() >= value;
        });
        return this;
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, int value) {
        Field field = integerField(fieldName);
        conditions.add(object -> {
            Number number = (Number) Realm.read(field, object);
            return number != null && number.longValue() <= value;
        });
        return this;
    }

    /**
     * Nulls come first in ascending order.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Field field = field(fieldName, null);
        Comparator<E> comparator = Comparator.comparing(object -> (Comparable) Realm.read(field, object),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        order = sortOrder == Sort.DESCENDING ? comparator.reversed() : comparator;
        return this;
    }

    /**
     * The first match, or null when there is none.
     */
    public E findFirst() {
        List<E> rows = rows();
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * A live result: it follows later changes to the file, as Realm's results do.
     */
    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    public long count() {
        return rows().size();
    }

    Realm.Store store() {
        return store;
    }

    /**
     * The current matches, in store order unless sorted.
     */
    List<E> rows() {
        // Real Realm throws an IllegalStateException when a query runs on a closed realm or on a
        // thread other than the realm's own; this stub checks neither, so findFirst, count and
        // findAll's results simply read the store as it is.
        List<E> rows = new ArrayList<>();
        for (RealmObject object : store.objects) {
            if (object.getClass() == clazz && matches(clazz.cast(object))) {
                rows.add(clazz.cast(object));
            }
        }
        if (order != null) {
            rows.sort(order);
        }
        return rows;
    }

    private boolean matches(E object) {
        for (Predicate<E> condition : conditions) {
            if (!condition.test(object)) {
                return false;
            }
        }
        return true;
    }

    private Field integerField(String fieldName) {
        Field field = field(fieldName, null);
        Class<?> type = field.getType();
        if (type != int.class && type != long.class && type != short.class && type != byte.class
                && type != Integer.class && type != Long.class && type != Short.class && type != Byte.class) {
            throw new IllegalArgumentException("Field '" + fieldName + "' is not an integer field of " + clazz.getSimpleName());
        }
        return field;
    }

    /**
     * Looks the field up in the model class; expected is the (boxed) type it must have, or null
     * for any type.
     */
    private Field field(String fieldName, Class<?> expected) {
        for (Field field : Realm.fields(clazz)) {
            if (field.getName().equals(fieldName)) {
                Class<?> type = field.getType();
                if (expected != null && type != expected) {
                    throw new IllegalArgumentException("Field '" + fieldName + "' of " + clazz.getSimpleName()
                            + " is not of type " + expected.getSimpleName());
                }
                return field;
            }
        }
        throw new IllegalArgumentException("Field '" + fieldName + "' does not exist in " + clazz.getSimpleName());
    }
}
