package pro.bradazo.carmonitor.ui.activities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.helpers.Utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationActivityTest {

    @Test
    public void untickingDoNotConnectOnWifiLetsTheAppConnectOnWifi() {
        ConfigurationActivity activity = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // on Wi-Fi the app stays off the adapter by default
        assertTrue(Utils.canNotToConnect(activity));

        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.content);
        screen.findPreference(activity.getString(R.string.prefKeyNotConnectWhenWifi)).performClick();

        assertFalse(Utils.canNotToConnect(activity));
    }
}
