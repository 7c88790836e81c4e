/*
 * Checks the saved account state first and sends the user to StartActivity or the wizard when
 * something is missing. Otherwise it builds four pages in a ViewPager joined to tabs. The pages
 * array is shared by the adapter and onPageShown, which sets the action bar title and reports the
 * page to analytics, both on each swipe and once at start. The menu opens settings or asks before
 * quitting, and a refused location permission asked for from the timeline is reported with a
 * toast.
 */
package pro.bradazo.carmonitor.ui.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.helpers.AnalyticsSender;
import pro.bradazo.carmonitor.helpers.Utils;
import pro.bradazo.carmonitor.ui.BradazoWizard;
import pro.bradazo.carmonitor.ui.fragments.HasTitle;
import pro.bradazo.carmonitor.ui.fragments.HelpFragment;
import pro.bradazo.carmonitor.ui.fragments.ProfileFragment;
import pro.bradazo.carmonitor.ui.fragments.RatingsFragment;
import pro.bradazo.carmonitor.ui.fragments.TimelineFragment;

/**
 * Main screen after sign-in: the timeline, ratings, help and own profile as pages, with settings
 * and quit in the menu.
 */
public class MainActivity extends BaseActivity {

    /**
     * The code TimelineTripHolder asks for the location permission with.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;

    /**
     * Page positions; they must match the order of the pages array, since onPageShown switches on
     * them.
     */
    private static final int PAGE_TIMELINE = 0;
    private static final int PAGE_RATINGS = 1;
    private static final int PAGE_HELP = 2;
    private static final int PAGE_PROFILE = 3;

    /**
     * Filled in onCreate and read by the adapter and onPageShown, with the array index equal to
     * the page position.
     */
    private Fragment[] pages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an account and a profile there is nothing to show; StartActivity leads to them.
        if (!BradazoApp.getConfig().hasToken() || !BradazoApp.getConfig().hasProfileId()) {
            Intent intent = new Intent(this, StartActivity.class);
            // NEW_TASK with CLEAR_TASK drops the whole current task, so Back cannot return to this
            // empty screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            // Returning stops onCreate from building pages for an activity that is already
            // finishing.
            return;
        }
        // The intro wizard comes first, once; it comes back here when done.
        if (!BradazoApp.getConfig().isWasWizard()) {
            startActivity(new Intent(this, BradazoWizard.class));
            finish();
            return;
        }

        AnalyticsSender.mainActivityCreated();

        setContentView(R.layout.activity_main);

        // After a recreation the fragment manager gives back the pages it kept; these instances
        // then only supply the titles.
        pages = new Fragment[]{
                new TimelineFragment(),
                new RatingsFragment(),
                new HelpFragment(),
                ProfileFragment.factory(BradazoApp.getConfig().loadProfileId(), true)
        };

        ViewPager pager = (ViewPager) findViewById(R.id.mainPager);
        pager.setAdapter(new PagesAdapter(getSupportFragmentManager()));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onPageShown(position);
            }
        });
        ((TabLayout) findViewById(R.id.mainTabs)).setupWithViewPager(pager);

        // onPageSelected is not called for the page shown first, so its title and analytics event
        // are set here.
        onPageShown(pager.getCurrentItem());
    }

    private void onPageShown(int position) {
        // Every page must implement HasTitle or this cast throws; for example, position 2 takes
        // its title from HelpFragment.
        getSupportActionBar().setTitle(((HasTitle) pages[position]).getTitleId());

        switch (position) {
            case PAGE_TIMELINE:
                AnalyticsSender.feedOpened();
                break;
            case PAGE_RATINGS:
                AnalyticsSender.ratingsOpened();
                break;
            case PAGE_HELP:
                AnalyticsSender.helpOpened();
                break;
            case PAGE_PROFILE:
                AnalyticsSender.profileOpened();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_screen, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks the item as handled; any other item goes on to the base class.
        if (item.getItemId() == R.id.menuMainSettings) {
            AnalyticsSender.settingsOpened();
            startActivity(new Intent(this, ConfigurationActivity.class));
            return true;
        } else if (item.getItemId() == R.id.menuMainQuit) {
            quit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * After a confirmation, force_exit keeps the app's managers, receivers and connection attempts
     * down until StartActivity runs again, and APP.EXIT makes BradazoApp stop them now.
     */
    private void quit() {
        AnalyticsSender.quitClicked();
        new AlertDialog.Builder(this)
                .setMessage(R.string.mainQuitQuestion)
                .setPositiveButton(R.string.labelYes, (dialog, which) -> {
                    AnalyticsSender.quitCommitted();
                    // apply writes to disk in the background but updates the in-memory preferences
                    // at once, so readers in this process see the flag before the broadcast is
                    // sent.
                    BradazoApp.getPreferences().edit().putBoolean("force_exit", true).apply();
                    Utils.emitLocalEvent(this, "pro.bradazo.carmonitor.BROADCAST_EVENT.APP.EXIT");
                    finish();
                })
                .setNegativeButton(R.string.labelNo, (dialog, which) -> AnalyticsSender.quitCancelled())
                .show();
    }

    /**
     * The trip map opens on the next tap once the permission is granted; a refusal is explained.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this request code is handled. An empty grantResults, which arrives when the request
        // is interrupted, counts as a refusal.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE
                && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            Toast.makeText(this, R.string.mainLocationPermissionDenied, Toast.LENGTH_LONG).show();
        }
    }

    private class PagesAdapter extends FragmentPagerAdapter {

        PagesAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only when the fragment manager holds no fragment for the
         * position yet.
         */
        @Override
        public Fragment getItem(int position) {
            return pages[position];
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tab labels use the same title ids as the action bar title in onPageShown.
            return getString(((HasTitle) pages[position]).getTitleId());
        }
    }
}
