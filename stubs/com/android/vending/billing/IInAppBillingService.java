// Stand-in for the Play Store's in-app billing service interface, version 3 (the host's:
// com.android.vending.billing.IInAppBillingService). Only the calls IabHelper makes. The binder
// stays in this process (Robolectric), so asInterface hands back the local object with no
// marshalling.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface
{
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService
    {
        public static IInAppBillingService asInterface(IBinder binder)
        {
            // An AIDL-generated Stub wraps a binder of another kind in a proxy; this one only
            // casts, so such a binder throws ClassCastException.
            return (IInAppBillingService)binder;
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }
    }
}
