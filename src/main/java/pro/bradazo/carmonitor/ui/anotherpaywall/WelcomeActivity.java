/*
 * Shows a welcome screen with a cropped background image and two buttons, both of which open
 * MaterialWizard. Before navigating, each button records its own timestamp, a request reason and a
 * short path code ("gh" or "nt") in shared preferences. The stored values therefore tell which
 * choice led to the wizard. An analytics event marks each creation of the screen.
 */
package pro.bradazo.carmonitor.ui.anotherpaywall;

import android.support.v7.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.ui.materialwizard.MaterialWizard;

public class WelcomeActivity extends BaseActivity {

    /**
     * Both fields are set in onCreate. Inside this class they hide the same-named fields that
     * ErrorsActivity uses from BaseActivity.
     */
    private Analytics analytics;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        preferences = BradazoApp.getPreferences();
        analytics = Analytics.getInstance(getApplicationContext());

        ImageView imageView = findViewById(R.id.imageView);
        // A MultiTransformation holding only CenterCrop scales the image to fill the view and cuts
        // off the overflow.
        MultiTransformation<Bitmap> multi = new MultiTransformation<>(new CenterCrop());
        Glide.with(this).load(R.drawable.welcome_activity_background).apply(RequestOptions.bitmapTransform(multi)).into(imageView);

        Button getHelpButton = findViewById(R.id.getHelpButton);
        getHelpButton.setOnClickListener(view -> {
            analytics.logEvent(Analytics.WELCOME_ACTIVITY_GET_HELP);
            // apply() writes to disk asynchronously but updates the in-memory preferences at once,
            // so the wizard started next already sees these values.
            preferences.edit()
                    .putLong("welcome_get_help", System.currentTimeMillis())
                    .putString("wizard_request_reason", "Сломался автомобиль")
                    .putString("path_to_wizard", "gh")
                    .apply();
            Intent intent = new Intent(this, MaterialWizard.class);
            startActivity(intent);
        });

        Button declineButton = findViewById(R.id.declineButton);
        declineButton.setOnClickListener(view -> {
            analytics.logEvent(Analytics.WELCOME_ACTIVITY_NO_THANKS);
            // Uses the same keys as the help path, but clears the reason and sets a different path
            // code, so a reason left by an earlier help click does not carry over.
            preferences.edit()
                    .putLong("welcome_no_thanks", System.currentTimeMillis())
                    .putString("wizard_request_reason", "")
                    .putString("path_to_wizard", "nt")
                    .apply();
            Intent intent = new Intent(this, MaterialWizard.class);
            startActivity(intent);
        });

        // Logged after both listeners are wired. It fires once per onCreate, including when the
        // activity is recreated.
        analytics.logEvent(Analytics.WELCOME_ACTIVITY);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the action bar whenever focus returns.
        if (hasFocus) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }
}
