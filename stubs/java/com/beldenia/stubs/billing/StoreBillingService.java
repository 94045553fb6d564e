/*
 * Stand-in for the app store's in-app billing service (the bound service the store app offers at
 * InAppBillingManager.SERVICE_ACTION) and for its purchase screen, which can't be had here. It
 * answers InAppBillingManager's Parcel transactions, and it answers unpaid: details and prices for
 * the SKUs asked that the store sells (the products of StandIns' store), no owned purchases, and a
 * purchase screen that ends cancelled. Only a test makes it pay, by overriding pays(); a paid
 * purchase is signed, handed to the store (Store.issuePurchase) for the API stand-in's verify, and
 * owned until consumed.
 */
package com.beldenia.stubs.billing;

import static org.robolectric.Shadows.shadowOf;

import static com.beldenia.billing.utils.InAppBillingManager.*;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import com.beldenia.stubs.StandIns;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StoreBillingService extends Binder {
    /** The action of the store's purchase screen, the Intent GET_BUY_INTENT answers. */
    public static final String PURCHASE_SCREEN = "com.beldenia.stubs.billing.PURCHASE";
    private static KeyPair key;
    /** Paid purchases not yet consumed: token to {purchase data, signature}. */
    private final Map<String, String[]> owned = new ConcurrentHashMap<String, String[]>();

    /** Binds this store where the store's billing service would be, for the application's binds. */
    public static void register(Application application, StoreBillingService store) {
        Intent intent = new Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(SERVICE_PACKAGE, StoreBillingService.class.getName()), store);
    }

    /**
     * Plays the purchase screen the activity launched last: it ends with the outcome its Intent
     * holds. False when the activity launched no purchase screen.
     */
    public static boolean answerPurchaseScreen(Activity activity) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null || !PURCHASE_SCREEN.equals(started.intent.getAction()))
            return false;
        boolean paid = started.intent.getIntExtra(RESPONSE_CODE, -1) == BILLING_RESPONSE_RESULT_OK;
        shadowOf(activity).receiveResult(started.intent, paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                new Intent().putExtras(started.intent));
        return true;
    }

    /** Whether the buyer pays for the SKU: never here. */
    protected boolean pays(String sku) {
        return false;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code < TRANSACTION_IS_BILLING_SUPPORTED || code > TRANSACTION_CONSUME_PURCHASE)
            return super.onTransact(code, data, reply, flags);
        data.enforceInterface(DESCRIPTOR);
        String packageName = data.readString();
        try {
            if (code == TRANSACTION_IS_BILLING_SUPPORTED) {
                boolean supported = data.readInt() >= API_VERSION && ITEM_TYPE_INAPP.equals(data.readString());
                reply.writeInt(supported ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
            } else if (code == TRANSACTION_GET_SKU_DETAILS) {
                ArrayList<String> details = new ArrayList<String>();
                for (String sku : data.createStringArrayList()) {
                    JSONObject product = StandIns.store().product(sku);
                    if (product != null)
                        details.add(new JSONObject().put("productId", sku).put("type", ITEM_TYPE_INAPP)
                                .put("price", product.getString("price")).put("title", product.getString("title"))
                                .toString());
                }
                reply.writeInt(BILLING_RESPONSE_RESULT_OK);
                reply.writeStringList(details);
            } else if (code == TRANSACTION_GET_BUY_INTENT) {
                reply.writeInt(BILLING_RESPONSE_RESULT_OK);
                purchaseScreen(packageName, data.readString(), data.readString()).writeToParcel(reply, 0);
            } else if (code == TRANSACTION_GET_PURCHASES) {
                ArrayList<String> purchases = new ArrayList<String>(), signatures = new ArrayList<String>();
                for (String[] p : owned.values()) {
                    purchases.add(p[0]);
                    signatures.add(p[1]);
                }
                reply.writeInt(BILLING_RESPONSE_RESULT_OK);
                reply.writeStringList(purchases);
                reply.writeStringList(signatures);
            } else {
                reply.writeInt(owned.remove(data.readString()) != null
                        ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED);
            }
        } catch (Exception e) {
            throw new RemoteException(e.toString());
        }
        return true;
    }

    /** The purchase screen's Intent, holding the outcome the screen ends with. */
    private Intent purchaseScreen(String packageName, String sku, String payload) throws Exception {
        Intent screen = new Intent(PURCHASE_SCREEN);
        if (!pays(sku))
            return screen.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
        String token = UUID.randomUUID().toString();
        String purchase = new JSONObject().put("orderId", "order." + token).put("packageName", packageName)
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", payload).put("purchaseToken", token).toString();
        String signature = sign(purchase);
        owned.put(token, new String[] {purchase, signature});
        StandIns.store().issuePurchase(purchase, signature);
        return screen.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK)
                .putExtra(RESPONSE_INAPP_PURCHASE_DATA, purchase).putExtra(RESPONSE_INAPP_SIGNATURE, signature);
    }

    private static synchronized String sign(String data) throws Exception {
        if (key == null)
            key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(key.getPrivate());
        s.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(s.sign());
    }
}
