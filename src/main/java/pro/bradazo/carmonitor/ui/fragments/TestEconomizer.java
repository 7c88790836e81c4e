/*
 * Lets a developer try the VintageGauge by hand by typing a number that the gauge then shows as a
 * fuel rate. onResume finds the gauge, sets its range to 0 to 360 and shows 0. It then wires the
 * button to read the text field and show the parsed number.
 */
package pro.bradazo.carmonitor.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.helpers.Utils;
import pro.bradazo.carmonitor.indicators.AvgFuelRate;
import pro.bradazo.carmonitor.ui.components.VintageGauge;

public class TestEconomizer extends Fragment {


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.test_frag_ec, container, false);
        return v;
    }


    /**
     * Wraps the number in EconomizerData as litres per 100 km and builds its label. For example,
     * 42 gives the label "42 l/100".
     */
    private void setValue(VintageGauge gauge, int value) {

        AvgFuelRate.EconomizerData ec = new AvgFuelRate.EconomizerData();
        ec.lp100km = value;
        gauge.setValue(ec, ec.lp100km + " l/100");
    }

    @Override
    public void onResume() {
        super.onResume();

        // getView returns the view made in onCreateView, so the lookups below find the gauge,
        // field and button.
        final View v = getView();
        final VintageGauge gauge = (VintageGauge) v.findViewById(R.id.gauge);
        // The range is set and the gauge reset to 0 on every resume, so returning to the screen
        // clears the last value.
        gauge.setMinValue(0);
        gauge.setMaxValue(360);
        setValue(gauge, 0);

        final EditText editText = (EditText) v.findViewById(R.id.edit);
        Button button = (Button) v.findViewById(R.id.but);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The typed text is parsed by Utils.parseInt and passed straight to setValue.
                int c = Utils.parseInt(editText.getText().toString());
                setValue(gauge, c);
            }
        });
    }
}
