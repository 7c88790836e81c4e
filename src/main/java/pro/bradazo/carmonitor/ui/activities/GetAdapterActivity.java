/*
 * Shows a web page in a WebView whose landing URL carries the user's name, email, profile id,
 * timezone, app version and user id from Config as query parameters. Navigation to the listed
 * hosts stays inside the WebView, while links to other hosts are handed to another app. Back walks
 * the web history before closing the activity.
 */
package pro.bradazo.carmonitor.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import pro.bradazo.carmonitor.Config;
import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.helpers.log.Log;

public class GetAdapterActivity extends AppCompatActivity {
    public static final String LANDING_URL = "https://carmonitor.example/mobile";
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_adapter);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mWebView = (WebView)findViewById(R.id.getadapterWebContainer);
        // Pages are always fetched from the network rather than the cache, and JavaScript is
        // enabled for them.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().getBuiltInZoomControls();
        mWebView.setWebViewClient(client);

        Log.d(Constants.TAG, "WebView - url=" + getLandingUrl());
        mWebView.loadUrl(getLandingUrl());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_getadapter, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Decides for each navigation whether the WebView loads the URL itself or passes it out
     * through an ACTION_VIEW intent.
     */
    private WebViewClient client = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            Uri.parse(url).getHost();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String host = Uri.parse(url).getHost();
            // Links without a host (mailto:, tel:, ...) are handed to other apps
            if (host != null && (host.equals("carmonitor.example") || host.endsWith(".carmonitor.example") ||
                    host.equals("auth.robokassa.ru") || host.endsWith(".auth.robokassa.ru") ||
                    host.endsWith("hub.carmonitor.example"))) {
                view.loadUrl(url);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                // NO_HISTORY keeps the opened external activity off the back stack once the user
                // leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
            }
            // Returning true in both branches tells the WebView not to load the URL on its own;
            // the allowed case was already loaded explicitly above.
            return true;
        }
    };


    private String getLandingUrl() {
        Config config = BradazoApp.getConfig();
        TimeZone timezone = TimeZone.getDefault();
        // Combines the default zone's display name with its ID, separated by a comma and a space.
        String tz = timezone.getDisplayName() + ", " + timezone.getID();

        List<NameValuePair> paramsList = new LinkedList<>();
        paramsList.add(new BasicNameValuePair("userName", config.loadUsername()));
        paramsList.add(new BasicNameValuePair("userEmail", config.loadUserEmail()));
        paramsList.add(new BasicNameValuePair("userProfileId", config.loadProfileId()));
        paramsList.add(new BasicNameValuePair("userTimezone", tz));
        paramsList.add(new BasicNameValuePair("appVersion", "#276 - 2.88"));

        paramsList.add(new BasicNameValuePair("uid", String.valueOf(config.loadUserID())));

        // URLEncodedUtils form-encodes the pairs in list order as UTF-8 and joins them with '&',
        // so values containing spaces or commas, such as the timezone, arrive escaped.
        return LANDING_URL + "/?" +
                URLEncodedUtils.format(paramsList, "utf-8");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home behaves like Back: it steps back in the web history or closes the activity,
            // while other items are reported as handled.
            onBackPressed();
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

}
