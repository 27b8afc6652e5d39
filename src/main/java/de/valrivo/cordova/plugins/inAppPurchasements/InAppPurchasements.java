package de.valrivo.cordova.plugins.inAppPurchasements;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class will be used during initialization of the plugin to select the correct instantiation of IMarketplace interface.
 * This is done at runtime by reading the applications installer package
 */
public class InAppPurchasements extends CordovaPlugin {
	private static final String AMAZON_PACKAGENAME = "com.amazon.venezia";
	private static final String GOOGLE_PACKAGENAME = "com.android.vending";
	/**
	 * Created once in initialize and never replaced afterwards.
	 */
	private IMarketplace currentInAppPurchaseProvider;

	/**
	 * The provider must exist before its initialize runs. Registering as the activity result
	 * callback routes purchase-flow results to onActivityResult.
	 */
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		//Determine current in app purchase provider
		if (currentInAppPurchaseProvider == null)
			GetCurrentInAppPurchaseProvider(cordova.getActivity());

		//Call initialize on current Provider
		currentInAppPurchaseProvider.initialize(cordova.getActivity());

		this.cordova = cordova;
		this.cordova.setActivityResultCallback(this);
	}

	/**
	 * On Destroy gets called when Application terminates. (Required for unbinding service in NokiaX)
	 */
	public void onDestroy() {

		// The marketplace is detected again here rather than read from the stored provider. The
		// cast relies on detection giving the same answer it gave during initialize.
		if (GetCurrentMarketplace(cordova.getActivity()).equals("NokiaX")) {
			NokiaX currentPlugin = (NokiaX) currentInAppPurchaseProvider;
			cordova.getActivity().unbindService(currentPlugin.getmServiceConnection());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String currentMarketplace = GetCurrentMarketplace(cordova.getActivity());
		//Marketplaces need the onActivityResult-handler
		if (currentMarketplace.equals("NokiaX")) {
			NokiaX currentPlugin = (NokiaX) currentInAppPurchaseProvider;
			currentPlugin.CompletePurchase(requestCode, resultCode, Activity.RESULT_OK, data);
		} else if (currentMarketplace.equals("Google")) {
			GooglePlay currentPlugin = (GooglePlay) currentInAppPurchaseProvider;
			// Results that arrive before billing setup has succeeded, or before a helper exists,
			// are dropped and not passed to super.
			if (currentPlugin.inAppBillingHelper == null || !currentPlugin.isSetupDone())
				return;
			// handleActivityResult returns false for results that are not billing results, and
			// those go to the CordovaPlugin default.
			if (!currentPlugin.inAppBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				Log.d("IAB", "onActivityResult handled by IABUtil.");
			}
		}
	}

	/**
	 * Determines current In App Purchase Provider and set it's reference
	 * @param context Context from which the GooglePlay Services are requested
	 */
	private void GetCurrentInAppPurchaseProvider(Context context) {
		// Anything other than "NokiaX" or "Amazon" falls back to GooglePlay, including when the
		// context is null.
		String currentMarketplace = GetCurrentMarketplace(context);
		//Create instance of right class
		if (currentMarketplace.equals("NokiaX")) {
			currentInAppPurchaseProvider = new NokiaX();
		} else if (currentMarketplace.equals("Amazon")) {
			currentInAppPurchaseProvider = new Amazon();
		} else {
			currentInAppPurchaseProvider = new GooglePlay();
		}
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// When offline, the error is sent but false is returned. Unknown actions also return false
		// and never touch the callback.
		boolean isValidAction = false;
		// Check whether there is a connection
		if (!CheckInternetConnection())
			callbackContext.error("No internet available.");
		else if (action.equals("LoadProducts")) {
			// get sku's
			JSONArray productSkus = args.getJSONArray(0);

			// put sku's in List
			List<String> productSkuList = new ArrayList<String>();
			for (int i = 0; i < productSkus.length(); i++) {
				productSkuList.add(productSkus.getString(i));
			}

			// load products
			currentInAppPurchaseProvider.LoadProducts(callbackContext, productSkuList);

			isValidAction = true;
		}
		else if (action.equals("StartProductPurchase")) {
			// get product sku
			String productSku = args.getString(0);

			// start purchase process
			cordova.setActivityResultCallback(this);
			currentInAppPurchaseProvider.StartProductPurchase(cordova.getActivity(), callbackContext, productSku);

			isValidAction = true;
		}
		else if (action.equals("ReportProductFulfillment")) {

			// get product sku
			String productSku = args.getString(0);

			// start fulfillment process
			currentInAppPurchaseProvider.ReportFulfillment(callbackContext, productSku);

			isValidAction = true;
		}

		return isValidAction;
	}

	/**
	 * This method checks whether the user has internet available
	 * @return Boolean value whether user is online
	 */
	private boolean CheckInternetConnection() {
		ConnectivityManager cm = (ConnectivityManager) cordova.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no active network, so it is checked
		// before isConnected.
		return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected());
	}

	/**
	 * Helper method for detecting the current Marketplace
	 * @param context Context from which the GooglePlay Services are requested
	 * @return String representing the current marketplace
	 * Options:
	 * 		-"NokiaX"
	 *		-"Amazon"
	 *		-"Google"
	 */
	private String GetCurrentMarketplace(Context context) {
		// The NokiaX check runs first and wins even if the installer is the Amazon package. A null
		// context or an absent installer gives "Google".
		if (context != null) {
			//Check if device is NokiaX device
			if (NokiaX.isNokiaNIAPAvailable(context))
				return "NokiaX";

			//Check if app is installed from Amazon
			PackageManager pMgr = context.getPackageManager();
			String installerPackageName = pMgr.getInstallerPackageName(context.getPackageName());
			if (installerPackageName != null && installerPackageName.equals(AMAZON_PACKAGENAME)) {
				return "Amazon";
			}
		}
		//Otherwise try to return Google
		return "Google";
	}
}
