/*
 * Sells through the Nokia X payment enabler, a billing service bound by its package name.
 * initialize binds it asynchronously; until the connection arrives mService is null, and each
 * store call fails into its error callback. Loading products also reloads the owned purchases that
 * fulfillment searches. A purchase opens the enabler's screen with request code 3 and ends when
 * the host passes that activity result to CompletePurchase.
 */
package de.valrivo.cordova.plugins.inAppPurchasements;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;

import com.nokia.payment.iap.aidl.INokiaIAPService;

import de.valrivo.cordova.plugins.inAppPurchasements.Google.util.Inventory;
import de.valrivo.cordova.plugins.inAppPurchasements.Google.util.Purchase;
import de.valrivo.cordova.plugins.inAppPurchasements.Google.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

/**
 * Nokia X Store implementation of IMarketplace; its purchases carry no signature.
 */
public class NokiaX implements IMarketplace {
	private static final String ENABLER = "com.nokia.payment.iapenabler";

	private INokiaIAPService mService;
	private String packageName;
	private CallbackContext callbackContext;
	/**
	 * Replaced by each successful load and extended by each completed purchase; fulfillment leaves
	 * consumed entries here until the next load.
	 */
	private Inventory inventory = new Inventory();
	/**
	 * Kept in a field and exposed by getmServiceConnection, since unbindService needs the same
	 * connection object that was bound.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = INokiaIAPService.Stub.asInterface(service);
		}

		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	/**
	 * True only when the enabler package is installed.
	 */
	public static boolean isNokiaNIAPAvailable(Context context) {
		try {
			context.getPackageManager().getPackageInfo(ENABLER, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public ServiceConnection getmServiceConnection() {
		return mServiceConnection;
	}

	@Override
	public void initialize(Context context) {
		packageName = context.getPackageName();
		context.bindService(new Intent(ENABLER + ".InAppBillingService.BIND").setPackage(ENABLER), mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void LoadProducts(CallbackContext callbackContext, List<String> productSkus) {
		try {
			Bundle query = new Bundle();
			// The same SKU bundle goes to both calls.
			query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(productSkus));
			Inventory loaded = new Inventory();
			// Owned purchases are taken without any signature check.
			for (String json : mService.getPurchases(3, packageName, "inapp", query, null).getStringArrayList("INAPP_PURCHASE_DATA_LIST"))
				loaded.getAllPurchases().add(new Purchase(json));
			JSONArray productArray = new JSONArray();
			for (String json : mService.getProductDetails(3, packageName, "inapp", query).getStringArrayList("DETAILS_LIST"))
				productArray.put(GooglePlay.CreateJSONOfProduct(new SkuDetails(json), loaded));
			// Assigned only after both calls succeed, so a failed load keeps the previous
			// inventory.
			inventory = loaded;
			callbackContext.success(productArray);
		} catch (Exception e) {
			e.printStackTrace();
			callbackContext.error("Error loading products. See logcat for additional information");
		}
	}

	@Override
	public void StartProductPurchase(Activity activity, CallbackContext callbackContext, String productSku) {
		this.callbackContext = callbackContext;
		try {
			PendingIntent buyIntent = mService.getBuyIntent(3, packageName, productSku, "inapp", "").getParcelable("BUY_INTENT");
			// Request code 3 is the only one CompletePurchase accepts.
			activity.startIntentSenderForResult(buyIntent.getIntentSender(), 3, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			callbackContext.error("Purchasing failed");
		}
	}

	/** Ends a purchase with the purchase screen's result. */
	public void CompletePurchase(int requestCode, int resultCode, int okCode, Intent data) {
		// Other request codes return at once, leaving the results of other screens alone.
		if (requestCode != 3)
			return;
		try {
			// A result other than okCode, or missing or malformed purchase data, which throws,
			// ends in the error below.
			if (resultCode == okCode) {
				inventory.getAllPurchases().add(new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA")));
				callbackContext.success();
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		callbackContext.error("Purchasing failed");
	}

	@Override
	public void ReportFulfillment(CallbackContext callbackContext, String productSku) {
		Purchase purchase = inventory.getPurchase(productSku);
		try {
			// A SKU with no purchase is refused before the enabler is asked; for a found one, the
			// enabler's 0 means consumed and any other code is an error.
			if (purchase == null)
				callbackContext.error("No purchase for this sku");
			else if (mService.consumePurchase(3, packageName, productSku, purchase.getToken()) == 0)
				callbackContext.success("Successfully fulfilled");
			else
				callbackContext.error("Error fulfilling product");
		} catch (Exception e) {
			callbackContext.error("Error fulfilling product");
		}
	}
}
