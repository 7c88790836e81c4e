/*
 * Walks a trips database from its stored schema version up to 6, one step at a time. Each if block
 * handles one version, bumps it and falls through to the next, so a file at version 0 runs every
 * block. The DTC helpers check for existing columns first, which lets step 3 reapply the DTC
 * changes of steps 1 and 2 without duplicating them.
 */
package pro.bradazo.carmonitor.db;

import io.realm.Realm;
import io.realm.RealmMigration;
import io.realm.internal.ColumnType;
import io.realm.internal.Table;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.db.DAO.Behavior;
import pro.bradazo.carmonitor.db.DAO.DTC;
import pro.bradazo.carmonitor.db.DAO.Point;
import pro.bradazo.carmonitor.db.DAO.PointData;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.models.Trip;

// Realm migration is required when the data structure changed.
public class TripMigration implements RealmMigration {
    // returns the dtc table, adding its "t" and "v" columns if they are missing
    private Table getDtcTable(Realm realm) {
        // getColumnIndex gives -1 for a missing column, so t and v are added only when absent.
        Table dtc = realm.getTable(DTC.class);
        if (dtc.getColumnIndex("t") == -1L) {
            dtc.addColumn(ColumnType.INTEGER, "t");
        }
        if (dtc.getColumnIndex("v") == -1L) {
            dtc.addColumn(ColumnType.STRING, "v");
        }

        return dtc;
    }

    private void createDtcsColumn(Table trip, Table dtc) {
        boolean createColumn = true;
        long index = trip.getColumnIndex("dtcs");
        // A dtcs column that exists but is not a link list is dropped and recreated as a list of
        // DTC links, losing its values; a correct column is kept.
        if (index != -1L) {
            // remove column with wrong schema
            if (trip.getColumnType(index) != ColumnType.LINK_LIST) {
                trip.removeColumn(index);
            } else {
                createColumn = false;
            }
        }

        if (createColumn) {
            trip.addColumnLink(ColumnType.LINK_LIST, "dtcs", dtc);
        }
    }

    private void createPendingDtcsColumn(Table trip, Table dtc) {
        long index = trip.getColumnIndex("pendingDTCs");
        if (index == -1L) { // there is no such column - create it
            trip.addColumnLink(ColumnType.LINK_LIST, "pendingDTCs", dtc);
        }
    }

    @Override
    public long execute(Realm realm, long version) {
        Log.d(Constants.TAG, "MIGRATION version=" + version);

        // Step 0 to 1 adds a behaviors link list to trips and a single data link from each point
        // to its point data.
        if (version == 0) {
            //  add driving behaviors field
            Table trip = realm.getTable(Trip.class);
            Table behaviour = realm.getTable(Behavior.class);
            trip.addColumnLink(ColumnType.LINK_LIST, "behaviors", behaviour);
            
            // add data field for points
            Table pointTable = realm.getTable(Point.class);
            Table pointData = realm.getTable(PointData.class);
            pointTable.addColumnLink(ColumnType.LINK, "data", pointData);
            ++version;
        }

        // create table with dtc data
        if (version == 1) {
            Table trip = realm.getTable(Trip.class);
            Table dtc = getDtcTable(realm);
            createDtcsColumn(trip, dtc);
            ++version;
        }

        if (version == 2) {
            Table trip = realm.getTable(Trip.class);
            Table dtc = getDtcTable(realm);
            createPendingDtcsColumn(trip, dtc);
            ++version;
        }

        if (version == 3) {
            Table trip = realm.getTable(Trip.class);
            Table dtc = getDtcTable(realm);
            createDtcsColumn(trip, dtc);
            createPendingDtcsColumn(trip, dtc);
            ++version;
        }

        // Step 4 changes nothing in the schema and only advances the version.
        if (version == 4) {
            ++version;
        }

        //add to trips profile id
        if (version == 5) {
            Table trip = realm.getTable(Trip.class);
            // Added without checking whether it exists, unlike the DTC columns, so this step
            // expects no profileId column yet.
            trip.addColumn(ColumnType.STRING, "profileId");
            ++version;
        }

        // Any starting version from 0 through 5 ends at 6; higher versions come back unchanged.
        return version;
    }
}
