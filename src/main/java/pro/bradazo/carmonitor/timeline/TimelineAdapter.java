/*
 * Feeds a RecyclerView timeline from two lists: events, the domain items with short-lived status
 * entries (driving, need-sync, loading, connecting) kept at the head, and rows, which is what is
 * actually shown. Most event changes end in onEventsSetChanged. It rebuilds rows through
 * TimelineDataHelper.getEventsWithDelimiters, carries the banner rows over at the top, and picks
 * the narrowest notify call it can prove. Banners and the trailing progress bar live only in rows
 * and are edited there directly. Cached events are loaded at construction and on each
 * updateDataFromCache call, and that load is retried every 1000 ms while a progress bar is the
 * last row.
 */
package pro.bradazo.carmonitor.timeline;

import android.os.Handler;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.api.RestClient;
import pro.bradazo.carmonitor.helpers.CascoBannerManager;
import pro.bradazo.carmonitor.helpers.RateBannerManager;
import pro.bradazo.carmonitor.helpers.SoftUpdateManager;
import pro.bradazo.carmonitor.helpers.TechnicalWorksManager;
import pro.bradazo.carmonitor.timeline.holder.BannerViewHolder;
import pro.bradazo.carmonitor.timeline.holder.BaseRowHolder;
import pro.bradazo.carmonitor.timeline.holder.CascoBannerViewHolder;
import pro.bradazo.carmonitor.timeline.holder.ConnectingHolder;
import pro.bradazo.carmonitor.timeline.holder.DelimiterHolder;
import pro.bradazo.carmonitor.timeline.holder.DrivingHolder;
import pro.bradazo.carmonitor.timeline.holder.ErrorsHolder;
import pro.bradazo.carmonitor.timeline.holder.LoadingHolder;
import pro.bradazo.carmonitor.timeline.holder.NeedSyncHolder;
import pro.bradazo.carmonitor.timeline.holder.ProgressBarHolder;
import pro.bradazo.carmonitor.timeline.holder.RateBannerViewHolder;
import pro.bradazo.carmonitor.timeline.holder.RecordsHolder;
import pro.bradazo.carmonitor.timeline.holder.RegistrationHolder;
import pro.bradazo.carmonitor.timeline.holder.TimelineTripHolder;
import pro.bradazo.carmonitor.timeline.model.TimelineBanner;
import pro.bradazo.carmonitor.timeline.model.TimelineCascoBanner;
import pro.bradazo.carmonitor.timeline.model.TimelineConnecting;
import pro.bradazo.carmonitor.timeline.model.TimelineDelimiter;
import pro.bradazo.carmonitor.timeline.model.TimelineDriving;
import pro.bradazo.carmonitor.timeline.model.TimelineErrors;
import pro.bradazo.carmonitor.timeline.model.TimelineEvent;
import pro.bradazo.carmonitor.timeline.model.TimelineLoading;
import pro.bradazo.carmonitor.timeline.model.TimelineNeedSync;
import pro.bradazo.carmonitor.timeline.model.TimelineProgressBar;
import pro.bradazo.carmonitor.timeline.model.TimelineRateBanner;
import pro.bradazo.carmonitor.timeline.model.TimelineRecords;
import pro.bradazo.carmonitor.timeline.model.TimelineRegistration;
import pro.bradazo.carmonitor.timeline.model.TimelineRow;
import pro.bradazo.carmonitor.timeline.model.TimelineSoftUpdateBanner;
import pro.bradazo.carmonitor.timeline.model.TimelineTechnicalWorksBanner;
import pro.bradazo.carmonitor.timeline.model.TimelineTemporaryEvent;
import pro.bradazo.carmonitor.timeline.model.TimelineTrip;
import pro.bradazo.carmonitor.timeline.model.TimelineWelcomeBanner;

import rx.Observable;
import rx.schedulers.Schedulers;

public class TimelineAdapter extends RecyclerView.Adapter<BaseRowHolder> {
    /**
     * True for the four banner view types listed; welcome and soft-update banners also get
     * BANNER_VIEW_TYPE from getItemViewType, so they are covered too.
     */
    public static boolean isSomeBannerViewType(int viewType) {
        return viewType == BANNER_VIEW_TYPE ||
                viewType == CASCO_BANNER_VIEW_TYPE ||
                viewType == RATE_BANNER_VIEW_TYPE ||
                viewType == TECHNICAL_WORKS_BANNER_VIEW_TYPE;
    }

    /**
     * Each view type pairs with one layout: getItemViewType maps a row class to a type and
     * onCreateViewHolder maps the type back to a layout and holder, so a new row kind needs an
     * entry in both.
     */
    private static final int DELIMITER_VIEW_TYPE = 1;
    @LayoutRes
    private static final int DELIMITER_LAYOUT_ID = R.layout.timeline_delimiter;

    private static final int DRIVING_VIEW_TYPE = 2;
    @LayoutRes
    private static final int DRIVING_LAYOUT_ID = R.layout.timeline_driving;

    private static final int ERRORS_VIEW_TYPE = 3;
    @LayoutRes
    private static final int ERRORS_LAYOUT_ID = R.layout.timeline_errors;

    private static final int LOADING_VIEW_TYPE = 4;
    @LayoutRes
    private static final int LOADING_LAYOUT_ID = R.layout.timeline_loading;

    private static final int NEED_SYNC_VIEW_TYPE = 5;
    @LayoutRes
    private static final int NEED_SYNC_LAYOUT_ID = R.layout.timeline_need_sync;

    private static final int RECORDS_VIEW_TYPE = 6;
    @LayoutRes
    private static final int RECORDS_LAYOUT_ID = R.layout.timeline_records;

    private static final int REGISTRATION_VIEW_TYPE = 7;
    @LayoutRes
    private static final int REGISTRATION_LAYOUT_ID = R.layout.timeline_registration;

    private static final int TRIP_VIEW_TYPE = 8;
    @LayoutRes
    private static final int TRIP_LAYOUT_ID = R.layout.timeline_trip;

    private static final int PROGRESS_BAR_VIEW_TYPE = 9;
    @LayoutRes
    private static final int PROGRESS_BAR_LAYOUT_ID = R.layout.timeline_progress_bar;

    private static final int CONNECTING_VIEW_TYPE = 10;
    @LayoutRes
    private static final int CONNECTING_LAYOUT_ID = R.layout.timeline_connecting;

    /**
     * Banner types are public for isSomeBannerViewType callers; all four inflate BANNER_LAYOUT_ID
     * and differ only in the holder class chosen.
     */
    public static final int BANNER_VIEW_TYPE = 11;
    public static final int CASCO_BANNER_VIEW_TYPE = 12;
    public static final int RATE_BANNER_VIEW_TYPE = 13;
    public static final int TECHNICAL_WORKS_BANNER_VIEW_TYPE = 14;

    @LayoutRes
    private static final int BANNER_LAYOUT_ID = R.layout.banner;

    /**
     * Domain events, newest first, with any TimelineTemporaryEvent entries kept in a leading block
     * that the setX/setNonX methods and addEventsToTop scan up to the first non-temporary item.
     */
    @NonNull
    private List<TimelineEvent> events = new LinkedList<>();
    /**
     * Displayed rows: banners in a leading block, then events with delimiters, then at most one
     * trailing TimelineProgressBar; it is replaced wholesale on each rebuild.
     */
    private List<TimelineRow> rows = new ArrayList<>();

    private OnTimelineRowClickListener onTimelineRowClickListener;

    /**
     * Created with no Looper argument, so it posts to the Looper of the thread that builds the
     * adapter; used for the 1000 ms retries.
     */
    private Handler updateHandler = new Handler();

    /**
     * Passed only to the errors, records and trip holders, which are the rows offering a share
     * action.
     */
    public interface OnTimelineRowClickListener {
        void onShareTripClickListener(TimelineTrip event, View v);
        void onShareErrorsClickListener(TimelineErrors event, View v);
        void onShareRecordsClickListener(TimelineRecords event, View v);
    }

    /**
     * Loads cached events, and may start the profile request, before the listener is stored.
     */
    public TimelineAdapter(OnTimelineRowClickListener onTimelineRowClickListener) {
        updateDataFromCache();
        this.onTimelineRowClickListener = onTimelineRowClickListener;
    }

    /**
     * Inserts a placeholder trip with id "fake" only while the config reports that no trip has
     * occurred, placing it just after the leading temporary events; returns true once it has done
     * so and rebuilt rows.
     */
    private boolean addFakeTripIfPossible() {
        if(!BradazoApp.getConfig().checkTripWasOccurred()) {
            int i = 0;
            for (TimelineEvent event : events) {
                // Without this check, the onEventsSetChanged call below would re-enter this method
                // and keep inserting; with it, the nested call returns false and goes on to
                // rebuild rows.
                if (event instanceof TimelineTrip && "fake".equals(((TimelineTrip) event).getId())) {
                    return false;
                }
            }
            // Counts the leading temporary events, e.g. [Loading, Driving, trip] gives 2, so the
            // fake trip lands at index 2 beneath them.
            for (TimelineEvent event : events) {
                if(event instanceof TimelineTemporaryEvent) {
                    i++;
                } else {
                    break;
                }
            }
            events.add(i, TimelineTrip.createFakeTrip());
            // The nested onEventsSetChanged performs the row rebuild and notifications; the caller
            // in onEventsSetChanged returns right after, so they are not done twice.
            onEventsSetChanged();
            return true;
        }
        return false;
    }

    /**
     * Once a real trip is recorded, drops the first event whose trip id is "fake"; it does not
     * notify, because it runs inside onEventsSetChanged just before rows are rebuilt.
     */
    private boolean removeFakeTripIfPossible() {
        if(BradazoApp.getConfig().checkTripWasOccurred()) {
            TimelineTrip trip = null;
            for(TimelineEvent event : events) {
                if (event instanceof TimelineTrip && "fake".equals(((TimelineTrip) event).getId())) {
                    trip = (TimelineTrip) event;
                    break;
                }
            }
            if(trip != null) {
                return events.remove(trip);
            }
        }
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        // Row class decides the view type; the specific banner classes must be tested before
        // TimelineBanner, as they are passed around as TimelineBanner and would otherwise match
        // the general case.
        TimelineRow row = rows.get(position);
        int type;
        if(row instanceof TimelineDelimiter) {
            type = DELIMITER_VIEW_TYPE;

        } else if(row instanceof TimelineDriving) {
            type = DRIVING_VIEW_TYPE;

        } else if(row instanceof TimelineErrors) {
            type = ERRORS_VIEW_TYPE;

        } else if(row instanceof TimelineLoading) {
            type = LOADING_VIEW_TYPE;

        } else if(row instanceof TimelineNeedSync) {
            type = NEED_SYNC_VIEW_TYPE;

        } else if(row instanceof TimelineRecords) {
            type = RECORDS_VIEW_TYPE;

        } else if(row instanceof TimelineRegistration) {
            type = REGISTRATION_VIEW_TYPE;

        } else if(row instanceof TimelineTrip) {
            type = TRIP_VIEW_TYPE;

        } else if(row instanceof TimelineProgressBar) {
            type = PROGRESS_BAR_VIEW_TYPE;

        } else if(row instanceof TimelineConnecting) {
            type = CONNECTING_VIEW_TYPE;

        } else if(row instanceof TimelineRateBanner) {
            type = RATE_BANNER_VIEW_TYPE;

        } else if(row instanceof TimelineCascoBanner) {
            type = CASCO_BANNER_VIEW_TYPE;

        } else if(row instanceof TimelineTechnicalWorksBanner) {
            type = TECHNICAL_WORKS_BANNER_VIEW_TYPE;

        } else if(row instanceof TimelineBanner) {
            type = BANNER_VIEW_TYPE;

        } else {
            // Any row class not listed above fails loudly here rather than being drawn with the
            // wrong layout.
            throw new IllegalArgumentException("Unknown viewType of row at position " + position + " - " + row);
        }
        return type;
    }

    @Override
    public BaseRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        BaseRowHolder holder;

        // The three holders with share actions get the click listener; the rest only bind data.
        switch (viewType) {
            case DELIMITER_VIEW_TYPE:
                View delimiterView = inflater.inflate(DELIMITER_LAYOUT_ID, parent, false);
                holder = new DelimiterHolder(delimiterView);
                break;
            case DRIVING_VIEW_TYPE:
                View drivingView = inflater.inflate(DRIVING_LAYOUT_ID, parent, false);
                holder = new DrivingHolder(drivingView);
                break;
            case ERRORS_VIEW_TYPE:
                View errorsView = inflater.inflate(ERRORS_LAYOUT_ID, parent, false);
                holder = new ErrorsHolder(errorsView, onTimelineRowClickListener);
                break;
            case LOADING_VIEW_TYPE:
                View loadingView = inflater.inflate(LOADING_LAYOUT_ID, parent, false);
                holder = new LoadingHolder(loadingView);
                break;
            case NEED_SYNC_VIEW_TYPE:
                View needSyncView = inflater.inflate(NEED_SYNC_LAYOUT_ID, parent, false);
                holder = new NeedSyncHolder(needSyncView);
                break;
            case RECORDS_VIEW_TYPE:
                View recordsView = inflater.inflate(RECORDS_LAYOUT_ID, parent, false);
                holder = new RecordsHolder(recordsView, onTimelineRowClickListener);
                break;
            case REGISTRATION_VIEW_TYPE:
                View registrationView = inflater.inflate(REGISTRATION_LAYOUT_ID, parent, false);
                holder = new RegistrationHolder(registrationView);
                break;
            case TRIP_VIEW_TYPE:
                View tripView = inflater.inflate(TRIP_LAYOUT_ID, parent, false);
                holder = new TimelineTripHolder(tripView, onTimelineRowClickListener);
                break;
            case PROGRESS_BAR_VIEW_TYPE:
                View progressBarView = inflater.inflate(PROGRESS_BAR_LAYOUT_ID, parent, false);
                holder = new ProgressBarHolder(progressBarView);
                break;
            case CONNECTING_VIEW_TYPE:
                View connectionLostView = inflater.inflate(CONNECTING_LAYOUT_ID, parent, false);
                holder = new ConnectingHolder(connectionLostView);
                break;
            case BANNER_VIEW_TYPE:
            // Technical-works banners reuse the plain BannerViewHolder, unlike the casco and rate
            // banners, which have their own holders.
            case TECHNICAL_WORKS_BANNER_VIEW_TYPE:
                View bannerView = inflater.inflate(BANNER_LAYOUT_ID, parent, false);
                holder = new BannerViewHolder(bannerView);
                break;
            case CASCO_BANNER_VIEW_TYPE:
                bannerView = inflater.inflate(BANNER_LAYOUT_ID, parent, false);
                holder = new CascoBannerViewHolder(bannerView);
                break;
            case RATE_BANNER_VIEW_TYPE:
                bannerView = inflater.inflate(BANNER_LAYOUT_ID, parent, false);
                holder = new RateBannerViewHolder(bannerView);
                break;
            default:
                throw new IllegalArgumentException("Unknown viewType " + viewType);
        }

        return holder;
    }

    /**
     * Clears any existing driving entry without notifying, then puts the new one at index 0 and
     * notifies once, so at most one driving entry exists.
     */
    public void setDriving(Date tripStart) {
        setNonDriving(false);
        events.add(0, new TimelineDriving(tripStart));
        onEventsSetChanged();
    }

    /**
     * Looks only inside the leading run of temporary events and removes at most one driving entry;
     * pass false when the caller will call onEventsSetChanged itself.
     */
    public void setNonDriving(boolean invokeNotify) {
        for (int i = 0; i < events.size(); i++) {
            TimelineEvent event = events.get(i);
            if (event instanceof TimelineTemporaryEvent) {
                if (event instanceof TimelineDriving) {
                    events.remove(i);
                    if(invokeNotify) {
                        onEventsSetChanged();
                    }
                    break;
                }
            } else {
                break;
            }
        }
    }

    /**
     * Same replace-then-notify pattern as setDriving, for the need-sync entry.
     */
    public void setNeedSync() {
        setNonNeedSync(false);
        events.add(0, new TimelineNeedSync());
        onEventsSetChanged();
    }

    /**
     * Same scan as setNonDriving; it stops at the first non-temporary event.
     */
    public void setNonNeedSync(boolean invokeNotify) {
        for (int i = 0; i < events.size(); i++) {
            TimelineEvent event = events.get(i);
            if (event instanceof TimelineTemporaryEvent) {
                if (event instanceof TimelineNeedSync) {
                    events.remove(i);
                    if(invokeNotify) {
                        onEventsSetChanged();
                    }
                    break;
                }
            } else {
                break;
            }
        }
    }

    /**
     * Same replace-then-notify pattern, for the loading entry.
     */
    public void setLoading() {
        setNonLoading(false);
        events.add(0, new TimelineLoading());
        onEventsSetChanged();
    }

    /**
     * Same scan as setNonDriving, for the loading entry.
     */
    public void setNonLoading(boolean invokeNotify) {
        for (int i = 0; i < events.size(); i++) {
            TimelineEvent event = events.get(i);
            if (event instanceof TimelineTemporaryEvent) {
                if (event instanceof TimelineLoading) {
                    events.remove(i);
                    if(invokeNotify) {
                        onEventsSetChanged();
                    }
                    break;
                }
            } else {
                break;
            }
        }
    }

    /**
     * Same replace-then-notify pattern, for the connecting entry.
     */
    public void setConnecting() {
        setNonConnecting(false);
        events.add(0, new TimelineConnecting());
        onEventsSetChanged();
    }

    /**
     * Same scan as setNonDriving, for the connecting entry.
     */
    public void setNonConnecting(boolean invokeNotify) {
        for (int i = 0; i < events.size(); i++) {
            TimelineEvent event = events.get(i);
            if (event instanceof TimelineTemporaryEvent) {
                if (event instanceof TimelineConnecting) {
                    events.remove(i);
                    if(invokeNotify) {
                        onEventsSetChanged();
                    }
                    break;
                }
            } else {
                break;
            }
        }
    }

    /**
     * Returns -1 without inserting when a banner of the exact same class is already in rows;
     * otherwise returns the index used.
     */
    private int insertTimelineBanner(TimelineBanner timelineBannerToInsert) {
        for(TimelineRow row : rows) {
            if(row.getClass() == timelineBannerToInsert.getClass()) {
                return -1;
            }
        }
        // Goes before the first banner it outranks, otherwise after the last banner
        int insertPosition = 0;
        // Example: rows [A, B, event] and new C with C.compareTo(A) <= 0 but C.compareTo(B) > 0
        // gives position 1; with no banners the position stays 0.
        for(int i = 0; i < rows.size(); i++) {
            TimelineRow row = rows.get(i);
            if(row instanceof TimelineBanner) {
                TimelineBanner timelineBannerAtPosition = (TimelineBanner) row;
                if(timelineBannerToInsert.compareTo(timelineBannerAtPosition) > 0) {
                    insertPosition = i;
                    break;
                } else {
                    insertPosition = i + 1;
                }
            }
        }
        rows.add(insertPosition, timelineBannerToInsert);
        notifyItemInserted(insertPosition);
        return insertPosition;
    }

    /**
     * Matches on the exact class and removes only the first match; nothing happens when none is
     * present.
     */
    private void removeTimelineBanner(Class<? extends TimelineBanner> timelineBannerClass) {
        int rowToRemove = -1;
        for(int i = 0, n = rows.size(); i < n; i++) {
            if(rows.get(i).getClass() == timelineBannerClass) {
                rowToRemove = i;
                break;
            }
        }
        if(rowToRemove != -1) {
            rows.remove(rowToRemove);
            notifyItemRemoved(rowToRemove);
        }
    }

    /**
     * The add methods return -1 when that banner kind is already shown.
     */
    public int addWelcomeBanner() {
        return insertTimelineBanner(new TimelineWelcomeBanner());
    }

    public void removeWelcomeBanner() {
        removeTimelineBanner(TimelineWelcomeBanner.class);
    }

    public int addRateBanner(RateBannerManager rateBannerManager) {
        return insertTimelineBanner(new TimelineRateBanner(rateBannerManager));
    }

    public void removeRateBanner() {
        removeTimelineBanner(TimelineRateBanner.class);
    }

    public int addCascoBanner(CascoBannerManager cascoBannerManager) {
        return insertTimelineBanner(new TimelineCascoBanner(cascoBannerManager));
    }

    public void removeCascoBanner() {
        removeTimelineBanner(TimelineCascoBanner.class);
    }

    public int addTechnicalWorksBanner(TechnicalWorksManager technicalWorksManager) {
        return insertTimelineBanner(new TimelineTechnicalWorksBanner(technicalWorksManager));
    }

    public void removeTechnicalWorksBanner() {
        removeTimelineBanner(TimelineTechnicalWorksBanner.class);
    }

    public int addSoftUpdateBanner(SoftUpdateManager softUpdateManager) {
        return insertTimelineBanner(new TimelineSoftUpdateBanner(softUpdateManager));
    }

    public void removeSoftUpdateBanner() {
        removeTimelineBanner(TimelineSoftUpdateBanner.class);
    }

    /**
     * Checking row 0 is enough because banners always form the leading block of rows.
     */
    public boolean hasBanners() {
        return rows.size() > 0 && rows.get(0) instanceof TimelineBanner;
    }

    @Override
    public void onBindViewHolder(BaseRowHolder holder, int position) {
        holder.bindItem(rows.get(position));
    }

    @Override
    public int getItemCount() {
        return this.rows.size();
    }

    /**
     * Counts domain events, including temporary entries and any fake trip, but not banners,
     * delimiters or the progress bar.
     */
    public int getEventCount() {
        return this.events.size();
    }

    /**
     * Stays false until a profile request succeeds, so a failed request is retried on the next
     * updateDataFromCache call.
     */
    boolean profileSent = false;

    /**
     * Returns the index where the longer list has exactly one extra row and matches the shorter
     * one everywhere else, or -1. It is also called with the arguments swapped to detect one
     * removal.
     */
    private int checkOneElementInserted(List<TimelineRow> oldEventsWithDelimiters, List<TimelineRow> eventsWithDelimiters) {
        if(eventsWithDelimiters.size() == (oldEventsWithDelimiters.size() + 1)) {
            int start = 0;
            // Example: old [a,b,c], new [a,x,b,c]: the prefix scan stops at 1, start becomes 0,
            // the suffix scan matches c and b down to finish 0, and the result is 1.
            for(; start < oldEventsWithDelimiters.size(); start++) {
                TimelineRow oldEventRow = oldEventsWithDelimiters.get(start);
                TimelineRow newEventRow = eventsWithDelimiters.get(start);
                if (!oldEventRow.equals(newEventRow)) {
                    break;
                }
            }
            // start now marks the last index of the common prefix; if old is empty it is -1,
            // finish is also -1, and the result is 0.
            start--;
            int finish = oldEventsWithDelimiters.size() - 1;
            for(; finish > start; finish--) {
                TimelineRow oldEventRow = oldEventsWithDelimiters.get(finish);
                TimelineRow newEventRow = eventsWithDelimiters.get(finish + 1);
                if (!oldEventRow.equals(newEventRow)) {
                    break;
                }
            }
            // finish reaches start only if every old row after the prefix equals the new row one
            // place later.
            if(start == finish) {
                return start + 1;
            }
        }
        return -1;
    }

    /**
     * Rebuilds rows from events and sends the smallest set of notifications it can prove. The old
     * rows must be read before the rebuild, since they are both the diff base and the source of
     * the banners to keep.
     */
    private void onEventsSetChanged() {
        List<TimelineRow> oldEventsWithDelimiters = this.rows;
        // If a fake trip was added, the nested call has already rebuilt and notified.
        if (addFakeTripIfPossible()) {
            return;
        }
        removeFakeTripIfPossible();
        // The rebuild keeps only banner rows from the old list, so a trailing progress bar is not
        // carried over.
        this.rows = TimelineDataHelper.getEventsWithDelimiters(this.events);
        List<TimelineBanner> timelineBanners = new ArrayList<>();
        for(TimelineRow row : oldEventsWithDelimiters) {
            if(row instanceof TimelineBanner) {
                timelineBanners.add((TimelineBanner) row);
            }
        }
        this.rows.addAll(0, timelineBanners);
        // With equal sizes, each run of differing rows becomes one range change. Example: old
        // [B,a,b,c], new [B,a,x,y] gives notifyItemRangeChanged(2, 2).
        if(rows.size() == oldEventsWithDelimiters.size()) {
            for(int i = 0; i < rows.size(); i++) {
                if (!rows.get(i).equals(oldEventsWithDelimiters.get(i))) {
                    int start = i;
                    for (i++; i < rows.size(); i++) {
                        if (rows.get(i).equals(oldEventsWithDelimiters.get(i))) {
                            break;
                        }
                    }
                    notifyItemRangeChanged(start, i - start);
                }
            }
        } else {
            if(oldEventsWithDelimiters.size() < rows.size()) {
                int diff = rows.size() - oldEventsWithDelimiters.size();
                // Rows appended after the old content, e.g. a page added at the bottom.
                List<TimelineRow> eventsWithDelimitersSubList = rows.subList(0, oldEventsWithDelimiters.size());
                if(eventsWithDelimitersSubList.equals(oldEventsWithDelimiters)) {
                    notifyItemRangeInserted(oldEventsWithDelimiters.size(), diff);
                    return;
                }
                // Rows prepended above the old content; the old first row, now at index diff, is
                // rebound as well.
                eventsWithDelimitersSubList = rows.subList(diff, rows.size());
                if(eventsWithDelimitersSubList.equals(oldEventsWithDelimiters)) {
                    notifyItemRangeInserted(0, diff);
                    if(diff < rows.size()) {
                        notifyItemChanged(diff);
                    }
                    return;
                }
            }
            // With banners kept at the top, an insert just below them fails the prefix and suffix
            // checks above and is caught here as one inserted row.
            int position = checkOneElementInserted(oldEventsWithDelimiters, rows);
            if (position != -1) {
                notifyItemInserted(position);

            } else {
                // Swapped arguments: one row removed from the old list.
                position = checkOneElementInserted(rows, oldEventsWithDelimiters);
                if (position != -1) {
                    notifyItemRemoved(position);

                } else {
                    // Fallback for one row added at position 1 while row 0 itself changed. This is
                    // detected by exactly one more row and new row 2 equal to old row 1. Shifted
                    // rows that differ are then rebound one by one.
                    boolean oneInserted = false;
                    int start = 0;
                    // rows has at least three entries here, so rows.get(2) is in range.
                    if(rows.size() == oldEventsWithDelimiters.size() + 1 && oldEventsWithDelimiters.size() > 1) {
                        if(rows.get(2).equals(oldEventsWithDelimiters.get(1))) {
                            oneInserted = true;
                            start = 1;
                            notifyItemInserted(1);
                            if(!rows.get(0).equals(oldEventsWithDelimiters.get(0))) {
                                notifyItemChanged(0);
                            }
                        }
                    }
                    if(oneInserted) {
                        // Compares each old row with the row one place below it in the new list
                        // and rebinds only those that differ; it stops at the end of either list.
                        for(int i = start; i < oldEventsWithDelimiters.size() && (i + 1) < rows.size(); i++) {
                            TimelineRow oldEventRow = oldEventsWithDelimiters.get(i);
                            TimelineRow newEventRow = rows.get(i + 1);
                            if(!oldEventRow.equals(newEventRow)) {
                                notifyItemChanged(i+1);
                            }
                        }
                    } else {
                        // Any other change shape redraws everything.
                        notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Starts the profile request at most until one succeeds, then pulls cached events into the
     * timeline, or shows the fake trip when the cache is empty.
     */
    public void updateDataFromCache() {
        if(!profileSent) {
            Observable.create(subscriber -> {
                try {
                    // Runs on the io scheduler; a profile id that does not parse as a long goes to
                    // onError and is only printed.
                    RestClient.getInstance().getProfile(Long.parseLong(BradazoApp.getConfig().loadProfileId()));
                    profileSent = true;
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }).subscribeOn(Schedulers.io()).subscribe(o -> {
            }, Throwable::printStackTrace);
        }
        // While a progress bar is the last row, the load is put off and retried in 1000 ms, since
        // a rebuild would drop that row.
        if(rows.size() > 0 && rows.get(rows.size() - 1) instanceof TimelineProgressBar) {
            updateHandler.postDelayed(this::updateDataFromCache, 1000);
        } else {
            LinkedList<TimelineEvent> events = BradazoApp.loadTimelineEvents();
            if (events.size() != 0) {
                // Marks only the first trip with a non-empty map URI as selected; later trips are
                // left as loaded.
                for (TimelineEvent timelineEvent : events) {
                    if (timelineEvent instanceof TimelineTrip) {
                        TimelineTrip trip = (TimelineTrip) timelineEvent;
                        if (trip.getMapUri() != null && !trip.getMapUri().isEmpty()) {
                            trip.setSelected(true);
                            break;
                        }
                    }
                }
                // Unchanged cache content causes no merge and no notification.
                if (!events.equals(this.events)) {
                    this.addEventsToTop(events);
                }
            } else {
                addFakeTripIfPossible();
            }
        }
    }

    /**
     * Appends after all existing events with no duplicate check; null or empty input is ignored.
     */
    public void addEventsToBottom(List<TimelineEvent> events) {
        if(events != null && events.size() != 0) {
            this.events.addAll(events);
            onEventsSetChanged();
        }
    }

    /**
     * Merges newer events above the existing ones while keeping temporary entries on top; it is
     * put off in 1000 ms steps while a progress bar is the last row.
     */
    private void addEventsToTop(List<TimelineEvent> events) {
        if(events != null && events.size() != 0) {
            if(rows.size() > 0 && rows.get(rows.size() - 1) instanceof TimelineProgressBar) {
                updateHandler.postDelayed(() -> addEventsToTop(events), 1000);
            } else {
                int i = 0;
                for(TimelineEvent ev : this.events) {
                    if(ev instanceof TimelineTemporaryEvent) {
                        i++;
                    } else {
                        break;
                    }
                }
                List<TimelineEvent> temporaryElements = new LinkedList<>(this.events.subList(0, i));
                // subList returns a view, so it is copied into a list of its own before later
                // writes.
                this.events = new LinkedList<>(this.events.subList(i, this.events.size()));
                i = 0;
                // The incoming list's last event is looked up among the existing ones; it and
                // everything above it are dropped so the incoming list replaces them. Example:
                // existing [T, e1, e2], incoming [n1, e1] gives [T, n1, e1, e2].
                TimelineEvent lastEvent = events.get(events.size() - 1);
                for (TimelineEvent event : this.events) {
                    if (lastEvent.equals(event)) {
                        break;
                    }
                    i++;
                }
                // If no match is found, i equals the size and all existing events are kept below
                // the new ones.
                if (i + 1 <= this.events.size()) {
                    this.events = new LinkedList<>(this.events.subList(i + 1, this.events.size()));
                }
                this.events.addAll(0, events);
                this.events.addAll(0, temporaryElements);
                onEventsSetChanged();
            }
        }
    }

    /**
     * Appends to rows only, never to events, and never adds a second one at the end.
     */
    public void addProgressBar() {
        if(rows.size() == 0 || !(rows.get(rows.size() - 1) instanceof TimelineProgressBar)) {
            rows.add(new TimelineProgressBar());
            notifyItemInserted(rows.size() - 1);
        }
    }

    public void removeProgressBar() {
        if(rows.size() > 0 && rows.get(rows.size() - 1) instanceof TimelineProgressBar) {
            rows.remove(rows.size() - 1);
            // After the removal, rows.size() is the index the progress bar had.
            notifyItemRemoved(rows.size());
        }
    }

    /**
     * Returns the adapter's own list, not a copy; addEventsToTop replaces the field, so a list
     * obtained earlier may no longer be the one in use.
     */
    @NonNull
    public List<TimelineEvent> getEvents() {
        return events;
    }
}
