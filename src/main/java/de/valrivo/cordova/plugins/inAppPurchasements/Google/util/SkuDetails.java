/*
 * Immutable SKU, title and price, given directly or read from the productId, title and price
 * fields of a details JSON, parsing it once per field; a missing field throws JSONException.
 */
package de.valrivo.cordova.plugins.inAppPurchasements.Google.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	private final String sku, title, price;

	public SkuDetails(String json) throws JSONException {
		this(new JSONObject(json).getString("productId"), new JSONObject(json).getString("title"), new JSONObject(json).getString("price"));
	}

	public SkuDetails(String sku, String title, String price) {
		this.sku = sku;
		this.title = title;
		this.price = price;
	}

	public String getSku() {
		return sku;
	}

	public String getTitle() {
		return title;
	}

	public String getPrice() {
		return price;
	}
}
