package pro.bradazo.carmonitor.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.helpers.Utils;

/**
 * Opened by ForceUpdateManager when this version is below the minimum supported one. It only
 * explains that and opens the store page; the app does not go on from here.
 */
public class ForceUpdateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_force_update);

        findViewById(R.id.forceUpdateButton).setOnClickListener(v -> Utils.rateInMarket(this));
    }
}
