/*
 * Guides the user through three connection steps: Bluetooth, then converter, then computer. Each
 * step is drawn by its own StepView. On create, the activity checks that Bluetooth is enabled, or
 * asks the system to enable it. It then sends service command 111 and opens a device picker. The
 * chosen address goes to the service in message 110, and service messages 120, 121, 124 and 143
 * move the step display back and forth. Once step 4 is reached with an address, the address is
 * saved to the session and the activity finishes. Any finish also starts the main screen from
 * onDestroy.
 */
package pro.bradazo.carmonitor.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.LogTags;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.util.Logger;
import pro.bradazo.carmonitor.ui.fragments.BluetoothDialogFragment;
import pro.bradazo.carmonitor.ui.fragments.BluetoothListener;
import pro.bradazo.carmonitor.ui.components.StepState;
import pro.bradazo.carmonitor.ui.components.StepView;

public class SplashScreenActivity extends BaseActivity implements BluetoothListener {
	/**
	 * This is the last step passed to showStep. A call with the same number returns without
	 * touching the views.
	 */
	private int currentStep = 0;
	
	/**
	 * Set false in onResume, and set true in onPause and when step 4 is reached.
	 */
	boolean paused = false;
	
	/**
	 * Read from the saved-state key "forceStart". With no saved state, for example on a first
	 * launch, it is false.
	 */
	private boolean forceStart = true;
	
	/**
	 * Prevents a second device dialog from opening while one is already shown. It is cleared when
	 * onDeviceSelected runs.
	 */
	private boolean waitingForDevice = false;
	/**
	 * Stays null until a device is picked, and message 120 clears it again. Messages 121, 124 and
	 * 143 change steps only while it is set.
	 */
	private String deviceAddress = null;
	
	private String savedText = "";
	
	private StepView bluetoothStep;
	private StepView converterStep;
	private StepView computerStep;
	
	Handler handler = new Handler();	
	/**
	 * Posted 10 ms after each resume and removed on pause, so it never runs while the activity is
	 * paused.
	 */
	Runnable pauseCheck = new PauseRunnable(this);
	
	/**
	 * If Bluetooth is already on, this proceeds straight to the device step. Otherwise the
	 * system's answer arrives in onActivityResult under request code 1001.
	 */
	private void checkBluetooth() {
		if (isBluetoothReady()) {
			onBluetoothReady();
		} else {
			requestBluetoothEnable();
		}
	}
	
	private void requestBluetoothEnable() {
		if (!isBluetoothReady()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, 1001);
		}
	}
	
	private boolean isBluetoothReady() {
		return getCore().getBluetooth().isEnabled();
	}

	private void onBluetoothReady() {
		// Step 2 marks Bluetooth as passed and the converter as active before the picker opens.
		showStep(2);
		
		showDeviceDialog();
	}
	
	final void showDeviceDialog() {
		if (!waitingForDevice) {
			
			// Command 111 is sent before the dialog opens. The same command is resent from
			// onConnectionLost.
			sendServiceCommand(111);
			
			waitingForDevice = true;
			
			SherlockDialogFragment dialog = new BluetoothDialogFragment();
			dialog.show(getSupportFragmentManager(), dialog.getClass().getSimpleName());
		}		
	}	
	
	private void openMainScreen() {
		Intent intent = new Intent(this, BradazoActivity.class);
		// CLEAR_TOP removes any activities above an existing BradazoActivity in the task.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		startActivity(intent);
		
		finish();
	}
	
	@Override
	public void onDeviceSelected(BluetoothDevice device) {
		waitingForDevice = false;
		
		// A null device is handled by onNoDeviceSelected instead of starting a connection.
		if (device != null) {
			showStep(2);
			
			deviceAddress = device.getAddress();
			
			// The address travels as the message's obj field, with what set to 110.
			sendServiceMessage(Message.obtain(null, 110, deviceAddress));
		} else {
			onNoDeviceSelected();
		}		
	}

	// Steps: 0 - nothing done, 1 - Bluetooth, 2 - converter, 3 - computer, 4 - all passed
	public void showStep(int step) {
		// Repeated service messages for the same step cause no redraw. For example, a second
		// message 124 while already on step 3 does nothing.
		if (currentStep != step) {
			currentStep = step;
			
			switch (step) {
				case 0:
					bluetoothStep.setStep(StepState.INACTIVE);
					converterStep.setStep(StepState.INACTIVE);
					computerStep.setStep(StepState.INACTIVE);
					
				break;
				
				case 1:
					bluetoothStep.setStep(StepState.ACTIVE);
					converterStep.setStep(StepState.INACTIVE);
					computerStep.setStep(StepState.INACTIVE);					
				break;
				
				case 2:
					bluetoothStep.setStep(StepState.PASSED);
					converterStep.setStep(StepState.ACTIVE);
					computerStep.setStep(StepState.INACTIVE);		
				break;
				
				case 3:
					bluetoothStep.setStep(StepState.PASSED);
					converterStep.setStep(StepState.PASSED);
					computerStep.setStep(StepState.ACTIVE);		
				break;
				
				case 4:
					bluetoothStep.setStep(StepState.PASSED);
					converterStep.setStep(StepState.PASSED);
					computerStep.setStep(StepState.PASSED);
					
					paused = true;
					
					// Without an address, nothing is saved and the activity stays open on step 4.
					if (deviceAddress != null) {
						BradazoApp.getUserSession().setDeviceAddress(deviceAddress);					
						
						// finish leads to onDestroy, which opens the main screen.
						finish();
					}
					
				break;
				
			}
		}
	}
	
	
	
	@Override
	protected void handleMessage(Message msg) {
		super.handleMessage(msg);
		
		switch (msg.what) {
			// Clearing the address keeps 121, 124 and 143 from advancing until a device is
			// picked again. Connecting is retried after 50 ms.
			case 120:
				deviceAddress = null;
				handler.postDelayed(new DelayedConnectRunnable(this), 50);
				showStep(2);
				break;
			
			// This can move the display back. Going from step 3 to 2 marks the converter active
			// again and the computer inactive.
			case 121:
				if (deviceAddress != null) {
					showStep(2);
				}
				break;
			
			case 124:
				if (deviceAddress != null) {
					showStep(3);
				}
				break;

			// 143 is the connected car, as BradazoActivity reads it: the last step passes.
			case 143:
				if (deviceAddress != null) {
					showStep(4);
				}
				break;
		}
	}
	

	@Override
	public void onConnectionLost() {
		sendServiceCommand(111);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.log(LogTags.MAIN, "CarMonitorActivity/onActivityResult " + resultCode);
		// Only request code 1001, the Bluetooth enable request, is handled. Declining it shows a
		// toast and closes the activity.
		switch (requestCode) {
			case 1001:
				if (resultCode == Activity.RESULT_OK) {
					onBluetoothReady();
				} else {
					Logger.log(LogTags.MAIN, "BT not enabled");
					Toast.makeText(this, R.string.splashScreenBTDisabled, Toast.LENGTH_LONG).show();
					finish();
					onBackPressed();
				}
			break;
		}
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
  		
        setContentView(R.layout.splashscreen);

        
        getSupportActionBar().hide();
        
        // True only when the restored bundle holds true under "forceStart". onSaveInstanceState
        // writes nothing, so after a recreation the key is absent and this reads false.
        this.forceStart = (savedInstanceState != null && savedInstanceState.getBoolean("forceStart"));
        
        // When forced and the user is unregistered or has no profile, the step views are never
        // looked up. The finish then opens the main screen through onDestroy.
        if (forceStart && 
        		(!BradazoApp.getUserSession().isRegistered() || !BradazoApp.getUserSession().hasProfile())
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
	public void onPause() {
		super.onPause();
		paused = true;
		
		// Removing the pending check stops it from firing after the activity has paused.
		handler.removeCallbacks(pauseCheck);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		
		handler.postDelayed(pauseCheck, 10);
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {

	}	


}
