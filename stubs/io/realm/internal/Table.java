// Stand-in for Realm Java 0.82's io.realm.internal.Table (not the real library), for the app's
// migrations only. The stand-in store keeps whole Java objects, whose classes are the schema, so
// it has no columns: every column is absent and adding or removing one changes nothing.
package io.realm.internal;

public class Table {

    public long getColumnIndex(String name) {
        return -1;
    }

    public long addColumn(ColumnType type, String name) {
        return -1;
    }

    public long addColumnLink(ColumnType type, String name, Table table) {
        return -1;
    }

    public ColumnType getColumnType(long columnIndex) {
        return null;
    }

    public void removeColumn(long columnIndex) {
    }
}
