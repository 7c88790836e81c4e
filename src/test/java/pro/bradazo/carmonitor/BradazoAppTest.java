/*
 * Checks two app-wide behaviours under Robolectric. The first is that settings left by an older
 * version in the "cfg" preferences file are moved into the app's Config on the first start and the
 * old file is emptied. The second is that quitting from the main menu stops OBD polling and trip
 * uploads until StartActivity runs again. The first test swaps in an application subclass through
 * @Config, so the old settings exist before BradazoApp.onCreate runs. The second drives a
 * connection through ObdHost and reads the "force_exit" flag from the app preferences.
 */
package pro.bradazo.carmonitor;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import io.realm.Realm;

import pro.bradazo.carmonitor.connection.ObdHost;
import pro.bradazo.carmonitor.db.RealmProvider;
import pro.bradazo.carmonitor.db.TripsHelper;
import pro.bradazo.carmonitor.helpers.Utils;
import pro.bradazo.carmonitor.models.Trip;
import pro.bradazo.carmonitor.services.TripLoaderService;
import pro.bradazo.carmonitor.ui.activities.MainActivity;
import pro.bradazo.carmonitor.ui.activities.StartActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BradazoAppTest {

    /** The app started for the first time after an update from a version that kept its settings in "cfg". */
    public static class UpdatedApp extends BradazoApp {
        @Override
        public void onCreate() {
            // commit writes synchronously, so the old file is on disk before super.onCreate reads
            // it; writing it after super.onCreate would leave nothing to take over on this start.
            getSharedPreferences("cfg", Context.MODE_PRIVATE).edit()
                    .putInt("version", 250)
                    .putString("token", "old-token")
                    .putString("profileId", "12")
                    .putString("useremail", "olga@mail.example")
                    .putString("currentDevice", "00:11:22:33:44:55")
                    .putBoolean("isWasWizard", true)
                    .commit();
            super.onCreate();
        }
    }

    @Test
    @Config(application = UpdatedApp.class)
    public void theOldVersionsSettingsAreTakenOverOnTheFirstStartAfterTheUpdate() {
        pro.bradazo.carmonitor.Config config = BradazoApp.getConfig();
        // The takeover does not keep the 250 written above: the test expects the last version to
        // read 276.
        assertEquals(276, config.loadLastVersion());
        assertEquals("old-token", config.loadToken());
        assertEquals("12", config.loadProfileId());
        assertEquals("olga@mail.example", config.loadUserEmail());
        assertEquals("00:11:22:33:44:55", config.loadCurrentDeviceAddress());
        assertTrue(config.isWasWizard());
        // The old "cfg" file must be left with no keys at all.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("cfg", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void quittingFromTheMenuStopsTheAppUntilItIsOpenedAgain() throws Exception {
        // the car is connected (before anyone signs in, so no trip is recorded)
        ObdHost host = new ObdHost();
        Application app = host.app;
        host.connect();
        // Readings under indicator id 1012 show that polling is under way before the account is
        // saved.
        Backend.await(() -> host.values.containsKey(1012));
        BradazoApp.getConfig().saveToken("token");
        BradazoApp.getConfig().saveProfileId("7");
        BradazoApp.getConfig().saveWasWizard(true);
        // a finished trip waits for its upload
        Realm trips = RealmProvider.getTripsRealm(app);
        Trip trip = new Trip();
        trip.setProfileId("7");
        // startNew followed by finishCurrent leaves one finished, not uploaded trip for profile
        // "7", so the upload service has work waiting.
        TripsHelper.startNew(trips, trip);
        TripsHelper.finishCurrent(trips, trip);
        // Robolectric binds no service by itself, so the binder of a created TripLoaderService is
        // handed out for that component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TripLoaderService.class),
                Robolectric.buildService(TripLoaderService.class).create().get().onBind(new Intent()));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menuMainQuit);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric only records started services; the quit's intents reach the connection
        // service here.
        host.deliverServiceIntents();
        assertTrue(main.isFinishing());
        // the car is not polled any more
        Backend.await(() -> host.pollingEnded);
        // The count of commands the adapter has received stays the same over half a second, so
        // polling has not restarted after it ended.
        int sent = host.elm.received.size();
        Thread.sleep(500);
        assertEquals(sent, host.elm.received.size());
        assertTrue(BradazoApp.getPreferences().getBoolean("force_exit", false));
        // the end of a trip no longer starts the upload
        shadowOf(app).clearStartedServices();
        Utils.emitLocalEvent(app, "pro.bradazo.carmonitor.BROADCAST_EVENT.TRIP.END");
        // Local broadcasts are handed out on the main looper, so it is idled to run the receiver.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());

        Robolectric.buildActivity(StartActivity.class).setup();
        // The default of true makes a missing key fail the check: StartActivity must write false
        // explicitly.
        assertFalse(BradazoApp.getPreferences().getBoolean("force_exit", true));
        shadowOf(app).clearStartedServices();
        Utils.emitLocalEvent(app, "pro.bradazo.carmonitor.BROADCAST_EVENT.TRIP.END");
        ShadowLooper.idleMainLooper();
        // After the restart, the same trip-end event starts TripLoaderService again.
        assertEquals(TripLoaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
