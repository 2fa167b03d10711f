/*
 * Binds the billing service once in startSetup, which must succeed first: launchPurchaseFlow,
 * queryInventoryAsync and consumeAsync throw IllegalStateException while mService is null. A
 * purchase starts in launchPurchaseFlow, which keeps its listener in mPurchaseListener until the
 * activity passes the result to handleActivityResult. Inventory queries page through owned
 * purchases, then optional product details, into an Inventory. Consumption removes one purchase by
 * its token. Results are IabResult codes: 0 for success, the service's own codes, or this helper's
 * negative ones, readable through getResponseDesc.
 */
package com.elritia.phoenix.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the device's Play billing service through its in-app billing interface (version 3).
 * Every purchase it hands on has passed a SHA1withRSA check against the base64 public key it was
 * given. The async operations run on a thread of their own and call their listeners back on the
 * UI thread; setup and the purchase flow call back on the UI thread too.
 */
public class IabHelper
{
    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener
    {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private static final String TAG = "IabHelper";

    /**
     * Billing API version passed on every service call and checked during setup.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Request code of the purchase screen; handleActivityResult ignores results with any other
     * code.
     */
    private static final int PURCHASE_REQUEST_CODE = 9100;

    // Codes of the billing service (0..8), then this helper's own (-1001 down).
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_VERIFICATION_FAILED = -1003;
    private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    private static final int IABHELPER_USER_CANCELLED = -1005;

    /**
     * Indexed directly by the service's code, 0 to 8.
     */
    private static final String[] BILLING_RESPONSE_DESCS = {
        "OK", "User cancelled", "Service unavailable", "Billing unavailable", "Item unavailable",
        "Developer error", "Error", "Item already owned", "Item not owned"
    };
    /**
     * Indexed by -1001 minus the code, so -1001 is entry 0 and -1005 is entry 4.
     */
    private static final String[] IABHELPER_RESPONSE_DESCS = {
        "Remote exception", "Bad response received", "Purchase signature verification failed",
        "Send intent failed", "User cancelled"
    };

    // Keys of the bundles and intents the billing service answers with.
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";

    private final Context mContext;
    private final String mPublicKey;
    /**
     * Async results are posted through this handler so that listeners run on the main thread.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;

    // Set once the service is bound and supports in-app billing version 3.
    private IInAppBillingService mService = null;

    // The listener of the purchase flow waiting for its activity result.
    private OnIabPurchaseFinishedListener mPurchaseListener = null;

    public IabHelper(Context ctx, String base64PublicKey)
    {
        // The binding is made on the application context, not the one passed in, so it is tied to
        // the application rather than to a caller's activity.
        mContext = ctx.getApplicationContext();
        mPublicKey = base64PublicKey;
    }

    public void enableDebugLogging()
    {
        mDebugLog = true;
    }

    public static String getResponseDesc(int code)
    {
        // For example, 7 gives "7:Item already owned". -1003 passes both -1003 <= -1001 and -1003
        // > -1006 and takes entry 2, "-1003:Purchase signature verification failed". Anything
        // else, such as 9 or -1006, is reported as unknown.
        if (code >= 0 && code < BILLING_RESPONSE_DESCS.length)
            return code + ":" + BILLING_RESPONSE_DESCS[code];
        if (code <= IABHELPER_REMOTE_EXCEPTION && code > IABHELPER_REMOTE_EXCEPTION - IABHELPER_RESPONSE_DESCS.length)
            return code + ":" + IABHELPER_RESPONSE_DESCS[IABHELPER_REMOTE_EXCEPTION - code];
        return code + ":Unknown response code";
    }

    /**
     * Binds the billing service and checks that it supports in-app products at version 3.
     */
    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        logDebug("Starting in-app billing setup.");
        ServiceConnection connection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                // A null binder stays at BILLING_UNAVAILABLE, and a failed check keeps its code;
                // either way mService stays null, so later calls keep failing checkSetupDone.
                IInAppBillingService billing = IInAppBillingService.Stub.asInterface(service);
                int response = BILLING_UNAVAILABLE;
                try
                {
                    if (billing != null)
                        response = billing.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                }
                catch (RemoteException ex)
                {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                if (response == 0)
                    mService = billing;
                logDebug("Billing service connected, response " + response + ".");
                listener.onIabSetupFinished(new IabResult(response, response == 0 ? "Setup successful." : "Error checking for billing v3 support."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                logDebug("Billing service disconnected.");
                // After a disconnect every operation throws until setup succeeds again.
                mService = null;
            }
        };

        // Setting the package makes the bind intent explicit, which bindService requires for
        // service intents on current Android versions, and aims it only at the Play Store's
        // billing service.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // When binding fails, the listener is told at once, and no service connection callback
        // follows.
        if (!mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE))
            listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable on device."));
    }

    /**
     * Starts the service's purchase screen; its result must come back through
     * handleActivityResult. Failures to start are reported to the listener at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, OnIabPurchaseFinishedListener listener, String extraData)
    {
        checkSetupDone("launchPurchaseFlow");
        logDebug("Launching purchase flow for " + sku + ".");
        IabResult result;
        try
        {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response == 0)
            {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                // The listener is stored before the screen starts, so that handleActivityResult
                // can find it.
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
                return;
            }
            result = new IabResult(response, "Unable to buy item");
        }
        catch (IntentSender.SendIntentException ex)
        {
            // Cleared again because a screen that never started sends no result.
            mPurchaseListener = null;
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        }
        catch (RemoteException ex)
        {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // Every failure path, including a non-zero response from getBuyIntent, reports a null
        // purchase straight away.
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Ends the purchase flow with the purchase screen's result. Returns false when the result is
     * not the flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returns false, leaving the result to others, for other request codes or when no flow is
        // waiting, such as after the result was already handled.
        if (requestCode != PURCHASE_REQUEST_CODE || mPurchaseListener == null)
            return false;

        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before reporting, so a repeated result is not delivered twice.
        mPurchaseListener = null;

        // Missing data counts as a bad response; a missing RESPONSE_CODE extra reads as 0.
        int response = (data == null) ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, 0);
        // A screen closed without RESULT_OK, for example by the back key, turns an OK response
        // into -1005, user cancelled.
        if (response == 0 && resultCode != Activity.RESULT_OK)
            response = IABHELPER_USER_CANCELLED;
        logDebug("Purchase result " + resultCode + ", response " + response + ".");

        Purchase purchase = null;
        IabResult result;
        if (response != 0)
            result = new IabResult(response, "Purchase not completed.");
        else
        {
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            try
            {
                // Only a verified purchase is parsed and handed on; a failing signature gives
                // -1003 with a null purchase.
                if (verifyPurchase(purchaseData, signature))
                {
                    purchase = new Purchase(purchaseData);
                    result = new IabResult(0, "Success");
                }
                else
                    result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            }
            catch (JSONException ex)
            {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener)
    {
        queryInventoryAsync(null, listener);
    }

    /**
     * Loads the owned purchases and, when skus is given, the details of those products.
     */
    public void queryInventoryAsync(final List<String> skus, final QueryInventoryFinishedListener listener)
    {
        checkSetupDone("queryInventory");
        // Both service queries block, so they run on a new thread, and the listener is called on
        // the main thread through mUiHandler.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Inventory inventory = new Inventory();
                int response;
                try
                {
                    response = queryPurchases(inventory);
                    // Product details are fetched only when the purchases query succeeded and SKUs
                    // were given.
                    if (response == 0 && skus != null)
                        response = querySkuDetails(skus, inventory);
                }
                catch (RemoteException ex)
                {
                    // A failure on either query ends the whole refresh with this helper's code.
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                catch (JSONException ex)
                {
                    response = IABHELPER_BAD_RESPONSE;
                }

                final IabResult result = new IabResult(response, response == 0 ? "Inventory refresh successful." : "Error refreshing inventory.");
                // On any failure the listener gets a null inventory, never a partial one.
                final Inventory found = (response == 0) ? inventory : null;
                mUiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onQueryInventoryFinished(result, found);
                    }
                });
            }
        }).start();
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
    {
        checkSetupDone("consume");
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                int response;
                try
                {
                    // The service identifies the purchase by its token, not by its SKU.
                    response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                }
                catch (RemoteException ex)
                {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }

                final IabResult result = new IabResult(response, (response == 0 ? "Consumed " : "Error consuming ") + purchase.getSku());
                mUiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    // Adds each owned purchase whose signature checks out, page by page.
    private int queryPurchases(Inventory inventory) throws RemoteException, JSONException
    {
        // A null token asks for the first page, and each answer's continuation token asks for the
        // next page, until the token is null or empty.
        String continuationToken = null;
        do
        {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            int response = owned.getInt(RESPONSE_CODE);
            // A non-zero code stops paging and is returned unchanged; the caller then discards
            // what earlier pages added.
            if (response != 0)
                return response;

            ArrayList<String> purchaseDataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // The data list and signature list are read in parallel, index by index.
            for (int i = 0; i < purchaseDataList.size(); i++)
            {
                if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i)))
                {
                    Purchase purchase = new Purchase(purchaseDataList.get(i));
                    // Keyed by SKU, so a later entry for the same SKU replaces the earlier one.
                    inventory.mPurchaseMap.put(purchase.getSku(), purchase);
                }
                else
                    Log.w(TAG, "Owned purchase failed signature verification, left out: " + purchaseDataList.get(i));
            }
            continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        }
        while (continuationToken != null && continuationToken.length() > 0);
        return 0;
    }

    private int querySkuDetails(List<String> skus, Inventory inventory) throws RemoteException, JSONException
    {
        Bundle query = new Bundle();
        // Copied into an ArrayList because putStringArrayList takes only that type.
        query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(skus));
        Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = details.getInt(RESPONSE_CODE);
        if (response != 0)
            return response;

        for (String json : details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST))
        {
            SkuDetails skuDetails = new SkuDetails(json);
            // A product the service does not return gets no entry, so hasDetails is false for it.
            inventory.mSkuMap.put(skuDetails.mSku, skuDetails);
        }
        return 0;
    }

    // True only when the signature is the purchase data's SHA1withRSA signature under the key.
    private boolean verifyPurchase(String purchaseData, String signature)
    {
        try
        {
            Signature sig = Signature.getInstance("SHA1withRSA");
            // The key is decoded and parsed on every call. A malformed key or signature, or null
            // purchase data, throws and ends in false.
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT))));
            // The signature covers the exact UTF-8 bytes of the JSON string, which is why it is
            // checked before the JSON is parsed.
            sig.update(purchaseData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Signature verification failed: " + ex);
            return false;
        }
    }

    private void checkSetupDone(String operation)
    {
        if (mService == null)
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    private void logDebug(String msg)
    {
        if (mDebugLog)
            Log.d(TAG, msg);
    }
}
