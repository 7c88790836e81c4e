/*
 * A started-only service, whose onBind returns null, asks a helper to upload pending messages
 * stored in Realm. It stops itself for this start once the upload completes or fails. Because
 * stopSelf(startId) stops the service only when startId is the latest start, overlapping starts
 * keep it running until the latest one finishes.
 */
package pro.bradazo.carmonitor.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import pro.bradazo.carmonitor.api.zendesk.ZendeskHelper;
import pro.bradazo.carmonitor.connection.rx.subscribers.EmptySubscriber;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.zendesk.Ticket;

public class ZendeskService extends Service {

    private static final String TAG = ZendeskService.class.getSimpleName();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        Log.d(TAG, "intent for upload pending zendesk messages received, startId=" + startId);

        // Both completion and error end in stopSelf, so this start does not keep the service alive
        // after the upload ends.
        EmptySubscriber<Ticket> zendeskUploadingSubscriber = new EmptySubscriber<Ticket>() {
            @Override
            public void onCompleted() {
                Log.d(TAG, "onCompleted(), startId=" + startId);
                ZendeskService.this.stopSelf(startId);
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "onError(), startId=" + startId);
                ZendeskService.this.stopSelf(startId);
            }
        };

        ZendeskHelper.getInstance(this).uploadZendeskMessagesFromRealm(this, false, zendeskUploadingSubscriber);

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy()");
    }
}
