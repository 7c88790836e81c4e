/*
 * Displays a heading and a vertical list of six numbered rows, each an icon and a caption.
 * onCreateView inflates the layout, sets the heading in code, then attaches a LinearLayoutManager
 * and SectionListItemsAdapter to the RecyclerView. The adapter keeps no data: each row's icon and
 * caption are chosen from its position. Rows use the activity_offer_recycler_view_item layout
 * shared with the other list screens.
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

public class ValuesListFragment extends Fragment {

    private TextView mTextView;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    public static ValuesListFragment newInstance() {
        ValuesListFragment fragment = new ValuesListFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.activity_offer_fragment_values_list, container, false);

        mTextView = rootView.findViewById(R.id.sectionLabel);
        // Set in code, so this text replaces whatever the layout gives sectionLabel.
        mTextView.setText("Мы уже позаботились о Вас и предлагаем решение, в котором:");

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView = rootView.findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);
        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(rootView.getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // No data is handed over; the row count and contents are fixed in the adapter.
        mAdapter = new SectionListItemsAdapter();
        mRecyclerView.setAdapter(mAdapter);
        return rootView;
    }

    static class SectionListItemsAdapter extends RecyclerView.Adapter<SectionListItemsAdapter.ViewHolder> {
        @Override
        public SectionListItemsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The parent is passed only for layout params, and attachToRoot is false because
            // RecyclerView attaches rows itself.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_offer_recycler_view_item, parent, false);
            return new SectionListItemsAdapter.ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(SectionListItemsAdapter.ViewHolder holder, int position) {
            // The holder stores just the row's root view, so the children are found by id each
            // time a row is bound.
            ImageView itemIcon = holder.mView.findViewById(R.id.itemIcon);
            TextView itemCaption = holder.mView.findViewById(R.id.itemCaption);
            int iconId;
            String text;
            // Positions 0 to 4 map to icons ic_one to ic_five. The default branch covers position
            // 5, the last of the 6 rows, with ic_six.
            switch (position) {
                case 0:
                    iconId = R.mipmap.ic_one;
                    text = "Вам не нужно никуда ехать";
                    break;
                case 1:
                    iconId = R.mipmap.ic_two;
                    text = "В удобное для Вас время";
                    break;
                case 2:
                    iconId = R.mipmap.ic_three;
                    text = "Ваши нервы в порядке";
                    break;
                case 3:
                    iconId = R.mipmap.ic_four;
                    text = "Только опытные диагносты по Вашей марке автомобиля";
                    break;
                case 4:
                    iconId = R.mipmap.ic_five;
                    text = "Диагностика как на СТО только через интернет";
                    break;
                default:
                    iconId = R.mipmap.ic_six;
                    text = "Даже если нет OBD адаптера";
            }
            Resources resources = holder.mView.getResources();
            // Applied as the ImageView background, so the drawable is drawn to the view's bounds
            // rather than as its image content.
            Drawable d = resources.getDrawable(iconId);
            itemIcon.setBackground(d);
            itemCaption.setText(text);
        }

        @Override
        public int getItemCount() {
            // Must match the switch: six rows, positions 0 to 5, and any higher count would repeat
            // the default row.
            return 6;
        }

        /**
         * Keeps only the inflated row in mView; binding finds the icon and caption through it.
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
