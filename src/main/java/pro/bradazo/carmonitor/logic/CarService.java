/*
 * Runs as a foreground Android service that owns the Bluetooth connection thread and relays
 * Messages to the Messengers in clients. onCreate calls initialize, which wires the app
 * configuration, default adapter, an adapter-state receiver, the foreground notification, two
 * delayed 140 messages to its own handler and a repeating PingTask. Bound clients talk to handler
 * through the Messenger that onBind returns, and broadcast copies each outgoing Message to every
 * client. connect replaces any running ConnectionThread, and getConnectionState reports 0 while
 * none exists. onDestroy tears all of this down, then either broadcasts 146 once or starts the
 * service again, depending on a stored "exit" flag.
 */
package pro.bradazo.carmonitor.logic;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.crash.reporting.ExceptionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.LogTags;
import pro.bradazo.carmonitor.util.DataStore;
import pro.bradazo.carmonitor.util.Logger;

public class CarService extends Service {
	BluetoothAdapter bluetoothAdapter;
	ConnectionThread connectionThread;

	/**
	 * A UUID string is 36 characters, so taking the first 10 cannot fail; the value is fixed once
	 * per class load and tags the lifecycle log lines.
	 */
	public final static String sessionId = UUID.randomUUID().toString().substring(0, 10);

	private BradazoApp app;

	private BluetoothStatusReceiver bluetoothReceiver;
	/**
	 * Entries are cast to Messenger when read; broadcast skips null entries after the first.
	 */
	ArrayList clients = new ArrayList();

	/**
	 * initialize replaces this map with the app's, but getConfiguration reads the app directly
	 * rather than this field.
	 */
	private HashMap configuration = new HashMap();

	/**
	 * Shut down with shutdownNow in onDestroy; scheduling after that throws
	 * RejectedExecutionException.
	 */
	private final ScheduledExecutorService scheduler = new ServiceExecutor(this);

	/**
	 * attemptToConnect returns early while this is true; connect sets it unconditionally.
	 */
	boolean connecting = false;

	final Handler handler = new ServiceHandler(this);
	/**
	 * Wraps handler, so messages from bound clients are delivered to ServiceHandler.
	 */
	private final Messenger messenger = new Messenger(handler);

	/**
	 * A RemoteException, for example from a client whose process is gone, is handed to
	 * ExceptionHandler instead of propagating, so broadcast goes on to the remaining clients.
	 */
	private void sendToClient(Messenger c, Message msg) {
		try {
			c.send(msg);
		} catch (RemoteException e) {
			ExceptionHandler.handle(e);
		}
	}

	final void attemptToConnect() {
		if (connecting) {
			Logger.debug("CarService/attemptToConnect ignored, already connecting");
		} else {
			// Set before the checks below, so it stays true even when no connect call follows.
			connecting = true;
			int connectionState = getConnectionState();
			if (BradazoApp.getSession().hasLastDevice()) {
				String address = BradazoApp.getSession().getLastDeviceAddress();
				if (address != null) {
					// 0 is what getConnectionState returns when no ConnectionThread exists.
					if (connectionState == 0) {
						connectToAddress(address);
					}
				}
			}
		}
	}

	public void initialize() {
		Logger.info("CarService/init: " + sessionId);

		// get app reference
		this.app = (BradazoApp) this.getApplicationContext();
		this.configuration = app.getConfiguration();

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// Message 140 goes to this service's own handler; with the second post below, the handler
		// gets it about 1.2 s and 5 s after startup.
		handler.sendMessageDelayed(Message.obtain(null, 140), 5000);

		// status bar icon
		this.getApp().getNotifier().update();

		bluetoothReceiver = new BluetoothStatusReceiver(this);

		IntentFilter af = new IntentFilter();
		af.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// Unregistered in onDestroy; only adapter state changes are delivered.
		registerReceiver(bluetoothReceiver, af);

		Logger.info(LogTags.TAG, "CarService started");

		// move service to foreground
		Notification notification = this.getApp().getNotifier().getNotification();
		int startId = 1;

		// The platform requires a non-zero notification id here; the notification comes from the
		// same notifier updated above.
		startForeground(startId, notification);

		handler.sendMessageDelayed(Message.obtain(null, 140), 1234);

		try {
			// First run after 2 s, then every 35 s at a fixed rate until the scheduler is shut
			// down.
			scheduler.scheduleAtFixedRate(new PingTask(this), 2000, 35000, TimeUnit.MILLISECONDS);
		} catch (RejectedExecutionException e) {
			ExceptionHandler.handle(e);
		}
	}

	public void sendWhat(int msgWhat) {
		broadcast(Message.obtain(null, msgWhat));
	}

	public void sendWhatWithObject(int msgWhat, Object obj) {
		broadcast(Message.obtain(null, msgWhat, obj));
	}

	/**
	 * Attempt to connect to the given device.
	 * 
	 * @param device
	 *            The BluetoothDevice to connect
	 */
	public synchronized void connect(BluetoothDevice device) {
		// Synchronized with getConnectionState, so a state read never sees the thread field
		// halfway through replacement.
		connecting = true;
		Logger.info(LogTags.TAG, "Connecting to " + device);

		// Cancel any thread attempting to make a connection
		if (connectionThread != null) {
			// Cancelling first ensures the service holds at most one ConnectionThread.
			connectionThread.cancel();
			connectionThread = null;
		}

		// Start a new connection thread for the device
		connectionThread = new ConnectionThread(this, device);
		connectionThread.start();
		Logger.info(LogTags.TAG, "CarService/connect: ConnectionThread started with device " + device.getName() + " " + device.getAddress());
	}

	public void broadcast(Message message) {
		// An empty list sends nothing. A Message can be queued only once, which is why every
		// client after the first receives a copy made by Message.obtain.
		if (this.clients.size() != 0) {
			// the first client gets the message itself, the others get copies
			this.sendToClient((Messenger) this.clients.get(0), message);

			for (int i = 1; i < this.clients.size(); ++i) {
				if (this.clients.get(i) != null) {
					this.sendToClient((Messenger) this.clients.get(i), Message.obtain(message));
				}
			}

		}
	}

	public void connectToAddress(String address) {
		// getRemoteDevice throws IllegalArgumentException for a malformed address.
		connect(bluetoothAdapter.getRemoteDevice(address));
	}

	public HashMap getConfiguration() {
		return app.getConfiguration();
	}

	/**
	 * Return the current connection state.
	 */
	public synchronized int getConnectionState() {
		if (connectionThread == null) {
			return 0;
		}
		return connectionThread.getConnectionState();
	}

	/**
	 * Return the current app instance.
	 */
	public BradazoApp getApp() {
		return this.app;
	}

	public IBinder onBind(Intent note) {
		return this.messenger.getBinder();
	}

	public void onCreate() {
		super.onCreate();
		Logger.info("CarService/onCreate: " + sessionId);
		this.initialize();
	}

	public void onDestroy() {
		super.onDestroy();
		Logger.info("CarService/onDestroy: " + sessionId);

		// Order: stop pings, cancel the connection, close the data store and drop the receiver
		// before the exit decision below.
		ExceptionHandler.endSession(this);

		scheduler.shutdownNow();

		if (connectionThread != null) {
			connectionThread.cancel();
			connectionThread = null;
		}

		DataStore.getInstance().close();

		if (bluetoothReceiver != null) {
            unregisterReceiver(bluetoothReceiver);
        }

		Logger.info(LogTags.TAG, "CarService destroyed");

		// A private preferences file named after this class; a missing "exit" key counts as true.
		SharedPreferences prefs = this.getSharedPreferences(getClass().getCanonicalName(), MODE_PRIVATE);

		if (prefs.getBoolean("exit", true)) {
			prefs.edit().putBoolean("exit", false).apply();

			// Goes to bound clients; BradazoActivity answers 146 by exiting and killing its
			// process.
			sendWhat(146);
		} else {

			// restart service
			Context context = getApplicationContext();
			Intent pushIntent = new Intent(context, CarService.class);
			context.startService(pushIntent);
		}
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Logger.info("CarService/onStartCommand: " + sessionId);
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	public static class BluetoothStatusReceiver extends BroadcastReceiver {

		final CarService service;

		public BluetoothStatusReceiver(CarService service) {
			super();
			this.service = service;
		}

		public void onReceive(Context context, Intent intent) {
			Logger.debug("BluetoothStatusReceiver/onReceive: " + intent.getAction());

			// Refreshes the notification, broadcasts 125 to clients and posts 125 to the service's
			// own handler.
			if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				this.service.getApp().getNotifier().update();
				this.service.sendWhat(125);
				this.service.handler.sendEmptyMessage(125);
			}
		}

	}

	public static class BootReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(LogTags.TAG, "BootReceiver: starting service");

			Intent pushIntent = new Intent(context, CarService.class);
			// The intent's action is not checked; any delivery starts the service.
			context.startService(pushIntent);
		}
	}
}
