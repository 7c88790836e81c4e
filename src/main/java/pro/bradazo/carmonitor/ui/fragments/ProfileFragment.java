/*
 * Shows a user's profile: the fragment is built with a profile id and an own-profile flag, loads
 * the profile through a loader with id R.id.profile_loader, and renders name, location, vehicle,
 * VIN, monthly fuel and money, an avatar and two gauges. onActivityCreated first renders any
 * retained profile and then starts the load when needed. onLoadFinished sends the response to
 * render, to an error toast, or to a logout that clears stored credentials and opens MainActivity.
 * Choosing another profile ends in onSwitchProfile, which writes the new id into the arguments
 * bundle and restarts the loader. Because the instance is retained, mProfile survives
 * configuration changes while onCreateView rebuilds the views.
 */
package pro.bradazo.carmonitor.ui.fragments;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.api.entity.RequestResult;
import pro.bradazo.carmonitor.api.entity.Response;
import pro.bradazo.carmonitor.api.entity.RetrofitErrorInfo;
import pro.bradazo.carmonitor.helpers.Utils;
import pro.bradazo.carmonitor.indicators.AvgFuelRate;
import pro.bradazo.carmonitor.loader.ProfileLoader;
import pro.bradazo.carmonitor.models.Profile;
import pro.bradazo.carmonitor.ui.activities.MainActivity;
import pro.bradazo.carmonitor.ui.components.VintageGauge;

/**
 * Displays either the own profile or another user's profile (by profile id).
 */
public class ProfileFragment extends Fragment implements HasTitle, HasProgressBar, LoaderManager.LoaderCallbacks<Response<Profile>> {

    private static final String TAG = ProfileFragment.class.getSimpleName();

    /**
     * Key of the profile id in the arguments bundle; onCreateLoader reads it from the bundle
     * passed to the loader, and onSwitchProfile overwrites it there.
     */
    public static final String PROFILE_ID_BUNDLE_KEY = "PROFILE_ID";
    /**
     * Read only in onCreate, where it decides whether this fragment has an options menu.
     */
    private static final String MY_PROFILE_BUNDLE_KEY = "MY_PROFILE";

    private static final int SWITCH_PROFILE_REQUEST_CODE = 1;

    /**
     * Last profile that render accepted; null until the first successful render, and kept across
     * rotations by the retained instance.
     */
    private Profile mProfile;
    /**
     * Zero means onActivityCreated starts no load at all.
     */
    private long mProfileId = 0;

    /**
     * Inflated view that render, bind and the show/hide methods search, so none of them may run
     * before onCreateView.
     */
    private View root;
    private ProgressBar progressBar;

    private Button copyToClipboard;

    private ImageView backgroundImage;

    private TextView vinTextView;

    /**
     * The id goes through toString and Long.parseLong, so a Long, an Integer or a numeric String
     * all work, for example "42" gives 42L; a non-numeric value throws NumberFormatException.
     */
    public static ProfileFragment factory(Object profileId, boolean myProfile) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle data = new Bundle();
        data.putLong(PROFILE_ID_BUNDLE_KEY, Long.parseLong(profileId.toString()));
        data.putBoolean(MY_PROFILE_BUNDLE_KEY, myProfile);
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProfileId = getArguments().getLong(PROFILE_ID_BUNDLE_KEY);
        boolean mMyProfile = getArguments().getBoolean(MY_PROFILE_BUNDLE_KEY);
        setRetainInstance(true);
        // Only the own profile gets the switch/new-profile menu.
        setHasOptionsMenu(mMyProfile);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.profile_menu, menu);
        // The switch item is visible only for accounts with several profiles.
        menu.findItem(R.id.switchProfile).setVisible(BradazoApp.getInstance().isMultiProfiledAccount());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean actionTaken = true;
        if (item.getItemId() == R.id.switchProfile) {
            DialogFragment dialogFragment = ProfilesListFragment.factory(true);
            // Both dialogs get this fragment as target with the same request code.
            dialogFragment.setTargetFragment(this, SWITCH_PROFILE_REQUEST_CODE);
            dialogFragment.show(getFragmentManager(), ProfilesListFragment.TAG);
        } else if (item.getItemId() == R.id.newProfile) {
            DialogFragment dialogFragment = ProfileAddFragment.factory(true);
            dialogFragment.setTargetFragment(this, SWITCH_PROFILE_REQUEST_CODE);
            dialogFragment.show(getFragmentManager(), ProfilesListFragment.TAG);
        } else {
            actionTaken = false;
        }
        // Returning false lets other handlers process items not matched here.
        return actionTaken;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.social_profile, null);
        progressBar = (ProgressBar) root.findViewById(R.id.progress);
        int groupColor = getResources().getColor(R.color.socialProfileGroup);
        ((ImageView) root.findViewById(R.id.socialProfileStatsIcon)).setColorFilter(groupColor);
        ((ImageView) root.findViewById(R.id.socialProfileLastMonthIcon)).setColorFilter(groupColor);

        vinTextView = (TextView)root.findViewById(R.id.socialProfileVin);


        backgroundImage = (ImageView)root.findViewById(R.id.backgroundImage);


        // Must follow inflation because it looks the button up in root; render later relies on
        // copyToClipboard being set.
        setupCopyToClipboardButton();

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Shows a retained profile right after a rotation; with mProfile null this does nothing.
        render(mProfile);
        // Loads on a fresh start or when nothing was retained, so a rotation with a retained
        // profile sends no request.
        if (savedInstanceState == null || mProfile == null) {
            if (mProfileId != 0) {
                if (BradazoApp.isNetworkAvailable("NETWORK_ACTION.DOWNLOAD")) {
                    hideContent();
                    showProgressBar();
                    // initLoader reuses an existing loader with this id, otherwise onCreateLoader
                    // builds one from the arguments.
                    getLoaderManager().initLoader(R.id.profile_loader, getArguments(), this);
                } else {
                    hideProgressBar();
                    hideContent();
                    Toast.makeText(getActivity(), R.string.errorCheckYourInternetConnectivity, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public void onSwitchProfile(long profileId) {
        Log.d(TAG, "onSwitchProfile");
        // Makes onCreateOptionsMenu run again so the switch item's visibility is re-evaluated.
        getActivity().invalidateOptionsMenu();
        if (BradazoApp.isNetworkAvailable("NETWORK_ACTION.DOWNLOAD")) {
            hideContent();
            showProgressBar();
            getArguments().putLong(ProfileFragment.PROFILE_ID_BUNDLE_KEY, profileId);
            // restartLoader drops the current loader and builds a new one from the updated
            // arguments, so the new id is requested.
            getLoaderManager().restartLoader(R.id.profile_loader, getArguments(), this);
        } else {
            Toast.makeText(getActivity(), R.string.errorCheckYourInternetConnectivity, Toast.LENGTH_SHORT).show();
        }
    }

    public void render(Profile profile) {
        // Ignores a null profile and does nothing while the fragment isn't attached.
        if (profile != null && isAdded()) {
            mProfile = profile;
              // Only null hides the field; an empty name goes to bind and is shown as "".
              if (profile.getFullname() == null) {
                root.findViewById(R.id.socialProfileFullname).setVisibility(View.GONE);
            } else {
                bind(R.id.socialProfileFullname, profile.getFullname(), "");
            }

            if (profile.getHometown() == null) {
                root.findViewById(R.id.socialProfileLocation).setVisibility(View.GONE);
            } else {
                bind(R.id.socialProfileLocation, profile.getHometown(), "");
            }
            // getVehicle must not be null here.
            bind(R.id.socialProfileVehicle, profile.getVehicle().getFullName(), "");

            // The VIN comes from local config, not from the profile, so it is the same whichever
            // profile is shown; loadVin must not return null.
            String vin = BradazoApp.getConfig().loadVin();

            if (vin.equals("unknown") || vin.equals("NODATA")) {
                vinTextView.setVisibility(View.GONE);
                copyToClipboard.setVisibility(View.GONE);
            } else {
                // The VIN is shown as the button's label; vinTextView is hidden in both branches.
                copyToClipboard.setText("VIN: " + BradazoApp.getConfig().loadVin());
                vinTextView.setVisibility(View.GONE);
                copyToClipboard.setVisibility(View.VISIBLE);

                Configuration config = getResources().getConfiguration();
                // In landscape the background image is stretched down to the bottom of the copy
                // button.
                if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) backgroundImage.getLayoutParams();
                    params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.socialProfileVinCopyButton);
                    backgroundImage.setLayoutParams(params);
                }
            }

            bind(R.id.socialProfileRecentFuel, profile.getMonthFuel(), "");
            // A null or empty amount is shown as "0.0".
            bind(R.id.socialProfileRecentMoney, profile.getFuelMoney(), "0.0");
            if (profile.getCurrency() != null) {
                // The string resource is the fallback only when the symbol is null or empty.
                bind(R.id.socialProfileCurrency, profile.getCurrency().getSymbol(), getString(R.string.socialProfileMyFuelMoney));
            }
            VintageGauge mFuelRateGauge = (VintageGauge) root.findViewById(R.id.socialProfileGaugeFuelRate);
            mFuelRateGauge.setColored(true);
            mFuelRateGauge.forbidBlinking();
            mFuelRateGauge.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            mFuelRateGauge.setMinValue(0);
            // Range is 4.5 times the stored consumption, truncated to int; for example 7.3 gives
            // 32.85, so the maximum is 32.
            mFuelRateGauge.setMaxValue((int) (4.5 * BradazoApp.getConfig().loadFabricConsumption()));

            String fuelRateString = profile.getFuelRate();
            // Null or empty becomes "0" so the parse always gets a number.
            if (fuelRateString == null || fuelRateString.length() == 0) {
                fuelRateString = "0";
            }
            float fuelRate = Utils.parseFloat(fuelRateString);
            // The gauge takes its value through the lp100km field of this holder.
            AvgFuelRate.EconomizerData quadroFuelRate = new AvgFuelRate.EconomizerData();
            quadroFuelRate.lp100km = fuelRate;
            // truncate to one decimal place for display
            fuelRate = (float) quadroFuelRate.lp100km;
            // Truncates toward zero, not rounding: 7.86 becomes 78.6, then 78, then 7.8.
            fuelRate = (int) (fuelRate * 10);
            fuelRate = fuelRate / 10;
            String economyMetrics = BradazoApp.getInstance().getResources().getString(R.string.fuelRateDimension);
            // The needle uses the untruncated rate while the label shows the truncated one, for
            // example "7.8 " plus the dimension string.
            mFuelRateGauge.setValue(quadroFuelRate, fuelRate + " " + economyMetrics);

            VintageGauge mSafetyGauge = (VintageGauge) root.findViewById(R.id.socialProfileGaugeSafety);
            mSafetyGauge.setColored(true);
            mSafetyGauge.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            mSafetyGauge.forbidBlinking();
            mSafetyGauge.setMinValue(0);
            mSafetyGauge.setMaxValue(100);
            // Sector bounds are fractions of the range: 0.5, then 0.75 plus half the arc delta
            // over 360, then 1.0; with an arc delta of 90 the middle bound is 0.75 + 0.125 =
            // 0.875.
            mSafetyGauge.setSectorSizes(50.0f / 100,
                    75.0f / 100 + (50.0f / 100) * mSafetyGauge.getArcDeltaDegree() / 360.0f,
                    100.0f / 100);
            Resources appResources = BradazoApp.getInstance().getResources();
            // Colours map in order to the three sectors set above.
            mSafetyGauge.setSectorColors(appResources.getColor(R.color.socialProfileSafety0_50),
                    appResources.getColor(R.color.socialProfileSafety50_75),
                    appResources.getColor(R.color.socialProfileSafety75_100));

            // The score is truncated to int and used as both gauge value and plural count, so 87.9
            // shows as 87 with the plural form for 87.
            int safety = (int) profile.getSafety();
            AvgFuelRate.EconomizerData quadroSafety = new AvgFuelRate.EconomizerData();
            quadroSafety.lp100km = safety;
            String safetyMetrics = BradazoApp.getInstance().getResources().getQuantityString(R.plurals.timelineSafetyScore, safety);
            mSafetyGauge.setValue(quadroSafety, safety + " " + safetyMetrics);
            String avatar = profile.getAvatar();
            // Falls back to the vehicle image; when both are missing the avatar view is left
            // unchanged.
            if (avatar == null || avatar.isEmpty()) {
                avatar = profile.getVehicle().getImage();
            }
            if (avatar != null && ! avatar.isEmpty()) {
                // Caching in memory and on disk spares a fresh download on each render.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheInMemory(true).cacheOnDisk(true)
                        .build();
                ImageLoader.getInstance().displayImage(avatar, (ImageView) root.findViewById(R.id.socialProfileAvatar), options);
            }
        }
    }

    /**
     * Sets the text of the TextView with this id inside root; ids that are missing or not
     * TextViews are skipped, and text that is null or whose toString is empty is replaced by
     * defaultText.
     */
    public void bind(int btnId, Object text, String defaultText) {
        View view = root.findViewById(btnId);
        if (view != null && view instanceof TextView) {
            Object o = text == null || text.toString().length() == 0 ? defaultText : text;
            ((TextView) view).setText(o.toString());
        }
    }


    /**
     * The click reads the VIN from config at that moment rather than from the button's label.
     */
    private void setupCopyToClipboardButton() {
        copyToClipboard = (Button)root.findViewById(R.id.socialProfileVinCopyButton);

        copyToClipboard.setOnClickListener(view -> {
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            String s = "vin";
            ClipData clip = ClipData.newPlainText(s, BradazoApp.getConfig().loadVin());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getContext(), R.string.copiedToClipboard, Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    public int getTitleId() {
        return R.string.profileFragmentTitle;
    }

    @Override
    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void showContent() {
        // One container toggles all profile content; the progress bar is outside it.
        root.findViewById(R.id.profileContent).setVisibility(View.VISIBLE);
    }

    @Override
    public void hideContent() {
        root.findViewById(R.id.profileContent).setVisibility(View.GONE);
    }

    @Override
    public Loader<Response<Profile>> onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "onCreateLoader()");
        Loader<Response<Profile>> profileLoader = null;
        if (id == R.id.profile_loader) {
            // Only R.id.profile_loader gets a loader, others get null; the id comes from args, so
            // the id written by onSwitchProfile takes effect.
            profileLoader = new ProfileLoader(getContext(), args.getLong(PROFILE_ID_BUNDLE_KEY));
        }
        return profileLoader;
    }


    @Override
    public void onLoadFinished(Loader<Response<Profile>> loader, Response<Profile> response) {
        Log.d(TAG, "onLoadFinished()");
        if (loader.getId() == R.id.profile_loader) {
            hideProgressBar();
            // On auth failure the token, profile id and current device are cleared, MainActivity
            // is started and the host activity finished; the response's error text is then shown.
            if (response.getRequestResult() == RequestResult.AUTH_FAILED) {
                BradazoApp.getConfig().saveToken(null);
                BradazoApp.getConfig().saveProfileId(null);
                BradazoApp.getConfig().clearCurrentDevice();
                Activity activity = getActivity();
                startActivity(new Intent(activity, MainActivity.class));
                activity.finish();
                Toast.makeText(getActivity(), response.getError().getText(), Toast.LENGTH_SHORT).show();
            } else if (response.getRequestResult() == RequestResult.SUCCESS) {
                // Content is made visible before the typed answer is rendered into it.
                showContent();
                render(response.getTypedAnswer());
            } else {
                // Any other result hides the content and shows the error text mapped from the
                // response.
                hideContent();
                Toast.makeText(getActivity(), RetrofitErrorInfo.getErrorTextIdByResponse(response), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Response<Profile>> loader) {
        Log.d(TAG, "onLoaderReset");
        if (loader.getId() == R.id.profile_loader) {
            // The loader's data is gone, so both the spinner and the content are hidden.
            hideProgressBar();
            hideContent();
        }
    }
}
