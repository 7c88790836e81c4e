/*
 * Loads a web page in a WebView, with the user's name, email, profile id, time zone and the app
 * version passed as form-encoded query parameters. Page scripts can call back into the app through
 * an object named "Application", and an AdapterWebViewClient handles page navigation. The reload
 * menu item rebuilds the URL and loads it again. Back navigation and the finishOnResume flag both
 * end on BradazoActivity.
 */
package pro.bradazo.carmonitor.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.UserSession;

public class GetAdapterActivity extends SherlockActivity {
	private WebView webView;
	MenuItem reloadItem;
	
	/**
	 * While true, onPrepareOptionsMenu returns false, so the options menu is not displayed.
	 */
	boolean optionsMenuHidden = false;
	
	/**
	 * Read only in onResume. When set, the activity finishes as soon as it returns to the
	 * foreground, and onBackPressed then starts BradazoActivity.
	 */
	boolean finishOnResume = false;
	
	
	/**
	 * The URL is rebuilt on every call, so a reload sends the current session values and the
	 * current default time zone.
	 */
	private String buildUrl() {
		UserSession session = BradazoApp.getUserSession();
		PackageInfo packageInfo = BradazoApp.getInstance().getPackageInfo();
		TimeZone timezone = TimeZone.getDefault();
		
		
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		
		params.add(new BasicNameValuePair("userName", session.getUserName()));
		params.add(new BasicNameValuePair("userEmail", session.getUserEmail()));
		params.add(new BasicNameValuePair("userProfileId", session.getProfileId()));
		// The value is the zone's display name and its ID, for example "Central European Time,
		// Europe/Berlin".
		params.add(new BasicNameValuePair("userTimezone", timezone.getDisplayName() + ", " + timezone.getID()));
		// With versionCode 12 and versionName "1.3", this gives "#12 - 1.3".
		params.add(new BasicNameValuePair("appVersion", "#" + packageInfo.versionCode + " - " + packageInfo.versionName));
		String result = "https://adapter-shop.example/mobile/?" + URLEncodedUtils.format(params, "utf-8");
		return result;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		// After the default back handling finishes this activity, BradazoActivity is started
		// explicitly, so the user lands on the main screen.
		Intent intent = new Intent(this, BradazoActivity.class);
		startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.getadapter);
		webView  =  (WebView)findViewById(R.id.getadapterWebContainer);
		
        // Caching is turned off, so each load and reload fetches the page again.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);              
        webView.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach ApplicationJsInterface through a global named "Application". This
        // only works because JavaScript is enabled on the line above.
        webView.addJavascriptInterface(new ApplicationJsInterface(this), "Application");
        webView.setWebViewClient(new AdapterWebViewClient(this));
        
        webView.loadUrl(buildUrl());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.getadapter, menu);
		reloadItem = menu.findItem(R.id.menuGetAdapterReload);
		
		return true;
	}
	
	
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		// Reload calls loadUrl with a freshly built URL rather than reloading the old one, so
		// changed session data is included.
		if (item.getItemId() == R.id.menuGetAdapterReload) {
			webView.loadUrl(buildUrl());
			return true;
		}
		
		return super.onMenuItemSelected(featureId, item);

	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		return !optionsMenuHidden;
	}



	@Override
	protected void onResume() {
		super.onResume();
		
		if (finishOnResume) {
			finish();
			onBackPressed();
		}
	}	

}
