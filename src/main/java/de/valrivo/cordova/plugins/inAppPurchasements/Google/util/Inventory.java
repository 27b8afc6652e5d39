/*
 * Keeps SKU details in a map, where a later entry for a SKU replaces the earlier one, and
 * purchases in a list searched in order for the first match. getAllPurchases returns the live
 * list, through which callers add purchases.
 */
package de.valrivo.cordova.plugins.inAppPurchasements.Google.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	private final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
	private final List<Purchase> purchases = new ArrayList<Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return skuDetails.get(sku);
	}

	public Purchase getPurchase(String sku) {
		for (Purchase purchase : purchases) {
			if (purchase.getSku().equals(sku))
				return purchase;
		}
		return null;
	}

	public boolean hasPurchase(String sku) {
		return getPurchase(sku) != null;
	}

	public List<Purchase> getAllPurchases() {
		return purchases;
	}

	public void addSkuDetails(SkuDetails details) {
		skuDetails.put(details.getSku(), details);
	}
}
