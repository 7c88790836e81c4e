/*
 * Reacts to Bluetooth adapter state broadcasts by recording in shared preferences whether the
 * adapter was switched on by this app, and asks for a one-time connection attempt whenever the
 * adapter reaches the on state. The "bt_our_state" flag is read once and then cleared on both on
 * and off, so it only ever describes the next on or off transition.
 */
package pro.bradazo.carmonitor.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.connection.ConnectionManager;
import pro.bradazo.carmonitor.helpers.Utils;
import pro.bradazo.carmonitor.helpers.log.Log;

public class BluetoothStatusReceiver extends BroadcastReceiver {
    private static final String TAG = BluetoothStatusReceiver.class.getSimpleName();

    public BluetoothStatusReceiver(){ }

    @Override
    public void onReceive(Context context, Intent intent) {

        if(intent != null && intent.getAction() != null && intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

            SharedPreferences prefs = BradazoApp.getPreferences();
            boolean isOurAction = prefs.getBoolean("bt_our_state", false);

            // With Integer.MIN_VALUE as the default, a missing extra matches no adapter state, so
            // no preference changes and no connection request follow.
            int currentState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
            Log.d(Constants.TAG, TAG + " isOurAction = " + isOurAction + ", currentState = " + currentState);

            if(currentState == BluetoothAdapter.STATE_OFF) {
                // Turning the adapter off resets all three flags, so nothing about who enabled it
                // carries over to the next power-on.
                prefs.edit()
                        .remove("bt_our_state")
                        .remove("bt_enable_by_us")
                        .remove("bt_enabled_for_connect")
                        .apply();
            }
            else if(isOurAction && currentState == BluetoothAdapter.STATE_ON) {
                prefs.edit()
                        .remove("bt_our_state")
                        .putBoolean("bt_enable_by_us", true)
                        .apply();
            }
            else if(!isOurAction && currentState == BluetoothAdapter.STATE_ON) {
                prefs.edit()
                        .remove("bt_our_state")
                        .putBoolean("bt_enable_by_us", false)
                        .apply();
            }

            // Both STATE_ON branches above leave "bt_enabled_for_connect" untouched, so the value
            // read here is the one stored before this broadcast. Setting "force_exit" suppresses
            // the connection request.
            if(currentState == BluetoothAdapter.STATE_ON
                    && !BradazoApp.getPreferences().getBoolean("force_exit", false)) {

                boolean enabledForConnect = prefs.getBoolean("bt_enabled_for_connect", false);
                Utils.sendConnectionIntentByReason(context.getApplicationContext(), ConnectionManager.ConnectionReason.CONNECT_ONCE, enabledForConnect);
            }

        }

    }
}
