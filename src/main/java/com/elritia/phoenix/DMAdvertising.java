package com.elritia.phoenix;

import android.app.Activity;
import android.util.Log;

import com.elritia.phoenix.ads.Provider;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages one or more ad or other media provider.
 */
public class DMAdvertising {

    /**
     * Providers are tried in the order listed below, and that order is also the order every
     * callback reaches them.
     */
    public DMAdvertising()
    {
        mProviders = new ArrayList<Provider>();

        // Register the known providers by class name; ones that can't be created are skipped.
        registerProvider("com.elritia.phoenix.ads.AdColonyProvider");
        registerProvider("com.elritia.phoenix.ads.AdXProvider");
        registerProvider("com.elritia.phoenix.ads.AmazonProvider");
        registerProvider("com.elritia.phoenix.ads.ChartboostProvider");
        registerProvider("com.elritia.phoenix.ads.DeltaDNAProvider");
        registerProvider("com.elritia.phoenix.ads.FlurryProvider");
        registerProvider("com.elritia.phoenix.ads.HeyZapProvider");
        registerProvider("com.elritia.phoenix.ads.UnityProvider");
        registerProvider("com.elritia.phoenix.ads.VungleProvider");
        registerProvider("com.elritia.phoenix.ads.SupersonicProvider");
    }

    /**
     * Register a provider to receive callbacks.
     * Providers are called in the order in which they were added.
     *
     * @param provider The provider to add.
     */
    public void registerProvider(Provider provider)
    {
        // Duplicates are detected with equals(), so re-registering the same provider keeps its
        // first position.
        if (!mProviders.contains(provider)) {
            mProviders.add(provider);
        }
    }

    /**
     * Register an provider to receive callbacks by class name.
     *
     * @param className The fully qualified name of the provider class.
     */
    public void registerProvider(String className)
    {
        // The class needs a public no-argument constructor and must implement Provider. Any
        // failure, including a bad cast, is logged and that provider is skipped.
        try {
            Class<?> objClass = Class.forName(className);
            Constructor<?> constructor = objClass.getConstructor();
            Object object = constructor.newInstance();
            Provider provider = (Provider)object;

            registerProvider(provider);
            Log.i("Phoenix", "Registered advertising provider: " + className);
        } catch (Exception ex) {
            Log.e("Phoenix", "Failed to register advertising provider'" + className + "'. (" + ex.getMessage() + ")");
        }
    }

    public void start(Activity activity)
    {
        // No exception is caught here, so a provider that throws stops the call for every provider
        // after it.
        for (Provider pro : mProviders)
        {
            pro.start(activity);
        }
    }

    public void stop(Activity activity)
    {
        for (Provider pro : mProviders)
        {
            pro.stop(activity);
        }
    }

    public void pause(Activity activity)
    {
        for (Provider pro : mProviders)
        {
            pro.pause(activity);
        }
    }

    public void resume(Activity activity)
    {
        for (Provider pro : mProviders)
        {
            pro.resume(activity);
        }
    }

    public void destroy(Activity activity)
    {
        for (Provider pro : mProviders)
        {
            pro.destroy(activity);
        }
    }

    public void update(Activity activity)
    {
        for (Provider pro : mProviders)
        {
            pro.update(activity);
        }
    }

    public boolean backPressed()
    {
        boolean result = false;

        for (Provider pro : mProviders)
        {
            // The first provider that handles back ends the loop; later providers are not asked.
            if (pro.backPressed())
            {
                result = true;
                break;
            }
        }

        return result;
    }

    private List<Provider> mProviders = null;

}
