/*
 * Shows the troubles-occurred notification the first time any IndicatorProcessResult arrives and
 * ignores every later item, so each subscriber instance shows it at most once. The content of the
 * item is never inspected; completion and errors are only logged.
 */
package pro.bradazo.carmonitor.connection.rx.subscribers;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.obd.IndicatorProcessResult;
import pro.bradazo.carmonitor.ui.NotificationsManager;

import rx.Subscriber;

public class ErrorsListenerSubscriber extends Subscriber<IndicatorProcessResult> {
    private static final String TAG = ErrorsListenerSubscriber.class.getSimpleName();
    private boolean isNotificationShown = false;

    @Override
    public void onStart() {
        Log.d(Constants.TAG, TAG + " - onStart()");
    }

    @Override
    public void onCompleted() {
        Log.d(Constants.TAG, TAG + " - onCompleted()");
    }

    @Override
    public void onError(Throwable e) {
        if (e != null) {
            Log.e(Constants.TAG,TAG + " - onError(): " + e.getMessage(), e);
        } else {
            Log.e(Constants.TAG,TAG + " - onError(): " + null);
        }
    }

    @Override
    public void onNext(IndicatorProcessResult indicatorProcessResult) {
        // The flag is never reset, so showing the notification again needs a new subscriber.
        if (!isNotificationShown) {
            NotificationsManager.showTroublesOccuredNotification();
            isNotificationShown = true;
        }
    }
}
