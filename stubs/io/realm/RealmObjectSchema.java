// Stands in for Realm Java: one table of a migration's schema.
package io.realm;

/**
 * Adding a field changes nothing stored; see RealmSchema.
 */
public class RealmObjectSchema {

    RealmObjectSchema() {
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        return this;
    }
}
