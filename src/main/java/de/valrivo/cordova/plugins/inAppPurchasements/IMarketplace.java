/*
 * Store backend contract: initialize once with a context, then load products, start purchases from
 * an activity and report fulfilled SKUs, answering through Cordova callbacks.
 */
package de.valrivo.cordova.plugins.inAppPurchasements;

import android.app.Activity;
import android.content.Context;

import java.util.List;

import org.apache.cordova.CallbackContext;

public interface IMarketplace {
	void initialize(Context context);

	void LoadProducts(CallbackContext callbackContext, List<String> productSkus);

	void StartProductPurchase(Activity activity, CallbackContext callbackContext, String productSku);

	void ReportFulfillment(CallbackContext callbackContext, String productSku);
}
