package pro.bradazo.carmonitor.ui.activities;

import android.os.Bundle;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.ui.fragments.ProfileFragment;

/**
 * Another user's profile, opened from the ratings with the profile id in the PROFILE_ID extra.
 */
public class ProfileActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.frame);

        ProfileFragment fragment = ProfileFragment.factory(getIntent().getLongExtra(ProfileFragment.PROFILE_ID_BUNDLE_KEY, 0), false);
        setTitle(fragment.getTitleId());

        // The fragment is retained, so a recreated activity keeps the one already added.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, fragment)
                    .commit();
        }
    }
}
