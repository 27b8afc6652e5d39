/*
 * asInterface gives null for remote binders, where generated AIDL stubs wrap them in a proxy.
 */
package com.nokia.payment.iap.aidl;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Stand-in for the AIDL interface of Nokia X's in-app payment enabler: the methods NokiaX calls.
 */
public interface INokiaIAPService extends IInterface {
	Bundle getProductDetails(int apiVersion, String packageName, String type, Bundle productsBundle);

	Bundle getBuyIntent(int apiVersion, String packageName, String productId, String type, String developerPayload);

	Bundle getPurchases(int apiVersion, String packageName, String type, Bundle productsBundle, String continuationToken);

	int consumePurchase(int apiVersion, String packageName, String productId, String purchaseToken);

	class Stub {
		public static INokiaIAPService asInterface(IBinder binder) {
			return (INokiaIAPService) binder.queryLocalInterface(INokiaIAPService.class.getName());
		}
	}
}
