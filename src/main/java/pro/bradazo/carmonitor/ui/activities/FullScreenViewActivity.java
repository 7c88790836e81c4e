/*
 * Shows a swipeable pager of full-screen images. The intent supplies the drawable ids and the
 * start page, and a small PagerAdapter makes one ImageView for each page the pager asks for and
 * removes it when the pager lets that page go.
 */
package pro.bradazo.carmonitor.ui.activities;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.ArrayList;

import pro.bradazo.carmonitor.R;

/**
 * Help pictures full screen: the drawable ids of the "pictures" extra as pages, starting at the
 * "position" extra.
 */
public class FullScreenViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The status bar and the action bar both go, so the picture gets the whole screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().hide();

        setContentView(R.layout.activity_fullscreen_view);

        // The extra must be present, since the adapter calls size() on this list to count the
        // pages.
        ArrayList<Integer> pictures = getIntent().getIntegerArrayListExtra("pictures");

        ViewPager pager = (ViewPager) findViewById(R.id.fullScreenViewPager);
        pager.setAdapter(new PicturesAdapter(pictures));
        // ViewPager clamps the position to the page range, so a position past the end opens the
        // last picture, and the default 0 opens the first.
        pager.setCurrentItem(getIntent().getIntExtra("position", 0));
    }

    private static class PicturesAdapter extends PagerAdapter {
        private final ArrayList<Integer> pictures;

        PicturesAdapter(ArrayList<Integer> pictures) {
            this.pictures = pictures;
        }

        @Override
        public int getCount() {
            return pictures.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the ImageView itself as the page key, so an identity check
            // is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page gets a new ImageView; FIT_CENTER scales the whole drawable into the view
            // while keeping its proportions.
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageResource(pictures.get(position));
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The key is the view made in instantiateItem, so it can be removed directly.
            container.removeView((View) object);
        }
    }
}
