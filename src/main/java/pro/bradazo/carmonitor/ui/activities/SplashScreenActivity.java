/*
 * Guides the user from Bluetooth through the OBD adapter to the car's computer, showing progress
 * on three step views. onCreate registers for connection state changes and binds
 * ConnectionManagerService; once bound, three subscribers are attached to the service's device,
 * ECU and indicator stages. Bluetooth is checked or requested, then DeviceListFragment picks a
 * device and a one-time connection intent is sent for its address. State changes and stage results
 * move the steps forward, log analytics and store timestamps in preferences, but only while
 * deviceAddress is set. The first fault-code reading is stored and shows the last step, and
 * whichever way the screen finishes, onDestroy opens MainActivity.
 */
package pro.bradazo.carmonitor.ui.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.List;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.connection.ConnectionManager;
import pro.bradazo.carmonitor.connection.ConnectionManagerService;
import pro.bradazo.carmonitor.connection.ToDeviceSubscribingInfo;
import pro.bradazo.carmonitor.connection.ToEcuSubscribingInfo;
import pro.bradazo.carmonitor.connection.WithEcuSubscribingInfo;
import pro.bradazo.carmonitor.connection.results.ConnectionToDeviceResult;
import pro.bradazo.carmonitor.connection.results.ConnectionToEcuResult;
import pro.bradazo.carmonitor.connection.results.ProtocolDetectionInfo;
import pro.bradazo.carmonitor.connection.results.SuccessfulDeviceResult;
import pro.bradazo.carmonitor.connection.results.SuccessfulEcuResult;
import pro.bradazo.carmonitor.connection.rx.subscribers.EmptySubscriber;
import pro.bradazo.carmonitor.helpers.Utils;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.helpers.state.ConnectionStateListener;
import pro.bradazo.carmonitor.helpers.state.State;
import pro.bradazo.carmonitor.indicators.FaultCodesIndicator;
import pro.bradazo.carmonitor.obd.IndicatorProcessResult;
import pro.bradazo.carmonitor.ui.anotherpaywall.Analytics;
import pro.bradazo.carmonitor.ui.components.StepView;
import pro.bradazo.carmonitor.ui.fragments.DeviceListFragment;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Walks the user through three steps (Bluetooth, converter, computer): the chosen device is
 * connected through ConnectionManagerService, the car's trouble codes are read once, and the main
 * screen opens.
 */
public class SplashScreenActivity extends BaseActivity implements DeviceListFragment.DeviceListFragmentResult, ConnectionStateListener {
	/**
	 * Last step shown, from 0 to 4; showStep ignores a call for the step already shown.
	 */
	private int currentStep = 0;
	
	private boolean forceStart = true;
	
	/**
	 * Set while the device list dialog is open, so showDeviceDialog cannot open a second one;
	 * onDeviceSelected clears it.
	 */
	private boolean waitingForDevice = false;
	/**
	 * Address of the device picked on this screen, or null before a pick and after a failed
	 * connection. Every result handler checks it, so results from attempts the app starts by
	 * itself change nothing here.
	 */
	private String deviceAddress = null;
	
	private StepView bluetoothStep;
	private StepView converterStep;
	private StepView computerStep;
	
	/**
	 * Created with the activity on the main thread, so posted work runs there; onDestroy drops
	 * anything still pending.
	 */
	Handler handler = new Handler();

	private Analytics analytics;

	/**
	 * Null until the binding completes and again after the service disconnects, which is why
	 * onDestroy checks it before removing the subscribers.
	 */
	private ConnectionManagerService connectionManagerService;

	// The stages report to every subscriber, including attempts the app starts by itself. Results
	// count here only while deviceAddress holds the device picked on this screen.
	private ToDeviceSubscribingInfo toDeviceSubscribingInfo = new ToDeviceSubscribingInfo() {
		@Override
		public Subscription subscribe(Observable<ConnectionToDeviceResult> observable) {
			return observable.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new EmptySubscriber<ConnectionToDeviceResult>() {
						// Per subscription: records whether any success arrived, so onCompleted
						// can tell a success from attempts that ran out.
						private boolean connected = false;

						@Override
						public void onNext(ConnectionToDeviceResult result) {
							if (result instanceof SuccessfulDeviceResult) {
								connected = true;
								onConnectedToDevice();
							}
						}

						// The attempts end without a success when time runs out or a problem stops them.
						@Override
						public void onCompleted() {
							super.onCompleted();
							if (!connected) {
								onNotConnectedToDevice();
							}
						}
					});
		}
	};

	private ToEcuSubscribingInfo toEcuSubscribingInfo = new ToEcuSubscribingInfo() {
		@Override
		public Subscription subscribe(Observable<ConnectionToEcuResult> observable) {
			return observable.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new EmptySubscriber<ConnectionToEcuResult>() {
						@Override
						public void onNext(ConnectionToEcuResult result) {
							if (result instanceof SuccessfulEcuResult) {
								onConnectedToEcu();
							} else if (result instanceof ProtocolDetectionInfo
									&& ProtocolDetectionInfo.PROTOCOLS_PASSED_PROBLEM.equals(((ProtocolDetectionInfo) result).getProblem())) {
								// Other protocol-detection reports are progress and are ignored;
								// only the problem saying every protocol was tried counts as a
								// failure.
								onNotConnectedToEcu();
							}
						}

						@Override
						public void onError(Throwable e) {
							super.onError(e);
							// An error in the ECU stage counts the same as no protocol answering:
							// the screen closes.
							onNotConnectedToEcu();
						}
					});
		}
	};

	// Only the first trouble-code reading is wanted.
	private WithEcuSubscribingInfo withEcuSubscribingInfo = new WithEcuSubscribingInfo() {
		// first() ends the subscription after one matching reading; in RxJava 1 it signals
		// NoSuchElementException through onError if the stage completes without one.
		@Override
		public Subscription subscribe(Observable<IndicatorProcessResult> observable) {
			// A reading that failed carries no list.
			return observable.filter(result -> result.getIndicator() instanceof FaultCodesIndicator
					&& result.getResultObject() != null)
					.first()
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new EmptySubscriber<IndicatorProcessResult>() {
						@Override
						public void onNext(IndicatorProcessResult result) {
							// The result object of a FaultCodesIndicator reading is taken to be
							// the list of code strings.
							onTroubleCodesRead((List<String>) result.getResultObject());
						}
					});
		}
	};

	private ServiceConnection connectionManagerServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// A LocalBinder cast: the service runs in the app's own process and hands back its
			// instance.
			connectionManagerService = ((ConnectionManagerService.LocalBinder) service).getService();

			// Registered before any device is picked, so the stages created for it carry them.
			connectionManagerService.addToDeviceObservableSubscriber(toDeviceSubscribingInfo);
			connectionManagerService.addToEcuObservableSubscriber(toEcuSubscribingInfo);
			connectionManagerService.addWithEcuObservableSubscriber(withEcuSubscribingInfo);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			connectionManagerService = null;
		}
	};
	
	/**
	 * With Bluetooth on, the flow goes straight to the device choice; otherwise step 1 is shown
	 * and the system prompt opens, its answer arriving in onActivityResult under request code
	 * 1001.
	 */
	private void checkBluetooth() {
		if (isBluetoothReady()) {
			onBluetoothReady();
		} else {
			showStep(1);
			requestBluetoothEnable();
		}
	}
	
	private void requestBluetoothEnable() {
		// Checked again so the system prompt never opens while the adapter is already on.
		if (!isBluetoothReady()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, 1001);
		}
	}
	
	private boolean isBluetoothReady() {
		return Utils.isBTEnabled();
	}

	private void onBluetoothReady() {
		showStep(2);
		
		showDeviceDialog();
	}
	
	/**
	 * Not private, and posted as a method reference from onNotConnectedToDevice. The dialog
	 * answers through onDeviceSelected.
	 */
	final void showDeviceDialog() {
		if (!waitingForDevice) {
			
			waitingForDevice = true;
			
			DialogFragment dialog = new DeviceListFragment();
			dialog.show(getSupportFragmentManager(), dialog.getClass().getSimpleName());
		}		
	}	
	
	private void openMainScreen() {
		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TOP brings an existing MainActivity in the task to the front and removes
		// activities above it instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		startActivity(intent);
		
		finish();
	}
	
	@Override
	public void onDeviceSelected(BluetoothDevice device) {
		waitingForDevice = false;
		
		if (device != null) {
			showStep(2);
			
			// From here on, state changes and stage results advance the steps.
			deviceAddress = device.getAddress();
			
			analytics.logEvent(Analytics.SPLASH_SCREEN_DEVICE_SELECTED);
			// Timestamps are stored in ms since the epoch under splash_screen_* keys.
			BradazoApp.getPreferences().edit().putLong("splash_screen_try_to_connect", System.currentTimeMillis()).apply();
			
			Utils.sendConnectionIntentByReason(this, deviceAddress, ConnectionManager.ConnectionReason.CONNECT_ONCE, true, true);
		} else {
			// A null device means the list was closed without a choice.
			onNoDeviceSelected();
		}		
	}

	/**
	 * The device list was closed without a choice; the main screen opens from onDestroy.
	 */
	private void onNoDeviceSelected() {
		finish();
	}

	@Override
	public void forceCancelConnection() {
		// Called back by the device list; the stop intent ends the connection attempt in the
		// service.
		Utils.sendStopConnectionIntent(this);
	}

	// Steps: 0 - nothing done, 1 - Bluetooth, 2 - converter, 3 - computer, 4 - all passed
	public void showStep(int step) {
		if (currentStep != step) {
			currentStep = step;
			
			switch (step) {
				case 0:
					bluetoothStep.setStep(StepView.Step.INACTIVE);
					converterStep.setStep(StepView.Step.INACTIVE);
					computerStep.setStep(StepView.Step.INACTIVE);
					
				break;
				
				case 1:
					bluetoothStep.setStep(StepView.Step.ACTIVE);
					converterStep.setStep(StepView.Step.INACTIVE);
					computerStep.setStep(StepView.Step.INACTIVE);					
				break;
				
				case 2:
					bluetoothStep.setStep(StepView.Step.PASSED);
					converterStep.setStep(StepView.Step.ACTIVE);
					computerStep.setStep(StepView.Step.INACTIVE);		
				break;
				
				case 3:
					bluetoothStep.setStep(StepView.Step.PASSED);
					converterStep.setStep(StepView.Step.PASSED);
					computerStep.setStep(StepView.Step.ACTIVE);		
				break;
				
				case 4:
					bluetoothStep.setStep(StepView.Step.PASSED);
					converterStep.setStep(StepView.Step.PASSED);
					computerStep.setStep(StepView.Step.PASSED);
					
					// The device itself is saved by the connection once it answers. The screen
					// closes, and onDestroy then opens the main screen.
					if (deviceAddress != null) {
						finish();
					}
					
				break;
				
			}
		}
	}
	
	
	
	@Override
	public void onConnectionStateSet(int newState) {
		// Delivered on the main thread. Step 2 shows while the adapter is being reached, and step
		// 3 shows once it answers or the ECU is being reached.
		switch (newState) {
			case State.STATE_CONNECTING_TO_DEVICE:
				if (deviceAddress != null) {
					showStep(2);
				}
				break;
			
			case State.STATE_CONNECTED_TO_DEVICE:
			case State.STATE_CONNECTING_TO_ECU:
				if (deviceAddress != null) {
					showStep(3);
				}
				break;
		}
	}

	private void onConnectedToDevice() {
		if (deviceAddress != null) {
			analytics.logEvent(Analytics.SPLASH_SCREEN_CONNECTED_TO_DEVICE);
			BradazoApp.getPreferences().edit().putLong("splash_screen_connected_to_device", System.currentTimeMillis()).apply();
		}
	}

	// Clearing the address keeps later results from advancing until a device is picked again.
	// The device list opens again after 50 ms.
	private void onNotConnectedToDevice() {
		if (deviceAddress != null) {
			analytics.logEvent(Analytics.SPLASH_SCREEN_NOT_CONNECTED_TO_DEVICE);
			deviceAddress = null;
			handler.postDelayed(this::showDeviceDialog, 50);
			showStep(2);
		}
	}

	private void onConnectedToEcu() {
		if (deviceAddress != null) {
			analytics.logEvent(Analytics.SPLASH_SCREEN_CONNECTED_TO_ECU);
			BradazoApp.getPreferences().edit().putLong("splash_screen_connected_to_ecu", System.currentTimeMillis()).apply();
		}
	}

	// No protocol answered. The app keeps trying in the background, so the main screen opens.
	private void onNotConnectedToEcu() {
		if (deviceAddress != null) {
			analytics.logEvent(Analytics.SPLASH_SCREEN_NOT_CONNECTED_TO_ECU);
			finish();
		}
	}

	/**
	 * Stores the codes for StartActivity, ErrorsActivity and the registration, e.g. "P0133,P0300"
	 * with a count of 2, then passes the last step.
	 */
	private void onTroubleCodesRead(List<String> troubles) {
		if (deviceAddress != null) {
			// An empty list stores an empty string with a count of 0 and logs
			// SPLASH_SCREEN_NO_ERRORS.
			BradazoApp.getPreferences().edit()
					.putString("splash_screen_errors", TextUtils.join(",", troubles))
					.putLong("splash_screen_errors_count", troubles.size())
					.apply();
			analytics.logEvent(troubles.isEmpty() ? Analytics.SPLASH_SCREEN_NO_ERRORS : Analytics.SPLASH_SCREEN_HAVE_ERRORS);
			// Step 4 finishes the screen because deviceAddress is set here.
			showStep(4);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(Constants.TAG, TAG + ":onActivityResult " + resultCode);
		switch (requestCode) {
			case 1001:
				// RESULT_OK moves on to the device list. Any other result is logged, recorded,
				// shown as a toast, and the screen finishes, so onDestroy opens the main screen.
				if (resultCode == Activity.RESULT_OK) {
					onBluetoothReady();
				} else {
					Log.d(Constants.TAG, TAG + ": BT not enabled");
					analytics.logEvent(Analytics.SPLASH_SCREEN_BLUETOOTH_NOT_ENABLED);
					BradazoApp.getPreferences().edit().putLong("splash_screen_bluetooth_not_enabled", System.currentTimeMillis()).apply();
					Toast.makeText(this, R.string.splashScreenBTDisabled, Toast.LENGTH_LONG).show();
					finish();
				}
			break;
		}
	}	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
  		
        setContentView(R.layout.splashscreen);

        
        getSupportActionBar().hide();

        analytics = Analytics.getInstance(getApplicationContext());

        // Events arrive on the main thread so they can touch the step views; onDestroy unregisters
        // the listener.
        State.getInstance(this).registerConnectionStateListener(this, AndroidSchedulers.mainThread());
        // BIND_AUTO_CREATE starts the service if it is not running; the stage subscribers are
        // attached later, in onServiceConnected.
        bindService(new Intent(this, ConnectionManagerService.class), connectionManagerServiceConnection, Context.BIND_AUTO_CREATE);
        
        // Settings set the flag to choose another adapter. Users who are not signed in or have
        // no profile then skip the steps.
        this.forceStart = getIntent().getBooleanExtra("forceStart", false);
        
        // When this branch finishes at once, the step views are never looked up; onDestroy still
        // unbinds and opens the main screen.
        if (forceStart && 
        		(!BradazoApp.getConfig().hasToken() || !BradazoApp.getConfig().hasProfileId())
        		) {
        	finish();
        } else {
        	this.setTitle(R.string.three_steps_to_success);
             
            bluetoothStep = (StepView)findViewById(R.id.splashscreenBluetooth);
            converterStep = (StepView)findViewById(R.id.splashscreenConverter);
            computerStep = (StepView)findViewById(R.id.splashscreenComputer);
            
            showStep(0);
            
    		checkBluetooth();
        }
        
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater();
		
		return true;
	}


	@Override
	protected void onDestroy() {
		
		super.onDestroy();

		// Drops a pending showDeviceDialog so the dialog cannot open on a destroyed activity.
		handler.removeCallbacksAndMessages(null);
		State.getInstance(this).unregisterConnectionStateListener(this);
		// The subscribers are removed before unbinding, while the service reference is still
		// valid.
		if (connectionManagerService != null) {
			connectionManagerService.removeToDeviceObservableSubscriber(toDeviceSubscribingInfo);
			connectionManagerService.removeToEcuObservableSubscriber(toEcuSubscribingInfo);
			connectionManagerService.removeWithEcuObservableSubscriber(withEcuSubscribingInfo);
		}
		unbindService(connectionManagerServiceConnection);

		// Every finish, including the one after the last step, starts the main screen. A
		// configuration change does not.
		if (isFinishing()) {
			openMainScreen();
		}
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		item.getItemId();
		
		return super.onOptionsItemSelected(item);
	}	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {

	}	


}
