/*
 * Tests the dashboard workspace of BradazoActivity and the config that stores it. The first test
 * connects to an ObdHost at a saved address, replaces a cell's indicator through the
 * availableIndicatorsFragment dialog, recreates the activity and checks that the change survives
 * into the saved workspace. The second test saves eleven one-cell panels and reads them back in
 * order. Both helpers idle the main looper before each lookup, because the dialog's views appear
 * only after queued work has run.
 */
package pro.bradazo.carmonitor.ui.activities;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import pro.bradazo.carmonitor.Backend;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.connection.ObdHost;
import pro.bradazo.carmonitor.db.DAO.PanelConfiguration;
import pro.bradazo.carmonitor.helpers.state.State;
import pro.bradazo.carmonitor.ui.visualizators.CellVisualizator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WorkspaceActivityTest {

    @Test
    public void aCellGivenAnotherIndicatorOnTheDashboardIsKeptInTheWorkspace() throws Exception {
        ObdHost host = new ObdHost();
        // Saved before the activity is built, so its setup already finds the address.
        BradazoApp.getConfig().saveCurrentDeviceAddress(ObdHost.MAC);
        ActivityController<BradazoActivity> controller = Robolectric.buildActivity(BradazoActivity.class).setup();
        BradazoActivity activity = controller.get();
        host.deliverServiceIntents();
        // cells can be edited once the car is connected
        Backend.await(() -> State.getInstance(activity).getConnectionState() == 4 && host.values.containsKey(1017));

        // long press on the coolant cell, "replace", the throttle position, shown as a gauge
        PanelConfiguration panel = activity.getWorkspaceAdapter().getPanelConfigurations().get(0);
        // This is cell index 2 of the first panel, and the long press opens the dialog that list()
        // looks up.
        panel.getPanelCell(2).getCell().getView().performLongClick();
        // the open dialog closes when the screen stops, and opens again on return
        list(activity);
        controller.pause().stop().start().resume();
        // This second long press, made after resume, is the one the choices below act on.
        panel.getPanelCell(2).getCell().getView().performLongClick();
        // Clicks row 1 of the dialog's list; the same dialog tag then carries the indicator list,
        // which list() fetches again.
        choose(activity, 1);
        String throttle = activity.getString(activity.getApp().getIndicatorsHolder().getIndicatorById(1017).getTitle());
        ListView indicators = list(activity);
        // Rows begin with the indicator's title, so a prefix match on the localized title of 1017
        // finds its row, and the loop stops at the first match.
        for (int i = 0; i < indicators.getCount(); i++) {
            if (((String) indicators.getItemAtPosition(i)).startsWith(throttle)) {
                choose(activity, i);
                break;
            }
        }
        // Row 0 of the next list is the display chosen for the cell, and the saved cell is later
        // expected to use CellVisualizator.GAUGE.
        choose(activity, 0);

        // the dashboard built again, as when night mode turns on, shows its panels
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().getWorkspaceAdapter().getPanelConfigurations().get(0).getPanelCell(2).isCellInitialized());

        controller.pause().stop().destroy();
        // Read from the config after destroy, which shows the edit was persisted and not only held
        // in memory.
        PanelConfiguration.PanelCell saved = BradazoApp.getConfig().loadWorkspace().get(0).getPanelCell(2);
        assertEquals(1017, saved.getIndicatorId());
        assertEquals(CellVisualizator.GAUGE, saved.getCellVisualizator());
        host.unplug();
    }

    @Test
    public void aWorkspaceOfElevenPanelsComesBackInItsOrder() throws Exception {
        // the app's start events run, as on a phone, so none is left for the next test's app
        shadowOf(Looper.getMainLooper()).idle();
        // Each panel has one cell whose indicator id is 1000 plus its index, so panel i must come
        // back holding 1000+i; for example, panel 10 holds 1010.
        List<PanelConfiguration> panels = new ArrayList<>();
        for (int i = 0; i < 11; i++) {
            panels.add(PanelConfiguration.factory("{\"cells\": [{\"indicatorId\": " + (1000 + i) + "}]}"));
        }
        BradazoApp.getConfig().saveWorkspace(panels);

        List<PanelConfiguration> loaded = BradazoApp.getConfig().loadWorkspace();
        for (int i = 0; i < 11; i++) {
            assertEquals(1000 + i, loaded.get(i).getPanelCell(0).getIndicatorId());
        }
    }

    /**
     * Idles the looper, then returns the list inside the dialog tagged
     * availableIndicatorsFragment; if no such dialog is shown, getView() is called on null.
     */
    private static ListView list(BradazoActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("availableIndicatorsFragment");
        return (ListView) dialog.getView().findViewById(R.id.workspaceDialogAvailableIndicatorsList);
    }

    /**
     * Looks the list up again on every call, because the dialog's content changes after each
     * click.
     */
    private static void choose(BradazoActivity activity, int position) {
        list(activity).performItemClick(null, position, 0);
    }
}
