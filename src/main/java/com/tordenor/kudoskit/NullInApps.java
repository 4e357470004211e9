/*
 * Answers every InApps call without effect, so callers need no null checks; InAppsTest shows
 * KudosKit choosing it when setup gets no SKUs, and no service is then bound.
 */
package com.tordenor.kudoskit;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

// Used when the app sells no in-app items: it connects to nothing and finds no items.
class NullInApps implements InApps {
    public void addListener(Listener listener) {
    }

    public void removeListener(Listener listener) {
    }

    public void bind() {
    }

    public void unbind() {
    }

    public List<Item> query(ArrayList<String> skuList) {
        // A new empty list on each call, so callers may add to it.
        return new ArrayList<>();
    }

    public void purchase(Activity activity, String sku, String payload) {
    }

    public void gotPurchaseResult(int requestCode, int resultCode, Intent data) {
    }

    public void consume(String packageName, String sku) {
    }
}
