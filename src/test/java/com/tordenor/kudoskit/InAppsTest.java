/*
 * Checks billing through KudosKit and the debug page, with the test BillingService registered:
 * setup's item query, the buy command's unpaid and paid paths and what each sends to the sync
 * server, and raw calls through IInAppBillingService's Proxy. Each test gets a fresh TestApp and
 * billing service, and closes the app afterwards.
 */
package com.tordenor.kudoskit;

import static com.tordenor.kudoskit.TestApp.command;
import static com.tordenor.kudoskit.TestApp.find;
import static com.tordenor.kudoskit.TestApp.told;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class InAppsTest {
    private TestApp app;
    private BillingService billing;

    @Before
    public void registerBillingService() throws Exception {
        app = new TestApp(TestApp.KEY, 3600);
        // Only two SKUs are sold, so a query that also asks for bronze gets back gold and silver
        // alone.
        billing = new BillingService(app.activity).item("gold", "$1.99", 1990000, "USD").item("silver", "$0.99", 990000, "USD");
        TestApp.registerBilling(billing);
    }

    @After
    public void close() {
        app.close();
    }

    private RightspotActivity openDebugPage() {
        // debug starts the debug rightspot, which startedBy then builds from the activity's
        // started intent.
        app.kit.debug();
        return TestApp.startedBy(app.activity);
    }

    @Test
    public void setupWithSkusQueriesItems() throws Exception {
        app.kit.setup(new String[0], new String[] {"gold", "silver", "bronze"});
        RightspotActivity rightspot = openDebugPage();
        // Idling the main looper delivers the service connection, after which the items are
        // queried and the page is told.
        shadowOf(Looper.getMainLooper()).idle(); // The service connects.

        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        assertTrue(app.heard.contains(KudosKit.EventId.EVENT_INAPP_ITEMS));
        assertEquals("javascript:AppreciateSDK_OnInApps([\"gold\", \"silver\"], [\"$1.99\", \"$0.99\"])", told(rightspot));
        List<JSONObject> events = app.queued();
        // The in_apps state may still be queued or may already have been sent by the first sync,
        // so both are searched.
        events.addAll(app.server.events()); // Sent, if the first sync came already.
        JSONObject inApps = find(events, "state", "in_apps");
        assertEquals("[{\"id\":\"gold\",\"price\":\"$1.99\"},{\"id\":\"silver\",\"price\":\"$0.99\"}]", inApps.getJSONArray("values").toString());
    }

    @Test
    public void buyCommandPurchases() throws Exception {
        app.start("gold");
        RightspotActivity rightspot = openDebugPage();
        command(rightspot, "open");
        ShadowActivity screen = shadowOf(rightspot);

        command(rightspot, "buy gold");
        // The buy command launches the purchase intent sender with request code 1001.
        assertEquals(1001, screen.getLastIntentSenderRequest().requestCode);
        Intent data = new Intent();
        screen.callOnActivityResult(1001, billing.finishPurchase(data), data); // Unpaid.
        assertEquals("javascript:AppreciateSDK_OnBuy(false)", told(rightspot));
        // Waits for the second sync to end, so the attempt and cancel events have reached the
        // server.
        app.await(KudosKit.EventId.EVENT_SYNC_EXIT, 2);
        assertNotNull(find(app.server.events(), "purchase", "attempt"));
        assertEquals("gold", find(app.server.events(), "purchase", "cancel").getString("value"));

        billing.setPaid(true);
        command(rightspot, "buy gold");
        data = new Intent();
        screen.callOnActivityResult(1001, billing.finishPurchase(data), data);
        assertEquals("javascript:AppreciateSDK_OnBuy(true)", told(rightspot));
        // args holds each heard event's argument at the same index, so this reads the success
        // event's SKU.
        assertEquals("gold", app.args.get(app.heard.indexOf(KudosKit.EventId.EVENT_PURCHASE_SUCCESS)));
        // A paid purchase is consumed at once, by the token BillingService builds from type,
        // package and SKU.
        assertEquals(Collections.singleton("inapp:com.example.game:gold"), billing.consumed());
        app.await(KudosKit.EventId.EVENT_SYNC_EXIT, 3);
        JSONObject success = find(app.server.events(), "purchase", "success");
        assertEquals("gold", success.getString("value"));
        // The price sent is the formatted micros, 1990000 to 1.99, not the store's display string.
        assertEquals("1.99", success.getString("price"));
        assertEquals("USD", success.getString("currency"));
    }

    @Test
    public void setupWithoutSkusBindsNothing() {
        app.start();

        assertTrue(app.kit.getInApps() instanceof NullInApps);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        assertFalse(app.heard.contains(KudosKit.EventId.EVENT_INAPP_ITEMS));
    }

    @Test
    public void billingCallsCrossTheBinder() throws Exception {
        // Overriding onTransact alone attaches no interface, so asInterface must return a Proxy
        // and every call is parceled.
        IBinder remote = new Binder() { // A binder of another process: no local interface.
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return billing.transact(code, data, reply, flags);
            }
        };
        IInAppBillingService service = IInAppBillingService.Stub.asInterface(remote);
        Bundle skus = new Bundle();
        skus.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(Arrays.asList("silver", "bronze")));

        // bronze is not sold, so only silver's details come back.
        List<String> details = service.getSkuDetails(3, TestApp.APP_ID, "inapp", skus).getStringArrayList("DETAILS_LIST");
        assertEquals("silver", new JSONObject(details.get(0)).getString("productId"));
        assertEquals(1, details.size());
        assertNotNull(service.getBuyIntent(3, TestApp.APP_ID, "silver", "inapp", "payload").getParcelable("BUY_INTENT"));
        assertEquals(8, service.consumePurchase(3, TestApp.APP_ID, "inapp:" + TestApp.APP_ID + ":silver")); // Not paid.
    }

    @Test
    public void formatPriceTruncatesCents() {
        // Micros are divided by a million and cut, not rounded, to two decimals: 1239999 gives
        // 1.23, not 1.24.
        assertEquals("1.23", KudosKit.formatPrice("1239999"));
        assertEquals("0.05", KudosKit.formatPrice("59999"));
        // 2500000000 is above the int maximum, so the amount must be handled as a wider type.
        assertEquals("2500.00", KudosKit.formatPrice("2500000000"));
    }
}
