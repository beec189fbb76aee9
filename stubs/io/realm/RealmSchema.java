// Stands in for Realm Java: the table names seen by a migration.
package io.realm;

import java.util.Set;

/**
 * Records class names only. Objects are stored by their Java fields, so a field added by a
 * migration simply reads as its default value in older objects.
 */
public class RealmSchema {

    private final Set<String> classNames;

    RealmSchema(Set<String> classNames) {
        this.classNames = classNames;
    }

    public boolean contains(String className) {
        return classNames.contains(className);
    }

    public RealmObjectSchema create(String className) {
        classNames.add(className);
        return new RealmObjectSchema();
    }

    /**
     * Never null: every model class has a table in every file, as with a Realm without modules.
     */
    public RealmObjectSchema get(String className) {
        classNames.add(className);
        return new RealmObjectSchema();
    }
}
