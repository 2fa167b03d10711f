/*
 * Connects the store to Google Play in-app billing through IabHelper. Every billing call (price
 * query, restore query, purchase flow, consumption) is wrapped in a Runnable and passed to
 * addToAsyncQueue, so only one is in flight at a time on the UI thread. Each completion listener
 * then starts the next queued Runnable or clears m_asyncActive. The price query copies SKU details
 * into m_products and applies state flag 4. The restore and purchase paths store each Purchase in
 * m_transientPurchases by product index and pass it to doValidatePurchase, and consume() later
 * takes it out and consumes it. setupIAB must run first, because it creates m_iabHelper and
 * m_transientPurchases.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.SparseArray;

import com.elritia.phoenix.util.IabHelper;
import com.elritia.phoenix.util.IabResult;
import com.elritia.phoenix.util.Inventory;
import com.elritia.phoenix.util.Purchase;
import com.elritia.phoenix.util.SkuDetails;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DDStoreGoogle extends DDStore {
    /**
     * Single shared instance; it stays null until createInstance runs, and each call to
     * createInstance replaces it.
     */
    private static DDStoreGoogle s_instance = null;

    /**
     * Builds a new store and runs the inherited setup() before publishing it, so callers get an
     * instance that setup() has already run on.
     */
    public static DDStoreGoogle createInstance() {
        s_instance = new DDStoreGoogle();
        s_instance.setup();

        return s_instance;
    }

    /**
     * Returns null if createInstance has not been called yet.
     */
    public static DDStoreGoogle getInstance() {
        return s_instance;
    }

    /**
     * Called when a product query has finished; stores the price details of each known product.
     */
    IabHelper.QueryInventoryFinishedListener m_queryAllInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public final void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            DDStore.logMsg("DDStoreGoogle.m_queryAllInventoryListener.onQueryInventoryFinished(result=" + result.isSuccess() + ", " + inventory + ")");
            // Runs before any outcome check, so the unreachable flag follows every response,
            // including failed ones.
            checkResultForUnreachable(result);
            // Failure, a null inventory and an empty product table all return early without
            // touching prices, but each still advances the queue; otherwise m_asyncActive would
            // stay true and every later operation would wait forever.
            if (result.isFailure()) {
                if (!m_asyncQueue.isEmpty()) {
                    m_asyncActive = true;
                    DCCore.runOnUiThread(m_asyncQueue.remove());
                }
                else {
                    m_asyncActive = false;
                }
                return;
            }

            if (inventory == null) {
                if (!m_asyncQueue.isEmpty()) {
                    m_asyncActive = true;
                    DCCore.runOnUiThread(m_asyncQueue.remove());
                }
                else {
                    m_asyncActive = false;
                }
                return;
            }

            if (m_products == null || m_products.length == 0) {
                if (!m_asyncQueue.isEmpty()) {
                    m_asyncActive = true;
                    DCCore.runOnUiThread(m_asyncQueue.remove());
                }
                else {
                    m_asyncActive = false;
                }
                return;
            }

            // Inspect the inventory details of each product.
            for (int index = 0; index < m_products.length; index++) {
                String productID = m_products[index].m_productID;
                // Products the query returned no details for keep whatever price fields they
                // already held.
                if (inventory.hasDetails(productID)) {
                    SkuDetails details = inventory.getSkuDetails(productID);
                    m_products[index].m_price = details.getPrice();
                    m_products[index].m_currencyCode = details.getCurrencyCode();
                    m_products[index].m_currencyMicros = details.getCurrencyMicros();

                    DDStore.logMsg("[" + index + "] " + productID + " = " + m_products[index].m_price + " (micro " + m_products[index].m_currencyCode + " " + m_products[index].m_currencyMicros + ")");
                }
            }

            // Applied once after the loop, even when no product had details, as long as the query
            // succeeded with a non-null inventory and a non-empty product table.
            applyStateFlag(4);

            // Hands control to the next queued operation, or marks the queue idle when nothing is
            // waiting.
            if (!m_asyncQueue.isEmpty()) {
                m_asyncActive = true;
                DCCore.runOnUiThread(m_asyncQueue.remove());
            }
            else {
                m_asyncActive = false;
            }
        }
    };

    /**
     * Called when a restore() query finishes, where we enumerate the purchase inventory and fire 
     * off validation calls for each one.
     */
    IabHelper.QueryInventoryFinishedListener m_restoreInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public final void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            DDStore.logMsg("DDStoreGoogle.m_restoreInventoryListener.onQueryInventoryFinished(result=" + result.isSuccess() + ", " + inventory + ")");
            // Same early-exit rules as the price query: failure, null inventory or no products
            // skip the validation but still move the queue on.
            checkResultForUnreachable(result);
            if (result.isFailure()) {
                if (!m_asyncQueue.isEmpty()) {
                    m_asyncActive = true;
                    DCCore.runOnUiThread(m_asyncQueue.remove());
                }
                else {
                    m_asyncActive = false;
                }
                return;
            }

            if (inventory == null) {
                if (!m_asyncQueue.isEmpty()) {
                    m_asyncActive = true;
                    DCCore.runOnUiThread(m_asyncQueue.remove());
                }
                else {
                    m_asyncActive = false;
                }
                return;
            }

            if (m_products == null || m_products.length == 0) {
                if (!m_asyncQueue.isEmpty()) {
                    m_asyncActive = true;
                    DCCore.runOnUiThread(m_asyncQueue.remove());
                }
                else {
                    m_asyncActive = false;
                }
                return;
            }

            // Inspect the inventory details of each product.
            for (int index = 0; index < m_products.length; index++) {
                String productID = m_products[index].m_productID;
                // Only products that the inventory shows as owned are validated; the others are
                // skipped silently.
                if (inventory.hasPurchase(productID)) {
                    Purchase purchase = inventory.getPurchase(productID);
                    DDStore.logMsg("[" + index + "] " + productID + " sent for validation...");
                    DDStore.logMsg("DDStoreGoogle.validatePurchase(" + purchase + ")");

                    // The SKU from the purchase, not the table entry, is used as the key for
                    // getProductIndex and getProduct.
                    String productOriginal = purchase.getSku();

                    // Keep the purchase so that consume() can use it once validation has finished.
                    m_transientPurchases.put(getProductIndex(productOriginal), purchase);

                    // The currency fields are whatever the price query last stored for this
                    // product.
                    DDStore.Product product = getProduct(productOriginal);
                    // The trailing true sets this restore path apart from the three purchase
                    // paths, which pass false.
                    doValidatePurchase(null, productOriginal, purchase.getOrderId(),
                            purchase.getDeveloperPayload(), purchase.getToken(), product.m_currencyCode, product.m_currencyMicros, true);
                }
            }

            if (!m_asyncQueue.isEmpty()) {
                m_asyncActive = true;
                DCCore.runOnUiThread(m_asyncQueue.remove());
            }
            else {
                m_asyncActive = false;
            }
        }
    };

    /**
     * Called when a purchase flow finishes; a successful purchase is sent for validation, otherwise
     * the error is reported.
     */
    IabHelper.OnIabPurchaseFinishedListener m_purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public final void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            DDStore.logMsg("DDStoreGoogle.m_purchaseFinishedListener.onIabPurchaseFinished(result=" + result.isSuccess() + ", " + purchase + ")");
            // Checked before the success test, so a failed purchase can still set or clear the
            // unreachable flag.
            checkResultForUnreachable(result);

            // On success, the payload must equal the one generated in buy(); a mismatch is
            // reported as error -1003 and nothing is validated or stored.
            if (result.isSuccess()) {
                // Make sure that purchase data is acceptable; we should match up our sent developer 
                // payload with the one in the purchase response.
                if (purchase.getDeveloperPayload().equals(m_pendingPayload)) {
                    // We're OK, fire off our validation call now.
                    DDStore.logMsg("[" + getProductIndex(purchase.getSku()) + "] " + purchase.getSku() + " sent for validation...");
                    DDStore.logMsg("DDStoreGoogle.validatePurchase(" + purchase + ")");

                    String productOriginal = purchase.getSku();

                    // Keep the purchase so that consume() can use it once validation has finished.
                    m_transientPurchases.put(getProductIndex(productOriginal), purchase);

                    DDStore.Product product = getProduct(productOriginal);
                    // Validation runs before the queue moves on at the end of this listener, and
                    // the Purchase is already stored for a later consume().
                    doValidatePurchase(null, productOriginal, purchase.getOrderId(),
                            purchase.getDeveloperPayload(), purchase.getToken(), product.m_currencyCode, product.m_currencyMicros, false);
                }
                else
                    doPurchaseError(purchase.getSku(), -1003);

                // Cleared on the success path only; response 7 keeps it so that the queued
                // inventory check can still look up the product when no Purchase object came back.
                m_pendingProductID = null;
            }
            else if (result.isFailure()) {
                // Response 7 starts a recheck of the owned item; every other failure code is
                // reported straight away.
                switch (result.getResponse()) {
                    case 7: { // This item has already been bought.
                        // Built now but shown only if the fresh inventory really contains the
                        // item. Because it is not cancelable, OK is the only way to close it.
                        final AlertDialog.Builder builder = new AlertDialog.Builder(DCCore.getInstance().getActivity());
                        builder.setTitle("Purchase");
                        builder.setMessage("This item has already been purchased on your account. The existing purchase will now be revalidated.");
                        builder.setCancelable(false);

                        // Start our purchase check which queries Google Play for complete details on 
                        // this item. We can't query purchases while blocking on an asynchronous 
                        // query/buy/etc., so this is queued as an asynchronous operation of its own.
                        DDStore.logMsg("DDStoreGoogle.checkPurchaseAlreadyBought(" + purchase + ")");
                        // This listener runs while m_asyncActive is still true, so the Runnable is
                        // appended to the queue rather than run. The queue advance at the end of
                        // this listener then starts it.
                        addToAsyncQueue(
                                new Runnable() {
                                    @Override
                                    public final void run() {
                                        try {
                                            // Queries without a product list; only ownership is
                                            // checked here, not prices.
                                            m_iabHelper.queryInventoryAsync(
                                                    new IabHelper.QueryInventoryFinishedListener() {
                                                        @Override
                                                        public final void onQueryInventoryFinished(IabResult queryResult, Inventory inventory) {
                                                            checkResultForUnreachable(queryResult);
                                                            // A null inventory is reported with the query's own
                                                            // response code rather than the original 7.
                                                            if (inventory != null) {
                                                                // With a Purchase object, its SKU is looked up;
                                                                // without one, the lookup falls back to
                                                                // m_pendingProductID.
                                                                if (purchase != null) {
                                                                    if (inventory.hasPurchase(purchase.getSku())) {
                                                                        // Validation waits for the OK press, so it happens
                                                                        // after this query's queue advance below and outside
                                                                        // the one-at-a-time queue.
                                                                        builder.setPositiveButton(
                                                                                "OK",
                                                                                new DialogInterface.OnClickListener() {
                                                                                    @Override
                                                                                    public final void onClick(DialogInterface dialog, int which) {
                                                                                        dialog.dismiss();

                                                                                        // Use the purchase from the fresh inventory.
                                                                                        Purchase freshPurchase = inventory.getPurchase(purchase.getSku());

                                                                                        DDStore.logMsg("DDStoreGoogle.validatePurchase(" + freshPurchase + ")");

                                                                                        String productOriginal = freshPurchase.getSku();

                                                                                        // Keep the purchase so that consume() can use it once validation has finished.
                                                                                        m_transientPurchases.put(getProductIndex(productOriginal), freshPurchase);

                                                                                        DDStore.Product product = getProduct(productOriginal);
                                                                                        doValidatePurchase(null, productOriginal, freshPurchase.getOrderId(),
                                                                                                freshPurchase.getDeveloperPayload(), freshPurchase.getToken(), product.m_currencyCode, product.m_currencyMicros, false);
                                                                                    }
                                                                                }
                                                                        );
                                                                        builder.create().show();
                                                                    }
                                                                    else
                                                                        doPurchaseError(purchase.getSku(), result.getResponse());
                                                                }
                                                                else {
                                                                    if (inventory.hasPurchase(m_pendingProductID)) {
                                                                        final Purchase ownedPurchase = inventory.getPurchase(m_pendingProductID);
                                                                        // Cleared before the dialog is shown, so the later
                                                                        // OK handler depends only on the captured
                                                                        // ownedPurchase.
                                                                        m_pendingProductID = null;

                                                                        builder.setPositiveButton(
                                                                                "OK",
                                                                                new DialogInterface.OnClickListener() {
                                                                                    @Override
                                                                                    public final void onClick(DialogInterface dialog, int which) {
                                                                                        dialog.dismiss();

                                                                                        DDStore.logMsg("DDStoreGoogle.validatePurchase(" + ownedPurchase + ")");

                                                                                        String productOriginal = ownedPurchase.getSku();

                                                                                        // Keep the purchase so that consume() can use it once validation has finished.
                                                                                        m_transientPurchases.put(getProductIndex(productOriginal), ownedPurchase);

                                                                                        DDStore.Product product = getProduct(productOriginal);
                                                                                        doValidatePurchase(null, productOriginal, ownedPurchase.getOrderId(),
                                                                                                ownedPurchase.getDeveloperPayload(), ownedPurchase.getToken(), product.m_currencyCode, product.m_currencyMicros, false);
                                                                                    }
                                                                                }
                                                                        );
                                                                        builder.create().show();
                                                                    }
                                                                    else
                                                                        doPurchaseError(m_pendingProductID, result.getResponse());
                                                                }
                                                            }
                                                            else
                                                                doPurchaseError(m_pendingProductID, queryResult.getResponse());

                                                            // Moves the queue on as soon as the query result is
                                                            // handled, whether or not the user has pressed OK
                                                            // yet.
                                                            if (!m_asyncQueue.isEmpty()) {
                                                                m_asyncActive = true;
                                                                DCCore.runOnUiThread(m_asyncQueue.remove());
                                                            }
                                                            else {
                                                                m_asyncActive = false;
                                                            }
                                                        }
                                                    }
                                            );
                                        }
                                        catch (Exception ex) {
                                            // If queryInventoryAsync throws, its listener never
                                            // runs, so the error (code -1) is reported here and
                                            // the queue is advanced by hand to avoid leaving
                                            // m_asyncActive stuck at true.
                                            doPurchaseError(m_pendingProductID, -1);
                                            runNextAsync();
                                        }
                                    }
                                }
                        );
                    }
                    break;

                    default:
                        // Uses the purchase's SKU when the failure result came with a Purchase,
                        // otherwise the product that buy() recorded.
                        if (purchase != null)
                            doPurchaseError(purchase.getSku(), result.getResponse());
                        else
                            doPurchaseError(m_pendingProductID, result.getResponse());

                        m_pendingProductID = null;
                        break;
                }
            }
            // Cleared after every outcome, so a later purchase response can never match a payload
            // from an earlier buy().
            m_pendingPayload = null;
            // For response 7, this is the step that starts the ownership check queued above.
            if (!m_asyncQueue.isEmpty()) {
                m_asyncActive = true;
                DCCore.runOnUiThread(m_asyncQueue.remove());
            }
            else {
                m_asyncActive = false;
            }
        }
    };

    /**
     * Called when a transient purchase has been consumed.
     */
    IabHelper.OnConsumeFinishedListener m_consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public final void onConsumeFinished(Purchase purchase, IabResult result) {
            // The consume result is only logged and checked for reachability. On failure the
            // Purchase is not put back, because consume() already removed it.
            checkResultForUnreachable(result);

            DDStore.logMsg("DDStoreGoogle.m_consumeFinishedListener.onConsumeFinished(" + purchase + ", result=" + result.isSuccess() + ")");

            // The queue advances whether or not the consumption succeeded.
            if (!m_asyncQueue.isEmpty()) {
                m_asyncActive = true;
                DCCore.runOnUiThread(m_asyncQueue.remove());
            }
            else {
                m_asyncActive = false;
            }
        }
    };

    /**
     * Created in setupIAB; every queued Runnable dereferences it, so none may run before setup.
     */
    IabHelper m_iabHelper = null;
    /**
     * Set when a queued purchase Runnable actually starts, not when buy() is called, and used as a
     * fallback product ID in error reports.
     */
    String m_pendingProductID = null;
    /**
     * Random payload sent with the current purchase flow and compared with the payload returned in
     * the response.
     */
    private String m_pendingPayload = null;

    // Purchases sent for validation, keyed by product index, waiting for consume().
    SparseArray<Purchase> m_transientPurchases = null;

    /**
     * Runnables waiting while another billing operation is in flight. They are taken from the
     * head, so they run in the order they were added.
     */
    ConcurrentLinkedQueue<Runnable> m_asyncQueue = new ConcurrentLinkedQueue<Runnable>();
    /**
     * True from the moment an operation is posted until a completion path finds the queue empty.
     */
    boolean m_asyncActive = false;

    // Sets the unreachable flag when billing is unavailable; developer and generic errors leave it
    // as it is, any other result clears it.
    private void checkResultForUnreachable(IabResult result) {
        DDStore.logMsg("checkResultForUnreachable(" + result + ")");
        // A successful result falls through and clears flag 8.
        if (!result.isSuccess()) {
            switch (result.getResponse()) {
                // Example: a result of 3 sets flag 8, a later 5 or 6 leaves it set, and the next
                // success or any other code clears it.
                case 3:
                    applyStateFlag(8);
                    return;
                case 5:
                case 6:
                    return;
                default:
                    break;
            }
        }
        removeStateFlag(8);
    }

    /**
     * Protected so that instances come from createInstance, which also runs setup().
     */
    protected DDStoreGoogle() {
    }

    @Override
    protected String convertProductID(String productID) {
        // Uses the default locale's lower-casing, so an ID like "Gold_Pack" becomes "gold_pack".
        return productID.toLowerCase(); // Google likes lower case strings...
    }

    @Override
    public void buy(int productIndex) {
        DDStore.logMsg("DDStoreGoogle.buy(" + productIndex + ")");

        // Are we initialised and ready to start making buys?
        if (!canPurchase()) {
            retrySetup();
            return;
        }

        // The product ID is resolved when buy() is called, so a later change to the product table
        // does not affect a queued purchase.
        final String productID = getProductID(productIndex);
        final Activity activity = DCCore.getInstance().getActivity(); // Capture the activity so we can be sure it's valid when we feed it in.
        // Run this sequentially with the other IAB operations.
        addToAsyncQueue(
            new Runnable() {
                @Override
                public final void run() {
                    // Overwritten when each queued buy starts, so it always names the purchase
                    // flow currently in flight.
                    m_pendingProductID = productID;

                    // Build and submit our purchase request.
                    SecureRandom rand = new SecureRandom();
                    // Builds 64 characters, each '0' plus 0..41, i.e. code points 48 to 89: the
                    // digits, seven punctuation marks and upper-case letters up to 'Y'.
                    String payload = "";
                    for (int i = 0; i < 64; i++)
                        payload += (char)(rand.nextInt(42) + '0');

                    // Store this because if the response contains a different payload, we've been spoofed.
                    m_pendingPayload = payload;
                    // The result reaches m_purchaseFinishedListener only after the activity's
                    // result is forwarded through activityResult to handleActivityResult.
                    m_iabHelper.launchPurchaseFlow(activity, productID, "inapp", m_purchaseFinishedListener, m_pendingPayload);
                }
            }
        );
    }

    @Override
    public void consume(int productIndex) {
        DDStore.logMsg("DDStoreGoogle.consume(" + productIndex + ")");

        // Are we initialised and ready to start making buys?
        if (!canPurchase()) {
            retrySetup();
            return;
        }

        // Looks up the Purchase that a restore or purchase listener stored for this index.
        final Purchase transientPurchase = m_transientPurchases.get(productIndex);
        // With no stored purchase for this index, nothing is queued and no callback follows.
        if (transientPurchase != null) {
            DDStore.logMsg("Consuming transient purchase... (" + transientPurchase + ")");
            // Removed before queuing, so a second consume() for the same index finds nothing and
            // cannot queue a duplicate consumption.
            m_transientPurchases.remove(productIndex);
            addToAsyncQueue(
                    new Runnable() {
                        @Override
                        public final void run() {
                            m_iabHelper.consumeAsync(transientPurchase, m_consumeFinishedListener);
                        }
                    }
            );
        }
    }

    /**
     * Must receive the hosting activity's results; without it, a launched purchase flow never
     * reports back and the queue stays blocked.
     */
    public void activityResult(int requestCode, int resultCode, Intent data) {
        DDStore.logMsg("DDStoreGoogle.activityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
        m_iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setupIAB() {
        DDStore.logMsg("DDStoreGoogle.setupIAB()");

        DCCore core = DCCore.getInstance();
        // The public key comes from the licensing object, which must be a DCLicensingGoogle or the
        // cast throws.
        DCLicensingGoogle licensing = (DCLicensingGoogle)core.getDCLicensing();
        m_iabHelper = new IabHelper(core.getActivity(), licensing.getPublicKey());

        m_iabHelper.enableDebugLogging();
        // Setup finishes asynchronously and outside the queue: success applies flag 1, failure
        // applies flag 8, and the queue is not touched.
        m_iabHelper.startSetup(
            new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public final void onIabSetupFinished(IabResult result) {
                    DDStore.logMsg("onIabSetupFinished(success=" + result.isSuccess() + ")");

                    if (result.isSuccess())
                        applyStateFlag(1);
                    else
                        applyStateFlag(8);
                }
            }
        );

        // Created right after startSetup returns, before the setup callback has necessarily fired.
        m_transientPurchases = new SparseArray<Purchase>();
    }

    @Override
    protected void restore() {
        DDStore.logMsg("DDStoreGoogle.restore()");

        // An exception from starting the query is not reported; the queue moves on. The restore
        // listener only runs if the query starts.
        addToAsyncQueue(
            new Runnable() {
                @Override
                public final void run() {
                    try {
                        // Queries every owned purchase; the restore listener then validates each
                        // product it finds.
                        m_iabHelper.queryInventoryAsync(m_restoreInventoryListener);
                    }
                    catch (Exception ex) {
                        runNextAsync();
                    }
                }
            }
        );
    }

    @Override
    protected void queryAllProducts() {
        DDStore.logMsg("DDStoreGoogle.queryAllProducts()");

        // The product IDs are read when this method is called, not when the queued Runnable runs.
        final List<String> productList = new ArrayList<String>();
        for (int i = 0; i < m_products.length; i++)
            productList.add(m_products[i].m_productID);

        addToAsyncQueue(
            new Runnable() {
                @Override
                public final void run() {
                    try {
                        // Passing the product list asks for SKU details, which the price listener
                        // copies into m_products.
                        m_iabHelper.queryInventoryAsync(productList, m_queryAllInventoryListener);
                    }
                    catch (Exception ex) {
                        // As with restore, a throw here skips the listener, so the queue is
                        // advanced by hand.
                        runNextAsync();
                    }
                }
            }
        );
    }

    // Starts the next queued operation, or marks none active.
    private void runNextAsync() {
        // Same hand-off as at the end of each listener, used where a listener will never be
        // called.
        if (!m_asyncQueue.isEmpty()) {
            m_asyncActive = true;
            DCCore.runOnUiThread(m_asyncQueue.remove());
        }
        else {
            m_asyncActive = false;
        }
    }

    private void addToAsyncQueue(Runnable r) {
        // Run the operation now if no other asynchronous IAB operation is in flight, otherwise 
        // queue it so that only one runs at a time.

        if (m_asyncQueue.isEmpty() && !m_asyncActive) {
            // Set before posting, so a second call made before r starts goes to the queue.
            // Example: buy() then restore() back to back; buy's flow starts, restore waits until
            // the purchase listener starts it.
            m_asyncActive = true;
            DCCore.runOnUiThread(r);
        }
        else
            m_asyncQueue.add(r);
    }
}
