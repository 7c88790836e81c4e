/*
 * Drives SplashScreenActivity through its three StepViews for bluetooth, converter and computer,
 * using an ObdHost for the adapter side. On setup the bluetooth step has passed and the converter
 * step is active while device discovery runs. The test then sends the discovery-started broadcast,
 * picks the first listed device and confirms the dialog, and only afterwards lets the host deliver
 * its service intents. It ends by checking that the computer step passed, that the reported error
 * codes and the device address were stored, and that MainActivity was started once the controller
 * was torn down.
 */
package pro.bradazo.carmonitor.ui.activities;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import pro.bradazo.carmonitor.Backend;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.connection.ObdHost;
import pro.bradazo.carmonitor.ui.components.StepView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Test
    public void goesThroughItsThreeStepsToTheMainScreenWithTheChosenAdapter() throws Exception {
        ObdHost host = new ObdHost();
        ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        SplashScreenActivity activity = controller.get();
        // Runs the tasks posted during setup so the step views have reached their states before
        // they are asserted.
        shadowOf(Looper.getMainLooper()).idle();
        StepView bluetooth = (StepView) activity.findViewById(R.id.splashscreenBluetooth);
        StepView converter = (StepView) activity.findViewById(R.id.splashscreenConverter);
        StepView computer = (StepView) activity.findViewById(R.id.splashscreenComputer);
        assertEquals(StepView.Step.PASSED, bluetooth.getStep());
        assertEquals(StepView.Step.ACTIVE, converter.getStep());

        // the device list's scan has started; the OS announces it, and the paired adapter is listed
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // The broadcast is sent by hand, and the looper is idled so receivers run before the
        // device list is read.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        shadowOf(Looper.getMainLooper()).idle();
        ListView devices = (ListView) activity.getSupportFragmentManager().findFragmentByTag("DeviceListFragment")
                .getView().findViewById(R.id.startDeviceList);
        // Position 0 is the first listed device, and clicking it opens the dialog whose positive
        // button confirms the choice.
        devices.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Service intents queued so far are delivered only now, so the connection work starts
        // after the device has been chosen.
        host.deliverServiceIntents();
        Backend.await(activity::isFinishing);
        assertEquals(StepView.Step.PASSED, computer.getStep());
        // The host's codes are stored as one comma-joined string.
        assertEquals("P0133,P0300", BradazoApp.getPreferences().getString("splash_screen_errors", null));
        assertEquals(ObdHost.MAC, BradazoApp.getConfig().loadCurrentDeviceAddress());

        controller.pause().stop().destroy();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Called last, after every step and assertion that needs the host.
        host.unplug();
    }
}
