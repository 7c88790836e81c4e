/*
 * Upgrades the protocols database schema. A database at version 1 has all ProtocolDB rows cleared
 * and is reported as version 2, the schema version RealmProvider opens it with; any other version
 * is returned unchanged.
 */
package pro.bradazo.carmonitor.db;

import io.realm.Realm;
import io.realm.RealmMigration;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.db.DAO.ProtocolDB;
import pro.bradazo.carmonitor.helpers.log.Log;

public class ProtocolMigration implements RealmMigration {
    private static final String TAG = ProtocolMigration.class.getSimpleName();

    @Override
    public long execute(Realm realm, long version) {
        Log.d(Constants.TAG, TAG + ": execute(), version = " + version);
        if (version == 1) {
            // Once the table is empty, the next getProtocolsRealm call reloads the protocols from
            // the bundled JSON asset.
            realm.clear(ProtocolDB.class);
            version++;
        }
        return version;
    }
}
