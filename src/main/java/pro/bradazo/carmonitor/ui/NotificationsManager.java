/*
 * Builds and posts the app's status bar notifications under fixed ids. The instance side keeps one
 * connection-status notification under id 1: buildNotification picks texts, icon and tap target
 * from the Bluetooth adapter, a device-state code, the engine state and the critical temperature
 * and voltage flags, and updateNotification posts it. prevTemp, prevVolt, tempChng and voltChng
 * persist between calls, so the ticker and vibration fire when a critical flag flips rather than
 * on every refresh. Static helpers post trip feedback and warm-engine notices under id 3, low
 * memory under id 2 and troubles under id 4, and remove and cancel clear them.
 */
package pro.bradazo.carmonitor.ui;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import java.util.Random;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.helpers.state.State;
import pro.bradazo.carmonitor.ui.activities.BradazoActivity;
import pro.bradazo.carmonitor.ui.activities.MainActivity;
import pro.bradazo.carmonitor.ui.activities.StartActivity;

/**
 * Класс для работы с заметками в статусбаре. Описание различных типов уведомлений.
 */
public class NotificationsManager {
    public static final String TAG = NotificationsManager.class.getSimpleName();

    private BradazoApp mApp;
    private NotificationManager mNotificationManager;
    /**
     * Recreated on every buildNotification call; the field keeps the builder from the latest call.
     */
    private NotificationCompat.Builder mNotifBuilder;


    /**
     * Holds the content intent from the latest build, either the token-based target or the
     * Bluetooth-enable prompt.
     */
    private PendingIntent pendingIntent;
    /**
     * Set when a critical flag differs from its previous value and cleared once a branch has
     * applied the ticker and vibration. A flag set in a branch that does not read it stays true
     * until a later call reaches one that does.
     */
    private boolean voltChng=false;
    private boolean tempChng=false;
    /**
     * Last critical values seen by buildNotification, seeded in the constructor from the status
     * manager.
     */
    private boolean prevVolt;
    private boolean prevTemp;

    /**
     * Opened by tapping the Bluetooth-disabled notification. It asks the system to turn the
     * adapter on. When the adapter is missing or already on, nothing is requested.
     */
    public static final class BluetoothEnableActivity extends Activity {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            BluetoothAdapter bluetoothAdapter  = BluetoothAdapter.getDefaultAdapter();
            if(bluetoothAdapter == null) {
                Log.e(Constants.TAG, "BluetoothEnableActivity/onCreate: bluetooth adapter doesn't exists");
            }
            else {
                if(!bluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // The request code is not checked in onActivityResult, which handles any
                    // result the same way.
                    startActivityForResult(enableBtIntent, 1111);
                }
            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            BradazoApp app = (BradazoApp)getApplicationContext();
            // Refreshes the status notification whatever the user chose. Code 0 gives the
            // out-of-range text if the adapter is now on, or the prompt again if it is still off.
            app.getNotificationsManager().updateNotification(0);
            finish();
        }
    }

    public NotificationsManager(BradazoApp app) {
        mApp = app;
        StatusManager sm = app.getStatusManager();
        // If getStatusManager returns null the exception is logged and both previous values stay
        // false, so the first critical reading counts as a change.
        try {
        	prevVolt = sm.isCriticalVoltage();
        	prevTemp = sm.isCriticalTemperature();
		} catch (NullPointerException e) {
			Log.e(Constants.TAG, TAG + ":constructor - NullPointerException=" + e.getMessage());
		}

        mNotificationManager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Starts from the default app-start text and title, then overrides them by Bluetooth state.
     * With the adapter off and the handle preference unset, the tap opens BluetoothEnableActivity
     * with disabled-Bluetooth texts. With it on, the text follows deviceState: 0 is out of range,
     * 1 is connecting, 3 is connected to the device, and 4 is connected to the car with
     * critical-state handling. Any other code, for example 2, keeps the app-start text. A null
     * adapter is only logged.
     */
    public Notification buildNotification(int deviceState) {
        SharedPreferences sharedPrefs = BradazoApp.getPreferences();
        StatusManager statusManager = mApp.getStatusManager();
        Intent notifyIntent;
		// Tap target is StartActivity without a token. With a token it is BradazoActivity when
		// engine state is 1, and MainActivity otherwise.
		if (BradazoApp.getConfig().hasToken())
			if (State.getInstance(mApp).getEngineState() == 1) {
				notifyIntent = new Intent(mApp, BradazoActivity.class);
			} else {
				notifyIntent = new Intent(mApp, MainActivity.class);
			}
		else
			notifyIntent = new Intent(mApp, StartActivity.class);

		// SINGLE_TOP reuses the target activity if it is already on top instead of stacking a new
		// copy.
		notifyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		pendingIntent = PendingIntent.getActivity(mApp, 0, notifyIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
        // Defaults used when no Bluetooth branch below replaces them.
        mNotifBuilder = new NotificationCompat.Builder(mApp)
                .setSmallIcon(R.drawable.ic_notification_car)
                .setLargeIcon(BitmapFactory.decodeResource(mApp.getResources(), R.drawable.ic_launcher))
                .setAutoCancel(false)
                .setContentText(mApp.getResources().getString(R.string.notificationAppStart))
                .setTicker(mApp.getResources().getString(R.string.notificationAppStart))
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(mApp.getResources().getString(R.string.bradazo));
        BluetoothAdapter adapter=BluetoothAdapter.getDefaultAdapter();
        if(adapter != null) {
            if (!adapter.isEnabled()) {
                String preferenceKey = mApp.getString(R.string.prefKeyBTHandle);
                // The preference defaults to false, so the prompt shows unless it has been set to
                // true. When it is true, the defaults above stay.
                if (!sharedPrefs.getBoolean(preferenceKey, false)) {
                    pendingIntent = PendingIntent.getActivity(mApp, 0, new Intent(mApp, BluetoothEnableActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                    mNotifBuilder.setTicker(mApp.getString(R.string.notificationBTDisabledTicker))
                            .setContentText(mApp.getString(R.string.notificationBTDisabled))
                            .setContentIntent(pendingIntent)
                            .setSmallIcon(R.drawable.ic_launcher);
                }
            } else {
                Intent intent;
                // With the adapter on, this replaces the tap target chosen above, including
                // StartActivity when there is no token.
                if (State.getInstance(mApp).getEngineState() == 1) {
					intent = new Intent(mApp, BradazoActivity.class);
                } else {
					intent = new Intent(mApp, MainActivity.class);
				}
				mNotifBuilder.setContentIntent(PendingIntent.getActivity(mApp, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

                // Codes 0 and 1 get the same string as content text and ticker.
                switch (deviceState) {
                    case 0:
                        mNotifBuilder.setContentText(mApp.getString(R.string.notificationDeviceOutOfRange));
                        mNotifBuilder.setTicker(mApp.getString(R.string.notificationDeviceOutOfRange));
                        break;
                    case 1:
                        mNotifBuilder.setContentText(mApp.getString(R.string.notificationDeviceConnecting));
                        mNotifBuilder.setTicker(mApp.getString(R.string.notificationDeviceConnecting));
                        break;
                    // connected to device
                    case 3:
                        mNotifBuilder.setContentText(mApp.getString(R.string.notificationDeviceConnected));
                        mNotifBuilder.setTicker(mApp.getString(R.string.notificationDeviceConnected));
                        break;
                    // connected to car
                    case 4:
                        // Change detection runs only while at least one condition is critical.
                        // While both are normal, prevTemp and prevVolt are reset to false.
                        if ((statusManager.isCriticalTemperature()) || (statusManager.isCriticalVoltage())) {
                        	// Updates prevTemp only when the current value differs. Example:
                        	// prevTemp false, temperature now critical gives prevTemp true and
                        	// tempChng true. The next call with temperature still critical finds
                        	// no difference, so no new ticker or vibration.
                        	if (((statusManager.isCriticalTemperature())&&(!prevTemp)) || ((!statusManager.isCriticalTemperature())&&(prevTemp))) {
                        		prevTemp = statusManager.isCriticalTemperature();
                        		tempChng = true;
                        	}
                        	if (((statusManager.isCriticalVoltage())&&(!prevVolt)) || ((!statusManager.isCriticalVoltage())&&(prevVolt))) {
                        		prevVolt = statusManager.isCriticalVoltage();
                        		voltChng = true;
                        	}
                            // Both critical: the combined text is shown, and either change flag
                            // triggers one ticker and vibration and clears both flags.
                            if ((statusManager.isCriticalTemperature()) && (statusManager.isCriticalVoltage())) {
                                String contextText = mApp.getString(R.string.menuWorkspaceShareAttentionHighTempShort) + " "
                                        + mApp.getString(R.string.menuWorkspaceShareAttentionLowVoltageShort);
                                mNotifBuilder.setContentText(contextText);
                                if (tempChng || voltChng) {
                                    // For status change voltage/temperature only
                                    mNotifBuilder.setTicker(contextText)
                                            .setVibrate(new long[]{0, 500});
                                    voltChng = false;
                                    tempChng = false;
                                }
                            } else if (statusManager.isCriticalTemperature()) {
                                String contextText = mApp.getString(R.string.menuWorkspaceShareAttentionHighTempShort);
                                mNotifBuilder.setContentText(contextText);
                                if (tempChng) {
                                    // For status change voltage/temperature only
                                    mNotifBuilder.setTicker(contextText)
                                            .setVibrate(new long[]{0, 500});
                                    tempChng = false;
                                }
                            } else if (statusManager.isCriticalVoltage()) {
                                String contextText = mApp.getString(R.string.menuWorkspaceShareAttentionLowVoltageShort);
                                mNotifBuilder.setContentText(contextText);
                                if (voltChng) {
                                    // For status change voltage/temperature only
                                    mNotifBuilder.setTicker(contextText)
                                            .setVibrate(new long[]{0, 500});
                                    voltChng = false;
                                }
                            }
                            // Every critical combination uses the warning icon.
                            mNotifBuilder.setSmallIcon(R.drawable.ic_notification_bad);
                        } else {
                            // With both conditions normal, the next time either one turns critical
                            // it counts as a change.
                            prevTemp = false;
                            prevVolt = false;
                            mNotifBuilder.setContentText(mApp.getString(R.string.notificationVehicleConnected));
                            mNotifBuilder.setTicker(mApp.getString(R.string.notificationVehicleConnected));
                        }
                        break;
                }
            }
        }
        else {
            Log.e(Constants.TAG, TAG + ":updateNotification() - Bluetooth adapter is null");
        }
        if (State.getInstance(mApp).getState() == 3) {
        }
        // The timestamp is refreshed so each rebuild shows the current time.
        mNotifBuilder.setAutoCancel(false)
                .setWhen(System.currentTimeMillis());
        return mNotifBuilder.build();
    }
    public void updateNotification(int deviceState) {
        // Reusing id 1 replaces the previous status notification instead of adding another.
        mNotificationManager.notify(1, buildNotification(deviceState));
    }

    /**
     * Удаляет из статус бара оповещения о подключении, системные и сигналы от поездки.
     * @param removeSystemNotifications  - параметр для удаления системных сообщений.
     */
    public void remove(boolean removeSystemNotifications) {
        // Clears the status notification (1) and the trip feedback or warm-engine one (3). The
        // troubles notification (4) is left in place.
        mNotificationManager.cancel(1);
        mNotificationManager.cancel(3);
        if (removeSystemNotifications) {
        	mNotificationManager.cancel(2);
        }
    }

    // Remove all notifications from status bar
    public void cancel() {
        // Clears every notification this app has posted, including id 4.
        mNotificationManager.cancelAll();
	}

    /**
     * Sums how many behaviour categories had events, picks the message and a random info line for
     * that count, and posts under id 3 with auto-cancel. On SDK 16 and up it adds an expanded
     * custom view that highlights the non-zero categories. It replaces a warm-engine notification,
     * which uses the same id.
     */
    @SuppressWarnings("deprecation")
	public static void showFeedbackNotificaiton(int harshAccelerations,
			int harshBrakings, int speedOverLimits) {

		BradazoApp app = BradazoApp.getInstance();
		
		Intent intent = new Intent(app, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		int smallIcon = R.drawable.ic_notification_car;

		Bitmap largeIcon = BitmapFactory.decodeResource(app.getResources(),
				R.drawable.ic_launcher);
		long when = System.currentTimeMillis();

		String ticker = app.getResources().getString(R.string.feedBackShort);
		String contentTitle = app.getResources().getString(R.string.feedBackShort);

		// Example: 2 accelerations, 0 brakings and 5 speedings give 2, which selects the not-good
		// message and info array.
		int tripBehavior = getEventsCount(harshAccelerations, harshBrakings,
				speedOverLimits);

		String textMessage = getTextMessage(app, tripBehavior);
		String infoTripText = getInfoTripText(app, tripBehavior);

		// FLAG_UPDATE_CURRENT reuses an earlier PendingIntent for the same MainActivity intent
		// and keeps it valid.
		PendingIntent pendingIntent = PendingIntent.getActivity(
				app.getApplicationContext(), 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification;

		// Custom expanded views need SDK 16, so older devices get the plain compat notification
		// without it.
		if (android.os.Build.VERSION.SDK_INT >= 16) {

			RemoteViews bigView = new RemoteViews(app
					.getApplicationContext().getPackageName(),
					R.layout.big_view_notification_layout);

			bigView.setTextViewText(R.id.title, contentTitle);
			bigView.setTextViewText(R.id.text, textMessage);
			bigView.setTextViewText(R.id.info_text, infoTripText);

			// Zero categories keep the layout's own image and colour.
			if (harshAccelerations > 0) {
				bigView.setImageViewResource(R.id.accelerationImage, R.drawable.acceleration_icon);
				bigView.setTextColor(R.id.accelerationText, app.getResources().getColor(R.color.activeBehaviors));
			}

			if (harshBrakings > 0) {
				bigView.setImageViewResource(R.id.brakingImage,	R.drawable.braking_icon);
				bigView.setTextColor(R.id.brakingText, app.getResources().getColor(R.color.activeBehaviors));
			}

			if (speedOverLimits > 0) {
				bigView.setImageViewResource(R.id.overspeedImage, R.drawable.overspeed_icon);
				bigView.setTextColor(R.id.overspeedText, app.getResources().getColor(R.color.activeBehaviors));
			}

			Notification.Builder mNotifyBuilder = new Notification.Builder(app);

			notification = mNotifyBuilder.setSmallIcon(smallIcon).setTicker(ticker)
				.setLargeIcon(largeIcon).setContentTitle(contentTitle)
				.setContentText(textMessage).setContentIntent(pendingIntent)
				.build();

			// The expanded view is assigned to the built notification because the plain builder
			// chain here does not set it.
			notification.bigContentView = bigView;
		} else {
			notification = new NotificationCompat.Builder(app)
					.setSmallIcon(R.drawable.ic_notification_car)
					.setLargeIcon(largeIcon)
					.setAutoCancel(false)
	                .setContentText(textMessage)
	                .setTicker(ticker)
	                .setContentIntent(pendingIntent)
	                .setWhen(when)
	                .setContentTitle(contentTitle)
	                .build();
		}
		

        // Auto-cancel is added after either branch, so tapping dismisses the notification on all
        // versions.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;


		NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.notify(3, notification);

	}

	/**
	 * Counts categories with a positive count, not events, so the result is 0 to 3. Example: (5,
	 * 1, 0) gives 2. Zero and negative counts add nothing.
	 */
	private static int getEventsCount(int harshAccelerations,
			int harshBrakings, int speedOverLimits) {
		int tripBehavior = 0;
		if (harshAccelerations > 0) {
			tripBehavior += 1;
		}
		if (harshBrakings > 0) {
			tripBehavior += 1;
		}
		if (speedOverLimits > 0) {
			tripBehavior += 1;
		}

		return tripBehavior;
	}

	/**
	 * Returns an empty string for any value outside 0 to 3, which getEventsCount does not produce.
	 */
	private static String getTextMessage(BradazoApp app, int tripBehavior) {
		String textMessage = "";
		switch (tripBehavior) {
		case 0:
			textMessage = app.getResources().getString(R.string.feedback_message_good_trip);
			break;
		case 1:
			textMessage = app.getResources().getString(R.string.feedback_message_not_bad_trip);
			break;
		case 2:
			textMessage = app.getResources().getString(R.string.feedback_message_not_good_trip);
			break;
		case 3:
			textMessage = app.getResources().getString(R.string.feedback_message_bad_trip);
			break;
		}
		return textMessage;
	}

	/**
	 * Returns null when the count is outside 0 to 3 or the chosen array is empty. Otherwise it
	 * returns one entry picked at random.
	 */
	@Nullable
	private static String getInfoTripText(BradazoApp app, int tripBehavior) {
		String infoTripText = null;
		int infoMessagesResourceId = -1;
		switch (tripBehavior) {
		case 0:
			infoMessagesResourceId = R.array.feedback_info_messages_good;
			break;
		case 1:
			infoMessagesResourceId = R.array.feedback_info_messages_not_bad;
			break;
		case 2:
			infoMessagesResourceId = R.array.feedback_info_messages_not_good;
			break;
		case 3:
			infoMessagesResourceId = R.array.feedback_info_messages_bad;
			break;
		}
		if (infoMessagesResourceId != -1) {
			String[] infoMesssages = 
					app.getResources().getStringArray(infoMessagesResourceId);

			int messagesLength = infoMesssages.length;

			if (messagesLength > 0) {
				Random random = new Random();
				// Example: 4 messages give an index from 0 to 3.
				int pseudoRandom = random.nextInt(messagesLength);
				infoTripText = infoMesssages[pseudoRandom];
			}
		}
		return infoTripText;
	}

    /**
     * Posts an auto-cancelling notice whose expanded text repeats the short text. It uses id 3,
     * replacing a trip feedback notification.
     */
    public static void showWarmEngineNotification() {
        BradazoApp app = BradazoApp.getInstance();
        NotificationManager mNotificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mNotifBuilder = new NotificationCompat.Builder(app);

        Intent intent = new Intent(app, MainActivity.class);
		// CLEAR_TOP closes activities above an existing MainActivity instead of stacking a new
		// one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        NotificationCompat.BigTextStyle bigTextStyle =  new NotificationCompat.BigTextStyle().bigText(app.getResources().getString(R.string.warmEngineNotification));
        mNotifBuilder.setAutoCancel(true)
                .setContentText(app.getResources().getString(R.string.warmEngineNotification))
                .setTicker(app.getResources().getString(R.string.warmEngineNotification))
                .setContentIntent(PendingIntent.getActivity(app, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setStyle(bigTextStyle);

        mNotifBuilder.setSmallIcon(R.drawable.ic_notification_car)
                .setLargeIcon(BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_launcher))
                .setWhen(System.currentTimeMillis())
                .setOngoing(false)
                .setContentTitle(app.getResources().getString(R.string.bradazo));

        mNotificationManager.notify(3, mNotifBuilder.build());
    }

    /**
     * Plays the default notification sound once when the sound preference is on, which is the
     * default. Any exception while loading or playing is logged and swallowed.
     */
    public static void ringtone(Context context) {
        SharedPreferences sharedPrefs = BradazoApp.getPreferences();
        String preferenceKey = context.getString(R.string.prefKeySoundNotifications);
        if (sharedPrefs.getBoolean(preferenceKey, true)) {
            try {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(context, notification);
                r.play();
            } catch (Exception e) {
                Log.e(Constants.TAG, TAG + ":ringtone()");
                e.printStackTrace();
            }
        }
    }

	/**
	 * Uses id 2, which remove clears only when asked to clear system notifications. The short text
	 * is the description and the expanded text is the full message.
	 */
	public static void showLowMemoryNotification() {
		BradazoApp app = BradazoApp.getInstance();
		NotificationManager mNotificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mNotifBuilder = new NotificationCompat.Builder(app);

		Intent intent = new Intent(app, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle()
				.bigText(app.getResources().getString(R.string.lowMemoryNotification));
		mNotifBuilder.setAutoCancel(true)
				.setContentText(app.getResources().getString(R.string.lowMemoryDescription))
                .setTicker(app.getResources().getString(R.string.lowMemoryNotification))
                .setContentIntent(PendingIntent.getActivity(app, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
				.setStyle(bigTextStyle);

		mNotifBuilder.setSmallIcon(R.drawable.ic_notification_car)
                .setLargeIcon(BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_launcher))
                .setWhen(System.currentTimeMillis())
                .setOngoing(false)
                .setContentTitle(app.getResources().getString(R.string.bradazo));

		mNotificationManager.notify(2, mNotifBuilder.build());
	}

	public static void showTroublesOccuredNotification() {
		BradazoApp app = BradazoApp.getInstance();
		NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(app);

		// The extra lets BradazoActivity tell that it was opened from this notification.
		Intent intent = new Intent(app, BradazoActivity.class);

        intent.putExtra("fromTroublesNotification", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle()
				.bigText(app.getResources().getString(R.string.troublesFoundNotification));
		notificationBuilder.setAutoCancel(true)
				.setContentText(app.getResources().getString(R.string.troublesFoundDescription))
                .setTicker(app.getResources().getString(R.string.troublesFoundNotification))
                // Request code 4, the notification's id, keeps this intent apart from the status
                // notification's one for the same activity, which FLAG_CANCEL_CURRENT would cancel.
                .setContentIntent(PendingIntent.getActivity(app, 4, intent, PendingIntent.FLAG_CANCEL_CURRENT))
				.setStyle(bigTextStyle);

		notificationBuilder.setSmallIcon(R.drawable.ic_notification_car)
                .setLargeIcon(BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_launcher))
                .setWhen(System.currentTimeMillis())
                .setOngoing(false)
                .setContentTitle(app.getResources().getString(R.string.bradazo));

		// Posts under id 4, which remove does not cancel.
		if (notificationManager != null) {
			notificationManager.notify(4, notificationBuilder.build());
		}

	}



}
