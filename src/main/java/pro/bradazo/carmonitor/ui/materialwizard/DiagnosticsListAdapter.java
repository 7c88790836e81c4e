/*
 * List adapter whose rows parse each string item's HTML markup into styled text.
 */
package pro.bradazo.carmonitor.ui.materialwizard;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Rows whose items carry HTML markup such as &lt;b&gt;, shown formatted.
 */
public class DiagnosticsListAdapter extends ArrayAdapter<String> {

    public DiagnosticsListAdapter(Context context, String[] items) {
        super(context, android.R.layout.simple_list_item_1, items);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        // super.getView shows the raw string; it is replaced, e.g. "<b>Oil</b> low" shows "Oil
        // low" with "Oil" in bold.
        view.setText(Html.fromHtml(getItem(position)));
        return view;
    }
}
