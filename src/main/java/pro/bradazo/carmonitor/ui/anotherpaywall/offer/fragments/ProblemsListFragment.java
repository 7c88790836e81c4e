/*
 * Displays a heading and a vertical list of six rows, each an icon with a caption. onCreateView
 * inflates the layout, fills the heading, then connects the RecyclerView, LinearLayoutManager and
 * SectionListItemsAdapter in that order. The adapter builds every row from its position alone. It
 * also declares the ViewHolder that DecisionFragment's adapter uses.
 */
package pro.bradazo.carmonitor.ui.anotherpaywall.offer.fragments;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import pro.bradazo.carmonitor.R;

public class ProblemsListFragment extends Fragment {

    private TextView mTextView;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    public static ProblemsListFragment newInstance() {
        ProblemsListFragment fragment = new ProblemsListFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.activity_offer_fragment_problems_list, container, false);

        mTextView = rootView.findViewById(R.id.sectionLabel);
        // The heading text comes from code and replaces anything the layout sets on sectionLabel.
        mTextView.setText("Возникла проблема, и Вы не знаете как ее устранить?");

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView = rootView.findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);
        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(rootView.getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The adapter takes no data; its six rows are fixed in onBindViewHolder.
        mAdapter = new SectionListItemsAdapter();
        mRecyclerView.setAdapter(mAdapter);
        return rootView;
    }

    /**
     * Its nested ViewHolder is also the holder type of DecisionFragment's adapter, so its
     * constructor and mView field serve both lists.
     */
    static class SectionListItemsAdapter extends RecyclerView.Adapter<SectionListItemsAdapter.ViewHolder> {
        @Override
        public SectionListItemsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_offer_recycler_view_item, parent, false);
            return new SectionListItemsAdapter.ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(SectionListItemsAdapter.ViewHolder holder, int position) {
            // Only the row's root view is kept in the holder, so both children are found by id on
            // each bind.
            ImageView itemIcon = holder.mView.findViewById(R.id.itemIcon);
            TextView itemCaption = holder.mView.findViewById(R.id.itemCaption);
            int iconId;
            String text;
            // Cases 0 to 4 are explicit, and default serves position 5, the sixth and last row
            // allowed by getItemCount. Position 3, for instance, binds ic_engine_2.
            switch (position) {
                case 0:
                    iconId = R.mipmap.ic_dashboard;
                    text = "Горят лампы на приборной панели?";
                    break;
                case 1:
                    iconId = R.mipmap.ic_oil;
                    text = "Увеличился расход топлива?";
                    break;
                case 2:
                    iconId = R.mipmap.ic_suspension;
                    text = "Дергается при разгонах?";
                    break;
                case 3:
                    iconId = R.mipmap.ic_engine_2;
                    text = "Треск, грохот в двигателе?";
                    break;
                case 4:
                    iconId = R.mipmap.ic_car_breakdown;
                    text = "Внезапно глохнет и не заводится?";
                    break;
                default:
                    iconId = R.mipmap.ic_dummy;
                    text = "Посторонние звуки";
            }
            Resources resources = holder.mView.getResources();
            // Set as the ImageView background rather than its image, so the drawable fills the
            // view's bounds.
            Drawable d = resources.getDrawable(iconId);
            itemIcon.setBackground(d);
            itemCaption.setText(text);
        }

        @Override
        public int getItemCount() {
            // Keep this equal to the number of rows the switch covers; a larger count would repeat
            // the default row.
            return 6;
        }

        /**
         * Holds only the inflated row as mView, and binding code finds child views through it.
         */
        public static class ViewHolder extends RecyclerView.ViewHolder {
            public View mView;

            public ViewHolder(View v) {
                super(v);
                mView = v;
            }
        }
    }

}
