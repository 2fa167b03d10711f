/*
 * Keeps the shared state of an in-app purchase store whose billing steps are filled in by
 * subclasses through the abstract setup, query, buy, consume and restore methods. Bit flags in
 * m_state record whether IAP is enabled, billing is set up, prices are cached and a connection
 * retry is pending. Setting or clearing a flag forwards changes to native code and can start a
 * product query or a new billing setup. Purchase results and errors are queued and handed to
 * native code by update, which also runs the timed retry.
 */
package com.elritia.phoenix;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class DDStore {
    /**
     * Bit flags combined in m_state. canPurchase and isSetupComplete compare the whole mask, so a
     * new flag would change what they accept.
     */
    private static final int STATE_IAP_IS_ENABLED = 0x01;
    private static final int STATE_IAB_IS_SETUP = 0x02;
    private static final int STATE_PRODUCT_PRICES_ARE_CACHED = 0x04;
    private static final int STATE_CONNECTION_IN_PROGRESS = 0x08;

    /**
     * Number of digits after the decimal point for each currency code, used to scale micros down
     * to the smallest unit. Codes missing here fall through to the raw micros value.
     */
    private static final Map<String, Integer> ISO_CURRENCY_DECIMAL_COUNTS;
    static {
        Map<String, Integer> aMap = new HashMap<String, Integer>();
        aMap.put("CLF", 4);
        aMap.put("BHD", 3);
        aMap.put("IQD", 3);
        aMap.put("JOD", 3);
        aMap.put("KWD", 3);
        aMap.put("LYD", 3);
        aMap.put("OMR", 3);
        aMap.put("TND", 3);
        aMap.put("AED", 2);
        aMap.put("AFN", 2);
        aMap.put("ALL", 2);
        aMap.put("AMD", 2);
        aMap.put("ANG", 2);
        aMap.put("AOA", 2);
        aMap.put("ARS", 2);
        aMap.put("AUD", 2);
        aMap.put("AWG", 2);
        aMap.put("AZN", 2);
        aMap.put("BAM", 2);
        aMap.put("BBD", 2);
        aMap.put("BDT", 2);
        aMap.put("BGN", 2);
        aMap.put("BMD", 2);
        aMap.put("BND", 2);
        aMap.put("BOB", 2);
        aMap.put("BOV", 2);
        aMap.put("BRL", 2);
        aMap.put("BSD", 2);
        aMap.put("BTN", 2);
        aMap.put("BWP", 2);
        aMap.put("BZD", 2);
        aMap.put("CAD", 2);
        aMap.put("CDF", 2);
        aMap.put("CHE", 2);
        aMap.put("CHF", 2);
        aMap.put("CHW", 2);
        aMap.put("CNY", 2);
        aMap.put("COP", 2);
        aMap.put("COU", 2);
        aMap.put("CRC", 2);
        aMap.put("CUC", 2);
        aMap.put("CUP", 2);
        aMap.put("CZK", 2);
        aMap.put("DKK", 2);
        aMap.put("DOP", 2);
        aMap.put("DZD", 2);
        aMap.put("EGP", 2);
        aMap.put("ERN", 2);
        aMap.put("ETB", 2);
        aMap.put("EUR", 2);
        aMap.put("FJD", 2);
        aMap.put("FKP", 2);
        aMap.put("GBP", 2);
        aMap.put("GEL", 2);
        aMap.put("GHS", 2);
        aMap.put("GIP", 2);
        aMap.put("GMD", 2);
        aMap.put("GTQ", 2);
        aMap.put("GYD", 2);
        aMap.put("HKD", 2);
        aMap.put("HNL", 2);
        aMap.put("HRK", 2);
        aMap.put("HTG", 2);
        aMap.put("HUF", 2);
        aMap.put("IDR", 2);
        aMap.put("ILS", 2);
        aMap.put("INR", 2);
        aMap.put("IRR", 2);
        aMap.put("JMD", 2);
        aMap.put("KES", 2);
        aMap.put("KGS", 2);
        aMap.put("KHR", 2);
        aMap.put("KPW", 2);
        aMap.put("KYD", 2);
        aMap.put("KZT", 2);
        aMap.put("LAK", 2);
        aMap.put("LBP", 2);
        aMap.put("LKR", 2);
        aMap.put("LRD", 2);
        aMap.put("LSL", 2);
        aMap.put("MAD", 2);
        aMap.put("MDL", 2);
        aMap.put("MKD", 2);
        aMap.put("MMK", 2);
        aMap.put("MNT", 2);
        aMap.put("MOP", 2);
        aMap.put("MUR", 2);
        aMap.put("MVR", 2);
        aMap.put("MWK", 2);
        aMap.put("MXN", 2);
        aMap.put("MXV", 2);
        aMap.put("MYR", 2);
        aMap.put("MZN", 2);
        aMap.put("NAD", 2);
        aMap.put("NGN", 2);
        aMap.put("NIO", 2);
        aMap.put("NOK", 2);
        aMap.put("NPR", 2);
        aMap.put("NZD", 2);
        aMap.put("PAB", 2);
        aMap.put("PEN", 2);
        aMap.put("PGK", 2);
        aMap.put("PHP", 2);
        aMap.put("PKR", 2);
        aMap.put("PLN", 2);
        aMap.put("QAR", 2);
        aMap.put("RON", 2);
        aMap.put("RSD", 2);
        aMap.put("RUB", 2);
        aMap.put("SAR", 2);
        aMap.put("SBD", 2);
        aMap.put("SCR", 2);
        aMap.put("SDG", 2);
        aMap.put("SEK", 2);
        aMap.put("SGD", 2);
        aMap.put("SHP", 2);
        aMap.put("SLL", 2);
        aMap.put("SOS", 2);
        aMap.put("SRD", 2);
        aMap.put("SSP", 2);
        aMap.put("STD", 2);
        aMap.put("SYP", 2);
        aMap.put("SZL", 2);
        aMap.put("THB", 2);
        aMap.put("TJS", 2);
        aMap.put("TMT", 2);
        aMap.put("TOP", 2);
        aMap.put("TRY", 2);
        aMap.put("TTD", 2);
        aMap.put("TWD", 2);
        aMap.put("TZS", 2);
        aMap.put("UAH", 2);
        aMap.put("USD", 2);
        aMap.put("USN", 2);
        aMap.put("USS", 2);
        aMap.put("UYU", 2);
        aMap.put("UZS", 2);
        aMap.put("VEF", 2);
        aMap.put("WST", 2);
        aMap.put("XCD", 2);
        aMap.put("YER", 2);
        aMap.put("ZAR", 2);
        aMap.put("ZMW", 2);
        aMap.put("MGA", 1);
        aMap.put("MRO", 1);
        aMap.put("BIF", 0);
        aMap.put("BYR", 0);
        aMap.put("CLP", 0);
        aMap.put("CVE", 0);
        aMap.put("DJF", 0);
        aMap.put("GNF", 0);
        aMap.put("ISK", 0);
        aMap.put("JPY", 0);
        aMap.put("KMF", 0);
        aMap.put("KRW", 0);
        aMap.put("PYG", 0);
        aMap.put("RWF", 0);
        aMap.put("UGX", 0);
        aMap.put("UYI", 0);
        aMap.put("VND", 0);
        aMap.put("VUV", 0);
        aMap.put("XAF", 0);
        aMap.put("XOF", 0);
        aMap.put("XPF", 0);

        ISO_CURRENCY_DECIMAL_COUNTS = Collections.unmodifiableMap(aMap);
    }

    /**
     * Divides micros by 10 to the power of six minus the currency's decimal count. For USD with 2
     * decimals, 1,990,000 micros divided by 10,000 gives 199; for JPY with 0 decimals, 120,000,000
     * divided by 1,000,000 gives 120; CLF divides by 100. Integer division drops any remainder,
     * and an unknown code returns the micros cast to int unchanged.
     */
    public static int convertMicrosToLeastSignificant(final String currencyCode, long currencyMicros)
    {
        int currencyLeastSignificantUnits = 0;
        Integer currencySignificand = DDStore.ISO_CURRENCY_DECIMAL_COUNTS.get(currencyCode);
        if (currencySignificand != null) {
            int multiplier = (int)Math.pow(10.0, (6 - currencySignificand));
            currencyLeastSignificantUnits = (int)(currencyMicros / multiplier);
        } else {
            currencyLeastSignificantUnits = (int)currencyMicros;
        }

        return currencyLeastSignificantUnits;
    }

    public abstract void buy(int product_index);
    public abstract void consume(int product_index);

    /**
     * Meant to be polled. When a retry time is set and has passed, it only runs retrySetup.
     * Otherwise it delivers at most one queued validation and one queued error to native code per
     * call, so a burst of results drains over several calls.
     */
    public void update() {
        if (0 != m_retryTime && System.currentTimeMillis() >= m_retryTime) {
            retrySetup();
        } else {
            if (!m_validateRequestQueue.isEmpty()) {
                ValidateRequest r;
                r = m_validateRequestQueue.remove();
                nativeValidatePurchase(r.userID, r.productID, r.transationID, r.payload, r.token, r.currency, r.currencyMicros, r.restore);
            }
            if (!m_errorRequestQueue.isEmpty()) {
                ErrorRequest r;
                r = m_errorRequestQueue.remove();
                nativePurchaseError(r.productID, r.errorCode);
            }
        }
    }

    /**
     * Returns null when products are not set up, when the index is out of range (including -1 from
     * getProductIndex) or when the slot is empty.
     */
    public Product getProduct(int product_index) {
        Product product = null;

        if (null != m_products
                && product_index >= 0
                && product_index < m_products.length
                && null != m_products[product_index])
        {
            product = m_products[product_index];
        }

        return product;
    }

    public Product getProduct(String product_id) {
        return getProduct(getProductIndex(product_id));
    }

    public String getProductID(int product_index) {
        String product_id = null;

        Product product = getProduct(product_index);
        if (null != product) {
            product_id = product.m_productID;
        }

        return product_id;
    }

    /**
     * Linear search against the IDs stored by setupProducts after convertProductID, compared with
     * product_id as given; returns -1 when nothing matches. setupProducts must have run first,
     * since m_products is read without a null check.
     */
    public int getProductIndex(String product_id) {
        int index = -1;

        for (int i = 0; i < m_products.length; ++i) {
            if (m_products[i].m_productID.equals(product_id)) {
                index = i;
                break;
            }
        }

        return index;
    }

    public String getProductPrice(int product_index) {
        String price = null;

        Product product = getProduct(product_index);
        if (null != product) {
            price = product.m_price;
        }

        return price;
    }

    public String getProductPrice(String product_id) {
        return getProductPrice(getProductIndex(product_id));
    }

    /**
     * Replaces any earlier product list; each entry starts with no price, no currency and micros
     * -1 until a query fills it. Setting IAB_IS_SETUP after the array exists means a product query
     * started here (when IAP is already enabled) sees every product.
     */
    public void setupProducts(int gameID, String[] product_ids) {
        logMsg("DDStore.setupProducts(" + gameID + ", [])");

        m_gameID = gameID;
        m_products = new Product[product_ids.length];
        for (int i = 0; i < m_products.length; ++i) {
            m_products[i] = new Product();
            m_products[i].m_productID = convertProductID(product_ids[i]);
            m_products[i].m_price = null;
            m_products[i].m_currencyCode = null;
            m_products[i].m_currencyMicros = -1;
            logMsg("[" + i + "] = " + product_ids[i]);
        }

        applyStateFlag(STATE_IAB_IS_SETUP);
    }

    protected DDStore() {
        logMsg("DDStore.<init>()");
    }

    /**
     * One product slot; the price fields stay null or -1 until the subclass's product query stores
     * them.
     */
    protected final class Product {
        public String m_productID;
        public String m_price;
        public String m_currencyCode;
        public int m_currencyMicros;
    };
    protected Product[] m_products = null;

    protected abstract void restore();

    /**
     * Starts the subclass's billing setup before the native side is initialised.
     */
    protected void setup() {
        logMsg("DDStore.setup()");
        setupIAB();
        nativeInit();
    }

    protected abstract void setupIAB();
    protected abstract void queryAllProducts();

    /**
     * Hook for subclasses to map a product ID to the store's form; by default the ID is kept as
     * given.
     */
    protected String convertProductID(String p_product_id) {
        return p_product_id;
    }

    /**
     * Runs from update once m_retryTime has passed. When the network is reachable, it clears the
     * timer and removes the connection flag, which re-enables native IAP and restarts setup or the
     * product query. Otherwise it tries again in 10 seconds.
     */
    protected void retrySetup() {
        logMsg("retrySetup()");
        if (DCCore.getInstance().getDCReachability().isReachable()) {
            m_retryTime = 0;
            removeStateFlag(STATE_CONNECTION_IN_PROGRESS);
        } else {
            m_retryTime = System.currentTimeMillis() + 10000;
        }
    }

    /**
     * True when IAP is enabled, billing is set up and no connection retry is pending, whether or
     * not prices are cached. With the price bit masked out, 0x03 and 0x07 pass but 0x0B does not.
     */
    protected boolean canPurchase() {
        return ((m_state & ~STATE_PRODUCT_PRICES_ARE_CACHED)
                == (STATE_IAP_IS_ENABLED | STATE_IAB_IS_SETUP));
    }

    /**
     * Requires exactly enabled, set up and prices cached (0x07); a pending connection retry (0x0F)
     * counts as not complete.
     */
    protected boolean isSetupComplete() {
        return (m_state == (STATE_IAP_IS_ENABLED
                | STATE_IAB_IS_SETUP
                | STATE_PRODUCT_PRICES_ARE_CACHED));
    }

    /**
     * Does nothing when the flag is already set, so native calls and queries are not repeated.
     * Enabling IAP tells native code, while a connection problem disables native IAP and schedules
     * a retry 10 seconds out. Once the state is exactly 0x03, products are queried: applying
     * IAB_IS_SETUP to 0x01 gives 0x03 and starts queryAllProducts.
     */
    protected void applyStateFlag(int stateFlag) {
        logMsg("DDStore.applyStateFlag(" + stateFlag + ")");
        if (stateFlag != (m_state & stateFlag)) {
            switch (stateFlag) {
                case STATE_IAP_IS_ENABLED: {
                    nativeEnableIAP(true);
                    break;
                }
                case STATE_CONNECTION_IN_PROGRESS: {
                    nativeEnableIAP(false);
                    m_retryTime = System.currentTimeMillis() + 10000;
                    break;
                }
            }

            m_state |= stateFlag;

            if (m_state == (STATE_IAP_IS_ENABLED|STATE_IAB_IS_SETUP)) {
                queryAllProducts();
            }
        }
    }

    /**
     * Does nothing when the flag is already clear. After clearing, a state without IAP enabled
     * runs setupIAB again, while a state with billing set up but no cached prices queries products
     * again. Clearing the price flag from 0x07, for example, leaves 0x03 and starts a new query.
     */
    protected void removeStateFlag(int stateFlag) {
        logMsg("DDStore.removeStateFlag(" + stateFlag + ")");
        if (0 != (m_state & stateFlag)) {
            switch (stateFlag) {
                case STATE_IAP_IS_ENABLED: {
                    nativeEnableIAP(false);
                    break;
                }
                case STATE_CONNECTION_IN_PROGRESS: {
                    // Billing is back: native IAP is enabled again if it was enabled before.
                    if (0 != (m_state & STATE_IAP_IS_ENABLED))
                        nativeEnableIAP(true);
                    break;
                }
            }

            m_state &= ~stateFlag;

            if (0 == (m_state & STATE_IAP_IS_ENABLED)) {
                setupIAB();
            } else if ((m_state & (STATE_IAB_IS_SETUP | STATE_PRODUCT_PRICES_ARE_CACHED)) == STATE_IAB_IS_SETUP) {
                queryAllProducts();
            }
        }
    }

    /**
     * Only queues the result. Native code receives it later from update, on whatever thread polls
     * it, not on the caller's thread.
     */
    protected void doValidatePurchase(String userID, String productID, String transationID, String payload, String token, String currency, int currencyMicros, boolean isRestored) {
        ValidateRequest request     = new ValidateRequest();
        request.userID              = userID;
        request.productID           = productID;
        request.transationID        = transationID;
        request.payload             = payload;
        request.token               = token;
        request.currency            = currency;
        request.currencyMicros      = currencyMicros;
        request.restore             = isRestored;
        m_validateRequestQueue.add(request);
    }

    /**
     * Queued like validations and passed to native code from update.
     */
    protected void doPurchaseError(String productID, int errorCode) {
        ErrorRequest request = new ErrorRequest();
        request.productID = productID;
        request.errorCode = errorCode;
        m_errorRequestQueue.add(request);
    }

    protected native void nativeEnableIAP(boolean enabled);
    protected native void nativeInit();
    private native void nativeValidatePurchase(String userName, String productID, String transactionID, String payload, String subPayload, String currency, int currencyMicros, boolean isRestored);
    private native void nativePurchaseError(String productID, int errorCode);

    // Logging is disabled.
    protected static void logMsg(String message) {
    }

    /**
     * Bitmask of the STATE_ flags, changed only through applyStateFlag and removeStateFlag.
     */
    private int m_state;
    /**
     * Time in milliseconds since the epoch for the next retrySetup; 0 means no retry is pending.
     */
    private long m_retryTime;
    private int m_gameID;

    private final class ValidateRequest {
        public String userID;
        public String productID;
        public String transationID;
        public String payload;
        public String currency;
        public int currencyMicros;
        public String token;
        public boolean restore;
    };
    /**
     * A concurrent queue, so requests can be added from one thread while update removes them on
     * another.
     */
    private ConcurrentLinkedQueue<ValidateRequest> m_validateRequestQueue = new ConcurrentLinkedQueue<ValidateRequest>();

    private final class ErrorRequest {
        public String productID;
        public int errorCode;
    };
    private ConcurrentLinkedQueue<ErrorRequest> m_errorRequestQueue = new ConcurrentLinkedQueue<ErrorRequest>();

}
