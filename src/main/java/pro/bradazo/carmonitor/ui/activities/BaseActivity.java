/*
 * Base for the app's activities: it applies the night-mode configuration before any layout is
 * built, inflates a shared frame and sends every setContentView call into that frame's content
 * container. When the window regains focus, it recreates the activity if the night-mode state
 * differs from the one captured at creation. It also holds the application object and the default
 * Bluetooth adapter, which is null on a device without Bluetooth. It keeps an activity reference
 * that is set in onResume and cleared in onPause, so getActivity is non-null only while resumed.
 */
package pro.bradazo.carmonitor.ui.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.helpers.NightModeManager;
import pro.bradazo.carmonitor.helpers.log.Log;

public abstract class BaseActivity extends AppCompatActivity implements LaunchedActivity {

    protected BluetoothAdapter mAdapter;
    protected final String TAG = getClass().getSimpleName();
    private LinearLayout mContent;
    private BradazoApp mApp;
    private Activity mActivity;
    private boolean isNightMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the base layout is inflated so the views pick up the updated UI mode; the
        // state read next is the baseline that onWindowFocusChanged compares against.
        NightModeManager.updateConfigurationUIMode(this);
        isNightMode = NightModeManager.checkIsNightMode(this);

        mApp = (BradazoApp) getApplicationContext();

        // Получаем адаптер Bluetooth, если он есть
        mAdapter = BluetoothAdapter.getDefaultAdapter();

        // Must run in onCreate before a subclass calls setContentView, because the overrides below
        // add views to the mContent container looked up here.
        super.setContentView(R.layout.base);
        mContent = (LinearLayout) findViewById(R.id.baseContent);
        Log.d(Constants.TAG, TAG + ":onCreate()");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setActivity(this);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            boolean shouldBeNightMode = NightModeManager.shouldBeNightMode(this);
            // Example: the activity is created in day mode and night starts while it is in the
            // background; on focus shouldBeNightMode is true, which differs from the stored false,
            // so the activity is rebuilt with the night configuration.
            if(shouldBeNightMode != isNightMode) {
                recreate();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        setActivity(null);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    public final BradazoApp getApp() {
        return mApp;
    }

    @Override
    public void setContentView(int layoutResID) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the layout root's own layout params are dropped and
        // replaced by MATCH_PARENT in setContent.
        View contentView = inflater.inflate(layoutResID, null);
        setContent(contentView);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // The passed params are ignored; setContent always makes the view fill the container.
        setContentView(view);
    }

    @Override
    public void setContentView(View view) {
        setContent(view);
    }

    private void setContent(View contentView) {
        // Earlier content is removed first, so the container holds only the most recently set
        // view.
        mContent.removeAllViews();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mContent.addView(contentView, params);
    }

    @Override
    public Activity getActivity() {
        return mActivity;
    }

    @Override
    public void setActivity(Activity activity) {
        mActivity = activity;
    }

}
