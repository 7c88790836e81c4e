/*
 * Upgrades the Zendesk messages schema from version 0 by adding string columns email and username,
 * and reports version 1; any other version is returned unchanged.
 */
package pro.bradazo.carmonitor.db;

import io.realm.Realm;
import io.realm.RealmMigration;
import io.realm.internal.ColumnType;
import io.realm.internal.Table;

import pro.bradazo.carmonitor.db.DAO.DBZendeskMessage;

public class ZendeskDBMigration implements RealmMigration {
    @Override
    public long execute(Realm realm, long version) {
        // Migrate from version 0 to version 1
        if (version == 0) {
            Table zendeskMessagesTable = realm.getTable(DBZendeskMessage.class);
            // getColumnIndex returns -1 for a missing column, so each column is added only if
            // absent, and rerunning this step cannot add it twice.
            if (zendeskMessagesTable.getColumnIndex("email") == -1) {
                zendeskMessagesTable.addColumn(ColumnType.STRING, "email");
            }
            if (zendeskMessagesTable.getColumnIndex("username") == -1) {
                zendeskMessagesTable.addColumn(ColumnType.STRING, "username");
            }
            version++;
        }
        return version;
    }
}
