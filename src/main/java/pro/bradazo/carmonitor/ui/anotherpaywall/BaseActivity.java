/*
 * Serves as the base for the paywall screens. In onCreate it creates a BillingClient that reports
 * purchase updates to this activity and starts the connection. It also sets preferences and
 * analytics for subclasses. purchaseItem launches an in-app purchase flow on that client.
 * onSkuDetailsResponse keeps the delivered SKU list and logs each entry's price, description and
 * introductory period. The Calligraphy context wrap applies custom font attributes to the views
 * each screen inflates.
 */
package pro.bradazo.carmonitor.ui.anotherpaywall;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

import pro.bradazo.carmonitor.BradazoApp;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BaseActivity extends AppCompatActivity implements PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener {

    protected SharedPreferences preferences;
    protected Analytics analytics;
    private BillingClient mBillingClient;
    private List<SkuDetails> mSkuDetailsList;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setListener(this) routes purchase results to onPurchasesUpdated. startConnection(this)
        // routes setup and disconnect events to onBillingSetupFinished and
        // onBillingServiceDisconnected.
        mBillingClient = BillingClient.newBuilder(getApplicationContext()).setListener(this).build();
        mBillingClient.startConnection(this);

        preferences = BradazoApp.getPreferences();

        analytics = Analytics.getInstance(getApplicationContext());

    }

    @Override
    public void onBillingSetupFinished(int resultCode) {

    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.e("BaseActivity", "disconnected");
    }

    @Override
    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
        // The list is stored as delivered and then walked once, logging one line per SKU.
        mSkuDetailsList = skuDetailsList;
        for (int i = 0; i < skuDetailsList.size(); i++) {
            String price = skuDetailsList.get(i).getPrice();
            String desc = skuDetailsList.get(i).getDescription();
            String introductoryPricePeriod = skuDetailsList.get(i).getIntroductoryPricePeriod();

            Log.d("BaseActivity", price + ", " + desc + ", " + introductoryPricePeriod);
        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * code is the SKU id and the type is fixed to INAPP, not subscription. The purchase outcome
     * arrives in onPurchasesUpdated.
     */
    public void purchaseItem(String code) {
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSku(code).setType(BillingClient.SkuType.INAPP).build();
        mBillingClient.launchBillingFlow(this, flowParams);
    }



}
