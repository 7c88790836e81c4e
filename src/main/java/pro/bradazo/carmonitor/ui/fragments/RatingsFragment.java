/*
 * Shows three leaderboards (fastest, most enduring, safest) in an expandable list and fetches them
 * with a loader. onCreate keeps the fragment instance across configuration changes and builds the
 * adapter and image options once. onCreateView binds the views, and onActivityCreated shows any
 * retained ratings, starting the loader only when there is nothing to show. onLoadFinished routes
 * each result: an auth failure clears stored credentials and returns to MainActivity, and success
 * passes the data to setRatings, which updates the header date and the adapter. The scroll and
 * child-click listeners are attached in onResume and removed in onPause, so they only act while
 * the fragment is resumed.
 */
package pro.bradazo.carmonitor.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.text.DateFormat;
import java.util.Date;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.api.entity.RequestResult;
import pro.bradazo.carmonitor.api.entity.Response;
import pro.bradazo.carmonitor.api.entity.RetrofitErrorInfo;
import pro.bradazo.carmonitor.helpers.Utils;
import pro.bradazo.carmonitor.loader.RatingsLoader;
import pro.bradazo.carmonitor.models.Ratings;
import pro.bradazo.carmonitor.models.Ratings.ScoreTable;
import pro.bradazo.carmonitor.models.Ratings.ScoreTableItem;
import pro.bradazo.carmonitor.ui.activities.MainActivity;
import pro.bradazo.carmonitor.ui.activities.ProfileActivity;

public class RatingsFragment extends Fragment implements HasTitle, HasProgressBar,
        LoaderManager.LoaderCallbacks<Response<Ratings>> {
    private static final String TAG = RatingsFragment.class.getSimpleName();

    private ExpandableListView ratingsList;
    private View root;
    private DisplayImageOptions displayImageOptions;
    private ImageLoader imageLoader;
    private PauseOnScrollListener pauseOnScrollListener;
    private RatingsAdapter mRatingsAdapter;
    private TextView headerTextView;
    private ProgressBar progressBar;
    private int mLimit = 3; // Максимальное отображаемое значени рейтинга
    private Ratings ratings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, the ratings field and the adapter survive rotation, so
        // onActivityCreated can show them again without a new request.
        setRetainInstance(true);
        mRatingsAdapter = new RatingsAdapter();

        // resetViewBeforeLoading clears a recycled avatar view, so it does not show the previous
        // row's picture while the new image loads.
        displayImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true).build();

        imageLoader = ImageLoader.getInstance();
        // Both flags are true, so image loading pauses during a plain scroll and also during a
        // fling.
        pauseOnScrollListener = new PauseOnScrollListener(imageLoader, true, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with a null parent, so the root's layout params are not taken
        // from the container.
        root = inflater.inflate(R.layout.social_ratings, null);
        ratingsList = (ExpandableListView) root.findViewById(R.id.socialRatingsList);
        progressBar = (ProgressBar) root.findViewById(R.id.progress);
        headerTextView = (TextView) root.findViewById(R.id.socialRatingsDateTitle);

        ImageView dateTitleIconView = (ImageView) root.findViewById(R.id.socialRatingsDateTitleIcon);
        dateTitleIconView.setColorFilter(getResources().getColor(R.color.socialRatingsDateTitle));

        ratingsList.setAdapter(mRatingsAdapter);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After rotation the retained ratings field still holds the last data and is shown at
        // once; on first creation it is null and setRatings does nothing.
        setRatings(ratings);
        // Loads on first creation or when nothing was retained. On rotation with data,
        // savedInstanceState and ratings are both non-null, so no request is made.
        if (savedInstanceState == null || ratings == null) {
            if (BradazoApp.isNetworkAvailable("NETWORK_ACTION.DOWNLOAD")) {
                hideContent();
                showProgressBar();
                // initLoader reuses a loader that already has this id and delivers its last result
                // instead of starting a new load.
                getLoaderManager().initLoader(R.id.ratings_loader, null, this);
            } else {
                hideProgressBar();
                hideContent();
                Toast.makeText(getActivity(), R.string.errorCheckYourInternetConnectivity, Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        ratingsList.setOnScrollListener(pauseOnScrollListener);

        ratingsList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPos, int itemPos, long l) {
                Ratings.ScoreTableItem scoreTableItem =
                        mRatingsAdapter.getChild(groupPos, itemPos);
                // A position of -1 marks a row that does not open a profile. Any other row opens
                // ProfileActivity with that profile's id.
                if (scoreTableItem.getPosition() != -1) {
                    Intent intent = new Intent(getActivity(), ProfileActivity.class);
                    intent.putExtra("PROFILE_ID", scoreTableItem.getProfile().getProfileId());
                    startActivity(intent);
                }
                // Returning false reports the click as not consumed.
                return false;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        ratingsList.setOnChildClickListener(null);
        ratingsList.setOnScrollListener(null);
    }

    private void setRatings(Ratings ratings) {
        // Null data is ignored, and so is a call while detached, because formatDate needs
        // getActivity(). The header view is null until onCreateView has run.
        if (ratings != null && getActivity() != null) {
            this.ratings = ratings;
            if (headerTextView != null)
                headerTextView.setText(formatDate(ratings.getTimestamp()));

            mRatingsAdapter.refreshRatings(ratings);
        }
    }

    private String formatDate(long timestamp) {
        // Uses the medium date format of the device locale. The timestamp goes to new Date, which
        // reads it as milliseconds since the epoch.
        DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(getActivity());
        String date = dateFormat.format(new Date(timestamp));

        return getActivity().getString(R.string.socialRatingsDateTitle, date);
    }

    /**
     * Each group is one score table, and its children are that table's rows. The groups are
     * rebuilt whenever refreshRatings is called.
     */
    public class RatingsAdapter extends BaseExpandableListAdapter {

        /**
         * Starts as an empty array, so the list has zero groups until the first ratings arrive.
         */
        private ScoreGroup[] scoreGroups = new ScoreGroup[0];

        /**
         * Replaces the score groups with those of the given ratings.
         */
        public void refreshRatings(final Ratings ratings) {
            // The array order fixes group positions 0, 1 and 2, which getGroup, getChild and the
            // child-click handler index into.
            scoreGroups = new ScoreGroup[]{
                    new ScoreGroup(ratings.getFastest(), R.string.socialRatingsGroupFastest, R.drawable.ic_social_fastest),
                    new ScoreGroup(ratings.getMostEnduring(), R.string.socialRatingsGroupMostEnduring, R.drawable.ic_social_duration),
                    new ScoreGroup(ratings.getSafest(), R.string.socialRatingsGroupSafest, R.drawable.ic_social_safest)
            };
            // Makes the list rebuild its rows from the new groups.
            notifyDataSetChanged();

        }

        @Override
        public int getGroupCount() {
            return scoreGroups.length;
        }

        @Override
        public int getChildrenCount(int i) {
            return getGroup(i).scoreTable.getScoreTableItems().size();
        }

        @Override
        public ScoreGroup getGroup(int i) {
            return scoreGroups[i];
        }

        @Override
        public ScoreTableItem getChild(int i, int i2) {
            return getGroup(i).scoreTable.getScoreTableItems().get(i2);
        }

        @Override
        public long getGroupId(int i) {
            // Every group and child id is 0, which fits hasStableIds returning false.
            return 0;
        }

        @Override
        public long getChildId(int i, int i2) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int i, boolean b, View view, ViewGroup viewGroup) {
            // A recycled row is reused as is. Every field below is set again, so none of the old
            // group's content remains.
            if(view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.social_ratings_group, null);
            }
            final ScoreGroup group = getGroup(i);

            ImageView groupIcon = (ImageView)view.findViewById(R.id.socialRatingsGroupIcon);
            final View shareView = view.findViewById(R.id.share);
            groupIcon.setColorFilter(getContext().getResources().getColor(R.color.socialRatingsGroupTitle));
            groupIcon.setImageResource(group.iconId);
            ((TextView)view.findViewById(R.id.socialRatingsGroupName)).setText(group.subtitleId);
            ((TextView)view.findViewById(R.id.socialRatingsGroupDimension)).setText(group.scoreTable.getDimension());

            // Each group expands as its header is drawn, so all groups stay open.
            ratingsList.expandGroup(i);

            final ScoreTable scoreTable = group.scoreTable;

            ScoreTableItem myItem = null;

            // Looks for the row whose profile id equals the stored profile id. Only that row's
            // group gets a share button.
            for(ScoreTableItem item: scoreTable.getScoreTableItems()) {
                if (item.getProfile().getProfileId() == Integer.parseInt(BradazoApp.getConfig().loadProfileId())) {
                    myItem = item;
                    break;
                }
            }

            if(myItem != null) {
                shareView.setVisibility(View.VISIBLE);
                // This final copy lets the click lambda capture the matching row.
                final ScoreTableItem finalMyItem = myItem;
                shareView.setOnClickListener(view1 -> {
                    // The text is filled with the user's position, the group's name, the value and
                    // the table's dimension.
                    String text = getString(R.string.shareRatingText, finalMyItem.getPosition(), getString(group.subtitleId), finalMyItem.getValue(), scoreTable.getDimension());
                    String title = getString(R.string.shareMessageTitle, getString(R.string.byRating));
                    startActivity(Intent.createChooser(Utils.getSharingIntent(text), title));
                });
            } else {
                // Hidden explicitly because a recycled header may have shown the button for
                // another group.
                shareView.setVisibility(View.GONE);
            }

            return view;
        }

        @Override
        public View getChildView(int i, int i2, boolean b, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.social_ratings_item, null);
            }

            ScoreGroup scoreGroup = getGroup(i);
            // Fills the row only for an index inside the table; otherwise the view keeps whatever
            // content it had.
            if (i2 < scoreGroup.scoreTable.getScoreTableItems().size()) {
                ScoreTableItem ratingsItem = getChild(i, i2);
                TextView position = ((TextView) view.findViewById(R.id.socialRatingsItemPosition));
                TextView name = ((TextView) view.findViewById(R.id.socialRatingsItemName));
                TextView value = ((TextView) view.findViewById(R.id.socialRatingsItemValue));
                view.findViewById(R.id.socialRatingsItemValue).setVisibility(View.VISIBLE);
                // With mLimit at 3, a row at position 7 shows the suspension-points layout and a
                // row at position 2 hides it.
                if (ratingsItem.getPosition() > mLimit){
                    view.findViewById(R.id.suspensionPointsLayout).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.suspensionPointsLayout).setVisibility(View.GONE);
                }
                ImageView avatar = (ImageView) view.findViewById(R.id.socialRatingsItemAvatar);

                String url = ratingsItem.getProfile().getAvatar();
                avatar.setVisibility(View.VISIBLE);
                // An empty avatar URL shows the placeholder car drawable instead of loading an
                // image.
                if (!url.isEmpty()) {
                    imageLoader.displayImage(url, avatar, displayImageOptions);
                } else {
                    avatar.setImageResource(R.drawable.unknown_car);
                }

                position.setText(Integer.toString(ratingsItem.getPosition()));
                name.setText(ratingsItem.getProfile().getFullname());
                value.setText(ratingsItem.getValue());
            }

            // Цвет фона чередуется для чётных и нечётных строк.
            view.setBackgroundResource((i2 % 2 == 1) ? R.color.socialRatingsItemBackgroundOdd : R.color.socialRatingsItemBackgroundEven);
            return view;
        }

        @Override
        public boolean isChildSelectable(int i, int i1) {
            return true;
        }

        /**
         * Pairs a score table with the string resource for its name and the drawable for its icon.
         */
        class ScoreGroup {
            public ScoreTable scoreTable;
            public int subtitleId;
            public int iconId;

            ScoreGroup(ScoreTable scoreTable, int subtitleId, int iconId) {
                this.scoreTable = scoreTable;
                this.subtitleId = subtitleId;
                this.iconId = iconId;
            }
        }
    }

    @Override
    public int getTitleId() {
        return R.string.ratingsFragmentTitle;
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
        ratingsList.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideContent() {
        ratingsList.setVisibility(View.GONE);
    }

    @Override
    public Loader<Response<Ratings>> onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "onCreateLoader()");
        // Only the ratings loader id is served, and any other id gets null.
        if (id == R.id.ratings_loader) {
            // Built from BradazoApp.getInstance() rather than the activity, with mLimit as the
            // loader's limit.
            return new RatingsLoader(BradazoApp.getInstance(), mLimit);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Response<Ratings>> loader, Response<Ratings> result) {
        Log.d(TAG, "onLoadFinished()");
        if (loader.getId() == R.id.ratings_loader) {
            hideProgressBar();
            // On an auth failure the token, profile id and current device are cleared first. Then
            // MainActivity starts, the host activity finishes, and the server's error text is
            // shown.
            if (result.getRequestResult() == RequestResult.AUTH_FAILED) {
                BradazoApp.getConfig().saveToken(null); // чистим токены
                BradazoApp.getConfig().saveProfileId(null); // чистим id профиля
                BradazoApp.getConfig().clearCurrentDevice(); // чистим устройство
                Activity activity = getActivity();
                this.startActivity(new Intent(activity, MainActivity.class));
                activity.finish();
                Toast.makeText(getActivity(), result.getError().getText(), Toast.LENGTH_SHORT).show();
            } else if (result.getRequestResult() == RequestResult.SUCCESS) {
                showContent();
                // The list becomes visible before the data arrives, and setRatings then fills the
                // header and the adapter.
                setRatings(result.getTypedAnswer());
            } else {
                hideContent();
                // Any result other than success or auth failure is mapped to a string resource by
                // RetrofitErrorInfo.
                Toast.makeText(getActivity(), RetrofitErrorInfo.getErrorTextIdByResponse(result), Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    public void onLoaderReset(Loader<Response<Ratings>> loader) {
        Log.d(TAG, "onLoaderReset");
        if (loader.getId() == R.id.ratings_loader) {
            // After a reset the loader's data is gone, so the progress bar and the list are both
            // hidden.
            hideProgressBar();
            hideContent();
        }
    }

}
