package pro.bradazo.carmonitor.connection.rx.subscribers;

import pro.bradazo.carmonitor.helpers.log.Log;

import rx.Subscriber;

/**
 * Subscriber that ignores emitted items and optionally logs its lifecycle events.
 * Used for simplifying of starting specific instances of observables with subscribing to them in background
 */
public class EmptySubscriber<T> extends Subscriber<T>{
    /**
     * Defaults to true through the no-argument constructor.
     */
    private boolean log;

    public EmptySubscriber(boolean log) {
        this.log = log;
    }

    public EmptySubscriber(){
        this(true);
    }

    @Override
    public void onStart() {
        // The log tag is the runtime class's simple name.
        if (log) Log.d(getClass().getSimpleName(), "onStart()");
    }

    @Override
    public void onCompleted() {
        if (log) Log.d(getClass().getSimpleName(), "onCompleted()");
    }

    @Override
    public void onError(Throwable e) {
        if (log) Log.e(getClass().getSimpleName(), "onError()", e);
    }

    @Override
    public void onNext(T t) {
    }
}
