package pro.bradazo.carmonitor.ui.fragments;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.ui.activities.FullScreenViewActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpFragmentTest {

    @Test
    public void listsTheQuestionsAndOpensAPictureFullScreen() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new HelpFragment()).commitNow();
        ShadowLooper.idleMainLooper();

        // the themes of raw/questions_en; opening the first shows its first question with a picture
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.socialRatingsList);
        assertEquals(4, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Connecting the adapter", ((TextView) list.getChildAt(0).findViewById(R.id.helpGroupTitle)).getText().toString());
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("How do I connect the adapter?", ((TextView) list.getChildAt(1).findViewById(R.id.quesitonName)).getText().toString());

        GridView pictures = (GridView) list.getChildAt(1).findViewById(R.id.grid_view);
        pictures.getChildAt(0).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        FullScreenViewActivity viewer = Robolectric.buildActivity(FullScreenViewActivity.class, opened).setup().get();
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.fullScreenViewPager);
        assertEquals(R.drawable.ic_star_online, shadowOf(((ImageView) pager.getChildAt(0)).getDrawable()).getCreatedFromResId());
    }
}
