/*
 * Tests the game's Google store against the stub billing service, with shadows that turn the
 * store's native callbacks into calls recorded on Engine. Another shadow gives the licensing
 * module a public key that this test generated. A test binds the stub, starts the program, sets up
 * products and waits for their prices, which a background thread fetches. A buy starts the
 * purchase screen; next() takes its intent, and answerScreen() returns it as the activity result
 * and draws a frame. Each check counts recorded engine calls. Prices and the paid flag are static
 * in the stub: @After resets the paid flag, but prices stay set, so each test uses its own product
 * names.
 */
package com.elritia.phoenix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.InAppBillingService;
import com.elritia.phoenix.util.IabHelper;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** In-app store: setup, products and prices, buy, consume, restore. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Engine.ShadowDCCore.class, Engine.ShadowDCApp.class, StoreTest.ShadowDDStore.class, StoreTest.ShadowLicensing.class })
public class StoreTest
{
    /** The game's key pair: the engine hands the public key to the store, the Play Store signs with the private one. */
    static final KeyPair KEYS = keyPair();

    // This is the component the bind intent resolves to; the disconnect test passes it again when
    // it drops and restores the connection.
    static final ComponentName BILLING = new ComponentName("com.android.vending", InAppBillingService.class.getName());

    @Implements(DDStore.class)
    public static class ShadowDDStore
    {
        /**
         * The three native callbacks do nothing but record their name and arguments on Engine,
         * which the assertions then count.
         */
        @Implementation protected void nativeEnableIAP(boolean enabled) { Engine.call("nativeEnableIAP", enabled); }
        @Implementation protected void nativeValidatePurchase(String user, String product, String order, String payload, String token, String currency, int micros, boolean restored) { Engine.call("nativeValidatePurchase", user, product, order, payload, token, currency, micros, restored); }
        @Implementation protected void nativePurchaseError(String product, int code) { Engine.call("nativePurchaseError", product, code); }
    }

    @Implements(DCLicensingGoogle.class)
    public static class ShadowLicensing
    {
        /**
         * The store checks signatures against this X.509 key in Base64, so only data signed with
         * KEYS' private key passes; a pair from keyPair() fails.
         */
        @Implementation protected String getGoogleValue() { return Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded()); }
    }

    private Application mApp;
    private IBinder mBilling;

    @Before
    public void clear()
    {
        // Engine.calls is static, so it is cleared before each test, and each test's counts start
        // from zero.
        Engine.calls.clear();
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void unpaid()
    {
        // The stub's paid flag and key are static, so they are reset here, and the next test's
        // purchases end unpaid again.
        InAppBillingService.setPaid(false, null);
    }

    @Test
    public void pricesBuysConsumeAndRestoreReachTheEngine() throws Exception
    {
        // Binding before the start lets billing set up during the launch, which reports IAP
        // enabled exactly once.
        registerBilling();
        InAppBillingService.setPrice("coins_small", "£0.99", "GBP", 990000);
        InAppBillingService.setPrice("coins_big", "£4.99", "GBP", 4990000);
        Program program = Program.started();
        DDStoreGoogle store = DDStoreGoogle.getInstance();
        assertEquals(1, Engine.count("nativeEnableIAP true"));

        store.setupProducts(7, new String[] { "Coins_Small", "Coins_Big" });
        // Prices come from a background query, so this waits, drawing frames, until the second
        // product has one.
        await(program, () -> store.getProductPrice(1) != null);
        assertEquals("£0.99", store.getProductPrice(0));
        assertEquals("coins_big", store.getProductID(1));
        assertEquals(1, store.getProductIndex("coins_big"));
        // GBP micros become the least significant unit: 4990000 / 10000 = 499 pence.
        assertEquals(499, DDStore.convertMicrosToLeastSignificant("GBP", 4990000));

        store.buy(0);
        // The stub is unpaid, so the screen's extras carry RESPONSE_CODE 1, and the store reports
        // error 1 for coins_small.
        answerScreen(program, Activity.RESULT_CANCELED, next());
        assertEquals(1, Engine.count("nativePurchaseError coins_small 1"));

        InAppBillingService.setPaid(true, KEYS.getPrivate());
        store.buy(1);
        // Now the screen carries purchase data signed with KEYS, which the store checks and passes
        // to the engine.
        answerScreen(program, Activity.RESULT_OK, next());
        String validated = Engine.calls.stream().filter(c -> c.startsWith("nativeValidatePurchase")).findFirst().get();
        // "order.1" appears because the cancelled buy counted no order. The token is the package,
        // the product and the order number. The payload must be 64 characters from the pattern's
        // class, and "false" means it was not restored.
        assertTrue(validated, validated.matches("nativeValidatePurchase null coins_big order\\.1 [0-Y]{64} com\\.quanenia\\.champman17\\.coins_big\\.1 GBP 4990000 false"));

        store.restore();
        // A restore reports the same owned purchase again, this time with the last argument true.
        await(program, () -> Engine.count(validated.replace(" false", " true")) == 1);

        // Consumed, the product is owned no more: a second restore finds nothing.
        store.consume(1);
        // m_asyncActive stays true while the consume runs on its thread.
        await(program, () -> !store.m_asyncActive);
        store.restore();
        await(program, () -> !store.m_asyncActive);
        program.frames(1);
        // The count of 2 is the buy plus the first restore; the consume removed the purchase from
        // the stub, so the second restore finds nothing.
        assertEquals(2, Engine.count("nativeValidatePurchase"));

        store.buy(5);
        program.frames(1);
        // Index 5 is past the two products, so the error carries a null product and code 4
        // straight away.
        assertEquals(1, Engine.count("nativePurchaseError null 4"));
    }

    @Test
    public void unavailableBillingDisablesTheStoreUntilARetry10sLater() throws Exception
    {
        Program program = Program.started();
        DDStoreGoogle store = DDStoreGoogle.getInstance();
        // No service is registered yet, so billing setup fails during the launch, and the store
        // reports IAP disabled.
        assertEquals(1, Engine.count("nativeEnableIAP false"));

        registerBilling();
        InAppBillingService.setPrice("gem", "$1.99", "USD", 1990000);
        program.frames(1);
        // Registering the service later does not re-enable the store on the next frame; only a
        // retry after the clock moves does.
        assertEquals(0, Engine.count("nativeEnableIAP true"));
        retryLater(program);
        assertEquals(1, Engine.count("nativeEnableIAP true"));

        // Billing lost during a purchase (the screen answers 3): disabled, then enabled again.
        store.setupProducts(1, new String[] { "Gem" });
        await(program, () -> store.getProductPrice(0) != null);
        store.buy(0);
        // RESPONSE_CODE 3 overwrites the 1 that the unpaid screen carried. The store reports error
        // 3 and disables IAP a second time.
        answerScreen(program, Activity.RESULT_CANCELED, next().putExtra("RESPONSE_CODE", 3));
        assertEquals(1, Engine.count("nativePurchaseError gem 3"));
        assertEquals(2, Engine.count("nativeEnableIAP false"));
        retryLater(program);
        // After another 10 s, the retry enables IAP a second time.
        assertEquals(2, Engine.count("nativeEnableIAP true"));
    }

    @Test
    public void ownedPurchasesAreRevalidatedAndUncheckedOnesRefused() throws Exception
    {
        registerBilling();
        InAppBillingService.setPrice("gold", "1,00 €", "EUR", 1000000);
        InAppBillingService.setPrice("silver", "0,50 €", "EUR", 500000);
        Program program = Program.started();
        DDStoreGoogle store = DDStoreGoogle.getInstance();
        store.setupProducts(1, new String[] { "Gold", "Silver" });
        await(program, () -> store.getProductPrice(1) != null);

        // Signed by another key: refused; bought again, the owned purchase is not found (7).
        InAppBillingService.setPaid(true, keyPair().getPrivate());
        store.buy(0);
        answerScreen(program, Activity.RESULT_OK, next());
        // The signature fails against the licensing key, so the purchase is refused as -1003 and
        // never validated.
        assertEquals(1, Engine.count("nativePurchaseError gold -1003"));
        store.buy(0);
        // The stub stored the paid purchase as owned when it made the buy intent, so this buy is
        // answered 7 at once, with no screen; the answer arrives on a billing thread, hence the
        // wait.
        await(program, () -> Engine.count("nativePurchaseError gold 7") == 1);

        // A purchase carrying another payload than the buy sent: refused.
        InAppBillingService.setPaid(true, KEYS.getPrivate());
        store.buy(1);
        // spoofed() keeps a valid signature by KEYS, so this refusal comes from the payload check
        // and not the signature.
        answerScreen(program, Activity.RESULT_OK, spoofed(next()));
        assertEquals(1, Engine.count("nativePurchaseError silver -1003"));
        assertEquals(0, Engine.count("nativeValidatePurchase"));

        // Bought again, the owned purchase is validated once the user has pressed OK.
        store.buy(1);
        // Silver is owned from the spoofed buy, so the stub answers 7, and the store shows a
        // dialog instead of the purchase screen.
        await(program, () -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("already been purchased"));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        program.frames(2);
        // "order.2" is silver's order, because gold's rejected buy was order.1 at this service.
        assertEquals(1, Engine.count("nativeValidatePurchase null silver order.2 "));
    }

    @Test
    public void aLostBillingServiceDoesNotStallTheStore() throws Exception
    {
        registerBilling();
        InAppBillingService.setPrice("ruby", "$2.00", "USD", 2000000);
        Program program = Program.started();
        DDStoreGoogle store = DDStoreGoogle.getInstance();
        ServiceConnection billing = shadowOf(mApp).getBoundServiceConnections().stream()
            .filter(c -> c.getClass().getName().startsWith(IabHelper.class.getName())).findFirst().get();

        // While the Play Store is gone, operations that cannot start let the next ones run.
        billing.onServiceDisconnected(BILLING);
        // setupProducts and restore cannot start while the service is gone; the buy after
        // reconnecting still starting a screen shows they left the store free.
        store.setupProducts(1, new String[] { "Ruby" });
        store.restore();
        billing.onServiceConnected(BILLING, mBilling);
        store.buy(0);
        assertNotNull(next());
        billing.onServiceDisconnected(BILLING);
        // A result that arrives after the service was lost reaches the engine as -1 for ruby.
        answerScreen(program, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7));
        assertEquals(1, Engine.count("nativePurchaseError ruby -1"));

        billing.onServiceConnected(BILLING, mBilling);
        store.buy(0);
        // Once the service is back, a buy starts a purchase screen again, so the failed operations
        // left nothing pending.
        assertNotNull(next());
    }

    private static void retryLater(Program program)
    {
        // This advances Robolectric's system clock; the two frames then give the store's 10 s
        // retry its turn and let it report.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        program.frames(2);
    }

    /** The screen's purchase with another payload, signed by the game's key. */
    private static Intent spoofed(Intent screen) throws Exception
    {
        // Only developerPayload changes; the data is re-signed with the game's key so its
        // signature still passes.
        String data = new JSONObject(screen.getStringExtra("INAPP_PURCHASE_DATA")).put("developerPayload", "spoofed").toString();
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(KEYS.getPrivate());
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        // Both extras are replaced on the same intent that the screen returns.
        return screen.putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", Base64.getEncoder().encodeToString(signature.sign()));
    }

    private void registerBilling()
    {
        // setupService makes a new service each time, so purchases owned at one test's service do
        // not carry into the next.
        mBilling = Robolectric.setupService(InAppBillingService.class).onBind(null);
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(
            new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), BILLING, mBilling);
    }

    /** The purchase screen the store started. */
    private Intent next()
    {
        // This takes the oldest started activity off the application's queue, so each call sees
        // the next screen; it gives null when nothing was started.
        return shadowOf(mApp).getNextStartedActivity();
    }

    /** The host's purchase screen answers; the result goes through the activity, then a frame. */
    private static void answerScreen(Program program, int resultCode, Intent screen)
    {
        // The store matches the result by the request code it gave to its last
        // startIntentSenderForResult.
        int requestCode = shadowOf(program.activity).getLastIntentSenderRequest().requestCode;
        shadowOf(program.activity).callOnActivityResult(requestCode, resultCode, screen);
        // The frame lets the store's handling of the result run through to the engine callbacks.
        program.frames(1);
    }

    /** Frames until the condition holds (background billing threads), at most 5 s. */
    private static void await(Program program, BooleanSupplier condition) throws InterruptedException
    {
        // The loop runs at most 500 rounds of one frame and 10 ms each, about 5 s, and then the
        // assertion fails if the condition still does not hold.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
        {
            program.frames(1);
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static KeyPair keyPair()
    {
        try
        {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // Each call makes a new 2048-bit RSA pair; that is how the test gets a key the
            // licensing check rejects.
            generator.initialize(2048);
            return generator.generateKeyPair();
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }
}
