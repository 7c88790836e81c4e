package pro.bradazo.carmonitor.receivers;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import pro.bradazo.carmonitor.connection.ConnectionManager;
import pro.bradazo.carmonitor.connection.ConnectionManagerService;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SystemBootReceiverTest {

    @Test
    public void bootStartsAConnectionAttempt() {
        Application app = RuntimeEnvironment.getApplication();
        new SystemBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();

        // The app's ConnectionManager starts the service; a boot attempt lasts 8 minutes (a
        // one-off attempt, which the app may also make at start, 30 seconds).
        boolean bootAttempt = false;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            bootAttempt |= ConnectionManagerService.class.getName().equals(started.getComponent().getClassName())
                    && started.getLongExtra(ConnectionManager.DURATION_SECONDS_EXTRA, 0) == 8 * 60;
        }
        assertTrue(bootAttempt);
    }
}
