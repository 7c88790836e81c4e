/*
 * Maps the DTC model onto a two-column table named class_DTC, with an integer column t and a
 * string column v. initTable creates the table when it is absent. validateTable checks an existing
 * table and fills the static column indices that every getter and setter reads, so it must run
 * before any field access. Objects enter the table from a JSONObject, from a streamed JsonReader,
 * or by copying another instance; each path starts with realm.createObject and then writes the
 * fields one at a time. equals and hashCode identify a proxy by Realm path, table name and row
 * index, not by field contents.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnType;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pro.bradazo.carmonitor.db.DAO.DTC;

public class DTCRealmProxy extends DTC
        implements RealmObjectProxy {

    /**
     * Column positions of t and v, shared by all instances; they hold 0 until validateTable
     * assigns them from the live table.
     */
    private static long INDEX_T;
    private static long INDEX_V;
    /**
     * Declared field order; validateTable walks it to build columnIndices, and it is wrapped
     * read-only so callers of getFieldNames cannot change it.
     */
    private static final List<String> FIELD_NAMES;

    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("t");
        fieldNames.add("v");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * Field name to column index, rebuilt on each validateTable call and null before the first
     * one.
     */
    private static Map<String, Long> columnIndices;

    /**
     * Each accessor calls realm.checkIfValid on the inherited realm before touching the inherited
     * row, so the Realm is checked before any column read or write.
     */
    @Override
    public long getT() {
        realm.checkIfValid();
        return (long) row.getLong(INDEX_T);
    }

    @Override
    public void setT(long value) {
        realm.checkIfValid();
        row.setLong(INDEX_T, (long) value);
    }

    @Override
    public String getV() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(INDEX_V);
    }

    @Override
    public void setV(String value) {
        realm.checkIfValid();
        row.setString(INDEX_V, (String) value);
    }

    public static Table initTable(ImplicitTransaction transaction) {
        // Only a missing table gets its columns added, in the order t then v; an existing table is
        // returned as is, with no check of its columns.
        if(!transaction.hasTable("class_DTC")) {
            Table table = transaction.getTable("class_DTC");
            table.addColumn(ColumnType.INTEGER, "t");
            table.addColumn(ColumnType.STRING, "v");
            table.setPrimaryKey("");
            return table;
        }
        return transaction.getTable("class_DTC");
    }

    public static void validateTable(ImplicitTransaction transaction) {
        if(!transaction.hasTable("class_DTC")){
            throw new RealmMigrationNeededException(transaction.getPath(), "The DTC class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_DTC");
        // Exactly two columns are required, so a table with an extra column is rejected even if t
        // and v are both present.
        if(table.getColumnCount() != 2){
            throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 2 but was " + table.getColumnCount());
        }
        Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
        // Name-to-type map for columns 0 and 1, used by the type checks further down.
        for(long i = 0; i < 2; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        columnIndices = new HashMap<String, Long>();
        for(String fieldName : getFieldNames()) {
            long index = table.getColumnIndex(fieldName);
            // A getColumnIndex result of -1 means the name is absent; the first missing field in
            // FIELD_NAMES order aborts validation, leaving columnIndices partly filled.
            if(index == -1) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Field '" + fieldName + "' not found for type DTC");
            }
            columnIndices.put(fieldName, index);
        }
        // The accessors read these statics, so a table whose columns sit in another order still
        // resolves by name, for example v at 0 and t at 1.
        INDEX_T = table.getColumnIndex("t");
        INDEX_V = table.getColumnIndex("v");

        // Besides presence, each column must have the storage type its accessor uses: INTEGER for
        // the long t and STRING for v.
        if(!columnTypes.containsKey("t")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 't'");
        }
        if(columnTypes.get("t") != ColumnType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'long' for field 't'");
        }
        if(!columnTypes.containsKey("v")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'v'");
        }
        if(columnTypes.get("v") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'v'");
        }
    }

    public static String getTableName() {
        return "class_DTC";
    }

    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    public static Map<String, Long> getColumnIndices() {
        return columnIndices;
    }

    public static pro.bradazo.carmonitor.db.DAO.DTC createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        pro.bradazo.carmonitor.db.DAO.DTC obj = realm.createObject(pro.bradazo.carmonitor.db.DAO.DTC.class);
        // org.json's isNull is true both for an absent key and for an explicit null, so either
        // case leaves t at the new row's default.
        if (!json.isNull("t")) {
            obj.setT((long) json.getLong("t"));
        }
        // For v, an absent key leaves the column untouched, while an explicit null is stored as an
        // empty string.
        if (json.has("v")) {
            if (json.isNull("v")) {
                obj.setV("");
            } else {
                obj.setV((String) json.getString("v"));
            }
        }
        return obj;
    }

    public static pro.bradazo.carmonitor.db.DAO.DTC createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        pro.bradazo.carmonitor.db.DAO.DTC obj = realm.createObject(pro.bradazo.carmonitor.db.DAO.DTC.class);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // A null t falls to the final branch, whose skipValue consumes the null token so the
            // reader stays aligned on the next name.
            if (name.equals("t") && reader.peek() != JsonToken.NULL) {
                obj.setT((long) reader.nextLong());
            } else if (name.equals("v")) {
                if (reader.peek() != JsonToken.NULL) {
                    obj.setV((String) reader.nextString());
                } else {
                    // peek does not consume the null, so skipValue is needed after storing the
                    // empty string; otherwise the next nextName call would meet a value instead of
                    // a name.
                    obj.setV("");
                    reader.skipValue();
                }
            } else {
                // Unknown keys are skipped whole, including any nested object or array.
                reader.skipValue();
            }
        }
        reader.endObject();
        return obj;
    }

    public static pro.bradazo.carmonitor.db.DAO.DTC copyOrUpdate(Realm realm, pro.bradazo.carmonitor.db.DAO.DTC object, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        // An object already managed by a Realm at the same path is returned without copying;
        // anything else, including an object whose realm is null, gets a new row.
        return (object.realm != null && object.realm.getPath().equals(realm.getPath())) ? object : copy(realm, object, update, cache);
    }

    public static pro.bradazo.carmonitor.db.DAO.DTC copy(Realm realm, pro.bradazo.carmonitor.db.DAO.DTC newObject, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        pro.bradazo.carmonitor.db.DAO.DTC realmObject = realm.createObject(pro.bradazo.carmonitor.db.DAO.DTC.class);
        // The source is mapped to its new row in cache before any field is copied.
        cache.put(newObject, (RealmObjectProxy) realmObject);
        realmObject.setT(newObject.getT());
        // A null v is written as an empty string.
        realmObject.setV(newObject.getV() != null ? newObject.getV() : "");
        return realmObject;
    }

    /**
     * Overwrites both fields of an existing row from newObject, with the same null-to-empty rule
     * for v that copy applies.
     */
    static pro.bradazo.carmonitor.db.DAO.DTC update(Realm realm, pro.bradazo.carmonitor.db.DAO.DTC realmObject, pro.bradazo.carmonitor.db.DAO.DTC newObject, Map<RealmObject,RealmObjectProxy> cache) {
        realmObject.setT(newObject.getT());
        realmObject.setV(newObject.getV() != null ? newObject.getV() : "");
        return realmObject;
    }

    @Override
    public String toString() {
        // An invalid object returns a fixed text without calling the getters.
        if (!isValid()) return "Invalid object";
        return "DTC = [" +
                "{t:" + getT() +
                "}," +
                "{v:" + getV() +
                "}" +
                "]";
    }

    @Override
    public int hashCode() {
        // The hash combines the same three values that equals compares, so equal proxies hash
        // alike.
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit row index into 32 bits; a row index of 5 contributes 5, since its upper
        // half is zero.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is used rather than instanceof, so only another DTCRealmProxy can match.
        if (o == null || getClass() != o.getClass()) return false;

        DTCRealmProxy aDTC = (DTCRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aDTC.realm.getPath();
        // Path, then table name, then row index must all match; null values count as equal only
        // when both sides are null.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aDTC.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (row.getIndex() != aDTC.row.getIndex()) return false;

        return true;
    }

}
