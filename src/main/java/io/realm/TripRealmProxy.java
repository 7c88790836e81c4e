/*
 * Backs the Trip model with a row of the class_Trip table, so every getter and setter reads or
 * writes a column of that row instead of a Java field. initTable creates the table along with the
 * tables it links to. validateTable checks an existing schema and fills the static column indices
 * that every accessor reads, so it must run before any accessor is used. Objects are stored from a
 * JSONObject, from a streaming JsonReader, or by copyOrUpdate, which picks copy for a new row or
 * update for a row whose primary key id already exists. A cache map passed through copy and update
 * ties each source object to its stored proxy, so repeated elements are reused.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnType;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.LinkView;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Table;
import io.realm.internal.android.JsonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.bradazo.carmonitor.db.DAO.Behavior;
import pro.bradazo.carmonitor.db.DAO.DTC;
import pro.bradazo.carmonitor.db.DAO.MetricData;
import pro.bradazo.carmonitor.db.DAO.Point;
import pro.bradazo.carmonitor.models.Trip;

/**
 * Instances keep no field values of their own. The inherited realm and row fields must be bound to
 * a stored row before any accessor runs, as the JSON paths do by hand when they wrap a found row.
 */
public class TripRealmProxy extends Trip
    implements RealmObjectProxy {

    /**
     * Column positions in class_Trip, one per persisted field. They are assigned only in
     * validateTable and are static, so every proxy in the process shares the values from the most
     * recent validation.
     */
    private static long INDEX_ID;
    private static long INDEX_TIMESTART;
    private static long INDEX_LASTMODIFIED;
    private static long INDEX_TIMEEND;
    private static long INDEX_PROTOCOL;
    private static long INDEX_CONNECTED;
    private static long INDEX_MILEAGE;
    private static long INDEX_FUEL;
    private static long INDEX_METRICS;
    private static long INDEX_TRACK;
    private static long INDEX_DTCS;
    private static long INDEX_PENDINGDTCS;
    private static long INDEX_UPLOADED;
    private static long INDEX_OPTIMIZED;
    private static long INDEX_BEHAVIORS;
    private static long INDEX_PROFILEID;
    /**
     * The 16 persisted field names, in the same order initTable adds their columns. validateTable
     * looks each one up and fails on the first that is missing. The list is unmodifiable, so
     * callers of getFieldNames cannot change it.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("id");
        fieldNames.add("timeStart");
        fieldNames.add("lastModified");
        fieldNames.add("timeEnd");
        fieldNames.add("protocol");
        fieldNames.add("connected");
        fieldNames.add("mileage");
        fieldNames.add("fuel");
        fieldNames.add("metrics");
        fieldNames.add("track");
        fieldNames.add("dtcs");
        fieldNames.add("pendingDTCs");
        fieldNames.add("uploaded");
        fieldNames.add("optimized");
        fieldNames.add("behaviors");
        fieldNames.add("profileId");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * Maps each field name to its column index. It is null until validateTable runs, is rebuilt on
     * every call, and getColumnIndices returns the map itself.
     */
    private static Map<String, Long> columnIndices;

    /**
     * Reads the INTEGER column as a long and narrows it to int, so a stored value outside the int
     * range loses its upper 32 bits; for example 4294967297 reads back as 1.
     */
    @Override
    public int getId() {
        realm.checkIfValid();
        return (int) row.getLong(INDEX_ID);
    }

    /**
     * Widening to long loses nothing, since every int fits in the column.
     */
    @Override
    public void setId(int value) {
        realm.checkIfValid();
        row.setLong(INDEX_ID, (long) value);
    }

    /**
     * Each scalar accessor first calls checkIfValid on the owning realm, then reads or writes the
     * bound row directly, so a returned Date reflects the stored column at the time of the call.
     */
    @Override
    public Date getTimeStart() {
        realm.checkIfValid();
        return (Date) row.getDate(INDEX_TIMESTART);
    }

    /**
     * The Date is written into the DATE column of the bound row; later changes to the caller's
     * Date object are not seen by the row.
     */
    @Override
    public void setTimeStart(Date value) {
        realm.checkIfValid();
        row.setDate(INDEX_TIMESTART, (Date) value);
    }

    @Override
    public Date getLastModified() {
        realm.checkIfValid();
        return (Date) row.getDate(INDEX_LASTMODIFIED);
    }

    @Override
    public void setLastModified(Date value) {
        realm.checkIfValid();
        row.setDate(INDEX_LASTMODIFIED, (Date) value);
    }

    @Override
    public Date getTimeEnd() {
        realm.checkIfValid();
        return (Date) row.getDate(INDEX_TIMEEND);
    }

    @Override
    public void setTimeEnd(Date value) {
        realm.checkIfValid();
        row.setDate(INDEX_TIMEEND, (Date) value);
    }

    /**
     * Read straight from the STRING column. The JSON and copy paths in this class write an empty
     * string in place of null before they reach this column.
     */
    @Override
    public String getProtocol() {
        realm.checkIfValid();
        return row.getString(INDEX_PROTOCOL);
    }

    /**
     * The cast is a no-op. The value goes directly into the row under the current transaction.
     */
    @Override
    public void setProtocol(String value) {
        realm.checkIfValid();
        row.setString(INDEX_PROTOCOL, (String) value);
    }

    /**
     * Same DATE column handling as timeStart.
     */
    @Override
    public Date getConnected() {
        realm.checkIfValid();
        return (Date) row.getDate(INDEX_CONNECTED);
    }

    @Override
    public void setConnected(Date value) {
        realm.checkIfValid();
        row.setDate(INDEX_CONNECTED, (Date) value);
    }

    /**
     * DOUBLE column; the casts on both sides leave the value unchanged.
     */
    @Override
    public double getMileage() {
        realm.checkIfValid();
        return (double) row.getDouble(INDEX_MILEAGE);
    }

    @Override
    public void setMileage(double value) {
        realm.checkIfValid();
        row.setDouble(INDEX_MILEAGE, (double) value);
    }

    @Override
    public double getFuel() {
        realm.checkIfValid();
        return (double) row.getDouble(INDEX_FUEL);
    }

    @Override
    public void setFuel(double value) {
        realm.checkIfValid();
        row.setDouble(INDEX_FUEL, (double) value);
    }

    /**
     * Builds a new RealmList view over the link-list column on each call. Adding to or clearing
     * the returned list changes the stored links, which is how the JSON and copy paths fill this
     * list.
     */
    @Override
    public RealmList<MetricData> getMetrics() {
        return new RealmList<MetricData>(MetricData.class, row.getLinkList(INDEX_METRICS), realm);
    }

    /**
     * Replaces the stored links with the rows of the given list, in order. A null argument returns
     * before clearing, so the old links stay; an empty list clears them. Only each element's row
     * index is stored, so every element must already be backed by a row of the linked table;
     * elements at rows 4 and 9 become links [4, 9].
     */
    @Override
    public void setMetrics(RealmList<MetricData> value) {
        LinkView links = row.getLinkList(INDEX_METRICS);
        if (value == null) {
            return;
        }
        // Clearing comes after the null check, so the new rows replace the old links rather than
        // being appended to them.
        links.clear();
        for (RealmObject linkedObject : (RealmList<? extends RealmObject>) value) {
            links.add(linkedObject.row.getIndex());
        }
    }

    /**
     * Same view pattern as getMetrics, over Point rows in class_Point.
     */
    @Override
    public RealmList<Point> getTrack() {
        return new RealmList<Point>(Point.class, row.getLinkList(INDEX_TRACK), realm);
    }

    /**
     * Same replace-in-order rule as setMetrics: null keeps the current links, and each element
     * contributes only its row index.
     */
    @Override
    public void setTrack(RealmList<Point> value) {
        LinkView links = row.getLinkList(INDEX_TRACK);
        if (value == null) {
            return;
        }
        links.clear();
        for (RealmObject linkedObject : (RealmList<? extends RealmObject>) value) {
            links.add(linkedObject.row.getIndex());
        }
    }

    /**
     * dtcs and pendingDTCs both point at class_DTC but use separate link columns, so each holds
     * its own independent list.
     */
    @Override
    public RealmList<DTC> getDtcs() {
        return new RealmList<DTC>(DTC.class, row.getLinkList(INDEX_DTCS), realm);
    }

    /**
     * Replaces the dtcs links only; the pendingDTCs column is left as it is.
     */
    @Override
    public void setDtcs(RealmList<DTC> value) {
        LinkView links = row.getLinkList(INDEX_DTCS);
        if (value == null) {
            return;
        }
        links.clear();
        for (RealmObject linkedObject : (RealmList<? extends RealmObject>) value) {
            links.add(linkedObject.row.getIndex());
        }
    }

    /**
     * A separate view over the pendingDTCs link column, independent of getDtcs even though both
     * lists hold DTC rows.
     */
    @Override
    public RealmList<DTC> getPendingDTCs() {
        return new RealmList<DTC>(DTC.class, row.getLinkList(INDEX_PENDINGDTCS), realm);
    }

    /**
     * Same replace-in-order rule as the other list setters.
     */
    @Override
    public void setPendingDTCs(RealmList<DTC> value) {
        LinkView links = row.getLinkList(INDEX_PENDINGDTCS);
        if (value == null) {
            return;
        }
        links.clear();
        for (RealmObject linkedObject : (RealmList<? extends RealmObject>) value) {
            links.add(linkedObject.row.getIndex());
        }
    }

    /**
     * BOOLEAN column read from the bound row after the realm check.
     */
    @Override
    public boolean isUploaded() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(INDEX_UPLOADED);
    }

    @Override
    public void setUploaded(boolean value) {
        realm.checkIfValid();
        row.setBoolean(INDEX_UPLOADED, (boolean) value);
    }

    /**
     * Stored in an INTEGER column and narrowed to int the same way as id.
     */
    @Override
    public int getOptimized() {
        realm.checkIfValid();
        return (int) row.getLong(INDEX_OPTIMIZED);
    }

    @Override
    public void setOptimized(int value) {
        realm.checkIfValid();
        row.setLong(INDEX_OPTIMIZED, (long) value);
    }

    /**
     * View over links into class_Behavior, rebuilt on each call.
     */
    @Override
    public RealmList<Behavior> getBehaviors() {
        return new RealmList<Behavior>(Behavior.class, row.getLinkList(INDEX_BEHAVIORS), realm);
    }

    /**
     * Same replace-in-order rule as the other list setters, over Behavior rows.
     */
    @Override
    public void setBehaviors(RealmList<Behavior> value) {
        LinkView links = row.getLinkList(INDEX_BEHAVIORS);
        if (value == null) {
            return;
        }
        links.clear();
        for (RealmObject linkedObject : (RealmList<? extends RealmObject>) value) {
            links.add(linkedObject.row.getIndex());
        }
    }

    /**
     * STRING column. The JSON readers store an empty string when the input holds an explicit null.
     */
    @Override
    public String getProfileId() {
        realm.checkIfValid();
        return row.getString(INDEX_PROFILEID);
    }

    @Override
    public void setProfileId(String value) {
        realm.checkIfValid();
        row.setString(INDEX_PROFILEID, (String) value);
    }

    /**
     * Creates class_Trip when the transaction lacks it and returns the new table. If the table
     * already exists, it is returned as is with no column check, which is left to validateTable.
     * Columns are added in FIELD_NAMES order, so a fresh table has id at index 0 through profileId
     * at index 15.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_Trip")) {
            Table table = transaction.getTable("class_Trip");
            table.addColumn(ColumnType.INTEGER, "id");
            table.addColumn(ColumnType.DATE, "timeStart");
            table.addColumn(ColumnType.DATE, "lastModified");
            table.addColumn(ColumnType.DATE, "timeEnd");
            table.addColumn(ColumnType.STRING, "protocol");
            table.addColumn(ColumnType.DATE, "connected");
            table.addColumn(ColumnType.DOUBLE, "mileage");
            table.addColumn(ColumnType.DOUBLE, "fuel");
            // A link column needs its target table to exist, so each linked type's table is
            // created on demand just before the column that points at it.
            if (!transaction.hasTable("class_MetricData")) {
                MetricDataRealmProxy.initTable(transaction);
            }
            table.addColumnLink(ColumnType.LINK_LIST, "metrics", transaction.getTable("class_MetricData"));
            if (!transaction.hasTable("class_Point")) {
                PointRealmProxy.initTable(transaction);
            }
            table.addColumnLink(ColumnType.LINK_LIST, "track", transaction.getTable("class_Point"));
            if (!transaction.hasTable("class_DTC")) {
                DTCRealmProxy.initTable(transaction);
            }
            table.addColumnLink(ColumnType.LINK_LIST, "dtcs", transaction.getTable("class_DTC"));
            // pendingDTCs targets the same class_DTC table as dtcs. Because the previous step
            // already made sure the table exists, this check finds it present.
            if (!transaction.hasTable("class_DTC")) {
                DTCRealmProxy.initTable(transaction);
            }
            table.addColumnLink(ColumnType.LINK_LIST, "pendingDTCs", transaction.getTable("class_DTC"));
            table.addColumn(ColumnType.BOOLEAN, "uploaded");
            table.addColumn(ColumnType.INTEGER, "optimized");
            if (!transaction.hasTable("class_Behavior")) {
                BehaviorRealmProxy.initTable(transaction);
            }
            table.addColumnLink(ColumnType.LINK_LIST, "behaviors", transaction.getTable("class_Behavior"));
            table.addColumn(ColumnType.STRING, "profileId");
            // id gets a search index and becomes the primary key. validateTable requires both, and
            // the findFirstLong lookups in createOrUpdateUsingJsonObject and copyOrUpdate search
            // this column.
            table.addSearchIndex(table.getColumnIndex("id"));
            table.setPrimaryKey("id");
            return table;
        }
        // Existing table: returned without adding or changing any column.
        return transaction.getTable("class_Trip");
    }

    /**
     * Checks that an existing class_Trip matches this class and records the column positions. Any
     * mismatch throws RealmMigrationNeededException carrying the realm path. The checks run in
     * order: table present, exactly 16 columns, every field name found, then per-field type, key
     * and link target. The first failure stops the method.
     */
    public static void validateTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_Trip")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "The Trip class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_Trip");
        // The count must be exact, so a table with a 17th column fails here even if all 16
        // expected fields are present.
        if (table.getColumnCount() != 16) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 16 but was " + table.getColumnCount());
        }
        // Builds a map from name to type for the actual columns, used by the per-field checks
        // below. Looping over 0 to 15 stays in range because the count was just confirmed as 16.
        Map<String,ColumnType> columnTypes = new HashMap<String,ColumnType>();
        for (long i = 0; i < 16; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        // A new map on every call replaces the previous one, along with the static INDEX_ values
        // set below.
        columnIndices = new HashMap<String, Long>();
        for (String fieldName : getFieldNames()) {
            long index = table.getColumnIndex(fieldName);
            // getColumnIndex returns -1 for an unknown name, and that is reported as a migration
            // error naming the missing field.
            if (index == -1) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Field '" + fieldName + "' not found for type Trip");
            }
            columnIndices.put(fieldName, index);
        }
        // The static indices are set here, before the type checks below. If a later check throws,
        // these values stay in place even though validation failed.
        INDEX_ID = table.getColumnIndex("id");
        INDEX_TIMESTART = table.getColumnIndex("timeStart");
        INDEX_LASTMODIFIED = table.getColumnIndex("lastModified");
        INDEX_TIMEEND = table.getColumnIndex("timeEnd");
        INDEX_PROTOCOL = table.getColumnIndex("protocol");
        INDEX_CONNECTED = table.getColumnIndex("connected");
        INDEX_MILEAGE = table.getColumnIndex("mileage");
        INDEX_FUEL = table.getColumnIndex("fuel");
        INDEX_METRICS = table.getColumnIndex("metrics");
        INDEX_TRACK = table.getColumnIndex("track");
        INDEX_DTCS = table.getColumnIndex("dtcs");
        INDEX_PENDINGDTCS = table.getColumnIndex("pendingDTCs");
        INDEX_UPLOADED = table.getColumnIndex("uploaded");
        INDEX_OPTIMIZED = table.getColumnIndex("optimized");
        INDEX_BEHAVIORS = table.getColumnIndex("behaviors");
        INDEX_PROFILEID = table.getColumnIndex("profileId");

        // Each field is checked for presence and then for column type. The message names the Java
        // type the field expects; for example, a DOUBLE id column fails with Invalid type 'int'.
        if (!columnTypes.containsKey("id")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'id'");
        }
        if (columnTypes.get("id") != ColumnType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'id'");
        }
        // id must be the table's primary key and must have a search index, matching what initTable
        // sets up.
        if (table.getPrimaryKey() != table.getColumnIndex("id")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Primary key not defined for field 'id'");
        }
        if (!table.hasSearchIndex(table.getColumnIndex("id"))) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Index not defined for field 'id'");
        }
        if (!columnTypes.containsKey("timeStart")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'timeStart'");
        }
        if (columnTypes.get("timeStart") != ColumnType.DATE) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Date' for field 'timeStart'");
        }
        if (!columnTypes.containsKey("lastModified")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'lastModified'");
        }
        if (columnTypes.get("lastModified") != ColumnType.DATE) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Date' for field 'lastModified'");
        }
        if (!columnTypes.containsKey("timeEnd")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'timeEnd'");
        }
        if (columnTypes.get("timeEnd") != ColumnType.DATE) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Date' for field 'timeEnd'");
        }
        if (!columnTypes.containsKey("protocol")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'protocol'");
        }
        if (columnTypes.get("protocol") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'protocol'");
        }
        if (!columnTypes.containsKey("connected")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'connected'");
        }
        if (columnTypes.get("connected") != ColumnType.DATE) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Date' for field 'connected'");
        }
        if (!columnTypes.containsKey("mileage")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'mileage'");
        }
        if (columnTypes.get("mileage") != ColumnType.DOUBLE) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'double' for field 'mileage'");
        }
        if (!columnTypes.containsKey("fuel")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'fuel'");
        }
        if (columnTypes.get("fuel") != ColumnType.DOUBLE) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'double' for field 'fuel'");
        }
        if (!columnTypes.containsKey("metrics")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'metrics'");
        }
        // A list field must be a LINK_LIST column, and its target is checked separately below.
        if (columnTypes.get("metrics") != ColumnType.LINK_LIST) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'MetricData' for field 'metrics'");
        }
        if (!transaction.hasTable("class_MetricData")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_MetricData' for field 'metrics'");
        }
        // The link target must have the same schema as class_MetricData, so a column that points
        // at a table with different columns is rejected even if its type is LINK_LIST.
        Table table_3 = transaction.getTable("class_MetricData");
        if (!table.getLinkTarget(INDEX_METRICS).hasSameSchema(table_3)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmList type for field 'metrics': '" + table.getLinkTarget(INDEX_METRICS).getName() + "' expected - was '" + table_3.getName() + "'");
        }
        if (!columnTypes.containsKey("track")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'track'");
        }
        if (columnTypes.get("track") != ColumnType.LINK_LIST) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Point' for field 'track'");
        }
        if (!transaction.hasTable("class_Point")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_Point' for field 'track'");
        }
        Table table_4 = transaction.getTable("class_Point");
        if (!table.getLinkTarget(INDEX_TRACK).hasSameSchema(table_4)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmList type for field 'track': '" + table.getLinkTarget(INDEX_TRACK).getName() + "' expected - was '" + table_4.getName() + "'");
        }
        if (!columnTypes.containsKey("dtcs")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'dtcs'");
        }
        if (columnTypes.get("dtcs") != ColumnType.LINK_LIST) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'DTC' for field 'dtcs'");
        }
        if (!transaction.hasTable("class_DTC")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_DTC' for field 'dtcs'");
        }
        Table table_5 = transaction.getTable("class_DTC");
        if (!table.getLinkTarget(INDEX_DTCS).hasSameSchema(table_5)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmList type for field 'dtcs': '" + table.getLinkTarget(INDEX_DTCS).getName() + "' expected - was '" + table_5.getName() + "'");
        }
        if (!columnTypes.containsKey("pendingDTCs")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'pendingDTCs'");
        }
        if (columnTypes.get("pendingDTCs") != ColumnType.LINK_LIST) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'DTC' for field 'pendingDTCs'");
        }
        if (!transaction.hasTable("class_DTC")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_DTC' for field 'pendingDTCs'");
        }
        // pendingDTCs is checked against class_DTC through its own link column, so a mismatch
        // there is caught even when dtcs passes.
        Table table_6 = transaction.getTable("class_DTC");
        if (!table.getLinkTarget(INDEX_PENDINGDTCS).hasSameSchema(table_6)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmList type for field 'pendingDTCs': '" + table.getLinkTarget(INDEX_PENDINGDTCS).getName() + "' expected - was '" + table_6.getName() + "'");
        }
        if (!columnTypes.containsKey("uploaded")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'uploaded'");
        }
        if (columnTypes.get("uploaded") != ColumnType.BOOLEAN) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'boolean' for field 'uploaded'");
        }
        if (!columnTypes.containsKey("optimized")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'optimized'");
        }
        if (columnTypes.get("optimized") != ColumnType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'optimized'");
        }
        if (!columnTypes.containsKey("behaviors")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'behaviors'");
        }
        if (columnTypes.get("behaviors") != ColumnType.LINK_LIST) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Behavior' for field 'behaviors'");
        }
        if (!transaction.hasTable("class_Behavior")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_Behavior' for field 'behaviors'");
        }
        // Same link-target schema check for behaviors against class_Behavior.
        Table table_7 = transaction.getTable("class_Behavior");
        if (!table.getLinkTarget(INDEX_BEHAVIORS).hasSameSchema(table_7)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmList type for field 'behaviors': '" + table.getLinkTarget(INDEX_BEHAVIORS).getName() + "' expected - was '" + table_7.getName() + "'");
        }
        if (!columnTypes.containsKey("profileId")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'profileId'");
        }
        if (columnTypes.get("profileId") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'profileId'");
        }
    }

    /**
     * The table name that initTable creates and validateTable and the JSON paths look up, with the
     * same class_ prefix as the linked tables.
     */
    public static String getTableName() {
        return "class_Trip";
    }

    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    /**
     * Returns the shared map; it is null if validateTable has not run yet.
     */
    public static Map<String,Long> getColumnIndices() {
        return columnIndices;
    }

    /**
     * Writes the JSON fields into a stored Trip and returns it. When update is true and id is
     * non-null, a row whose primary key equals that id is reused; otherwise a new object is
     * created. Only keys that are present and non-null are written, so absent keys keep the
     * existing or default column values. protocol and profileId are the exception: an explicit
     * null there writes an empty string.
     */
    public static Trip createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        Trip obj = null;
        if (update) {
            Table table = realm.getTable(Trip.class);
            long pkColumnIndex = table.getPrimaryKey();
            // json.isNull is true both for a missing key and for an explicit null, so without an
            // id no lookup happens and a new object is created below.
            if (!json.isNull("id")) {
                long rowIndex = table.findFirstLong(pkColumnIndex, json.getLong("id"));
                // -1 means no row has this id, so obj stays null and the create branch below runs.
                if (rowIndex != -1L) {
                    obj = new TripRealmProxy();
                    obj.realm = realm;
                    // Setting realm and row by hand gives a proxy over the found row without
                    // creating anything.
                    obj.row = table.getUncheckedRow(rowIndex);
                }
            }
        }
        if (obj == null) {
            obj = realm.createObject(Trip.class);
        }
        // On the update path this rewrites the same id; on the create path it sets the key of the
        // new row.
        if (!json.isNull("id")) {
            obj.setId((int) json.getInt("id"));
        }
        // A date may be a string, parsed by JsonUtils.stringToDate, or a number taken as
        // milliseconds since the epoch; for example 86400000 becomes one day after the epoch.
        if (!json.isNull("timeStart")) {
            Object timestamp = json.get("timeStart");
            if (timestamp instanceof String) {
                obj.setTimeStart(JsonUtils.stringToDate((String) timestamp));
            } else {
            obj.setTimeStart(new Date(json.getLong("timeStart")));
            }
        }
        if (!json.isNull("lastModified")) {
            Object timestamp = json.get("lastModified");
            if (timestamp instanceof String) {
                obj.setLastModified(JsonUtils.stringToDate((String) timestamp));
            } else {
            obj.setLastModified(new Date(json.getLong("lastModified")));
            }
        }
        if (!json.isNull("timeEnd")) {
            Object timestamp = json.get("timeEnd");
            if (timestamp instanceof String) {
                obj.setTimeEnd(JsonUtils.stringToDate((String) timestamp));
            } else {
            obj.setTimeEnd(new Date(json.getLong("timeEnd")));
            }
        }
        // Strings use has rather than isNull, so a missing key leaves the column untouched while
        // an explicit null stores an empty string.
        if (json.has("protocol")) {
            if (json.isNull("protocol")) {
                obj.setProtocol((String) "");
            } else {
                obj.setProtocol((String) json.getString("protocol"));
            }
        }
        if (!json.isNull("connected")) {
            Object timestamp = json.get("connected");
            if (timestamp instanceof String) {
                obj.setConnected(JsonUtils.stringToDate((String) timestamp));
            } else {
            obj.setConnected(new Date(json.getLong("connected")));
            }
        }
        if (!json.isNull("mileage")) {
            obj.setMileage((double) json.getDouble("mileage"));
        }
        if (!json.isNull("fuel")) {
            obj.setFuel((double) json.getDouble("fuel"));
        }
        // Linked lists are replaced, not merged. The current links are cleared, then each array
        // element is created or updated by the linked type's own JSON method with the same update
        // flag and appended in array order.
        if (!json.isNull("metrics")) {
            obj.getMetrics().clear();
            JSONArray array = json.getJSONArray("metrics");
            for (int i = 0; i < array.length(); i++) {
                MetricData item = MetricDataRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                obj.getMetrics().add(item);
            }
        }
        if (!json.isNull("track")) {
            obj.getTrack().clear();
            JSONArray array = json.getJSONArray("track");
            for (int i = 0; i < array.length(); i++) {
                Point item = PointRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                obj.getTrack().add(item);
            }
        }
        if (!json.isNull("dtcs")) {
            obj.getDtcs().clear();
            JSONArray array = json.getJSONArray("dtcs");
            for (int i = 0; i < array.length(); i++) {
                DTC item = DTCRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                obj.getDtcs().add(item);
            }
        }
        // Handled like dtcs, but filling the separate pendingDTCs link column.
        if (!json.isNull("pendingDTCs")) {
            obj.getPendingDTCs().clear();
            JSONArray array = json.getJSONArray("pendingDTCs");
            for (int i = 0; i < array.length(); i++) {
                DTC item = DTCRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                obj.getPendingDTCs().add(item);
            }
        }
        if (!json.isNull("uploaded")) {
            obj.setUploaded((boolean) json.getBoolean("uploaded"));
        }
        if (!json.isNull("optimized")) {
            obj.setOptimized((int) json.getInt("optimized"));
        }
        // Same replace-then-append handling for behaviors, through BehaviorRealmProxy.
        if (!json.isNull("behaviors")) {
            obj.getBehaviors().clear();
            JSONArray array = json.getJSONArray("behaviors");
            for (int i = 0; i < array.length(); i++) {
                Behavior item = BehaviorRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                obj.getBehaviors().add(item);
            }
        }
        if (json.has("profileId")) {
            if (json.isNull("profileId")) {
                obj.setProfileId((String) "");
            } else {
                obj.setProfileId((String) json.getString("profileId"));
            }
        }
        return obj;
    }

    /**
     * Streams one JSON object into a newly created Trip and never looks up an existing row, so
     * there is no update mode. Names are matched as they arrive, in any order, and unknown names
     * are skipped. Each branch consumes exactly one value, which keeps the reader aligned on the
     * next name.
     */
    public static Trip createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        Trip obj = realm.createObject(Trip.class);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("id")) {
                // peek lets a null be consumed with skipValue, because calling nextInt on a null
                // token throws.
                if (reader.peek() != JsonToken.NULL) {
                    obj.setId((int) reader.nextInt());
                } else {
                    reader.skipValue();
                }
            } else if (name.equals("timeStart")) {
                if (reader.peek() != JsonToken.NULL) {
                    // A numeric timestamp is used only when it is 0 or greater. A value such as -1
                    // or -5 is read and dropped, leaving the column unchanged, while 0 gives the
                    // epoch. Any other non-null token is read with nextString and parsed as a
                    // date.
                    if (reader.peek() == JsonToken.NUMBER) {
                        long timestamp = reader.nextLong();
                        if (timestamp > -1) {
                            obj.setTimeStart(new Date(timestamp));
                        }
                    } else {
                        obj.setTimeStart(JsonUtils.stringToDate(reader.nextString()));
                    }
                } else {
                    reader.skipValue();
                }
            } else if (name.equals("lastModified")) {
                if (reader.peek() != JsonToken.NULL) {
                    if (reader.peek() == JsonToken.NUMBER) {
                        long timestamp = reader.nextLong();
                        if (timestamp > -1) {
                            obj.setLastModified(new Date(timestamp));
                        }
                    } else {
                        obj.setLastModified(JsonUtils.stringToDate(reader.nextString()));
                    }
                } else {
                    reader.skipValue();
                }
            } else if (name.equals("timeEnd")) {
                if (reader.peek() != JsonToken.NULL) {
                    if (reader.peek() == JsonToken.NUMBER) {
                        long timestamp = reader.nextLong();
                        if (timestamp > -1) {
                            obj.setTimeEnd(new Date(timestamp));
                        }
                    } else {
                        obj.setTimeEnd(JsonUtils.stringToDate(reader.nextString()));
                    }
                } else {
                    reader.skipValue();
                }
            } else if (name.equals("protocol")) {
                // For protocol and profileId, a JSON null is consumed and then stored as an empty
                // string, matching the JSONObject path.
                if (reader.peek() != JsonToken.NULL) {
                    obj.setProtocol((String) reader.nextString());
                } else {
                    reader.skipValue();
                    obj.setProtocol((String) "");
                }
            } else if (name.equals("connected")) {
                if (reader.peek() != JsonToken.NULL) {
                    if (reader.peek() == JsonToken.NUMBER) {
                        long timestamp = reader.nextLong();
                        if (timestamp > -1) {
                            obj.setConnected(new Date(timestamp));
                        }
                    } else {
                        obj.setConnected(JsonUtils.stringToDate(reader.nextString()));
                    }
                } else {
                    reader.skipValue();
                }
            } else if (name.equals("mileage")) {
                if (reader.peek() != JsonToken.NULL) {
                    obj.setMileage((double) reader.nextDouble());
                } else {
                    reader.skipValue();
                }
            } else if (name.equals("fuel")) {
                if (reader.peek() != JsonToken.NULL) {
                    obj.setFuel((double) reader.nextDouble());
                } else {
                    reader.skipValue();
                }
            } else if (name.equals("metrics")) {
                // Each array element is parsed in place by the linked type's stream method, which
                // consumes one object per call. The loop stops when hasNext sees the closing
                // bracket, which endArray then consumes. Items are appended with no clearing,
                // since obj was just created.
                if (reader.peek() != JsonToken.NULL) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        MetricData item = MetricDataRealmProxy.createUsingJsonStream(realm, reader);
                        obj.getMetrics().add(item);
                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            } else if (name.equals("track")) {
                if (reader.peek() != JsonToken.NULL) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        Point item = PointRealmProxy.createUsingJsonStream(realm, reader);
                        obj.getTrack().add(item);
                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            } else if (name.equals("dtcs")) {
                if (reader.peek() != JsonToken.NULL) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        DTC item = DTCRealmProxy.createUsingJsonStream(realm, reader);
                        obj.getDtcs().add(item);
                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            } else if (name.equals("pendingDTCs")) {
                // pendingDTCs elements go through the same DTC stream parser as dtcs, but are
                // appended to their own list.
                if (reader.peek() != JsonToken.NULL) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        DTC item = DTCRealmProxy.createUsingJsonStream(realm, reader);
                        obj.getPendingDTCs().add(item);
                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            } else if (name.equals("uploaded")) {
                if (reader.peek() != JsonToken.NULL) {
                    obj.setUploaded((boolean) reader.nextBoolean());
                } else {
                    reader.skipValue();
                }
            } else if (name.equals("optimized")) {
                if (reader.peek() != JsonToken.NULL) {
                    obj.setOptimized((int) reader.nextInt());
                } else {
                    reader.skipValue();
                }
            } else if (name.equals("behaviors")) {
                if (reader.peek() != JsonToken.NULL) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        Behavior item = BehaviorRealmProxy.createUsingJsonStream(realm, reader);
                        obj.getBehaviors().add(item);
                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            } else if (name.equals("profileId")) {
                if (reader.peek() != JsonToken.NULL) {
                    obj.setProfileId((String) reader.nextString());
                } else {
                    reader.skipValue();
                    obj.setProfileId((String) "");
                }
            } else {
                // Unknown name: skipValue consumes the whole value, including any nested object or
                // array, so the loop resumes at the next name.
                reader.skipValue();
            }
        }
        // Consumes the closing brace, leaving the reader just past this object for a caller that
        // is walking an enclosing array.
        reader.endObject();
        return obj;
    }

    /**
     * Returns the stored counterpart of object. An object already managed by a realm with the same
     * path is returned untouched. When update is true and a row with a matching id exists, that
     * row is updated field by field; otherwise a new row is created by copy. The cache maps source
     * objects to stored proxies so nested lists can reuse them.
     */
    public static Trip copyOrUpdate(Realm realm, Trip object, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        // Equal paths decide this, not instance identity, so an object from a realm with a
        // different path goes on to be copied.
        if (object.realm != null && object.realm.getPath().equals(realm.getPath())) {
            return object;
        }
        Trip realmObject = null;
        boolean canUpdate = update;
        if (canUpdate) {
            Table table = realm.getTable(Trip.class);
            long pkColumnIndex = table.getPrimaryKey();
            // The lookup uses the primary key column, which validateTable requires to be id.
            long rowIndex = table.findFirstLong(pkColumnIndex, object.getId());
            if (rowIndex != -1L) {
                realmObject = new TripRealmProxy();
                realmObject.realm = realm;
                realmObject.row = table.getUncheckedRow(rowIndex);
                // The source is cached before update runs, so later cache lookups in the same
                // operation find the existing row instead of creating another.
                cache.put(object, (RealmObjectProxy) realmObject);
            } else {
                // No match: fall through to copy, which passes the original update flag on to
                // nested objects.
                canUpdate = false;
            }
        }
        if (canUpdate) {
            return update(realm, realmObject, object, cache);
        } else {
            return copy(realm, object, update, cache);
        }
    }

    /**
     * Creates a new row keyed by newObject's id and copies every field. Null dates become new
     * Date(0L), the epoch, and null strings become empty strings. Linked lists are appended
     * element by element: a cached proxy is reused when the source element was already stored in
     * this operation, and otherwise the linked type's copyOrUpdate is called with the same update
     * flag.
     */
    public static Trip copy(Realm realm, Trip newObject, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        Trip realmObject = realm.createObject(Trip.class, newObject.getId());
        // Registered in the cache before the lists are copied, so later lookups in the same
        // operation resolve newObject to this row.
        cache.put(newObject, (RealmObjectProxy) realmObject);
        // createObject already received the id, so this writes the same value again.
        realmObject.setId(newObject.getId());
        realmObject.setTimeStart(newObject.getTimeStart() != null ? newObject.getTimeStart() : new Date(0L));
        realmObject.setLastModified(newObject.getLastModified() != null ? newObject.getLastModified() : new Date(0L));
        realmObject.setTimeEnd(newObject.getTimeEnd() != null ? newObject.getTimeEnd() : new Date(0L));
        realmObject.setProtocol(newObject.getProtocol() != null ? newObject.getProtocol() : "");
        realmObject.setConnected(newObject.getConnected() != null ? newObject.getConnected() : new Date(0L));
        realmObject.setMileage(newObject.getMileage());
        realmObject.setFuel(newObject.getFuel());
        RealmList<MetricData> metricsList = newObject.getMetrics();
        // A null source list adds nothing, leaving the new row's list empty.
        if (metricsList != null) {
            RealmList<MetricData> metricsRealmList = realmObject.getMetrics();
            for (int i = 0; i < metricsList.size(); i++) {
                MetricData metricsItem = metricsList.get(i);
                // Cache lookup by source element: if the same source object appears twice in
                // metrics, the second occurrence links to the row stored for the first.
                MetricData cachemetrics = (MetricData) cache.get(metricsItem);
                if (cachemetrics != null) {
                    metricsRealmList.add(cachemetrics);
                } else {
                    metricsRealmList.add(MetricDataRealmProxy.copyOrUpdate(realm, metricsList.get(i), update, cache));
                }
            }
        }
        RealmList<Point> trackList = newObject.getTrack();
        if (trackList != null) {
            RealmList<Point> trackRealmList = realmObject.getTrack();
            for (int i = 0; i < trackList.size(); i++) {
                Point trackItem = trackList.get(i);
                Point cachetrack = (Point) cache.get(trackItem);
                if (cachetrack != null) {
                    trackRealmList.add(cachetrack);
                } else {
                    trackRealmList.add(PointRealmProxy.copyOrUpdate(realm, trackList.get(i), update, cache));
                }
            }
        }
        RealmList<DTC> dtcsList = newObject.getDtcs();
        if (dtcsList != null) {
            RealmList<DTC> dtcsRealmList = realmObject.getDtcs();
            for (int i = 0; i < dtcsList.size(); i++) {
                DTC dtcsItem = dtcsList.get(i);
                DTC cachedtcs = (DTC) cache.get(dtcsItem);
                if (cachedtcs != null) {
                    dtcsRealmList.add(cachedtcs);
                } else {
                    dtcsRealmList.add(DTCRealmProxy.copyOrUpdate(realm, dtcsList.get(i), update, cache));
                }
            }
        }
        RealmList<DTC> pendingDTCsList = newObject.getPendingDTCs();
        if (pendingDTCsList != null) {
            RealmList<DTC> pendingDTCsRealmList = realmObject.getPendingDTCs();
            for (int i = 0; i < pendingDTCsList.size(); i++) {
                DTC pendingDTCsItem = pendingDTCsList.get(i);
                DTC cachependingDTCs = (DTC) cache.get(pendingDTCsItem);
                if (cachependingDTCs != null) {
                    pendingDTCsRealmList.add(cachependingDTCs);
                } else {
                    pendingDTCsRealmList.add(DTCRealmProxy.copyOrUpdate(realm, pendingDTCsList.get(i), update, cache));
                }
            }
        }
        // Scalars are copied as they are; primitives have no null case to substitute.
        realmObject.setUploaded(newObject.isUploaded());
        realmObject.setOptimized(newObject.getOptimized());
        RealmList<Behavior> behaviorsList = newObject.getBehaviors();
        if (behaviorsList != null) {
            RealmList<Behavior> behaviorsRealmList = realmObject.getBehaviors();
            for (int i = 0; i < behaviorsList.size(); i++) {
                Behavior behaviorsItem = behaviorsList.get(i);
                Behavior cachebehaviors = (Behavior) cache.get(behaviorsItem);
                if (cachebehaviors != null) {
                    behaviorsRealmList.add(cachebehaviors);
                } else {
                    behaviorsRealmList.add(BehaviorRealmProxy.copyOrUpdate(realm, behaviorsList.get(i), update, cache));
                }
            }
        }
        realmObject.setProfileId(newObject.getProfileId() != null ? newObject.getProfileId() : "");
        return realmObject;
    }

    /**
     * Overwrites every field of an existing stored Trip from newObject. id is left alone because
     * the row was found by it. Null dates and strings get the same substitutes as in copy. Each
     * linked list is cleared first and then refilled, so a null or empty source list leaves the
     * stored list empty.
     */
    static Trip update(Realm realm, Trip realmObject, Trip newObject, Map<RealmObject, RealmObjectProxy> cache) {
        realmObject.setTimeStart(newObject.getTimeStart() != null ? newObject.getTimeStart() : new Date(0L));
        realmObject.setLastModified(newObject.getLastModified() != null ? newObject.getLastModified() : new Date(0L));
        realmObject.setTimeEnd(newObject.getTimeEnd() != null ? newObject.getTimeEnd() : new Date(0L));
        realmObject.setProtocol(newObject.getProtocol() != null ? newObject.getProtocol() : "");
        realmObject.setConnected(newObject.getConnected() != null ? newObject.getConnected() : new Date(0L));
        realmObject.setMileage(newObject.getMileage());
        realmObject.setFuel(newObject.getFuel());
        RealmList<MetricData> metricsList = newObject.getMetrics();
        RealmList<MetricData> metricsRealmList = realmObject.getMetrics();
        // Cleared before the null check, unlike copy, because the existing row may still hold
        // links from before.
        metricsRealmList.clear();
        if (metricsList != null) {
            for (int i = 0; i < metricsList.size(); i++) {
                MetricData metricsItem = metricsList.get(i);
                MetricData cachemetrics = (MetricData) cache.get(metricsItem);
                if (cachemetrics != null) {
                    metricsRealmList.add(cachemetrics);
                } else {
                    // update takes no flag of its own, so nested elements are always stored with
                    // update set to true.
                    metricsRealmList.add(MetricDataRealmProxy.copyOrUpdate(realm, metricsList.get(i), true, cache));
                }
            }
        }
        RealmList<Point> trackList = newObject.getTrack();
        RealmList<Point> trackRealmList = realmObject.getTrack();
        trackRealmList.clear();
        if (trackList != null) {
            for (int i = 0; i < trackList.size(); i++) {
                Point trackItem = trackList.get(i);
                Point cachetrack = (Point) cache.get(trackItem);
                if (cachetrack != null) {
                    trackRealmList.add(cachetrack);
                } else {
                    trackRealmList.add(PointRealmProxy.copyOrUpdate(realm, trackList.get(i), true, cache));
                }
            }
        }
        RealmList<DTC> dtcsList = newObject.getDtcs();
        RealmList<DTC> dtcsRealmList = realmObject.getDtcs();
        dtcsRealmList.clear();
        if (dtcsList != null) {
            for (int i = 0; i < dtcsList.size(); i++) {
                DTC dtcsItem = dtcsList.get(i);
                DTC cachedtcs = (DTC) cache.get(dtcsItem);
                if (cachedtcs != null) {
                    dtcsRealmList.add(cachedtcs);
                } else {
                    dtcsRealmList.add(DTCRealmProxy.copyOrUpdate(realm, dtcsList.get(i), true, cache));
                }
            }
        }
        RealmList<DTC> pendingDTCsList = newObject.getPendingDTCs();
        RealmList<DTC> pendingDTCsRealmList = realmObject.getPendingDTCs();
        pendingDTCsRealmList.clear();
        if (pendingDTCsList != null) {
            for (int i = 0; i < pendingDTCsList.size(); i++) {
                DTC pendingDTCsItem = pendingDTCsList.get(i);
                DTC cachependingDTCs = (DTC) cache.get(pendingDTCsItem);
                if (cachependingDTCs != null) {
                    pendingDTCsRealmList.add(cachependingDTCs);
                } else {
                    pendingDTCsRealmList.add(DTCRealmProxy.copyOrUpdate(realm, pendingDTCsList.get(i), true, cache));
                }
            }
        }
        realmObject.setUploaded(newObject.isUploaded());
        realmObject.setOptimized(newObject.getOptimized());
        RealmList<Behavior> behaviorsList = newObject.getBehaviors();
        RealmList<Behavior> behaviorsRealmList = realmObject.getBehaviors();
        behaviorsRealmList.clear();
        if (behaviorsList != null) {
            for (int i = 0; i < behaviorsList.size(); i++) {
                Behavior behaviorsItem = behaviorsList.get(i);
                Behavior cachebehaviors = (Behavior) cache.get(behaviorsItem);
                if (cachebehaviors != null) {
                    behaviorsRealmList.add(cachebehaviors);
                } else {
                    behaviorsRealmList.add(BehaviorRealmProxy.copyOrUpdate(realm, behaviorsList.get(i), true, cache));
                }
            }
        }
        realmObject.setProfileId(newObject.getProfileId() != null ? newObject.getProfileId() : "");
        return realmObject;
    }

    /**
     * Lists are shown by element count only; for example, a trip with 3 track points prints
     * {track:RealmList<Point>[3]}. When isValid is false, the row is not read and the text Invalid
     * object is returned.
     */
    @Override
    public String toString() {
        if (!isValid()) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("Trip = [");
        stringBuilder.append("{id:");
        stringBuilder.append(getId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{timeStart:");
        stringBuilder.append(getTimeStart());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{lastModified:");
        stringBuilder.append(getLastModified());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{timeEnd:");
        stringBuilder.append(getTimeEnd());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{protocol:");
        stringBuilder.append(getProtocol());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{connected:");
        stringBuilder.append(getConnected());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{mileage:");
        stringBuilder.append(getMileage());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{fuel:");
        stringBuilder.append(getFuel());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{metrics:");
        stringBuilder.append("RealmList<MetricData>[").append(getMetrics().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{track:");
        stringBuilder.append("RealmList<Point>[").append(getTrack().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{dtcs:");
        stringBuilder.append("RealmList<DTC>[").append(getDtcs().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{pendingDTCs:");
        stringBuilder.append("RealmList<DTC>[").append(getPendingDTCs().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{uploaded:");
        stringBuilder.append(isUploaded());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{optimized:");
        stringBuilder.append(getOptimized());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{behaviors:");
        stringBuilder.append("RealmList<Behavior>[").append(getBehaviors().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{profileId:");
        stringBuilder.append(getProfileId());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Hashes row identity, not field values: the realm path, the table name and the row index,
     * combined with the 17 and 31 multipliers. XOR with the upper half folds the 64-bit index into
     * an int, so row 5 contributes 5. Two proxies bound to the same row hash the same even when
     * created separately.
     */
    @Override
    public int hashCode() {
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Equal when both are TripRealmProxy instances over the same row index of the same table, in
     * realms with the same path. Field values are never compared, so two rows holding identical
     * data are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compared by getClass, so a plain Trip is never equal to a proxy.
        if (o == null || getClass() != o.getClass()) return false;

        TripRealmProxy aTrip = (TripRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aTrip.realm.getPath();
        // Null-tolerant comparison: two null paths count as equal, while one null and one non-null
        // path do not.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aTrip.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (row.getIndex() != aTrip.row.getIndex()) return false;

        return true;
    }

}
