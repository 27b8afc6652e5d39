/*
 * Sells through the Amazon Appstore SDK, which answers asynchronously. Loading products and
 * starting a purchase store their Cordova callback and send an SDK request, and the SDK later
 * calls the listener methods below, which settle that stored callback. Successful purchases are
 * kept as receipts in an in-memory Inventory, where fulfillment looks them up before notifying the
 * SDK. initialize registers this object as the SDK's listener, which every response relies on.
 */
package de.valrivo.cordova.plugins.inAppPurchasements;

import android.app.Activity;
import android.content.Context;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import de.valrivo.cordova.plugins.inAppPurchasements.Google.util.Inventory;
import de.valrivo.cordova.plugins.inAppPurchasements.Google.util.Purchase;
import de.valrivo.cordova.plugins.inAppPurchasements.Google.util.SkuDetails;

import java.util.HashSet;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Amazon Appstore implementation of IMarketplace; the SDK answers this listener. Receipts are kept
 * as purchases whose token is the receipt id.
 */
public class Amazon implements IMarketplace, PurchasingListener {
	/**
	 * Filled only by onPurchaseResponse and never emptied, so getPurchase finds the first receipt
	 * of a SKU bought in this session.
	 */
	private final Inventory receipts = new Inventory();
	/**
	 * Only the latest load or purchase callback is kept, and an SDK response settles whichever one
	 * was stored last.
	 */
	private CallbackContext callbackContext;

	@Override
	public void initialize(Context context) {
		PurchasingService.registerListener(context.getApplicationContext(), this);
	}

	@Override
	public void LoadProducts(CallbackContext callbackContext, List<String> productSkus) {
		this.callbackContext = callbackContext;
		// The SDK takes a set, so duplicate SKUs collapse; no result is sent here, only from
		// onProductDataResponse.
		PurchasingService.getProductData(new HashSet<String>(productSkus));
	}

	@Override
	public void StartProductPurchase(Activity activity, CallbackContext callbackContext, String productSku) {
		this.callbackContext = callbackContext;
		PurchasingService.purchase(productSku);
	}

	@Override
	public void ReportFulfillment(CallbackContext callbackContext, String productSku) {
		Purchase receipt = receipts.getPurchase(productSku);
		if (receipt == null)
			callbackContext.error("No purchase for this sku");
		else {
			// Success is reported right after notifying, without waiting for any answer from the
			// SDK.
			PurchasingService.notifyFulfillment(receipt.getToken(), FulfillmentResult.FULFILLED);
			callbackContext.success("Successfully fulfilled");
		}
	}

	public void onProductDataResponse(ProductDataResponse response) {
		try {
			// A failed status goes through the catch, giving the same error as any exception
			// raised while building the list.
			if (response.getRequestStatus() != ProductDataResponse.RequestStatus.SUCCESSFUL)
				throw new Exception("Request status " + response.getRequestStatus());
			JSONArray productArray = new JSONArray();
			for (Product product : response.getProductData().values()) {
				JSONObject productResult = GooglePlay.CreateJSONOfProduct(new SkuDetails(product.getSku(), product.getTitle(), product.getPrice()), receipts);
				// put replaces any IsConsumable already set by GooglePlay.CreateJSONOfProduct, so
				// the Appstore's product type decides: CONSUMABLE gives true, anything else false.
				productArray.put(productResult.put("IsConsumable", product.getProductType() == ProductType.CONSUMABLE));
			}
			callbackContext.success(productArray);
		} catch (Exception e) {
			e.printStackTrace();
			callbackContext.error("Error loading products. See logcat for additional information");
		}
	}

	public void onPurchaseResponse(PurchaseResponse response) {
		if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
			Receipt receipt = response.getReceipt();
			receipts.getAllPurchases().add(new Purchase(receipt.getSku(), receipt.getReceiptId()));
			callbackContext.success();
		} else
			callbackContext.error("Purchasing failed");
	}

	/**
	 * User data and purchase updates are ignored, so purchases made before this session never
	 * reach receipts.
	 */
	public void onUserDataResponse(UserDataResponse response) {
	}

	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
	}
}
