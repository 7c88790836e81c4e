/*
 * Query helpers over the protocols database, where the protocol named "CORE" is treated as the
 * standard one and every other name as non-standard. Each call opens its own realm through
 * RealmProvider.getProtocolsRealm, which also seeds an empty table from assets. None of these
 * methods closes that realm, and the returned results and objects belong to it.
 */
package pro.bradazo.carmonitor.db;

import android.content.Context;
import android.support.annotation.Nullable;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

import pro.bradazo.carmonitor.db.DAO.ProtocolDB;

/**
 * Perform queries to protocols database
 */

public class ProtocolsHelper {

    public static List<ProtocolDB> getNonStandardProtocols(Context context) {
        Realm realm = RealmProvider.getProtocolsRealm(context);

        RealmResults<ProtocolDB> protocols = realm.where(ProtocolDB.class).notEqualTo("name", "CORE").findAll();
        return protocols;
    }

    public static ProtocolDB getStandardProtocol(Context context) {
        Realm realm = RealmProvider.getProtocolsRealm(context);

        // Exact match on the name "CORE"; when no such protocol is stored there is no result.
        ProtocolDB standardProtocol = realm.where(ProtocolDB.class).equalTo("name", "CORE").findFirst();
        return standardProtocol;
    }

    public static List<ProtocolDB> getProtocols(Context context) {
        Realm realm = RealmProvider.getProtocolsRealm(context);

        RealmResults<ProtocolDB> protocols = realm.where(ProtocolDB.class).findAll();
        return protocols;
    }

    /**
     * Get protocol data by name stored in the DB.
     *
     * @param name
     * @return protocol details
     */
    @Nullable
    public static ProtocolDB getProtocolByName(Context context, String name) {
        Realm realm = RealmProvider.getProtocolsRealm(context);

        // Matching is exact on the name field; an unmatched name gives no result, which the
        // Nullable annotation allows for.
        ProtocolDB protocol = realm.where(ProtocolDB.class).equalTo("name", name).findFirst();
        return protocol;
    }
}
