/*
 * Exercises ZendeskHelper's send path and its offline queue against the test backend. A first
 * message creates a ticket. A message sent while the API root points at an unserved path is stored
 * in the local Zendesk database. ZendeskService later sends the stored message and stops itself.
 * Because ZendeskHelper is a static singleton, helper() discards the old instance whenever the
 * root changes, so the new setting takes effect.
 */
package pro.bradazo.carmonitor.api.zendesk;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;

import pro.bradazo.carmonitor.Backend;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.db.ZendeskDBHelper;
import pro.bradazo.carmonitor.services.ZendeskService;
import pro.bradazo.carmonitor.zendesk.Ticket;

import rx.observers.TestSubscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ZendeskHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void messageMakesATicketAndOneSentWhileZendeskFailsIsResentLater() {
        // Saved before the first message, which also makes the Zendesk user.
        BradazoApp.getConfig().saveUserEmail("dora@mail.example");

        // the first message makes the Zendesk user and a ticket
        TestSubscriber<Ticket> sent = new TestSubscriber<>();
        helper().attachFilesToLastOrNewTicket(context, null, "Adapter", "It does not connect", sent);
        // Completion is awaited rather than onNext, because Rx delivers onCompleted after every
        // onNext, so the ticket is surely recorded by then.
        Backend.await(() -> !sent.getOnCompletedEvents().isEmpty());
        Ticket ticket = sent.getOnNextEvents().get(0);
        assertEquals("Adapter", ticket.getSubject());
        assertEquals("open", ticket.getStatus());

        // while Zendesk fails (nothing is served at this root), the next message is stored ...
        System.setProperty("zendesk.api.root", BackendServer.start().root + "/nowhere");
        // No subscriber is passed; the stored row in the local database is what shows the failure
        // was handled.
        helper().attachFilesToLastOrNewTicket(context, null, "Adapter", "Still no luck", null);
        Backend.await(() -> ZendeskDBHelper.checkZendeskMessagesExist(context));

        // ... and once Zendesk answers again, the retry service sends it
        BackendServer.start();
        // A fresh helper is built after the server starts again, so none of the earlier helpers is
        // reused.
        helper();
        // startCommand(0, 1) runs onStartCommand once with start id 1; the service then works
        // until it calls stopSelf, which the wait below watches.
        ZendeskService service = Robolectric.buildService(ZendeskService.class).create().startCommand(0, 1).get();
        Backend.await(() -> shadowOf(service).isStoppedBySelf());
        // Sending removes the stored message, leaving none.
        assertFalse(ZendeskDBHelper.checkZendeskMessagesExist(context));
    }

    /** A new helper, for the Zendesk root set now. */
    private static ZendeskHelper helper() {
        // Clearing the static instance makes getInstance build a new helper that reads the current
        // settings.
        ReflectionHelpers.setStaticField(ZendeskHelper.class, "instance", null);
        return ZendeskHelper.getInstance(RuntimeEnvironment.getApplication());
    }
}
