// Stands in for Realm Java: an object store per file, kept in memory and saved on each commit.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The objects of one file are shared by every instance opened on it in this process. A commit
 * writes them all to the file: for each object its class name and the values of its fields, with
 * links to other objects written as their position in the file. The file is read back the first
 * time it is opened in a process.
 */
public class Realm {

    private static File filesDir;
    private static final Map<String, Store> stores = new HashMap<>();

    private final Store store;

    private Realm(Store store) {
        this.store = store;
    }

    /**
     * Files are kept in the context's files directory. Calling this again is harmless.
     */
    public static synchronized void init(Context context) {
        filesDir = context.getFilesDir();
    }

    static synchronized File filesDir() {
        if (filesDir == null) {
            throw new IllegalStateException("Call Realm.init(Context) before using Realm");
        }
        return filesDir;
    }

    /**
     * Opens the configuration's file, reading it and running the migration the first time it is
     * opened in this process.
     */
    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        String path = configuration.file.getAbsolutePath();
        Store store = stores.get(path);
        if (store == null) {
            store = new Store(configuration.file);
            store.open(configuration);
            stores.put(path, store);
        }
        // A new instance is returned on every call and is never tied to a thread. Realm instead
        // caches instances per thread, counts references until close, and throws when an instance
        // is used from another thread.
        return new Realm(store);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    public void beginTransaction() {
        if (store.inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        store.inTransaction = true;
    }

    /**
     * Objects reached from stored objects become stored too; then the file is written.
     */
    public void commitTransaction() {
        store.checkInTransaction();
        // Here a managed object's fields are plain field writes that are never checked against a
        // transaction, and unmanaged objects linked from managed ones are stored only at commit.
        // In Realm, writing to a managed object outside a transaction throws, and linking an
        // unmanaged object copies it in at once.
        store.adoptLinked();
        store.save();
        store.changes++;
        store.inTransaction = false;
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        store.checkInTransaction();
        // A class with a primary key is accepted here, with its key left unset. Realm throws in
        // that case and asks for createObject(Class, Object).
        E object = newObject(clazz);
        store.add(object);
        return object;
    }

    /**
     * Creates the object with its @PrimaryKey field set; a value already in use is refused.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        store.checkInTransaction();
        Field key = null;
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                key = field;
            }
        }
        if (key == null) {
            throw new IllegalStateException(clazz.getSimpleName() + " has no primary key");
        }
        for (RealmObject existing : store.objects) {
            if (existing.getClass() == clazz && Objects.equals(read(key, existing), primaryKeyValue)) {
                // Realm throws RealmPrimaryKeyConstraintException here, not
                // IllegalArgumentException.
                throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue);
            }
        }
        E object = newObject(clazz);
        try {
            key.set(object, primaryKeyValue);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        store.add(object);
        return object;
    }

    /**
     * Stores the object itself (and, at commit, the objects it links to); an object already
     * stored here is returned as it is.
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        store.checkInTransaction();
        // The object itself becomes managed and is returned, with no primary key check. Realm
        // instead returns a new managed copy, leaves the argument unmanaged, and throws on a
        // primary key already in use.
        if (object.store != store) {
            if (object.store != null) {
                throw new IllegalArgumentException("Object belongs to another Realm file");
            }
            object.deleted = false;
            store.add(object);
        }
        return object;
    }

    /**
     * Deletes every object of the class.
     */
    public void delete(Class<? extends RealmObject> clazz) {
        store.checkInTransaction();
        for (RealmObject object : new ArrayList<>(store.objects)) {
            if (object.getClass() == clazz) {
                store.remove(object);
            }
        }
    }

    /**
     * The stored fields of a model class: every non-static field of it and its superclasses
     * below RealmObject.
     */
    static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Fields marked @Ignore are stored too, unlike in Realm, which leaves them out.
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <E> E newObject(Class<E> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + clazz.getName(), e);
        }
    }

    /**
     * A link from one stored object to another, written as the target's position in the file.
     */
    private static final class Link implements Serializable {
        private static final long serialVersionUID = 1L;
        private final int index;

        Link(int index) {
            this.index = index;
        }
    }

    /**
     * The objects of one file.
     */
    static final class Store {

        private final File file;
        final List<RealmObject> objects = new ArrayList<>();
        /**
         * Counts changes, so that live results know when to run their query again.
         */
        long changes;
        boolean inTransaction;
        private long version;

        Store(File file) {
            this.file = file;
        }

        void add(RealmObject object) {
            object.store = this;
            objects.add(object);
            changes++;
        }

        void remove(RealmObject object) {
            checkInTransaction();
            for (int i = 0; i < objects.size(); i++) {
                if (objects.get(i) == object) {
                    objects.remove(i);
                    break;
                }
            }
            object.store = null;
            object.deleted = true;
            changes++;
        }

        void checkInTransaction() {
            if (!inTransaction) {
                throw new IllegalStateException("Changing Realm data can only be done from inside a transaction");
            }
        }

        /**
         * Reads the file if it exists; an older version is passed through the migration and saved
         * at the new version. A new file starts at the configured version.
         */
        void open(RealmConfiguration configuration) {
            if (!file.exists()) {
                version = configuration.schemaVersion;
                return;
            }
            load();
            if (version > configuration.schemaVersion) {
                throw new IllegalArgumentException("The file " + file.getName() + " has schema version " + version
                        + ", newer than the configured " + configuration.schemaVersion);
            }
            if (version < configuration.schemaVersion) {
                if (configuration.migration == null) {
                    // Realm throws RealmMigrationNeededException here.
                    throw new IllegalStateException("Migration is required for " + file.getName());
                }
                Set<String> classNames = new HashSet<>();
                for (RealmObject object : objects) {
                    classNames.add(object.getClass().getSimpleName());
                }
                configuration.migration.migrate(new DynamicRealm(new RealmSchema(classNames)), version,
                        configuration.schemaVersion);
                version = configuration.schemaVersion;
                save();
            }
        }

        /**
         * Stores every unstored, undeleted object that a stored object links to.
         */
        void adoptLinked() {
            for (int i = 0; i < objects.size(); i++) {
                RealmObject object = objects.get(i);
                for (Field field : fields(object.getClass())) {
                    Object value = read(field, object);
                    if (value instanceof List) {
                        for (Object element : (List<?>) value) {
                            adopt(element);
                        }
                    } else {
                        adopt(value);
                    }
                }
            }
        }

        private void adopt(Object value) {
            if (value instanceof RealmObject) {
                RealmObject object = (RealmObject) value;
                if (object.store == null && !object.deleted) {
                    add(object);
                }
            }
        }

        void save() {
            Map<RealmObject, Integer> indexes = new IdentityHashMap<>();
            for (RealmObject object : objects) {
                indexes.put(object, indexes.size());
            }
            File temp = new File(file.getPath() + ".tmp");
            try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
                out.writeLong(version);
                out.writeInt(objects.size());
                for (RealmObject object : objects) {
                    HashMap<String, Object> values = new HashMap<>();
                    for (Field field : fields(object.getClass())) {
                        values.put(field.getName(), encode(read(field, object), indexes));
                    }
                    out.writeUTF(object.getClass().getName());
                    out.writeObject(values);
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot write " + file, e);
            }
            try {
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot write " + file, e);
            }
        }

        /**
         * Model objects become links (null when not stored here, e.g. deleted), lists become
         * plain lists; other values are written as they are.
         */
        private static Object encode(Object value, Map<RealmObject, Integer> indexes) {
            if (value instanceof RealmObject) {
                Integer index = indexes.get(value);
                return index == null ? null : new Link(index);
            }
            if (value instanceof RealmList) {
                ArrayList<Object> list = new ArrayList<>();
                for (Object element : (RealmList<?>) value) {
                    list.add(encode(element, indexes));
                }
                return list;
            }
            return value;
        }

        /**
         * Fields missing from the file keep the value the object's constructor gave them; stored
         * fields the class no longer has are ignored.
         */
        @SuppressWarnings("unchecked")
        private void load() {
            List<Map<String, Object>> values = new ArrayList<>();
            try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                version = in.readLong();
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    Class<?> clazz = Class.forName(in.readUTF(), true, Realm.class.getClassLoader());
                    objects.add((RealmObject) newObject(clazz));
                    values.add((Map<String, Object>) in.readObject());
                }
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
            for (int i = 0; i < objects.size(); i++) {
                RealmObject object = objects.get(i);
                object.store = this;
                for (Field field : fields(object.getClass())) {
                    // Fields added or dropped without a version change are passed over silently.
                    // Realm refuses to open such a file and throws RealmMigrationNeededException.
                    if (values.get(i).containsKey(field.getName())) {
                        try {
                            field.set(object, decode(values.get(i).get(field.getName())));
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
        }

        private Object decode(Object value) {
            if (value instanceof Link) {
                return objects.get(((Link) value).index);
            }
            if (value instanceof List) {
                RealmList<Object> list = new RealmList<>();
                for (Object element : (List<?>) value) {
                    list.add(decode(element));
                }
                return list;
            }
            return value;
        }
    }
}
