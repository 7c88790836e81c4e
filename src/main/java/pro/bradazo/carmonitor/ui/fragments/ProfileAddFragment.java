/*
 * A retained dialog walks five catalogue steps held in the chosen array. Each step asks RestClient
 * for its list, filtered by the keys of the earlier picks. It then shows that list in a
 * ChooserFragment whose target is this fragment, with the step as request code. onActivityResult
 * stores the pick, clears the later picks, re-renders and opens the next step. After the last
 * step, createProfile sends the modification key and year. The profile id is saved, PROFILE_ADDED
 * is broadcast, and setProfile finishes the start or switch flow. Each request shows the progress
 * view, and both of its callbacks hide it again.
 */
package pro.bradazo.carmonitor.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.api.RestClient;
import pro.bradazo.carmonitor.api.entity.KeyValue;
import pro.bradazo.carmonitor.api.entity.RequestResult;
import pro.bradazo.carmonitor.api.entity.Response;
import pro.bradazo.carmonitor.api.entity.RetrofitErrorInfo;
import pro.bradazo.carmonitor.api.results.CreateProfileResult;
import pro.bradazo.carmonitor.api.results.SetProfileResult;
import pro.bradazo.carmonitor.api.results.VehicleInfoResult;
import pro.bradazo.carmonitor.helpers.AnalyticsSender;
import pro.bradazo.carmonitor.helpers.Utils;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.models.Profile;
import pro.bradazo.carmonitor.timeline.TimelineDataHelper;
import pro.bradazo.carmonitor.ui.activities.SplashScreenActivity;

import retrofit.Callback;
import retrofit.RetrofitError;

/**
 * Creates a vehicle profile from the server's catalogue: vendor, model, year, body and
 * modification are chosen in turn, each with ChooserFragment. Then it goes on like
 * ProfilesListFragment after a choice: in start mode (forSwitchProfile false) through the splash
 * screen, in switch mode by notifying the target ProfileFragment.
 */
public class ProfileAddFragment extends DialogFragment {

    public static final String TAG = ProfileAddFragment.class.getSimpleName();

    private static final String FOR_SWITCH_PROFILE_BUNDLE_KEY = "FOR_SWITCH_PROFILE";

    // Catalogue steps in order; each step is also the request code of its chooser.
    private static final int VENDOR = 0;
    private static final int AUTO = 1;
    private static final int YEAR = 2;
    private static final int BODY = 3;
    private static final int MODIFICATION = 4;

    /**
     * Indexed by the step constants, e.g. STEP_VIEW_IDS[YEAR] is the year row; its length of five
     * sizes chosen and stepViews.
     */
    private static final int[] STEP_VIEW_IDS = {R.id.profileAddVendor, R.id.profileAddAuto,
            R.id.profileAddYear, R.id.profileAddBody, R.id.profileAddModification};

    /**
     * chosen[i] is the pick of step i, or null while it is not made. render enables a row only
     * when the row before it is filled, so choose can read the earlier keys it needs.
     */
    private final KeyValue[] chosen = new KeyValue[STEP_VIEW_IDS.length];
    private final TextView[] stepViews = new TextView[STEP_VIEW_IDS.length];
    private View progressBar;
    private View createButton;

    /**
     * Read from the arguments in onCreate; without arguments it stays false, which means the start
     * flow.
     */
    private boolean forSwitchProfile = false;

    public static ProfileAddFragment factory(boolean forSwitchProfile) {

        Bundle args = new Bundle();
        // Put in the arguments bundle rather than a field, so the flag is still there when the
        // system recreates the fragment.
        args.putBoolean(FOR_SWITCH_PROFILE_BUNDLE_KEY, forSwitchProfile);

        ProfileAddFragment fragment = new ProfileAddFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The choices made so far survive configuration changes.
        setRetainInstance(true);

        if (getArguments() != null) {
            forSwitchProfile = getArguments().getBoolean(FOR_SWITCH_PROFILE_BUNDLE_KEY, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflating through a themed clone of the inflater applies the dialog style to the
        // layout's views.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.BradazoTheme_Dialog_Trobles);
        View v = inflater.cloneInContext(contextThemeWrapper).inflate(R.layout.fragment_profile_add, container, false);

        for (int i = 0; i < STEP_VIEW_IDS.length; i++) {
            // A final copy for the lambda; the same number indexes chosen and serves as the
            // chooser's request code.
            final int step = i;
            stepViews[i] = (TextView) v.findViewById(STEP_VIEW_IDS[i]);
            stepViews[i].setOnClickListener(view -> choose(step));
        }
        progressBar = v.findViewById(R.id.profileAddProgress);
        createButton = v.findViewById(R.id.profileAddCreate);
        createButton.setOnClickListener(view -> createProfile());

        // getDialog() is null when the fragment is not shown as a dialog. requestFeature has to
        // run before the dialog's content is set.
        if (getDialog() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        // Called after the views are bound, so choices kept across a configuration change show up
        // again.
        render();

        return v;
    }

    @Override
    public void onDestroyView() {

        // With a retained instance, destroying the view on a configuration change would otherwise
        // fire the dismiss message and remove the dialog.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    /**
     * A step can be chosen once the steps before it are; the profile is created after the last.
     */
    private void render() {
        for (int i = 0; i < stepViews.length; i++) {
            stepViews[i].setText(chosen[i] != null ? chosen[i].toString() : null);
            // Example: with the vendor and model picked, rows 0 to 2 are enabled. Row 3, body,
            // stays off because chosen[2] is still null.
            stepViews[i].setEnabled(i == 0 || chosen[i - 1] != null);
        }
        createButton.setEnabled(chosen[MODIFICATION] != null);
    }

    /**
     * Loads the list of one step, for the choices before it, and offers it in a chooser.
     */
    private void choose(final int step) {

        Callback<Response<VehicleInfoResult>> callback = new Callback<Response<VehicleInfoResult>>() {
            @Override
            public void success(Response<VehicleInfoResult> response, retrofit.client.Response response2) {
                hideProgress();
                if (response.getRequestResult() == RequestResult.SUCCESS) {
                    // The answer can come after the fragment is detached; then no chooser is
                    // shown.
                    if (getActivity() != null) {
                        // The target and the step as request code route the picked item back into
                        // onActivityResult.
                        ChooserFragment<KeyValue> chooserFragment = ChooserFragment.factory(response.getTypedAnswer());
                        chooserFragment.setTargetFragment(ProfileAddFragment.this, step);
                        chooserFragment.show(getFragmentManager(), ChooserFragment.TAG);
                    }
                } else {
                    onErrorResponse(response);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                hideProgress();
                // The transport error is turned into a Response, so the same toast path serves
                // both failure kinds.
                onErrorResponse(RetrofitErrorInfo.getResponseByRetrofitError(error));
            }
        };

        showProgress();
        RestClient client = RestClient.getInstance();
        // Models need the vendor key, years need the model, bodies need model and year, and
        // modifications need model, year and body. The default case is MODIFICATION.
        switch (step) {
            case VENDOR:
                client.getVehicleVendors(callback);
                break;
            case AUTO:
                client.getVehicleAutos(chosen[VENDOR].getKey(), callback);
                break;
            case YEAR:
                client.getVehicleYears(chosen[AUTO].getKey(), callback);
                break;
            case BODY:
                client.getVehicleBodies(chosen[AUTO].getKey(), chosen[YEAR].getKey(), callback);
                break;
            default:
                client.getVehicleModifications(chosen[AUTO].getKey(), chosen[YEAR].getKey(), chosen[BODY].getKey(), callback);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request codes 0 to 4 belong to the steps; other codes that reach this fragment are
        // ignored.
        if (resultCode == Activity.RESULT_OK && requestCode <= MODIFICATION) {
            chosen[requestCode] = (KeyValue) data.getSerializableExtra(ChooserFragment.SELECTED_ITEM_KEY);
            // A new choice voids the ones after it, e.g. another vendor clears the model.
            for (int i = requestCode + 1; i < chosen.length; i++) {
                chosen[i] = null;
            }
            render();

            // Example: a new year (2) clears body and modification, then opens the body chooser at
            // once. After the modification pick no chooser follows, and the create button becomes
            // enabled.
            if (requestCode < MODIFICATION) {
                choose(requestCode + 1);
            }
        }
    }

    private void createProfile() {

        showProgress();
        // The year key goes through Integer.parseInt, so it has to be a decimal integer, or a
        // NumberFormatException is thrown.
        RestClient.getInstance().createProfile(chosen[MODIFICATION].getKey(), Integer.parseInt(chosen[YEAR].getKey()),
                new Callback<Response<CreateProfileResult>>() {
                    @Override
                    public void success(Response<CreateProfileResult> response, retrofit.client.Response response2) {
                        hideProgress();
                        onProfileCreated(response);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        hideProgress();
                        onErrorResponse(RetrofitErrorInfo.getResponseByRetrofitError(error));
                    }
                });
    }

    private void onProfileCreated(Response<CreateProfileResult> response) {

        Log.d(TAG, "onProfileCreated");

        // On any other result the error toast is shown and nothing is saved or broadcast.
        if (response.getRequestResult() == RequestResult.SUCCESS) {

            CreateProfileResult result = response.getTypedAnswer();

            AnalyticsSender.profileAdded(chosen[VENDOR].toString(), chosen[YEAR].toString());

            // The id is stored before PROFILE_ADDED, whose handler loads the new profile's events.
            BradazoApp.getConfig().saveProfileId(result.getProfileId());
            BradazoApp.getConfig().saveFabricConsumption(result.getFabricConsumption());
            Utils.emitLocalEvent(BradazoApp.getInstance(), "pro.bradazo.carmonitor.BROADCAST.PROFILE_ADDED");

            // The saved id is a string; parseInt turns it into the int that setProfile and the
            // server calls take.
            setProfile(Integer.parseInt(result.getProfileId()));

        } else {

            onErrorResponse(response);
        }
    }

    /**
     * As ProfilesListFragment does after a choice: the profile and its engine are loaded, the
     * server is told, and then the start flow restarts through the splash screen or the target
     * fragment switches to the new profile.
     */
    private void setProfile(final int profileId) {

        // Sent without a callback, so nothing here waits for it or sees how it ends.
        RestClient.getInstance().getEngineInfo(String.valueOf(profileId), null);

        // The profile is handed to the config manager when it arrives; a failure is ignored. The
        // code below runs right away, not after this answer.
        RestClient.getInstance().getProfile(String.valueOf(profileId), new Callback<Response<Profile>>() {

            @Override
            public void success(Response<Profile> profileResponse, retrofit.client.Response response) {
                BradazoApp.getInstance().getConfigManager().onProfileUpdated(profileResponse.getTypedAnswer());
            }

            @Override
            public void failure(RetrofitError error) {
                // do nothing
            }
        });

        // Start mode waits for the server's answer before it moves on. Switch mode sends the
        // request and goes on without waiting.
        if (!forSwitchProfile) {

            showProgress();
            RestClient.getInstance().setProfile(profileId, new Callback<Response<SetProfileResult>>() {

                @Override
                public void success(Response<SetProfileResult> response, retrofit.client.Response response2) {
                    hideProgress();
                    if (response.getRequestResult() != RequestResult.SUCCESS) {
                        onErrorResponse(response);
                        return;
                    }
                    BradazoApp.getConfig().saveAvgConsumption(response.getTypedAnswer().getLastAverCons());
                    // By the time the answer arrives, the activity may be gone or finishing; then
                    // nothing is started.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        Intent intent = new Intent(getActivity(), SplashScreenActivity.class);
                        // NEW_TASK with CLEAR_TASK empties the task, so Back cannot return to the
                        // screens from before the new profile.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                        getActivity().finish();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    hideProgress();
                    onErrorResponse(RetrofitErrorInfo.getResponseByRetrofitError(error));
                }
            });

        } else {

            // The account now has more than one profile, so switching becomes possible.
            BradazoApp.getInstance().setMultiProfiledAccount(true);
            // Flags the timeline for reload, because the shown data belonged to the previous
            // profile.
            TimelineDataHelper.setNeedReload(true);

            // The server's answer is ignored, and the target switches at once without waiting for
            // it.
            RestClient.getInstance().setProfile(profileId, new Callback<Response<SetProfileResult>>() {

                @Override
                public void success(Response<SetProfileResult> response, retrofit.client.Response response2) {
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });

            // instanceof is false for a null target, so without a ProfileFragment target only the
            // dialog is dismissed.
            if (getTargetFragment() instanceof ProfileFragment) {
                ((ProfileFragment) getTargetFragment()).onSwitchProfile(profileId);
            }
            dismiss();
        }
    }

    private void onErrorResponse(Response response) {
        // Toasts need a context, so an answer arriving after the fragment is detached is dropped
        // silently.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), RetrofitErrorInfo.getErrorTextIdByResponse(response), Toast.LENGTH_SHORT).show();
        }
    }

    private void showProgress() {
        // progressBar is null until onCreateView has run, so an earlier call does nothing.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }
}
