/*
 * Counts, checks for, and inserts messages in the Zendesk messages Realm. Each method opens its
 * own Realm from RealmProvider and closes it in finally, so no instance outlives the call.
 */
package pro.bradazo.carmonitor.db;

import android.content.Context;

import io.realm.Realm;

import pro.bradazo.carmonitor.db.DAO.DBZendeskMessage;

public class ZendeskDBHelper {

    public static long getMessagesCount(Context context) {
        Realm realm = RealmProvider.getZendeskMessagesRealm(context);
        try {
            return realm.where(DBZendeskMessage.class).count();
        } finally {
            realm.close();
        }
    }

    public static boolean checkZendeskMessagesExist(Context context) {
        Realm realm = RealmProvider.getZendeskMessagesRealm(context);
        try {
            return realm.where(DBZendeskMessage.class).count() != 0;
        } finally {
            realm.close();
        }
    }

    /**
     * The copy runs between explicit begin and commit calls; close still runs if copyToRealm
     * throws.
     */
    public static void addZendeskMessageToDB(Context context, DBZendeskMessage zendeskMessage) {
        Realm realm = RealmProvider.getZendeskMessagesRealm(context);
        try {
            realm.beginTransaction();
            realm.copyToRealm(zendeskMessage);
            realm.commitTransaction();
        } finally {
            realm.close();
        }
    }
}
