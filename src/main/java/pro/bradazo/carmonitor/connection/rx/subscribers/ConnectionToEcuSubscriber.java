/*
 * Waits for the outcome of the ECU connection stream and forwards a SuccessfulEcuResult to the
 * ConnectionManagerService given at construction. Intermediate results, such as those sent during
 * protocol detection, are ignored. The listener reference is cleared on completion or error, after
 * which Rx sends no more items.
 */
package pro.bradazo.carmonitor.connection.rx.subscribers;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.connection.ConnectionManagerService;
import pro.bradazo.carmonitor.connection.results.ConnectionToEcuResult;
import pro.bradazo.carmonitor.connection.results.SuccessfulEcuResult;
import pro.bradazo.carmonitor.helpers.log.Log;

import rx.Subscriber;

public class ConnectionToEcuSubscriber extends Subscriber<ConnectionToEcuResult> {
    private static final String TAG = ConnectionToEcuSubscriber.class.getSimpleName();
    private ConnectionManagerService listener;

    public ConnectionToEcuSubscriber(ConnectionManagerService listener) {
        this.listener = listener;
    }

    @Override
    public void onCompleted() {
        Log.d(Constants.TAG, TAG + " - onCompleted()");
        listener = null;
    }

    @Override
    public void onError(Throwable e) {
        if (e != null) {
            Log.e(Constants.TAG, TAG + " - onError(): " + e.getMessage(), e);
        } else {
            Log.e(Constants.TAG, TAG + " - onError(): " + null);
        }
        listener = null;
    }

    @Override
    public void onNext(ConnectionToEcuResult connectionToEcuResult) {
        // Only the success type reaches the listener; progress results fall through without
        // effect.
        if (connectionToEcuResult instanceof SuccessfulEcuResult) {
            listener.onConnectedToEcu((SuccessfulEcuResult) connectionToEcuResult);
        }
    }
}
