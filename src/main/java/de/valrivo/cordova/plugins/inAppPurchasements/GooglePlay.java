/*
 * Wraps Google Play in-app billing behind the IMarketplace operations: initialize builds an
 * IabHelper with a key read from app resources and starts its asynchronous setup, and each handler
 * starts one asynchronous IabHelper call whose listener answers the caller. Every handler stores
 * its CallbackContext in one shared field, and a listener replies on whatever context is stored
 * when it fires. LoadProducts must run first, since it fills the cached user purchases that the
 * purchase and fulfillment steps read.
 */
package de.valrivo.cordova.plugins.inAppPurchasements;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import de.valrivo.cordova.plugins.inAppPurchasements.Google.util.IabHelper;
import de.valrivo.cordova.plugins.inAppPurchasements.Google.util.IabResult;
import de.valrivo.cordova.plugins.inAppPurchasements.Google.util.Inventory;
import de.valrivo.cordova.plugins.inAppPurchasements.Google.util.Purchase;
import de.valrivo.cordova.plugins.inAppPurchasements.Google.util.SkuDetails;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlay implements IMarketplace {
	protected final static String TAG = "GooglePlay IAP";

	IabHelper inAppBillingHelper;
	private List<String> productSkus;
	private List<Purchase> userPurchases;
	/**
	 * Set only by a successful setup callback and never reset to false here.
	 */
	private boolean setupDone;
	/**
	 * Shared by all handlers and listeners, so a new call replaces the context that an earlier
	 * pending call would answer on.
	 */
	private CallbackContext callbackContext;
	private String currentSku;

	// Construction
	public boolean isSetupDone() {
		return setupDone;
	}

	public GooglePlay() {

	}

	@Override
	public void initialize(Context context) {

		String base64EncodedPublicKey = GetPublicKey(context);
		// Create the helper, passing it our context and the public key to
		// verify signatures with
		inAppBillingHelper = new IabHelper(context, base64EncodedPublicKey);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		inAppBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			// Runs some time after startSetup returns; until then setupDone stays false.
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.d(TAG, "Problem setting up In-app Billing: " + result);
				} else {
					setupDone = true;
				}
			}
		});
	}

	/**
	 * Answers LoadProducts with a JSON array of one object per requested sku the store returns
	 * details for; unknown skus are skipped, so the array can be shorter than the request, and an
	 * empty sku list gives an empty array.
	 */
	IabHelper.QueryInventoryFinishedListener GotAvailableProducts = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			// Check if an error occured
			if (result.isFailure()) {
				Log.e(TAG, "Could not load products! " + result.getMessage());
				callbackContext.error("Error loading products. See logcat for additional information");
				return;
			}

			try {
				JSONArray productArray = new JSONArray();

				for (String sku : productSkus) {
					// get the product from the store
					SkuDetails product = inventory.getSkuDetails(sku);
					if (product != null) {

						productArray.put(CreateJSONOfProduct(product, inventory));
					}
				}
				// Load user purchases
				userPurchases = inventory.getAllPurchases();

				// send back the result
				callbackContext.success(productArray);
			} catch (Exception e) {
				Log.e(TAG, "JSON Exception occured while trying to add the product information to the result object. Message: " + e.getMessage());
				callbackContext.error("JSON Exception thrown. See logcat for additional information");
			}
		}
	};

	/**
	 * Succeeds only when the returned purchase is for the sku stored by StartProductPurchase; on a
	 * match the purchase is appended to the cache so it can be consumed without reloading
	 * products.
	 */
	IabHelper.OnIabPurchaseFinishedListener PurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			// Check if an error occured
			if (result.isFailure()) {
				Log.d(TAG, "Error purchasing: "+result);
				callbackContext.error("Purchasing failed");

			} else if (purchase.getSku().equals(currentSku)) {
				userPurchases.add(purchase);
				callbackContext.success();
			} else {
				callbackContext.error("Purchase did not match the inserted product");
			}
		}
	};

	/**
	 * Replies with a success message or an error on the stored context; the purchase argument is
	 * not used.
	 */
	IabHelper.OnConsumeFinishedListener ConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (result.isSuccess()) {
				callbackContext.success("Successfully fulfilled");
			} else
				callbackContext.error("Error fulfilling product");

		}
	};

	// Handlers
	@Override
	public void LoadProducts(CallbackContext callbackContext, List<String> productSkus) {
		this.callbackContext = callbackContext;
		this.productSkus = productSkus;

		inAppBillingHelper.queryInventoryAsync(true, this.productSkus, GotAvailableProducts);

	}

	@Override
	public void StartProductPurchase(Activity activity, CallbackContext callbackContext, String productSku) {
		this.callbackContext = callbackContext;
		currentSku = productSku;
		inAppBillingHelper.launchPurchaseFlow(activity, currentSku, 3, PurchaseFinishedListener);

	}

	@Override
	public void ReportFulfillment(CallbackContext callbackContext, String productSku) {
		this.callbackContext = callbackContext;

		// Only a sku that passes IsConsumable and has a cached purchase is consumed; any other
		// case gets an error at once without contacting the store.
		if (productSku != null && productSku != "" && IsConsumable(productSku)) {
			Purchase purchase = GetPurchase(productSku);

			if (purchase != null)
				inAppBillingHelper.consumeAsync(purchase, ConsumeFinishedListener);
			else
				callbackContext.error("No purchase for this sku");
		} else {
			callbackContext.error("Product-SKU was not specified or is not a consumable");

		}
	}

	// Utilities
	private Purchase GetPurchase(String sku) {
		// Linear search that returns the first cached purchase whose sku equals the argument, or
		// null when none does.
		for (int i = 0; i < userPurchases.size(); i++) {
			Purchase purchase = userPurchases.get(i);
			if (sku.equals(purchase.getSku())) {
				return purchase;
			}
		}
		return null;
	}

	/**
	 * Fixes the XOR value at 2 for the private overload.
	 */
	public static String GetPublicKey(Context context) {
		return GetPublicKey(context, 2);
	}

	private static String GetPublicKey(Context context, int cryptInt) {
		// First check the application's resources
		String retval;
		Resources resources = context.getResources();
		// Looks up a string resource named GooglePlay in the app package; getIdentifier returns 0
		// when none exists.
		int resourceId = resources.getIdentifier("GooglePlay", "string", context.getPackageName());
		if (resourceId != 0) {
			String encodedPublicKey = resources.getString(resourceId);
			// Now decode String
			char[] chars = encodedPublicKey.toCharArray();
			// XORs every char with cryptInt; since XOR undoes itself, the resource must hold the
			// key XORed with the same value.
			for (int i = 0; i < chars.length; i++)
				chars[i] ^= cryptInt;
			// ...and finally convert to real String
			retval = String.valueOf(chars);
		} else {
			Log.w("GooglePlayPlugin", "Please provide a instrumentation key in the resources.");
			// Without the resource the key is null and is passed to the IabHelper constructor as
			// is.
			retval = null;
		}
		return retval;
	}

	static JSONObject CreateJSONOfProduct(SkuDetails product, Inventory inventory) throws JSONException {
		// Some products have a title like this: "Product Title (Application Name)" => Removing the Application name part
		String title = product.getTitle().split("\\(")[0];

		// put the table in a JSONObject
		JSONObject productResult = new JSONObject();
		productResult.put("Sku", product.getSku());
		productResult.put("Title", title);
		productResult.put("Price", product.getPrice());
		productResult.put("IsConsumable", IsConsumable(product.getSku()));
		productResult.put("IsPurchased", inventory.hasPurchase(product.getSku()));
		productResult.put("ImageCssClass", "");
		return productResult;
	}

	private static boolean IsConsumable(String sku) {
		// A sku counts as consumable only when its last character is 3, e.g. "coins3" is, while
		// "coins" and "coins30" are not.
		return sku.endsWith("3");
	}

}
