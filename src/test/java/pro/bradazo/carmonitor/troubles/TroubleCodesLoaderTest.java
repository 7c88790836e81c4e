/*
 * Checks TroubleCodesFragment's list for the last reported trouble codes. Stored and pending codes
 * are set through the two indicators, the dialog is shown in a plain FragmentActivity, and shown
 * turns the listed TroubleCode items into text rows, marking pending codes and codes without a
 * title. Online, the codes keep the order in which they were reported, with the pending one last;
 * offline, a reload lists the same codes with empty titles.
 */
package pro.bradazo.carmonitor.troubles;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pro.bradazo.carmonitor.Backend;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.indicators.FaultCodesIndicator;
import pro.bradazo.carmonitor.indicators.FaultCodesPendingIndicator;
import pro.bradazo.carmonitor.models.TroubleCode;
import pro.bradazo.carmonitor.ui.fragments.TroubleCodesFragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TroubleCodesLoaderTest {

    @Test
    public void theCarsCodesAreDescribedInTheirOrderWithThePendingOnesApartAndRawOffline() {
        Backend.signUp("cid@mail.example", "Cid");
        // as the car last reported them
        FaultCodesIndicator.updateLastFaults(Arrays.asList("P1234", "P0300"));
        FaultCodesPendingIndicator.updateLastFaults(Collections.singletonList("P0420"));
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TroubleCodesFragment dialog = new TroubleCodesFragment();
        dialog.show(activity.getSupportFragmentManager(), "troubles");
        // Waits until the view exists and all three codes are listed; the view check comes first
        // so shown never reads a missing view.
        Backend.await(() -> dialog.getView() != null && shown(dialog).size() == 3);
        assertEquals(Arrays.asList("P1234", "P0300", "P0420 pending"), shown(dialog));

        // offline, the reload lists the codes as read
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        dialog.getView().findViewById(R.id.workspaceDialogHeaderReload).performClick();
        // The rows are checked right after the click, with no wait.
        assertEquals(Arrays.asList("P1234 raw", "P0300 raw", "P0420 pending raw"), shown(dialog));
    }

    /** The listed codes, marked when pending and when shown without a description. */
    private static List<String> shown(TroubleCodesFragment dialog) {
        ListAdapter codes = ((ListView) dialog.getView().findViewById(R.id.workspaceDialogTroubleCodesList)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < codes.getCount(); i++) {
            TroubleCode code = (TroubleCode) codes.getItem(i);
            // For example, a pending code with an empty title gives "P0420 pending raw".
            rows.add(code.getCode() + (code.isPendingCode() ? " pending" : "") + (code.getTitle().isEmpty() ? " raw" : ""));
        }
        return rows;
    }
}
