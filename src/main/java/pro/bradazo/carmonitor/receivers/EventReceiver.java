/*
 * Listens on the in-process LocalBroadcastManager for app lifecycle, trip, network, registration
 * and memory events and turns each into work. That work is starting TripLoaderService to upload
 * trips ("realm") or flush stored requests ("requests"), fetching an event through RestClient,
 * shutting the app down, or showing a notification. register() must be called before any event is
 * delivered, and unregister() on the same instance stops delivery. Both use the BradazoApp
 * instance captured when the receiver is constructed.
 */
package pro.bradazo.carmonitor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.api.RestClient;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.services.TripLoaderService;
import pro.bradazo.carmonitor.ui.NotificationsManager;

/**
 * Получатель событий приложения из различных источников.
 */
public class EventReceiver extends BroadcastReceiver {

	private static final String TAG = EventReceiver.class.getSimpleName();


	/**
	 * Captured once in the constructor and used both as the LocalBroadcastManager context and as
	 * the context that starts TripLoaderService.
	 */
	private BradazoApp app = null;


	/**
	 * Constructor.
	 */
	public EventReceiver() {
		app = BradazoApp.getInstance();
	}

	/**
	 * Зарегистрировать получателя событий.
	 */
	public void register() {
		// Only actions added here reach onReceive. A new action needs both an entry here and a
		// case in the switch, otherwise it lands in the default branch and is logged as an error.
		IntentFilter filter = new IntentFilter();
		filter.addAction("pro.bradazo.carmonitor.BROADCAST_EVENT.APP.START");
		filter.addAction("pro.bradazo.carmonitor.BROADCAST_EVENT.APP.EXIT");
		filter.addAction("pro.bradazo.carmonitor.BROADCAST_EVENT.APP.CLEAR_LOGS");
		filter.addAction("pro.bradazo.carmonitor.BROADCAST.REGISTRATION_COMPLETED");
		filter.addAction("pro.bradazo.carmonitor.BROADCAST.PROFILE_ADDED");
		filter.addAction("pro.bradazo.carmonitor.BROADCAST_EVENT.TRIP.START");
		filter.addAction("pro.bradazo.carmonitor.BROADCAST_EVENT.TRIP.END");
		filter.addAction("pro.bradazo.carmonitor.BROADCAST_EVENT.NETWORK.STATE_CHANGED");
		filter.addAction("pro.bradazo.carmonitor.INTENT_ACTION.FORCE_UPLOAD");
		filter.addAction("pro.bradazo.carmonitor.BROADCAST_EVENT.LOW_MEMORY");
		LocalBroadcastManager.getInstance(app).registerReceiver(this, filter);
	}

	/**
	 * Отменить установленного ранее получателя событий.
	 */
	public void unregister() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(this);
	}

	/**
	 * Обработчик получения событий.
	 *
	 * @param context BroadcastReceiver class Context
	 * @param intent  Intent с данными о событии
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			switch (action) {
				case "pro.bradazo.carmonitor.BROADCAST_EVENT.APP.START":
					Log.d(Constants.TAG, TAG + ":onReceive() - APP.START");
					uploadTrips();
					sendStoredRequests();
					break;
				case "pro.bradazo.carmonitor.BROADCAST_EVENT.APP.EXIT":
					Log.d(Constants.TAG, TAG + ":onReceive() - APP.EXIT");
					app.onExit();
					break;
				// Trip start only logs; trips are uploaded when the trip ends.
				case "pro.bradazo.carmonitor.BROADCAST_EVENT.TRIP.START":
					Log.d(Constants.TAG, TAG + ":onReceive() - TRIP.START");
					break;
				case "pro.bradazo.carmonitor.BROADCAST_EVENT.TRIP.END":
					Log.d(Constants.TAG, TAG + ":onReceive() - TRIP.END");
					uploadTrips();
					break;
				case "pro.bradazo.carmonitor.BROADCAST_EVENT.NETWORK.STATE_CHANGED":
					Log.d(Constants.TAG, TAG + ":onReceive() - NETWORK.STATE_CHANGED");
					uploadTrips();
					sendStoredRequests();
					break;
				case "pro.bradazo.carmonitor.INTENT_ACTION.FORCE_UPLOAD":
					Log.d(Constants.TAG, TAG + ":onReceive() - INTENT_ACTION.FORCE_UPLOAD");
					uploadTrips();
					break;
				case "pro.bradazo.carmonitor.BROADCAST.REGISTRATION_COMPLETED":
					Log.d(Constants.TAG, TAG + ":onReceive() - REGISTRATION_COMPLETED");
					sendStoredRequests();
					break;
				// The registration event is requested before the stored requests are flushed.
				case "pro.bradazo.carmonitor.BROADCAST.PROFILE_ADDED":
					Log.d(Constants.TAG, TAG + ":onReceive() - PROFILE_ADDED");
					downloadRegistrationEvent();
					sendStoredRequests();
					break;
				case "pro.bradazo.carmonitor.BROADCAST_EVENT.LOW_MEMORY":
					Log.d(Constants.TAG, TAG + ":onReceive() - LOW_MEMORY");
					NotificationsManager.showLowMemoryNotification();
					break;
				default:
					Log.e(Constants.TAG, TAG + ":onReceive() - unknown event");
					break;
			}
		}
	}


	// PRIVATE АПИ

	/**
	 * Запустить службу выгрузки поездок на сервер.
	 *
	 * Note: Вызов заблокирован, если выгрузка уже была произведена менее 1 сек назад.
	 */
	private void uploadTrips() {
		Log.d(Constants.TAG, TAG + ":uploadTrips()");

		long now = System.currentTimeMillis();
		long time = BradazoApp.getConfig().loadLastSyncTime();
		int id = BradazoApp.getConfig().loadCurrentTripsCount();
		// Upload runs only if at least one second has passed since the last saved sync time and
		// the saved trip count is above zero. Example: last sync 10000 ms, now 10600 ms, so 600 <
		// 1000 and it is skipped. At 11000 ms it starts and saves 11000. Saving the time before
		// starting the service means events arriving together, such as APP.START and
		// NETWORK.STATE_CHANGED, start one upload rather than two.
		if ((now - time) >= 1000 && id > 0) {
			BradazoApp.getConfig().saveLastSyncTime(now);

			Intent tripIntent = new Intent(app, TripLoaderService.class);
			tripIntent.putExtra("type", "realm");
			app.startService(tripIntent);
		}
	}

	/**
	 * Скачать регистрационное событие.
	 */
	private void downloadRegistrationEvent() {
		try {
			// Only NumberFormatException is caught and logged here; any other exception from the
			// call propagates into onReceive.
			RestClient.getInstance().getEvents(1, 0, null);
		} catch (NumberFormatException nfe) {
			Log.e(Constants.TAG, TAG + ":downloadRegistrationEvent()", nfe);
		}
	}

	/**
	 * Отправить накопленные запросы (события) на сервер.
	 */
	private void sendStoredRequests() {
		Log.d(Constants.TAG, TAG + ":sendStoredRequests()");
		// Unlike uploadTrips there is no throttle or count check, so every call starts the service
		// again.
		Intent reqIntent = new Intent(app, TripLoaderService.class);
		reqIntent.putExtra("type", "requests");
		app.startService(reqIntent);
	}

}
