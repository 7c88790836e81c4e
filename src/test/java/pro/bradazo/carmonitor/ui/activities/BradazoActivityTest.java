/*
 * Checks that BradazoActivity connects to the adapter whose address was saved last, shows the
 * car's values on the default workspace's first panel and stores the detected protocol. ObdHost
 * plays the adapter side and is unplugged once the activity has been destroyed.
 */
package pro.bradazo.carmonitor.ui.activities;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pro.bradazo.carmonitor.Backend;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.connection.ObdHost;
import pro.bradazo.carmonitor.db.DAO.PanelConfiguration;
import pro.bradazo.carmonitor.helpers.state.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BradazoActivityTest {

    @Test
    public void connectsToTheLastAdapterDetectsTheProtocolAndShowsTheCarsValues() throws Exception {
        ObdHost host = new ObdHost();
        // Saving ObdHost.MAC as the current device address makes it the adapter the activity
        // connects to.
        BradazoApp.getConfig().saveCurrentDeviceAddress(ObdHost.MAC);
        ActivityController<BradazoActivity> controller = Robolectric.buildActivity(BradazoActivity.class).setup();
        BradazoActivity activity = controller.get();
        host.deliverServiceIntents();

        // the default workspace's first panel: coolant and voltage numbers under the two gauges;
        // the car has no PID 42, so the voltage comes from the adapter's ATRV
        PanelConfiguration panel = activity.getWorkspaceAdapter().getPanelConfigurations().get(0);
        // Cells 2 and 3 of the first panel hold the coolant and voltage numbers.
        TextView coolant = (TextView) panel.getPanelCell(2).getCell().getView().findViewById(R.id.vis_block_value);
        TextView voltage = (TextView) panel.getPanelCell(3).getCell().getView().findViewById(R.id.vis_block_value);
        // Values arrive asynchronously, so both texts are polled until they read 83 and 12.6.
        Backend.await(() -> "83".equals(coolant.getText().toString()) && "12.6".equals(voltage.getText().toString()));
        assertTrue(coolant.isShown());
        assertEquals(4, State.getInstance(activity).getConnectionState());
        // the adapter's automatic search found CAN (ATDPN "A6")
        assertEquals("CORE_6", BradazoApp.getConfig().loadProtocol().getName());

        controller.pause().stop().destroy();
        host.unplug();
    }
}
