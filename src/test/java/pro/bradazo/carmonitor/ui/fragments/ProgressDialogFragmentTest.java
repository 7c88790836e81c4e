/*
 * Shows a ProgressDialogFragment in a bare activity and checks that a back press on its dialog
 * leaves it showing.
 */
package pro.bradazo.carmonitor.ui.fragments;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProgressDialogFragmentTest {

    @Test
    public void backDoesNotCloseTheProgressWhileARequestRuns() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ProgressDialogFragment progress = ProgressDialogFragment.factory("Bradazo", "Working", true);
        progress.show(activity.getSupportFragmentManager(), ProgressDialogFragment.TAG);
        // Idled so the show transaction has run and getDialog() returns the dialog.
        shadowOf(Looper.getMainLooper()).idle();

        progress.getDialog().onBackPressed();
        assertTrue(progress.getDialog().isShowing());
    }
}
