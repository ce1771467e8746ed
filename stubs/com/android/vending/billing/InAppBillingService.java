// Stand-in for the Play Store's billing service, in this process: it knows the products
// and the owned purchases that a test's own calls give it, and nothing else, so it
// answers unpaid. Its purchase screen is not rebuilt: the buy intent only stands for it.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub {
    private final Context context;
    private final Map<String, String> prices = new LinkedHashMap<>();
    /** purchase token -> product id */
    private final Map<String, String> owned = new LinkedHashMap<>();

    public InAppBillingService(Context context) {
        this.context = context;
    }

    /** Lists a product in the store. */
    public void addProduct(String productId, String price) {
        prices.put(productId, price);
    }

    /** Records a paid purchase and returns its purchase data, as the store hands it back. */
    public String own(String productId) {
        String token = UUID.randomUUID().toString();
        owned.put(token, productId);
        return purchaseData(productId, token);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (prices.containsKey(productId)) {
                // Details hold only productId and price here, while the Play Store also gives
                // fields such as type, title and description.
                details.add(json("productId", productId, "price", prices.get(productId)));
            }
        }
        Bundle answer = answer();
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("productId", sku);
        Bundle answer = answer();
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchaseScreen, PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        for (Map.Entry<String, String> purchase : owned.entrySet()) {
            items.add(purchase.getValue());
            data.add(purchaseData(purchase.getValue(), purchase.getKey()));
        }
        Bundle answer = answer();
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        // No INAPP_DATA_SIGNATURE_LIST or continuation token is returned here, while the Play
        // Store returns both.
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        owned.remove(purchaseToken);
        // An unknown token still returns 0 here, unlike the Play Store, which answers with an
        // error code.
        return 0;
    }

    private static Bundle answer() {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        return answer;
    }

    private static String purchaseData(String productId, String token) {
        return json("productId", productId, "purchaseToken", token);
    }

    private static String json(String key1, String value1, String key2, String value2) {
        try {
            return new JSONObject().put(key1, value1).put(key2, value2).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
