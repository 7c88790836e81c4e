/*
 * Maps the IndicatorInfoDB model onto the seven-column table class_IndicatorInfoDB: an integer
 * indicatorId, a string command, integer responseLength and responseFromIndex, a boolean
 * responseIsBigEndian, and double formulaMultiplier and formulaOffset. initTable creates the table
 * when it is absent. validateTable checks an existing table column by column and stores the
 * resolved positions in static fields that all getters and setters depend on, so it has to run
 * before any field is read or written. New rows come from a JSONObject, a streamed JsonReader or a
 * copy of another instance, each beginning with realm.createObject. equals and hashCode identify a
 * proxy by Realm path, table name and row index.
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

import pro.bradazo.carmonitor.db.DAO.IndicatorInfoDB;

public class IndicatorInfoDBRealmProxy extends IndicatorInfoDB
    implements RealmObjectProxy {

    /**
     * Column positions for the seven fields, shared across all instances and assigned only by
     * validateTable; before it runs, each holds 0.
     */
    private static long INDEX_INDICATORID;
    private static long INDEX_COMMAND;
    private static long INDEX_RESPONSELENGTH;
    private static long INDEX_RESPONSEFROMINDEX;
    private static long INDEX_RESPONSEISBIGENDIAN;
    private static long INDEX_FORMULAMULTIPLIER;
    private static long INDEX_FORMULAOFFSET;
    /**
     * Field order used by validateTable for its index lookups and returned read-only by
     * getFieldNames; it matches the column order initTable creates.
     */
    private static final List<String> FIELD_NAMES;

    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("indicatorId");
        fieldNames.add("command");
        fieldNames.add("responseLength");
        fieldNames.add("responseFromIndex");
        fieldNames.add("responseIsBigEndian");
        fieldNames.add("formulaMultiplier");
        fieldNames.add("formulaOffset");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * Field name to column index, replaced with a new map on every validateTable call and null
     * before the first one.
     */
    private static Map<String, Long> columnIndices;

    /**
     * The int fields live in INTEGER columns as long values: the setter widens, and the getter
     * narrows with (int), keeping the low 32 bits. A value written through setIndicatorId, say 42,
     * therefore reads back as 42.
     */
    @Override
    public int getIndicatorId() {
        // Every accessor checks the inherited realm with checkIfValid before it reaches the
        // inherited row, so no column is touched until the Realm has been checked.
        realm.checkIfValid();
        return (int) row.getLong(INDEX_INDICATORID);
    }

    @Override
    public void setIndicatorId(int value) {
        realm.checkIfValid();
        row.setLong(INDEX_INDICATORID, (long) value);
    }

    @Override
    public String getCommand() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(INDEX_COMMAND);
    }

    @Override
    public void setCommand(String value) {
        realm.checkIfValid();
        row.setString(INDEX_COMMAND, (String) value);
    }

    @Override
    public int getResponseLength() {
        realm.checkIfValid();
        return (int) row.getLong(INDEX_RESPONSELENGTH);
    }

    @Override
    public void setResponseLength(int value) {
        realm.checkIfValid();
        row.setLong(INDEX_RESPONSELENGTH, (long) value);
    }

    @Override
    public int getResponseFromIndex() {
        realm.checkIfValid();
        return (int) row.getLong(INDEX_RESPONSEFROMINDEX);
    }

    @Override
    public void setResponseFromIndex(int value) {
        realm.checkIfValid();
        row.setLong(INDEX_RESPONSEFROMINDEX, (long) value);
    }

    /**
     * Stored in a BOOLEAN column and read back with getBoolean, with no conversion step.
     */
    @Override
    public boolean isResponseIsBigEndian() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(INDEX_RESPONSEISBIGENDIAN);
    }

    @Override
    public void setResponseIsBigEndian(boolean value) {
        realm.checkIfValid();
        row.setBoolean(INDEX_RESPONSEISBIGENDIAN, (boolean) value);
    }

    /**
     * Both formula fields are kept as doubles end to end, so no cast changes their value.
     */
    @Override
    public double getFormulaMultiplier() {
        realm.checkIfValid();
        return (double) row.getDouble(INDEX_FORMULAMULTIPLIER);
    }

    @Override
    public void setFormulaMultiplier(double value) {
        realm.checkIfValid();
        row.setDouble(INDEX_FORMULAMULTIPLIER, (double) value);
    }

    @Override
    public double getFormulaOffset() {
        realm.checkIfValid();
        return (double) row.getDouble(INDEX_FORMULAOFFSET);
    }

    @Override
    public void setFormulaOffset(double value) {
        realm.checkIfValid();
        row.setDouble(INDEX_FORMULAOFFSET, (double) value);
    }

    public static Table initTable(ImplicitTransaction transaction) {
        // Only a missing table gets its columns added, in FIELD_NAMES order; an existing table is
        // returned unchanged and unchecked, which leaves checking to validateTable.
        if(!transaction.hasTable("class_IndicatorInfoDB")) {
            Table table = transaction.getTable("class_IndicatorInfoDB");
            table.addColumn(ColumnType.INTEGER, "indicatorId");
            table.addColumn(ColumnType.STRING, "command");
            table.addColumn(ColumnType.INTEGER, "responseLength");
            table.addColumn(ColumnType.INTEGER, "responseFromIndex");
            table.addColumn(ColumnType.BOOLEAN, "responseIsBigEndian");
            table.addColumn(ColumnType.DOUBLE, "formulaMultiplier");
            table.addColumn(ColumnType.DOUBLE, "formulaOffset");
            table.setPrimaryKey("");
            return table;
        }
        return transaction.getTable("class_IndicatorInfoDB");
    }

    public static void validateTable(ImplicitTransaction transaction) {
        if(!transaction.hasTable("class_IndicatorInfoDB")){
            throw new RealmMigrationNeededException(transaction.getPath(), "The IndicatorInfoDB class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_IndicatorInfoDB");
        // The column count must be exactly seven; one extra or one fewer column fails here before
        // any name is looked up.
        if(table.getColumnCount() != 7){
            throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 7 but was " + table.getColumnCount());
        }
        Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
        // Builds a name-to-type map over columns 0 to 6, which the type checks below read by field
        // name.
        for(long i = 0; i < 7; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        // A fresh map is built on each call rather than cleared, so a failed run leaves a partly
        // filled map in place.
        columnIndices = new HashMap<String, Long>();
        for(String fieldName : getFieldNames()) {
            long index = table.getColumnIndex(fieldName);
            // getColumnIndex returns -1 for an unknown name; validation stops at the first missing
            // field, in FIELD_NAMES order.
            if(index == -1) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Field '" + fieldName + "' not found for type IndicatorInfoDB");
            }
            columnIndices.put(fieldName, index);
        }
        // Positions are resolved by name, so a table with the right columns in a different order
        // still works with the accessors.
        INDEX_INDICATORID = table.getColumnIndex("indicatorId");
        INDEX_COMMAND = table.getColumnIndex("command");
        INDEX_RESPONSELENGTH = table.getColumnIndex("responseLength");
        INDEX_RESPONSEFROMINDEX = table.getColumnIndex("responseFromIndex");
        INDEX_RESPONSEISBIGENDIAN = table.getColumnIndex("responseIsBigEndian");
        INDEX_FORMULAMULTIPLIER = table.getColumnIndex("formulaMultiplier");
        INDEX_FORMULAOFFSET = table.getColumnIndex("formulaOffset");

        // Each field is checked for presence and then for the storage type its accessor expects;
        // the messages name the Java type, such as int or double, not the column type.
        if(!columnTypes.containsKey("indicatorId")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'indicatorId'");
        }
        if(columnTypes.get("indicatorId") != ColumnType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'indicatorId'");
        }
        if(!columnTypes.containsKey("command")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'command'");
        }
        if(columnTypes.get("command") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'command'");
        }
        if(!columnTypes.containsKey("responseLength")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'responseLength'");
        }
        if(columnTypes.get("responseLength") != ColumnType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'responseLength'");
        }
        if(!columnTypes.containsKey("responseFromIndex")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'responseFromIndex'");
        }
        if(columnTypes.get("responseFromIndex") != ColumnType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'responseFromIndex'");
        }
        if(!columnTypes.containsKey("responseIsBigEndian")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'responseIsBigEndian'");
        }
        // responseIsBigEndian must be a BOOLEAN column, matching getBoolean and setBoolean in its
        // accessors.
        if(columnTypes.get("responseIsBigEndian") != ColumnType.BOOLEAN) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'boolean' for field 'responseIsBigEndian'");
        }
        if(!columnTypes.containsKey("formulaMultiplier")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'formulaMultiplier'");
        }
        // Both formula fields need DOUBLE columns, matching getDouble and setDouble.
        if(columnTypes.get("formulaMultiplier") != ColumnType.DOUBLE) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'double' for field 'formulaMultiplier'");
        }
        if(!columnTypes.containsKey("formulaOffset")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'formulaOffset'");
        }
        if(columnTypes.get("formulaOffset") != ColumnType.DOUBLE) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'double' for field 'formulaOffset'");
        }
    }

    /**
     * The table name is the class name with a class_ prefix, the same literal used in initTable
     * and validateTable.
     */
    public static String getTableName() {
        return "class_IndicatorInfoDB";
    }

    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    public static Map<String, Long> getColumnIndices() {
        return columnIndices;
    }

    public static pro.bradazo.carmonitor.db.DAO.IndicatorInfoDB createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        pro.bradazo.carmonitor.db.DAO.IndicatorInfoDB obj = realm.createObject(pro.bradazo.carmonitor.db.DAO.IndicatorInfoDB.class);
        // org.json's isNull is true for an absent key as well as an explicit null, so either case
        // leaves indicatorId at the new row's default.
        if (!json.isNull("indicatorId")) {
            obj.setIndicatorId((int) json.getInt("indicatorId"));
        }
        // command separates absent from null: an absent key leaves the column untouched, while an
        // explicit null is written as an empty string.
        if (json.has("command")) {
            if (json.isNull("command")) {
                obj.setCommand("");
            } else {
                obj.setCommand((String) json.getString("command"));
            }
        }
        // getInt throws JSONException for a value it cannot read as an int; the exception
        // propagates to the caller after createObject has already run.
        if (!json.isNull("responseLength")) {
            obj.setResponseLength((int) json.getInt("responseLength"));
        }
        if (!json.isNull("responseFromIndex")) {
            obj.setResponseFromIndex((int) json.getInt("responseFromIndex"));
        }
        // getBoolean also throws JSONException for a value it cannot read as a boolean.
        if (!json.isNull("responseIsBigEndian")) {
            obj.setResponseIsBigEndian((boolean) json.getBoolean("responseIsBigEndian"));
        }
        // Both formula fields follow the same rule: a present, non-null value is read with
        // getDouble, and anything else leaves the default.
        if (!json.isNull("formulaMultiplier")) {
            obj.setFormulaMultiplier((double) json.getDouble("formulaMultiplier"));
        }
        if (!json.isNull("formulaOffset")) {
            obj.setFormulaOffset((double) json.getDouble("formulaOffset"));
        }
        return obj;
    }

    public static pro.bradazo.carmonitor.db.DAO.IndicatorInfoDB createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        pro.bradazo.carmonitor.db.DAO.IndicatorInfoDB obj = realm.createObject(pro.bradazo.carmonitor.db.DAO.IndicatorInfoDB.class);
        // Expects the reader to be positioned at the start of a single JSON object; fields may
        // appear in any order.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // When a numeric or boolean field holds null, its branch condition fails and control
            // reaches the final skipValue, which consumes the null and leaves the default.
            if (name.equals("indicatorId") && reader.peek() != JsonToken.NULL) {
                obj.setIndicatorId((int) reader.nextInt());
            } else if (name.equals("command")) {
                if (reader.peek() != JsonToken.NULL) {
                    obj.setCommand((String) reader.nextString());
                } else {
                    obj.setCommand("");
                    reader.skipValue();
                }
            } else if (name.equals("responseLength") && reader.peek() != JsonToken.NULL) {
                obj.setResponseLength((int) reader.nextInt());
            } else if (name.equals("responseFromIndex") && reader.peek() != JsonToken.NULL) {
                obj.setResponseFromIndex((int) reader.nextInt());
            } else if (name.equals("responseIsBigEndian") && reader.peek() != JsonToken.NULL) {
                obj.setResponseIsBigEndian((boolean) reader.nextBoolean());
            } else if (name.equals("formulaMultiplier") && reader.peek() != JsonToken.NULL) {
                obj.setFormulaMultiplier((double) reader.nextDouble());
            } else if (name.equals("formulaOffset") && reader.peek() != JsonToken.NULL) {
                obj.setFormulaOffset((double) reader.nextDouble());
            } else {
                reader.skipValue();
            }
        }
        // Consumes the closing brace, so the reader ends positioned after this object.
        reader.endObject();
        return obj;
    }

    public static pro.bradazo.carmonitor.db.DAO.IndicatorInfoDB copyOrUpdate(Realm realm, pro.bradazo.carmonitor.db.DAO.IndicatorInfoDB object, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        // Returns the object itself when it already belongs to a Realm at the same path; an object
        // whose realm is null, or one from another path, is copied into a new row.
        return (object.realm != null && object.realm.getPath().equals(realm.getPath())) ? object : copy(realm, object, update, cache);
    }

    public static pro.bradazo.carmonitor.db.DAO.IndicatorInfoDB copy(Realm realm, pro.bradazo.carmonitor.db.DAO.IndicatorInfoDB newObject, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        pro.bradazo.carmonitor.db.DAO.IndicatorInfoDB realmObject = realm.createObject(pro.bradazo.carmonitor.db.DAO.IndicatorInfoDB.class);
        // The source is registered in cache against its new row before any field is written.
        cache.put(newObject, (RealmObjectProxy) realmObject);
        realmObject.setIndicatorId(newObject.getIndicatorId());
        // A null command is written as an empty string; every other field is a primitive and
        // copies directly.
        realmObject.setCommand(newObject.getCommand() != null ? newObject.getCommand() : "");
        realmObject.setResponseLength(newObject.getResponseLength());
        realmObject.setResponseFromIndex(newObject.getResponseFromIndex());
        // The boolean getter is named isResponseIsBigEndian, unlike the get-prefixed getters of
        // the other fields.
        realmObject.setResponseIsBigEndian(newObject.isResponseIsBigEndian());
        realmObject.setFormulaMultiplier(newObject.getFormulaMultiplier());
        realmObject.setFormulaOffset(newObject.getFormulaOffset());
        return realmObject;
    }

    /**
     * Writes all seven fields of newObject into an existing row, applying the same null-to-empty
     * rule for command that copy uses.
     */
    static pro.bradazo.carmonitor.db.DAO.IndicatorInfoDB update(Realm realm, pro.bradazo.carmonitor.db.DAO.IndicatorInfoDB realmObject, pro.bradazo.carmonitor.db.DAO.IndicatorInfoDB newObject, Map<RealmObject,RealmObjectProxy> cache) {
        realmObject.setIndicatorId(newObject.getIndicatorId());
        realmObject.setCommand(newObject.getCommand() != null ? newObject.getCommand() : "");
        realmObject.setResponseLength(newObject.getResponseLength());
        realmObject.setResponseFromIndex(newObject.getResponseFromIndex());
        realmObject.setResponseIsBigEndian(newObject.isResponseIsBigEndian());
        realmObject.setFormulaMultiplier(newObject.getFormulaMultiplier());
        realmObject.setFormulaOffset(newObject.getFormulaOffset());
        return realmObject;
    }

    @Override
    public String toString() {
        // An invalid object returns a fixed text without calling any getter; otherwise all seven
        // fields are listed in FIELD_NAMES order.
        if (!isValid()) return "Invalid object";
        return "IndicatorInfoDB = [" +
                "{indicatorId:" + getIndicatorId() +
                "}," +
                "{command:" + getCommand() +
                "}," +
                "{responseLength:" + getResponseLength() +
                "}," +
                "{responseFromIndex:" + getResponseFromIndex() +
                "}," +
                "{responseIsBigEndian:" + isResponseIsBigEndian() +
                "}," +
                "{formulaMultiplier:" + getFormulaMultiplier() +
                "}," +
                "{formulaOffset:" + getFormulaOffset() +
                "}" +
                "]";
    }

    @Override
    public int hashCode() {
        // Combines the same three values that equals compares, so two equal proxies always produce
        // the same hash.
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // XOR with the upper 32 bits folds the long row index into an int; for row index 7 the
        // upper half is zero, so 7 is added.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is used rather than instanceof, so a proxy of another model class never
        // matches.
        if (o == null || getClass() != o.getClass()) return false;

        IndicatorInfoDBRealmProxy aIndicatorInfoDB = (IndicatorInfoDBRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aIndicatorInfoDB.realm.getPath();
        // Two proxies are equal only if they come from a Realm with the same path; two null paths
        // also count as equal.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aIndicatorInfoDB.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // With the path and table name matching, the row index alone decides equality; field
        // values are never compared.
        if (row.getIndex() != aIndicatorInfoDB.row.getIndex()) return false;

        return true;
    }

}
