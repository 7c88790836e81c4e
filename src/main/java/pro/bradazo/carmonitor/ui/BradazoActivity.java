/*
 * Drives the main workspace screen. onCreate sends unregistered users or users with an unfinished
 * wizard to other activities, loads the saved panel configuration into the pager and sets the
 * orientation from the "landscape" preference. Service messages come in on two paths:
 * dispatchMessage uses status codes to pick a shutter overlay through updateShutter, and
 * handleServiceMessage writes data values into cells and toggles the troubles and attention menu
 * icons. The pids of the current page's cells are pushed to the app when the page changes and
 * cleared in onStop. The panel configuration is saved on every pause once ready is set.
 */
package pro.bradazo.carmonitor.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.UserSession;
import pro.bradazo.carmonitor.VehicleStatus;
import pro.bradazo.carmonitor.panel.Cell;
import pro.bradazo.carmonitor.panel.Row;
import pro.bradazo.carmonitor.ui.dialogs.RefuelsDialog;
import pro.bradazo.carmonitor.ui.dialogs.TroublesDialog;
import pro.bradazo.carmonitor.ui.dialogs.WarningsDialog;
import pro.bradazo.carmonitor.util.Logger;

public class BradazoActivity extends WorkspaceActivity {
	private MenuItem attentionItem;
	private boolean attentionChanged;
	/**
	 * Set when the editor is started from the menu; back and message 146 finish and clear it.
	 */
	ActionMode actionMode;

	private MenuItem troublesItem;

	/**
	 * Set only at the end of onCreate, so a pause before then cannot overwrite the stored panel
	 * configuration.
	 */
	private boolean ready = false;

	/**
	 * List of active troubles.
	 */
	private List troubles = Collections.emptyList();

	// Activity methods

	@Override
	public void onBackPressed() {
		// Back closes editor mode first and leaves the activity only when no editor is open.
		if (actionMode != null) {
			actionMode.finish();
			actionMode = null;
		} else {
			super.onBackPressed();
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UserSession session = BradazoApp.getSession();
		// Without an activated account the user goes to StartActivity. With one but an unfinished
		// wizard, the user goes to BradazoWizard.
		boolean registered = (session.hasAccount() && session.isActivated());
		if (registered) {
			if (!session.isWizardCompleted()) {
				Intent login = new Intent(this, BradazoWizard.class);
				startActivity(login);
				finish();
			}
		} else {
			Intent register = new Intent(this, StartActivity.class);
			startActivity(register);
			finish();
		}

		// start initialization
		initWorkspace();

		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

        ActionBar actionBar = getSupportActionBar();

        actionBar.setTitle(null);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setLogo(R.drawable.bradazo);

        setTitle("bradaZo");


        // user config
        SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Same key and default as ConfigurationActivity; missing means portrait.
        boolean landscape = userPrefs.getBoolean("landscape", false);
        if (landscape) {
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        ready = true;

	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.workspace, menu);
		// Kept so later messages can swap icons; both are null until the menu is built, hence the
		// null checks where they are used.
		troublesItem = menu.findItem(R.id.menuWorkspaceTroubles);
		attentionItem = menu.findItem(R.id.menuWorkspaceAttention);
		return true;
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menuWorkspaceAttention: {
				VehicleStatus vs = VehicleStatus.forApp(getApp());
				// The dialog gets a snapshot of the two flags as they are at this moment.
				WarningsDialog warningDialog = new WarningsDialog(vs.isOverheated(), vs.isLowVoltage());
				warningDialog.show(getSupportFragmentManager(), "warnings");
				break;
			}

			case R.id.menuWorkspaceTroubles: {
				TroublesDialog troublesDialog = new TroublesDialog();
				troublesDialog.show(getSupportFragmentManager(), "troubles");
				break;
			}

			case R.id.menuWorkspaceRefuels: {
				RefuelsDialog refuelsDialog = new RefuelsDialog();
				refuelsDialog.show(getSupportFragmentManager(), "refuelsList");
				break;
			}

			case R.id.menuWorkspaceEditor: {
				ActionMode.Callback mActionModeCallback = new EditorActionModeCallback(this);
				actionMode = startActionMode(mActionModeCallback);
				break;
			}

			case R.id.menuWorkspaceConfigurations: {
				Intent configurationIntent = new Intent(this, ConfigurationActivity.class);
				startActivity(configurationIntent);
				break;
			}

			case R.id.menuWorkspaceShareApp: {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.menuWorkspaceShareText));
				sendIntent.setType("text/plain");

				sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.menuWorkspaceShareTextHeader));

				startActivity(Intent.createChooser(sendIntent, "Share via"));
				break;
			}

			default: {
				return super.onOptionsItemSelected(item);
			}
		}

		return true;
	}

	protected void onPause() {
		super.onPause();
		// Persists the pager's panels whenever the screen is left.
		saveCurrentPanelConfiguration();
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	public void onResume() {
		super.onResume();
		// Pids are republished only when bound; otherwise onServiceConnected does it.
		if (this.isBound()) {
			this.onPageChanged(this.getPager().getCurrentItem());
		}

		// 0 matches no case, so updateShutter falls into its default and derives the state from
		// VehicleStatus.
		updateShutter((int) 0);

	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		super.onServiceConnected(name, service);
		this.onPageChanged(this.getPager().getCurrentItem());
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// clear the pids of the current page
		getApp().setActivePids(null);

		EasyTracker.getInstance(this).activityStop(this);
	}

	// Initialization

	// save panel configuration in application properties
	final void saveCurrentPanelConfiguration() {
		if (ready) {
			List panelConfiguration = getPagerAdapter().getPanels();
			BradazoApp.getSession().setPanelConfiguration(panelConfiguration);
			Logger.info("BradazoActivity/saveCurrentPanelConfiguration: configuration saved, count: " + panelConfiguration.size());
		}
	}

	/**
	 * Precedence: with no last device the get-adapter shutter shows; with Bluetooth off the
	 * turning-on message or the turn-on button shows; only otherwise does cmd matter. Example: cmd
	 * 2000 while not connected but connecting reaches default, which calls updateShutter(121) and
	 * shows the attempt-to-connect message. The recursion is one level deep, because 143, 121 and
	 * 120 are all handled cases.
	 */
	private void updateShutter(int cmd) {
		// The pager adapter's connected flag is refreshed on every call, whatever the outcome.
		getPagerAdapter().setConnected(this.getApp().getVehicleStatus().isConnected());

		if (!BradazoApp.getSession().hasLastDevice()) {
			showShutter(R.string.shutterNoLastConnection, R.string.shutterButtonGetAdapter, new GetAdapterShutterListener(this));
		} else if (!this.getApp().getVehicleStatus().isBluetoothEnabled()) {
			// bluetooth is off
			if (this.bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON) {
				showShutterMessage(R.string.shutterTurningOnBluetooth);
			} else {
				showShutter(R.string.shutterBluetoothDisabled, R.string.shutterButtonTurnOnBT, new TurnOnBluetoothShutterListener(this));
			}
		} else {
			// bluetooth is on
			switch (cmd) {
				case 121:
					showShutterMessage(R.string.shutterAttemptToConnect);
					break;

				case 120:
					showShutter(R.string.shutterOutOfRange, R.string.shutterButtonConnectNow, new ConnectNowShutterListener(this));
					break;

				case 143:
					hideShutter();
					break;

				case 144:
					showShutterMessage(R.string.shutterEngineDown);
					break;

				default:
					// no status update, figure out by last known state
					if (this.getApp().getVehicleStatus().isConnected()) {
						updateShutter(143);
					} else if (this.getApp().getVehicleStatus().isConnecting()) {
						updateShutter(121);
					} else {
						updateShutter(120);
					}
					break;
			}
		}
	}

	private void initWorkspace() {
		List panelConfiguration = BradazoApp.getSession().getPanelConfiguration();

		Logger.debug("BradazoActivity/initWorkspace: loaded configuration, total: " + panelConfiguration.size());

		this.getPagerAdapter().setPanels(panelConfiguration);

		if (!this.getApp().getVehicleStatus().isBluetoothEnabled()) {
			// Dispatched locally, so it passes through updateShutter, which shows the no-device or
			// Bluetooth-off shutter.
			dispatchMessage(Message.obtain(null, 125));
		} else {
			hideShutter();
		}
	}

	@Override
	public void onPageChanged(int page) {
		// Each page change republishes the pids of the newly visible page.
		saveWorkspaceOrder();
	}

	// WorkspaceActivity methods

	@Override
	protected void handleServiceMessage(Message message) {
		super.handleServiceMessage(message);

		// Every data message is offered to setCellValue first, whatever its code.
		setCellValue(message.what, message.obj);

		if (message.what == 1998) {
			troubles = (List) message.obj;

			// Null or empty means no troubles and the off icon.
			int troublesResource = troubles != null && !troubles.isEmpty() ? R.drawable.ic_check_engine_on : R.drawable.ic_check_engine_off;
			if (troublesItem != null) {
				troublesItem.setIcon(troublesResource);
			}
		}

		// attention icon
		VehicleStatus vs = getApp().getVehicleStatus();

		// Code 2000 carries a Double: 10.8 sets low voltage, 11.0 clears it. attentionChanged is
		// raised only when the flag actually flips.
		if (message.what == 2000 && message.obj != null) {
			double voltageValue = (Double) message.obj;

			if (voltageValue < 11) {
				if (!vs.isLowVoltage()) {
					attentionChanged = true;
				}
				vs.setLowVoltage(true);
			} else {
				if (vs.isLowVoltage()) {
					attentionChanged = true;
				}
				vs.setLowVoltage(false);
			}
		} else if (message.what == 1005 && message.obj != null) {
			// Code 1005 carries an Integer: 119 clears overheating, 120 sets it.
			int tempVluae = (Integer) message.obj;

			if (tempVluae >= 120) {
				if (!vs.isOverheated()) {
					attentionChanged = true;
				}
				vs.setOverheated(true);
			} else {
				if (vs.isOverheated()) {
					attentionChanged = true;
				}
				vs.setOverheated(false);
			}
		}

		// The icon and the notification are refreshed only on a transition, then the flag is reset
		// for the next message.
		if (attentionChanged) {
			int attentionIcon = vs.isLowVoltage() || vs.isOverheated() ? R.drawable.ic_attention_on : R.drawable.ic_attention_off;

			BradazoApp.getInstance().getNotifier().update();

			if (attentionItem != null) {
				attentionItem.setIcon(attentionIcon);
			}
			attentionChanged = false;
		}
	}

	@Override
	protected void dispatchMessage(Message message) {
		super.dispatchMessage(message);

		// Every message, data or not, re-evaluates the shutter; for codes not in its cases, the
		// state is derived from VehicleStatus.
		updateShutter(message.what);

		// These run after updateShutter, so 121 and 143 override whatever shutter it chose,
		// including the no-device and Bluetooth-off ones.
		switch (message.what) {

			case 121:
				showShutterMessage(R.string.shutterAttemptToConnect);
				break;

			case 124:
				hideShutter();
				break;

			case 123:
				Toast.makeText(this, "MSG_STATUS_INIT_FAILED exception: \n" + message.obj.toString(), Toast.LENGTH_LONG).show();
				break;

			case 143:
				hideShutter();
				break;

			case 130:
				Toast.makeText(this, message.obj.toString(), Toast.LENGTH_LONG).show();
				break;

			case 147: {
				// true selects portrait and false selects landscape.
				boolean orientation = (Boolean) message.obj;
				if (orientation) {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				break;
			}

			case 146: {
				// close the editor action mode

				if (actionMode != null) {
					actionMode.finish();
					actionMode = null;
				}

				// exit stops or unbinds the service and finishes; the notification is then
				// cancelled and the whole process killed.
				exit();
				BradazoApp.getInstance().getNotifier().cancel();

				android.os.Process.killProcess(android.os.Process.myPid());
				break;
			}
		}
	}

	// Helpers

	@Override
	protected void refreshWorkspace() {

	}

	protected void saveWorkspaceOrder() {

		int pageIndex = getPager().getCurrentItem();

		// A negative index skips the update and leaves the previous pids in place.
		if (pageIndex >= 0) {
			Row currentRow = getPagerAdapter().getPage(pageIndex).getRow();
			if (currentRow != null) {

				// save workspace order
				List currentPageCells = currentRow.getCells();
				// Sized for all cells, including nulls that are skipped below.
				ArrayList<Integer> currentPagePids = new ArrayList(currentPageCells.size());

				for (Iterator<Cell> iterator = currentPageCells.iterator(); iterator.hasNext();) {
					Cell cell = iterator.next();
					if (cell != null) {
						// Order follows the row; for example cells with pids 12, null, 5 give [12,
						// 5].
						currentPagePids.add(cell.getPid());
					}
				}

				getApp().setActivePids(currentPagePids);
			}
		}
	}
}
