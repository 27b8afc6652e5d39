/*
 * Talks to Google Play's billing service, API version 3, for in-app products over a bound AIDL
 * interface. startSetup must connect first, since every other call goes through the service field.
 * Queries and consumes run on the calling thread and report to their listener before returning. A
 * purchase opens the store's screen and ends only when the host passes the activity result to
 * handleActivityResult.
 */
package de.valrivo.cordova.plugins.inAppPurchasements.Google.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Play's in-app billing v3; a purchase counts only when it verifies with the app's key.
 */
public class IabHelper {
	/**
	 * A consume passes the service's own response code through, so only 0 counts as success; ERROR
	 * marks failures found here.
	 */
	static final int OK = 0, ERROR = 6;
	private final Context context;
	private final String publicKey;
	private IInAppBillingService service;
	/**
	 * The one pending purchase flow; each launch whose screen starts replaces both fields.
	 */
	private int purchaseRequestCode;
	private OnIabPurchaseFinishedListener purchaseListener;

	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inventory); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase purchase); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

	public IabHelper(Context context, String base64PublicKey) {
		this.context = context;
		publicKey = base64PublicKey;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The listener is called only when the service connects; if binding never connects, it
		// never fires.
		context.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				listener.onIabSetupFinished(new IabResult(OK, "Setup successful."));
			}

			public void onServiceDisconnected(ComponentName name) {
				// Later calls then throw on the null service, and their catch blocks turn that
				// into ERROR results.
				service = null;
			}
		}, Context.BIND_AUTO_CREATE);
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory();
		try {
			// A null continuation token asks for the first page only; no further page is
			// requested.
			Bundle owned = service.getPurchases(3, context.getPackageName(), "inapp", null);
			List<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The lists are parallel, signature i belonging to purchase i; a purchase that fails
			// verification is left out without an error.
			for (int i = 0; i < purchases.size(); i++) {
				if (verifyPurchase(purchases.get(i), signatures.get(i)))
					inventory.getAllPurchases().add(new Purchase(purchases.get(i)));
			}
			if (querySkuDetails) {
				Bundle query = new Bundle();
				query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
				for (String json : service.getSkuDetails(3, context.getPackageName(), "inapp", query).getStringArrayList("DETAILS_LIST"))
					inventory.addSkuDetails(new SkuDetails(json));
			}
		} catch (Exception e) {
			// The listener still gets the inventory built so far, e.g. the verified purchases
			// without any details if the details call threw.
			listener.onQueryInventoryFinished(new IabResult(ERROR, e.toString()), inventory);
			return;
		}
		listener.onQueryInventoryFinished(new IabResult(OK, "Inventory refreshed."), inventory);
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		try {
			PendingIntent buyIntent = service.getBuyIntent(3, context.getPackageName(), sku, "inapp", "").getParcelable("BUY_INTENT");
			activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
			// Stored only once the screen has started, so a failed launch leaves any earlier
			// pending flow in place.
			purchaseRequestCode = requestCode;
			purchaseListener = listener;
		} catch (Exception e) {
			listener.onIabPurchaseFinished(new IabResult(ERROR, e.toString()), null);
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		OnIabPurchaseFinishedListener listener = purchaseListener;
		// Other request codes return false so the caller can route the result elsewhere; clearing
		// the listener first settles each flow at most once.
		if (requestCode != purchaseRequestCode || listener == null)
			return false;
		purchaseListener = null;
		Purchase purchase = null;
		try {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			// A cancelled screen, a signature that does not verify, or null data, which throws,
			// all leave purchase null and give ERROR.
			if (resultCode == Activity.RESULT_OK && verifyPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE")))
				purchase = new Purchase(purchaseData);
		} catch (Exception e) {
			purchase = null;
		}
		listener.onIabPurchaseFinished(new IabResult(purchase == null ? ERROR : OK, "Purchase"), purchase);
		return true;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		// Stays ERROR if the call throws, e.g. before setup has connected.
		int response = ERROR;
		try {
			response = service.consumePurchase(3, context.getPackageName(), purchase.getToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		listener.onConsumeFinished(purchase, new IabResult(response, "Consume"));
	}

	/**
	 * Checks a SHA1withRSA signature over the UTF-8 purchase JSON with the Base64 X.509 public
	 * key; any exception, such as from an empty or malformed signature or key, gives false.
	 */
	private boolean verifyPurchase(String purchaseData, String signature) {
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
			verifier.update(purchaseData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}
}
