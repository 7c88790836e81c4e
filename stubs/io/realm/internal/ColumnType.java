// Stand-in for Realm Java 0.82's io.realm.internal.ColumnType (not the real library): the column
// types the app's migrations name.
package io.realm.internal;

public enum ColumnType {
    INTEGER, STRING, LINK, LINK_LIST
}
