/*
 * Shows a fixed heading above a vertical list of five numbered rows, each an icon and a caption.
 * onCreateView inflates the layout, sets the heading text, then wires the RecyclerView to a
 * LinearLayoutManager and SectionListItemsAdapter. The adapter holds no data and picks each row's
 * icon and caption from its position alone. Its rows reuse the ViewHolder type nested in
 * ProblemsListFragment's adapter and the activity_offer_recycler_view_item layout.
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

public class DecisionFragment extends Fragment {

    private TextView mTextView;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    public static DecisionFragment newInstance() {
        DecisionFragment fragment = new DecisionFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.activity_offer_fragment_decision, container, false);

        mTextView = rootView.findViewById(R.id.sectionLabel);
        // The heading is set in code, replacing whatever text the layout gives sectionLabel.
        mTextView.setText("Как это работает?");

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView = rootView.findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);
        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(rootView.getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // No data is passed in: the row count and the content of each row are fixed inside the
        // adapter.
        mAdapter = new SectionListItemsAdapter();
        mRecyclerView.setAdapter(mAdapter);
        return rootView;
    }

    /**
     * Holders are the ViewHolder type nested in ProblemsListFragment's adapter, so changing that
     * class changes what this adapter creates and binds.
     */
    static class SectionListItemsAdapter
            extends RecyclerView.Adapter<ProblemsListFragment.SectionListItemsAdapter.ViewHolder> {
        @Override
        public ProblemsListFragment.SectionListItemsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                                          int viewType) {
            // Inflating against the parent with attachToRoot false gives the row layout params
            // from the RecyclerView, which attaches the row itself.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_offer_recycler_view_item, parent, false);
            return new ProblemsListFragment.SectionListItemsAdapter.ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ProblemsListFragment.SectionListItemsAdapter.ViewHolder holder, int position) {
            // The holder keeps only the row's root view, so the icon and caption are looked up by
            // id on every bind.
            ImageView itemIcon = holder.mView.findViewById(R.id.itemIcon);
            TextView itemCaption = holder.mView.findViewById(R.id.itemCaption);
            int iconId;
            String text;
            // Positions 0 to 3 are listed, and the default branch serves the last row, position 4,
            // because getItemCount returns 5. For example, position 2 binds ic_three with its
            // caption.
            switch (position) {
                case 0:
                    iconId = R.mipmap.ic_one;
                    text = "Если необходимо, мы доставим Вам OBD адаптер";
                    break;
                case 1:
                    iconId = R.mipmap.ic_two;
                    text = "В назначенное время Вам позвонит диагност";
                    break;
                case 2:
                    iconId = R.mipmap.ic_three;
                    text = "Он подключится к Вашему автомобилю с помощью OBD адаптера";
                    break;
                case 3:
                    iconId = R.mipmap.ic_four;
                    text = "В режиме реального времени получит все необходимые данные через интернет";
                    break;
                default:
                    iconId = R.mipmap.ic_five;
                    text = "Поставит точный диагноз Вашему автомобилю";
            }
            Resources resources = holder.mView.getResources();
            // The drawable becomes the ImageView's background, not its image source, so it is
            // drawn to the view's bounds.
            Drawable d = resources.getDrawable(iconId);
            itemIcon.setBackground(d);
            itemCaption.setText(text);
        }

        @Override
        public int getItemCount() {
            // Must stay in step with the switch: a count above 5 repeats the default row, and one
            // below 5 drops rows from the end.
            return 5;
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
