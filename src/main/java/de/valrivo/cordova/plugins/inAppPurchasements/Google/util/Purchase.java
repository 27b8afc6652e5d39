/*
 * Immutable SKU and token pair, given directly or read from the productId and purchaseToken fields
 * of a purchase JSON; a missing field throws JSONException.
 */
package de.valrivo.cordova.plugins.inAppPurchasements.Google.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String sku, token;

	public Purchase(String json) throws JSONException {
		this(new JSONObject(json).getString("productId"), new JSONObject(json).getString("purchaseToken"));
	}

	public Purchase(String sku, String token) {
		this.sku = sku;
		this.token = token;
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}
}
