/*
 * Runs one trip's lifecycle around a stream of indicator results. The constructor fans the
 * connectable stream out to six subscribers, and this object takes only the stream's end.
 * Subscribing this object fires onStart, which binds the trip service, starts alarms, announces
 * the trip and opens a trip record. When the stream completes or fails, finishTrip messages the
 * service, unbinds it, closes the record, stops the alarms and asks for a new one-time connection.
 * The messenger field is shared between the service callbacks and the worker thread that runs
 * finishTrip.
 */
package pro.bradazo.carmonitor.connection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.connection.managers.TripAlarmManager;
import pro.bradazo.carmonitor.connection.rx.subscribers.DataBaseSaverSubscriber;
import pro.bradazo.carmonitor.connection.rx.subscribers.ErrorsListenerSubscriber;
import pro.bradazo.carmonitor.connection.rx.subscribers.EventsDetectorSubscriber;
import pro.bradazo.carmonitor.connection.rx.subscribers.LocationListenerSubscriber;
import pro.bradazo.carmonitor.connection.rx.subscribers.MileageAndConsumptionSubscriber;
import pro.bradazo.carmonitor.db.TripHolder;
import pro.bradazo.carmonitor.helpers.AnalyticsSender;
import pro.bradazo.carmonitor.helpers.Utils;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.indicators.AbstractIndicator;
import pro.bradazo.carmonitor.indicators.AvgFuelRate;
import pro.bradazo.carmonitor.indicators.ClearErrorCodesIndicator;
import pro.bradazo.carmonitor.indicators.FaultCodesIndicator;
import pro.bradazo.carmonitor.indicators.FaultCodesPendingIndicator;
import pro.bradazo.carmonitor.obd.IndicatorProcessResult;
import pro.bradazo.carmonitor.obd.Protocol;
import pro.bradazo.carmonitor.services.TripService;

import rx.Scheduler;
import rx.Subscriber;
import rx.observables.ConnectableObservable;
import rx.schedulers.Schedulers;

public class TripManager extends Subscriber<IndicatorProcessResult> implements ServiceConnection
{
    private static final String TAG = TripManager.class.getSimpleName();

    private Context appContext;
    private Protocol protocol;
    /**
     * Written by the service-connection callbacks and read by finishTrip on a worker thread, hence
     * volatile; null until the service connects and again after it disconnects.
     */
    private volatile Messenger serviceMessenger;

    public TripManager(Context context, ConnectableObservable<IndicatorProcessResult> indicatorsObservable, Protocol protocol)
    {
        appContext = context.getApplicationContext();
        this.protocol = protocol;

        // One scheduler, but each observeOn takes its own worker from it, so every chain below
        // runs on a separate new thread and a slow subscriber does not hold up the others.
        Scheduler subscribeScheduler = Schedulers.newThread();

        // Subscribing this object calls onStart at once, so trip setup happens inside the
        // constructor; ignoreElements lets only completion or error through, after which finallyDo
        // runs finishTrip.
        indicatorsObservable
                .ignoreElements()
                .observeOn(subscribeScheduler)
                .finallyDo(()-> finishTrip())
                .subscribe(this);

        indicatorsObservable
                .observeOn(subscribeScheduler)
                .subscribe(new EventsDetectorSubscriber());

        indicatorsObservable
                .observeOn(subscribeScheduler)
                .filter((r) -> r.getIndicator().getClass() == AvgFuelRate.class)
                .subscribe(new MileageAndConsumptionSubscriber());

        indicatorsObservable
                .observeOn(subscribeScheduler)
                .filter((r) -> {
                    AbstractIndicator indicator = r.getIndicator();
                    // Clear-codes results and local indicators are not saved; instanceof here also
                    // drops any subclass of ClearErrorCodesIndicator.
                    return !(indicator instanceof ClearErrorCodesIndicator) && !indicator.isLocal();
                })
                .subscribe(new DataBaseSaverSubscriber());

        indicatorsObservable
                .observeOn(subscribeScheduler)
                .ignoreElements()
                .subscribe(new LocationListenerSubscriber());

        indicatorsObservable
                .observeOn(subscribeScheduler)
                .filter((r) -> r.getIndicator().getClass() == FaultCodesIndicator.class
                        || r.getIndicator().getClass() == FaultCodesPendingIndicator.class)
                .subscribe(new ErrorsListenerSubscriber());
    }

    final void finishTrip()
    {
        Log.d(TAG, "Finishing started");
        // Read the volatile field once so the null check and the send use the same messenger even
        // if the service disconnects in between.
        Messenger messenger = serviceMessenger;
        if (messenger != null)
        {
            try
            {
                // Code 150 is sent before unbinding, and a RemoteException is dropped so the rest
                // of the teardown still runs.
                messenger.send(Message.obtain(null, 150));
            }
            catch (RemoteException e)
            {
                // ignore
            }
        }
        else Log.e(TAG, "service manager = null");

        appContext.unbindService(this);
        TripHolder.getInstance(appContext).finishTrip();
        TripAlarmManager.getInstance(appContext).stopAlarms();
        BradazoApp.disableBluetoothIfHaveRights(appContext);
        Utils.emitLocalEvent(appContext, "pro.bradazo.carmonitor.BROADCAST_EVENT.TRIP.END");
        AnalyticsSender.sendTryToConnect();
        Utils.sendConnectionIntentByReason(appContext, ConnectionManager.ConnectionReason.CONNECT_ONCE);
    }

    @Override
    public void onStart()
    {
        Log.d(Constants.TAG, TAG + " - onStart()");
        Intent serviceIntent = new Intent(appContext, TripService.class);
        // The messenger arrives later through onServiceConnected, so it can still be null if the
        // trip ends quickly.
        appContext.bindService(serviceIntent, this, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);

        TripAlarmManager.getInstance(appContext).startAlarms();

        Utils.emitLocalEvent(appContext, "pro.bradazo.carmonitor.BROADCAST_EVENT.TRIP.START");
        TripHolder.getInstance(appContext).startTrip(protocol.getName(), BradazoApp.getConfig().loadProfileId());
    }

    @Override
    public void onCompleted()
    {
        Log.d(TAG, "onCompleted()");
    }

    @Override
    public void onError(Throwable e)
    {
        if (e != null)
        {
            Log.e(TAG, "onError()", e);
        }
        else
        {
            Log.e(TAG, "onError(): null");
        }
    }

    /**
     * Never called, because this object subscribes through ignoreElements.
     */
    @Override
    public void onNext(IndicatorProcessResult indicatorProcessResult)
    {
        // nothing
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        // Code 149 is sent as soon as the binder arrives; send failures are ignored.
        serviceMessenger = new Messenger(service);
        try
        {
            serviceMessenger.send(Message.obtain(null, 149));
        }
        catch (RemoteException e)
        {
            // ignore
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        serviceMessenger = null;
    }
}
