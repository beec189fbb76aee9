// Stands in for Realm Java: the app's step that upgrades an older file to the configured version.
package io.realm;

/**
 * Called by Realm.getInstance when the file's stored version is older than the schema version.
 */
public interface RealmMigration {

    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
