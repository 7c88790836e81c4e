/*
 * Shows a blurred check-engine background with a clear-errors button. It logs
 * CHECK_ENGINE_ACTIVITY when created and the clear-errors event when clicked, then opens
 * SplashScreenActivity. Like the other paywall screens, it hides the support action bar whenever
 * it gains focus. Two private helpers log an event and store a timestamp under a check_engine_*
 * preference key.
 */
package pro.bradazo.carmonitor.ui.anotherpaywall;

import android.support.v7.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;

import jp.wasabeef.glide.transformations.BlurTransformation;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.ui.activities.SplashScreenActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

@Deprecated
public class CheckEngineActivity extends BaseActivity {

    /**
     * Hides BaseActivity's preferences field. It is set from the same BradazoApp.getPreferences().
     */
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_engine);

        preferences = BradazoApp.getPreferences();

        ImageView imageView = (ImageView) findViewById(R.id.imageView);

        // CenterCrop runs before the blur, in the order given to MultiTransformation.
        MultiTransformation<Bitmap> multi = new MultiTransformation<>(new CenterCrop(), new BlurTransformation(1));
        Glide.with(this).load(R.drawable.check_engine_activity_background_ok)
                .apply(RequestOptions.bitmapTransform(multi))
                .into(imageView);

        Button clearErrorsButton = (Button) findViewById(R.id.clearErrorsButton);
        clearErrorsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Analytics.getInstance returns the shared instance, so each click reuses the same
                // object.
                Analytics analytics = Analytics.getInstance(getApplicationContext());
                analytics.logEvent(Analytics.CHECK_ENGINE_ACTIVITY_CLEAR_ERRORS);
                Intent intent = new Intent(CheckEngineActivity.this, SplashScreenActivity.class);
                // No task flags are set, so this screen stays on the back stack, unlike
                // AdapterActivity's navigation.
                startActivity(intent);
            }
        });

        Analytics analytics = Analytics.getInstance(getApplicationContext());
        // Runs on each onCreate, so a recreated activity, for example after rotation, logs the
        // event again.
        analytics.logEvent(Analytics.CHECK_ENGINE_ACTIVITY);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Uses the support action bar, since this activity is an AppCompatActivity.
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Logs the same event as the button and stores the current time under
     * "check_engine_clear_errors" in this class's own preferences field.
     */
    private void saveClearErrors() {
        Analytics analytics = Analytics.getInstance(getApplicationContext());
        analytics.logEvent(Analytics.CHECK_ENGINE_ACTIVITY_CLEAR_ERRORS);
        preferences.edit()
                .putLong("check_engine_clear_errors", System.currentTimeMillis())
                .apply();
    }

    /**
     * Logs CHECK_ENGINE_ACTIVITY_NO_THANKS and stores the current time under
     * "check_engine_no_thanks".
     */
    private void saveNoThanks() {
        Analytics analytics = Analytics.getInstance(getApplicationContext());
        analytics.logEvent(Analytics.CHECK_ENGINE_ACTIVITY_NO_THANKS);
        preferences.edit()
                .putLong("check_engine_no_thanks", System.currentTimeMillis())
                .apply();
    }

}
