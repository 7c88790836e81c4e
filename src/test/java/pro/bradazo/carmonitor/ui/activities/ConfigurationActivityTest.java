/*
 * Three settings checks on ConfigurationActivity's preference screen, each reached through the
 * fragment in R.id.content and a preference found by its string key. Turning off the Wi-Fi
 * preference makes Utils.canNotToConnect return false while Wi-Fi is connected; a consumption
 * correction with only the real consumption entered leaves the manual coefficient unchanged; and a
 * fuel price entered by a new user prices the next uploaded trip.
 */
package pro.bradazo.carmonitor.ui.activities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import pro.bradazo.carmonitor.Backend;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.api.RestClient;
import pro.bradazo.carmonitor.helpers.Utils;
import pro.bradazo.carmonitor.ui.fragments.EnterFuelDialogFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationActivityTest {

    @Test
    public void untickingDoNotConnectOnWifiLetsTheAppConnectOnWifi() {
        ConfigurationActivity activity = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
        // Reports a connected Wi-Fi network, the case the preference is about.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // on Wi-Fi the app stays off the adapter by default
        assertTrue(Utils.canNotToConnect(activity));

        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.content);
        // A click toggles the preference, so this turns the default off.
        screen.findPreference(activity.getString(R.string.prefKeyNotConnectWhenWifi)).performClick();

        assertFalse(Utils.canNotToConnect(activity));
    }

    @Test
    public void aConsumptionCorrectionWithoutTheShownConsumptionKeepsTheCoefficient() {
        ConfigurationActivity activity = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
        // Read before the dialog so the result can be compared with it.
        float coefficient = BradazoApp.getConfig().loadManualConsumptionCoefficient();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.content);
        screen.findPreference(activity.getString(R.string.prefKeyManualCoefficient)).performClick();

        // only the real consumption is entered
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.real_fuel_rate)).setText("8");
        // Only the real consumption field is filled; the shown consumption stays empty.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the dialog to close, so the saved value is read after the positive button's
        // handling.
        Backend.await(() -> !dialog.isShowing());

        // A delta of 0 demands the exact same float.
        assertEquals(coefficient, BradazoApp.getConfig().loadManualConsumptionCoefficient(), 0);
    }

    @Test
    public void aNewUserSetsTheFuelPriceThatPricesTheNextTrip() {
        Backend.signUp("pim@mail.example", "Pim");
        BradazoApp.getConfig().saveProfileId(Backend.addProfile("1", 2016));
        ConfigurationActivity activity = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.content);
        // With no price saved yet, clicking the fuel cost preference opens the price dialog.
        screen.findPreference(activity.getString(R.string.prefKeyFuelCost)).performClick();

        // the user never set a price, and the price dialog opens
        FragmentManager fragments = activity.getSupportFragmentManager();
        // The fragment is added asynchronously, so the lookup by tag is repeated until it is
        // there.
        Backend.await(() -> fragments.findFragmentByTag(EnterFuelDialogFragment.TAG) != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) fragments.findFragmentByTag(EnterFuelDialogFragment.TAG)).getDialog();
        ((EditText) dialog.getCurrentFocus()).setText("45.5");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.await(() -> !dialog.isShowing());

        // 30 km on 2 l of fuel
        Backend.uploadTrip(30, 30);
        // The first event's cost is the price times the fuel: 45.5 × 2 l = 91, within 0.001.
        assertEquals(91, RestClient.getInstance().getEventsSync(1, 0).getEvents().get(0).getMoney(), 0.001);
    }
}
