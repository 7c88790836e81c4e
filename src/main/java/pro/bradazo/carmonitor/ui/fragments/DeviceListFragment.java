/*
 * Runs a Bluetooth classic scan in a dialog, lists bonded and newly found devices, and lets the
 * user pick one. onStart registers a broadcast receiver and starts discovery. When discovery
 * starts, bonded devices are added and marked inactive; each found device is then added or marked
 * active. When discovery finishes, the dialog returns to its idle state and may offer to connect
 * to a single matching device. The host activity receives the result through
 * DeviceListFragmentResult: a device on confirmation, null on cancel, and forceCancelConnection
 * before each scan. shutdown unregisters the receiver and stops discovery.
 */
package pro.bradazo.carmonitor.ui.fragments;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Set;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.helpers.log.Log;

public class DeviceListFragment extends DialogFragment {
    public static final String TAG = DeviceListFragment.class.getSimpleName();

    private boolean connectToDeviceDialogIsShown = false;

    /**
     * Callback contract for the host activity. The fragment casts getActivity() to this type with
     * no check, so the host must implement it.
     */
    public interface DeviceListFragmentResult {
        public void onDeviceSelected(BluetoothDevice btDevice);

        public void forceCancelConnection();
    }

    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<BluetoothDevice> mNewDevicesAdapter;
    private View mProgressBar;
    private TextView titleText;
    private View mTitle;
    private TextView mTipText;
    private View mScanButton;


    /**
     * Maps each listed device to true if it was reported by the current scan, or false if it is
     * only known as bonded. doDiscovery replaces it with an empty map, and getView reads it to
     * choose the star icon.
     */
    private HashMap<BluetoothDevice, Boolean> activeDevices;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the same instance, with its adapter and map, across activity recreation.
        // onDestroyView relies on this to keep the dialog alive.
        setRetainInstance(true);
        this.mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BradazoTheme_Dialog_Trobles);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return generateView(inflater, container);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The receiver and discovery are stopped before the host is told that nothing was chosen,
        // so no further scan events arrive after that.
        shutdown();
        ((DeviceListFragmentResult) getActivity()).onDeviceSelected(null);
    }

    private View generateView(LayoutInflater inflater, ViewGroup container) {
        // The dialog machinery attaches the view itself, so attaching it here as well would add it
        // to a parent twice.
        final View root = inflater.inflate(R.layout.activity_splash_screen_fragment_device_list, container, false); // attach to root false always!
        root.setBackgroundResource(R.color.bradazoTransparent);
        root.findViewById(R.id.workspaceDialogEvacuatorHintBody).setBackgroundResource(R.color.bradazoDialogBody);
        root.findViewById(R.id.workspaceDialogHeaderLayout).setBackgroundResource(R.color.bradazoDialogTitleBlue);
        titleText = (TextView) root.findViewById(R.id.workspaceDialogHeaderCaption);
        root.findViewById(R.id.workspaceDialogHeaderAdd).setVisibility(View.GONE);
        root.findViewById(R.id.workspaceDialogHeaderReload).setVisibility(View.GONE);

        root.findViewById(R.id.workspaceDialogDeviceAll)
                .setVerticalFadingEdgeEnabled(true);

        // Remove title bar for dialog
        final Dialog dialog = getDialog();
        // getDialog() is null when the fragment is embedded rather than shown as a dialog, so
        // window setup is skipped in that case.
        if (dialog != null) {
            final Window window = dialog.getWindow();
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        this.mNewDevicesAdapter = new ArrayAdapter<BluetoothDevice>(
                getActivity(),
                R.layout.activity_splash_screen_fragment_device_list_item
        ) {
            // Recycles convertView when available. getName() can be null before the remote name is
            // resolved, hence the "noname" fallback. The star is shown only for bonded devices: it
            // is online when the map marks the device as seen in this scan, otherwise offline.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView;
                if (row == null) {
                    row = inflater.inflate(R.layout.activity_splash_screen_fragment_device_list_item, null);
                }

                BluetoothDevice device = getItem(position);

                TextView tv = (TextView) row.findViewById(R.id.deviceListItemCaption);
                tv.setText(device.getName() != null ? device.getName() : "noname");

                TextView tv1 = (TextView) row.findViewById(R.id.deviceListItemMac);
                tv1.setText(device.getAddress());
                int vis = (getItem(position).getBondState() == BluetoothDevice.BOND_BONDED) ? View.VISIBLE : View.GONE;

                ImageView starImageView = (ImageView) row.findViewById(R.id.deviceListItemBonded);

                starImageView.findViewById(R.id.deviceListItemBonded).setVisibility(vis);

                if (vis == View.VISIBLE) {
                    Integer starImageRes;
                    if (activeDevices.containsKey(device)) {
                        starImageRes = activeDevices.get(device) ? R.drawable.ic_star_online : R.drawable.ic_star_offline;
                    } else {
                        starImageRes = R.drawable.ic_star_offline;
                    }
                    starImageView.setImageDrawable(getActivity().getResources().getDrawable(starImageRes));
                }

                return row;
            }

            // Removes an equal entry before adding, so a device reported twice moves to the end
            // instead of being listed twice. BluetoothDevice equality is by address.
            @Override
            public void add(BluetoothDevice object) {
                remove(object);
                super.add(object);
            }
        };

        this.mProgressBar = root.findViewById(R.id.startDeviceListProgressBar);
        this.mProgressBar.setVisibility(View.GONE);

        // Find and set up the ListView for newly discovered devices
        ListView newDevicesListView = (ListView) root.findViewById(R.id.startDeviceList);
        newDevicesListView.setAdapter(this.mNewDevicesAdapter);
        newDevicesListView.setOnItemClickListener(this.mDeviceClickListener);

        this.mScanButton = root.findViewById(R.id.evacuateHintOkButton);
        // The scan button, shown only when idle, starts a fresh scan.
        this.mScanButton.setOnClickListener(view -> {
            doDiscovery();
        });
        this.mTitle = root.findViewById(R.id.startDeviceListStatus);
        this.mTipText = (TextView) root.findViewById(R.id.evacuationHintTextView);
        return root;
    }

    /**
     * Tapping a row asks for confirmation through the same dialog used for the automatic offer
     * after a scan.
     */
    private final AdapterView.OnItemClickListener mDeviceClickListener = (av, v, pos, id) -> {

        BluetoothDevice device = (BluetoothDevice) av.getItemAtPosition(pos);
        showConnectToBradazoDeviceDialog(getActivity(), device, getString(R.string.connectToBradazoBTDevice) + " " + device.getName());
    };

    /**
     * One receiver is registered for three actions. A single unregisterReceiver call in shutdown
     * removes all of its filters.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        getActivity().registerReceiver(this.mReceiver, filter);

        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        getActivity().registerReceiver(this.mReceiver, filter);

        filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        getActivity().registerReceiver(this.mReceiver, filter);
        Log.d(Constants.TAG, "DeviceListFragment/registerReceiver");
    }


    @Override
    public void onStart() {
        super.onStart();

        registerReceiver();

        // Back still cancels the dialog and reaches onCancel, but a touch outside does not.
        setCancelable(true);
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(false);
        }

        // Every start runs a new scan, so returning to the screen refreshes the list.
        doDiscovery();
    }

    @Override
    public void onStop() {
        super.onStop();
        shutdown();
    }

    /**
     * Clearing the dismiss message stops the retained dialog from being dismissed when its view is
     * destroyed during a configuration change.
     */
    @Override
    public void onDestroyView() {
        final Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered, for
     * example when onCancel and then onStop both call this. Ignoring it makes repeated calls
     * harmless.
     */
    private void shutdown() {
        try {
            if (getActivity() != null) {
                getActivity().unregisterReceiver(this.mReceiver);
            }
        } catch (IllegalArgumentException ignored) {
        }
        if (mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
        }
        Log.d(Constants.TAG, "DeviceListFragment/shutdown");
    }

    /**
     * From API 23, discovery results need location permission. When it is missing, the method
     * requests it and returns false, and the scan continues from onRequestPermissionsResult. Below
     * API 23 the manifest grant is enough and this returns true.
     */
    private boolean checkAndRequestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        PERMISSION_REQUEST_FINE_LOCATION);
                return false;
            }
        }
        return true;
    }

    /**
     * Request code passed to requestPermissions and matched when the result arrives.
     */
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 1;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_FINE_LOCATION) {

            // An empty grantResults array, which occurs when the request is interrupted, is
            // handled as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(Constants.TAG, TAG + ":onRequestPermissionsResult(), fine location permission granted");
                startSimpleScan();
            } else {
                Log.e(Constants.TAG, TAG + ":onRequestPermissionsResult(), fine location permission NOT granted");
                // The dialog only informs the user; its OK button and dismiss listener take no
                // action.
                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Functionality limited");
                builder.setMessage("Since location access has not been granted, this app will not be able to discover adapters when in the background.");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }

                });
                builder.show();
            }

        }
    }

    /**
     * Cancels a running discovery so the new one starts from scratch. If startDiscovery returns
     * false, for instance with the adapter off, no finished broadcast will come, so
     * onBtScanFinished is called directly to leave the scanning state.
     */
    private void startSimpleScan() {
        if (checkAndRequestPermissions()) {
            if (this.mBtAdapter.isDiscovering()) {
                this.mBtAdapter.cancelDiscovery();
            }
            if (!this.mBtAdapter.startDiscovery()) {
                onBtScanFinished();
            }
        }
    }

    private void doDiscovery() {
        Log.d(Constants.TAG, TAG + ":doDiscovery()");
        // This state check only logs. The scan goes ahead regardless, and an off adapter is
        // handled by the false return in startSimpleScan.
        if (mBtAdapter.getState() == BluetoothAdapter.STATE_ON || mBtAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON) {
            Log.d(Constants.TAG, TAG + ":onReceive() - BluetoothAdapter ON or TURNING_ON");
        }


        // Stop connection attempt
        ((DeviceListFragmentResult) getActivity()).forceCancelConnection();

        // Clear all data
        this.mNewDevicesAdapter.clear();

        // Make interface view for scan
        setProgressBarIndeterminateVisibility(true);
        titleText.setText(R.string.startDeviceListScanInProgress);
        this.mTipText.setVisibility(View.VISIBLE);
        this.mTipText.setText(R.string.startDeviceListMakeSureAdapterIsPowered);
        this.mScanButton.setVisibility(View.GONE);
        this.mTitle.setVisibility(View.GONE);

        // A new map ensures that active flags from an earlier scan do not mark devices online in
        // this one.
        activeDevices = new HashMap<>();

        startSimpleScan();
    }

    /**
     * Bonded devices are reported as inactive. If the scan later finds one of them,
     * onBtDeviceFound changes its flag to true.
     */
    private void addPairedBTDevices() {
        Set<BluetoothDevice> pairedDevices = this.mBtAdapter.getBondedDevices();
        for (BluetoothDevice bt : pairedDevices) {
            onBtDeviceFound(bt, false);
        }

    }

    /**
     * A device already in the map is not added again; only its flag is overwritten. For example, a
     * bonded adapter is first stored as false when discovery starts, then ACTION_FOUND sets it to
     * true, and notifyDataSetChanged turns its star online.
     */
    public void onBtDeviceFound(BluetoothDevice device, boolean isActiveDevice) {
        if (!activeDevices.containsKey(device)) {
            addBTDeviceToList(device);
        }
        activeDevices.put(device, isActiveDevice);
        mNewDevicesAdapter.notifyDataSetChanged();
    }

    /**
     * Skips null devices and named devices whose lowercase name contains "ios"; nameless devices
     * are kept. For example, "My iOS" is dropped and "OBDII" is listed. The map entry is still
     * written for skipped devices. The tip text is hidden once any row is added.
     */
    private void addBTDeviceToList(BluetoothDevice device) {
        if (device != null && (device.getName() != null &&
                !device.getName().toLowerCase().contains("ios") || device.getName() == null)) {
            this.mTipText.setVisibility(View.GONE);
            this.mNewDevicesAdapter.add(device);

        }

    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(Constants.TAG, "DeviceListFragment/onReceive: isVisible=" + isVisible());
            // Broadcasts that arrive while the fragment is not visible are dropped entirely,
            // including the finished event.
            if (isVisible()) {
                if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    Log.d(Constants.TAG, "DeviceListFragment/onReceive: DISCOVERY STARTED ");
                    // Добавляем ранее сопряженные устройства Bluetooth
                    addPairedBTDevices();
                } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Log.d(Constants.TAG, "DeviceListFragment/onReceive: FOUND " + device.getName() + ": " + device.getAddress());
                    // onBtDeviceFound(device, true) сам определяет - добавлять ли устройство в список
                    onBtDeviceFound(device, true);
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    // Scan for devices is done
                    Log.d(Constants.TAG, "DeviceListFragment/onReceive: DISCOVERY FINISHED");
                    onBtScanFinished();
                }
            }
        }
    };

    private void onBtScanFinished() {
        Log.d(Constants.TAG, "DeviceListFragment/onBtScanFinished()");
        setProgressBarIndeterminateVisibility(false);
        this.titleText.setText(R.string.startDeviceListSelectConverter);
        this.mScanButton.setVisibility(View.VISIBLE);
        // With no rows, the tip text explains that nothing was found.
        if (this.mNewDevicesAdapter.getCount() == 0) {
            this.mTipText.setVisibility(View.VISIBLE);
            this.mTipText.setText(R.string.startDeviceListNoDevicesNearby);
        } else {
            // Пытаемся определить - не добавлен ли в это число как приемник bradazo
            BluetoothDevice bradaZoDevice;
            int devicePosition = -1;
            // Looks for exactly one device whose lowercase name contains "bradazo", "obdii" or
            // "obdlink". Nameless devices are skipped. A second match resets the position to -1
            // and stops the loop, so no device is offered automatically. For example, if "OBDII"
            // and "bradazo-1" are both listed, nothing is offered.
            for (int i = 0; i < this.mNewDevicesAdapter.getCount(); i++) {
                BluetoothDevice device = this.mNewDevicesAdapter.getItem(i);
                String deviceName = device.getName();
                if (deviceName != null) {
                    deviceName = deviceName.toLowerCase();
                } else {
                    continue;
                }
                if (deviceName.contains("bradazo") || deviceName.contains("obdii") || deviceName.contains("obdlink")) {
                    if (devicePosition != -1) {
                        devicePosition = -1;
                        break;
                    }
                    devicePosition = i;
                }
            }

            // The automatic offer needs the single match to have been reported by this scan, not
            // just to be bonded. The get cannot return null, because every listed device was put
            // into the map by onBtDeviceFound.
            if (devicePosition != -1 && activeDevices.get(this.mNewDevicesAdapter.getItem(devicePosition))) {
                bradaZoDevice = this.mNewDevicesAdapter.getItem(devicePosition);
                String message = getString(R.string.connectToBradazoBTDevice) + " " + bradaZoDevice.getName();
                showConnectToBradazoDeviceDialog(getActivity(), bradaZoDevice, message);

            }
        }
    }

    private void showConnectToBradazoDeviceDialog(Context ctx, BluetoothDevice device, String message) {

        // Yes stops the receiver and discovery, hands the device to the host if still attached,
        // then closes both the confirmation and this list dialog. No cancels only the
        // confirmation, so the list stays open for another choice.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(ctx);
        builder.setMessage(message)
                .setPositiveButton(ctx.getString(R.string.labelYes), (d, id) -> {
                    this.shutdown();
                    if (getActivity() != null) {
                        ((DeviceListFragmentResult) getActivity()).onDeviceSelected(device);
                    }
                    d.dismiss();
                    this.dismiss();
                })
                .setNegativeButton(ctx.getString(R.string.labelNo), (d, id) -> {
                    d.cancel();
                });
        android.app.AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * The progress bar is shown while scanning and hidden otherwise. doDiscovery and
     * onBtScanFinished are the only callers.
     */
    private void setProgressBarIndeterminateVisibility(boolean isProgress) {
        this.mProgressBar.setVisibility(isProgress ? View.VISIBLE : View.GONE);
    }
}
