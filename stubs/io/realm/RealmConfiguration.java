// Stands in for Realm Java: which file to open, at which schema version, with which migration.
package io.realm;

import java.io.File;

public class RealmConfiguration {

    final File file;
    final long schemaVersion;
    final RealmMigration migration;

    private RealmConfiguration(Builder builder) {
        file = new File(builder.directory, builder.name);
        schemaVersion = builder.schemaVersion;
        migration = builder.migration;
    }

    public static class Builder {

        private final File directory;
        private String name = "default.realm";
        private long schemaVersion;
        private RealmMigration migration;

        /**
         * Files live in the directory given by Realm.init, which must have been called.
         */
        public Builder() {
            directory = Realm.filesDir();
        }

        public Builder name(String name) {
            // No check is made on the name here, nor in schemaVersion on a negative version.
            // Realm's builder throws IllegalArgumentException for either.
            this.name = name;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
