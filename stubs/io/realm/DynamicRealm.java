// Stands in for Realm Java: the realm handed to a RealmMigration.
package io.realm;

/**
 * Gives the migration the schema only; the stand-in keeps objects, not tables.
 */
public class DynamicRealm {

    private final RealmSchema schema;

    DynamicRealm(RealmSchema schema) {
        this.schema = schema;
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
