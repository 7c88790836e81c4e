/*
 * Handles data messages pushed through Firebase Cloud Messaging, dispatching on the reason field.
 * One reason confirms the message id and sends logs once. The other two start or stop the
 * repeating log-sending alarm. Messages with any other or missing reason are logged and dropped.
 */
package pro.bradazo.carmonitor.services;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.api.fcm.FCMHelper;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.receivers.SendLogsAlarm;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    private static final String REASON_LOGS_SEND_ONCE  = "LOGS_SEND_ONCE";
    private static final String REASON_LOGS_START_INTERVAL = "LOGS_START_INTERVAL";
    private static final String REASON_LOGS_STOP_INTERVAL = "LOGS_STOP_INTERVAL";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A missing message_id is passed on as null to confirm; the code does not check it.
        if (remoteMessage.getData() != null) {
            Map<String, String> data = remoteMessage.getData();
            String reason = data.get("reason");
            String messageId = data.get("message_id");
            Log.d(Constants.TAG, TAG + ":onMessageReceived() - reason = " + reason);
            // Comparing with the constant on the left keeps a null reason from throwing.
            if (REASON_LOGS_SEND_ONCE.equals(reason)) {
                // Only the one-shot log request is confirmed back by message id. The interval
                // start and stop reasons are not.
                FCMHelper.getInstance().confirm(messageId);
                Log.sendLogsToZendesk(this);
            } else if (REASON_LOGS_START_INTERVAL.equals(reason)) {
                SendLogsAlarm.setAlarm(this);
            } else if (REASON_LOGS_STOP_INTERVAL.equals(reason)) {
                SendLogsAlarm.stopAlarm(this);
            }
        }
    }
}
