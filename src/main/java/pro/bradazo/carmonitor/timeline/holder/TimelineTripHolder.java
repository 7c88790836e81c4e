/*
 * Binds a trip row that shows mileage, fuel rate, cost, three driving-behaviour indicators and a
 * mini map inside an expandable container. bindItem first attaches the click handlers and then
 * calls drawTripElements, which fills or hides each block depending on whether the trip has that
 * value and restores the expanded state from item.isSelected(). Tapping the row toggles that flag
 * and the expansion, but only for trips with a map URI. Tapping the map opens MapActivity with the
 * trip id once fine-location permission is granted. A trip whose id is "fake" shows a label
 * instead of the share button.
 */
package pro.bradazo.carmonitor.timeline.holder;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.Currency;
import java.util.List;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.timeline.TimelineAdapter;
import pro.bradazo.carmonitor.timeline.model.TimelineTrip;
import pro.bradazo.carmonitor.ui.activities.LaunchedActivity;
import pro.bradazo.carmonitor.ui.activities.MapActivity;

public class TimelineTripHolder extends ExpandableRowHolder<TimelineTrip> {

    protected final String TAG = this.getClass().getSimpleName();

    /**
     * Shared by every instance: images are cached in memory and on disk, and map_mock is shown
     * while loading, on failure and for an empty URI.
     */
    private static final DisplayImageOptions miniMapOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true)
            .showImageForEmptyUri(R.drawable.map_mock)
            .showImageOnFail(R.drawable.map_mock)
            .showImageOnLoading(R.drawable.map_mock)
            .build();

    private View mileageView;
    private TextView mileageTextView;

    private View fuelRateView;
    private TextView fuelRateTextView;

    private View moneyView;
    private TextView moneyTextView;
    private TextView currencyTextView;

    private View behaviorsView;
    private ImageView accelerationImageView;
    private TextView accelerationTextView;
    private ImageView brakingImageView;
    private TextView brakingTextView;
    private ImageView overspeedImageView;
    private TextView overspeedTextView;

    private ImageView miniMapImageView;

    private View tripExtraInfoView;
    private View tripContentView;
    private View shareView;
    private TextView fakeTripTextView;

    private TimelineAdapter.OnTimelineRowClickListener clickListener;

    public TimelineTripHolder(View root, TimelineAdapter.OnTimelineRowClickListener onTimelineRowClickListener) {
        super(root);
        mileageView = root.findViewById(R.id.timelineEventMileage);
        mileageTextView = (TextView)root.findViewById(R.id.timelineEventMileageText);

        fuelRateView = root.findViewById(R.id.timelineEventFuel);
        fuelRateTextView = (TextView)root.findViewById(R.id.timelineEventFuelRateText);

        moneyView = root.findViewById(R.id.timelineEventMoney);
        moneyTextView = (TextView)root.findViewById(R.id.timelineEventMoneyText);
        currencyTextView = (TextView)root.findViewById(R.id.currencyText);

        behaviorsView = root.findViewById(R.id.behaviors);
        accelerationImageView = (ImageView)root.findViewById(R.id.accelerationImage);
        accelerationTextView = (TextView)root.findViewById(R.id.accelerationText);

        brakingImageView = (ImageView)root.findViewById(R.id.brakingImage);
        brakingTextView = (TextView)root.findViewById(R.id.brakingText);

        overspeedImageView = (ImageView)root.findViewById(R.id.overspeedImage);
        overspeedTextView = (TextView)root.findViewById(R.id.overspeedText);

        miniMapImageView = (ImageView)root.findViewById(R.id.miniMap);

        tripExtraInfoView = root.findViewById(R.id.expandableContainer);
        tripContentView = root.findViewById(R.id.tripContent);

        shareView = root.findViewById(R.id.share);
        fakeTripTextView = (TextView)root.findViewById(R.id.fakeTripText);

        clickListener = onTimelineRowClickListener;
    }

    /**
     * Hands the container of extra trip information to the base class as the part that expands and
     * collapses.
     */
    @Override
    protected View getExpandableView() {
        return tripExtraInfoView;
    }

    /**
     * Every block has both a show branch and a hide branch, so a recycled view never keeps values
     * from the trip it showed before.
     */
    private void drawTripElements(TimelineTrip item, boolean forImageMake) {
        super.bindItem(item);

        Resources resources = root.getResources();

        circleView.setImageResource(R.drawable.road);

        tripContentView.setBackgroundColor(resources.getColor(R.color.timelineGeneralBackground));

        // Zero mileage hides the block. Otherwise the value is shown with two decimals, for
        // example 12.3 as "12.30".
        if (item.getMileage() != 0) {
            mileageTextView.setText(String.format("%.2f", item.getMileage()));
            mileageView.setVisibility(View.VISIBLE);
        } else {
            mileageView.setVisibility(View.GONE);
        }

        // Fuel per 100 units of mileage. Both values must be non-zero, which also avoids dividing
        // by zero. For example, fuel 6 and mileage 80 give 6 / 80 * 100 = 7.5, shown as "7.50".
        if (item.getFuel() != 0 && item.getMileage() != 0) {
            double fuelRate = (double) item.getFuel() / (double) item.getMileage() * 100;
            fuelRateTextView.setText(String.format("%.2f", fuelRate));
            fuelRateView.setVisibility(View.VISIBLE);
        } else {
            fuelRateView.setVisibility(View.GONE);
        }

        if (item.getMoney() != 0) {
            moneyTextView.setText(String.format("%.2f", item.getMoney()));
            Currency currency = item.getCurrency();
            // A trip with no currency falls back to RUB. getSymbol() depends on the default
            // locale, so the symbol can be a code such as "RUB" rather than a sign.
            if (currency == null) {
                currency = Currency.getInstance("RUB");
            }
            currencyTextView.setText(currency.getSymbol());
            moneyView.setVisibility(View.VISIBLE);
        } else {
            moneyView.setVisibility(View.GONE);
        }

        List<String> behaviors = item.getBehaviors();
        // When behaviors is null the behaviours block is hidden.
        if (behaviors != null) {
            // A non-null list, even an empty one, shows the block. Each behaviour it contains is
            // drawn with the active colour and icon, and each missing one with the passive pair.
            boolean withAcceleration = behaviors.contains("ACCELERATION");
            boolean withBraking = behaviors.contains("BRAKING");
            boolean withOverspeed = behaviors.contains("OVERSPEED");

            int passiveTextColor = resources.getColor(R.color.passiveBehaviors);
            int activeTextColor = resources.getColor(R.color.activeBehaviors);

            int accelerationTextColor = (withAcceleration ? activeTextColor : passiveTextColor);
            int brakingTextColor = (withBraking ? activeTextColor : passiveTextColor);
            int overspeedTextColor = (withOverspeed ? activeTextColor : passiveTextColor);

            int accelerationDrawable = (withAcceleration ? R.drawable.acceleration_icon : R.drawable.acceleration_icon_passive);
            int brakingDrawable = (withBraking ? R.drawable.braking_icon : R.drawable.braking_icon_passive);
            int overspeedDrawable = (withOverspeed ? R.drawable.overspeed_icon : R.drawable.overspeed_icon_passive);

            accelerationTextView.setTextColor(accelerationTextColor);
            brakingTextView.setTextColor(brakingTextColor);
            overspeedTextView.setTextColor(overspeedTextColor);

            accelerationImageView.setImageDrawable(resources.getDrawable(accelerationDrawable));
            brakingImageView.setImageDrawable(resources.getDrawable(brakingDrawable));
            overspeedImageView.setImageDrawable(resources.getDrawable(overspeedDrawable));

            behaviorsView.setVisibility(View.VISIBLE);
        } else {
            behaviorsView.setVisibility(View.GONE);
        }

        // The map is shown only when the URI is non-null and non-empty. The loader shows the
        // placeholder until the image arrives.
        if (item.getMapUri() != null && !item.getMapUri().isEmpty()) {
            miniMapImageView.setVisibility(View.VISIBLE);
            BradazoApp.getInstance().imageLoader.displayImage(item.getMapUri(), miniMapImageView, miniMapOptions);
        } else {
            miniMapImageView.setVisibility(View.GONE);
        }

        //restore expanded state
        if (item.isSelected()) {
            // The selected flag is kept on the item, so rebinding a recycled row restores it here.
            // These calls pass false, whereas the tap handler passes true.
            showExpandableView(false);
        } else {
            hideExpandableView(false);
        }
    }

    @Override
    public void bindItem(TimelineTrip item) {
        super.bindItem(item);

        // Only trips with a map URI can be expanded. The new state is written to the item before
        // the view changes, so a later bind restores it.
        root.setOnClickListener((view) -> {
            if (item.getMapUri() != null && !item.getMapUri().isEmpty()) {
                if (item.isSelected()) {
                    item.setSelected(false);
                    hideExpandableView(true);
                } else {
                    item.setSelected(true);
                    showExpandableView(true);
                }
            }
        });

        shareView.setOnClickListener((view) -> {
            // Passes both the item and the row's root view to the listener.
            clickListener.onShareTripClickListener(item, root);
        });

        miniMapImageView.setOnClickListener((view) -> {
            // If the permission is missing, this tap only triggers the request and the map does
            // not open; the user must tap again once it is granted.
            if (hasFineLocationPermissionForAndroidM()) {
                Intent intent = new Intent(root.getContext(), MapActivity.class);
                intent.putExtra("tripId", item.getId());
                root.getContext().startActivity(intent);
            }
        });

        // Runs after the handlers are attached. It fills every block and restores the expanded
        // state.
        drawTripElements(item, false);

        // The "fake" id is checked on every bind and both views are set in each branch, so
        // recycled rows switch cleanly between real and fake trips.
        if ("fake".equals(item.getId())) {
            shareView.setVisibility(View.GONE);
            fakeTripTextView.setVisibility(View.VISIBLE);
        } else {
            shareView.setVisibility(View.VISIBLE);
            fakeTripTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Below API 23 this returns true without any check. From API 23 it checks
     * ACCESS_FINE_LOCATION. When the permission is missing and the context is a LaunchedActivity
     * with a non-null activity, it requests the permission with request code 1. It returns false
     * whenever the permission is missing, whether or not a request was made.
     */
    private boolean hasFineLocationPermissionForAndroidM() {
        boolean hasPermission = true;
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            hasPermission = (root.getContext().checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

            if (!hasPermission) {
                if (root.getContext() instanceof LaunchedActivity) {
                    LaunchedActivity mainActivity = (LaunchedActivity)root.getContext();
                    Activity activity = mainActivity.getActivity();
                    if (activity != null) {
                        activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    }
                }

                return false;
            }
        }

        return hasPermission;
    }
}
