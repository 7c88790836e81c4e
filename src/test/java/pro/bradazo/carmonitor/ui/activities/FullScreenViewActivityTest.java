package pro.bradazo.carmonitor.ui.activities;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import pro.bradazo.carmonitor.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FullScreenViewActivityTest {

    @Test
    public void opensAtTheGivenPicture() {
        // The extras as HelpFragment's picture grid sends them.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullScreenViewActivity.class);
        intent.putIntegerArrayListExtra("pictures", new ArrayList<>(Arrays.asList(
                android.R.drawable.ic_menu_add, android.R.drawable.ic_menu_edit, android.R.drawable.ic_menu_delete)));
        intent.putExtra("position", 2);

        FullScreenViewActivity activity = Robolectric.buildActivity(FullScreenViewActivity.class, intent).setup().get();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.fullScreenViewPager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
    }
}
