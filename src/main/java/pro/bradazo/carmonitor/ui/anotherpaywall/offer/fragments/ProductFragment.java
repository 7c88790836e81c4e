/*
 * Builds an offer screen with a three-row list of icons and captions, a struck-through
 * undiscounted price, a buy button, and a block that fades in after a countdown. onCreateView
 * builds the views and creates a main-thread Handler. onViewCreated then starts the tick Runnable,
 * which counts times down once a second and fades constraintLayout in when it reaches zero.
 * onDestroyView removes any pending tick. Pressing buy passes control to the hosting
 * OfferActivity's startPayment.
 */
package pro.bradazo.carmonitor.ui.anotherpaywall.offer.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.ui.anotherpaywall.offer.OfferActivity;

public class ProductFragment extends Fragment {
    /**
     * Number of one-second ticks before the block is revealed; it seeds times.
     */
    public static final long SECONDS_TO_PRICE = 4;

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    @LayoutRes
    private int layoutId;

    private Handler handler;
    private ConstraintLayout constraintLayout;
    private Button buyButton;
    /**
     * Remaining ticks. The field lives on the fragment, not on the view, so rebuilding the view
     * does not reset it: an interrupted countdown resumes where it stopped, and one that already
     * reached 0 reveals the block on the first tick.
     */
    private long times = SECONDS_TO_PRICE;

    /**
     * Runs on the main looper. Starting at 4, runs at 0, 1, 2 and 3 seconds bring times down to 0.
     * The run at about 4 seconds starts the fade and posts nothing more, so the chain ends there.
     */
    private Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (times == 0) {
                // Fades alpha up to 1.0 over 500 ms, and the view is marked VISIBLE only after the
                // animation ends.
                constraintLayout.animate().alpha(1.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        constraintLayout.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                times--;
                handler.postDelayed(this, 1000);
            }
        }
    };
    public static ProductFragment newInstance() {
        ProductFragment fragment = new ProductFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        layoutId = R.layout.activity_offer_fragment_product_1;
        View rootView = inflater.inflate(layoutId, container, false);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView = rootView.findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);
        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(rootView.getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new SectionListItemsAdapter();
        mRecyclerView.setAdapter(mAdapter);

        TextView priceWithoutDiscount = rootView.findViewById(R.id.priceWithoutDiscount);
        // OR-ing the flags keeps any paint flags already set and adds strike-through.
        priceWithoutDiscount.setPaintFlags(priceWithoutDiscount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        buyButton = rootView.findViewById(R.id.buyButton);
        buyButton.setOnClickListener(view -> {
            // The cast requires the host to be an OfferActivity; with any other host the click
            // throws ClassCastException.
            OfferActivity offerActivity = ((OfferActivity) getActivity());
            offerActivity.startPayment();
        });

        // Created once per fragment instance, so a rebuilt view reuses the same Handler.
        // onViewCreated and onDestroyView depend on it being set here first.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }

        constraintLayout = rootView.findViewById(R.id.constraintLayout);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Drops pending ticks before the view goes away, which pauses the countdown; times keeps
        // its value.
        handler.removeCallbacks(tick);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Clearing first leaves only one tick chain running; two chains would each decrement times
        // and repost.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    static class SectionListItemsAdapter extends RecyclerView.Adapter<SectionListItemsAdapter.ViewHolder> {
        @Override
        public SectionListItemsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each newly inflated row gets 16 extra top-margin units. Recycled rows are not
            // inflated again, so the margin is added only once per view.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_offer_recycler_view_item, parent, false);
            // The margin is in pixels, not dp.
            ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).topMargin += 16;
            return new SectionListItemsAdapter.ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(SectionListItemsAdapter.ViewHolder holder, int position) {
            ImageView itemIcon = holder.mView.findViewById(R.id.itemIcon);
            TextView itemCaption = holder.mView.findViewById(R.id.itemCaption);
            int iconId;
            String text;
            // Cases 0 and 1 are explicit, and default serves position 2, the last of the 3 rows
            // that getItemCount reports.
            switch (position) {
                case 0:
                    iconId = R.mipmap.ic_ruble_sign;
                    text = "Определим сложность и стоимость ремонта";
                    break;
                case 1:
                    iconId = R.mipmap.ic_service;
                    text = "Дадим рекоменации по обращению в СТО";
                    break;
                default:
                    iconId = R.mipmap.ic_tools;
                    text = "Или расскажем как починить самому";
            }
            Resources resources = holder.mView.getResources();
            // The drawable is set as the ImageView background, so it is drawn to the view's full
            // bounds.
            Drawable d = resources.getDrawable(iconId);
            itemIcon.setBackground(d);
            itemCaption.setText(text);
        }

        @Override
        public int getItemCount() {
            return 3;
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            public View mView;

            public ViewHolder(View v) {
                super(v);
                mView = v;
            }
        }
    }

}
