package com.beldenia.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.beldenia.admsipphone.MainActivity;
import com.beldenia.admsipphone.PurchaseActivity;
import com.beldenia.admsipphone.R;
import com.beldenia.admsipphone.SipService;
import com.beldenia.billing.utils.InAppBillingManager;
import com.beldenia.billing.utils.InAppBillingResult;
import com.beldenia.start.AppTestRunner;
import com.beldenia.start.Device;
import com.beldenia.stubs.StandIns;
import com.beldenia.stubs.Store;
import com.beldenia.stubs.billing.StoreBillingService;


import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class InAppBillingTest {
    private Device d;

    @After
    public void tearDown() {
        // `d` stays null in the test that never builds a `Device`.
        SipService s = d == null ? null : d.service(SipService.class);
        if (s != null)
            s.shutdown(true); // its watchdog would log alice in again during the next test
    }

    /**
     * Starts false, so the first purchase is left unpaid. The test sets it to true before the
     * second purchase.
     */
    private boolean paid;
    /**
     * The product ids that `pays()` was asked about, in the order asked.
     */
    private final List<String> bought = new ArrayList<String>();

    /**
     * The purchase screen lists the API's products at the store's prices each time it
     * opens; a purchase the store leaves unpaid credits nothing; one the test has the store take
     * paid is verified by the API, consumed, and the balance rises by the product's amount.
     */
    @Test
    public void purchaseCreditsOnlyAPaidPurchase() {
        d = new Device().account("alice", "alice123", null).billing(new StoreBillingService() {
            @Override
            protected boolean pays(String sku) {
                bought.add(sku);
                return paid;
            }
        });
        d.launch(null);
        assertTrue(d.screen(), d.until(() -> d.current() instanceof MainActivity, 30000));
        // Opens the purchase screen twice and waits for the prices and balance each time. This
        // checks the products are listed again on each opening, not only on the first.
        for (int opening = 1; opening <= 2; opening++) {
            if (opening == 2) { // back to the main screen, then the purchase screen again
                d.current().onBackPressed();
                assertTrue(d.screen(), d.until(() -> d.current() instanceof MainActivity, 5000));
            }
            d.current().startActivity(new Intent(d.current(), PurchaseActivity.class));
            // Waits for a product's store price and the current balance, 12.5 USD, to show.
            assertTrue(opening + ": " + d.screen(), d.until(() -> d.screen().contains("$4.99") && d.screen().contains("12.5 USD"), 15000));
        }
        Activity screen = d.current();
        assertEquals(3, ((ViewPager) screen.findViewById(R.id.viewPager)).getAdapter().getCount());
        // The store's live account record. `balance` is read from it directly after each purchase.
        Store.Account alice = StandIns.store().account("alice", "ExampleTel");

        Device.find(screen.getWindow().getDecorView(), "$4.99").performClick();
        // The condition is never true, so this only lets 500 ms pass for the unpaid purchase to
        // settle.
        d.until(() -> false, 500);
        assertEquals(Arrays.asList("credit_5"), bought);
        // Unpaid, so the balance stays at 12.50 and no consume-success toast is shown.
        assertEquals(new BigDecimal("12.50"), alice.balance);
        assertNotEquals(screen.getString(R.string.consume_success), ShadowToast.getTextOfLatestToast());

        paid = true;
        Device.find(screen.getWindow().getDecorView(), "$9.99").performClick();
        // Once paid, the balance goes from 12.50 to 22.50, a rise of 10 for this product, and both
        // the screen and the store record show it.
        assertTrue(d.screen(), d.until(() -> d.screen().contains("22.5 USD"), 15000));
        assertEquals(new BigDecimal("22.50"), alice.balance);
        assertEquals(screen.getString(R.string.consume_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setupFailsWhenNoBillingServiceAnswers() {
        Application app = RuntimeEnvironment.getApplication();
        // Makes binding to the billing service's action fail under Robolectric.
        shadowOf(app).declareActionUnbindable(InAppBillingManager.SERVICE_ACTION);
        final InAppBillingResult[] result = new InAppBillingResult[1];
        // The result is checked right after `startSetup` with no waiting, so the failure must
        // reach the callback before `startSetup` returns.
        new InAppBillingManager(app).startSetup(r -> result[0] = r);
        assertTrue(String.valueOf(result[0]), result[0].isFailure());
    }
}
