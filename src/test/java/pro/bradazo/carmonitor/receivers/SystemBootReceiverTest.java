/*
 * Checks that SystemBootReceiver, on a boot broadcast, starts ConnectionManagerService for an
 * eight-minute attempt and schedules the SEND_LOGS alarm again when daily log sending is enabled.
 */
package pro.bradazo.carmonitor.receivers;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.connection.ConnectionManager;
import pro.bradazo.carmonitor.connection.ConnectionManagerService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SystemBootReceiverTest {

    @Test
    public void bootStartsAConnectionAttemptAndSetsTheDailyLogAlarmAgain() {
        Application app = RuntimeEnvironment.getApplication();
        // the daily log upload was switched on before the reboot, which dropped its alarm
        BradazoApp.getConfig().saveSendLogsIntervalEnabled(true);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // No alarm is scheduled yet, so any alarm seen later was set by the receiver.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        new SystemBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Lets work the receiver posted to the main looper run.
        ShadowLooper.idleMainLooper();

        // The app's ConnectionManager starts the service; a boot attempt lasts 8 minutes (a
        // one-off attempt, which the app may also make at start, 30 seconds).
        boolean bootAttempt = false;
        // Every started service is drained, since other starts may come first; the flag is set if
        // any one of them matches.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            // 8 * 60 = 480 seconds; a missing extra reads as 0 and never matches.
            bootAttempt |= ConnectionManagerService.class.getName().equals(started.getComponent().getClassName())
                    && started.getLongExtra(ConnectionManager.DURATION_SECONDS_EXTRA, 0) == 8 * 60;
        }
        assertTrue(bootAttempt);
        // The next alarm's pending intent must carry the SEND_LOGS action.
        assertEquals(SendLogsAlarm.SEND_LOGS, shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getAction());
    }
}
