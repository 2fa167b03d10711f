/*
 * Looks up the device's advertising ID and limit-ad-tracking flag on a background thread by
 * calling the Google Play services AdvertisingIdClient through reflection, then hands the result
 * to callers that asked for it. getReady starts the lookup, and callWhenReady either runs a
 * listener at once or queues it until the lookup thread sets ready and drains the queue. Both
 * paths lock on ready, so a listener that races with the lookup is still run.
 * getAdvertisingIdInfo() returns null until a lookup has stored its result.
 */
package im.getsocial.sdk.core.gms;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import im.getsocial.sdk.core.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdvertisingIdClient {
    public static class Info {
        /**
         * Stays the empty string, and isLAT stays false, when the reflective lookup fails.
         */
        String id = "";
        boolean isLAT = false;

        Info() {
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return isLAT;
        }

        @Override
        public String toString() {
            return "{" + "id: \"" + this.id + "\", isLAT: " + this.isLAT + "}";
        }
    }

    public interface OnReadyListener {
        void onReady(Info info);
    }

    /**
     * Written by the lookup thread before ready is set, so a listener always receives the stored
     * value.
     */
    static Info info;
    static final AtomicBoolean ready = new AtomicBoolean(false);
    /**
     * Guarded by the ready monitor and cleared once the lookup thread has notified every queued
     * listener.
     */
    static final List<OnReadyListener> onReadyListeners = new ArrayList();

    static void runOnMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void getReady(final Context context) {
        // Each call starts a new thread that overwrites info, and queued listeners run on that
        // thread rather than on the main thread.
        new Thread() {
            public void run() {
                AdvertisingIdClient.info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                // Setting ready and draining under the same lock as callWhenReady means a
                // concurrent listener is either queued before the drain or sees ready as true.
                synchronized (AdvertisingIdClient.ready) {
                    AdvertisingIdClient.ready.set(true);
                    for (OnReadyListener listener : AdvertisingIdClient.onReadyListeners) {
                        listener.onReady(AdvertisingIdClient.info);
                    }
                    AdvertisingIdClient.onReadyListeners.clear();
                }
            }
        }.start();
    }

    public static void callWhenReady(OnReadyListener onReadyListener) {
        synchronized (ready) {
            if (ready.get()) {
                onReadyListener.onReady(info);
            } else {
                onReadyListeners.add(onReadyListener);
            }
        }
    }

    public static Info getAdvertisingIdInfo() {
        return info;
    }

    static Info getAdvertisingIdInfo(Context context) {
        Info info = new Info();
        try {
            Class cls = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            // The static method is invoked with a null receiver and is given the application
            // context rather than the caller's context.
            Object adInfo = cls.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context.getApplicationContext());
            info.id = (String) adInfo.getClass().getMethod("getId").invoke(adInfo);
            info.isLAT = ((Boolean) adInfo.getClass().getMethod("isLimitAdTrackingEnabled").invoke(adInfo)).booleanValue();
        } catch (InvocationTargetException e) {
            Log.e("AdvertisingIdClient", e, "", new Object[0]);
        } catch (IllegalAccessException e) {
            Log.e("AdvertisingIdClient", e, "", new Object[0]);
        } catch (ClassNotFoundException e) {
            Log.e("AdvertisingIdClient", e, "", new Object[0]);
        } catch (NoSuchMethodException e) {
            Log.e("AdvertisingIdClient", e, "", new Object[0]);
        }
        return info;
    }
}
