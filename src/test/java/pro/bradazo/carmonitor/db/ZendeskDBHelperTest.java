package pro.bradazo.carmonitor.db;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.realm.Realm;
import io.realm.RealmResults;

import pro.bradazo.carmonitor.db.DAO.DBZendeskMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ZendeskDBHelperTest {

    @Test
    public void storedMessageIsReadBackAndRemoved() {
        Context context = RuntimeEnvironment.getApplication();
        ZendeskDBHelper.addZendeskMessageToDB(context, new DBZendeskMessage("Subject", "Text", "ann@mail.example", "Ann", true));
        assertTrue(ZendeskDBHelper.checkZendeskMessagesExist(context));

        // read and removed as ZendeskHelper.uploadZendeskMessagesFromRealm does
        Realm realm = RealmProvider.getZendeskMessagesRealm(context);
        RealmResults<DBZendeskMessage> messages = realm.where(DBZendeskMessage.class).findAll();
        assertEquals("Text", messages.get(0).getText());
        assertTrue(messages.get(0).isAttachLogs());
        realm.beginTransaction();
        messages.clear();
        realm.commitTransaction();

        assertFalse(ZendeskDBHelper.checkZendeskMessagesExist(context));
    }
}
