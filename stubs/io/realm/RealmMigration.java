// Stand-in for Realm Java 0.82's io.realm.RealmMigration (not the real library). Realm calls it
// with the stored schema version when the configuration asks for a higher one.
package io.realm;

public interface RealmMigration {
    long execute(Realm realm, long version);
}
