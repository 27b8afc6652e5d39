/*
 * asInterface gives null for remote binders, where generated AIDL stubs wrap them in a proxy.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Stand-in for Google Play's in-app billing v3 AIDL interface: the methods IabHelper calls.
 */
public interface IInAppBillingService extends IInterface {
	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle);

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

	int consumePurchase(int apiVersion, String packageName, String purchaseToken);

	class Stub {
		public static IInAppBillingService asInterface(IBinder binder) {
			return (IInAppBillingService) binder.queryLocalInterface(IInAppBillingService.class.getName());
		}
	}
}
