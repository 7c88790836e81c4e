/*
 * Opens the app's three Realm files (trips, protocols and messages), each with a module that
 * limits which model classes it may hold. Every call builds a fresh configuration and returns a
 * new instance, which callers such as TripHolder release through closeInstance. Opening trips also
 * refreshes the stored count of not-uploaded trips for the current profile, and opening protocols
 * seeds an empty table from a bundled JSON asset. When the trips or messages file cannot be
 * opened, it is deleted and opened again, so stored data is lost rather than the open failing.
 */
package pro.bradazo.carmonitor.db;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.annotations.RealmModule;

import java.io.IOException;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.db.DAO.Behavior;
import pro.bradazo.carmonitor.db.DAO.DBZendeskMessage;
import pro.bradazo.carmonitor.db.DAO.DTC;
import pro.bradazo.carmonitor.db.DAO.IndicatorInfoDB;
import pro.bradazo.carmonitor.db.DAO.Metric;
import pro.bradazo.carmonitor.db.DAO.MetricData;
import pro.bradazo.carmonitor.db.DAO.MetricPair;
import pro.bradazo.carmonitor.db.DAO.Point;
import pro.bradazo.carmonitor.db.DAO.PointData;
import pro.bradazo.carmonitor.db.DAO.ProtocolDB;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.models.Trip;

// Provides realm db instances.
public class RealmProvider {
    private static final String TAG = RealmProvider.class.getSimpleName();
    /**
     * One shared migration object, reused by every trips configuration.
     */
    private static RealmMigration tripMigration = new TripMigration();

    public static Realm getTripsRealm(Context context) {
        // Schema version 6 is the version TripMigration reaches when it walks an older file up one
        // step at a time.
        RealmConfiguration configuration = new RealmConfiguration.Builder(context)
                .name("trips.realm")
                .setModules(new TripModule())
                .schemaVersion(6L)
                .migration(tripMigration)
                .build();

        Realm realm = null;

        try {
            realm = Realm.getInstance(configuration);

            Log.d(TAG, realm.getPath());

            // The count runs on every open, so the saved value reflects the database as of the
            // latest open, from whichever thread made it.
            String profileId = BradazoApp.getConfig().loadProfileId();
            int notUploadedCount = TripsHelper.getNotUploadedCount(realm, profileId);
            BradazoApp.getConfig().saveCurrentTripsCount(notUploadedCount);
            Log.e(TAG, "saved count: " + notUploadedCount + " from thread: " + Thread.currentThread().getName());
        } catch (Exception e) {

            // This catch covers the count step as well as opening; a failure there keeps the
            // opened db.
            Log.e(Constants.TAG, TAG + ":getTripsRealm() - get realm db exception", e);
            if (realm != null) {
                return realm;
            }

            // delete db if Realm can not load and re-try
            RealmConfiguration config = new RealmConfiguration.Builder(context)
                    .name("trips.realm")
                    .setModules(new TripModule())
                    .build();
            // This configuration is used only to locate the file by name for deletion, so it
            // carries no schema version or migration.
            Realm.deleteRealm(config);

            // The retry uses the full configuration again; if it fails too, the exception reaches
            // the caller.
            realm = Realm.getInstance(configuration);
        }
        
        return realm;
    }

    /**
     * Protocols db instance
     */
    public static Realm getProtocolsRealm(Context context) {
        RealmConfiguration config = new RealmConfiguration.Builder(context)
                .name("protocols.realm")
                .schemaVersion(2L)
                .setModules(new ProtocolModule())
                .migration(new ProtocolMigration())
                .build();

        Realm realm = Realm.getInstance(config);

        // if there are no protocols - import them from bundle resource
        if (realm.where(ProtocolDB.class).count() == 0) {
            // The import runs in a transaction, so a missing or unreadable asset leaves the table
            // empty and the next open tries the import again.
            realm.beginTransaction();
            try {
                realm.createAllFromJson(ProtocolDB.class, context.getAssets().open("protocols.json"));
                realm.commitTransaction();
            } catch (IOException e) {
                realm.cancelTransaction();
                e.printStackTrace();
            }
        }

        return realm;
    }

    /**
     * Zendesk messages db instance
     */
    public static Realm getZendeskMessagesRealm(Context context) {
        // Messages database at schema version 1 with its own migration; unlike trips, nothing is
        // counted after opening.
        RealmConfiguration config = new RealmConfiguration.Builder(context)
                .name("zendesk.realm")
                .schemaVersion(1L)
                .setModules(new ZendeskModule())
                .migration(new ZendeskDBMigration())
                .build();

        Realm realm = null;

        try {
            realm = Realm.getInstance(config);
        } catch (Exception e) {
            Log.e(TAG, "getZendeskMessagesRealm(): " + e.getMessage(), e);

            // delete db if Realm can not load and re-try
            RealmConfiguration cnf = new RealmConfiguration.Builder(context)
                    .name("zendesk.realm")
                    .setModules(new ZendeskModule())
                    .build();
            // As with trips, the file is removed by name and then reopened with the full
            // configuration; a second failure propagates.
            Realm.deleteRealm(cnf);

            // The retry opens with the original configuration.
            realm = Realm.getInstance(config);
        }

        return realm;
    }

    public static void closeInstance(Realm realm) {
        realm.close();
    }

    /**
     * Each module pins a file to its listed classes, so a model from one module cannot be stored
     * in another file.
     */
    @RealmModule(classes = {
            Behavior.class,
            Point.class,
            MetricPair.class,
            MetricData.class,
            DTC.class,
            Metric.class,
            Trip.class,
            PointData.class})
    private static class TripModule {
    }

    @RealmModule(classes = {
                    ProtocolDB.class,
                    IndicatorInfoDB.class})
    private static class ProtocolModule {
    }

    @RealmModule(classes = {
                    DBZendeskMessage.class})
    private static class ZendeskModule {
    }
}
