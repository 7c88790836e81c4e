// Stand-in for Realm Java 0.82's io.realm.internal.Table (not the real library), for the app's
// migrations only: the columns (name and type) of one model class, kept by the store. They start
// from the class's fields; adding or removing a column changes this list, not the stored objects.
package io.realm.internal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Table implements Serializable {
    private final List<String> names = new ArrayList<>();
    private final List<ColumnType> types = new ArrayList<>();

    /**
     * The index of the first column of that name, -1 when there is none.
     */
    public long getColumnIndex(String name) {
        return names.indexOf(name);
    }

    public long addColumn(ColumnType type, String name) {
        names.add(name);
        types.add(type);
        return names.size() - 1;
    }

    public long addColumnLink(ColumnType type, String name, Table table) {
        return addColumn(type, name);
    }

    public ColumnType getColumnType(long columnIndex) {
        return types.get((int) columnIndex);
    }

    public void removeColumn(long columnIndex) {
        names.remove((int) columnIndex);
        types.remove((int) columnIndex);
    }
}
