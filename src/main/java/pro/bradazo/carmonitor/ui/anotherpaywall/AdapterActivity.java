/*
 * Asks whether the user has a diagnostic adapter, stores the answer in shared preferences and
 * routes on from there. A "has adapter" answer goes to SplashScreenActivity and a "no adapter"
 * answer goes to StartActivity, each in a fresh task. Each answer writes a timestamp, the
 * has_adapter flag and path_to_registration ("ha" or "na"). Analytics.logEvent then inserts that
 * path into every later event name.
 */
package pro.bradazo.carmonitor.ui.anotherpaywall;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.request.RequestOptions;

import jp.wasabeef.glide.transformations.BlurTransformation;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.ui.activities.SplashScreenActivity;
import pro.bradazo.carmonitor.ui.activities.StartActivity;

@Deprecated
public class AdapterActivity extends BaseActivity {

    /**
     * These private fields hide BaseActivity's protected preferences and analytics, and are filled
     * from the same sources in onCreate.
     */
    private SharedPreferences preferences;
    private Analytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adapter);

        preferences = BradazoApp.getPreferences();

        analytics = Analytics.getInstance(getApplicationContext());

        ImageView imageView = (ImageView) findViewById(R.id.imageView);

        // A single radius-1 blur wrapped in a MultiTransformation so Glide applies it as one
        // bitmap transform.
        MultiTransformation<Bitmap> multi = new MultiTransformation<>(new BlurTransformation(1));
        Glide.with(this).load(R.drawable.adapter_activity_background)
                .apply(RequestOptions.bitmapTransform(multi))
                .into(imageView);

        Button hasAdapterButton = (Button) findViewById(R.id.hasAdapterButton);
        hasAdapterButton.setOnClickListener(v -> {
            analytics.logEvent(Analytics.ADAPTER_ACTIVITY_HAS_ADAPTER);
            long currentTime = System.currentTimeMillis();
            // apply() updates the in-memory preferences at once, so the next logged event already
            // carries "ha_". For example, "aact" would be logged as "v276_ha_aact".
            preferences.edit()
                    .putLong("adapter_activity_choose", currentTime)
                    .putBoolean("has_adapter", true)
                    .putString("path_to_registration", "ha")
                    .apply();
            Intent intent = new Intent(AdapterActivity.this, SplashScreenActivity.class);
            // CLEAR_TASK with NEW_TASK empties the back stack, so Back cannot return to this
            // choice screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        });


        Button noAdapterButton = (Button) findViewById(R.id.noAdapterButton);
        noAdapterButton.setOnClickListener(v -> {
            analytics.logEvent(Analytics.ADAPTER_ACTIVITY_NO_ADAPTER);
            long currentTime = System.currentTimeMillis();
            preferences.edit()
                    .putLong("adapter_activity_choose", currentTime)
                    .putBoolean("has_adapter", false)
                    .putString("path_to_registration", "na")
                    .apply();
            Intent intent = new Intent(AdapterActivity.this, StartActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        });

        // Logged after the listeners are set, using whatever path is already stored. With none
        // stored the name is "v276_aact".
        analytics.logEvent(Analytics.ADAPTER_ACTIVITY);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Hides the framework action bar each time the window gains focus; the null check
            // covers themes that have none.
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }

}
