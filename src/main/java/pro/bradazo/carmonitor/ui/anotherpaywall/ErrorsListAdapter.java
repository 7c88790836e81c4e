package pro.bradazo.carmonitor.ui.anotherpaywall;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * One row per error code, showing the code's text.
 */
public class ErrorsListAdapter<T> extends ArrayAdapter<T> {

    public ErrorsListAdapter(Context context, List<T> errors) {
        super(context, android.R.layout.simple_list_item_1, errors);
    }
}
