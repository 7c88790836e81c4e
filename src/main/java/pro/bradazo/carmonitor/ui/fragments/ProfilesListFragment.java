/*
 * Shows the account's profiles, fetched from the server, in a list dialog and makes the chosen one
 * current both locally and on the server. onStart lists profiles unless a retained list is cached;
 * onProfileListed then binds the list, auto-selects a sole profile or opens ProfileAddFragment,
 * and fetches the profile descriptions for storage. setProfile saves the id, starts the
 * engine-info and profile loads and calls the server's setProfile; onProfileSet stores the
 * returned values and moves the chosen description to the front of the stored list. The
 * forSwitchProfile argument separates the startup flow (events preload, splash restart,
 * add-profile screen, refresh menu) from switching profiles inside ProfileFragment. A counter
 * shared by the requests keeps a single ProgressDialogFragment up while any request that raised it
 * is pending.
 */
package pro.bradazo.carmonitor.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.api.RestClient;
import pro.bradazo.carmonitor.api.entity.KeyValue;
import pro.bradazo.carmonitor.api.entity.RequestResult;
import pro.bradazo.carmonitor.api.entity.Response;
import pro.bradazo.carmonitor.api.entity.RetrofitErrorInfo;
import pro.bradazo.carmonitor.api.results.GetEventsResult;
import pro.bradazo.carmonitor.api.results.GetProfileDescriptionsResult;
import pro.bradazo.carmonitor.api.results.ListProfilesResult;
import pro.bradazo.carmonitor.api.results.SetProfileResult;
import pro.bradazo.carmonitor.helpers.AnalyticsSender;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.models.Profile;
import pro.bradazo.carmonitor.models.ProfileDesc;
import pro.bradazo.carmonitor.timeline.TimelineDataHelper;
import pro.bradazo.carmonitor.ui.activities.MainActivity;
import pro.bradazo.carmonitor.ui.activities.SplashScreenActivity;

import retrofit.Callback;
import retrofit.RetrofitError;

public class ProfilesListFragment extends DialogFragment {

    public static final String TAG = ProfilesListFragment.class.getSimpleName();

    private static final String FOR_SWITCH_PROFILE_BUNDLE_KEY = "FOR_SWITCH_PROFILE";
    /**
     * Cached list from the last successful listing. It stays null until then and survives
     * configuration changes because the instance is retained, so onStart can rebind it instead of
     * fetching again.
     */
    private List<KeyValue> profiles;
    private ListView listView;

    /**
     * False for the startup flow and true when the dialog is opened to switch profiles. It is read
     * from the arguments in onCreate, so it is restored when the framework recreates the fragment.
     */
    private boolean forSwitchProfile = false;

    /**
     * Passing the flag through the arguments Bundle rather than a field setter lets the framework
     * restore it on recreation.
     */
    public static ProfilesListFragment factory(boolean forSwitchProfile) {

        Bundle args = new Bundle();
        args.putBoolean(FOR_SWITCH_PROFILE_BUNDLE_KEY, forSwitchProfile);

        ProfilesListFragment fragment = new ProfilesListFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps profiles, forSwitchProfile and progressDialogCount across
        // rotation, so pending network callbacks update the same object the new view uses.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        if (getArguments() != null) {

            forSwitchProfile = getArguments().getBoolean(FOR_SWITCH_PROFILE_BUNDLE_KEY, false);
        }
    }

    /**
     * A fresh adapter is built over the current profiles list on each call. ArrayAdapter uses each
     * KeyValue's toString() as the row text in simple_list_item_1.
     */
    private void bindProfilesToListView() {

        ArrayAdapter<KeyValue> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_1, profiles);
        listView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (!forSwitchProfile) {
        }

        // Inflating through a cloned inflater wrapped in the dialog theme styles this layout
        // independently of the host activity's theme.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.BradazoTheme_Dialog_Trobles);
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
        View v = localInflater.inflate(R.layout.start_profiles_list, container, false);

        v.setBackgroundResource(R.color.bradazoDialogTitleBlue);

        listView = (ListView) v.findViewById(R.id.startProfilesList);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {

                if (parent != null && parent.getAdapter() != null) {

                    ArrayAdapter<KeyValue> profileAdapter = (ArrayAdapter<KeyValue>) parent.getAdapter();
                    // The row's key holds the profile id as text and is parsed to an int for
                    // setProfile; a non-numeric key would throw NumberFormatException.
                    String profileId = profileAdapter.getItem(position).getKey();

                    AnalyticsSender.profileChosen();

                    setProfile(Integer.parseInt(profileId));
                }
            }
        });

        // getDialog() is null when the fragment is not shown as a dialog. requestFeature has to
        // run before the dialog's content view is set, which is why it is called here during view
        // creation.
        if (getDialog() != null) {

            Window window = getDialog().getWindow();
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        return v;
    }

    @Override
    public void onStart() {

        super.onStart();

        // The first start fetches from the server; a later start, such as after rotation with a
        // retained instance, only rebinds the cached list to the newly created ListView.
        if (profiles == null) {

            listProfiles();

        } else {

            bindProfilesToListView();
        }

        if (!forSwitchProfile) {
        }
    }

    @Override
    public void onDestroyView() {

        // Clearing the dismiss message keeps the retained dialog from being closed while its view
        // is torn down, for example on rotation.
        if (getDialog() != null && getRetainInstance()) {

            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    /**
     * For error code 3 the stored token, profile id and current device are wiped, and MainActivity
     * is started with CLEAR_TOP while the host activity finishes. In every case a toast with the
     * text mapped from the response is then shown if an activity is still attached.
     */
    private void onErrorResponse(Response response) {

        if (response.getError() != null && response.getError().getCode() == 3) {

            BradazoApp.getConfig().saveToken(null);
            BradazoApp.getConfig().saveProfileId(null);
            BradazoApp.getConfig().clearCurrentDevice();

            final Activity activity = getActivity();
            if (activity != null) {
                Intent intent = new Intent(activity, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                activity.finish();
            }
        }

        if (getActivity() != null) { // To guaranty exists

            Toast.makeText(getActivity(), RetrofitErrorInfo.getErrorTextIdByResponse(response), Toast.LENGTH_SHORT).show();
        }
    }

    private void onProfileSet(Response<SetProfileResult> response, int eventsCount) {

        Log.d(ProfilesListFragment.TAG, "onProfileSet");

        // On success the profile id returned by the server, not the one requested, is saved
        // together with the two consumption values.
        if (response.getRequestResult() == RequestResult.SUCCESS) {

            BradazoApp.getConfig().saveProfileId(Integer.toString(response.getTypedAnswer().getProfileId()));
            BradazoApp.getConfig().saveFabricConsumption(response.getTypedAnswer().getFabricConsumption());
            BradazoApp.getConfig().saveAvgConsumption(response.getTypedAnswer().getLastAverCons());

            try {

                JSONArray array;
                // An empty stored string starts from an empty array, so nothing is reordered and
                // "[]" is written back.
                String profileDescs = BradazoApp.getConfig().loadProfileDescs();

                if (!profileDescs.isEmpty())
                    array = new JSONArray(profileDescs);
                else array = new JSONArray();

                List<ProfileDesc> descs = ProfileDesc.generateProfileDescs(array);

                // The chosen description is swapped with the first one, not shifted to the front.
                // Example: stored ids [5, 7, 9] with 9 chosen become [9, 7, 5]. If no id matches,
                // the order is unchanged.
                for (int i = 0; i < descs.size(); ++i) {

                    if (descs.get(i).getId() == response.getTypedAnswer().getProfileId()) {

                        ProfileDesc tmp = descs.get(i);
                        descs.set(i, descs.get(0));
                        descs.set(0, tmp);
                        break;
                    }
                }

                array = new JSONArray();

                for (ProfileDesc profileDesc : descs)
                    array.put(profileDesc.getJSON());

                BradazoApp.getConfig().saveProfileDescs(array.toString());

                // Only the startup flow restarts the app at SplashScreenActivity with a cleared
                // task; when switching, the saved values are the whole effect.
                if (getActivity() != null && !getActivity().isFinishing()) {

                    if (!forSwitchProfile) {

                        Intent intent = new Intent(getActivity(), SplashScreenActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                        getActivity().finish();
                    }
                }

            } catch (JSONException e) {
                // A malformed stored string stops the work here, before the reordered list is
                // saved and before the splash restart; the id and consumption values saved above
                // remain.
                e.printStackTrace();
            }
        } else {

            onErrorResponse(response);
        }
    }

    private void setProfile(final int profileId) {

        // The id is saved locally before any request, so it is already current even if the later
        // server calls fail.
        BradazoApp.getConfig().saveProfileId(Integer.toString(profileId));

// LOAD ENGINE_INFO ASYNCHRONOUSLY
        RestClient.getInstance().getEngineInfo(String.valueOf(profileId), null);

// LOAD PROFILE ASYNCHRONOUSLY
        RestClient.getInstance().getProfile(String.valueOf(profileId), new Callback<Response<Profile>>() {

            @Override
            public void success(Response<Profile> profileResponse, retrofit.client.Response response) {

                Profile profile = profileResponse.getTypedAnswer();

                // A loaded profile is handed to the config manager; a failed load leaves the
                // stored state as it was.
                BradazoApp.getInstance().getConfigManager().onProfileUpdated(profile);
            }

            @Override
            public void failure(RetrofitError error) {
                // do nothing
            }
        });

        if (!forSwitchProfile) {

            // In the startup flow, the first 30 events from offset 0 are fetched before the
            // server's setProfile, which runs only if that fetch succeeds. The single
            // showProgressDialog call is balanced by one hide in whichever callback ends the
            // chain.
            final int eventsNeedToRequest = 30;

            showProgressDialog();
            RestClient.getInstance().getEvents(eventsNeedToRequest, 0, new Callback<GetEventsResult>() {

                @Override
                public void success(final GetEventsResult getEventsResult, retrofit.client.Response response) {

                    RestClient.getInstance().setProfile(profileId, new Callback<Response<SetProfileResult>>() {

                        @Override
                        public void success(Response<SetProfileResult> response, retrofit.client.Response response2) {

                            hideProgressDialog();

                            onProfileSet(response, getEventsResult.getEvents().size());
                        }

                        @Override
                        public void failure(RetrofitError error) {

                            hideProgressDialog();

                            onErrorResponse(RetrofitErrorInfo.getResponseByRetrofitError(error));
                        }
                    });
                }

                @Override
                public void failure(RetrofitError error) {

                    hideProgressDialog();

                    onErrorResponse(RetrofitErrorInfo.getResponseByRetrofitError(error));
                }
            });

        } else {

            // In the switching flow, the timeline is flagged for reload and setProfile runs
            // without a progress dialog. It passes -1 as the events count because this path
            // fetches no events.
            TimelineDataHelper.setNeedReload(true);

            RestClient.getInstance().setProfile(profileId, new Callback<Response<SetProfileResult>>() {

                @Override
                public void success(Response<SetProfileResult> response, retrofit.client.Response response2) {

                    onProfileSet(response, -1);
                }

                @Override
                public void failure(RetrofitError error) {

                }
            });
        }

        // The target fragment is told, and this dialog is dismissed right away without waiting for
        // the requests above. Their callbacks may arrive after dismissal, which is why
        // onProfileSet and onErrorResponse check for an attached activity before using it.
        if (getTargetFragment() != null && getTargetFragment() instanceof ProfileFragment) {

            ((ProfileFragment)getTargetFragment()).onSwitchProfile(profileId);

            this.dismiss();
        }
    }

    private void onProfileListed(Response<ListProfilesResult> response) {

        if (response.getRequestResult() == RequestResult.SUCCESS) {

            // Any count other than one, including zero, marks the account as multi-profiled. This
            // is set even when the activity is already finishing.
            BradazoApp.getInstance().setMultiProfiledAccount(response.getTypedAnswer().size() != 1);
        }

        if (getActivity() != null && !getActivity().isFinishing()) {

            if (response.getRequestResult() == RequestResult.SUCCESS) {

                profiles = response.getTypedAnswer();

                if (profiles != null && profiles.size() != 0) {

                    // In the startup flow a sole profile is selected without showing the list. Its
                    // description is requested through a one-element list built with an instance
                    // initializer.
                    if (profiles.size() == 1 && !forSwitchProfile) {

                        final int profileId = Integer.valueOf(profiles.get(0).getKey());

                        setProfile(profileId);
                        getProfileDescriptions(new ArrayList<Integer>(1) {

                            {
                                add(profileId);
                            }
                        });

                    } else {

                        bindProfilesToListView();

                        // Descriptions are requested for every listed profile, using the same
                        // numeric keys the list rows hold.
                        List<Integer> idsList = new ArrayList<>();

                        for (KeyValue profile : profiles)
                            idsList.add(Integer.valueOf(profile.getKey()));

                        Log.d("ProfilesListFragment/onProfileListed: received list, total: " + profiles.size());

                        getProfileDescriptions(idsList);
                    }

                } else {

                    // With no profiles, the startup flow swaps in ProfileAddFragment;
                    // commitAllowingStateLoss lets this run from a network callback after state
                    // has been saved. When switching, an empty result changes nothing.
                    if (!forSwitchProfile) {

                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.startFragmentContainer, new ProfileAddFragment())
                                .commitAllowingStateLoss();
                    }
                }

            } else {

                onErrorResponse(response);
            }
        }
    }

    private void listProfiles() {

        showProgressDialog();
        RestClient.getInstance().listProfiles(new Callback<Response<ListProfilesResult>>() {

            @Override
            public void success(Response<ListProfilesResult> listProfilesResultResponse, retrofit.client.Response response) {

                hideProgressDialog();
                onProfileListed(listProfilesResultResponse);
            }

            @Override
            public void failure(RetrofitError error) {

                hideProgressDialog();
                onErrorResponse(RetrofitErrorInfo.getResponseByRetrofitError(error));
                // A listing failure shows its toast and also closes this dialog.
                dismissAllowingStateLoss();
            }
        });

    }

    private void onProfileDescriptionsGotten(Response<GetProfileDescriptionsResult> response) {

        if (response.getRequestResult() == RequestResult.SUCCESS) {

            // The result's toString() is stored as the descriptions JSON that onProfileSet later
            // parses as a JSONArray.
            BradazoApp.getConfig().saveProfileDescs(response.getTypedAnswer().toString());

        } else {

            onErrorResponse(response);
        }
    }

    private void getProfileDescriptions(List<Integer> ids) {

        showProgressDialog();

        RestClient.getInstance().getProfileDescriptions(ids, new Callback<Response<GetProfileDescriptionsResult>>() {

            @Override
            public void success(Response<GetProfileDescriptionsResult> resultResponse, retrofit.client.Response response) {

                hideProgressDialog();

                onProfileDescriptionsGotten(resultResponse);
            }

            @Override
            public void failure(RetrofitError error) {

                hideProgressDialog();
                onErrorResponse(RetrofitErrorInfo.getResponseByRetrofitError(error));
            }
        });

    }

    /**
     * Counts the requests that called showProgressDialog and have not yet called
     * hideProgressDialog. Example: setProfile's events request plus getProfileDescriptions give 2.
     * The dialog appears at 1 and is dismissed only when the second callback brings the count back
     * to 0.
     */
    private int progressDialogCount = 0;

    private void showProgressDialog() {

        ++progressDialogCount;

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        ProgressDialogFragment fragment = (ProgressDialogFragment) fragmentManager.findFragmentByTag(ProgressDialogFragment.TAG);
        // Only the step from 0 to 1 shows a dialog, and only when no visible one is already
        // attached under ProgressDialogFragment.TAG.
        if (progressDialogCount == 1 && (fragment == null || !fragment.isVisible())) {

            Context ctx = getContext();
            ProgressDialogFragment.factory(ctx.getString(R.string.bradazo), ctx.getString(R.string.working), true).show(fragmentManager, ProgressDialogFragment.TAG);
        }
    }

    private void hideProgressDialog() {

        --progressDialogCount;

        // With no attached activity, dismissal is skipped, but the counter is still decremented so
        // later show/hide pairs stay balanced.
        if (getActivity() != null && progressDialogCount == 0) {

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

            ProgressDialogFragment fragment = (ProgressDialogFragment) fragmentManager.findFragmentByTag(ProgressDialogFragment.TAG);
            if (fragment != null) {

                fragment.dismissAllowingStateLoss();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        // The refresh item exists only in the startup flow.
        if (!forSwitchProfile) {

            inflater.inflate(R.menu.start_profiles_list, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        if (item.getItemId() == R.id.menuStartProfilesRefresh) {

            // Refresh fetches the list again; on success onProfileListed replaces the cached
            // profiles and rebinds or reselects.
            listProfiles();
            result = true;

        } else result = super.onOptionsItemSelected(item);

        return result;
    }
}
