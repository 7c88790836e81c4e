/*
 * Shows the car's event timeline in a RecyclerView and keeps it in step with a bound trip loader
 * service, the REST events API and several banner managers. The first page of 30 events is loaded
 * by downloadEvents, and later pages by the bottom-scroll listener, which uses the adapter's event
 * count as the offset; the isSyncing and isLoadingMore flags stop requests from overlapping. The
 * service is bound in onResume and unbound in onPause, and its replies arrive on mIncomingHandler,
 * which switches the loading and sync rows and calls updateState. updateState chooses newbie or
 * normal user mode, shows the retry button for an empty list and refreshes banner visibility. The
 * fragment is retained, so the adapter and the remote config task outlive view recreation.
 */
package pro.bradazo.carmonitor.ui.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.api.RestClient;
import pro.bradazo.carmonitor.api.entity.RequestResult;
import pro.bradazo.carmonitor.api.entity.RetrofitErrorInfo;
import pro.bradazo.carmonitor.api.results.GetEventsResult;
import pro.bradazo.carmonitor.db.RealmProvider;
import pro.bradazo.carmonitor.db.TripHolder;
import pro.bradazo.carmonitor.db.TripsHelper;
import pro.bradazo.carmonitor.helpers.BannerManager;
import pro.bradazo.carmonitor.helpers.CascoBannerManager;
import pro.bradazo.carmonitor.helpers.RateBannerManager;
import pro.bradazo.carmonitor.helpers.SoftUpdateManager;
import pro.bradazo.carmonitor.helpers.SoftUpdateManagerAdapter;
import pro.bradazo.carmonitor.helpers.TechnicalWorksManager;
import pro.bradazo.carmonitor.helpers.UserStateManager;
import pro.bradazo.carmonitor.helpers.Utils;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.helpers.state.State;
import pro.bradazo.carmonitor.models.Trip;
import pro.bradazo.carmonitor.services.TripLoaderService;
import pro.bradazo.carmonitor.timeline.LinearLayoutManager;
import pro.bradazo.carmonitor.timeline.OnBottomScrollListener;
import pro.bradazo.carmonitor.timeline.PauseOnScrollListener;
import pro.bradazo.carmonitor.timeline.ScrollDetector;
import pro.bradazo.carmonitor.timeline.TimelineAdapter;
import pro.bradazo.carmonitor.timeline.TimelineDataHelper;
import pro.bradazo.carmonitor.timeline.model.TimelineErrors;
import pro.bradazo.carmonitor.timeline.model.TimelineEvent;
import pro.bradazo.carmonitor.timeline.model.TimelineRecords;
import pro.bradazo.carmonitor.timeline.model.TimelineRegistration;
import pro.bradazo.carmonitor.timeline.model.TimelineTrip;
import pro.bradazo.carmonitor.ui.activities.BradazoActivity;
import pro.bradazo.carmonitor.ui.activities.MainActivity;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.Observable;

public class TimelineFragment extends Fragment implements ServiceConnection, HasTitle, HasProgressBar, TimelineAdapter.OnTimelineRowClickListener {
    private static final String TAG = TimelineFragment.class.getSimpleName();

    /**
     * Messenger to the bound service; it is null before onServiceConnected and after a disconnect,
     * and sendMessageToService drops messages while it is null.
     */
    private Messenger mService;
    /**
     * isSyncing guards the first-page download and hides the retry button while that download
     * runs; isLoadingMore guards the paging request made from the bottom-scroll listener.
     */
    private boolean isSyncing, isLoadingMore;
    TimelineAdapter adapter;
    RecyclerView recyclerView;
    private FloatingActionButton dashboard;
    private View view;
    /**
     * Remote config fetch task, kept across view recreation by the retained instance so that
     * onViewCreated can skip a second fetch once one has succeeded.
     */
    private Task<Void> fetchTask;
    private MyOnCompleteListener fetchCompleteListener;
    private BannerManager rateOrCascoBannerManager;
    private SoftUpdateManagerAdapter softUpdateManager;
    private TechnicalWorksManager technicalWorksManager;
    private UserStateManager userStateManager;

    private RecyclerView.OnScrollListener pauseOnScrollListener =
            new PauseOnScrollListener(BradazoApp.getInstance().imageLoader, true, true); //stop loading img when scrolling
    /**
     * Pages older events into the list when the scroll nears the bottom; the first argument is
     * passed through to OnBottomScrollListener unchanged.
     */
    private RecyclerView.OnScrollListener onBottomScrollListener = new OnBottomScrollListener(10, new OnBottomScrollListener.OnBottomListener() {
        @Override
        public void onBottom(int layoutManagerItemCount) {
            // While a page request is running, further bottom events are ignored, so the same
            // offset is never requested twice.
            if (!isLoadingMore) {
                List<TimelineEvent> events = adapter.getEvents();
                // An empty list, or a TimelineRegistration row as the last event, stops paging.
                if (events.size() != 0 && !(events.get(events.size() - 1) instanceof TimelineRegistration)) {
                    isLoadingMore = true;
                    adapter.addProgressBar();
                    // Asks for 30 events starting at the current event count; for example, with 30
                    // events shown, the next request covers offsets 30 to 59.
                    RestClient.getInstance().getEvents(30, adapter.getEventCount(), new Callback<GetEventsResult>() {
                        @Override
                        public void success(GetEventsResult getEventsResult, Response response) {
                            // The progress row is removed before the new events are appended, so
                            // the new rows go in below the existing events and not below a
                            // spinner.
                            adapter.removeProgressBar();
                            adapter.addEventsToBottom(TimelineDataHelper.convertFromGlobalEvents(getEventsResult.getEvents()));
                            isLoadingMore = false;
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            adapter.removeProgressBar();
                            isLoadingMore = false;
                            // The callback can arrive after the fragment has detached, and the
                            // toast needs an activity context.
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), RetrofitErrorInfo.getErrorTextIdByResponse(RetrofitErrorInfo.getResponseByRetrofitError(error)), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, false);
                }
            }
        }
    });

    /**
     * Lets UserStateManager insert or remove the welcome banner row in the adapter.
     */
    private UserStateManager.OnWelcomeShowListener onWelcomeShowListener = new UserStateManager.OnWelcomeShowListener() {
        @Override
        public void onShow() {
            adapter.addWelcomeBanner();
        }

        @Override
        public void onHide() {
            adapter.removeWelcomeBanner();
        }
    };

    /**
     * After each layout, pads the last banner so that it fills the space down to the bottom of the
     * parent when every row fits on screen, and removes that padding once the rows overflow.
     */
    private ViewTreeObserver.OnGlobalLayoutListener rvOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();

            // Walks every adapter position, but only positions with an attached view take part,
            // because findViewByPosition returns null for the rest.
            int childCount = llm.getItemCount();
            for (int i = 0; i < childCount; i++) {
                View view = llm.findViewByPosition(i);
                if (view != null) {
                    int viewType = llm.getItemViewType(view);
                    View nextView = llm.findViewByPosition(i + 1);
                    // A next view that is not laid out is passed to the banner check as -1.
                    int nextViewType = nextView == null ? -1 : llm.getItemViewType(nextView);
                    if (TimelineAdapter.isSomeBannerViewType(viewType) && !TimelineAdapter.isSomeBannerViewType(nextViewType)) {
                        // If banner is displayed and there are no other views cause it is last element, then
                        // we need to add space between top and banner at least for logo to be displayed
                        View parentOfRV = (View) recyclerView.getParent();
                        int parentOfRVHeight = parentOfRV.getHeight();
                        int rvHeight = recyclerView.getHeight();
                        // Worked example: with a parent 1000 px high and a RecyclerView 900 px
                        // high, a banner whose margin is 0 gets a bottom margin of 100 px.
                        RecyclerView.LayoutParams viewLP = (RecyclerView.LayoutParams) view.getLayoutParams();
                        int oldBottomMargin = viewLP.bottomMargin;
                        if (llm.allItemsAreCompletelyVisible()) {
                            // The margin is added only while it is 0, so repeated layout passes do
                            // not stack the difference again and again.
                            if (viewLP.bottomMargin == 0) {
                                viewLP.bottomMargin += parentOfRVHeight - rvHeight; // heightOfRV + topMargin + banner + bannerHeight + bottomMargin == parentHeight
                            }
                        } else {
                            viewLP.bottomMargin = 0;
                        }
                        // Only a changed margin asks for another layout pass; otherwise the list
                        // would be laid out again on every pass.
                        if (viewLP.bottomMargin != oldBottomMargin) {
                            view.setLayoutParams(viewLP);
                        }
                    }
                }
            }
            // Moves the RecyclerView's top edge back to 0 whenever banners are present.
            if (adapter.hasBanners()) {
                recyclerView.setTop(0); // preserve top bar in activity
            }
        }
    };

    // Handles replies from the trip loader service
    private Handler mIncomingHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 151: { // loader status
                    Log.d(Constants.TAG, TAG + ":handler - PAYMENTS.LOADER_STATUS: " + msg.obj);
                    // A status of 0 clears the loading row; when the engine state is also 0, it
                    // either shows the need-sync row (trips are still waiting for upload) or
                    // reloads the list from cache. Any other status replaces the need-sync row
                    // with the loading row.
                    if ((Integer) msg.obj == 0) {
                        if (State.getInstance(getContext()).getEngineState() == 0) {
                            if (hasTripsToUpload()) {
                                setNeedSync();
                            } else {
                                adapter.updateDataFromCache();
                                setNonNeedSync();
                                updateState();
                            }
                        }
                        setNonLoading();
                        break;
                    }
                    setNonNeedSync();
                    setLoading();
                    break;
                }
                case 152: { // last response
                    Log.d(Constants.TAG, TAG + ":handler - PAYMENTS.LAST_RESPONSE: " + msg.obj);
                    setNonLoading();
                    // When there is no internet, only a toast is shown, and the cached data is not
                    // reloaded.
                    if (msg.obj == RequestResult.NO_INTERNET) {
                        Toast.makeText(getActivity(), R.string.errorCheckYourInternetConnectivity, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // A success reply and any other non-offline reply both reload the list from
                    // cache and recompute the user mode and banners.
                    if (msg.obj == RequestResult.SUCCESS) {
                        adapter.updateDataFromCache();
                        updateState();
                        break;
                    }
                    adapter.updateDataFromCache();
                    updateState();
                    break;
                }
                default: {
                    Log.e(Constants.TAG, TAG + ":handleMessage() - unexpected message");
                    break;
                }
            }
            // Returning true marks every message as handled, including unexpected ones, which are
            // only logged.
            return true;
        }
    });
    /**
     * Sent as replyTo with every message, so the service can answer into mIncomingHandler.
     */
    private Messenger mMessenger = new Messenger(mIncomingHandler);


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(Constants.TAG, TAG + ":onCreateView()");
        // The root view is kept in a field, because the show and hide helpers look their widgets
        // up through it.
        view = inflater.inflate(R.layout.timeline, container, false);
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance is not created again when the activity is recreated, so the adapter
        // and fetchTask carry over to the new view.
        setRetainInstance(true);
        if (adapter == null) {
            adapter = new TimelineAdapter(this);
        }
        userStateManager = UserStateManager.getInstance();
    }

    /**
     * Builds the banner manager for whichever of the two remote config flags is enabled; its show
     * callback inserts the banner into the adapter and scrolls to it.
     */
    private void createRateOrCascoBannerManager(Bundle savedState) {
        FirebaseRemoteConfig config = BradazoApp.getInstance().getFirebaseRemoteConfig();

        // The flags are read here because createRateOrCascoBannerManager is only called after a
        // remote config fetch has succeeded or completed.
        if (config.getBoolean("show_casco_banner")) {
            Log.d(TAG, "createBannerManager(): CASCO");
            rateOrCascoBannerManager = new CascoBannerManager(new CascoBannerManager.OnCascoShowListener() {
                @Override
                public void onShow(CascoBannerManager cascoBannerManager) {
                    int pos = adapter.addCascoBanner(cascoBannerManager);
                    // Posting the scroll to a new Handler runs it after the adapter change has
                    // been handled, and a position of -1 means no banner was added, so there is
                    // nothing to scroll to.
                    if (pos != -1) {
                        new Handler().post(() -> recyclerView.getLayoutManager().scrollToPosition(pos));
                    }
                }

                @Override
                public void onHide() {
                    adapter.removeCascoBanner();
                }
            }, savedState, getActivity());
        }

        if (config.getBoolean("show_rate_banner")) {
            Log.d(TAG, "createBannerManager(): Rate");
            rateOrCascoBannerManager = new RateBannerManager(new RateBannerManager.OnRateShowListener() {
                @Override
                public void onShow(RateBannerManager rateBannerManager) {
                    int pos = adapter.addRateBanner(rateBannerManager);
                    if (pos != -1) {
                        new Handler().post(() -> recyclerView.getLayoutManager().scrollToPosition(pos));
                    }
                }

                @Override
                public void onHide() {
                    adapter.removeRateBanner();
                }
            }, savedState, getActivity());
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        dashboard = (FloatingActionButton) view.findViewById(R.id.dashboard_fab);
        recyclerView = (RecyclerView) view.findViewById(R.id.timelineEvents);

        // After view recreation the retained adapter is attached to the new RecyclerView, unless
        // it is already attached.
        if (recyclerView.getAdapter() != adapter) {
            recyclerView.setAdapter(adapter);
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), 1 /* vertical */, false));
        // This listener is removed in onDestroyView; without that, it would keep running against a
        // discarded RecyclerView.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(rvOnGlobalLayoutListener);

        // A successful earlier fetch lets the banner manager be built straight away; otherwise,
        // including after a failed fetch, config is fetched again and the manager is built when
        // the task completes.
        if (fetchTask != null && fetchTask.isSuccessful()) {
            createRateOrCascoBannerManager(savedInstanceState);
        } else {
            fetchCompleteListener = new MyOnCompleteListener(savedInstanceState) {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    super.onComplete(task);
                    // The task can complete after onDestroyView, which sets this flag, and then no
                    // manager is built for a view that no longer exists.
                    if (!isViewWasDestroyed()) {
                        createRateOrCascoBannerManager(getSavedState());
                    }
                }
            };
            fetchTask = Utils.fetchRemoteConfig().addOnCompleteListener(fetchCompleteListener);
        }

        // Both managers add or remove their banner rows through the adapter, and updateState later
        // asks them to update their visibility.
        softUpdateManager = new SoftUpdateManagerAdapter(new SoftUpdateManagerAdapter.OnSoftUpdateShowListener() {
            @Override
            public void onShow(SoftUpdateManager softUpdateManager) {
                adapter.addSoftUpdateBanner(softUpdateManager);
            }

            @Override
            public void onHide() {
                adapter.removeSoftUpdateBanner();
            }
        }, getActivity());

        technicalWorksManager = new TechnicalWorksManager(new TechnicalWorksManager.OnTechnicalWorksShowListener() {
            @Override
            public void onShow(TechnicalWorksManager technicalWorksManager) {
                adapter.addTechnicalWorksBanner(technicalWorksManager);
            }

            @Override
            public void onHide() {
                adapter.removeTechnicalWorksBanner();
            }
        }, getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        // The reload flag is cleared by a successful downloadEvents, so the events are fetched
        // once per pending reload.
        if (TimelineDataHelper.isNeedReload()) {
            downloadEvents();
        }
    }

    private void setNormalMode() {
        if (userStateManager != null) {
            userStateManager.setState(UserStateManager.State.NORMAL);
        }
    }

    private void setNewbieMode() {
        if (userStateManager != null) {
            userStateManager.setState(UserStateManager.State.NEWBIE);
        }
    }

    // Picks the user mode, shows the retry button for an empty timeline and refreshes banner visibility
    private void updateState() {
        Log.d(Constants.TAG, "updateVisibility()");
        // Without a MainActivity, for example while detached, nothing is updated.
        if(getMainActivity() != null) {
            boolean wasConnection = false;
            // Any cached TimelineTrip or TimelineErrors event counts as evidence of an earlier
            // connection.
            if (BradazoApp.loadTimelineEvents() != null) {
                for (TimelineEvent event : BradazoApp.loadTimelineEvents()) {
                    if (event instanceof TimelineTrip || event instanceof TimelineErrors) {
                        wasConnection = true;
                        break;
                    }
                }
            }
            // Newbie mode is chosen only when there is no such event, the list is not empty, no
            // trips are waiting for upload and the engine state is not 1; every other case is
            // normal mode.
            if (!wasConnection && adapter.getEvents().size() != 0) {
                if (hasTripsToUpload()) { // timeline is not empty but has trips only offline
                    setNormalMode();
                } else if (State.getInstance(getContext()).getEngineState() == 1) {
                    setNormalMode();
                } else {
                    setNewbieMode();
                }
            } else {
                setNormalMode();
            }

            // An empty list outside a download shows the retry button in place of the content.
            if (adapter.getEvents().size() == 0 && !isSyncing) {
                hideContent();
                hideProgressBar();
                showDownloadButton();
                showDashboard();
            }

            // A null manager is skipped; the rate or casco manager stays null until remote config
            // has been fetched, and also when both flags are off.
            for (BannerManager bannerManager : Arrays.asList(new BannerManager[]{rateOrCascoBannerManager, technicalWorksManager, softUpdateManager})) {
                if (bannerManager != null) {
                    bannerManager.updateVisibility();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every listener and binding set up in onResume is undone in onPause, so pause and resume
        // can repeat without stacking listeners.
        userStateManager.onResumeFragment(dashboard, onWelcomeShowListener);

        initDashboardImage();
        updateState();
        bindService();
        recyclerView.addOnScrollListener(onBottomScrollListener);
        recyclerView.addOnScrollListener(pauseOnScrollListener);
        // On Lollipop and newer, the button's centre is passed as cx and cy. For example, left 900
        // and right 1060 give cx = 980. Older versions use a fade transition instead.
        dashboard.setOnClickListener((final View v) -> {
            Intent intent = new Intent(getActivity(), BradazoActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Integer cx = (dashboard.getLeft() + dashboard.getRight()) / 2;
                Integer cy = (dashboard.getTop() + dashboard.getBottom()) / 2;
                intent.putExtra("cx", cx);
                intent.putExtra("cy", cy);
                startActivity(intent);
            } else {
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.fade_out, R.anim.hold);
            }
        });
        // Scrolling up shows the dashboard button, except in newbie mode.
        recyclerView.setOnTouchListener(new ScrollDetector(getMainActivity()) {
            @Override
            public void onScrollUp() {
                if (userStateManager.getState() != UserStateManager.State.NEWBIE) {
                    showDashboard();
                }
            }

            @Override
            public void onScrollDown() {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int firstVisible = layoutManager.findFirstVisibleItemPosition();
                int lastVisible = layoutManager.findLastVisibleItemPosition();
                int totalCount = layoutManager.getItemCount();

                // Worked example: rows 3 to 7 visible gives 5. With 20 rows in total the button
                // hides; with 5 rows, which all fit on screen, it stays.
                int visibleCount = lastVisible - firstVisible + 1;
                if (visibleCount < totalCount) {
                    hideDashboard();
                }
            }
        });

        view.findViewById(R.id.retryButton).setOnClickListener((final View v) -> {
            downloadEvents();
        });

        // Brings the driving and connecting rows in line with the shared state, since changes made
        // while paused were not received.
        if (State.getInstance(getContext()).getEngineState() == 1) {
            setDriving(false);
        } else {
            setNonDriving();
        }

        State state = State.getInstance(getContext());
        switch (state.getConnectionState()) {
            case 3:
                setConnectingToEcu();
                break;
            default:
                setNonConnectingToEcu();
        }

    }

    /**
     * Download the last 30 timeline events. On failure a retry button is shown
     */
    private void downloadEvents() {
        // A call made while a download is running is ignored.
        if (!isSyncing) {
            isSyncing = true;
            showProgressBar();
            hideContent();
            hideDownloadButton();
            try {
                // Requests the first page of 30 events, at offset 0.
                RestClient.getInstance().getEvents(30, 0, new Callback<GetEventsResult>() {
                    @Override
                    public void success(GetEventsResult getEventsResult, Response response) {
                        isSyncing = false;
                        // Clearing the flag stops onStart from downloading again.
                        TimelineDataHelper.setNeedReload(false);
                        // A new adapter replaces the old one, and onCreate's check does not run
                        // again for this retained instance, so this field stays the adapter in
                        // use.
                        adapter = new TimelineAdapter(TimelineFragment.this);
                        recyclerView.setAdapter(adapter);
                        showContent();
                        hideProgressBar();
                        updateState();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        isSyncing = false;
                        // On failure the retry button and the dashboard are shown, and the content
                        // stays hidden.
                        showDownloadButton();
                        hideProgressBar();
                        showDashboard();
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), RetrofitErrorInfo.getErrorTextIdByResponse(RetrofitErrorInfo.getResponseByRetrofitError(error)), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } catch (NumberFormatException e) {
                Log.e(Constants.TAG, TAG + ":downloadEvents()", e);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        userStateManager.onPauseFragment();
        // The unregister message is sent before unbinding, while the messenger still reaches the
        // service.
        unbindService();
        recyclerView.removeOnScrollListener(pauseOnScrollListener);
        recyclerView.removeOnScrollListener(onBottomScrollListener);
        recyclerView.setOnTouchListener(null);
        dashboard.setOnClickListener(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (rateOrCascoBannerManager != null) {
            // Only the rate or casco manager saves state; the bundle returns to it through
            // onViewCreated's savedInstanceState.
            rateOrCascoBannerManager.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (fetchCompleteListener != null) {
            // Marks the pending fetch listener as stale and drops its bundle, so a late fetch
            // completion does nothing.
            fetchCompleteListener.onDestroyView();
        }
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(rvOnGlobalLayoutListener);
        // Detaches the retained adapter from the RecyclerView that is about to be discarded;
        // onViewCreated attaches it to the next one.
        recyclerView.setAdapter(null);
    }

    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    @Override
    public int getTitleId() {
        return R.string.timelineFragmentTitle;
    }

    // whether the current profile has trips that are not uploaded yet
    private boolean hasTripsToUpload() {
        boolean z = false;
        if (getContext() != null) {
            Realm tripsRealm = RealmProvider.getTripsRealm(getContext());
            try {
                String currentProfileId = BradazoApp.getConfig().loadProfileId();

                // Counts only the trips of the profile whose id is loaded from config.
                z = TripsHelper.getNotUploadedCount(tripsRealm, currentProfileId) > 0;
            } finally {
                tripsRealm.close();
            }
        }
        return z;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mService = new Messenger(service);
        // The register message is sent first, so the service knows where to reply before the
        // status request arrives.
        Message msg = Message.obtain(null, 101); // register client
        msg.replyTo = mMessenger;
        sendMessageToService(msg);

        sendMessageToService(Message.obtain(null, 151)); // request loader status
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Losing the connection clears the messenger and binds again at once.
        mService = null;
        bindService();
    }

    private void bindService() {
        // Binds through the application context; BIND_AUTO_CREATE starts the service if it is not
        // running.
        Context ctx = getActivity().getApplication();
        Intent intent = new Intent(ctx, TripLoaderService.class);
        ctx.bindService(intent, this, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
    }

    private void unbindService() {
        Context ctx = getActivity().getApplication();
        Message msg = Message.obtain(null,
                100); // unregister client
        msg.replyTo = mMessenger;
        sendMessageToService(msg);

        ctx.unbindService(this);
    }

    public void sendMessageToService(Message msg) {
        try {
            // replyTo is set on every message, so callers do not have to set it.
            msg.replyTo = mMessenger;
            if (mService != null) {
                mService.send(msg);
            }
        } catch (RemoteException e) {
            Log.e(Constants.TAG, TAG + ":sendMessageToService() - exeption=" + e.getMessage());
        }
    }

    // If we are connected to OBD - dashboard should be in on state. Otherwise is in off state
    private void initDashboardImage() {
        // Connection state 4 gets the "on" icon, and every other state gets the "off" icon; the
        // button is then shown in either case.
        if (State.getInstance(getContext()).getConnectionState() == 4) {
            turnOnDashboard();
        } else {
            turnOffDashboard();
        }

        showDashboard();
    }

    /**
     * The dashboard helpers check for null, because some callers can run before onViewCreated has
     * found the button.
     */
    public void showDashboard() {
        if (dashboard != null) {
            dashboard.show();
        }
    }

    public void hideDashboard() {
        if (dashboard != null) {
            dashboard.hide();
        }
    }

    public void turnOnDashboard() {
        if (dashboard != null) {
            dashboard.setImageResource(R.drawable.ic_dashboard_on);
        }
    }

    public void turnOffDashboard() {
        if (dashboard != null) {
            dashboard.setImageResource(R.drawable.ic_dashboard_off);
        }
    }

    public void setDriving(final boolean isJustStarted) {
        // The driving row starts at the held trip's start time, or at the current time when no
        // trip is held.
        Trip trip = TripHolder.getInstance(getContext()).getTrip();
        if (trip != null) {
            adapter.setDriving(trip.getTimeStart());
        } else {
            adapter.setDriving(new Date());
        }
        // Only a fresh start scrolls to the top; onResume passes false, so restoring the state
        // keeps the scroll position.
        if (isJustStarted) {
            recyclerView.getLayoutManager().scrollToPosition(0);
        }

        updateState();
    }

    /**
     * Positions 0 to 2 count as the top of the list.
     */
    private boolean checkTimelineIsOnTop() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        return layoutManager.findFirstVisibleItemPosition() <= 2;
    }

    public void setDriving() {
        setDriving(true);
    }

    public void setNonDriving() {
        adapter.setNonDriving(true);
    }

    public void setConnectingToEcu() {
        // Checked before the adapter inserts the connecting row, so the list jumps back to the top
        // only for a user who was already there.
        boolean wasOnTop = checkTimelineIsOnTop();
        adapter.setConnecting();
        if (wasOnTop) {
            recyclerView.scrollToPosition(0);
        }
    }

    public void setNonConnectingToEcu() {
        adapter.setNonConnecting(true);
    }

    public void setNeedSync() {
        // The same top check as for the connecting row, taken before the need-sync row is
        // inserted.
        boolean wasOnTop = checkTimelineIsOnTop();
        adapter.setNeedSync();
        updateState();
        if (wasOnTop) {
            recyclerView.scrollToPosition(0);
        }
    }

    public void setNonNeedSync() {
        adapter.setNonNeedSync(true);
    }

    private void setLoading() {
        // Reads the top position before the loading row is added, so a user scrolled further down
        // keeps their place.
        boolean wasOnTop = checkTimelineIsOnTop();
        adapter.setLoading();
        if (wasOnTop) {
            recyclerView.scrollToPosition(0);
        }
    }

    private void setNonLoading() {
        adapter.setNonLoading(true);
    }

    @Override
    public void showProgressBar() {
        // These helpers use the view kept from onCreateView, so they must not be called before it
        // is created.
        view.findViewById(R.id.progress).setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressBar() {
        view.findViewById(R.id.progress).setVisibility(View.GONE);
    }

    @Override
    public void showContent() {
        view.findViewById(R.id.timelineContent).setVisibility(View.VISIBLE);
        // Showing or hiding the content also shows or hides the dashboard button.
        showDashboard();
    }

    @Override
    public void hideContent() {
        view.findViewById(R.id.timelineContent).setVisibility(View.GONE);
        hideDashboard();
    }

    private void showDownloadButton() {
        view.findViewById(R.id.retryButton).setVisibility(View.VISIBLE);
    }

    private void hideDownloadButton() {
        view.findViewById(R.id.retryButton).setVisibility(View.GONE);
    }

    /**
     * Renders the given view to a PNG, then opens a share chooser with that image file and the
     * text; the title is filled in with whatBy.
     */
    private void shareImageWithText(View view, String whatBy, String text) {
        String title = getString(R.string.shareMessageTitle, whatBy);
        Observable<Void> observable = Utils.getViewToPNGObservable(view);
        observable.subscribe((Void aVoid) -> {
            startActivity(Intent.createChooser(Utils.getSharingIntent(Utils.getTmpImgFile(), text), title));
        }, (Throwable throwable) -> {
        });
    }

    @Override
    public void onShareTripClickListener(TimelineTrip trip, View tripView) {
        // The event date goes into the trip label as day and month; for example, the 5th of March
        // becomes "05.03".
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM", Locale.getDefault());
        Date date = new Date(trip.getEventTime());
        String tripWithDate = getString(R.string.trip, dateFormat.format(date));
        shareImageWithText(tripView, getString(R.string.byTrip), getString(R.string.shareGeneralMessageSingle, tripWithDate));
    }

    @Override
    public void onShareRecordsClickListener(TimelineRecords records, View recordsView) {
        String what, text;

        // Exactly one record uses the singular strings; any other count, zero included, uses the
        // plural ones.
        if (records.getRecords().size() == 1) {
            what = getString(R.string.byRecord);
            text = getString(R.string.shareGeneralMessageSingle, getString(R.string.record));
        } else {
            what = getString(R.string.byRecords);
            text = getString(R.string.shareGeneralMessageMultiply, getString(R.string.records));
        }
        shareImageWithText(recordsView, what, text);
    }

    @Override
    public void onShareErrorsClickListener(TimelineErrors errors, View errorsView) {
        // Singular strings are used only for exactly one DTC; solved errors and new errors each
        // use their own pair of labels.
        boolean single = errors.getDtcs().size() == 1;
        String what, whatBy, text;

        if (errors.isSolved()) {
            whatBy = getString(single ? R.string.bySolvedError : R.string.bySolvedErrors);
            what = getString(single ? R.string.solvedError : R.string.solvedErrors);
        } else {
            whatBy = getString(single ? R.string.byNewError : R.string.byNewErrors);
            what = getString(single ? R.string.newError : R.string.newErrors);
        }

        text = getString(single ? R.string.shareGeneralMessageSingle : R.string.shareGeneralMessageMultiply, what);

        shareImageWithText(errorsView, whatBy, text);
    }

    /**
     * Carries the saved bundle from onViewCreated until the remote config task completes, and
     * records whether the view has been destroyed in the meantime.
     */
    private static class MyOnCompleteListener implements OnCompleteListener<Void> {
        private boolean viewWasDestroyed;
        private Bundle savedState;

        MyOnCompleteListener(Bundle savedState) {
            this.savedState = savedState;
            viewWasDestroyed = false;
        }

        /**
         * Subclasses call this first and then do the real work.
         */
        @Override
        public void onComplete(@NonNull Task<Void> task) {
            // no op
        }

        boolean isViewWasDestroyed() {
            return viewWasDestroyed;
        }

        Bundle getSavedState() {
            return savedState;
        }

        void onDestroyView() {
            viewWasDestroyed = true;
            savedState = null;
        }
    }
}
