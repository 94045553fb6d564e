package com.beldenia.billing.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-app billing through the store's billing service, bound as a service and spoken to with
 * Parcel transactions (the codes below). The SKU ids come from the API (ProductsManager.loadProducts,
 * once setup succeeds), their details and prices from the store. A purchase the store reports is
 * verified with ProductsManager.verifyOnServer, which credits it, before its listener hears of it
 * as a success; only then is it consumed.
 */
public class InAppBillingManager {
    private static final String TAG = "InAppBilling-Manager";

    /** The store's billing service. */
    public static final String SERVICE_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String SERVICE_PACKAGE = "com.android.vending";
    public static final String DESCRIPTOR = "com.beldenia.billing.utils.InAppBillingService";

    /**
     * Transactions. Every request holds DESCRIPTOR and the caller's package name, then:
     * IS_BILLING_SUPPORTED api version, item type; answer: response.
     * GET_SKU_DETAILS sku ids; answer: response, one details JSON per SKU the store sells.
     * GET_BUY_INTENT sku, developer payload; answer: response, then the purchase screen's Intent.
     * GET_PURCHASES; answer: response, purchase data list, signature list (owned, not consumed).
     * CONSUME_PURCHASE purchase token; answer: response.
     */
    public static final int TRANSACTION_IS_BILLING_SUPPORTED = IBinder.FIRST_CALL_TRANSACTION;
    public static final int TRANSACTION_GET_SKU_DETAILS = IBinder.FIRST_CALL_TRANSACTION + 1;
    public static final int TRANSACTION_GET_BUY_INTENT = IBinder.FIRST_CALL_TRANSACTION + 2;
    public static final int TRANSACTION_GET_PURCHASES = IBinder.FIRST_CALL_TRANSACTION + 3;
    public static final int TRANSACTION_CONSUME_PURCHASE = IBinder.FIRST_CALL_TRANSACTION + 4;
    public static final int API_VERSION = 3;
    public static final String ITEM_TYPE_INAPP = "inapp";

    /** The store's response codes, then this manager's own. */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    /** Extras of the purchase screen's result. */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(InAppBillingResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(InAppBillingResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeSuccess(Purchase purchase, InAppBillingResult result);

        void onConsumeFailure(InAppBillingResult result);
    }

    public interface IabServiceDisposedListener {
        void onIabServiceDisposed();
    }

    /** SipService holds a field of this type and never sets it; nothing reports to it. */
    public interface QueryInventoryFinishedListener {
    }

    private final Context mContext;
    private IBinder mService;
    private ServiceConnection mServiceConn;
    private final ArrayList<String> mSkuIds = new ArrayList<String>();
    private final Inventory mInventory = new Inventory();
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public InAppBillingManager(Context context) {
        mContext = context;
    }

    /** Binds the store's service; the listener hears whether it answers and supports billing. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = service;
                InAppBillingResult result;
                try {
                    Parcel data = request();
                    data.writeInt(API_VERSION);
                    data.writeString(ITEM_TYPE_INAPP);
                    int response = transact(TRANSACTION_IS_BILLING_SUPPORTED, data).readInt();
                    result = new InAppBillingResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "Billing v" + API_VERSION + " not supported.");
                } catch (RemoteException e) {
                    result = new InAppBillingResult(IABHELPER_REMOTE_EXCEPTION, "Setup failed: " + e.getMessage());
                }
                if (result.isSuccess())
                    ProductsManager.loadProducts(mSkuIds, mContext);
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        Intent intent = new Intent(SERVICE_ACTION);
        intent.setPackage(SERVICE_PACKAGE);
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new InAppBillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public Inventory getInventory() {
        return mInventory;
    }

    /** Blocking: fetches from the store the details of the SKU ids the API gave. */
    public void getSkuDetails() throws RemoteException, JSONException {
        Parcel data = request();
        data.writeStringList(mSkuIds);
        Parcel reply = transact(TRANSACTION_GET_SKU_DETAILS, data);
        int response = reply.readInt();
        if (response != BILLING_RESPONSE_RESULT_OK)
            throw new RemoteException("getSkuDetails() failed, response " + response);
        ArrayList<SkuDetails> details = new ArrayList<SkuDetails>();
        for (String json : reply.createStringArrayList())
            details.add(new SkuDetails(json));
        mInventory.mSkuDetails = details;
    }

    /**
     * Asks the store for the purchases it holds paid and not consumed (one whose consume never
     * happened); each is verified on the server and then consumed.
     */
    public void getPurchases() {
        try {
            Parcel reply = transact(TRANSACTION_GET_PURCHASES, request());
            int response = reply.readInt();
            if (response != BILLING_RESPONSE_RESULT_OK) {
                Log.e(TAG, "getPurchases() failed, response " + response);
                return;
            }
            ArrayList<String> purchases = reply.createStringArrayList();
            ArrayList<String> signatures = reply.createStringArrayList();
            for (int i = 0; i < purchases.size(); i++) {
                verify(new Purchase(purchases.get(i), signatures.get(i)), new OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(InAppBillingResult result, Purchase purchase) {
                        Log.d(TAG, result + (result.isSuccess() ? ", " + consume(purchase) : ""));
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "getPurchases() failed: " + e);
        }
    }

    /** Starts the store's purchase screen; its result comes back through handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        try {
            Parcel data = request();
            data.writeString(sku);
            data.writeString(extraData);
            Parcel reply = transact(TRANSACTION_GET_BUY_INTENT, data);
            int response = reply.readInt();
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new InAppBillingResult(response, "Unable to buy item"), null);
                return;
            }
            Intent buyIntent = Intent.CREATOR.createFromParcel(reply);
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startActivityForResult(buyIntent, requestCode);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new InAppBillingResult(IABHELPER_REMOTE_EXCEPTION,
                    "Failed to launch the purchase flow: " + e.getMessage()), null);
        }
    }

    /**
     * Takes the purchase screen's result; false when the request code is not the purchase
     * flow's. A paid purchase reaches the listener once the server has verified it.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null)
            return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (data == null) {
            listener.onIabPurchaseFinished(new InAppBillingResult(IABHELPER_BAD_RESPONSE, "Null data in result"), null);
            return true;
        }
        int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            try {
                verify(new Purchase(data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA),
                        data.getStringExtra(RESPONSE_INAPP_SIGNATURE)), listener);
            } catch (Exception e) {
                listener.onIabPurchaseFinished(new InAppBillingResult(IABHELPER_BAD_RESPONSE,
                        "Failed to parse purchase data: " + e), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new InAppBillingResult(response, "Problem purchasing item."), null);
        } else {
            listener.onIabPurchaseFinished(new InAppBillingResult(IABHELPER_USER_CANCELLED,
                    "Purchase canceled, response " + response), null);
        }
        return true;
    }

    /** Consumes the purchase in the background; the listener hears on the calling thread. */
    public void consumeAsyncInternal(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final InAppBillingResult result = consume(purchase);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result.isSuccess())
                            listener.onConsumeSuccess(purchase, result);
                        else
                            listener.onConsumeFailure(result);
                    }
                });
            }
        }).start();
    }

    public void dispose() {
        if (mServiceConn != null)
            mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    public void dispose(IabServiceDisposedListener listener) {
        dispose();
        listener.onIabServiceDisposed();
    }

    private void verify(final Purchase purchase, final OnIabPurchaseFinishedListener listener) {
        ProductsManager.verifyOnServer(purchase.getSignature(), purchase.getOriginalJson(), mContext,
                new ProductsManager.RestResultListener() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        listener.onIabPurchaseFinished(new InAppBillingResult(BILLING_RESPONSE_RESULT_OK,
                                "Purchase verified."), purchase);
                    }

                    @Override
                    public void onFailure(String response) {
                        listener.onIabPurchaseFinished(new InAppBillingResult(IABHELPER_VERIFICATION_FAILED,
                                "Purchase not verified: " + response), purchase);
                    }
                });
    }

    private InAppBillingResult consume(Purchase purchase) {
        try {
            Parcel data = request();
            data.writeString(purchase.getToken());
            int response = transact(TRANSACTION_CONSUME_PURCHASE, data).readInt();
            return new InAppBillingResult(response, (response == BILLING_RESPONSE_RESULT_OK
                    ? "Consumed sku " : "Error consuming sku ") + purchase.getSku());
        } catch (RemoteException e) {
            return new InAppBillingResult(IABHELPER_REMOTE_EXCEPTION, "Consume failed: " + e.getMessage());
        }
    }

    private Parcel request() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        data.writeString(mContext.getPackageName());
        return data;
    }

    /** The reply, read from its start; a service that is gone or does not answer is an error. */
    private Parcel transact(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            if (mService == null || !mService.transact(code, data, reply, 0))
                throw new RemoteException("billing service did not answer");
        } finally {
            data.recycle();
        }
        return reply;
    }
}
