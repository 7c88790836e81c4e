// Stand-in for Realm Java 0.82's io.realm.internal.ColumnType (not the real library): the types of
// the columns of the app's model classes and of those its migrations add.
package io.realm.internal;

public enum ColumnType {
    BOOLEAN, INTEGER, DOUBLE, STRING, DATE, LINK, LINK_LIST
}
