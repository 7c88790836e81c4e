/*
 * Keeps the Subscription returned by a subclass's subscribe so that it can be cancelled later.
 * unsubscribe does nothing if safeSubscribe was never called.
 */
package pro.bradazo.carmonitor.connection;

import rx.Observable;
import rx.Subscription;

abstract class SubscribingInfo<T> {

    private Subscription subscription;

    public abstract Subscription subscribe(Observable<T> observable);

    final void safeSubscribe(Observable<T> observable) {
        subscription = subscribe(observable);
    }

    final void unsubscribe() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

}
