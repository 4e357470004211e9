/*
 * Wraps the in-app billing service of the com.android.vending package. bind starts an asynchronous
 * connection, and when it arrives every registered listener gets onConnected. query, purchase and
 * consume work only while that connection is held, and otherwise do nothing. A purchase runs in
 * two halves: purchase records the pending SKU and launches the buy flow. gotPurchaseResult later
 * reads the result, reports success, cancel or fail to the listeners, and consumes an item that
 * was bought.
 */
package com.tordenor.kudoskit;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class BasicInApps implements InApps {
    private final Context mContext;
    private final ServiceConnection mConnection;
    private final String mAppId;
    private final List<Listener> mListeners;
    /**
     * Null until onServiceConnected runs and again after disconnection; every call into the
     * service checks it first.
     */
    private IInAppBillingService mService;
    /**
     * Pending purchase state, set by purchase and cleared by the next gotPurchaseResult call.
     */
    private String mPurchaseSKU;
    private String mPurchasePackageName;

    public BasicInApps(Context context, String appId) {
        mListeners = new ArrayList<>();
        mPurchaseSKU = null;
        mPurchasePackageName = null;
        mContext = context;
        mAppId = appId;
        // Listeners registered when the connection arrives are told through onConnected; listeners
        // added later are not.
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                KudosKit.whine("Inapp Billing Service connected");
                for (Listener listener : mListeners)
                    listener.onConnected();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
                KudosKit.whine("Inapp Billing Service disconnected");
            }
        };
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Binding is asynchronous: mService stays null until the connection callback runs, so calls
     * made right after bind see no service.
     */
    public void bind() {
        Intent bindIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        bindIntent.setPackage("com.android.vending");
        mContext.bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbind() {
        if (mConnection != null)
            mContext.unbindService(mConnection);
    }

    /**
     * Returns an empty list if the service is not connected or the response code is nonzero. A
     * remote or JSON error keeps the items parsed before it, so the list can be partial.
     */
    public List<Item> query(ArrayList<String> skuList) {
        List<Item> items = new ArrayList<>();
        if (mService == null)
            return items;
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        try {
            Bundle response = mService.getSkuDetails(3, mAppId, "inapp", querySkus);
            int responseCode = response.getInt("RESPONSE_CODE");
            if (responseCode == 0) {
                ArrayList<String> responseList = response.getStringArrayList("DETAILS_LIST");
                // Each entry is a JSON string whose productId, price, price_amount_micros and
                // price_currency_code fields become one Item.
                for (String thisResponse : responseList) {
                    JSONObject object = new JSONObject(thisResponse);
                    String sku = object.getString("productId");
                    String price = object.getString("price");
                    String priceMicros = object.getString("price_amount_micros");
                    String priceCurrencyCode = object.getString("price_currency_code");
                    items.add(new Item(sku, price, priceMicros, priceCurrencyCode));
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return items;
    }

    public void purchase(Activity activity, String sku, String payload) {
        if (mService == null)
            return;
        try {
            Bundle bundle = mService.getBuyIntent(3, mAppId, sku, "inapp", payload);
            int responseCode = bundle.getInt("RESPONSE_CODE");
            if (responseCode == 0) {
                // Stored only once a buy intent is granted, so a result that arrives without a
                // matching purchase call reads a null SKU and package.
                mPurchaseSKU = sku;
                mPurchasePackageName = mAppId;
                PendingIntent pendingIntent = bundle.getParcelable("BUY_INTENT");
                // 1001 is the only request code gotPurchaseResult accepts; any other code there is
                // logged and ignored.
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    public void gotPurchaseResult(int requestCode, int resultCode, Intent data) {
        // The pending state is taken and cleared before any check, so every result ends the
        // pending purchase, even one that is rejected.
        String purchaseSKU = mPurchaseSKU;
        mPurchaseSKU = null;
        String purchasePackage = mPurchasePackageName;
        mPurchasePackageName = null;
        if (requestCode != 1001) {
            KudosKit.whine(5,"Unexpected request code in gotPurchaseResult");
            return;
        }
        // A missing extra reads as -1 and falls to the default case, which is reported as fail.
        int responseCode = data.getIntExtra("RESPONSE_CODE", -1);
        switch (responseCode) {
            case 0:
                // Billing response: OK
                if (resultCode != -1) {
                    KudosKit.whine(5,"Unexpected result code in gotPurchaseResult");
                    return;
                }
                String dataString = data.getStringExtra("INAPP_PURCHASE_DATA");
                if (dataString != null) {
                    try {
                        JSONObject jo = new JSONObject(dataString);
                        String sku = jo.getString("productId");
                        // A mismatch is only logged: listeners hear success with the SKU from the
                        // purchase data, and that SKU is consumed under the stored package name.
                        if (!sku.equals(purchaseSKU))
                            KudosKit.whine(5,"SKU " + sku + " isn't the same as assumed purchase SKU " + purchaseSKU);
                        onPurchase("success",sku);
                        consume(purchasePackage,sku);
                    } catch(JSONException e) {
                        e.printStackTrace();
                    }
                } else
                    onPurchase("cancel",purchaseSKU);
                return;
            case 1:
                // Billing response: user canceled
                onPurchase("cancel",purchaseSKU);
                return;
            default:
                onPurchase("fail",purchaseSKU);
        }
    }

    public void consume(String packageName, String sku) {
        if (mService == null)
            return;
        try {
            // Builds the token from package and SKU; for example, com.example.app and coins_100
            // give inapp:com.example.app:coins_100. A nonzero response is logged as a warning.
            String key = "inapp:" + packageName + ":" + sku;
            int response = mService.consumePurchase(3, packageName, key);
            if (response != 0)
                KudosKit.whine(Log.WARN,"Can't consume " + sku);
        } catch(RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the outcome (success, cancel or fail) to every registered listener, in the order they
     * were added.
     */
    private void onPurchase(String what, String sku) {
        for (Listener listener: mListeners)
            listener.onPurchase(what,sku);
    }
}
