/*
 * Schedules a restart of the concrete service subclass one second after its task is swiped away
 * from recents. Subclasses inherit this without overriding anything.
 */
package pro.bradazo.carmonitor.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.helpers.log.Log;

public abstract class AbstractService extends Service {

    private static final String TAG = AbstractService.class.getSimpleName();

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.e(Constants.TAG, TAG + ":onTaskRemoved() - action=" + rootIntent.getAction());
        Context context = getApplicationContext();
        // Using this.getClass() rather than AbstractService makes the alarm restart whichever
        // subclass is running.
        Intent restartServiceIntent = new Intent(context, this.getClass());
        restartServiceIntent.setPackage(getPackageName());
        // FLAG_ONE_SHOT lets the pending intent fire only once. Request code 1 is shared by every
        // subclass, so their intents differ only by target class.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(context, 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT );
        AlarmManager alarmService = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts from boot and does not wake a sleeping device, so the restart
        // may be delayed until the device wakes.
        alarmService.set(AlarmManager.ELAPSED_REALTIME,SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);

        super.onTaskRemoved(rootIntent);
    }
}
