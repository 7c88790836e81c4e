package pro.bradazo.carmonitor.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pro.bradazo.carmonitor.R;

/**
 * Items must be Serializable because the list travels in the arguments Bundle and the chosen item
 * in an Intent extra.
 */
public class ChooserFragment<T extends Serializable> extends DialogFragment {

    // constants
    public static final String TAG = ChooserFragment.class.getSimpleName();
    public static final String SELECTED_ITEM_KEY = "SELECTED_ITEM";
    private static final String ITEMS_BUNDLE_KEY = "ITEMS";
    private static final String DISMISS_AFTER_SELECT_BUNDLE_KEY = "DISMISS_AFTER_SELECT";

    // fields
    private ArrayAdapter<T> mAdapterSource;
    private ArrayAdapterFiltered mAdapterFiltered;

    // options
    private boolean dismissAfterSelect;

    /**
     * Create new {@link pro.bradazo.carmonitor.ui.fragments.ChooserFragment} and returns it
     *
     * @param items              - items for show in chooser list
     * @param dismissAfterSelect - value will be passed to  {@link pro.bradazo.carmonitor.ui.fragments.ChooserFragment#dismissAfterSelect}
     * @param <T>                - type of items
     * @return - new instance of fragment
     */
    public static <T extends Serializable> ChooserFragment<T> factory(List<T> items, boolean dismissAfterSelect) {

        // basic arguments instance
        Bundle args = new Bundle();
        // The list itself must be Serializable, as ArrayList is; any other List fails this cast.
        args.putSerializable(ITEMS_BUNDLE_KEY, (Serializable) items);
        args.putBoolean(DISMISS_AFTER_SELECT_BUNDLE_KEY, dismissAfterSelect);

        // chooser fragment instance
        ChooserFragment<T> chooserFragment = new ChooserFragment<T>();
        chooserFragment.setArguments(args);

        return chooserFragment;
    }

    /**
     * Same as {@link pro.bradazo.carmonitor.ui.fragments.ChooserFragment#factory(java.util.List, boolean)} with default option {@link pro.bradazo.carmonitor.ui.fragments.ChooserFragment#dismissAfterSelect} = <b>true</b>
     *
     * @param items - items for show in chooser list
     * @param <T>   - type of items
     * @return - chooser fragment
     */
    public static <T extends Serializable> ChooserFragment<T> factory(List<T> items) {
        return factory(items, true);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // сохранение экземпляра фрагмента
        setRetainInstance(true);

        // get options
        dismissAfterSelect = getArguments().getBoolean(DISMISS_AFTER_SELECT_BUNDLE_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getDialog() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        View view = inflater.inflate(R.layout.dialog_chooser, container, false);

        // get data to work
        List<T> items = (List<T>) getArguments().getSerializable(ITEMS_BUNDLE_KEY);
        // Missing arguments give an empty list, so the chooser shows only its empty view.
        if (items == null) {
            items = Collections.emptyList();
        }

        // adapters for chooser list view, built for each view so they use the current activity
        mAdapterSource = new ArrayAdapter<T>(getActivity(), R.layout.dialog_chooser_list_item, items);
        // The filtered adapter starts empty and is filled only by running its filter.
        mAdapterFiltered = new ArrayAdapterFiltered<T>();

        EditText mFilter = (EditText) view.findViewById(R.id.dialogChooserFilter);
        ListView mList = (ListView) view.findViewById(R.id.dialogChooserList);
        view.findViewById(android.R.id.empty).setBackgroundResource(R.color.bradazoDialogBody);
        mList.setEmptyView(view.findViewById(android.R.id.empty));
        // The list shows the filtered adapter, so click positions index filtered items, not the
        // source list.
        mList.setAdapter(mAdapterFiltered);

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is returned to the target fragment through onActivityResult with
                // RESULT_OK. Without a target the click only dismisses the dialog.
                if (getTargetFragment() != null) {
                    Intent data = new Intent();
                    data.putExtra(SELECTED_ITEM_KEY, (Serializable) mAdapterFiltered.getItem(position));
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                }
                if (dismissAfterSelect) {
                    dismiss();
                }
            }
        });

        mFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit filters again; filtering runs off the UI thread and the results are
                // published on it.
                mAdapterFiltered.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        // The source is complete when built, so an empty filter, which matches every item, loads
        // it at once, even when empty. The no-data text is set then too.
        // заполнение отфильтрованного адаптера данными
        mAdapterFiltered.getFilter().filter("");
        TextView emptyView = (TextView) view.findViewById(android.R.id.empty);
        if (emptyView != null) {
            emptyView.setText(R.string.dialogChooserNoDataFound);
        }

        return view;
    }

    @Override
    public void onDestroyView() {

        // keep a retained dialog from being dismissed when its view is destroyed
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);

        super.onDestroyView();
    }

    /* INTERNAL CLASSES */

    /**
     * Фильтр, ищущий подстроку фильтра в строковом представлении обьекта
     *
     * @param <T>
     */
    private class TextFilter<T> extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // The match is a case-insensitive substring check on toString() using the default
            // locale. For example, "ab" matches "Cab" but not "a b".
            String s = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();

            List<Object> objects = new ArrayList<Object>();

            // This loop reads the source adapter on the filter's worker thread.
            for (int i = 0; i < mAdapterSource.getCount(); i++) {
                if (mAdapterSource.getItem(i).toString().toLowerCase().contains(s)) {
                    objects.add(mAdapterSource.getItem(i));
                }
            }

            results.values = objects;
            results.count = objects.size();

            return results;

        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Results replace the whole filtered list on every run.
            mAdapterFiltered.clear();
            for (T cs : (List<T>) results.values) {
                mAdapterFiltered.add(cs);
            }
            mAdapterFiltered.notifyDataSetChanged();
        }
    }

    private class ArrayAdapterFiltered<T> extends ArrayAdapter<T> {

        private final Filter mTextFilter = new TextFilter<T>();

        public ArrayAdapterFiltered() {
            // With no item layout of their own, rows show each item's toString().
            super(getActivity(), android.R.layout.simple_list_item_1);
        }

        @Override
        public Filter getFilter() {
            return mTextFilter;
        }
    }

    /* END INTERNAL CLASSES */


}
