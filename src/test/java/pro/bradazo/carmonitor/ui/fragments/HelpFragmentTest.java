/*
 * Hosts HelpFragment in a bare FragmentActivity and checks that its expandable list keeps only one
 * group open. It also checks that the first picture in the open group's grid starts
 * FullScreenViewActivity, and that the viewer shows the same drawable resource.
 */
package pro.bradazo.carmonitor.ui.fragments;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.ui.activities.FullScreenViewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpFragmentTest {

    @Test
    public void oneThemeIsOpenAtATimeAndItsPictureOpensFullScreen() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so its views can be found right after.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new HelpFragment()).commitNow();
        ShadowLooper.idleMainLooper();

        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.socialRatingsList);
        // Clicking the group row at position 1 expands it, and the looper is idled so the change
        // has applied before the check.
        list.performItemClick(list.getChildAt(1), 1, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(list.isGroupExpanded(1));
        // opening the first theme closes the second
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(list.isGroupExpanded(0));
        assertFalse(list.isGroupExpanded(1));

        GridView pictures = null;
        // Starts at row 1 because row 0 is the header of the open group, and walks down until a
        // row holds a visible grid.
        for (int i = 1; pictures == null || pictures.getVisibility() != View.VISIBLE; i++) {
            pictures = (GridView) list.getChildAt(i).findViewById(R.id.grid_view);
        }
        pictures.getChildAt(0).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        FullScreenViewActivity viewer = Robolectric.buildActivity(FullScreenViewActivity.class, opened).setup().get();
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.fullScreenViewPager);
        // Item 0 of the grid adapter is compared to the resource id the pager's first ImageView
        // drawable was created from.
        assertEquals(pictures.getAdapter().getItem(0), shadowOf(((ImageView) pager.getChildAt(0)).getDrawable()).getCreatedFromResId());
    }
}
