package pro.bradazo.carmonitor.connection;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import elm327.Elm327;
import pro.bradazo.carmonitor.Backend;
import pro.bradazo.carmonitor.helpers.Utils;
import pro.bradazo.carmonitor.helpers.state.State;
import pro.bradazo.carmonitor.indicators.FaultCodesIndicator;
import pro.bradazo.carmonitor.obd.IndicatorProcessResult;
import pro.bradazo.carmonitor.services.TripLoaderService;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part around the car jobs under Robolectric: Bluetooth on, the OBD-II adapter paired and
 * plugged into the car (the elm327 stand-in), the connection service created and bound as the OS
 * would, and the intents the app sends to its services delivered.
 */
public class ObdHost {
    public static final String MAC = "00:11:22:33:44:55";

    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothDevice device;
    public final Elm327 elm;
    public final ConnectionManagerService service;
    /** The last result of each indicator id, as a subscriber like the dashboard's receives them. */
    public final Map<Integer, Object> values = new ConcurrentHashMap<>();
    /** Whether the last polling of the car has ended. */
    public volatile boolean pollingEnded;
    private int startId;

    public ObdHost() throws IOException {
        // statics that outlive one test's application
        ReflectionHelpers.setStaticField(State.class, "instance", null);
        ReflectionHelpers.setStaticField(FaultCodesIndicator.class, "troublesClearedFlag", 0);
        FaultCodesIndicator.clearFaults();
        // LocalBroadcastManager outlives the application too: the connection managers of earlier
        // tests' applications would each pass the app's requests on again. A fresh one, as in a new
        // process, with this application's managers and receivers on it.
        ReflectionHelpers.callInstanceMethod(app, "unregisterManagersReceivers");
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.callInstanceMethod(app, "registerManagersAndReceivers");

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName("OBDII");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        elm = Elm327.plugInto(device);

        service = Robolectric.buildService(ConnectionManagerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConnectionManagerService.class),
                service.onBind(null));
        service.addWithEcuObservableSubscriber(new WithEcuSubscribingInfo() {
            @Override
            public Subscription subscribe(Observable<IndicatorProcessResult> observable) {
                pollingEnded = false;
                return observable.observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<IndicatorProcessResult>() {
                            @Override
                            public void onNext(IndicatorProcessResult result) {
                                values.put(result.getIndicator().getId(), result.getResultObject());
                            }

                            @Override
                            public void onCompleted() {
                                pollingEnded = true;
                            }

                            @Override
                            public void onError(Throwable e) {
                                pollingEnded = true;
                            }
                        });
            }
        });
    }

    /** Asks for a connection to the adapter the way the app's own triggers do. */
    public void connect() {
        Utils.sendConnectionIntentByReason(app, MAC, ConnectionManager.ConnectionReason.CONNECT_ONCE, true, true);
        deliverServiceIntents();
    }

    /**
     * startService only records the intent under Robolectric: each one goes to the connection
     * service here, and the trip upload runs as the OS runs an IntentService.
     */
    public void deliverServiceIntents() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (ConnectionManagerService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, ++startId);
            } else if (TripLoaderService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildIntentService(TripLoaderService.class, intent).create().handleIntent();
            }
        }
    }

    /** Backend.await, with the services the app starts meanwhile run as above. */
    public void await(BooleanSupplier done) {
        Backend.await(() -> {
            deliverServiceIntents();
            return done.getAsBoolean();
        });
    }

    /** The adapter loses power; the app's polling ends on the failed write. */
    public void unplug() {
        elm.unplug();
        Backend.await(() -> pollingEnded);
    }
}
