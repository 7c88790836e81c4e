/*
 * The main dashboard screen: it binds to the connection service, gets protocol-detection progress
 * and indicator results from it on the main thread, and turns them into indicator values, menu
 * icons and a shutter that shows connection and engine state. Across the lifecycle, onCreate binds
 * and lays out, onStart registers state listeners, onResume refreshes the shutter and the panel
 * priorities, onPause saves the panel layout, onStop drops the listeners and resets priorities,
 * and onDestroy unbinds. Indicators on the visible panel run at priority 2 while the rest go back
 * to their default. A nested action-mode callback adds and removes panels.
 */
package pro.bradazo.carmonitor.ui.activities;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import java.util.HashSet;
import java.util.List;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.connection.ConnectionManager;
import pro.bradazo.carmonitor.connection.ConnectionManagerService;
import pro.bradazo.carmonitor.connection.IndicatorsHolder;
import pro.bradazo.carmonitor.connection.ToEcuSubscribingInfo;
import pro.bradazo.carmonitor.connection.WithEcuSubscribingInfo;
import pro.bradazo.carmonitor.connection.results.ConnectionToEcuResult;
import pro.bradazo.carmonitor.connection.results.ProtocolDetectionInfo;
import pro.bradazo.carmonitor.connection.rx.subscribers.EmptySubscriber;
import pro.bradazo.carmonitor.db.DAO.PanelConfiguration;
import pro.bradazo.carmonitor.db.DAO.PanelConfiguration.PanelSize;
import pro.bradazo.carmonitor.helpers.AnalyticsSender;
import pro.bradazo.carmonitor.helpers.Utils;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.helpers.state.ConnectionStateListener;
import pro.bradazo.carmonitor.helpers.state.EngineStateListener;
import pro.bradazo.carmonitor.helpers.state.State;
import pro.bradazo.carmonitor.indicators.AbstractIndicator;
import pro.bradazo.carmonitor.indicators.RPMIndicator;
import pro.bradazo.carmonitor.obd.IndicatorProcessResult;
import pro.bradazo.carmonitor.ui.StatusManager;
import pro.bradazo.carmonitor.ui.fragments.TroubleCodesFragment;
import pro.bradazo.carmonitor.ui.fragments.WarningsFragment;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class BradazoActivity extends WorkspaceActivity implements EngineStateListener, ConnectionStateListener {
	/**
	 * Non-null while the workspace editor action mode is open; onBackPressed finishes it first,
	 * and onDestroyActionMode clears it.
	 */
	protected ActionMode mActionMode;
	/**
	 * App-wide indicators holder captured in onCreate, so the priority changes made here affect
	 * the shared holder and not a private copy.
	 */
	private IndicatorsHolder holder;
	/**
	 * Ids whose priority was raised for the current panel, kept so the next page change can reset
	 * exactly those; a set, so an indicator placed in two cells is stored once.
	 */
	private HashSet<Integer> panelIndicators;

	/**
	 * Stay null until onCreateOptionsMenu runs; processIndicatorResult checks for null because
	 * results can arrive before the menu exists.
	 */
	private MenuItem menuItemTroubles;
	private MenuItem menuItemAttention;

	/**
	 * Set only once the binding completes and cleared on disconnect; onDestroy checks it before
	 * removing the subscribers.
	 */
	private ConnectionManagerService connectionManagerService;

	/**
	 * Passed to the service, which subscribes it to the connect-to-ECU stream; only
	 * ProtocolDetectionInfo items pass the filter, and the shutter text is updated on the main
	 * thread.
	 */
	private ToEcuSubscribingInfo toEcuSubscribingInfo = new ToEcuSubscribingInfo() {
		@Override
		public Subscription subscribe(Observable<ConnectionToEcuResult> observable) {
			return observable.filter(connectionToEcuResult -> connectionToEcuResult instanceof ProtocolDetectionInfo).
					observeOn(AndroidSchedulers.mainThread()).
					subscribe(new EmptySubscriber<ConnectionToEcuResult>() {
						@Override
						public void onNext(ConnectionToEcuResult connectionToEcuResult) {
							ProtocolDetectionInfo detectionInfo = (ProtocolDetectionInfo) connectionToEcuResult;
							int currentProtocolNumber = detectionInfo.getCurrentProtocolNumber();
							int totalProtocolNumber = detectionInfo.getTotalProtocolsCount();

							// Both numbers go into the format string as they are; for example,
							// protocol 3 of 7 gives the arguments 3 and 7.
							showShutter(getString(R.string.shutterIgnitionWithProtocolNo, currentProtocolNumber, totalProtocolNumber));
						}
					});
		}
	};

	/**
	 * Sends every indicator result to processIndicatorResult on the main thread; an error is only
	 * logged, after which the subscription receives nothing more.
	 */
	private WithEcuSubscribingInfo withEcuSubscribingInfo = new WithEcuSubscribingInfo() {
		private final String TAG = getClass().getSimpleName();

		@Override
		public Subscription subscribe(Observable<IndicatorProcessResult> observable) {
			return observable.observeOn(AndroidSchedulers.mainThread()).
					subscribe(new Subscriber<IndicatorProcessResult>() {
						@Override
						public void onStart() {
							Log.d(Constants.TAG, TAG + " - onStart()");
						}

						@Override
						public void onCompleted() {
							Log.d(TAG, "onCompleted()");
						}

						@Override
						public void onError(Throwable e) {
							if (e == null) {
								Log.e(TAG, "onError(): null");
							}
							else {
								Log.e(TAG, "onError():", e);
							}
						}

						@Override
						public void onNext(IndicatorProcessResult indicatorProcessResult) {
							processIndicatorResult(indicatorProcessResult);
						}
					});
		}
	};

	private ServiceConnection connectionManagerServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "onServiceConnected()");

			// The cast works only because the service runs in this process and returns its
			// LocalBinder.
			ConnectionManagerService.LocalBinder binder = (ConnectionManagerService.LocalBinder) service;
			connectionManagerService = binder.getService();

			// Subscribers are registered only after the binding arrives, because bindService in
			// onCreate is asynchronous.
			connectionManagerService.addToEcuObservableSubscriber(toEcuSubscribingInfo);
			connectionManagerService.addWithEcuObservableSubscriber(withEcuSubscribingInfo);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Dropping the reference makes onDestroy skip removing the subscribers from a service
			// that has gone.
			connectionManagerService = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A connection is requested only on a fresh launch, not when the activity is recreated
		// with saved state, for example after rotation.
		if (savedInstanceState == null) {
			Utils.sendConnectionIntentByReason(this, ConnectionManager.ConnectionReason.CONNECT_ONCE);
		}

		initWorkspace();

		// Requests a 32-bit window format with dithering, which reduces banding in gradients.
		getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

		// action bar settings
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		// The title is removed so that only the logo shows in the action bar.
		getSupportActionBar().setTitle(null);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setLogo(R.drawable.bradazo);

		// panel indicator image view settings
		float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
		// The container is 24dp tall, converted to pixels and truncated; at density 2.0 that is 48
		// px, pinned to the bottom of its parent.
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) height);
		rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

		findViewById(R.id.workspacePanelIndicatorContainer).setLayoutParams(rl);

		panelIndicators = new HashSet<Integer>();
		holder = getApp().getIndicatorsHolder();

		Intent connectionManagerIntent = new Intent(BradazoActivity.this, ConnectionManagerService.class);
		// BIND_IMPORTANT raises the service's priority while this activity is bound to it.
		bindService(connectionManagerIntent, connectionManagerServiceConnection, Context.BIND_IMPORTANT);

		// Launched from a trouble-code notification, the activity opens the trouble codes dialog
		// at once.
		if (getIntent().getBooleanExtra("fromTroublesNotification", false)) {
			TroubleCodesFragment t = new TroubleCodesFragment();
			t.show(getSupportFragmentManager(), "troubles");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		State state = State.getInstance(this);
		// Callbacks are delivered on the main thread because they update views through
		// updateShutter.
		state.registerEngineStateListener(this, AndroidSchedulers.mainThread());
		state.registerConnectionStateListener(this, AndroidSchedulers.mainThread());
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-raises the priorities for the visible page, since onStop reset them all with -1.
		if (getWorkspace() != null) {
			onPageChanged(getWorkspace().getCurrentItem());
		}

		if (Constants.TEST_MODE)
			hideShutter();

		// Applies the current states once, because changes made while stopped were not delivered;
		// both calls end in updateShutter.
		State state = State.getInstance(this);
		onConnectionStateSet(state.getConnectionState());
		onEngineStateSet(state.getEngineState());
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (getWorkspace() != null) {
			onPageChanged(getWorkspace().getCurrentItem());
		}

		// The panel layout is saved on every pause, so edits survive the activity being killed.
		saveCurrentPanelConfiguration();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (getWorkspace() != null) {
			// The value -1 only resets the raised priorities and raises none; onPageChanged still
			// decides RPM polling from the current page.
			onPageChanged(-1);
		}

		State.getInstance(this).unregisterEngineStateListener(this);
		State.getInstance(this).unregisterConnectionStateListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Log.d(TAG, "onDestroy(), service is connected = " + (connectionManagerService != null));

		// In a normal unbind onServiceDisconnected is not called, so the field still holds the
		// service when the subscribers are removed below.
		unbindService(connectionManagerServiceConnection);

		if (connectionManagerService != null) {
			connectionManagerService.removeToEcuObservableSubscriber(toEcuSubscribingInfo);
			connectionManagerService.removeWithEcuObservableSubscriber(withEcuSubscribingInfo);
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open editor action mode and does nothing else.
		if (mActionMode != null) {
			mActionMode.finish();
			mActionMode = null;
			return;
		}

		// Navigate up to the parent activity, recreating the task stack if needed
        Intent parentActivityIntent = NavUtils.getParentActivityIntent(this);

        // When this activity is the task root, for example after opening from a notification, the
        // parent stack is rebuilt so that back lands on the parent instead of leaving the app.
        if (NavUtils.shouldUpRecreateTask(this, parentActivityIntent) || isTaskRoot()) {
            TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(parentActivityIntent)
                    .startActivities();
        } else {
            NavUtils.navigateUpTo(this, parentActivityIntent);
        }

        overridePendingTransition(R.anim.hold, R.anim.fade_in);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.workspace, menu);

		// References are kept so that indicator results can later change these icons.
		menuItemTroubles = menu.findItem(R.id.menuWorkspaceTroubles);
		menuItemAttention = menu.findItem(R.id.menuWorkspaceAttention);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		StatusManager statusManager = StatusManager.getInstance();

		// The attention icon is on when either the critical-voltage flag or the
		// critical-temperature flag is set.
		menuItemAttention.setIcon((statusManager.isCriticalVoltage() || statusManager.isCriticalTemperature())
				? R.drawable.ic_attention_on : R.drawable.ic_attention_off);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menuWorkspaceAttention) {
			WarningsFragment s = new WarningsFragment();
			s.show(getSupportFragmentManager(), "warnings");

			return true;
		} else if (item.getItemId() == R.id.menuWorkspaceTroubles) {
			TroubleCodesFragment t = new TroubleCodesFragment();
			t.show(getSupportFragmentManager(), "troubles");

			AnalyticsSender.troubleCodesFragmentOpened();

			return true;
		}
		else if(item.getItemId() == R.id.menuWorkspaceEditor) {
			// The mode is stored so that onBackPressed and onDestroyActionMode can finish and
			// clear it.
			mActionMode = startActionMode(new ActionWorkspaceEditor());

			return true;
		}
		else if(item.getItemId() == android.R.id.home) {
			// Home goes through the same up-navigation as back.
			onBackPressed();

			return super.onOptionsItemSelected(item);
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Chooses the shutter from the connection state. State 4 depends on the engine: 0 shows engine
	 * down, 1 hides the shutter, and any other value leaves it as it was. State 1 means connecting
	 * to the device, 2 or 3 means connecting to the ECU. Any other state falls through to checks
	 * for no saved device, Bluetooth off, then out of range.
	 */
	public void updateShutter() {
		if (getWorkspaceAdapter() == null)
			return;

		// connection state 4: connected to the ECU
		boolean connected = State.getInstance(this).getConnectionState() == 4;

		// Panel clicks are enabled only while the connection state is 4.
		getWorkspaceAdapter().setClicksEnabled(connected);

		int connection_state = State.getInstance(this).getConnectionState();

		if (connection_state == 4) {
			int engine_state = State.getInstance(this).getEngineState();
			switch (engine_state) {
			case 0:
				showShutter(R.string.shutterEngineDown);
				break;
			case 1:
				hideShutter();
				break;
			}
		} else if (connection_state == 1) {
			showShutter(R.string.shutterAttemptToConnectToDevice);
		} else if ((connection_state == 2) || (connection_state == 3)) {
			showShutter(R.string.shutterAttemptToConnectToEcu);
		}
		else if (!BradazoApp.getConfig().hasCurrentDevice()) {
			// Without a saved device, the button opens the splash screen and finishes this
			// activity.
			showShutter(R.string.shutterNoLastConnection, R.string.shutterButtonGetAdapter, v -> {
				Intent i = new Intent(BradazoActivity.this, SplashScreenActivity.class);
				startActivity(i);

				finish();
			});
		} else if ((mAdapter != null) && (!mAdapter.isEnabled())) {
			if (mAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON)
				showShutter(R.string.shutterTurningOnBluetooth);
			else
				showShutter(R.string.shutterBluetoothDisabled, R.string.shutterButtonTurnOnBT, v -> {
					// The flags are written before enable() is called, so they are present when
					// the adapter state changes.
					BradazoApp.getPreferences().edit()
							.putBoolean("bt_enabled_for_connect", true)
							.putBoolean("bt_our_state", true)
							.apply();

					// enable() returns false when the request to turn Bluetooth on fails straight
					// away.
					if(mAdapter.enable())
						showShutter(R.string.shutterTurningOnBluetooth);
					else {
						showShutter(R.string.shutterBluetoothDisabled);
						Toast.makeText(BradazoActivity.this, R.string.shutterToastNoBTPresent, Toast.LENGTH_LONG).show();
					}
				});
		} else {
			showShutter(R.string.shutterOutOfRange, R.string.shutterButtonConnectNow, v -> {
				// The button forces a single connection attempt and logs a "forced" analytics
				// event.
				Utils.sendConnectionIntentByReason(getApplicationContext(), ConnectionManager.ConnectionReason.CONNECT_ONCE, true);

				SharedPreferences preferences = BradazoApp.getPreferences();
				BradazoApp app = BradazoApp.getInstance();

				long currentTime = System.currentTimeMillis();

				int lastActivityType = preferences.getInt("last_activity_type", -1);
				// Defaulting to currentTime makes the value 0 when no start is stored; a start of
				// 10000 ms with a current time of 70000 ms gives 60 seconds.
				long lastActivityStart = preferences.getLong("last_activity_start", currentTime);

				app.getDefaultTracker().send(new HitBuilders.EventBuilder().setCategory("Connection(276)").setAction("forced").setLabel(Utils.detectedActivityToString(lastActivityType)).setValue((currentTime - lastActivityStart) / 1000).build());
			});
		}
	}

	@Override
	public void onPageChanged(int newScreenIndex) {
		// Priorities are updated first, then RPM polling is switched from the same current page.
		updatePanelIndicators(newScreenIndex);
		IndicatorsHolder holder = getApp().getIndicatorsHolder();
        // Indicator id 1012 is cast to RPMIndicator, and it is polled only while a cell with
        // indicator id 1995 is on the current panel.
        AbstractIndicator rpmIndicator = holder.getIndicatorById(1012);

        if (isEconomizerOnScreen()) {
            ((RPMIndicator)rpmIndicator).setNeedToPoll(true);
        }
        else {
            ((RPMIndicator)rpmIndicator).setNeedToPoll(false);
        }
	}

	private void initWorkspace() {
		List<PanelConfiguration> panelConfigurations = BradazoApp.getConfig().loadWorkspace();

		if(getWorkspaceAdapter() != null) {
			getWorkspaceAdapter().setPanels(panelConfigurations);

			// With Bluetooth on, the shutter is hidden at startup; updateShutter in onResume then
			// sets the real state.
			if(Utils.isBTEnabled())
				hideShutter();
		}
	}

	/**
	 * Nothing needs to be done here when the panels change.
	 */
	@Override
	protected void onPanelsChanged() {

	}

	private void saveCurrentPanelConfiguration() {
		if (getWorkspaceAdapter() == null)
			return;

		List<PanelConfiguration> panelConfigurations = getWorkspaceAdapter().getPanelConfigurations();
		BradazoApp.getConfig().saveWorkspace(panelConfigurations);
	}

	/**
	 * Resets the previously raised indicators to their default priority, then raises those on the
	 * current page. The argument only matters as the -1 sentinel; the page that is read is the
	 * workspace's current item.
	 */
	private void updatePanelIndicators(int screenId) {
		for (Integer panelIndicatorId : panelIndicators) {
			AbstractIndicator panelIndicator = holder.getIndicatorById(panelIndicatorId);
			if (panelIndicator == null)
				continue;

			holder.changePriority(panelIndicator, panelIndicator.getDefaultPriority());
		}

		// Cleared before the early returns, so a stop or an empty workspace leaves nothing marked
		// as raised.
		panelIndicators.clear();

		if (screenId == -1)
			return;

		if (getWorkspaceAdapter() == null || getWorkspace() == null)
			return;

		int currentItemIndex = getWorkspace().getCurrentItem();

		if (currentItemIndex < 0)
			return;

		PanelConfiguration configuration = getWorkspaceAdapter().getItem(currentItemIndex).getPanelConfiguration();

		if (configuration == null)
			return;

		List<PanelConfiguration.PanelCell> cells = configuration.getPanelCells();

		for (PanelConfiguration.PanelCell cell : cells) {
			if (cell == null)
				continue;

			AbstractIndicator currentIndicator = holder.getIndicatorById(cell.getIndicatorId());
			if (currentIndicator == null)
				continue;

			// raise the priority of indicators shown on the current panel
			holder.changePriority(currentIndicator, 2);

			// The id is recorded so that the next call can restore this indicator's default
			// priority.
			panelIndicators.add(cell.getIndicatorId());
		}
	}

	/**
	 * True only when a cell on the current page holds indicator id 1995; a missing adapter, page
	 * or configuration gives false.
	 */
	private boolean isEconomizerOnScreen() {
		if (getWorkspaceAdapter() == null || getWorkspace() == null)
			return false;

		int currentItemIndex = getWorkspace().getCurrentItem();

		if (currentItemIndex < 0)
			return false;

		PanelConfiguration configuration = getWorkspaceAdapter().getItem(currentItemIndex).getPanelConfiguration();

		if(configuration == null)
			return false;

		List<PanelConfiguration.PanelCell> cells = configuration.getPanelCells();

		for (PanelConfiguration.PanelCell cell : cells) {
			if (cell == null)
				continue;

			if (cell.getIndicatorId() == 1995) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Every result first updates the indicator's displayed value; a few ids then also drive the
	 * shutter and the menu icons.
	 */
	private void processIndicatorResult(IndicatorProcessResult processResult) {
		int statusId = processResult.getIndicator().getId();
		Object statusObject = processResult.getResultObject();
		
		setIndicatorValue(statusId, statusObject);

		// A positive value for id 1013 hides the shutter; zero or a negative value leaves it as it
		// is.
		if(statusId == 1013)
			if(Utils.numberToInt(statusObject) > 0)
				hideShutter();

		if(statusId == 1998 && statusObject != null) {
			String s = statusObject.toString();
			// Decided from the string form: a list with one code prints as "[P0300]" and turns the
			// icon on, an empty list prints "[]" and turns it off.
			int resId = (!s.isEmpty()) && !(s.equals("[]")) ? R.drawable.ic_check_engine_on : R.drawable.ic_check_engine_off;

			if (menuItemTroubles != null)
				menuItemTroubles.setIcon(resId);
		}

		// Id 1999 always resets the trouble icon to off and reports the clearing to analytics.
		if(statusId == 1999) {
			AnalyticsSender.troublesCleared();

			int resId = R.drawable.ic_check_engine_off;

			if (menuItemTroubles != null)
				menuItemTroubles.setIcon(resId);
		}
		
		if(statusId == 2000
				|| statusId == 1005) {
			StatusManager statusManager = StatusManager.getInstance();
			
			if(statusObject != null) {
				if(statusId == 2000) {
					// The voltage flag is set below 11.0, so 10.9 is critical and 11.0 is not; the
					// temperature flag is set from 120, so 120 is critical. A null result leaves
					// both flags unchanged and only refreshes the icon.
					statusManager.setCriticalVoltage(((Double)statusObject) < 11.0);
				}
				else {
					statusManager.setCriticalTemperature(((Integer)statusObject) >= 120);
				}
			}
			
			boolean shouldShowAttention = statusManager.isCriticalTemperature() || statusManager.isCriticalVoltage();
			
			int resId = shouldShowAttention ? R.drawable.ic_attention_on : R.drawable.ic_attention_off;
			
			if(menuItemAttention != null)
				menuItemAttention.setIcon(resId);
		}
	}

	@Override
	public void onEngineStateSet(int state) {
		updateShutter();
	}

	@Override
	public void onConnectionStateSet(int state) {
		updateShutter();
	}

	/**
	 * Action-mode callback for editing panels; it also handles clicks on the size buttons of the
	 * add-panel popup.
	 */
	protected class ActionWorkspaceEditor implements ActionMode.Callback, View.OnClickListener {
		private Dialog popup;

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			getMenuInflater().inflate(R.menu.workspace_editor, menu);

			if (getWorkspaceAdapter() != null) {
				// Remove is enabled only with more than one panel and Add only with fewer than 10,
				// so the editor cannot remove the last panel or go past ten.
				menu.findItem(R.id.menuWorkspaceEditorRemove).setEnabled(getWorkspaceAdapter().getCount() > 1);
				menu.findItem(R.id.menuWorkspaceEditorAdd).setEnabled(getWorkspaceAdapter().getCount() < 10);
			}

			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			if (getWorkspaceAdapter() == null || getWorkspace() == null)
				return false;

			if (item.getItemId() == R.id.menuWorkspaceEditorAdd) {
				View view = getLayoutInflater().inflate(R.layout.panel_new, null);

				// Add panel buttons
				view.findViewById(R.id.workspaceNewPanel1x1).setOnClickListener(this);
				view.findViewById(R.id.workspaceNewPanel2x2).setOnClickListener(this);
				view.findViewById(R.id.workspaceNewPanel1x2).setOnClickListener(this);
				view.findViewById(R.id.workspaceNewPanel2x1).setOnClickListener(this);

				// show in popup
				popup = new Dialog(BradazoActivity.this);
				popup.setContentView(view);
				popup.setTitle(R.string.workspaceDialogNewPanelHeader);

				popup.show();
			} else if (item.getItemId() == R.id.menuWorkspaceEditorRemove) {
				int prevItem = getWorkspace().getCurrentItem();
				// The view moves off the page before it is removed: from page 0 to page 1,
				// otherwise to the previous page; from page 3 it shows 2, then removes 3.
				getWorkspace().setCurrentItem(prevItem == 0 ? prevItem + 1 : prevItem - 1);

				getWorkspaceAdapter().remove(prevItem);
			}

			// Either action ends the action mode; the add popup stays open until a size is chosen.
			mode.finish();

			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			if (mActionMode != null) {
				// mActionMode is cleared only when the mode being destroyed is the stored one.
				if (mode.equals(mActionMode)) {
					mActionMode = null;
				}
			}
		}

		@Override
		public void onClick(View v) {
			if (getWorkspaceAdapter() == null || getWorkspace() == null)
				return;

			// A click from a view that is not one of the four size buttons maps to null and is
			// ignored.
			PanelSize panelSize = buttonIdToPanelConfiguration(v.getId());

			if (panelSize == null)
				return;

			PanelConfiguration panelConfiguration = new PanelConfiguration(panelSize);

            // The new panel is passed with the current page index, and the layout is saved right
            // away below.
            getWorkspaceAdapter().addPanel(getWorkspace().getCurrentItem(), panelConfiguration);

			if (popup != null)
				popup.dismiss();

			saveCurrentPanelConfiguration();
		}

		/**
		 * Maps the four size button ids to panel sizes; any other id returns null.
		 */
		private PanelSize buttonIdToPanelConfiguration(int buttonId) {
			PanelSize panelSize = null;

			if (buttonId == R.id.workspaceNewPanel1x1)
				panelSize = PanelSize.SIZE_1x1;
			else if (buttonId == R.id.workspaceNewPanel1x2)
				panelSize = PanelSize.SIZE_1x2;
			else if (buttonId == R.id.workspaceNewPanel2x1)
				panelSize = PanelSize.SIZE_2x1;
			else if (buttonId == R.id.workspaceNewPanel2x2)
				panelSize = PanelSize.SIZE_2x2;

			return panelSize;
		}
	}
}
