// Stand-in for Play Billing Library 1.x's Purchase (not the real library): a purchase read from
// its JSON, as in the real library. The billing stand-in itself never makes one (it answers
// unpaid); only test code may.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final JSONObject json;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        json = new JSONObject(jsonPurchaseInfo);
    }

    public String getSku() {
        return json.optString("productId");
    }
}
