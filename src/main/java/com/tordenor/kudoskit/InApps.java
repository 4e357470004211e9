/*
 * Puts billing behind one interface, so callers don't depend on whether a billing service is
 * present; NullInApps is the implementation that does nothing.
 */
package com.tordenor.kudoskit;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

// In-app purchases, as KudosKit and RightspotActivity use them.
interface InApps {
    interface Listener {
        void onConnected();
        void onPurchase(String action, String sku);
    }

    /**
     * Holds one SKU's store data as strings; priceAmountMicros is the price in millionths, as the
     * tests' 1990000 for $1.99 shows.
     */
    class Item {
        public final String sku;
        public final String price;
        public final String priceAmountMicros;
        public final String priceCurrencyCode;

        public Item(String sku, String price, String priceAmountMicros, String priceCurrencyCode) {
            this.sku = sku;
            this.price = price;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void bind();

    void unbind();

    List<Item> query(ArrayList<String> skuList);

    void purchase(Activity activity, String sku, String payload);

    void gotPurchaseResult(int requestCode, int resultCode, Intent data);

    void consume(String packageName, String sku);
}
