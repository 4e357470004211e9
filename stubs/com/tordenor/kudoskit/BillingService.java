/*
 * Stand-in for the Play Store's in-app billing service, which can't be had here: a test or the
 * README's example registers it as the service that BasicInApps binds to. It sells the items of
 * the catalogue that its caller gives. A purchase is unpaid (the user cancelled) unless the
 * caller's own setPaid(true) says otherwise; a paid item is owned until it is consumed.
 */
package com.tordenor.kudoskit;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingService extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context mContext;
    private final Map<String, JSONObject> mCatalogue = new LinkedHashMap<>();
    private final Set<String> mOwnedTokens = new HashSet<>();
    private final Set<String> mConsumedTokens = new HashSet<>();
    private boolean mPaid;
    private String mBuyingPackage;
    private String mBuyingSku;

    public BillingService(Context context) {
        mContext = context;
    }

    // Adds an item to the catalogue: its id, its price as shown, the price in micros and its currency.
    public BillingService item(String sku, String price, long priceAmountMicros, String currencyCode) throws JSONException {
        mCatalogue.put(sku, new JSONObject().put("productId", sku).put("price", price)
                .put("price_amount_micros", priceAmountMicros).put("price_currency_code", currencyCode));
        return this;
    }

    // Whether the purchase that is under way gets paid. Only a test's or the example's own call sets it.
    public void setPaid(boolean paid) {
        mPaid = paid;
    }

    // The tokens of the purchases that were consumed.
    public Set<String> consumed() {
        return mConsumedTokens;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        // Each entry holds only productId and the three price fields, unlike Play's getSkuDetails,
        // whose JSON also carries type, title and description.
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
            if (mCatalogue.containsKey(sku))
                details.add(mCatalogue.get(sku).toString());
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", RESULT_OK);
        response.putStringArrayList("DETAILS_LIST", details);
        return response;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle response = new Bundle();
        // An item that is owned and not yet consumed can be bought again here, unlike Play, which
        // answers RESULT_ITEM_ALREADY_OWNED (7).
        if (!mCatalogue.containsKey(sku)) {
            response.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            return response;
        }
        mBuyingPackage = packageName;
        mBuyingSku = sku;
        Intent buy = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        response.putInt("RESPONSE_CODE", RESULT_OK);
        response.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, buy, PendingIntent.FLAG_IMMUTABLE));
        return response;
    }

    // Ends the purchase under way: the result code and data that the purchase screen returns.
    public int finishPurchase(Intent data) throws JSONException {
        if (!mPaid) {
            data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
            return Activity.RESULT_CANCELED;
        }
        String token = "inapp:" + mBuyingPackage + ":" + mBuyingSku;
        mOwnedTokens.add(token);
        data.putExtra("RESPONSE_CODE", RESULT_OK);
        // The purchase data has only productId and purchaseToken, and no INAPP_DATA_SIGNATURE is
        // set. Play adds orderId, packageName, purchaseTime and purchaseState, and signs the data.
        data.putExtra("INAPP_PURCHASE_DATA", new JSONObject().put("productId", mBuyingSku).put("purchaseToken", token).toString());
        return Activity.RESULT_OK;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        if (!mOwnedTokens.remove(purchaseToken))
            return RESULT_ITEM_NOT_OWNED;
        mConsumedTokens.add(purchaseToken);
        return RESULT_OK;
    }
}
